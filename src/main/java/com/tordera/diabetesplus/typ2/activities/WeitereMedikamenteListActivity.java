/*
 * Shows the user's own non-OAD medicines in a list and lets them be added, edited or soft-deleted
 * through the content provider. onCreate loads a cursor over the ViewMedikamentPlusEinnahmen view
 * and feeds it to a MedikamenteAdapter. Tapping a row opens the edit dialog in showMedikament with
 * the row's _id, and the action bar add item opens the same dialog with null. Writes go to the
 * Medikament table, but the list reads the view, so writes are followed by notifyChange on the
 * view URI.
 */
package com.tordera.diabetesplus.typ2.activities;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.tordera.diabetesplus.typ2.AlertDialogFactory;
import com.tordera.diabetesplus.typ2.MedikamenteAdapter;
import com.tordera.diabetesplus.typ2.R;
import com.tordera.diabetesplus.typ2.provider.Medikament;
import com.tordera.diabetesplus.typ2.provider.ViewMedikamentPlusEinnahmen;

import java.util.ArrayList;
import java.util.List;

public class WeitereMedikamenteListActivity extends SherlockListActivity {

	private final String				LOG_TAG						= this.getClass().getSimpleName();
	/**
	 * Id of the only action bar item; Menu.NONE is 0, and onOptionsItemSelected matches on this
	 * value.
	 */
	private static final int			MENU_ITEM_ID__MEDIKAMENT_NEU	= Menu.NONE;

