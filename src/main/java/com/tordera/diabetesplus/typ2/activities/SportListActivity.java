/*
 * Shows every sport from the Sportart table with a check box for its active flag. A row tap flips
 * that flag, and two buttons set it to 1 or 0 on all rows at once. The private adapter builds the
 * rows itself, caching each row's views in a holder. Unlike the OAD list, no change notification
 * is sent after a write here.
 */
package com.tordera.diabetesplus.typ2.activities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.tordera.diabetesplus.typ2.R;
import com.tordera.diabetesplus.typ2.provider.Sportart;

public class SportListActivity extends SherlockListActivity implements View.OnClickListener {

	private final String LOG_TAG = getClass().getSimpleName();

	private Cursor cursorSportartenList;
	private SportartAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sport_list_activity);
		getSupportActionBar().setTitle(R.string.app_name_actionbar);
		getSupportActionBar().setSubtitle(R.string.sportarten);

		findViewById(R.id.btn_select_all).setOnClickListener(this);
		findViewById(R.id.btn_deselect_all).setOnClickListener(this);

		// No selection and no sort order, so every row is shown in whatever order the provider
		// returns.
		cursorSportartenList = getContentResolver().query(Sportart.CONTENT_URI, null, null, null, null);
		startManagingCursor(cursorSportartenList);

		adapter = new SportartAdapter(SportListActivity.this, cursorSportartenList);
		getListView().setAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Cursor cursor = (Cursor) l.getItemAtPosition(position);
		int idxActive = cursor.getColumnIndex("active");
		// Only an active value of exactly 1 counts as active, so the tap sets 0 for active rows
		// and 1 for all others.
		boolean isActive = cursor.getInt(idxActive) == 1;
		
		ContentValues cv = new ContentValues();
		cv.put("active", isActive ? 0 : 1);
		
		try {
			getContentResolver().update(Sportart.CONTENT_URI, cv, String.format("%s = ?", "_id"), new String[] { Long.toString(id) });
		} catch(Exception e){
			// A failed update is only logged, and the check box keeps its old state.
			Log.e(LOG_TAG, "", e);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_select_all:
			ContentValues cv_select_all = new ContentValues();
			cv_select_all.put("active", 1);
			// A null selection makes the update apply to every Sportart row.
			getContentResolver().update(Sportart.CONTENT_URI, cv_select_all, null, null);
			break;
		case R.id.btn_deselect_all:
			ContentValues cv_deselect_all = new ContentValues();
			cv_deselect_all.put("active", 0);
			getContentResolver().update(Sportart.CONTENT_URI, cv_deselect_all, null, null);
			break;
		}
	}

	private class SportartAdapter extends SimpleCursorAdapter {

		public SportartAdapter(Context context, Cursor c) {
			// Empty from/to arrays mean SimpleCursorAdapter binds no columns itself; getView below
			// fills each row.
			super(context, R.layout.sport_listitem, c, new String[] {}, new int[] {});
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated only when none is offered for reuse; reused rows take
			// their cached child views from the tag.
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.sport_listitem, parent, false);

				viewHolder = new ViewHolder();
				viewHolder.viewSportart = (TextView) convertView.findViewById(R.id.txt_sportart);
				viewHolder.viewActive = (CheckBox) convertView.findViewById(R.id.chk_active);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// getItem returns the adapter cursor moved to this position.
			Cursor currentItem = (Cursor) getItem(position);

			int idxName = currentItem.getColumnIndex("name");
			int idxActive = currentItem.getColumnIndex("active");
			viewHolder.viewSportart.setText(currentItem.getString(idxName));
			// The check box only shows the stored flag; changes come from the list-row tap, not
			// from a listener on the box.
			viewHolder.viewActive.setChecked(currentItem.getInt(idxActive) == 1);

			return convertView;
		}

		private class ViewHolder {
			private TextView viewSportart;
			private CheckBox viewActive;
		}

	}

}
