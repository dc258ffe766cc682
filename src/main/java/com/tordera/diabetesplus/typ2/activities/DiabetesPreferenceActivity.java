/*
 * Shows the app's settings screen, keeps each setting's summary line in step with its stored
 * value, and reacts to changes. onCreate loads the preference layout, writes the first summaries,
 * fills the bolus and basal insulin lists from the content provider, and hooks the delete-all
 * entry to a confirm dialog that starts a database reset. While the screen is resumed the activity
 * listens for preference changes. Each change refreshes that key's summary, and a switch of the
 * blood sugar unit converts the stored target range to the new unit. Unit and target range changes
 * also notify the log entry URIs so list and graph observers reload.
 */
package com.tordera.diabetesplus.typ2.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.tordera.diabetesplus.typ2.AlertDialogFactory;
import com.tordera.diabetesplus.typ2.R;
import com.tordera.diabetesplus.typ2.Util;
import com.tordera.diabetesplus.typ2.provider.BasalInsulin;
import com.tordera.diabetesplus.typ2.provider.BolusInsulin;
import com.tordera.diabetesplus.typ2.provider.LogEntry;
import com.tordera.diabetesplus.typ2.provider.ViewLogEntryList;
import com.tordera.diabetesplus.typ2.tasks.ResetDatabaseTask;
import com.tordera.diabetesplus.typ2.widgets.DatePreference;

import java.text.DecimalFormat;
import java.text.ParseException;

