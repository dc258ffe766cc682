/*
 * Runs LogEntryListActivity, the diary list, under Robolectric over rows seeded through Diary. It
 * checks grouping under day headers, paging, navigation, deletion, the options menu and the prompt
 * dialog shown on resume. Each test seeds first and then calls start, since the activity reads the
 * database during setup; later changes are observed after draining the main looper. Rows are built
 * straight from the adapter, where positions count headers as well as entries.
 */
package com.tordera.diabetesplus.typ2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordera.diabetesplus.typ2.Diary;
import com.tordera.diabetesplus.typ2.R;
import com.tordera.diabetesplus.typ2.Util;
import com.tordera.diabetesplus.typ2.provider.Blutzucker;
import com.tordera.diabetesplus.typ2.provider.LogEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class LogEntryListActivityTest {

    /**
     * Kept so tests can pause and resume the same activity.
     */
    private ActivityController<LogEntryListActivity> controller;
    private LogEntryListActivity activity;
    private ListView list;

    @Before
    public void runTasksAtOnce() {
        // Each AsyncTask runs on the calling thread, so a load has finished when the call that
        // started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void start() {
        controller = Robolectric.buildActivity(LogEntryListActivity.class).setup();
        // Draining the looper after setup lets the first page reach the adapter before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
        list = activity.getListView();
    }

    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String day(LogEntryListActivity activity, String tag) throws Exception {
        // Expected header text, formatted with the device's date format from an ISO day string.
        return android.text.format.DateFormat.getDateFormat(activity).format(Util.FORMAT_ISO8601_TAG.parse(tag));
    }

    private static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void opensOnEmptyDatabaseWithDefaultsStored() {
        start();
        // An empty database gives no rows, yet setup has already stored the default blood sugar
        // unit.
        assertEquals(0, list.getAdapter().getCount());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(activity.getString(R.string.prefvalue_blutzucker_einheit_mg_dl),
                prefs.getString(activity.getString(R.string.prefkey_blutzucker_einheit), null));
    }

    @Test
    public void showsEntriesUnderDayHeadersNewestFirstWithValueIconsAndFlag() throws Exception {
        Diary.bloodSugar("2026-03-02 08:00:00", 100);
        Diary.bloodSugar("2026-03-03 07:30:00", 30);
        Diary.entry("2026-03-03 12:00:00", LogEntry.NOTIZEN, "Notiz");
        start();

        // Two days and three entries give 5 rows; the newest day comes first, and within it 12:00
        // precedes 07:30.
        assertEquals("2 headers and 3 entries", 5, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.list_header).getVisibility());
        assertEquals(day(activity, "2026-03-03"), text(row(0), R.id.txt_date));
        assertEquals("12:00", text(row(1), R.id.txt_time));
        assertEquals("Notiz", text(row(1), R.id.txt_max_prio_info));
        // The note entry has no right-hand drawable on its time, while blood sugar 30 gets the red
        // flag and 100 the green one.
        assertNull(((TextView) row(1).findViewById(R.id.txt_time)).getCompoundDrawables()[2]);

        View low = row(2);
        assertEquals("07:30", text(low, R.id.txt_time));
        assertEquals("30 mg/dl", text(low, R.id.txt_max_prio_info));
        assertEquals(R.drawable.blooddrop, resId(((ImageView) low.findViewById(R.id.img0)).getBackground()));
        assertEquals(R.drawable.flag_red, resId(((TextView) low.findViewById(R.id.txt_time)).getCompoundDrawables()[2]));

        assertEquals(day(activity, "2026-03-02"), text(row(3), R.id.txt_date));
        View inRange = row(4);
        assertEquals("08:00", text(inRange, R.id.txt_time));
        assertEquals(R.drawable.flag_green, resId(((TextView) inRange.findViewById(R.id.txt_time)).getCompoundDrawables()[2]));
    }

    @Test
    public void loadsMoreRowsAtTheEndOfTheList() {
        for (int i = 0; i < 60; i++) {
            // i / 60 is 0 for every i below 60, so the 60 entries fall at 00:00 to 00:59 of one
            // day, under one header.
            Diary.entry(String.format("2026-03-03 %02d:%02d:00", i / 60, i % 60));
        }
        start();
        assertEquals("first page of 50 rows plus one header", 51, list.getAdapter().getCount());

        // With first visible 40 and 11 visible the window reaches row 51 of 51, the end, so the
        // next page loads: 60 entries plus the header make 61 rows, and the progress indicator is
        // hidden again.
        activity.onScroll(list, 40, 11, 51);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(61, list.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_indicator).getVisibility());
    }

    @Test
    public void tapOpensTheEntryAndPlusOpensANewOne() {
        long id = Diary.entry("2026-03-03 12:00:00", LogEntry.NOTIZEN, "Notiz");
        start();

        // Position 1 is the entry; its intent carries the entry id as a long extra.
        shadowOf(list).performItemClick(1);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(LogEntryDetailActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(id, edit.getLongExtra(activity.getString(R.string.extras_key_logentry_id), -1));

        shadowOf(list).performItemClick(0);
        assertNull("a header opens nothing", shadowOf(activity).getNextStartedActivity());

        // Menu item 0 starts the editor without an id, that is, for a new entry.
        shadowOf(activity).clickMenuItem(0);
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(LogEntryDetailActivity.class.getName(), add.getComponent().getClassName());
        assertFalse(add.hasExtra(activity.getString(R.string.extras_key_logentry_id)));
    }

    @Test
    public void contextMenuRemovesTheEntryWithItsValues() {
        long keep = Diary.entry("2026-03-02 08:00:00");
        Diary.bloodSugar("2026-03-03 07:30:00", 130);
        start();

        // Position 1 is the newest entry, the blood sugar of 2026-03-03; removing it also deletes
        // its blood sugar row.
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row(1), 1, 0);
        assertTrue(activity.onContextItemSelected(new RoboMenuItem(R.id.remove_item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        }));

        assertEquals(1, Diary.count(LogEntry.CONTENT_URI));
        assertEquals(0, Diary.count(Blutzucker.CONTENT_URI));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the list follows", 2, list.getAdapter().getCount());
        // After the refresh the list holds a header and the kept entry, and position 0 reports the
        // kept entry's id.
        assertEquals(keep, list.getAdapter().getItemId(0));
    }

    @Test
    public void optionsMenuOpensChartStatisticsExportAndSettings() {
        start();
        Class<?>[] screens = {DiabetesPreferenceActivity.class, ChartActivity.class, StatistikActivity.class, ExportActivity.class};
        // Menu items 1 to 4 open the screens in the order of the array.
        for (int item = 1; item <= 4; item++) {
            shadowOf(activity).clickMenuItem(item);
            assertEquals(screens[item - 1].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    private AlertDialog connectDialog() {
        // Latest dialog of any type; comparing it with an earlier instance tells whether a resume
        // showed a new dialog.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void diabetesConnectDialogButtons() {
        start();
        AlertDialog dialog = connectDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_app_store).performClick();
        assertFalse(dialog.isShowing());
        // The store button dismisses the dialog and starts an intent for the store page.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.tordera.diabetesconnect.android", store.getDataString());

        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = connectDialog();
        assertTrue("shown again on the next resume", dialog.isShowing());
        dialog.findViewById(R.id.btn_remind_me).performClick();
        assertFalse(dialog.isShowing());
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // After remind-me the next resume shows no new dialog, so the latest is still the
        // dismissed one.
        assertTrue("held back for an hour", connectDialog() == dialog);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // A reminder timestamp of 0 lets the next resume show the dialog again.
        prefs.edit().putLong(activity.getString(R.string.prefkey_diabetes_connect_remind_me_later_timestamp), 0).commit();
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = connectDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_no_thanks).performClick();
        // No thanks stores the refusal, and no later resume shows a new dialog.
        assertTrue(prefs.getBoolean(activity.getString(R.string.prefkey_user_refused_diabetes_connect), false));
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("never again", connectDialog() == dialog);
    }
}
