/*
 * Shows the response lines left in Session by the export screen as a list, each row with a warning
 * or error icon and its text. The close button returns to the log entry list, clearing the screens
 * stacked above it.
 */
package com.tordera.diabetesplus.typ2.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.tordera.diabetesplus.typ2.R;
import com.tordera.diabetesplus.typ2.Session;
import com.tordera.diabetesplus.typ2.Util;
import com.tordera.diabetesplus.typ2.communication.diabetesconnect.vo.VOImportResponseLine;

import java.util.List;

public class ExportDiabetesConnectLogActivity extends SherlockListActivity implements View.OnClickListener
{
	@SuppressWarnings("unused")
	private final String LOG_TAG = this.getClass().getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_export_diabetes_connect_log);

		getSupportActionBar().setTitle(R.string.app_name_actionbar);
		getSupportActionBar().setSubtitle(R.string.export);

		// The resource id is -1 because getView is overridden and inflates its own layout, so the
		// adapter's default text view lookup is never used.
		this.setListAdapter(new Adapter(this.getContext(), -1, Session.getInstance().getListResponseLines()));

		this.findViewById(R.id.btn_close).setOnClickListener(this);

		Display display = this.getWindowManager().getDefaultDisplay();
		Util.getInstance().setDiabetesConnectApplicationBackground(this.getContext(), this.findViewById(android.R.id.content), display.getHeight());
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_close:
				Intent intent = new Intent(this.getBaseContext(), LogEntryListActivity.class);
				// With CLEAR_TOP, if the log entry list is already in the back stack, every
				// activity above it, including both export screens, is removed.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
		}
	}

	private Context getContext()
	{
		return this;
	}

	class Adapter extends ArrayAdapter<VOImportResponseLine>
	{
		/**
		 * Obtained once from the context in the constructor and reused for every row inflation.
		 */
		private final LayoutInflater layoutInflater;

		public Adapter(Context context, int textViewResourceId, List<VOImportResponseLine> objects)
		{
			super(context, textViewResourceId, objects);
			this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			VOImportResponseLine responseLine = getItem(position);
			ViewHolder viewHolder;

			// Only new rows are inflated and have their child views and background looked up;
			// recycled rows get them back from the tag.
			if (convertView == null)
			{
				convertView = this.layoutInflater.inflate(R.layout.diabetes_connect_log_listitem, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.imgSeverity = (ImageView)convertView.findViewById(R.id.img_severity);
				viewHolder.txtMsg = (TextView)convertView.findViewById(R.id.txt_msg);
				// The selector drawable is created once per inflated row and kept in the holder,
				// so rebinding a recycled row reuses it instead of creating a new one.
				viewHolder.background = Util.getInstance().getDiabetesConnectListItemSelector(ExportDiabetesConnectLogActivity.this.getContext());

				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder)convertView.getTag();
			}

			// A type of 0 selects the warning icon, and any other value selects the error icon.
			viewHolder.imgSeverity.setBackgroundResource(responseLine.getType().intValue() == 0 ? R.drawable.diabetes_connect_warning
				: R.drawable.diabetes_connect_error);
			viewHolder.txtMsg.setText(responseLine.getText());

			// apply listitem selector to row
			convertView.setBackgroundDrawable(viewHolder.background);

			return convertView;
		}
	}

	/**
	 * Caches one row's views and background drawable, attached to the row as its tag.
	 */
	class ViewHolder
	{
		ImageView imgSeverity;
		TextView txtMsg;
		Drawable background;
	}
}