	/**
	 * Handed to the activity through startManagingCursor, so this class never closes it itself.
	 */
	private Cursor						cursorMedikamenteList;
	private MedikamenteAdapter			adapter;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.weitere_medikamente_activity);
		this.getSupportActionBar().setTitle(R.string.app_name_actionbar);
		this.getSupportActionBar().setSubtitle(R.string.medikamente);
		// Both placeholders are bound to "0", which keeps OAD medicines and soft-deleted rows out
		// of the list; rows are sorted by name.
		this.cursorMedikamenteList = this.getContentResolver().query(ViewMedikamentPlusEinnahmen.CONTENT_URI, null, String.format("%s = ? and %s = ?", "is_oad", "deleted"), new String[] { Integer.toString(0), Integer.toString(0) }, "name");
		// The activity now owns the cursor's lifecycle: it deactivates it on stop, requeries it on
		// restart and closes it on destroy.
		this.startManagingCursor(this.cursorMedikamenteList);
		Log.d(this.LOG_TAG, String.format("fetched %d Medikamente", this.cursorMedikamenteList.getCount()));
		this.adapter = new MedikamenteAdapter(this, this.cursorMedikamenteList, this.getLayoutInflater());
		this.getListView().setAdapter(this.adapter);
		// A long press on a row now opens the menu built in onCreateContextMenu.
		this.registerForContextMenu(this.getListView());
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
		// The adapter's items are cursors already positioned on the tapped row, so the _id is read
		// straight from that cursor.
		final Cursor cursor = (Cursor) l.getItemAtPosition(position);
		final int idxId = cursor.getColumnIndex("_id");
		this.showMedikament(cursor.getLong(idxId));
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The header uses the name as it is currently shown in the row's view, not a fresh read
		// from the database.
		final String medikamentName = ((TextView) info.targetView.findViewById(R.id.txt_medikament_name)).getText().toString();
		menu.setHeaderTitle(medikamentName);
		this.getMenuInflater().inflate(R.menu.medikamente_list, menu);
	}

	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		// info.position identifies the long-pressed row; the adapter maps it to the row's _id
		// below.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		boolean isConsumed = false;
		switch (item.getItemId()) {
			case R.id.remove_item:
				// weitere Medikamente werden nicht aus der Datenbank gelöscht, sondern als gelöscht markiert
				Log.d(this.LOG_TAG, String.format("info.position: %d", info.position));
				// get selected item and mark it as deleted in database
				final ContentValues cv = new ContentValues();
				// Soft delete: the row stays in Medikament with deleted set to 1, and both the
				// list query and the insert path in showMedikament rely on that flag.
				cv.put("deleted", 1);
				final long id = this.adapter.getItemId(info.position);
				try {
					this.getContentResolver().update(Medikament.CONTENT_URI, cv, String.format("%s = ?", "_id"), new String[] { Long.toString(id) });
					// The update targets the Medikament URI, but the list reads the view URI, so
					// observers of the view must be told separately.
					this.getContentResolver().notifyChange(ViewMedikamentPlusEinnahmen.CONTENT_URI, null);
				} catch (final Exception e) {
					// A failed update is only logged, and the item still counts as consumed.
					Log.e(this.LOG_TAG, "", e);
				}
				isConsumed = true;
				break;
		}
		// Any item other than remove_item returns false, so the framework can pass it on.
		return isConsumed;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The item is always shown in the action bar with the system add icon; its id is the value
		// onOptionsItemSelected checks.
		menu.add(Menu.NONE, MENU_ITEM_ID__MEDIKAMENT_NEU, Menu.NONE, R.string.medikament_hinzufuegen).setIcon(android.R.drawable.ic_input_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
			case MENU_ITEM_ID__MEDIKAMENT_NEU:
				this.showMedikament(null);
				break;
		}
		// Every item is reported as handled, including ids other than the add item.
		return true;
	}

	/**
	 * Builds and shows the add or edit dialog; a null id means a new medicine, otherwise it is the
	 * _id of the row to edit. The OK listener captures id and the input views, so that one closure
	 * chooses between INSERT and UPDATE.
	 */
	private void showMedikament(final Long id) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(id == null ? R.string.medikament_hinzufuegen : R.string.medikament_aendern);
		// The dialog can't be cancelled, so only OK or Cancel closes it.
		builder.setCancelable(false);
		builder.setIcon(R.drawable.pill);
		final View view = this.getLayoutInflater().inflate(R.layout.medikament_eigenschaften, null);
		builder.setView(view);

		final EditText txtName = (EditText) view.findViewById(R.id.txt_name);
		final Spinner spinnerMedikamentTyp = (Spinner) view.findViewById(R.id.spinner_medikament_typ);
		final EditText txtEinheit = (EditText) view.findViewById(R.id.txt_einheit);
		final CheckBox chkAktiv = (CheckBox) view.findViewById(R.id.chk_aktiv);
		// fill spinnerMedikamentTyp
		final List<String> listTypen = new ArrayList<String>();
		// The list index is the stored typ value: typ_tablette at 0, typ_saft at 1, typ_injektion
		// at 2. setSelection on load and getSelectedItemPosition on save both treat the typ column
		// as this index, so reordering the list would change what stored values mean.
		listTypen.add(0, this.getString(R.string.medikament_typ_tablette));
		listTypen.add(1, this.getString(R.string.medikament_typ_saft));
		listTypen.add(2, this.getString(R.string.medikament_typ_injektion));
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listTypen);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerMedikamentTyp.setAdapter(adapter);

		// evt. Daten eines bereits vorhandenen Medikaments anzeigen
		if (id != null) {
			// Loads the row by _id without filtering on deleted and fills the fields from it.
			final Cursor c = this.getContentResolver().query(Medikament.CONTENT_URI, null, String.format("%s=?", "_id"), new String[] { Long.toString(id) }, null);
			c.moveToFirst();
			txtName.setText(c.getString(c.getColumnIndex("name")));
			spinnerMedikamentTyp.setSelection(c.getInt(c.getColumnIndex("typ")));
			txtEinheit.setText(c.getString(c.getColumnIndex("einheit_einnahme")));
			// active is stored as 1 or 0.
			chkAktiv.setChecked(c.getInt(c.getColumnIndex("active")) == 1);
			c.close();
		} else {
			// New medicines start out active.
			chkAktiv.setChecked(true);
		}

		// entweder UPDATE oder INSERT:
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// An empty field becomes null and any other is trimmed; a null name or unit blocks
				// saving and shows the missing-data error instead.
				final String name = TextUtils.isEmpty(txtName.getText()) ? null : txtName.getText().toString().trim();
				final int typ = spinnerMedikamentTyp.getSelectedItemPosition();
				final String einheitEinnahme = TextUtils.isEmpty(txtEinheit.getText()) ? null : txtEinheit.getText().toString().trim();
				final boolean aktiv = chkAktiv.isChecked();
				if (name != null && einheitEinnahme != null) {
					// save Parameter
					if (id == null) {
						// INSERT
						// evt. Medikament anlegen oder vorhandenes befüllen
						final Cursor c = WeitereMedikamenteListActivity.this.getContentResolver().query(Medikament.CONTENT_URI, null, String.format("%s=? AND %s=? AND %s=? AND %s=?", "is_oad", "name", "typ", "einheit_einnahme"), new String[] { Integer.toString(0), name, Integer.toString(typ), einheitEinnahme }, null);
						// The lookup matches non-OAD rows with the same name, typ and unit
						// whatever their deleted flag, so for example Aspirin with typ 0 finds an
						// earlier deleted Aspirin tablet entry.
						if (c.moveToFirst()) {
							final int idxDeleted = c.getColumnIndex("deleted");
							// A soft-deleted match is revived instead of inserting a duplicate;
							// name, typ and unit already match, so only deleted and active are
							// changed.
							if (c.getInt(idxDeleted) == 1) {
								// Anlegen nicht notwendig, existiert bereits in einem "gelöschten" Zustand
								// update
								final ContentValues cv = new ContentValues();
								cv.put("deleted", 0);
								cv.put("active", aktiv ? 1 : 0);
								final int idxId = c.getColumnIndex("_id");
								WeitereMedikamenteListActivity.this.getContentResolver().update(Medikament.CONTENT_URI, cv, String.format("%s=?", "_id"), new String[] { Long.toString(c.getLong(idxId)) });
							} else {
								// Anlegen nicht möglich, da Medikament nicht gelöscht
								AlertDialogFactory.getInstance().showError(WeitereMedikamenteListActivity.this.getString(R.string.medikament_existiert_bereits), WeitereMedikamenteListActivity.this);
							}
						} else {
							// Anlegen notwendig, da vorgesehenes Medikament noch nicht vorhanden
							// insert
							final ContentValues cv = new ContentValues();
							cv.put("name", name);
							cv.put("typ", typ);
							cv.put("einheit_einnahme", einheitEinnahme);
							cv.put("active", aktiv ? 1 : 0);
							cv.put("is_oad", 0);
							cv.put("deleted", 0);
							// is_oad and deleted are set to 0 explicitly so the new row passes the
							// list query's filter.
							WeitereMedikamenteListActivity.this.getContentResolver().insert(Medikament.CONTENT_URI, cv);
						}
						c.close();
					} else {
						// UPDATE
						// check, ob Name bereits vorhanden
						final Cursor c = WeitereMedikamenteListActivity.this.getContentResolver().query(Medikament.CONTENT_URI, null,
								String.format("%s<>? AND %s=? AND %s=? AND %s=? AND %s=?", "_id", "is_oad",
										"name", "typ", "einheit_einnahme"),
								new String[] { Long.toString(id), Integer.toString(0), name, Integer.toString(typ), einheitEinnahme }, null);
						// The query excludes the edited row and does not filter on deleted, so a
						// soft-deleted twin also blocks the change: editing row 5 to match deleted
						// row 7 shows the error.
						if (c.moveToFirst()) {
							// Name bereits vorhanden -> Fehlermeldung anzeigen
							AlertDialogFactory.getInstance().showError(WeitereMedikamenteListActivity.this.getString(R.string.medikament_existiert_bereits), WeitereMedikamenteListActivity.this);
						} else {
							// Name noch nicht vorhanden -> Eintrag speichern
							final ContentValues cv = new ContentValues();
							cv.put("name", name);
							cv.put("typ", typ);
							cv.put("einheit_einnahme", einheitEinnahme);
							cv.put("active", aktiv ? 1 : 0);
							// An edit leaves is_oad and deleted untouched.
							WeitereMedikamenteListActivity.this.getContentResolver().update(Medikament.CONTENT_URI, cv, String.format("%s=?", "_id"), new String[] { Long.toString(id) });
						}
						c.close();
					}
					// This runs after any complete input, including the duplicate-error cases, so
					// the list is refreshed either way.
					WeitereMedikamenteListActivity.this.getContentResolver().notifyChange(ViewMedikamentPlusEinnahmen.CONTENT_URI, null);
				} else {
					// Fehlermeldung anzeigen
					AlertDialogFactory.getInstance().showError(WeitereMedikamenteListActivity.this.getString(R.string.medikament_fehlende_angaben), WeitereMedikamenteListActivity.this);
				}
			}
		});

		// A null listener just dismisses the dialog.
		builder.setNegativeButton(android.R.string.cancel, null);

		final AlertDialog alert = builder.create();
		alert.setInverseBackgroundForced(true); // force inverse background
		alert.show();
	}
}
