/*
 * Runs DiabetesPreferenceActivity and checks several behaviours: summaries of stored values, the
 * birthday dialog, converting the target range when the blood-sugar unit changes, and deleting all
 * diary entries after a confirm dialog. It also checks the links to the medication and sport lists
 * and the insulin choices taken from the insulin tables. Before each test, AsyncTasks are set to
 * run on the calling thread and default preferences are loaded. Each test writes preferences or
 * provider rows first, then starts the activity and acts through its preference screen and
 * dialogs.
 */
package com.tordera.diabetesplus.typ2.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.tordera.diabetesplus.typ2.Diary;
import com.tordera.diabetesplus.typ2.R;
import com.tordera.diabetesplus.typ2.Util;
import com.tordera.diabetesplus.typ2.provider.BasalInsulin;
import com.tordera.diabetesplus.typ2.provider.Blutzucker;
import com.tordera.diabetesplus.typ2.provider.BolusInsulin;
import com.tordera.diabetesplus.typ2.provider.LogEntry;
import com.tordera.diabetesplus.typ2.provider.Medikament;
import com.tordera.diabetesplus.typ2.provider.MedikamentEinnahme;
import com.tordera.diabetesplus.typ2.provider.Sportart;
import com.tordera.diabetesplus.typ2.provider.Sporteinheit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DiabetesPreferenceActivityTest {

    private DiabetesPreferenceActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // AsyncTask work runs at once on the calling thread, so its effects, such as deleted rows,
        // are visible right after a click and idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // With readAgain false, values a test writes before start are kept, and only unset keys
        // get defaults.
        PreferenceManager.setDefaultValues(RuntimeEnvironment.getApplication(), R.xml.preferences, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private void start() {
        activity = Robolectric.buildActivity(DiabetesPreferenceActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Preference keys and titles are string resources, so one lookup serves both.
     */
    private static String key(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private Preference pref(int keyId) {
        return activity.findPreference(key(keyId));
    }

    private String summary(int keyId) {
        // String.valueOf turns a null summary into "null" instead of throwing.
        return String.valueOf(pref(keyId).getSummary());
    }

    private String date(String iso) throws Exception {
        // Builds the expected summary text by formatting the ISO day with Android's date format
        // for the activity.
        return android.text.format.DateFormat.getDateFormat(activity).format(Util.FORMAT_ISO8601_TAG.parse(iso));
    }

    /** Taps the row of the screen whose preference has this key or, without a key, this title. */
    private void click(String keyOrTitle) {
        PreferenceScreen screen = activity.getPreferenceScreen();
        // Walks the rows of the top screen. onItemClick at index i acts as a tap on that row, and
        // no match throws an AssertionError.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            Preference p = (Preference) screen.getRootAdapter().getItem(i);
            if (keyOrTitle.equals(p.getKey()) || keyOrTitle.equals(String.valueOf(p.getTitle()))) {
                screen.onItemClick(activity.getListView(), null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("not on the screen: " + keyOrTitle);
    }

    @Test
    public void showsEachValueAsItsSummary() throws Exception {
        prefs.edit().putString(key(R.string.prefkey_nutzername), "Anna")
                .putString(key(R.string.prefkey_geburtsdatum), "1960-05-17")
                .putString(key(R.string.prefkey_email_arzt), "arzt@example.org")
                .putString(key(R.string.prefkey_gewicht_einheit), key(R.string.prefvalue_gewicht_einheit_lbs))
                .putString(key(R.string.prefkey_mahlzeit_einheit), key(R.string.prefvalue_mahlzeit_einheit_kh))
                .putString(key(R.string.prefkey_bolus_insulin), "Humalog").commit();
        start();

        assertEquals("Anna", summary(R.string.prefkey_nutzername));
        assertEquals(date("1960-05-17"), summary(R.string.prefkey_geburtsdatum));
        assertEquals("arzt@example.org", summary(R.string.prefkey_email_arzt));
        assertEquals(key(R.string.lbs), summary(R.string.prefkey_gewicht_einheit));
        assertEquals(key(R.string.mg_dl), summary(R.string.prefkey_blutzucker_einheit));
        assertEquals(key(R.string.mahlzeit_einheit_kh), summary(R.string.prefkey_mahlzeit_einheit));
        // 80 and 140 are the default target range from the preferences XML.
        assertEquals("80 140", summary(R.string.prefkey_blutzucker_zielbereich_von) + " " + summary(R.string.prefkey_blutzucker_zielbereich_bis));
        assertEquals("Humalog", summary(R.string.prefkey_bolus_insulin));

        ((EditTextPreference) pref(R.string.prefkey_nutzername)).setText("");
        ((EditTextPreference) pref(R.string.prefkey_email_arzt)).setText("praxis@example.org");
        ((ListPreference) pref(R.string.prefkey_gewicht_einheit)).setValue(key(R.string.prefvalue_gewicht_einheit_kg));
        // After the preferences are changed through their objects, the summaries update without a
        // restart. An empty name falls back to the hint text.
        assertEquals(key(R.string.prefsummary_nutzername), summary(R.string.prefkey_nutzername));
        assertEquals("praxis@example.org", summary(R.string.prefkey_email_arzt));
        assertEquals(key(R.string.kg), summary(R.string.prefkey_gewicht_einheit));
    }

    private DatePicker openBirthday() {
        click(key(R.string.prefkey_geburtsdatum));
        // The picker is the first child of the dialog's custom view.
        return (DatePicker) ((ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom)).getChildAt(0);
    }

    @Test
    public void birthdayIsChosenInADialogAndStoredAsIsoDate() throws Exception {
        start();
        // With nothing stored, the summary shows the hint.
        assertEquals(key(R.string.prefsummary_geburtsdatum), summary(R.string.prefkey_geburtsdatum));

        // The month is zero-based, so 10 is November, stored as "1958-11-03".
        openBirthday().updateDate(1958, 10, 3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1958-11-03", prefs.getString(key(R.string.prefkey_geburtsdatum), null));
        assertEquals(Util.FORMAT_ISO8601_TAG.parse("1958-11-03"), Util.getInstance().getGeburtsdatum(activity));
        assertEquals(date("1958-11-03"), summary(R.string.prefkey_geburtsdatum));
        // Opening the dialog again presets the picker to the stored year.
        assertEquals("the dialog opens on the stored date", 1958, openBirthday().getYear());
    }

    private static int flag(View row) {
        // Index 2 of the compound drawables is the time text's right drawable, and its resource id
        // tells which flag is shown.
        return shadowOf(((TextView) row.findViewById(R.id.txt_time)).getCompoundDrawables()[2]).getCreatedFromResId();
    }

    @Test
    public void unitSwitchConvertsTheTargetRangeAndTheDiaryFollows() {
        Diary.bloodSugar("2026-03-03 07:30:00", 150);
        // The diary list is built before the unit switch and used again afterwards, to check that
        // its rows follow the new unit.
        ListView diary = Robolectric.buildActivity(LogEntryListActivity.class).setup().get().getListView();
        idle();
        // 150 mg/dl is above the default range of 80 to 140, so the row gets the yellow flag.
        assertEquals(R.drawable.flag_yellow, flag(diary.getAdapter().getView(1, null, diary)));
        start();

        ListPreference unit = (ListPreference) pref(R.string.prefkey_blutzucker_einheit);
        unit.setValue(key(R.string.prefvalue_blutzucker_einheit_mmol_l));
        idle();
        // 80 and 140 mg/dl become 4.4 and 7.8 mmol/l. The reading of 150 shows as 8.3, still above
        // 7.8.
        assertEquals("4.4", prefs.getString(key(R.string.prefkey_blutzucker_zielbereich_von), null));
        assertEquals("7.8", ((EditTextPreference) pref(R.string.prefkey_blutzucker_zielbereich_bis)).getText());
        assertEquals("4.4", summary(R.string.prefkey_blutzucker_zielbereich_von));
        assertEquals(key(R.string.mmol_l), summary(R.string.prefkey_blutzucker_einheit));
        View row = diary.getAdapter().getView(1, null, diary);
        assertEquals("8.3 mmol/l", ((TextView) row.findViewById(R.id.txt_max_prio_info)).getText().toString());
        assertEquals("still above the converted range", R.drawable.flag_yellow, flag(row));

        unit.setValue(key(R.string.prefvalue_blutzucker_einheit_mg_dl));
        // Switching back gives 79 and 141, so a round trip shifts each bound by 1 through
        // rounding.
        assertEquals("79", prefs.getString(key(R.string.prefkey_blutzucker_zielbereich_von), null));
        assertEquals("141", summary(R.string.prefkey_blutzucker_zielbereich_bis));
    }

    @Test
    public void unitSwitchKeepsARangeThatDoesNotParse() {
        start();
        ((EditTextPreference) pref(R.string.prefkey_blutzucker_zielbereich_von)).setText("");
        ((ListPreference) pref(R.string.prefkey_blutzucker_einheit)).setValue(key(R.string.prefvalue_blutzucker_einheit_mmol_l));
        // With von empty, the new unit is still stored, but bis keeps its unconverted 140.
        assertEquals(key(R.string.prefvalue_blutzucker_einheit_mmol_l), prefs.getString(key(R.string.prefkey_blutzucker_einheit), null));
        assertEquals("140", prefs.getString(key(R.string.prefkey_blutzucker_zielbereich_bis), null));
    }

    @Test
    public void deleteAllEntriesAsksThenEmptiesEntriesAndValuesOnly() {
        long med = OadListActivityTest.medikament("Metformin 500mg", 1, 1, 0);
        long entry = Diary.bloodSugar("2026-03-03 07:30:00", 120);
        // Links an intake of the medication to the reading's log entry.
        Diary.insert(MedikamentEinnahme.CONTENT_URI, "fk_medikament", med, "fk_log_entry", entry, "menge", 1);
        Diary.insert(Sportart.CONTENT_URI, "name", "Laufen", "active", 1);
        // The sport unit names its sport type; a second log entry then points at the unit.
        long sport = Diary.insert(Sporteinheit.CONTENT_URI, "laenge", 30, "sportart", "Laufen");
        Diary.entry("2026-03-04 10:00:00", LogEntry.FK_SPORTEINHEIT, sport);
        start();

        click(key(R.string.prefkey_alle_eintraege_loeschen));
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(key(R.string.eintraege_loeschen_bestaetigung), shadowOf(question).getMessage().toString());
        // Answering no must leave both log entries in place.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("no keeps everything", 2, Diary.count(LogEntry.CONTENT_URI));

        click(key(R.string.prefkey_alle_eintraege_loeschen));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The progress dialog shown during the deletion is closed once it ends.
        assertFalse("progress closed", ((ProgressDialog) ShadowAlertDialog.getLatestDialog()).isShowing());
        // Log entries, intakes, readings and sport units are emptied, while medications and sport
        // types stay.
        assertEquals("0 0 0 0", Diary.count(LogEntry.CONTENT_URI) + " " + Diary.count(MedikamentEinnahme.CONTENT_URI) + " "
                + Diary.count(Blutzucker.CONTENT_URI) + " " + Diary.count(Sporteinheit.CONTENT_URI));
        assertEquals("kept", "1 1", Diary.count(Medikament.CONTENT_URI) + " " + Diary.count(Sportart.CONTENT_URI));
    }

    @Test
    public void opensTheMedicationAndSportLists() {
        start();
        int[] titles = {R.string.orale_antidiabetika, R.string.medikamente, R.string.sportarten};
        Class<?>[] lists = {OadListActivity.class, WeitereMedikamenteListActivity.class, SportListActivity.class};
        for (int i = 0; i < titles.length; i++) {
            // These rows are found by title, and each must start its list activity.
            click(key(titles[i]));
            assertEquals(lists[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void insulinChoicesComeFromTheInsulinTables() {
        Diary.insert(BolusInsulin.CONTENT_URI, "name", "Humalog");
        Diary.insert(BolusInsulin.CONTENT_URI, "name", "NovoRapid");
        Diary.insert(BasalInsulin.CONTENT_URI, "name", "Lantus");
        start();

        ListPreference bolus = (ListPreference) pref(R.string.prefkey_bolus_insulin);
        ListPreference basal = (ListPreference) pref(R.string.prefkey_basal_insulin);
        // The entries and entry values come from the rows of each insulin table, in insert order.
        assertArrayEquals(new CharSequence[] {"Humalog", "NovoRapid"}, bolus.getEntries());
        assertArrayEquals(new CharSequence[] {"Lantus"}, basal.getEntryValues());
        basal.setValue("Lantus");
        assertEquals("Lantus", summary(R.string.prefkey_basal_insulin));
    }
}
