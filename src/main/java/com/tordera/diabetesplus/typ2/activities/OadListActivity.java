/*
 * Lists the oral antidiabetics that are not deleted, read from the medication-plus-intake view,
 * and lets the user add, switch on or off and remove them. Tapping a row flips its active flag,
 * and the context menu removes it by setting deleted to 1 rather than erasing the row. The add
 * action runs showOadAuswahl, which keeps the prototype doses that have no matching undeleted OAD
 * yet. It then either opens showDosierungAuswahl or goes straight to createMedikament, which
 * revives a matching deleted row or inserts a new one. Each of these writes, and each create, is
 * followed by a change notification on the view URI that feeds the list.
 */
package com.tordera.diabetesplus.typ2.activities;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.tordera.diabetesplus.typ2.MedikamenteAdapter;
import com.tordera.diabetesplus.typ2.R;
import com.tordera.diabetesplus.typ2.provider.DBConst;
import com.tordera.diabetesplus.typ2.provider.Medikament;
import com.tordera.diabetesplus.typ2.provider.OadPrototyp;
import com.tordera.diabetesplus.typ2.provider.ViewMedikamentPlusEinnahmen;

import java.util.ArrayList;
import java.util.List;

public class OadListActivity extends SherlockListActivity {

	private final String LOG_TAG = getClass().getSimpleName();
	
	/**
	 * Item id for the action-bar add entry, checked in onOptionsItemSelected.
	 */
	private static final int MENU_ITEM_ID__OAD_NEU = 0;
	
