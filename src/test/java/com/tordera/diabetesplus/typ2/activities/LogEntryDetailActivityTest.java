/*
 * Drives LogEntryDetailActivity, the editor for one diary entry, under Robolectric. It checks the
 * content provider rows the editor writes and what LogEntryListActivity later shows for that
 * entry. Each test opens the editor through open, clicks a list item by its label, fills the
 * AlertDialog that the click raises and presses OK, then reads the stored rows back through get
 * and num. Background tasks run inline and the main looper is drained after each action, so
 * assertions see finished writes. The prefs field sets units and enabled measurements before open,
 * and the helpers act on the activity set by the latest open.
 */
package com.tordera.diabetesplus.typ2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.tordera.diabetesplus.typ2.Diary;
import com.tordera.diabetesplus.typ2.R;
import com.tordera.diabetesplus.typ2.Util;
import com.tordera.diabetesplus.typ2.provider.Blutdruck;
import com.tordera.diabetesplus.typ2.provider.Blutzucker;
import com.tordera.diabetesplus.typ2.provider.Gewicht;
import com.tordera.diabetesplus.typ2.provider.InsulinWert;
import com.tordera.diabetesplus.typ2.provider.LogEntry;
import com.tordera.diabetesplus.typ2.provider.Mahlzeit;
import com.tordera.diabetesplus.typ2.provider.Medikament;
import com.tordera.diabetesplus.typ2.provider.MedikamentEinnahme;
import com.tordera.diabetesplus.typ2.provider.Puls;
import com.tordera.diabetesplus.typ2.provider.Sportart;
import com.tordera.diabetesplus.typ2.provider.Sporteinheit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogEntryDetailActivityTest {

    /**
     * Application context, used for string resources and for building the editor's intent.
     */
    private Context app;
    private SharedPreferences prefs;
    /**
     * The editor under test; each open call replaces it, and the rotation test replaces it again
     * after the configuration change.
     */
    private LogEntryDetailActivity activity;

    @Before
    public void setUp() {
        // Runs every AsyncTask on the calling thread at once, so database work the activities
        // start has finished when the triggering call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        // Loads the defaults from the preference XML without overwriting values already set
        // (false), so units such as mg/dl exist before a test reads or changes them.
        PreferenceManager.setDefaultValues(app, R.xml.preferences, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static void idle() {
        // Runs all tasks queued on the main looper, such as list refreshes posted after a write.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the editor: a new entry for null, else the given entry. */
    private void open(Long id) {
        Intent intent = new Intent(app, LogEntryDetailActivity.class);
        // Without the id extra the editor starts a new entry; with it, the id is passed as a long
        // under the key named by the resource.
        if (id != null) intent.putExtra(app.getString(R.string.extras_key_logentry_id), id.longValue());
        // setup drives the activity through create, start and resume, and the idle that follows
        // lets the entry's values reach the list.
        activity = Robolectric.buildActivity(LogEntryDetailActivity.class, intent).setup().get();
        idle();
    }

    private ListView items() {
        return activity.getListView();
    }

    private int position(String label) {
        // Linear search over the adapter for the item whose label matches; fail throws, so the -1
        // only satisfies the compiler.
        for (int i = 0; i < items().getAdapter().getCount(); i++) {
            if (((LogEntryDetailActivity.IMesswertListItem) items().getAdapter().getItem(i)).getLabel().equals(label)) return i;
        }
        fail("no item " + label);
        return -1;
    }

    private View itemView(String label) {
        // Builds a fresh row from the adapter instead of reading one on screen, so the text
        // reflects the adapter's current data without a layout pass.
        return items().getAdapter().getView(position(label), null, items());
    }

    private String shown(String label) {
        return ((TextView) itemView(label).findViewById(R.id.txt_label)).getText().toString();
    }

    private AlertDialog edit(String label) {
        // The item click is expected to open an edit dialog, and the latest AlertDialog shown is
        // taken as that dialog.
        shadowOf(items()).performItemClick(position(label));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static boolean okEnabled(AlertDialog dialog) {
        return dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled();
    }

    /** Types into the dialog's field, checks that OK is enabled and presses it. */
    private static void enter(AlertDialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
        // Checking OK first makes a value the validator rejects fail here, with the text in the
        // message, rather than later at a missing row.
        assertTrue("OK for " + text, okEnabled(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the looper after the press lets the write and the list refresh it posts
        // complete before the caller asserts.
        idle();
    }

    private void removeValue(String label) {
        // No real long press happens, so the menu info the activity reads is built by hand from
        // the item's current view and position.
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(itemView(label), position(label), 0);
        // The anonymous RoboMenuItem hands that info to onContextItemSelected, and the assertion
        // requires the activity to report the remove item as handled.
        assertTrue(activity.onContextItemSelected(new RoboMenuItem(R.id.remove_item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        }));
    }

    private void back() {
        // Both halves of a real key press are sent; the idle afterwards lets any finish or delete
        // work queued by the back handling run.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** A column of the only row of a table. */
    private static String get(Uri uri, String column) {
        // Queries all columns of all rows; the count assertion makes this usable only while the
        // table holds exactly one row, so after both insulins are stored a get on InsulinWert
        // would fail.
        Cursor c = Diary.resolver().query(uri, null, null, null, null);
        try {
            assertEquals("rows in " + uri, 1, c.getCount());
            c.moveToFirst();
            return c.getString(c.getColumnIndexOrThrow(column));
        } finally {
            // Closing in finally keeps a failed count assertion from leaking the cursor.
            c.close();
        }
    }

    private static double num(Uri uri, String column) {
        // Stored text is parsed as a double, so "5.5" and "120" both compare against expected
        // numbers with zero delta.
        return Double.parseDouble(get(uri, column));
    }

    private long entryId() {
        // Id of the only log entry, used to reopen the entry that a new-entry session created.
        return Long.parseLong(get(LogEntry.CONTENT_URI, LogEntry._ID));
    }

    /** The diary list's row for the only entry. */
    private View listRow() {
        // A new list activity is built on each call so it queries the current database; its
        // adapter must hold one day header at position 0 and the entry at position 1.
        LogEntryListActivity list = Robolectric.buildActivity(LogEntryListActivity.class).setup().get();
        idle();
        ListView lv = list.getListView();
        assertEquals("one header, one entry", 2, lv.getAdapter().getCount());
        return lv.getAdapter().getView(1, null, lv);
    }

    private static String info(View row) {
        return ((TextView) row.findViewById(R.id.txt_max_prio_info)).getText().toString();
    }

    private static int icon(View row, int id) {
        // Compares the row's icon by the resource id its background drawable was created from.
        return shadowOf(((ImageView) row.findViewById(id)).getBackground()).getCreatedFromResId();
    }

    @Test
    public void newEntryIsCreatedAtOnceAndNeedsSaveWithAValueOrCancel() {
        // Stored dates carry whole seconds only, so the start time is cut to seconds: 12345678 ms
        // becomes 12345000, and an entry stamped within that same second still passes the lower
        // bound.
        long before = System.currentTimeMillis() / 1000 * 1000;
        open(null);
        assertEquals(app.getString(R.string.eintrag_hinzufuegen), activity.getSupportActionBar().getSubtitle().toString());
        // The new entry's row exists as soon as the editor opens, before any value is entered; its
        // DATUM is parsed with the app's ISO pattern.
        String datum = get(LogEntry.CONTENT_URI, LogEntry.DATUM);
        long created = Util.FORMAT_ISO8601.parse(datum, new java.text.ParsePosition(0)).getTime();
        assertTrue(datum, created >= before && created <= System.currentTimeMillis());

        // A new entry cannot be left with back: a toast points to save or cancel and the activity
        // stays open.
        back();
        assertEquals(app.getString(R.string.sichern_abbrechen_nutzen), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Saving with no measured value raises the error dialog instead of finishing.
        activity.findViewById(R.id.btn_sichern).performClick();
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.kein_messwert_vorhanden), shadowOf(error).getMessage().toString());
        assertFalse(activity.isFinishing());

        // Cancel finishes and removes the row created on open, leaving the log table empty.
        activity.findViewById(R.id.btn_abbrechen).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(0, Diary.count(LogEntry.CONTENT_URI));
    }

    /** The extra instrumented package only gives this case a sandbox of its own: the app's classes start in this locale. */
    @Test
    @Config(qualifiers = "ar-rEG", instrumentedPackages = "stubserver")
    public void anEntryMadeWhereTheDigitsAreArabicIsListedUnderItsDay() {
        open(null);
        enter(edit(app.getString(R.string.blutzucker)), R.id.txt_wert, "120");
        activity.findViewById(R.id.btn_sichern).performClick();
        // listRow asserts exactly one header and one entry, so the test passes only if the saved
        // entry's date still groups under a day header in this locale.
        listRow();
    }

    @Test
    public void rotatingANewEntryKeepsThatEntryForSave() {
        // The controller is kept so the same activity can be taken through a configuration change.
        ActivityController<LogEntryDetailActivity> controller = Robolectric.buildActivity(LogEntryDetailActivity.class,
                new Intent(app, LogEntryDetailActivity.class)).setup();
        activity = controller.get();
        enter(edit(app.getString(R.string.blutzucker)), R.id.txt_wert, "110");

        RuntimeEnvironment.setQualifiers("+land");
        // Switching to landscape and calling configurationChange recreates the activity;
        // controller.get then returns the new instance, which must still refer to the entry
        // holding 110.
        controller.configurationChange();
        idle();
        activity = controller.get();
        activity.findViewById(R.id.btn_sichern).performClick();
        assertTrue(activity.isFinishing());
        // Exactly one log entry shows that the recreated activity did not start a second new
        // entry.
        assertEquals(1, Diary.count(LogEntry.CONTENT_URI));
        assertEquals(110, num(Blutzucker.CONTENT_URI, Blutzucker.WERT), 0);
    }

    @Test
    public void bloodSugarInTheUsersUnitWithinRangeIsSavedAndListed() {
        open(null);
        String bz = app.getString(R.string.blutzucker);
        AlertDialog dialog = edit(bz);
        // OK stays disabled while the value field is empty.
        assertFalse(okEnabled(dialog));
        EditText wert = (EditText) dialog.findViewById(R.id.txt_wert);
        wert.setText("1000");
        // In the default mg/dl unit, 1000 is out of range: OK is disabled and the field shows the
        // range error.
        assertFalse("mg/dl below 1000", okEnabled(dialog));
        assertEquals(app.getString(R.string.wertebereich_ungueltig), wert.getError().toString());
        enter(dialog, R.id.txt_wert, "120");

        assertEquals(120, num(Blutzucker.CONTENT_URI, Blutzucker.WERT), 0);
        // The row stores the unit in force when the value was entered.
        assertEquals(app.getString(R.string.prefvalue_blutzucker_einheit_mg_dl), get(Blutzucker.CONTENT_URI, Blutzucker.EINHEIT));
        assertEquals(bz + ": 120 mg/dl", shown(bz));

        activity.findViewById(R.id.btn_sichern).performClick();
        assertTrue(activity.isFinishing());
        View row = listRow();
        assertEquals("120 mg/dl", info(row));
        assertEquals(R.drawable.blooddrop, icon(row, R.id.img0));

        prefs.edit().putString(app.getString(R.string.prefkey_blutzucker_einheit),
                app.getString(R.string.prefvalue_blutzucker_einheit_mmol_l)).commit();
        open(entryId());
        // After the preference switches to mmol/l, the reopened entry shows the stored 120 mg/dl
        // as 6.7 mmol/l.
        assertEquals(bz + ": 6.7 mmol/l", shown(bz));
        dialog = edit(bz);
        ((EditText) dialog.findViewById(R.id.txt_wert)).setText("60");
        // In mmol/l, 60 is already out of range, while 5.5 is accepted and replaces both value and
        // unit in the single row.
        assertFalse("mmol/l below 60", okEnabled(dialog));
        enter(dialog, R.id.txt_wert, "5.5");
        assertEquals("one row, changed in place", 5.5, num(Blutzucker.CONTENT_URI, Blutzucker.WERT), 0);
        assertEquals(app.getString(R.string.prefvalue_blutzucker_einheit_mmol_l), get(Blutzucker.CONTENT_URI, Blutzucker.EINHEIT));
    }

    @Test
    public void existingEntryShowsItsValuesSavesAtOnceAndBackDropsItWhenEmpty() {
        long id = Diary.bloodSugar("2026-03-03 07:30:00", 130);
        open(id);
        String bz = app.getString(R.string.blutzucker);
        assertEquals(app.getString(R.string.eintrag_bearbeiten), activity.getSupportActionBar().getSubtitle().toString());
        // For an existing entry the save button is hidden, since each dialog's OK already writes
        // to the database.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_sichern).getVisibility());
        assertEquals(bz + ": 130 mg/dl", shown(bz));

        String notiz = app.getString(R.string.notiz);
        AlertDialog dialog = edit(notiz);
        enter(dialog, R.id.txt_notiz, "nach dem Laufen");
        assertEquals("nach dem Laufen", get(LogEntry.CONTENT_URI, LogEntry.NOTIZEN));
        assertEquals(notiz + ": nach dem Laufen", shown(notiz));

        // Removing the blood sugar deletes its row and clears the entry's foreign key, and the
        // item falls back to its add label.
        removeValue(bz);
        assertEquals(0, Diary.count(Blutzucker.CONTENT_URI));
        assertNull(get(LogEntry.CONTENT_URI, LogEntry.FK_BLUTZUCKER));
        assertEquals(String.format(app.getString(R.string.hinzufuegen), bz), shown(bz));
        removeValue(notiz);
        assertNull(get(LogEntry.CONTENT_URI, LogEntry.NOTIZEN));

        // With no value and no note left, back finishes and deletes the entry itself.
        back();
        assertTrue(activity.isFinishing());
        assertEquals(0, Diary.count(LogEntry.CONTENT_URI));
    }

    @Test
    public void dateAndTimeDialogMovesTheEntryToThatDay() throws Exception {
        long id = Diary.bloodSugar("2026-03-03 07:30:00", 130);
        open(id);
        activity.findViewById(R.id.btn_date_time).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        DatePicker date = (DatePicker) dialog.findViewById(R.id.date_picker);
        TimePicker time = (TimePicker) dialog.findViewById(R.id.time_picker);
        // The pickers start from the entry's stored date and time.
        assertEquals("preset from the entry", 3, date.getDayOfMonth());
        assertEquals(7, (int) time.getCurrentHour());
        // DatePicker months count from 0, so month 1 is February, giving 2026-02-20 at 21:05.
        date.updateDate(2026, 1, 20);
        time.setCurrentHour(21);
        time.setCurrentMinute(5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("2026-02-20 21:05:00", get(LogEntry.CONTENT_URI, LogEntry.DATUM));
        assertEquals("Datum: 20.02.2026 21:05", ((TextView) activity.findViewById(R.id.btn_date_time)).getText().toString());

        LogEntryListActivity list = Robolectric.buildActivity(LogEntryListActivity.class).setup().get();
        idle();
        ListView lv = list.getListView();
        View header = lv.getAdapter().getView(0, null, lv);
        // The day header uses the device's date format, so the expected text is built the same way
        // from the day string.
        assertEquals(android.text.format.DateFormat.getDateFormat(list).format(Util.FORMAT_ISO8601_TAG.parse("2026-02-20")),
                ((TextView) header.findViewById(R.id.txt_date)).getText().toString());
        assertEquals("21:05", ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.txt_time)).getText().toString());
    }

    @Test
    public void insulinMealSportAndMedicationDialogsWriteTheirTables() {
        // Enables insulin and names both insulins; the names appear as dialog title and as the
        // unit in the item text.
        prefs.edit().putBoolean(app.getString(R.string.prefkey_insulin_verwenden), true)
                .putString(app.getString(R.string.prefkey_bolus_insulin), "Novo")
                .putString(app.getString(R.string.prefkey_basal_insulin), "Lanto").commit();
        Diary.insert(Sportart.CONTENT_URI, Sportart.NAME, "Laufen", Sportart.ACTIVE, 1);
        Diary.insert(Sportart.CONTENT_URI, Sportart.NAME, "Rudern", Sportart.ACTIVE, 0);
        // Rudern is inactive, and the medications Alt (deleted) and Ruhend (inactive) are not
        // offered, which leaves one sport choice short and one medication item.
        Diary.insert(Sportart.CONTENT_URI, Sportart.NAME, "Schwimmen", Sportart.ACTIVE, 1);
        long metformin = medication("Metformin", 1, 0);
        medication("Alt", 1, 1);
        medication("Ruhend", 0, 0);
        open(null);
        assertEquals("Blutzucker, 2 insulins, meal, sport, 1 medication, flags, note", 8, items().getAdapter().getCount());

        String bolus = app.getString(R.string.bolus_insulin);
        AlertDialog dialog = edit(bolus);
        assertEquals("Novo", shadowOf(dialog).getTitle().toString());
        ((EditText) dialog.findViewById(R.id.txt_insulinwert)).setText("100");
        // 100 units of insulin is rejected.
        assertFalse("insulin below 100", okEnabled(dialog));
        enter(dialog, R.id.txt_insulinwert, "6");
        assertEquals(bolus + ": 6.0 Novo", shown(bolus));
        String basal = app.getString(R.string.basal_insulin);
        enter(edit(basal), R.id.txt_insulinwert, "20");
        assertEquals(basal + ": 20.0 Lanto", shown(basal));
        assertEquals(2, Diary.count(InsulinWert.CONTENT_URI));

        String mahlzeit = app.getString(R.string.mahlzeit);
        dialog = edit(mahlzeit);
        ((EditText) dialog.findViewById(R.id.txt_wert)).setText("2000");
        assertFalse("meal below 2000", okEnabled(dialog));
        // Meal 2 is accepted and stored with the BE unit from the default preference.
        enter(dialog, R.id.txt_wert, "2");
        assertEquals(app.getString(R.string.prefvalue_mahlzeit_einheit_be), get(Mahlzeit.CONTENT_URI, Mahlzeit.EINHEIT));
        assertEquals(mahlzeit + ": 2.0 BE", shown(mahlzeit));

        String sport = app.getString(R.string.sport);
        // An empty length still enables OK but stores no sport row.
        enter(edit(sport), R.id.txt_laenge, "");
        assertEquals("no length, nothing stored", 0, Diary.count(Sporteinheit.CONTENT_URI));
        dialog = edit(sport);
        RadioGroup group = (RadioGroup) dialog.findViewById(R.id.radio_group);
        // Two radio buttons, Laufen and Schwimmen; the first is preselected and the second is
        // picked.
        assertEquals("one button per active sport", 2, group.getChildCount());
        assertTrue(((RadioButton) group.getChildAt(0)).isChecked());
        ((RadioButton) group.getChildAt(1)).setChecked(true);
        enter(dialog, R.id.txt_laenge, "45");
        assertEquals("Schwimmen", get(Sporteinheit.CONTENT_URI, Sporteinheit.SPORTART));
        assertEquals(sport + ": 45 min Schwimmen", shown(sport));

        // Each offered medication is an item labelled with its own name.
        dialog = edit("Metformin");
        ((EditText) dialog.findViewById(R.id.txt_menge)).setText("0");
        // An amount of 0 is rejected.
        assertFalse("amount above 0", okEnabled(dialog));
        enter(dialog, R.id.txt_menge, "1.5");
        // The intake row links the chosen medication to this entry.
        assertEquals(Long.toString(metformin), get(MedikamentEinnahme.CONTENT_URI, MedikamentEinnahme.FK_MEDIKAMENT));
        assertEquals(Long.toString(entryId()), get(MedikamentEinnahme.CONTENT_URI, MedikamentEinnahme.FK_LOG_ENTRY));
        assertEquals("Metformin: 1.5 Tablette", shown("Metformin"));
        dialog = edit("Metformin");
        // Reopening the item prefills the stored amount, and entering 2 updates that same row.
        assertEquals("pre-filled", "1.5", ((EditText) dialog.findViewById(R.id.txt_menge)).getText().toString());
        enter(dialog, R.id.txt_menge, "2");
        assertEquals("changed in place", 2, num(MedikamentEinnahme.CONTENT_URI, MedikamentEinnahme.MENGE), 0);

        activity.findViewById(R.id.btn_sichern).performClick();
        View row = listRow();
        // The list row's info text shows the bolus, and icon slots 0 to 3 hold insulin, meal,
        // sport and medication in that order.
        assertEquals("Novo: 6.0", info(row));
        assertEquals(R.drawable.injection, icon(row, R.id.img0));
        assertEquals(R.drawable.burger, icon(row, R.id.img1));
        assertEquals(R.drawable.soccer, icon(row, R.id.img2));
        assertEquals(R.drawable.additional_drugs, icon(row, R.id.img3));

        open(entryId());
        assertEquals("shown again", bolus + ": 6.0 Novo", shown(bolus));
        // The amount 2 is shown without a decimal part.
        assertEquals("Metformin: 2 Tablette", shown("Metformin"));
        removeValue(bolus);
        removeValue(basal);
        removeValue(mahlzeit);
        removeValue(sport);
        assertEquals(0, Diary.count(InsulinWert.CONTENT_URI) + Diary.count(Mahlzeit.CONTENT_URI) + Diary.count(Sporteinheit.CONTENT_URI));
        // With the other values removed, the medication becomes the row's info text.
        assertEquals("Metformin: 2 Tablette", info(listRow()));
        removeValue("Metformin");
        assertEquals(0, Diary.count(MedikamentEinnahme.CONTENT_URI));
    }

    private static long medication(String name, int active, int deleted) {
        // Inserts a medication with the given active and deleted flags and intake unit Tablette,
        // returning its id.
        return Diary.insert(Medikament.CONTENT_URI, Medikament.NAME, name, Medikament.ACTIVE, active,
                Medikament.DELETED, deleted, Medikament.EINHEIT_EINNAHME, "Tablette", Medikament.IS_OAD, 1,
                Medikament.TYP, 0);
    }

    @Test
    public void bloodPressurePulseWeightAndNoteAreSavedAndListed() {
        // Enables the blood pressure, pulse and weight items.
        prefs.edit().putBoolean(app.getString(R.string.prefkey_blutdruck_verwalten), true)
                .putBoolean(app.getString(R.string.prefkey_puls_verwalten), true)
                .putBoolean(app.getString(R.string.prefkey_gewicht_verwalten), true).commit();
        open(null);

        String blutdruck = app.getString(R.string.blutdruck);
        AlertDialog dialog = edit(blutdruck);
        ((EditText) dialog.findViewById(R.id.txt_systolisch)).setText("130");
        // Both pressure fields are filled before OK is pressed after the diastolic one.
        enter(dialog, R.id.txt_diastolisch, "85");
        assertEquals("130", get(Blutdruck.CONTENT_URI, Blutdruck.SYSTOLISCH));
        assertEquals("85", get(Blutdruck.CONTENT_URI, Blutdruck.DIASTOLISCH));
        assertEquals(blutdruck + ": 130 / 85 mmHg", shown(blutdruck));

        String puls = app.getString(R.string.puls);
        enter(edit(puls), R.id.txt_wert, "72");
        assertEquals("72", get(Puls.CONTENT_URI, Puls.WERT));
        assertEquals(puls + ": 72 Schläge/min", shown(puls));

        String gewicht = app.getString(R.string.gewicht);
        dialog = edit(gewicht);
        ((EditText) dialog.findViewById(R.id.txt_gewicht)).setText("1000");
        // A weight of 1000 is rejected; 80.5 is stored with the default kg unit.
        assertFalse("weight below 1000", okEnabled(dialog));
        enter(dialog, R.id.txt_gewicht, "80.5");
        assertEquals(80.5, num(Gewicht.CONTENT_URI, Gewicht.GEWICHT), 0);
        assertEquals(app.getString(R.string.prefvalue_gewicht_einheit_kg), get(Gewicht.CONTENT_URI, Gewicht.EINHEIT));
        assertEquals(gewicht + ": 80.5 kg", shown(gewicht));

        String notiz = app.getString(R.string.notiz);
        enter(edit(notiz), R.id.txt_notiz, "Kaffee");
        assertEquals(notiz + ": Kaffee", shown(notiz));

        activity.findViewById(R.id.btn_sichern).performClick();
        View row = listRow();
        assertEquals("130 / 85 mmHg", info(row));
        // Icon slots 0 to 2 hold pressure, scale and notes.
        assertEquals(R.drawable.blood_pressure, icon(row, R.id.img0));
        assertEquals(R.drawable.scale, icon(row, R.id.img1));
        assertEquals(R.drawable.notes, icon(row, R.id.img2));

        open(entryId());
        removeValue(blutdruck);
        assertEquals(0, Diary.count(Blutdruck.CONTENT_URI));
        assertEquals("with the pressure gone the pulse is listed", puls + ": 72 Schläge/min", info(listRow()));
        removeValue(puls);
        removeValue(gewicht);
        assertEquals(0, Diary.count(Puls.CONTENT_URI) + Diary.count(Gewicht.CONTENT_URI));
        assertEquals("Kaffee", info(listRow()));
    }

    @Test
    public void upToFiveFlagsAreStoredAndShownButDoNotCountAsAValue() {
        open(null);
        String flags = app.getString(R.string.kennzeichnung);
        AlertDialog dialog = edit(flags);
        ListView choices = (ListView) dialog.findViewById(R.id.list);
        // The flag dialog offers 19 choices.
        assertEquals(19, choices.getAdapter().getCount());
        // Five positions are ticked; ticking 0 as a sixth is refused with the toast, unticking 5
        // frees a slot, and 0 then fits, so "0;2;7;11;18" is stored in ascending order.
        for (int i : new int[]{2, 5, 7, 11, 18}) {
            shadowOf(choices).performItemClick(i);
        }
        shadowOf(choices).performItemClick(0);
        assertEquals(app.getString(R.string.kennzeichnung_maxItemsExceeded), ShadowToast.getTextOfLatestToast());
        shadowOf(choices).performItemClick(5);
        shadowOf(choices).performItemClick(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("0;2;7;11;18", get(LogEntry.CONTENT_URI, LogEntry.KENNZEICHNUNGEN));

        View view = itemView(flags);
        // The flag item hides its label and shows the stored flags as icons in the five slots, in
        // stored order.
        assertEquals(View.GONE, view.findViewById(R.id.txt_label).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.kennzeichnungen).getVisibility());
        int[] slots = {R.id.kennzeichnung0, R.id.kennzeichnung1, R.id.kennzeichnung2, R.id.kennzeichnung3, R.id.kennzeichnung4};
        int[] icons = {R.drawable.kennzeichnung_vor_dem_essen, R.drawable.kennzeichnung_unterzuckerung,
                R.drawable.kennzeichnung_sehstoerung, R.drawable.kennzeichnung_kopfschmerz, R.drawable.kennzeichnung_zittern};
        for (int i = 0; i < 5; i++) {
            assertEquals(icons[i], shadowOf(((ImageView) view.findViewById(slots[i])).getDrawable()).getCreatedFromResId());
        }

        dialog = edit(flags);
        choices = (ListView) dialog.findViewById(R.id.list);
        View ticked = choices.getAdapter().getView(7, null, choices);
        // Reopening ticks position 7 again from the stored flags; cancel then leaves them
        // unchanged.
        assertTrue("ticked again from the stored flags", ((android.widget.CheckBox) ticked.findViewById(R.id.chk_selected)).isChecked());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        // Flags alone do not count as a measured value, so saving still raises the error dialog.
        activity.findViewById(R.id.btn_sichern).performClick();
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.kein_messwert_vorhanden), shadowOf(error).getMessage().toString());
        assertFalse(activity.isFinishing());
    }
}
