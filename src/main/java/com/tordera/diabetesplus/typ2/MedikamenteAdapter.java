/*
 * Renders each row of a medication cursor into the list item layout, showing a type icon, an
 * active or inactive mark, the name, the intake unit and the number of intakes. getView inflates a
 * row only when no recycled view is offered and caches its child views in a ViewHolder stored as
 * the view tag. It then reads the current row's columns by name and fills the cached views.
 */
package com.tordera.diabetesplus.typ2;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.tordera.diabetesplus.typ2.provider.DBConst;

/**
 * custom adapter for the medication list items
 * 
 */
public class MedikamenteAdapter extends SimpleCursorAdapter {

	private final LayoutInflater layoutInflater;

	public MedikamenteAdapter(Context context, Cursor cursor, LayoutInflater layoutInflater) {
		// The empty from and to arrays leave all binding to getView.
		super(context, R.layout.oad_listitem, cursor, new String[] {}, new int[] {});

		this.layoutInflater = layoutInflater;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		// A recycled convertView already carries its ViewHolder in its tag, so findViewById runs
		// only once per inflated row.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.oad_listitem, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.viewMedikamentTyp = (ImageView) convertView.findViewById(R.id.img_medikament_typ);
			viewHolder.viewActive = (ImageView) convertView.findViewById(R.id.img_active);
			viewHolder.viewMedikamentName = (TextView) convertView.findViewById(R.id.txt_medikament_name);
			viewHolder.viewEinheitEinnahme = (TextView) convertView.findViewById(R.id.txt_einheit_einnahme);
			viewHolder.viewAnzahlEinnahmen = (TextView) convertView.findViewById(R.id.txt_anzahl_einnahmen);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The adapter returns its cursor positioned at this row, so the column reads below read
		// this medication.
		Cursor currentItem = (Cursor) getItem(position);

		int idxTyp = currentItem.getColumnIndex("typ");
		int idxActive = currentItem.getColumnIndex("active");
		int idxMedikamentname = currentItem.getColumnIndex("name");
		int idxEinheitEinnahme = currentItem.getColumnIndex("einheit_einnahme");
		int idxAnzahlEinnahmen = currentItem.getColumnIndex("anzahl_einnahmen");

		// icon by medication type: 0 = pill, 1 = liquid, 2 = injection
		switch (currentItem.getInt(idxTyp)) {
		// A type value matching none of the three cases sets no icon, leaving the view's
		// background as it was.
		case DBConst.MedikamentTyp.Tablette: {
			viewHolder.viewMedikamentTyp.setBackgroundResource(R.drawable.pill);
			break;
		}
		case DBConst.MedikamentTyp.Saft: {
			viewHolder.viewMedikamentTyp.setBackgroundResource(R.drawable.bottle);
			break;
		}
		case DBConst.MedikamentTyp.Injektion: {
			viewHolder.viewMedikamentTyp.setBackgroundResource(R.drawable.injection_needle);
			break;
		}
		}

		// Only the value 1 counts as active; 0 or any other value shows the red cross.
		viewHolder.viewActive.setBackgroundResource(currentItem.getInt(idxActive) == 1 ? R.drawable.green_check
		        : R.drawable.red_cross);
		viewHolder.viewMedikamentName.setText(currentItem.getString(idxMedikamentname));
		viewHolder.viewEinheitEinnahme.setText(currentItem.getString(idxEinheitEinnahme));
		// The count is converted to text first, because setText with a plain int would treat it as
		// a resource id.
		viewHolder.viewAnzahlEinnahmen.setText(Integer.toString(currentItem.getInt(idxAnzahlEinnahmen)));

		return convertView;
	}

	/**
	 * stores references to the views
	 */
	private class ViewHolder {
		private ImageView viewMedikamentTyp, viewActive;
		private TextView viewMedikamentName, viewEinheitEinnahme, viewAnzahlEinnahmen;
	}
}