public class DiabetesPreferenceActivity extends SherlockPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	private final String LOG_TAG = getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setTitle(R.string.app_name_actionbar);
		getSupportActionBar().setSubtitle(R.string.einstellungen);

		addPreferencesFromResource(R.xml.preferences);

		// Summaries are set once here because the change listener is only registered in onResume
		// and fires only for later changes.
		setPreferenceSummaries();

		// The insulin list entries come from the provider rather than from the preference XML, so
		// they are filled here before the user can open either list.
		setBolusInsulinList();
		setBasalInsulinList();

		Preference prefAlleEintraegeLoeschen = findPreference(getString(R.string.prefkey_alle_eintraege_loeschen));
		prefAlleEintraegeLoeschen.setOnPreferenceClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and removed in onPause as a pair, so changes made while the screen is
		// not in front trigger no callbacks into it.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {
		Log.d(LOG_TAG, String.format("preference for key '%s' changed", key));
		// The changed key's summary is refreshed first, for every key, before the unit-specific
		// conversion below.
		setPreferenceSummary(sharedPreferences, key);

		// Only a change of the blood sugar unit rewrites other values: the target range bounds are
		// converted so they keep meaning the same glucose level in the new unit.
		if (getString(R.string.prefkey_blutzucker_einheit).equals(key)) {
			final DecimalFormat decimalFormat = Util.FORMAT_DECIMAL_HELPER;
			try {
				// The new value being mg/dL means the stored bounds are in mmol/L; every other
				// value, mmol/L included, takes the else branch and converts from mg/dL. A missing
				// bound parses from "0".
				if (sharedPreferences.getString(key, "").equals(getString(R.string.prefvalue_blutzucker_einheit_mg_dl))) {
					// we have mmol/L and want mg/dL
					final float von = decimalFormat.parse(
					        sharedPreferences.getString(getString(R.string.prefkey_blutzucker_zielbereich_von), "0"))
					        .floatValue();
					final float bis = decimalFormat.parse(
					        sharedPreferences.getString(getString(R.string.prefkey_blutzucker_zielbereich_bis), "0"))
					        .floatValue();

					// The edit is started only after both bounds have parsed, so a ParseException
					// on either bound rewrites neither.
					final SharedPreferences.Editor edit = sharedPreferences.edit();

					// mg/dL bounds are stored as whole numbers; Math.round turns a converted 99.6
					// into 100 and 99.4 into 99.
					final int vonConverted = Math.round(Util.getInstance().convertMmollToMgdl(von));
					final int bisConverted = Math.round(Util.getInstance().convertMmollToMgdl(bis));

					edit.putString(getString(R.string.prefkey_blutzucker_zielbereich_von), Integer.toString(vonConverted));
					edit.putString(getString(R.string.prefkey_blutzucker_zielbereich_bis), Integer.toString(bisConverted));

					// Committing while the listener is registered calls this method again for the
					// two bound keys, which refreshes their summaries and notifies the list and
					// graph URIs.
					edit.commit();

					// Setting the text keeps each bound's edit dialog showing the converted value
					// instead of the one it held before.
					EditTextPreference etpVon = (EditTextPreference) getPreferenceScreen().findPreference(
					        getString(R.string.prefkey_blutzucker_zielbereich_von));
					etpVon.setText(Integer.toString(vonConverted));

					EditTextPreference etpBis = (EditTextPreference) getPreferenceScreen().findPreference(
					        getString(R.string.prefkey_blutzucker_zielbereich_bis));
					etpBis.setText(Integer.toString(bisConverted));

				} else {
					// we have mg/dL and want mmol/L

					final float von = decimalFormat.parse(
					        sharedPreferences.getString(getString(R.string.prefkey_blutzucker_zielbereich_von), "0"))
					        .floatValue();
					final float bis = decimalFormat.parse(
					        sharedPreferences.getString(getString(R.string.prefkey_blutzucker_zielbereich_bis), "0"))
					        .floatValue();

					final SharedPreferences.Editor edit = sharedPreferences.edit();

					// rounded to one decimal place
					final float vonConverted = Math.round(Util.getInstance().convertMgdlToMmoll(von) * 10f) / 10f;
					// Example of the rounding: a converted 5.57 becomes 55.7 after multiplying by
					// 10, rounds to 56 and divides back to 5.6.
					final float bisConverted = Math.round(Util.getInstance().convertMgdlToMmoll(bis) * 10f) / 10f;

					edit.putString(getString(R.string.prefkey_blutzucker_zielbereich_von), Float.toString(vonConverted));
					edit.putString(getString(R.string.prefkey_blutzucker_zielbereich_bis), Float.toString(bisConverted));

					edit.commit();

					EditTextPreference etpVon = (EditTextPreference) getPreferenceScreen().findPreference(
					        getString(R.string.prefkey_blutzucker_zielbereich_von));
					etpVon.setText(Float.toString(vonConverted));

					EditTextPreference etpBis = (EditTextPreference) getPreferenceScreen().findPreference(
					        getString(R.string.prefkey_blutzucker_zielbereich_bis));
					etpBis.setText(Float.toString(bisConverted));
				}
			} catch (ParseException pe) {
				// On a parse failure the exception is only logged and no bound is rewritten.
				Log.e(LOG_TAG, "", pe);
			}
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Stays false for any other preference, leaving its click to the default handling.
		boolean handled = false;

		if (getString(R.string.prefkey_alle_eintraege_loeschen).equals(preference.getKey())) {
			handled = true;

			DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Runs only on the positive answer; the outer activity is named explicitly
					// because this refers to the listener here.
					new ResetDatabaseTask(DiabetesPreferenceActivity.this).execute();
				}
			};
			// The negative listener is null, so answering no just closes the dialog and nothing is
			// deleted.
			AlertDialogFactory.getInstance().showQuestion(getString(R.string.eintraege_loeschen_bestaetigung), this,
			        confirmListener, null);
		}

		return handled;
	}

	/**
	 * sets the summary for each preference
	 */
	private void setPreferenceSummaries() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		setPreferenceSummary(prefs, getString(R.string.prefkey_nutzername));
		setPreferenceSummary(prefs, getString(R.string.prefkey_geburtsdatum));
		setPreferenceSummary(prefs, getString(R.string.prefkey_email_arzt));
		setPreferenceSummary(prefs, getString(R.string.prefkey_gewicht_einheit));
		setPreferenceSummary(prefs, getString(R.string.prefkey_bolus_insulin));
		setPreferenceSummary(prefs, getString(R.string.prefkey_basal_insulin));
		setPreferenceSummary(prefs, getString(R.string.prefkey_blutzucker_zielbereich_von));
		setPreferenceSummary(prefs, getString(R.string.prefkey_blutzucker_zielbereich_bis));
		setPreferenceSummary(prefs, getString(R.string.prefkey_blutzucker_einheit));
		setPreferenceSummary(prefs, getString(R.string.prefkey_mahlzeit_einheit));
	}

	/**
	 * sets the summary for one single preference
	 */
	private void setPreferenceSummary(SharedPreferences sharedPreferences, String key) {
		// Dispatches on the key; a key matching no branch leaves all summaries unchanged.
		if (getString(R.string.prefkey_nutzername).equals(key)) {
			// nutzername
			String username = sharedPreferences.getString(key, null);
			// An unset or empty name shows the hint text from resources instead of a blank
			// summary.
			if (TextUtils.isEmpty(username)) {
				findPreference(key).setSummary(R.string.prefsummary_nutzername);
			} else {
				findPreference(key).setSummary(username);
			}
		} else if (getString(R.string.prefkey_geburtsdatum).equals(key)) {
			// geburtsdatum
			((DatePreference) findPreference(getString(R.string.prefkey_geburtsdatum))).setCustomSummary();
		} else if (getString(R.string.prefkey_email_arzt).equals(key)) {
			// emailArzt
			String email = sharedPreferences.getString(key, null);
			if (TextUtils.isEmpty(email)) {
				findPreference(key).setSummary(R.string.prefsummary_email_arzt);
			} else {
				findPreference(key).setSummary(email);
			}
		} else if (getString(R.string.prefkey_gewicht_einheit).equals(key)) {
			// gewichtEinheit
			String weightUnit = sharedPreferences.getString(key, null);
			// The stored value is compared with the resource values so the summary shows the
			// localized unit label rather than the raw stored value.
			if (getString(R.string.prefvalue_gewicht_einheit_kg).equals(weightUnit)) {
				findPreference(key).setSummary(R.string.kg);
			} else if (getString(R.string.prefvalue_gewicht_einheit_lbs).equals(weightUnit)) {
				findPreference(key).setSummary(R.string.lbs);
			} else {
				// Reached when the stored value is neither resource value, e.g. null when the key
				// is unset; the summary then keeps its previous text.
				Log.e(LOG_TAG, "should have never been reached, cause we used an android:defaultValue");
			}

			// update unit in list+graph
			getContentResolver().notifyChange(ViewLogEntryList.CONTENT_URI, null);
			// Both the list view URI and the log entry URI are notified, so observers of either
			// reload and show the new unit.
			getContentResolver().notifyChange(LogEntry.CONTENT_URI, null);
		} else if (getString(R.string.prefkey_bolus_insulin).equals(key)) {
			String bolusInsulin = sharedPreferences.getString(key, null);

			if (TextUtils.isEmpty(bolusInsulin)) {
				// An empty selection clears the summary instead of showing an empty string.
				findPreference(key).setSummary(null);
			} else {
				findPreference(key).setSummary(bolusInsulin);
			}

		} else if (getString(R.string.prefkey_basal_insulin).equals(key)) {
			String basalInsulin = sharedPreferences.getString(key, null);

			if (TextUtils.isEmpty(basalInsulin)) {
				findPreference(key).setSummary(null);
			} else {
				findPreference(key).setSummary(basalInsulin);
			}

		} else if (getString(R.string.prefkey_blutzucker_zielbereich_von).equals(key)) {
			// von
			String von = sharedPreferences.getString(key, null);
			// The bound is shown exactly as stored, e.g. "100" or "5.6", so after a unit switch it
			// shows the converted value.
			findPreference(key).setSummary(von);

			// update von-bis von Soll-Bereich in list+graph
			getContentResolver().notifyChange(ViewLogEntryList.CONTENT_URI, null);
			getContentResolver().notifyChange(LogEntry.CONTENT_URI, null);
		} else if (getString(R.string.prefkey_blutzucker_zielbereich_bis).equals(key)) {
			// bis
			String bis = sharedPreferences.getString(key, null);
			findPreference(key).setSummary(bis);

			// update von-bis von Soll-Bereich in list+graph
			getContentResolver().notifyChange(ViewLogEntryList.CONTENT_URI, null);
			getContentResolver().notifyChange(LogEntry.CONTENT_URI, null);

		} else if (getString(R.string.prefkey_blutzucker_einheit).equals(key)) {
			// blutzuckerEinheit
			String blutzuckerEinheit = sharedPreferences.getString(key, null);
			// Same mapping as the weight unit: stored value to localized label, with an error log
			// for any other value.
			if (getString(R.string.prefvalue_blutzucker_einheit_mg_dl).equals(blutzuckerEinheit)) {
				findPreference(key).setSummary(R.string.mg_dl);
			} else if (getString(R.string.prefvalue_blutzucker_einheit_mmol_l).equals(blutzuckerEinheit)) {
				findPreference(key).setSummary(R.string.mmol_l);
			} else {
				Log.e(LOG_TAG, "should have never been reached, cause we used an android:defaultValue");
			}

			// update unit in list+graph
			getContentResolver().notifyChange(ViewLogEntryList.CONTENT_URI, null);
			getContentResolver().notifyChange(LogEntry.CONTENT_URI, null);
		} else if (getString(R.string.prefkey_mahlzeit_einheit).equals(key)) {
			// mahlzeitEinheit
			String mahlzeitEinheit = sharedPreferences.getString(key, null);
			// Three meal units are recognised; any other stored value leaves the summary as it
			// was.
			if (getString(R.string.prefvalue_mahlzeit_einheit_be).equals(mahlzeitEinheit)) {
				findPreference(key).setSummary(R.string.mahlzeit_einheit_be);
			} else if (getString(R.string.prefvalue_mahlzeit_einheit_ke).equals(mahlzeitEinheit)) {
				findPreference(key).setSummary(R.string.mahlzeit_einheit_ke);
			} else if (getString(R.string.prefvalue_mahlzeit_einheit_kh).equals(mahlzeitEinheit)) {
				findPreference(key).setSummary(R.string.mahlzeit_einheit_kh);
			} else {
				Log.e(LOG_TAG, "should have never been reached, cause we used an android:defaultValue");
			}

			// update unit in list+graph
			getContentResolver().notifyChange(ViewLogEntryList.CONTENT_URI, null);
			getContentResolver().notifyChange(LogEntry.CONTENT_URI, null);
		}
	}

	private void setBolusInsulinList() {
		ListPreference lp = (ListPreference) findPreference(getString(R.string.prefkey_bolus_insulin));

		// All rows are queried, with no selection or sort order given.
		Cursor cursor = getContentResolver().query(BolusInsulin.CONTENT_URI, null, null, null, null);

		// The array is sized to the row count, so zero rows give an empty list.
		CharSequence[] cs = new CharSequence[cursor.getCount()];

		// adjust the list entries
		for (int i = 0; i < cursor.getCount(); i++) {
			// The cursor starts before the first row, so each moveToNext steps to row i.
			cursor.moveToNext();

			// entries are their names as seen from the user
			int idxName = cursor.getColumnIndex("name");
			String name = cursor.getString(idxName);
			cs[i] = name;
		}

		lp.setEntries(cs);
		// Entries and values are the same names, so the stored preference is the insulin name
		// itself, which setPreferenceSummary then shows as the summary.
		lp.setEntryValues(cs);

		// Closed after the array is filled; the preference holds the name strings, not the cursor.
		cursor.close();
	}

	private void setBasalInsulinList() {
		// Same steps as setBolusInsulinList, but for the basal insulin provider and preference.
		ListPreference lp = (ListPreference) findPreference(getString(R.string.prefkey_basal_insulin));

		Cursor cursor = getContentResolver().query(BasalInsulin.CONTENT_URI, null, null, null, null);

		CharSequence[] cs = new CharSequence[cursor.getCount()];

		// adjust the list entries
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToNext();

			// entries are their names as seen from the user
			int idxName = cursor.getColumnIndex("name");
			String name = cursor.getString(idxName);
			cs[i] = name;
		}

		lp.setEntries(cs);
		lp.setEntryValues(cs);

		cursor.close();
	}

}
