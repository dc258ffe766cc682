/*
 * Gathers the app's shared helpers for unit conversion, display formatting, preference lookups,
 * statistics queries, list-item drawables, package checks and test data. Most helpers are instance
 * methods on one lazily created singleton obtained through getInstance(). Each preference-based
 * method reads the default SharedPreferences on every call, so a changed setting takes effect at
 * once. Statistics methods run SQL against the log-entry view and convert stored values into one
 * unit before combining them. The *EinheitByUserPref, *KuerzelByUserPref and format* methods, and
 * the meal average, need the unit preferences stored as integer strings, or Integer.parseInt
 * throws.
 */
package com.tordera.diabetesplus.typ2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;

import com.tordera.diabetesplus.typ2.provider.Blutzucker;
import com.tordera.diabetesplus.typ2.provider.DBConst;
import com.tordera.diabetesplus.typ2.provider.LogEntry;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.io.IOUtils;

/**
 * Stateless apart from LOG_TAG, so the single shared instance can serve every caller.
 */
public class Util {

	// Stored dates keep ASCII digits in every locale, as SQLite's date functions read them.
	public static SimpleDateFormat FORMAT_ISO8601 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Constants.NEUTRAL_LOCALE);
	/**
	 * Parses and formats the day-only key, compared as text against the view's "tag" column in the
	 * statistics SQL.
	 */
	public static SimpleDateFormat FORMAT_ISO8601_TAG = new SimpleDateFormat("yyyy-MM-dd", Constants.NEUTRAL_LOCALE);

	/**
	 * Prints at most five fraction digits and drops trailing zeros: 2.50 becomes "2.5" and 3.0
	 * becomes "3". Symbols follow the default locale.
	 */
	public static DecimalFormat FORMAT_MEDIKAMENT_EINNAHME_MENGE = new DecimalFormat("#.#####");
	public static DecimalFormat FORMAT_BLUTZUCKER = new DecimalFormat("#.#####");
	
	/**
	 * The English locale fixes '.' as the decimal separator, so stored preference strings such as
	 * "4.5" parse the same on devices whose locale uses a comma.
	 */
	public static final DecimalFormat FORMAT_DECIMAL_HELPER = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);

	private static Util instance;

	/**
	 * Multiplies mmol/l into mg/dl: 5.5 mmol/l becomes about 99.1 mg/dl.
	 */
	private static final float MMOLL_TO_MGDL_FACTOR = 18.0182f;
	/**
	 * Multiplies mg/dl into mmol/l: 100 mg/dl becomes 5.55 mmol/l.
	 */
	private static final float MGDL_TO_MMOLL_FACTOR = 0.0555f;
	
	private static final float ONE_KG_IN_POUNDS = 2.2046225f;

	/**
	 * Resolves to the runtime class's simple name and tags every log line written here.
	 */
	private final String LOG_TAG = getClass().getSimpleName();

	private Util() {
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static Util getInstance() {
		if (instance == null)
			instance = new Util();

		return instance;
	}

	/**
	 * eA1c Wert in Prozent ermitteln
	 * 
	 * @param avgBlutzuckerMgdl durchschnittlicher Blutzucker in mg/dl
	 */
	public float getHbA1c(float avgBlutzuckerMgdl) {
		// Linear estimate from mean glucose: an average of 154 mg/dl gives (154 + 86) / 33.3 ≈ 7.2
		// percent. The input must already be in mg/dl.
		return (avgBlutzuckerMgdl + 86) / 33.3f;
	}

	public String formatHbA1c(float hba1c) {
		// One fraction digit with the default locale's separator, so 7.2075 prints as "7.2".
		return String.format("%.1f", hba1c);
	}

	// blutzucker start
	public int getBlutzuckerEinheitByUserPref(Context context) {
		// get the blutzucker unit that the user will see by default
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing preference yields null, and parseInt then throws NumberFormatException, so the
		// setting must be written before this is called.
		String prefBlutzuckerEinheit = prefs.getString(context.getString(R.string.prefkey_blutzucker_einheit), null);
		return Integer.parseInt(prefBlutzuckerEinheit);
	}

	public String getBlutzuckerKuerzelByUserPref(Context context) {
		// get the blutzucker unit that the user will see by default
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String prefBlutzuckerEinheit = prefs.getString(context.getString(R.string.prefkey_blutzucker_einheit), null);
		int blutzuckerEinheitInt = Integer.parseInt(prefBlutzuckerEinheit);

		// Only two units exist here: anything that is not the mg/dl id gets the mmol/l label.
		boolean isUserPrefMgDl = blutzuckerEinheitInt == DBConst.getMgDlEinheit(context);

		return isUserPrefMgDl ? context.getString(R.string.mg_dl) : context.getString(R.string.mmol_l);
	}

	public float convertBlutzucker(Context context, float wert, int convertFromEinheit, int convertToEinheit) {
		float blutzuckerWertConverted = wert;

		// Equal ids return the value unchanged. Otherwise a from-unit that is not mg/dl is treated
		// as mmol/l, so an unknown id is converted as mmol/l.
		if (convertFromEinheit != convertToEinheit) {
			if (convertFromEinheit == DBConst.getMgDlEinheit(context))
				blutzuckerWertConverted = convertMgdlToMmoll(blutzuckerWertConverted);
			else
				blutzuckerWertConverted = convertMmollToMgdl(blutzuckerWertConverted);
		}

		return blutzuckerWertConverted;
	}

	public String formatBlutzucker(Context context, float wert, int einheit) {
		// get the blutzucker unit that the user will see by default
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String prefBlutzuckerEinheit = prefs.getString(context.getString(R.string.prefkey_blutzucker_einheit), null);
		// The target unit comes from the preference, not from the caller, so the same stored value
		// shows differently after the user switches units.
		boolean isUserPrefMgDl = Integer.parseInt(prefBlutzuckerEinheit) == DBConst.getMgDlEinheit(context);

		float blutzuckerWertConverted = convertBlutzucker(context, wert, einheit, Integer.parseInt(prefBlutzuckerEinheit));

		String formattedWert;

		// mg/dl is shown without decimals and mmol/l with one: 6.0 mmol/l stored and shown as
		// mg/dl becomes 6.0 × 18.0182 ≈ 108.1, printed "108 mg/dl".
		if (isUserPrefMgDl)
			formattedWert = String.format("%.0f %s", blutzuckerWertConverted, context.getString(R.string.mg_dl));
		else
			formattedWert = String.format("%.1f %s", blutzuckerWertConverted, context.getString(R.string.mmol_l));

		return formattedWert;
	}

	public float getBlutzuckerZielbereichVon(Context context) {
		// get the lower bound of the blutzucker target range
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		float res = 0f;

		try {
			// The "0" default makes a missing preference return 0. A string the English parser
			// can't read logs the ParseException and also returns 0.
			res = Util.FORMAT_DECIMAL_HELPER.parse(prefs.getString(context.getString(R.string.prefkey_blutzucker_zielbereich_von), "0")).floatValue();
		} catch (ParseException e) {
			Log.e(LOG_TAG, "", e);
		}

		return res;
	}

	public float getBlutzuckerZielbereichBis(Context context) {
		// get the upper bound of the blutzucker target range
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		float res = 0f;

		try {
			// Same parsing as the lower bound: a missing preference or an unreadable value gives
			// 0.
			res = Util.FORMAT_DECIMAL_HELPER.parse(prefs.getString(context.getString(R.string.prefkey_blutzucker_zielbereich_bis), "0")).floatValue();
		} catch (ParseException e) {
			Log.e(LOG_TAG, "", e);
		}

		return res;
	}

	public float convertMgdlToMmoll(float mgdl) {
		return MGDL_TO_MMOLL_FACTOR * mgdl;
	}

	public float convertMmollToMgdl(float mmoll) {
		return MMOLL_TO_MGDL_FACTOR * mmoll;
	}

	// blutzucker end

	// gewicht start
	public int getGewichtEinheitByUserPref(Context context) {
		// get the gewicht unit that the user will see by default
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String prefGewichtEinheit = prefs.getString(context.getString(R.string.prefkey_gewicht_einheit), null);
		// Like the glucose unit, this throws NumberFormatException when the preference is unset.
		return Integer.parseInt(prefGewichtEinheit);
	}

	public String getGewichtKuerzelByUserPref(Context context) {
		// get the gewicht unit that the user will see by default
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String prefGewichtEinheit = prefs.getString(context.getString(R.string.prefkey_gewicht_einheit), null);
		int gewichtEinheitInt = Integer.parseInt(prefGewichtEinheit);

		// Any id other than the kg id gets the pounds label.
		boolean isUserPrefKg = gewichtEinheitInt == DBConst.getKgUnit(context);

		return isUserPrefKg ? context.getString(R.string.kg) : context.getString(R.string.lbs);
	}
	
	public float convertGewicht(Context context, float wert, int convertFromEinheit, int convertToEinheit) {
		float gewichtWertConverted = wert;

		// An unknown from-unit that differs from the target is treated as pounds and divided into
		// kilograms.
		if (convertFromEinheit != convertToEinheit) {
			if (convertFromEinheit == DBConst.getKgUnit(context))
				gewichtWertConverted = convertKgToLbs(gewichtWertConverted);
			else
				gewichtWertConverted = convertLbsToKg(gewichtWertConverted);
		}

		return gewichtWertConverted;
	}

	public String formatGewicht(Context context, float wert, int einheit) {
		// get the gewicht unit that the user will see by default
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String prefGewichtEinheit = prefs.getString(context.getString(R.string.prefkey_gewicht_einheit), null);
		// Both units print one fraction digit, only the label differs: 70 kg shown in pounds
		// becomes 70 × 2.2046225 ≈ 154.3, printed "154.3" plus the lbs label.
		boolean isUserPrefKg = Integer.parseInt(prefGewichtEinheit) == DBConst.getKgUnit(context);
		
		float gewichtWertConverted = convertGewicht(context, wert, einheit, Integer.parseInt(prefGewichtEinheit));

		String formattedWert;

		if (isUserPrefKg)
			formattedWert = String.format("%.1f %s", gewichtWertConverted, context.getString(R.string.kg));
		else
			formattedWert = String.format("%.1f %s", gewichtWertConverted, context.getString(R.string.lbs));

		return formattedWert;
	}

	public float convertKgToLbs(float kg){
		// 70 kg × 2.2046225 ≈ 154.32 lbs, and convertLbsToKg divides by the same factor, so a
		// round trip returns the input up to float rounding.
		return ONE_KG_IN_POUNDS * kg;
	}
	
	public float convertLbsToKg(float lbs){
		return lbs / ONE_KG_IN_POUNDS;
	}
	
	// gewicht end

	// mahlzeit start
	public int getMahlzeitEinheitByUserPref(Context context) {
		// get the mahlzeiteinheit that the user will see by default
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String prefMahlzeitEinheit = prefs.getString(context.getString(R.string.prefkey_mahlzeit_einheit), null);

		// Throws NumberFormatException when the meal-unit preference is unset.
		return Integer.parseInt(prefMahlzeitEinheit);
	}

	public String getMahlzeiteinheitKuerzelByUserPref(Context context) {
		int mahlzeitEinheitInt = getMahlzeitEinheitByUserPref(context);

		String mahlzeiteinheitKuerzel = null;
		// Checks BE, then KE; every other id falls through to the KH label.
		if (mahlzeitEinheitInt == DBConst.MahlzeitEinheit.getBroteinheit(context))
			mahlzeiteinheitKuerzel = context.getString(R.string.mahlzeit_einheit_be);
		else if (mahlzeitEinheitInt == DBConst.MahlzeitEinheit.getKohlenhydrateinheit(context))
			mahlzeiteinheitKuerzel = context.getString(R.string.mahlzeit_einheit_ke);
		else
			// Kohlenhydrate unit
			mahlzeiteinheitKuerzel = context.getString(R.string.mahlzeit_einheit_kh);

		return mahlzeiteinheitKuerzel;
	}

	/**
	 * id, nicht formatiert
	 */
	public int getMahlzeiteinheitKuerzelResIdByUserPref(Context context) {
		int mahlzeitEinheitInt = getMahlzeitEinheitByUserPref(context);

		// Every branch overwrites the -1, so the result is always one of the three string resource
		// ids.
		int mahlzeiteinheitKuerzelResId = -1;
		if (mahlzeitEinheitInt == DBConst.MahlzeitEinheit.getBroteinheit(context))
			mahlzeiteinheitKuerzelResId = R.string.mahlzeit_einheit_be;
		else if (mahlzeitEinheitInt == DBConst.MahlzeitEinheit.getKohlenhydrateinheit(context))
			mahlzeiteinheitKuerzelResId = R.string.mahlzeit_einheit_ke;
		else
			// Kohlenhydrate unit
			mahlzeiteinheitKuerzelResId = R.string.mahlzeit_einheit_kh;

		return mahlzeiteinheitKuerzelResId;
	}

	/**
	 * Picks the target unit first, then the source unit, so each of the nine pairs maps to at most
	 * one helper call. Any id that is neither BE nor KE counts as KH on either side: 24 KH to BE
	 * gives 24 / 10 = 2.4 KE, then 2.4 / 1.2 = 2 BE.
	 */
	public float convertMahlzeit(Context context, float wert, int convertFromEinheit, int convertToEinheit) {
		float mahlzeitWertConverted;

		// es kann nur 1 Umrechnung notwendig sein:
		if (convertToEinheit == DBConst.MahlzeitEinheit.getBroteinheit(context)) {
			// Ziel: BE
			if (convertFromEinheit == DBConst.MahlzeitEinheit.getBroteinheit(context))
				mahlzeitWertConverted = wert;
			else if (convertFromEinheit == DBConst.MahlzeitEinheit.getKohlenhydrateinheit(context))
				mahlzeitWertConverted = Util.getInstance().convertKEtoBE(wert);
			else
				mahlzeitWertConverted = Util.getInstance().convertKHtoBE(wert);
		} else if (convertToEinheit == DBConst.MahlzeitEinheit.getKohlenhydrateinheit(context)) {
			// Ziel: KE
			if (convertFromEinheit == DBConst.MahlzeitEinheit.getBroteinheit(context))
				mahlzeitWertConverted = Util.getInstance().convertBEtoKE(wert);
			else if (convertFromEinheit == DBConst.MahlzeitEinheit.getKohlenhydrateinheit(context))
				mahlzeitWertConverted = wert;
			else
				mahlzeitWertConverted = Util.getInstance().convertKHtoKE(wert);
		} else {
			// Ziel: KH
			if (convertFromEinheit == DBConst.MahlzeitEinheit.getBroteinheit(context))
				mahlzeitWertConverted = Util.getInstance().convertBEtoKH(wert);
			else if (convertFromEinheit == DBConst.MahlzeitEinheit.getKohlenhydrateinheit(context))
				mahlzeitWertConverted = Util.getInstance().convertKEtoKH(wert);
			else
				mahlzeitWertConverted = wert;
		}

		return mahlzeitWertConverted;
	}

	/**
	 * The stored record's unit is converted into the unit from the preference, and the suffix
	 * comes from the same preference, so number and label always agree.
	 */
	public String formatMahlzeit(int mahlzeitEinheitDatensatz, float mahlzeitWert, boolean einheitKurz, Context context) {
		// get the mahlzeiteinheit that the user will see by default
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String prefMahlzeitEinheit = prefs.getString(context.getString(R.string.prefkey_mahlzeit_einheit), null);
		int einheitUserPref = Integer.parseInt(prefMahlzeitEinheit);

		float mahlzeitWertConverted = Util.getInstance().convertMahlzeit(context, mahlzeitWert, mahlzeitEinheitDatensatz, einheitUserPref);

		return String.format("%.1f %s", mahlzeitWertConverted, getMahlzeiteinheitKuerzelByUserPref(context));
	}

	/**
	 * One BE equals 1.2 KE, and one KE equals 10 g of carbohydrate (KH), so one BE is 12 KH.
	 */
	public float convertBEtoKE(float be) {
		return 1.2f * be;
	}

	public float convertKEtoBE(float ke) {
		return ke / 1.2f;
	}

	public float convertKEtoKH(float ke) {
		return 10f * ke;
	}

	public float convertKHtoKE(float kh) {
		return kh / 10f;
	}

	public float convertBEtoKH(float be) {
		// Chains through KE: 2 BE × 1.2 = 2.4 KE, × 10 = 24 KH.
		return convertKEtoKH(convertBEtoKE(be));
	}

	public float convertKHtoBE(float kh) {
		return convertKEtoBE(convertKHtoKE(kh));
	}

	// mahlzeit end

	public String formatSporteinheit(String sportart, int laenge, Context context) {
		// Produces text such as "30 min Laufen", with the minutes unit from resources placed
		// between length and sport name.
		return String.format("%d %s %s", laenge, context.getString(R.string.minuten_kuerzel), sportart);
	}

	public String formatBlutdruck(int systolisch, int diastolisch, Context context) {
		return String.format("%d / %d %s", systolisch, diastolisch, context.getString(R.string.mm_hg));
	}

	public String formatPuls(int puls, Context context) {
		return String.format("%d %s", puls, context.getString(R.string.bpm));
	}

	public String formatInsulinMenge(float menge) {
		return String.format("%.1f", menge);
	}

	/**
	 * Retrieves name from settings
	 */
	public String getNutzername(Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Returns null when no name has been saved.
		return prefs.getString(context.getString(R.string.prefkey_nutzername), null);
	}

	public Date getGeburtsdatum(Context context) {
		Date prefGeburtsdatum = null;

		try {
			// get the birth date from settings
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// A missing preference passes null to parse, which throws. That exception, and any bad
			// date text, is caught below, so the method returns null.
			prefGeburtsdatum = FORMAT_ISO8601_TAG.parse(prefs.getString(context.getString(R.string.prefkey_geburtsdatum), null));
		} catch (Exception e) {
			Log.e(LOG_TAG, "", e);
		}

		return prefGeburtsdatum;
	}

	public boolean isInsulinVerwenden(Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Both flags default to false when the user has never set them.
		return prefs.getBoolean(context.getString(R.string.prefkey_insulin_verwenden), false);
	}

	public boolean isGewichtVerwalten(Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		return prefs.getBoolean(context.getString(R.string.prefkey_gewicht_verwalten), false);
	}

	public String getEmailArzt(Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		return prefs.getString(context.getString(R.string.prefkey_email_arzt), null);
	}

	public int getStatistik_AnzahlMesswerte(ContentResolver contentResolver) {
		Cursor c;
		int cnt = 0;

		// Anzahl ermitteln
		c = contentResolver.query(Blutzucker.CONTENT_URI, new String[] { "count(*) AS cnt" }, null, null, null);
		c.moveToFirst();
		cnt = c.getInt(0);

		c.close();

		return cnt;
	}

	public float getStatistik_DurchschnittMesswerteProTag(ContentResolver contentResolver, SQLiteDatabase db) {
		float result = 0;

		// The inner query counts glucose entries per day, and the outer query averages those
		// counts over days with at least one entry. The *1.0 forces real division: 5 entries over
		// 2 days gives 2.5, not 2.
		final String sql = "SELECT SUM(cnt)*1.0 / COUNT(*)" + " FROM (" + " SELECT COUNT(*) AS cnt" + String.format(" FROM %s", "view_log_entry_list") + String.format(" WHERE %s IS NOT NULL", "fk_blutzucker") + String.format(" GROUP BY %s)", "tag");

		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();

		result = cursor.getFloat(0);

		cursor.close();

		return result;
	}

	// Durchschnitt je Blutzuckereinheit bilden, mit der Anzahl der Werte gewichten und in mg/dl zusammenfassen
	public float getStatistik_BlutzuckerDurchschnitt(Integer letzteNWochen, Integer letzteNMonate, SQLiteDatabase db, Context context) {
		// sql parts

		// Durchschnitt: Blutzucker
		String limitDatum = "";
		// A week limit takes precedence over a month limit, and with neither every record is
		// included. Two weeks moves the cutoff back 14 days.
		if (letzteNWochen != null) {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_YEAR, letzteNWochen * -7);

			// Text comparison works because both sides use the zero-padded yyyy-MM-dd form. The
			// strict ">" leaves out records on the cutoff day itself.
			limitDatum = String.format(" AND %s > '%s'", "tag", FORMAT_ISO8601_TAG.format(cal.getTime()));
		} else if (letzteNMonate != null) {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MONTH, -letzteNMonate);

			limitDatum = String.format(" AND %s > '%s'", "tag", FORMAT_ISO8601_TAG.format(cal.getTime()));
		}

		Cursor cursor;
		String sql;

		float durchschnittGewichtetKummuliert = 0f;
		int anzahlGesamt = 0;

		// Durchschnitt pro Blutzuckereinheit
		sql = String.format("SELECT SUM(%s) * 1.0 / COUNT(*) AS %s,", "blutzucker_wert", SQLFields.DURCHSCHNITT) + String.format(" COUNT(*) AS %s, ", SQLFields.ANZAHL_WERTE) + "blutzucker_einheit" + String.format(" FROM %s", "view_log_entry_list") + String.format(" WHERE %s IS NOT NULL", "fk_blutzucker")
				+ limitDatum + String.format(" GROUP BY %s", "blutzucker_einheit");

		int idxDurchschnitt;
		float durchschnitt;
		int idxAnzahlWerte;
		int anzahlWerte;
		int idxBlutzuckerEinheit;
		int blutzuckerEinheit;

		cursor = db.rawQuery(sql, null);

		while (cursor.moveToNext()) {
			idxDurchschnitt = cursor.getColumnIndex(SQLFields.DURCHSCHNITT);
			durchschnitt = cursor.getFloat(idxDurchschnitt);
			idxAnzahlWerte = cursor.getColumnIndex(SQLFields.ANZAHL_WERTE);
			anzahlWerte = cursor.getInt(idxAnzahlWerte);
			idxBlutzuckerEinheit = cursor.getColumnIndex("blutzucker_einheit");
			blutzuckerEinheit = cursor.getInt(idxBlutzuckerEinheit);

			Log.d(LOG_TAG, String.format("Durchschnitt: %f, AnzahlWerte: %d, BlutzuckerEinheit: %d", durchschnitt, anzahlWerte, blutzuckerEinheit));

			// Each group's mean is turned into mg/dl and weighted by its count: 3 values averaging
			// 120 mg/dl and 2 averaging 6.0 mmol/l (≈108.1 mg/dl) give (360 + 216.2) / 5 ≈ 115.2
			// mg/dl.
			if (blutzuckerEinheit == DBConst.getMgDlEinheit(context))
				durchschnittGewichtetKummuliert += durchschnitt * anzahlWerte;
			else
				// mmol/l
				durchschnittGewichtetKummuliert += Util.getInstance().convertMmollToMgdl(durchschnitt) * anzahlWerte;

			anzahlGesamt += anzahlWerte;
		}

		cursor.close();

		// No matching rows leaves the count at 0, so 0 is returned instead of dividing by zero.
		return anzahlGesamt == 0 ? 0 : durchschnittGewichtetKummuliert / anzahlGesamt;
	}

	public float getStatistik_InsulinDurchschnitt(boolean isBolus, SQLiteDatabase db) {
		// The inner query totals the chosen insulin kind per day, and the outer query averages
		// those daily totals. COUNT(*) counts every day present in the view, including days whose
		// inner SUM is NULL because no insulin of that kind was logged.
		String sql = "SELECT SUM (insulin_pro_tag) / COUNT(*) FROM (" + String.format(" SELECT SUM(%s) AS insulin_pro_tag", isBolus ? "bolus_insulin_menge" : "basal_insulin_menge") + String.format(" FROM %s", "view_log_entry_list") + String.format(" GROUP BY %s)", "tag");

		float resWert;

		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();

		// null: man hat noch kein Insulin protokolliert
		resWert = cursor.isNull(0) ? 0f : cursor.getFloat(0);

		cursor.close();

		return resWert;
	}

	public float getStatistik_MahlzeitDurchschnitt(SQLiteDatabase db, Context context) {
		String sql;

		int idxWertSumme;
		float wertSumme;
		int idxMahlzeitEinheit;
		int mahlzeitEinheit;
		int idxTag;
		String tag;

		// get the mahlzeiteinheit that the user will see by default
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String prefMahlzeitEinheit = prefs.getString(context.getString(R.string.prefkey_mahlzeit_einheit), null);
		// Every daily sum is expressed in this preferred unit before averaging, so the result is
		// in the unit the user sees.
		int mahlzeitEinheitUserPref = Integer.parseInt(prefMahlzeitEinheit);

		// Wertesummen pro Tag
		sql = String.format("SELECT %s, ", "tag") + String.format(" SUM(%s) AS %s,", "mahlzeit_wert", SQLFields.WERT_SUMME) + "mahlzeit_einheit" + String.format(" FROM %s", "view_log_entry_list") + String.format(" WHERE %s IS NOT NULL", "fk_mahlzeit")
				+ String.format(" GROUP BY %s, %s", "tag", "mahlzeit_einheit") + String.format(" ORDER BY %s", "tag");

		Cursor cursor = db.rawQuery(sql, null);

		float summe = 0;
		String lastTag = null;
		List<Float> listWerte = new ArrayList<Float>();

		// Werte unter Berücksichtigung der im Datensatz angegebenen Einheit zusammenfassen
		while (cursor.moveToNext()) {
			idxWertSumme = cursor.getColumnIndex(SQLFields.WERT_SUMME);
			wertSumme = cursor.getFloat(idxWertSumme);
			idxMahlzeitEinheit = cursor.getColumnIndex("mahlzeit_einheit");
			mahlzeitEinheit = cursor.getInt(idxMahlzeitEinheit);
			idxTag = cursor.getColumnIndex("tag");
			tag = cursor.getString(idxTag);

			// hat sich der Tag geändert?
			if (lastTag == null || !lastTag.equals(tag)) {
				if (lastTag != null) {
					// neuer tag UND nicht der allererste Durchlauf

					// ergebnis zur Liste hinzufügen
					listWerte.add(summe);
				}

				lastTag = tag;

				// reset summe
				summe = 0;
			}

			// Mögliche DB Einheiten: BE, KE, KH
			// mögliche user Einheiten: BE, KE, KH
			if (mahlzeitEinheitUserPref == DBConst.MahlzeitEinheit.getBroteinheit(context)) {
				// BE
				if (mahlzeitEinheit == DBConst.MahlzeitEinheit.getBroteinheit(context))
					summe += wertSumme;
				else if (mahlzeitEinheit == DBConst.MahlzeitEinheit.getKohlenhydrateinheit(context))
					// ke -> be
					summe += getInstance().convertKEtoBE(wertSumme);
				else
					// kh -> be
					summe += getInstance().convertKHtoBE(wertSumme);
			} else if (mahlzeitEinheitUserPref == DBConst.MahlzeitEinheit.getKohlenhydrateinheit(context)) {
				// KE
				if (mahlzeitEinheit == DBConst.MahlzeitEinheit.getBroteinheit(context))
					// be -> ke
					summe += getInstance().convertBEtoKE(wertSumme);
				else if (mahlzeitEinheit == DBConst.MahlzeitEinheit.getKohlenhydrateinheit(context))
					summe += wertSumme;
				else
					// kh -> ke
					summe += getInstance().convertKHtoKE(wertSumme);
			} else {
				// KH
				if (mahlzeitEinheit == DBConst.MahlzeitEinheit.getBroteinheit(context))
					// be -> kh
					summe += getInstance().convertBEtoKH(wertSumme);
				else if (mahlzeitEinheit == DBConst.MahlzeitEinheit.getKohlenhydrateinheit(context))
					// ke -> kh
					summe += getInstance().convertKEtoKH(wertSumme);
				else
					summe += wertSumme;
			}
		}

		// letzten tag zur Liste hinzufügen
		listWerte.add(summe);

		cursor.close();

		// berechne den Durchschnitt
		float res = 0;

		for (Float f : listWerte)
			res += f;

		// Averages over days that have at least one meal. Days without meals are not in the list.
		return res / listWerte.size();
	}

	/**
	 * Opens the market application with the details page of the Diabetes Connect app.
	 */
	public void openInAppStore(Activity activity, String packageName) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(String.format("market://details?id=%s", "com.tordera.diabetesconnect.android")));

		activity.startActivity(i);
	}

	public StateListDrawable getDiabetesConnectListItemSelector(Context context) {
		Resources resources = context.getResources();

		StateListDrawable states = new StateListDrawable();

		List<Drawable> listDrawables;
		LayerDrawable ld;

		// The shadow layer is inset from the top-left and the content layers from the bottom-right
		// by this many pixels. The shadow therefore shows as a strip of that width along the right
		// and bottom edges.
		final int px = resources.getDimensionPixelSize(R.dimen.diabetes_connect_listitem_shadow_width);

		// STATE_PRESSED
		listDrawables = new ArrayList<Drawable>();
		listDrawables.add(resources.getDrawable(R.drawable.diabetes_connect_shape_listitem_dropshadow_state_pressed));
		listDrawables.add(getDiabetesConnectPapierBackground(context));
		listDrawables.add(resources.getDrawable(R.drawable.diabetes_connect_shape_listitem_overlay_pressed));

		ld = new LayerDrawable(listDrawables.toArray(new Drawable[listDrawables.size()]));
		ld.setLayerInset(0, px, px, 0, 0);
		ld.setLayerInset(1, 0, 0, px, px);
		ld.setLayerInset(2, 0, 0, px, px);

		// StateListDrawable uses the first state set that matches, so pressed wins over focused
		// and selected, and the empty set added last is the fallback.
		states.addState(new int[] { android.R.attr.state_pressed }, ld);

		// STATE_FOCUSED
		listDrawables = new ArrayList<Drawable>();
		listDrawables.add(resources.getDrawable(R.drawable.diabetes_connect_shape_listitem_dropshadow_state_focused_or_selected));
		listDrawables.add(getDiabetesConnectPapierBackground(context));
		listDrawables.add(resources.getDrawable(R.drawable.diabetes_connect_shape_listitem_overlay_focused_or_selected));

		ld = new LayerDrawable(listDrawables.toArray(new Drawable[listDrawables.size()]));
		ld.setLayerInset(0, px, px, 0, 0);
		ld.setLayerInset(1, 0, 0, px, px);
		ld.setLayerInset(2, 0, 0, px, px);

		// Focused and selected share this same LayerDrawable instance.
		states.addState(new int[] { android.R.attr.state_focused }, ld);

		// STATE_SELECTED
		states.addState(new int[] { android.R.attr.state_selected }, ld);

		// STATE_NONE
		listDrawables = new ArrayList<Drawable>();
		// The resting state has only shadow and paper, with no overlay layer.
		listDrawables.add(resources.getDrawable(R.drawable.diabetes_connect_shape_listitem_dropshadow_state_none));
		listDrawables.add(getDiabetesConnectPapierBackground(context));

		ld = new LayerDrawable(listDrawables.toArray(new Drawable[listDrawables.size()]));
		ld.setLayerInset(0, px, px, 0, 0);
		ld.setLayerInset(1, 0, 0, px, px);

		states.addState(new int[] {}, ld);

		return states;
	}

	public Drawable getDiabetesConnectPapierBackground(Context context) {
		BitmapDrawable bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.diabetes_connect_papier_kachel);
		// mutate() gives this drawable its own state, so setting the tile mode does not change
		// other drawables loaded from the same resource. Each call returns a fresh background,
		// which the three layer stacks rely on.
		bd.mutate();

		bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

		return bd;
	}

	public void setDiabetesConnectApplicationBackground(final Context context, final View view, final int height) {
		// The two colors come from resources, and the height sets the gradient radius, so a taller
		// view gets a wider fade.
		int[] colors = { context.getResources().getInteger(R.color.diabetes_connect_application_background_start), context.getResources().getInteger(R.color.diabetes_connect_application_background_end) };
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		gd.setGradientType(GradientDrawable.RADIAL_GRADIENT);
		gd.setGradientRadius(height);

		view.setBackgroundDrawable(gd);
	}

	public boolean isAppInstalled(Context context, String packageName) {
		final PackageManager pm = context.getPackageManager();

		boolean isAppInstalled = false;

		try {
			// getPackageInfo throws NameNotFoundException for an unknown package, which this
			// method reports as false.
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

			isAppInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return isAppInstalled;
	}

	public boolean isDebugCertificate(Context context) {
		boolean isDebugCertificate = false;

		PackageManager pm;
		String packageName;

		try {
			pm = context.getPackageManager();
			packageName = context.getPackageName();

			// get the package with signature
			int flags = PackageManager.GET_SIGNATURES;
			PackageInfo packageInfo = null;

			try {
				packageInfo = pm.getPackageInfo(packageName, flags);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(LOG_TAG, "", e);
			}

			// certificate from byte array
			byte[] cert = packageInfo.signatures[0].toByteArray();
			InputStream input = new ByteArrayInputStream(cert);

			// create certificate factory
			CertificateFactory cf = null;
			try {
				cf = CertificateFactory.getInstance("X509");
			} catch (CertificateException e) {
				Log.e(LOG_TAG, "", e);
			}

			// create the certificate
			X509Certificate c = null;
			try {
				c = (X509Certificate) cf.generateCertificate(input);
			} catch (CertificateException e) {
				Log.e(LOG_TAG, "", e);
			}

			// get the common name
			String developer = c.getSubjectDN().getName();

			// check the signature
			isDebugCertificate = developer.contains("CN=Android Debug");
		} catch (Exception e) {
			Log.e(LOG_TAG, "", e);
		}

		return isDebugCertificate;
	}

	public String byteArrayToString(byte[] ba, boolean isGzip) throws Exception {
		String res;

		if (isGzip) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			// Input must be valid gzip, or this constructor or the copy throws to the caller. The
			// whole decompressed content is buffered in memory before it is decoded as UTF-8.
			GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(ba));
			try {
				IOUtils.copy(gzip, out);
			} finally {
				gzip.close();
			}
			res = new String(out.toByteArray(), "UTF-8");
		} else {
			res = new String(ba, "UTF-8");
		}

		return res;
	}

	public static String formatHttpStatus(int status) {
		// The neutral locale keeps the status number in ASCII digits.
		return String.format(Constants.NEUTRAL_LOCALE, "HTTP Status: %d - %s", status, HttpStatus.getStatusText(status));
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void disableCalendarViewShown(DatePicker datePicker) {
		// setCalendarViewShown exists only from API 11, so older versions keep their default
		// picker and the call is skipped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			datePicker.setCalendarViewShown(false);
	}

	public String readAsset(Context context, String filename) {
		AssetManager am = context.getAssets();
		InputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader bufferedReader = null;
		String res = null;

		try {
			inputStream = am.open(filename);
			inputStreamReader = new InputStreamReader(inputStream);
			bufferedReader = new BufferedReader(inputStreamReader);

			String line;

			StringBuilder builder = new StringBuilder();

			// readLine strips the line terminators, and each line gets '\n' back. The result
			// always ends with a newline and uses '\n' throughout, whatever the asset used.
			while ((line = bufferedReader.readLine()) != null) {
				builder.append(line);
				builder.append('\n');
			}

			res = builder.toString();
		} catch (Exception e) {
			// A missing asset or read error logs and returns null.
			Log.e(LOG_TAG, "", e);
		} finally {
			// Each stream is closed on its own, so a failing close is logged without stopping the
			// others.
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					Log.e(LOG_TAG, "", e);
				}
			}

			if (inputStreamReader != null) {
				try {
					inputStreamReader.close();
				} catch (IOException e) {
					Log.e(LOG_TAG, "", e);
				}
			}

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Log.e(LOG_TAG, "", e);
				}
			}
		}

		return res;
	}

	// inserts test log entries spread over the last days
	public void createTestData(Context context) {
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder currentOperation;

		Integer currentGewichtEntry = null;
		Integer currentTag = null;
		Integer currentEntryByTag = null;
		int tagIndex = 0;

		boolean isBackRefGewicht = false;
		long d;

		Log.d(LOG_TAG, "a day: " + DateUtils.DAY_IN_MILLIS);

		Log.i(LOG_TAG, "start creating test data");

		// Ten days (0, 2, …, 18 days back) with three entries each give 30 insert operations,
		// applied in a single batch.
		for (currentTag = 0; currentTag < 20; currentTag += 2) {
			isBackRefGewicht = false;

			currentGewichtEntry = null;

			for (currentEntryByTag = 0; currentEntryByTag < 3; ++currentEntryByTag) {
				// The batch index of this operation. A back reference to it would take the insert
				// result of that earlier operation in the same batch.
				currentGewichtEntry = tagIndex;
				currentOperation = ContentProviderOperation.newInsert(LogEntry.CONTENT_URI);
				// Entries step back one hour within a day: day 4, entry 2 is stamped now minus 4
				// days minus 2 hours.
				d = System.currentTimeMillis() - currentTag * DateUtils.DAY_IN_MILLIS - currentEntryByTag * DateUtils.HOUR_IN_MILLIS;
				currentOperation.withValue("datum", Util.FORMAT_ISO8601.format(d));

				if (isBackRefGewicht)
					currentOperation.withValueBackReference("fk_gewicht", currentGewichtEntry);

				operationList.add(currentOperation.build());

				++tagIndex;
			}
		}

		Log.i(LOG_TAG, "done creating test data");

		try {
			Log.i(LOG_TAG, "start apply batch");

			// The batch goes to the app's data provider authority. A failure is logged, and
			// inserts are not rolled back by this code.
			context.getContentResolver().applyBatch("com.tordera.diabetesplus.typ2.data", operationList);

			Log.i(LOG_TAG, "finished apply batch");
		} catch (RemoteException e) {
			Log.e(LOG_TAG, "", e);
		} catch (OperationApplicationException e) {
			Log.e(LOG_TAG, "", e);
		}
	}

	public DateFormat getFormatterDateTime(Context context) {
		// Fixed day.month.year pattern, regardless of the user's date settings.
		return new SimpleDateFormat("dd.MM.yyyy HH:mm");
	}

	public DateFormat getFormatterDate(Context c) {
		// Follows the device's system date format setting, unlike the fixed date-time pattern
		// above.
		return android.text.format.DateFormat.getDateFormat(c);
	}

	/**
	 * Column aliases shared by the statistics SQL and the getColumnIndex lookups, so an alias must
	 * be renamed in both places together.
	 */
	private class SQLFields {
		public static final String DURCHSCHNITT = "durchschnitt";
		public static final String WERT_SUMME = "wert_summe";
		public static final String ANZAHL_WERTE = "anzahl_werte";

	}
}
