/*
 * Lets the user pick a date range, exports the diary entries in that range to a PDF file, then
 * offers the file for sending by mail. The user picks either an exact range through two date
 * pickers or a preset of three months, six months or everything. Click handling updates the two
 * mode fields, the visible area and the button colors. On export, the chosen mode becomes start
 * and end calendars and a WHERE clause on the log entry view. Each row becomes an entry object,
 * grouped into day objects, and handed with captions and statistics to PDFCreator. The database is
 * opened once per export and closed in a finally block on every path out of the export.
 */
package com.tordera.diabetesplus.typ2.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import com.actionbarsherlock.app.SherlockActivity;
import com.tordera.diabetesplus.typ2.AlertDialogFactory;
import com.tordera.diabetesplus.typ2.Constants;
import com.tordera.diabetesplus.typ2.R;
import com.tordera.diabetesplus.typ2.Util;
import com.tordera.diabetesplus.typ2.pdf.PDFConfigVO;
import com.tordera.diabetesplus.typ2.pdf.PDFCreator;
import com.tordera.diabetesplus.typ2.pdf.PDFEntryVO;
import com.tordera.diabetesplus.typ2.pdf.PDFExportDayVO;
import com.tordera.diabetesplus.typ2.pdf.PDFExportVO;
import com.tordera.diabetesplus.typ2.pdf.PDFMediVO;
import com.tordera.diabetesplus.typ2.pdf.PDFStatisticVO;
import com.tordera.diabetesplus.typ2.provider.DBConst;
import com.tordera.diabetesplus.typ2.provider.DatabaseHelper;
import com.tordera.diabetesplus.typ2.provider.Kennzeichnung;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ExportActivity extends SherlockActivity implements View.OnClickListener {

	/**
	 * Tag for every log call in this activity, taken from the runtime class so a subclass logs
	 * under its own name.
	 */
	private final String LOG_TAG = getClass().getSimpleName();
	
	/**
	 * Text colors of an unselected button, read from a layout button in onCreate before any
	 * restyling, so a deselected button can get its original colors back.
	 */
	private ColorStateList defaultColorStateList;
	/**
	 * Text colors for the selected, colored button, loaded from a selector resource.
	 */
	private ColorStateList whiteTextColorStateList;
	
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog; the two values must
	 * differ so each date picker gets its own managed dialog.
	 */
	private static final int DIALOG_ID_GENAUER_ZEITRAUM_VON = 0;
	private static final int DIALOG_ID_GENAUER_ZEITRAUM_BIS = 1;
	
	/**
	 * Which kind of range is active: GENAU uses the two picker calendars, BESTIMMT uses the preset
	 * held in bestimmtMode.
	 */
	private enum ZeitraumMode {
		GENAU,
		BESTIMMT;
	}
	/**
	 * Preset used only while zeitraumMode is BESTIMMT; ALLE makes both range getters return null,
	 * so no WHERE clause is added.
	 */
	private enum BestimmtMode {
		DREI_MONATE,
		SECHS_MONATE,
		ALLE;
	}
	
	/**
	 * Current range kind, set to GENAU in onCreate and changed only by the two toggle buttons.
	 */
	private ZeitraumMode zeitraumMode;
	/**
	 * Kept while GENAU is active, so switching back to BESTIMMT restores the last preset.
	 */
	private BestimmtMode bestimmtMode;
	/**
	 * Start and end of the exact range; the date pickers change these same objects in place, and
	 * getCalVon and getCalBis return them directly.
	 */
	private Calendar calGenauerZeitraumVon;
	private Calendar calGenauerZeitraumBis;
	
	/**
	 * Builds the screen, wires every button to onClick, and sets the initial state: exact range,
	 * from three months ago to today.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.export_activity);
		
		// Must run before setupButtonDrawables, because that call replaces this button's text
		// colors.
		defaultColorStateList = ((Button) findViewById(R.id.btn_bestimmter_zeitraum)).getTextColors();
		whiteTextColorStateList = getResources().getColorStateList(R.drawable.selector_button_colored_text_color);
		
		getSupportActionBar().setTitle(R.string.app_name_actionbar);
		getSupportActionBar().setSubtitle(R.string.export);
		
		this.findViewById(R.id.btn_genauer_zeitraum).setOnClickListener(this);
		this.findViewById(R.id.btn_bestimmter_zeitraum).setOnClickListener(this);
		this.findViewById(R.id.btn_genauer_zeitraum_von).setOnClickListener(this);
		this.findViewById(R.id.btn_genauer_zeitraum_bis).setOnClickListener(this);
		this.findViewById(R.id.btn_bestimmter_zeitraum_3_monate).setOnClickListener(this);
		this.findViewById(R.id.btn_bestimmter_zeitraum_6_monate).setOnClickListener(this);
		this.findViewById(R.id.btn_bestimmter_zeitraum_alle).setOnClickListener(this);
		
		this.findViewById(R.id.btn_mail).setOnClickListener(this);
		
		// End date is today at midnight; the start is a clone moved back three months, so a date
		// picked in one picker leaves the other calendar untouched.
		this.calGenauerZeitraumBis = Calendar.getInstance();
		this.calGenauerZeitraumBis.set(Calendar.HOUR_OF_DAY, 0);
		this.calGenauerZeitraumBis.set(Calendar.MINUTE, 0);
		this.calGenauerZeitraumBis.set(Calendar.SECOND, 0);
		this.calGenauerZeitraumBis.set(Calendar.MILLISECOND, 0);
		// Example: if the end is the fifteenth of a month at 00:00, the start becomes the
		// fifteenth three months earlier at 00:00, still at midnight.
		this.calGenauerZeitraumVon = (Calendar) this.calGenauerZeitraumBis.clone();
		this.calGenauerZeitraumVon.add(Calendar.MONTH, -3);
		this.fillDateButtons();
		
		// Both modes must be set before the two setup calls, which read them to decide visibility
		// and colors.
		this.zeitraumMode = ZeitraumMode.GENAU;
		this.bestimmtMode = BestimmtMode.DREI_MONATE;
		this.setupAreaVisibility();
		this.setupButtonDrawables();
	}

	/**
	 * Dispatches every button on the screen; the mode buttons restyle only when the selection
	 * actually changes, so repeated taps do nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_genauer_zeitraum:
			if (zeitraumMode != ZeitraumMode.GENAU) {
				zeitraumMode = ZeitraumMode.GENAU;
				setupAreaVisibility();
				setupButtonDrawables();
			}
			break;
		case R.id.btn_bestimmter_zeitraum:
			if (zeitraumMode != ZeitraumMode.BESTIMMT) {
				zeitraumMode = ZeitraumMode.BESTIMMT;
				setupAreaVisibility();
				setupButtonDrawables();
			}
			break;
			
		// The pickers are managed dialogs, created once per id in onCreateDialog and then reused
		// by showDialog.
		case R.id.btn_genauer_zeitraum_von:
			showDialog(DIALOG_ID_GENAUER_ZEITRAUM_VON);
			break;
		case R.id.btn_genauer_zeitraum_bis:
			showDialog(DIALOG_ID_GENAUER_ZEITRAUM_BIS);
			break;
			
		case R.id.btn_bestimmter_zeitraum_3_monate:
			if (this.bestimmtMode != BestimmtMode.DREI_MONATE) {
				this.bestimmtMode = BestimmtMode.DREI_MONATE;
				setupButtonDrawables();
			}
			break;
		case R.id.btn_bestimmter_zeitraum_6_monate:
			if (this.bestimmtMode != BestimmtMode.SECHS_MONATE) {
				this.bestimmtMode = BestimmtMode.SECHS_MONATE;
				setupButtonDrawables();
			}
			break;
		case R.id.btn_bestimmter_zeitraum_alle:
			if (this.bestimmtMode != BestimmtMode.ALLE) {
				this.bestimmtMode = BestimmtMode.ALLE;
				setupButtonDrawables();
			}
			break;
			
		// Starts the whole export and mail flow synchronously on the UI thread.
		case R.id.btn_mail:
			doExport();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Creates the date picker for a dialog id; each listener writes year, month and day into its
	 * calendar and then refreshes the button labels. Because managed dialogs are cached, the date
	 * the picker starts on is the calendar's value when the dialog was first created; any other id
	 * returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		DatePickerDialog dialog = null;
		switch (id) {
		case DIALOG_ID_GENAUER_ZEITRAUM_VON:
			DatePickerDialog.OnDateSetListener listenerVon = new DatePickerDialog.OnDateSetListener() {
				
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) {
					calGenauerZeitraumVon.set(Calendar.YEAR, year);
					calGenauerZeitraumVon.set(Calendar.MONTH, monthOfYear);
					calGenauerZeitraumVon.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					
					fillDateButtons();
				}
			};
			dialog = new DatePickerDialog(this, listenerVon, calGenauerZeitraumVon.get(Calendar.YEAR), calGenauerZeitraumVon.get(Calendar.MONTH), calGenauerZeitraumVon.get(Calendar.DAY_OF_MONTH));
			break;
			
		case DIALOG_ID_GENAUER_ZEITRAUM_BIS:
			DatePickerDialog.OnDateSetListener listenerBis = new DatePickerDialog.OnDateSetListener() {
				
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) {
					calGenauerZeitraumBis.set(Calendar.YEAR, year);
					calGenauerZeitraumBis.set(Calendar.MONTH, monthOfYear);
					calGenauerZeitraumBis.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					
					fillDateButtons();
				}
			};
			dialog = new DatePickerDialog(this, listenerBis, calGenauerZeitraumBis.get(Calendar.YEAR), calGenauerZeitraumBis.get(Calendar.MONTH), calGenauerZeitraumBis.get(Calendar.DAY_OF_MONTH));
			break;

		default:
			break;
		}
		
		return dialog;
	}
	/**
	 * Shows both exact-range dates as button labels, using the app's date formatter; called after
	 * each change to either calendar.
	 */
	private void fillDateButtons() {
		((Button) findViewById(R.id.btn_genauer_zeitraum_von)).setText(Util.getInstance().getFormatterDate(this).format(calGenauerZeitraumVon.getTime()));
		((Button) findViewById(R.id.btn_genauer_zeitraum_bis)).setText(Util.getInstance().getFormatterDate(this).format(calGenauerZeitraumBis.getTime()));
	}
	
	/**
	 * Shows exactly one of the two option areas, chosen by zeitraumMode.
	 */
	private void setupAreaVisibility() {
		this.findViewById(R.id.area_genauer_zeitraum).setVisibility(zeitraumMode == ZeitraumMode.GENAU ? View.VISIBLE : View.GONE);
		this.findViewById(R.id.area_bestimmter_zeitraum).setVisibility(zeitraumMode == ZeitraumMode.BESTIMMT ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Marks the selected option in each group with the colored background and white text, and
	 * resets the others to gray with the default colors. Both groups are restyled on every call,
	 * even the hidden one, so they are correct whenever they become visible.
	 */
	private void setupButtonDrawables() {
		Button btnGenauerZeitraum = (Button) findViewById(R.id.btn_genauer_zeitraum);
		Button btnBestimmterZeitraum = (Button) findViewById(R.id.btn_bestimmter_zeitraum);
		if (zeitraumMode == ZeitraumMode.GENAU) {
			btnGenauerZeitraum.setBackgroundResource(R.drawable.selector_button_colored);
			btnGenauerZeitraum.setTextColor(whiteTextColorStateList);
			btnBestimmterZeitraum.setBackgroundResource(R.drawable.selector_button_gray);
			btnBestimmterZeitraum.setTextColor(defaultColorStateList);
		} else {
			btnGenauerZeitraum.setBackgroundResource(R.drawable.selector_button_gray);
			btnGenauerZeitraum.setTextColor(defaultColorStateList);
			btnBestimmterZeitraum.setBackgroundResource(R.drawable.selector_button_colored);
			btnBestimmterZeitraum.setTextColor(whiteTextColorStateList);
		}
		
		Button btnBestimmterZeitraum3Monate = (Button) findViewById(R.id.btn_bestimmter_zeitraum_3_monate);
		Button btnBestimmterZeitraum6Monate = (Button) findViewById(R.id.btn_bestimmter_zeitraum_6_monate);
		Button btnBestimmterZeitraumAlle = (Button) findViewById(R.id.btn_bestimmter_zeitraum_alle);
		if (bestimmtMode == BestimmtMode.DREI_MONATE) {
			btnBestimmterZeitraum3Monate.setBackgroundResource(R.drawable.selector_button_colored);
			btnBestimmterZeitraum3Monate.setTextColor(whiteTextColorStateList);
			btnBestimmterZeitraum6Monate.setBackgroundResource(R.drawable.selector_button_gray);
			btnBestimmterZeitraum6Monate.setTextColor(defaultColorStateList);
			btnBestimmterZeitraumAlle.setBackgroundResource(R.drawable.selector_button_gray);
			btnBestimmterZeitraumAlle.setTextColor(defaultColorStateList);
		} else if (bestimmtMode == BestimmtMode.SECHS_MONATE) {
			btnBestimmterZeitraum3Monate.setBackgroundResource(R.drawable.selector_button_gray);
			btnBestimmterZeitraum3Monate.setTextColor(defaultColorStateList);
			btnBestimmterZeitraum6Monate.setBackgroundResource(R.drawable.selector_button_colored);
			btnBestimmterZeitraum6Monate.setTextColor(whiteTextColorStateList);
			btnBestimmterZeitraumAlle.setBackgroundResource(R.drawable.selector_button_gray);
			btnBestimmterZeitraumAlle.setTextColor(defaultColorStateList);
		} else {
			btnBestimmterZeitraum3Monate.setBackgroundResource(R.drawable.selector_button_gray);
			btnBestimmterZeitraum3Monate.setTextColor(defaultColorStateList);
			btnBestimmterZeitraum6Monate.setBackgroundResource(R.drawable.selector_button_gray);
			btnBestimmterZeitraum6Monate.setTextColor(defaultColorStateList);
			btnBestimmterZeitraumAlle.setBackgroundResource(R.drawable.selector_button_colored);
			btnBestimmterZeitraumAlle.setTextColor(whiteTextColorStateList);
		}
	}
	
	/**
	 * Start of the export range: the picker calendar itself in GENAU mode, or now moved back three
	 * or six months for a preset. For ALLE it returns null, which suppresses the WHERE clause. The
	 * preset start keeps the current time of day rather than midnight.
	 */
	private Calendar getCalVon() {
		Calendar cal = Calendar.getInstance();
		if (zeitraumMode == ZeitraumMode.GENAU) {
			return calGenauerZeitraumVon;
		}
		// else bestimmt zeitraum..
		else {
			if (bestimmtMode == BestimmtMode.DREI_MONATE) {
				cal = (Calendar) cal.clone();
				cal.add(Calendar.MONTH, -3);
				return cal;
			} else if (bestimmtMode == BestimmtMode.SECHS_MONATE) {
				cal = (Calendar) cal.clone();
				cal.add(Calendar.MONTH, -6);
				return cal;
			} else {
				// else: alle - no "von" date needed
				return null;
			}
		}
	}
	/**
	 * End of the export range: the picker calendar in GENAU mode, null for ALLE. For the three-
	 * and six-month presets the returned value is the current moment, so those ranges run up to
	 * now.
	 */
	private Calendar getCalBis() {
		Calendar cal = Calendar.getInstance();
		if (zeitraumMode == ZeitraumMode.GENAU) {
			return calGenauerZeitraumBis;
		}
		// else bestimmt zeitraum..
		else {
			if (bestimmtMode == BestimmtMode.DREI_MONATE) {
				((Calendar) cal.clone()).add(Calendar.MONTH, -3);
				return cal;
			} else if (bestimmtMode == BestimmtMode.SECHS_MONATE) {
				((Calendar) cal.clone()).add(Calendar.MONTH, -6);
				return cal;
			} else {
				// else: alle - no "bis" "von" date needeed
				return null;
			}
		}
	}
	

	/**
	 * Runs the export: prepares the output directory, queries the entries, builds the PDF data and
	 * statistics, writes the PDF, and on success opens the mail chooser. Every failure ends in an
	 * error dialog rather than an exception leaving the method.
	 */
	private void doExport() {
		boolean writable = false;
		String externalStorageState = Environment.getExternalStorageState();
		// Only a mounted external storage counts as writable; any other state goes straight to the
		// error dialog below.
		writable = Environment.MEDIA_MOUNTED.equals(externalStorageState);
		Log.d(LOG_TAG, String.format("getExternalStorageState(): %s", externalStorageState));

		final String pdfExportDir = "diabetesplus_export";
		final String pathToDir = Environment.getExternalStorageDirectory() + "/" + pdfExportDir;
		Log.d(LOG_TAG, String.format("directory: %s", pathToDir));

		if (writable) {
			// An existing export directory is emptied first, so it only ever holds the newest
			// export. A missing directory is created, and a failed mkdir turns writable to false.
			File dirTmp = new File(pathToDir);
			// Verzeichnis existiert?
			if (dirTmp.exists()) {
				// delete previous exports
				try {
					// If listFiles returns null this loop throws; the catch only logs it, and the
					// export still goes on.
					for (File fileToDelete : dirTmp.listFiles()) {
						Log.d(LOG_TAG, String.format("about to delete: %s", fileToDelete.getCanonicalPath()));
						if (fileToDelete.delete()) {
							Log.d(LOG_TAG, "  SUCCESS");
						} else {
							Log.e(LOG_TAG, "  FAIL");
						}
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, "", e);
				}
			} else {
				writable = dirTmp.mkdir();
			}
		}
		
		if (writable == false) {
			AlertDialogFactory.getInstance().showError(getString(R.string.export_verzeichnis_fehler), this);
			return;
		}
		
		// The name holds only the current day, so two exports on the same day produce the same
		// path.
		final String filename = String.format("%s/export_%s.pdf", pathToDir, new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis())));
		Log.d(LOG_TAG, String.format("filename: %s", filename));
		
		String sql = String.format(" SELECT * FROM %s", "view_log_entry_list");
		
		Calendar calVon = getCalVon();
		Calendar calBis = getCalBis();
		
		// Both bounds are null only for ALLE, which then exports every row. The tag column is
		// compared as text against dates in Util.FORMAT_ISO8601_TAG format.
		if (calVon != null && calBis != null) {
			sql += String.format(" WHERE %s >= '%s' AND %s <= '%s'", "tag", Util.FORMAT_ISO8601_TAG.format(calVon.getTime()), "tag", Util.FORMAT_ISO8601_TAG.format(calBis.getTime()));
		}

		// Newest day first, with times ascending within each day, so the first row sets dateMax
		// and the last row sets dateMin below.
		sql += String.format(" ORDER BY %s DESC, %s ASC", "tag", "uhrzeit");
		Log.d(LOG_TAG, String.format("sql:"));
		Log.d(LOG_TAG, sql);
		
		// From and to dates are null for ALLE and are filled in after the loop from the rows
		// actually read.
		final PDFConfigVO config = new PDFConfigVO(filename, Util.getInstance().getNutzername(this), Util.getInstance().getGeburtsdatum(this), calVon == null ? null : calVon.getTime(), calBis == null ? null : calBis.getTime(),
				Util.getInstance().isInsulinVerwenden(this), Util.getInstance().isGewichtVerwalten(this), Util.getInstance().getMahlzeiteinheitKuerzelByUserPref(this));
		config.setNameCaption(getString(R.string.export_pdf_caption_name));
		config.setBirthdayCaption(getString(R.string.export_pdf_caption_geburtstag));
		config.setDateCaption(getString(R.string.export_pdf_caption_datum));
		config.setBzCaption(getString(R.string.export_pdf_caption_blutzucker));
		config.setBolusCaption(getString(R.string.export_pdf_caption_bolus));
		config.setBasalCaption(getString(R.string.export_pdf_caption_basal));
		config.setWeightCaption(getString(R.string.export_pdf_caption_gewicht));
		config.setNotesSportsCaption(getString(R.string.export_pdf_caption_sport_und_notizen));
		config.setTotalCaption(getString(R.string.export_pdf_caption_gesamt));
		config.setBloodPressureCaption(getString(R.string.export_pdf_caption_blutdruck));
		config.setPulseCaption(getString(R.string.export_pdf_caption_puls));
		config.setStatisticsCaption(getString(R.string.export_pdf_caption_statistik));
		config.setFooterCaption(getString(R.string.export_pdf_caption_footer));
		
		final PDFExportVO voExport = new PDFExportVO();
		
		// One helper and one readable database serve the main query, the medication subqueries and
		// the statistics; the finally block closes both.
		final DatabaseHelper dbHelper = new DatabaseHelper(this);
		final SQLiteDatabase db = dbHelper.getReadableDatabase();

		try {
			Cursor cursor = db.rawQuery(sql, null);
			// With no rows, the error dialog is shown and the method returns; finally still closes
			// the database.
			if (cursor.getCount() == 0) {
				AlertDialogFactory.getInstance().showError(getString(R.string.chart_keine_werte), this);
				cursor.close();
				return;
			}
			
			PDFExportDayVO voCurrentDay = null;
			Date dateMin = null;
			Date dateMax = null;
			while (cursor.moveToNext()) {
				long logEntryId = cursor.getLong(cursor.getColumnIndex("_id"));
				
				String tagPlusUhrzeit = cursor.getString(cursor.getColumnIndex("tag_plus_uhrzeit"));
				Date date = Util.FORMAT_ISO8601.parse(tagPlusUhrzeit);
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				
				if (dateMax == null) {
					dateMax = date;
				}
				dateMin = date;
				
				// A new day object starts on the first row, when the current day already holds
				// PDFCreator.COLUMN_COUNT entries, or when the date changes. A day with more
				// entries than that is split across several consecutive day objects.
				if (voCurrentDay == null) {
					voCurrentDay = new PDFExportDayVO(cal);
				} else {
					if (voCurrentDay.getEntrys().size() == PDFCreator.COLUMN_COUNT) {
						voExport.addDay(voCurrentDay);
						voCurrentDay = new PDFExportDayVO(cal);
					} else if (!voCurrentDay.isSameDayAs(cal)) {
						voExport.addDay(voCurrentDay);
						voCurrentDay = new PDFExportDayVO(cal);
					}
				}
	
				// Pattern with at most one decimal digit, e.g. 6.84 becomes "6.8" and 7.0 becomes
				// "7"; it is passed to the entry and its medication objects.
				DecimalFormat formatter = new DecimalFormat("#.#");
				PDFEntryVO voEntry = new PDFEntryVO(date, formatter);
				
				int idxBlutzuckerWert = cursor.getColumnIndex("blutzucker_wert");
				// Blood sugar, meal and weight values are converted from the unit stored in the
				// row to the unit chosen in the user preferences.
				if (!cursor.isNull(idxBlutzuckerWert)) {
					int idxEinheit = cursor.getColumnIndex("blutzucker_einheit");
					voEntry.setBzValue(Util.getInstance().convertBlutzucker(this, cursor.getFloat(idxBlutzuckerWert), cursor.getInt(idxEinheit), Util.getInstance().getBlutzuckerEinheitByUserPref(this)));
				}
	
				int idxMahlzeitWert = cursor.getColumnIndex("mahlzeit_wert");
				if (!cursor.isNull(idxMahlzeitWert)) {
					int idxEinheit = cursor.getColumnIndex("mahlzeit_einheit");
					voEntry.setMealValue(Util.getInstance().convertMahlzeit(this, cursor.getFloat(idxMahlzeitWert), cursor.getInt(idxEinheit), Util.getInstance().getMahlzeitEinheitByUserPref(this)));
				}
	
				// One extra query per log entry fetches the name and amount of each medication
				// taken with it, joined by the medication key; its cursor is closed before the
				// next row.
				String sqlMedikamente = String.format(Constants.NEUTRAL_LOCALE, " SELECT %s, %s FROM %s JOIN %s ON %s=%s WHERE %s=%d", "name", "menge", "medikament_einnahme", "medikament", "fk_medikament", "medikament._id", "fk_log_entry", logEntryId);
				List<PDFMediVO> listMedikamente = new ArrayList<PDFMediVO>();
				final Cursor cursorMedikamente = db.rawQuery(sqlMedikamente, null);
				while (cursorMedikamente.moveToNext()) {
					String name = cursorMedikamente.getString(cursorMedikamente.getColumnIndex("name"));
					float menge = cursorMedikamente.getFloat(cursorMedikamente.getColumnIndex("menge"));
					PDFMediVO medikament = new PDFMediVO(name, menge, formatter);
					listMedikamente.add(medikament);
				}
				voEntry.setMedikamentenEinnahmen(listMedikamente);
				cursorMedikamente.close();
				
				String kennzeichnungenString = cursor.getString(cursor.getColumnIndex("kennzeichnungen"));
				if (kennzeichnungenString != null) {
					// The column holds integer codes separated by semicolons, for example "1;3",
					// which become two captions joined by ", ". A code that is not numeric throws,
					// and the outer catch ends the export with an error dialog.
					String[] listKennzeichnungen = kennzeichnungenString.split(";");
					if (listKennzeichnungen != null && listKennzeichnungen.length > 0) {
						StringBuilder sb = new StringBuilder();
						for (String string : listKennzeichnungen) {
							if (sb.length() == 0) {
								sb.append(Kennzeichnung.getString(Integer.parseInt(string), this));
							} else {
								sb.append(", " + Kennzeichnung.getString(Integer.parseInt(string), this));
							}
						}
						voEntry.setKennzeichnungenString(sb.toString());
					}
				}
	
				int idxBolusMenge = cursor.getColumnIndex("bolus_insulin_menge");
				if (!cursor.isNull(idxBolusMenge)) {
					voEntry.setBolusValue(cursor.getFloat(idxBolusMenge));
				}
	
				int idxBasalMenge = cursor.getColumnIndex("basal_insulin_menge");
				if (!cursor.isNull(idxBasalMenge)) {
					voEntry.setBasalValue(cursor.getFloat(idxBasalMenge));
				}
	
				int idxGewicht = cursor.getColumnIndex("gewicht");
				if (!cursor.isNull(idxGewicht)) {
					int idxEinheit = cursor.getColumnIndex("gewicht_einheit");
					voEntry.setWeightValue(Util.getInstance().convertGewicht(this, cursor.getFloat(idxGewicht), cursor.getInt(idxEinheit), Util.getInstance().getGewichtEinheitByUserPref(this)));
				}
	
				int idxNotizen = cursor.getColumnIndex("notizen");
				if (!cursor.isNull(idxNotizen)) {
					voEntry.setNotes(cursor.getString(idxNotizen));
				}
	
				int idxFkSport = cursor.getColumnIndex("fk_sporteinheit");
				if (!cursor.isNull(idxFkSport)) {
					int idxSportart = cursor.getColumnIndex("sporteinheit_sportart");
					int idxLaenge = cursor.getColumnIndex("sporteinheit_laenge");
					// Built from the duration and the sport name, e.g. a length of 30 gives "30
					// Min. " followed by the name.
					voEntry.setSport(String.format("%d Min. %s", cursor.getInt(idxLaenge), cursor.getString(idxSportart)));
				}
	
				int idxBlutdruckSystolisch = cursor.getColumnIndex("blutdruck_systolisch");
				int idxBlutdruckDiastolisch = cursor.getColumnIndex("blutdruck_diastolisch");
				// Blood pressure is written only when both the systolic and the diastolic value
				// are present.
				if (!cursor.isNull(idxBlutdruckSystolisch) && !cursor.isNull(idxBlutdruckDiastolisch)) {
					int systolisch = cursor.getInt(idxBlutdruckSystolisch);
					int diastolisch = cursor.getInt(idxBlutdruckDiastolisch);
					voEntry.setBloodPressureString(Util.getInstance().formatBlutdruck(systolisch, diastolisch, this));
				}
	
				int idxPuls = cursor.getColumnIndex("puls_wert");
				if (!cursor.isNull(idxPuls)) {
					int puls = cursor.getInt(idxPuls);
					voEntry.setPulseString(Util.getInstance().formatPuls(puls, this));
				}
				
				// Added after any day switch above, so the entry always lands in the day object
				// that matches its date.
				voCurrentDay.getEntrys().add(voEntry);
			}
			
			// Only when no bound was given; dateMin and dateMax then come from the oldest and
			// newest rows read.
			if (config.getFromDate() == null) {
				config.setFromDate(dateMin);
			}
			
			if (config.getToDate() == null) {
				config.setToDate(dateMax);
			}
			
			// The last open day is never added inside the loop, so it is added here.
			if (voCurrentDay != null && voCurrentDay.getEntrys().size() > 0) {
				voExport.addDay(voCurrentDay);
			}
			
			cursor.close();
			
			// Statistiken
			voExport.addStatistic(new PDFStatisticVO(getString(R.string.statistik_blutzucker_anzahl_messwerte), Integer.toString(Util.getInstance().getStatistik_AnzahlMesswerte(getContentResolver()))));
			// The statistics calls get no bounds from the chosen range, only the database, the
			// content resolver or fixed arguments. Values are formatted with "%.1f" in the default
			// locale, so the decimal separator follows the device language.
			voExport.addStatistic(new PDFStatisticVO(getString(R.string.statistik_blutzucker_durchschnitt_messwerte_pro_tag), String.format("%.1f", Util.getInstance().getStatistik_DurchschnittMesswerteProTag(getContentResolver(), db))));
			voExport.addStatistic(new PDFStatisticVO(getString(R.string.statistik_blutzucker_durchschnitt_alle), Util.getInstance().formatBlutzucker(this, Util.getInstance().getStatistik_BlutzuckerDurchschnitt(null, null, db, this), DBConst.getMgDlEinheit(this))));
			voExport.addStatistic(new PDFStatisticVO(getString(R.string.statistik_blutzucker_durchschnitt_zwei_wochen), Util.getInstance().formatBlutzucker(this, Util.getInstance().getStatistik_BlutzuckerDurchschnitt(2, null, db, this), DBConst.getMgDlEinheit(this))));
			voExport.addStatistic(new PDFStatisticVO(getString(R.string.statistik_blutzucker_durchschnitt_vier_wochen), Util.getInstance().formatBlutzucker(this, Util.getInstance().getStatistik_BlutzuckerDurchschnitt(4, null, db, this), DBConst.getMgDlEinheit(this))));
			voExport.addStatistic(new PDFStatisticVO(getString(R.string.statistik_blutzucker_hba1c), Util.getInstance().formatHbA1c(Util.getInstance().getHbA1c(Util.getInstance().getStatistik_BlutzuckerDurchschnitt(null, 2, db, this)))));
			float bolus = Util.getInstance().getStatistik_InsulinDurchschnitt(true, db);
			voExport.addStatistic(new PDFStatisticVO(getString(R.string.statistik_insulin_durchschnitt_bolus), String.format("%.1f", bolus)));
			float basal = Util.getInstance().getStatistik_InsulinDurchschnitt(false, db);
			voExport.addStatistic(new PDFStatisticVO(getString(R.string.statistik_insulin_durchschnitt_basal), String.format("%.1f", basal)));
			// Basal divided by bolus, with 0 when bolus is 0; e.g. basal 20 and bolus 10 give
			// "2.0".
			voExport.addStatistic(new PDFStatisticVO(getString(R.string.statistik_insulin_basal_bolus_ratio), String.format("%.1f", (bolus == 0 ? 0 : (basal / bolus)))));
			float mahlzeitDurchschnitt = Util.getInstance().getStatistik_MahlzeitDurchschnitt(db, this);
			voExport.addStatistic(new PDFStatisticVO(Util.getInstance().getMahlzeiteinheitKuerzelByUserPref(this) + ":", String.format("%.1f", mahlzeitDurchschnitt)));
	
			// show mail composition dialog on success
			PDFCreator pdfCreator = new PDFCreator(config, voExport);
			boolean success = false;
			// PDF write errors are caught here so that mail is offered only when the file was
			// written; errors before this point reach the outer catch instead.
			try {
				pdfCreator.createPDF();
				success = true;
			} catch (Exception e) {
				Log.e(LOG_TAG, "", e);
				AlertDialogFactory.getInstance().showError(getString(R.string.export_fehler_beim_erstellen), this);
			}
			if (success) {
				mailPdf(filename);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "", e);
			AlertDialogFactory.getInstance().showError(getString(R.string.export_fehler_beim_erstellen), this);
		} finally {
			// Runs on the empty-result return, on success and after either catch.
			db.close();
			dbHelper.close();
		}
	}
	/**
	 * Opens a chooser for sending the PDF as an attachment through a file URI, with empty subject
	 * and body. The doctor's address is filled in as recipient only when one is stored.
	 */
	private void mailPdf(String filename) {
		Log.d(LOG_TAG, String.format("export done, about to send email"));
		String emailArzt = Util.getInstance().getEmailArzt(this);
		// Send email
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		if (emailArzt != null) {
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailArzt });
		}
		
		// subject
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
		// body text
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
		// attachment
		emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + filename));
		// intent type
		emailIntent.setType("multipart/mixed");
		
		startActivity(Intent.createChooser(emailIntent, getString(R.string.mail_export_versenden_mit)));
	}

	@SuppressWarnings("unused")
	private void showPdf(String filename) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + filename), "application/pdf");
		
		// Opening the PDF with an external viewer; if no app can handle it, the exception is only
		// logged.
		try {
			startActivity(intent);
		} catch (Exception e) {
			Log.e(LOG_TAG, "", e);
		}
	}
}
