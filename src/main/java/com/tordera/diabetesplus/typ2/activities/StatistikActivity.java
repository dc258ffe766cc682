/*
 * Builds a read-only statistics page in three sections: blood glucose, insulin and meals. onCreate
 * opens a readable database through DatabaseHelper and passes it to initStatistik, which reads
 * each figure from the Util singleton and appends one label/value row to its section. Values are
 * computed and added in order, so an exception stops the rest but leaves earlier rows visible. The
 * database and helper are closed in finally after all rows are built.
 */
package com.tordera.diabetesplus.typ2.activities;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.tordera.diabetesplus.typ2.R;
import com.tordera.diabetesplus.typ2.Util;
import com.tordera.diabetesplus.typ2.provider.DBConst;
import com.tordera.diabetesplus.typ2.provider.DatabaseHelper;

public class StatistikActivity extends SherlockActivity {

	private final String LOG_TAG = getClass().getSimpleName();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statistik_activity);
		getSupportActionBar().setTitle(R.string.app_name_actionbar);
		getSupportActionBar().setSubtitle(R.string.statistik);
		
        // The database has to stay open for the whole of initStatistik because most Util calls
        // read through it.
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
        	initStatistik(db);
        } catch (Exception e) {
        	// Errors are logged only, so the page simply shows the rows added before the failure.
        	Log.e(LOG_TAG, "", e);
        } finally {
        	db.close();
        	dbHelper.close();
        }
    }
    
    private void initStatistik(SQLiteDatabase db){    	
    	// Statistik - Blutzuckerdaten
    	LinearLayout areaBlutzuckerdaten = (LinearLayout) findViewById(R.id.area_blutzuckerdaten);

    	// The first row of each section passes false so no divider is drawn above it.
    	addStatistikItem(getString(R.string.statistik_blutzucker_anzahl_messwerte), 
    			Integer.toString(Util.getInstance().getStatistik_AnzahlMesswerte(getContentResolver())), 
    			areaBlutzuckerdaten, false);

    	// "%.1f" uses the default locale, so the decimal separator can be a comma.
    	addStatistikItem(getString(R.string.statistik_blutzucker_durchschnitt_messwerte_pro_tag), 
    			String.format("%.1f", Util.getInstance().getStatistik_DurchschnittMesswerteProTag(getContentResolver(), db)),
    			areaBlutzuckerdaten, true);

    	// The three averages differ only in the first argument (null, 2 and 4), and each is
    	// formatted by Util with the mg/dl unit from DBConst.
    	String blutzuckerDurchschnittAlle = Util.getInstance().formatBlutzucker(this, Util.getInstance().getStatistik_BlutzuckerDurchschnitt(null, null, db, this), DBConst.getMgDlEinheit(this));
    	addStatistikItem(getString(R.string.statistik_blutzucker_durchschnitt_alle), 
    			blutzuckerDurchschnittAlle, 
    			areaBlutzuckerdaten, true);

    	String blutzuckerDurchschnitt2 = Util.getInstance().formatBlutzucker(this, Util.getInstance().getStatistik_BlutzuckerDurchschnitt(2, null, db, this), DBConst.getMgDlEinheit(this));
    	addStatistikItem(getString(R.string.statistik_blutzucker_durchschnitt_zwei_wochen), 
    			blutzuckerDurchschnitt2, 
    			areaBlutzuckerdaten, true);

    	String blutzuckerDurchschnitt4 = Util.getInstance().formatBlutzucker(this, Util.getInstance().getStatistik_BlutzuckerDurchschnitt(4, null, db, this), DBConst.getMgDlEinheit(this));
    	addStatistikItem(getString(R.string.statistik_blutzucker_durchschnitt_vier_wochen), 
    			blutzuckerDurchschnitt4, 
    			areaBlutzuckerdaten, true);

    	// Unlike the rows above, this average passes null first and 2 as the second argument
    	// before Util converts it to HbA1c.
    	float hba1c = Util.getInstance().getHbA1c(Util.getInstance().getStatistik_BlutzuckerDurchschnitt(null, 2, db, this));
    	addStatistikItem(getString(R.string.statistik_blutzucker_hba1c), 
    			Util.getInstance().formatHbA1c(hba1c), 
    			areaBlutzuckerdaten, true);
    	
    	// Statistik - Insulindaten
    	LinearLayout areaInsulindaten = (LinearLayout) findViewById(R.id.area_insulindaten);

    	float bolus = Util.getInstance().getStatistik_InsulinDurchschnitt(true, db);
    	addStatistikItem(getString(R.string.statistik_insulin_durchschnitt_bolus), 
    			String.format("%.1f", bolus), 
    			areaInsulindaten, false);

    	float basal = Util.getInstance().getStatistik_InsulinDurchschnitt(false, db);
    	addStatistikItem(getString(R.string.statistik_insulin_durchschnitt_basal), 
    			String.format("%.1f", basal), 
    			areaInsulindaten, true);

    	// A bolus of 0 yields 0 instead of dividing by zero, which for floats would give Infinity
    	// or NaN. For example basal 20 and bolus 10 show "2.0".
    	float basalBolusRatio = (bolus != 0) ? basal / bolus : 0;
    	addStatistikItem(getString(R.string.statistik_insulin_basal_bolus_ratio), 
    			String.format("%.1f", basalBolusRatio), 
    			areaInsulindaten, true);

    	// Statistik - Mahlzeitdaten
    	LinearLayout areaMahlzeitdaten = (LinearLayout) findViewById(R.id.area_mahlzeitdaten);
    	
    	float mahlzeitDurchschnitt = Util.getInstance().getStatistik_MahlzeitDurchschnitt(db, this);
    	String mahlzeitEinheitLabel = "";
    	// The stored unit preference is compared with the two unit codes from DBConst; any other
    	// value gets the KE label.
    	int mahlzeitEinheitUserPref = Util.getInstance().getMahlzeitEinheitByUserPref(this);
    	if(mahlzeitEinheitUserPref == DBConst.MahlzeitEinheit.getBroteinheit(this)){
    		mahlzeitEinheitLabel = getString(R.string.statistik_mahlzeit_durchschnitt_be);
    	} else if(mahlzeitEinheitUserPref == DBConst.MahlzeitEinheit.getKohlenhydrate(this)){
    		mahlzeitEinheitLabel = getString(R.string.statistik_mahlzeit_durchschnitt_kohlenhydrate);
    	} else {
    		mahlzeitEinheitLabel = getString(R.string.statistik_mahlzeit_durchschnitt_ke);
    	}
    	addStatistikItem(mahlzeitEinheitLabel, 
    			String.format("%.1f", mahlzeitDurchschnitt), 
    			areaMahlzeitdaten, false);    	

    }

    private void addStatistikItem(String label, String value, LinearLayout parent, boolean showDivider){
    	// add a new divider + statistik item
    	View item = getLayoutInflater().inflate(R.layout.statistik_item, null);
    	
	    TextView txtLabel = (TextView) item.findViewById(R.id.txt_statistik_label);
	    txtLabel.setText(label);
    	
	    TextView txtValue = (TextView) item.findViewById(R.id.txt_statistik_value);
	    txtValue.setText(value);
	    
	    // Added before the divider check, so a hidden divider only changes visibility inside the
	    // already attached row.
	    parent.addView(item);
	    
	    // hide divider if requested
	    if(showDivider == false){
	    	View divider = item.findViewById(R.id.divider);
	    	// GONE also removes the divider's space, so the first row of a section has no gap
	    	// above it.
	    	divider.setVisibility(View.GONE);
	    }
    }    
}