	private Cursor cursorOadList;
	private MedikamenteAdapter adapter;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oad_list_activity);
        getSupportActionBar().setTitle(R.string.app_name_actionbar);
		getSupportActionBar().setSubtitle(R.string.orale_antidiabetika);
        // Only rows with is_oad = 1 and deleted = 0 are listed, sorted by name, so rows removed
        // through the context menu stay in the table but drop out of this list.
        cursorOadList = getContentResolver().query(ViewMedikamentPlusEinnahmen.CONTENT_URI, null, String.format("%s = ? and %s = ?", "is_oad", "deleted"), new String[] { Integer.toString(1), Integer.toString(0) }, "name");
        // Ties the cursor's lifecycle to the activity, so it is not closed by hand here.
        startManagingCursor(cursorOadList);
        Log.d(LOG_TAG, String.format("fetched %d OADs", cursorOadList.getCount()));
       
        adapter = new MedikamenteAdapter(OadListActivity.this, cursorOadList, getLayoutInflater());
        getListView().setAdapter(adapter);

		// Enables the long-press menu that onCreateContextMenu and onContextItemSelected handle.
		registerForContextMenu(getListView());
    }
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter item is the list cursor moved to the tapped row; only an active value of
		// exactly 1 counts as active, so any other value is switched to 1.
		Cursor cursor = (Cursor) l.getItemAtPosition(position);
		int idxActive = cursor.getColumnIndex("active");
		boolean isActive = cursor.getInt(idxActive) == 1;
		
		ContentValues cv = new ContentValues();
		cv.put("active", isActive ? 0 : 1);
		
		try {
			// The write goes to the Medikament table, but the list reads the view URI, so the
			// change is announced on the view URI explicitly.
			getContentResolver().update(Medikament.CONTENT_URI, cv, String.format("%s = ?", "_id"), new String[] { Long.toString(id) });
			getContentResolver().notifyChange(ViewMedikamentPlusEinnahmen.CONTENT_URI, null);					
		} catch(Exception e){
			// A failed update is only logged, and the row keeps its previous state.
			Log.e(LOG_TAG, "", e);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// targetView is the long-pressed row view, whose name text becomes the menu header.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// name ermitteln
		String medikamentName = ((TextView) info.targetView.findViewById(R.id.txt_medikament_name)).getText().toString();
		menu.setHeaderTitle(medikamentName);
		
		// menu laden
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.medikamente_list, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		boolean result = true;

		switch (item.getItemId()) {
			// Removal only sets deleted = 1, so createMedikament can later find and revive the
			// same row by name.
			case R.id.remove_item:
				Log.d(LOG_TAG, String.format("info.position: %d", info.position));
				// update Medikament
				ContentValues cv = new ContentValues();
				cv.put("deleted", 1);
				// The row id comes from the adapter at the menu's list position, not from the row
				// view.
				long id = adapter.getItemId(info.position);
				try {
					getContentResolver().update(Medikament.CONTENT_URI, cv, String.format("%s = ?", "_id"), new String[] { Long.toString(id) });
					getContentResolver().notifyChange(ViewMedikamentPlusEinnahmen.CONTENT_URI, null);					
				} catch(Exception e){
					Log.e(LOG_TAG, "", e);
				}
				break;
			default:
				// Returning false for other items lets the framework pass them to other handlers.
				result = false;
				break;
		}

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		com.actionbarsherlock.view.MenuItem item = menu.add(0, MENU_ITEM_ID__OAD_NEU, 0, R.string.oad_hinzufuegen);
		item.setIcon(android.R.drawable.ic_input_add);
		item.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);					
		return super.onCreateOptionsMenu(menu);
	}
	
    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
    	// Returns true for every item, including ids other than the add entry.
    	switch(item.getItemId()){
    	case MENU_ITEM_ID__OAD_NEU:
    		showOadAuswahl();
    		break;
    	}
    	return true;
    }

    /**
     * Holds one prototype's name and units plus the doses for which no undeleted OAD of the same
     * formatted name exists yet.
     */
    private class OadPrototypHelper {
    	private String name;
    	private String einheitDosierung;
    	private String einheitEinnahme;
    	private final List<String> listNochVerfuegbareDosierungen = new ArrayList<String>(); 
    }
    
    private void showOadAuswahl(){
    	final List<OadPrototypHelper> listHelpers = new ArrayList<OadPrototypHelper>();
    	
    	Cursor cursorOadPrototypen = getContentResolver().query(OadPrototyp.CONTENT_URI, null, null, null, "name");
    	while(cursorOadPrototypen.moveToNext()){
    		int idxName = cursorOadPrototypen.getColumnIndex("name");
    		String name = cursorOadPrototypen.getString(idxName);
    		int idxDosierungen = cursorOadPrototypen.getColumnIndex("dosierungen");
    		String dosierungen = cursorOadPrototypen.getString(idxDosierungen);
    		int idxEinheitDosierung = cursorOadPrototypen.getColumnIndex("einheit_dosierung");
    		String einheitDosierung = cursorOadPrototypen.getString(idxEinheitDosierung);
    		int idxEinheitEinnahme = cursorOadPrototypen.getColumnIndex("einheit_einnahme");
    		String einheitEinnahme = cursorOadPrototypen.getString(idxEinheitEinnahme);
    		
    		OadPrototypHelper helper = new OadPrototypHelper();
    		helper.name = name;
    		helper.einheitDosierung = einheitDosierung;
    		helper.einheitEinnahme = einheitEinnahme;
    		
    		
    		// The dose list is one string split on DBConst.DOSIERUNGEN_DELIMITER, which
    		// String.split treats as a regular expression; each dose costs one query. For example,
    		// name "X", dose "500" and unit "mg" are checked as "X 500mg".
    		for(String dosierung : dosierungen.split(DBConst.DOSIERUNGEN_DELIMITER)){	    		
	    		String medikamentName = getFormattedMedikamentName(name, dosierung, einheitDosierung);
	    		Cursor cursorMedikament = getContentResolver().query(Medikament.CONTENT_URI, null, String.format("%s = ? and %s = ? and %s = ?", "is_oad", "deleted", "name"), new String[] { Integer.toString(1), Integer.toString(0), medikamentName }, null);
	    		if(cursorMedikament.getCount() == 0){
		    		helper.listNochVerfuegbareDosierungen.add(dosierung);
		    		Log.d(LOG_TAG, String.format("%-20s            existiert noch nicht", medikamentName));
	    		} else {
		    		Log.d(LOG_TAG, String.format("%-20s            existiert bereits", medikamentName));    			
	    		}
	    		cursorMedikament.close();
    		}
    		
    		// Prototypes whose doses all exist already are left out, so every helper in the dialog
    		// has at least one dose and get(0) below always finds an element.
    		if(helper.listNochVerfuegbareDosierungen.size() > 0){
    			listHelpers.add(helper);
    		}
    	}
    	cursorOadPrototypen.close();
    	
		// Dialog labels share their index with listHelpers, which the click handler relies on to
		// find the chosen prototype.
		CharSequence[] cs = new CharSequence[listHelpers.size()];
		for(int i=0; i<listHelpers.size(); i++){
			OadPrototypHelper helper = listHelpers.get(i);
			cs[i] = helper.name; 
		}
		
		// Builder erstellen
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(getString(R.string.orales_antidiabetikum_waehlen));
    	builder.setItems(cs, new DialogInterface.OnClickListener() {    		
    		@Override
    		public void onClick(DialogInterface dialog, int index) {
    			OadPrototypHelper selectedPrototyp = listHelpers.get(index);
    			
				// With more than one free dose the user picks one in a second dialog; with exactly
				// one the medication is created at once.
				if(selectedPrototyp.listNochVerfuegbareDosierungen.size() > 1){
					showDosierungAuswahl(selectedPrototyp);
				} else {
					createMedikament(selectedPrototyp.name, selectedPrototyp.listNochVerfuegbareDosierungen.get(0), selectedPrototyp.einheitDosierung, selectedPrototyp.einheitEinnahme);
				}
    		}
    	});

    	AlertDialog alert = builder.create();
    	alert.show();
    }

    private void showDosierungAuswahl(final OadPrototypHelper helper){
		// Labels are the dose directly followed by its unit, for example "500mg", without the
		// prototype name.
		CharSequence[] cs = new CharSequence[helper.listNochVerfuegbareDosierungen.size()];
		for(int i=0; i<helper.listNochVerfuegbareDosierungen.size(); i++){
			cs[i] = String.format("%s%s", helper.listNochVerfuegbareDosierungen.get(i), helper.einheitDosierung); 
		}

		// Builder erstellen
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	// The title resource is used as a format pattern filled with the prototype name.
    	builder.setTitle(String.format(getString(R.string.dosierung_waehlen), helper.name));
    	builder.setItems(cs, new DialogInterface.OnClickListener() {    		
    		@Override
    		public void onClick(DialogInterface dialog, int index) {
    			createMedikament(helper.name, helper.listNochVerfuegbareDosierungen.get(index), helper.einheitDosierung, helper.einheitEinnahme);
    		}
    	});

    	AlertDialog alert = builder.create();
    	alert.show();
    }

    private void createMedikament(String name, String dosierung, String einheitDosierung, String einheitEinnahme){
		String medikamentName = getFormattedMedikamentName(name, dosierung, einheitDosierung);
		// Searches only rows with deleted = 1 under the same formatted name; a hit is revived
		// instead of inserting a duplicate row.
		Cursor cursor = getContentResolver().query(Medikament.CONTENT_URI, null, String.format("%s = ? and %s = ? and %s = ?", "is_oad", "deleted", "name"), new String[] { Integer.toString(1), Integer.toString(1), medikamentName }, null);
		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			
			Log.d(LOG_TAG, String.format("medikament: toggle 'deleted'"));
			int idxId = cursor.getColumnIndex("_id");
			long id = cursor.getLong(idxId);
			
			ContentValues cv = new ContentValues();
			// A revived row keeps its stored einheit_einnahme; only the insert branch writes the
			// passed unit, and this update is not wrapped in try.
			cv.put("active", 1);
			cv.put("deleted", 0);
			getContentResolver().update(Medikament.CONTENT_URI, cv, String.format("%s = ?", "_id"), new String[] { Long.toString(id) });
		} else {
			Log.d(LOG_TAG, String.format("medikament: create new"));
			
			ContentValues cv = new ContentValues();
			// New rows are always stored as tablet-type OADs, switched on and not deleted.
			cv.put("name", medikamentName);
			cv.put("active", 1);
			cv.put("deleted", 0);
			cv.put("is_oad", 1);
			cv.put("typ", DBConst.MedikamentTyp.Tablette);
			cv.put("einheit_einnahme", einheitEinnahme);
			try {
				getContentResolver().insert(Medikament.CONTENT_URI, cv);
			} catch(Exception e){
				Log.e(LOG_TAG, "", e);
			}
		}
		cursor.close();
		// Runs after both branches, so the list is told to refresh whether a row was revived or
		// inserted.
		getContentResolver().notifyChange(ViewMedikamentPlusEinnahmen.CONTENT_URI, null);
    }
    
    private String getFormattedMedikamentName(String name, String dosierung, String einheitDosierung){
    	// Gives "name doseunit", for example "X 500mg"; this string is the matching key in
    	// showOadAuswahl and createMedikament, so changing the format stops rows already stored
    	// from matching.
    	return String.format("%s %s%s", name, dosierung, einheitDosierung);
    }

}
