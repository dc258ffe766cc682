/*
 * Shows the diary as a scrolling list of log entries, with one header row per day, and opens the
 * detail, chart, statistics, export and settings screens. The list is backed by a cursor from the
 * log-entry view whose row limit grows by INCREMENT each time the user scrolls near the end.
 * FetchLogEntriesTask runs that query on a worker thread and swaps the cursor, which makes
 * LogEntryAdapter rebuild its day index. LogEntryAdapter maps list positions, which count headers
 * and rows, to cursor indexes, and getMaxPrioInfo picks each row's summary text and icons from its
 * columns. The flags isLoadingMore and isEndOfList, shared by onScroll and the fetch task, keep a
 * second load from starting while one runs and stop loading once a query returns fewer rows than
 * requested. On resume the activity may offer a companion app in a dialog whose buttons come back
 * through onClick.
 */
package com.tordera.diabetesplus.typ2.activities;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.tordera.diabetesplus.typ2.R;
import com.tordera.diabetesplus.typ2.Util;
import com.tordera.diabetesplus.typ2.communication.DeviceConfigResponse;
import com.tordera.diabetesplus.typ2.provider.DBConst;
import com.tordera.diabetesplus.typ2.provider.LogEntry;
import com.tordera.diabetesplus.typ2.provider.ViewLogEntryList;
import com.tordera.diabetesplus.typ2.services.SyncService;
import com.tordera.diabetesplus.typ2.tasks.CreateTestDataTask;
import com.tordera.diabetesplus.typ2.tasks.ExportDatabaseFileTask;
import com.tjeannin.apprate.AppRate;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Acts as the click listener for the companion-app dialog's buttons and as the scroll listener
 * that triggers paging.
 */
public class LogEntryListActivity extends SherlockListActivity implements View.OnClickListener, AbsListView.OnScrollListener {

    // CONSTANTS
    private static final int MENU_ITEM_ID__EINTRAG_NEU = 0;
    /**
     * Item ids passed to menu.add and matched again in onOptionsItemSelected.
     */
    private static final int MENU_ITEM_ID__NAVIGATION_EINSTELLUNGEN = 1;
    private static final int MENU_ITEM_ID__NAVIGATION_GRAFIK = 2;
    private static final int MENU_ITEM_ID__NAVIGATION_STATISTIK = 3;
    private static final int MENU_ITEM_ID__NAVIGATION_EXPORT = 4;
    private static final int MENU_ITEM_ID__NAVIGATION_TESTDATEN_ANLEGEN = 5;
    private static final int MENU_ITEM_ID__NAVIGATION_EXPORT_DB = 6;
    private static final int MENU_ITEM_ID__IMAGE_INFO = 7;
    /**
     * Rows added to the query limit on each load. Because itemsToFetch starts at INCREMENT and
     * loadMore adds before it queries, the first query already asks for 2 × 25 = 50 rows.
     */
    private static final int INCREMENT = 25;

    // VARIABLES
    private final String LOG_TAG = getClass().getSimpleName();
    private LogEntryAdapter adapter;
    /**
     * Current row limit of the list query. It only grows, and FetchLogEntriesTask compares the
     * returned row count against it to detect the end of the data.
     */
    private int itemsToFetch = INCREMENT;
    // if no more data is available
    private boolean isEndOfList = false;
    // loading
    private boolean isLoadingMore = false;
    /**
     * Made visible in FetchLogEntriesTask.onPreExecute and hidden again in its onPostExecute.
     */
    private View viewProgressIndicator;

    // Diabetes Connect
    private AlertDialog alertDialogDiabetesConnect;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list parses the unit preferences, so their defaults must be stored before it reads them.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        // The insulin, sport and OAD lists come from the web service.
        startService(new Intent(this, SyncService.class));

        setContentView(R.layout.log_entry_activity);

        // ActionBar
        getSupportActionBar().setTitle(R.string.app_name_actionbar);
        getSupportActionBar().setSubtitle(R.string.tagebuch);

        viewProgressIndicator = findViewById(R.id.progress_indicator);

        // The first cursor is loaded synchronously on the main thread with a limit of 50; later
        // pages come from FetchLogEntriesTask.
        adapter = new LogEntryAdapter(this, loadMore());
        getListView().setAdapter(adapter);
        getListView().setOnScrollListener(this);

        // A long press builds its menu in onCreateContextMenu, which adds nothing for header rows.
        registerForContextMenu(getListView());

        // App Rate
        initAppRate();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilds every visible row. getMaxPrioInfo rereads the blood pressure, pulse and weight
        // preferences on each call, so changes made in settings show up here. The blood sugar
        // target range is reread only in notifyDataSetChanged.
        getListView().invalidateViews();

        // Diabetes Connect
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean wasRefused = prefs.getBoolean(getString(R.string.prefkey_user_refused_diabetes_connect), false);
        Log.d(LOG_TAG, String.format("wasRefused: %b", wasRefused));
        boolean isDiabetesConnectInstalled = Util.getInstance().isAppInstalled(getContext(), "com.tordera.diabetesconnect.android");
        Log.d(LOG_TAG, String.format("isDiabetesConnectInstalled: %b", isDiabetesConnectInstalled));

        // The timestamp defaults to 0, so the time check passes until "remind me later" is first
        // pressed. After a press at time t, the dialog can come back only on a resume later than t
        // + 3,600,000 ms.
        long remindMeLaterTimestamp = prefs.getLong(getString(R.string.prefkey_diabetes_connect_remind_me_later_timestamp), 0);
        if (!wasRefused && !isDiabetesConnectInstalled && (remindMeLaterTimestamp + AlarmManager.INTERVAL_HOUR < System.currentTimeMillis())) {
            new GetDiabetesConnectDeviceConfigTask().execute();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter holds the current cursor, and changeCursor closes each cursor it replaces,
        // so only this last one is left open.
        adapter.getCursor().close();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Open the detail activity for a log entry; headers are ignored
        Log.d(LOG_TAG, String.format("position: %d", position));

        // Headers take up list positions too, so the position is turned into a cursor index before
        // the row is read. With the first day's header at position 0, position 2 maps to cursor
        // index 2 - 0 - 1 = 1.
        if (adapter.getItemViewType(position) == LogEntryAdapter.TYPE_NORMAL) {
            // The adapter's getItem returns its cursor moved to that index, so the cast and the
            // reads below see that row.
            final Cursor cursor = (Cursor) l.getItemAtPosition(adapter.getEffectivePosition(position));
            Log.d(LOG_TAG, String.format("cursor.getCount(): %d", cursor.getCount()));

            int idxId = cursor.getColumnIndex("_id");
            long idFromCursor = cursor.getLong(idxId);

            Intent intent = new Intent(getBaseContext(), LogEntryDetailActivity.class);
            intent.putExtra(getString(R.string.extras_key_logentry_id), idFromCursor);
            startActivity(intent);
        } else {
            Log.d(LOG_TAG, String.format("clicked on header"));
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Only data rows get menu items; for a header nothing is inflated into the menu.
        if (adapter.getItemViewType(info.position) == LogEntryAdapter.TYPE_NORMAL) {
            Cursor c = (Cursor) getListView().getItemAtPosition(adapter.getEffectivePosition(info.position));
            try {
                // The title shows the entry's date and time. If tag_plus_uhrzeit cannot be parsed,
                // the error is logged and the menu has no title.
                Date date = Util.FORMAT_ISO8601.parse(c.getString(c.getColumnIndex("tag_plus_uhrzeit")));
                menu.setHeaderTitle(Util.getInstance().getFormatterDateTime(this).format(date));
            } catch (ParseException e) {
                Log.e(LOG_TAG, "", e);
            }
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.log_entry_list, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case R.id.remove_item:
                Log.d(LOG_TAG, String.format("info.position: %d", info.position));
                // The _id is looked up by cursor index, not by list position, because header rows
                // shift the list positions.
                long id = adapter.getItemId(adapter.getEffectivePosition(info.position));
                LogEntry.removeLogEntry(id, getContentResolver());
                break;
            default:
                handled = false;
        }

        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the add-entry action is always shown in the action bar; the other items stay in the
        // overflow menu.
        menu.add(0, MENU_ITEM_ID__EINTRAG_NEU, 0, R.string.eintrag_hinzufuegen).setIcon(android.R.drawable.ic_input_add)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(0, MENU_ITEM_ID__NAVIGATION_GRAFIK, 0, R.string.grafik)
                .setIcon(R.drawable.mainmenu_graph).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        menu.add(0, MENU_ITEM_ID__NAVIGATION_STATISTIK, 0, R.string.statistik)
                .setIcon(R.drawable.mainmenu_statistic).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        menu.add(0, MENU_ITEM_ID__NAVIGATION_EXPORT, 0, R.string.export)
                .setIcon(R.drawable.mainmenu_export).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        menu.add(0, MENU_ITEM_ID__NAVIGATION_EINSTELLUNGEN, 0, R.string.einstellungen)
                .setIcon(R.drawable.mainmenu_settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        // Every selection is reported as handled, including ids that match no case.
        switch (item.getItemId()) {
            case MENU_ITEM_ID__NAVIGATION_EINSTELLUNGEN:
                Intent prefIntent = new Intent(getBaseContext(), DiabetesPreferenceActivity.class);
                startActivity(prefIntent);
                break;

            case MENU_ITEM_ID__EINTRAG_NEU:
                Intent intent = new Intent(getBaseContext(), LogEntryDetailActivity.class);
                startActivity(intent);
                break;

            case MENU_ITEM_ID__NAVIGATION_GRAFIK:
                Intent chartIntent = new Intent(getBaseContext(), ChartActivity.class);
                startActivity(chartIntent);
                break;

            case MENU_ITEM_ID__NAVIGATION_STATISTIK:
                Intent statistikIntent = new Intent(getBaseContext(), StatistikActivity.class);
                startActivity(statistikIntent);
                break;

            case MENU_ITEM_ID__NAVIGATION_EXPORT:
                Intent exportIntent = new Intent(getBaseContext(), ExportActivity.class);
                startActivity(exportIntent);
                break;

            case MENU_ITEM_ID__NAVIGATION_TESTDATEN_ANLEGEN:
                // write test data to database
                new CreateTestDataTask(LogEntryListActivity.this).execute();
                break;

            case MENU_ITEM_ID__NAVIGATION_EXPORT_DB:
                new ExportDatabaseFileTask(LogEntryListActivity.this).execute();
                break;
        }

        return true;
    }

    /**
     * Lets the inner task classes reach the activity, since this inside them refers to the task.
     */
    private Context getContext() {
        return LogEntryListActivity.this;
    }

    private void initAppRate() {
        // Dialog
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.apprate_message))
                .setPositiveButton(getString(R.string.apprate_positive_button), null)
                .setNegativeButton(getString(R.string.apprate_negative_button), null)
                .setNeutralButton(getString(R.string.apprate_neutral_button), null);

        // The rating prompt uses the custom dialog above, whose buttons have null listeners. It is
        // configured to wait for at least 14 days and 14 launches, and not to appear after a
        // crash.
        new AppRate(this)
                .setCustomDialog(dialog)
                .setShowIfAppHasCrashed(false)
                .setMinDaysUntilPrompt(14)
                .setMinLaunchesUntilPrompt(14)
                .init();
    }

    /**
     * Raises the limit before querying. The query sends only a LIMIT parameter and no offset, and
     * its result replaces the adapter's whole cursor, so each call asks for the full list up to
     * the new limit: 50, then 75, 100 and so on. It runs on the main thread from onCreate and on a
     * worker thread from FetchLogEntriesTask.
     */
    private Cursor loadMore() {
        itemsToFetch += INCREMENT;

        return getContentResolver().query(ViewLogEntryList.CONTENT_URI.buildUpon()
                .appendQueryParameter("LIMIT", Integer.toString(itemsToFetch))
                .build(), null, null, null, null);
    }

    /**
     * Builds one row's icon list and summary from the cursor's current row. Icons collect in a
     * fixed order: blood sugar, insulin, meal, sport, first medication, blood pressure or pulse,
     * weight, markers, notes. The summary comes from the first of these that has a value, because
     * each later block writes info only while it is still null. For example, an entry with a meal
     * and notes gets the meal text and the icons [burger, notes].
     */
    private Prio getMaxPrioInfo(Cursor cursor) {
        Prio res = new Prio();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        int idxBlutzucker = cursor.getColumnIndex("blutzucker_wert");
        int idxBlutzuckerEinheit = cursor.getColumnIndex("blutzucker_einheit");
        int idxFkBolusInsulinWert = cursor.getColumnIndex("fk_bolus_insulin_wert");
        int idxFkBasalInsulinWert = cursor.getColumnIndex("fk_basal_insulin_wert");
        int idxMahlzeitWert = cursor.getColumnIndex("mahlzeit_wert");
        int idxMahlzeitEinheit = cursor.getColumnIndex("mahlzeit_einheit");
        int idxSporteinheitLaenge = cursor.getColumnIndex("sporteinheit_laenge");
        int idxSporteinheitSportart = cursor.getColumnIndex("sporteinheit_sportart");
        int idxErstesMedikamentName = cursor.getColumnIndex("erstes_medikament_name");
        int idxErstesMedikamentMenge = cursor.getColumnIndex("erstes_medikament_menge");
        int idxErstesMedikamentEinheit = cursor.getColumnIndex("erstes_medikament_einheit");
        // Blutdruck
        int idxBlutdruckSystolisch = cursor.getColumnIndex("blutdruck_systolisch");
        int idxBlutdruckDiastolisch = cursor.getColumnIndex("blutdruck_diastolisch");
        boolean isBlutdruckVerwalten = prefs.getBoolean(getString(R.string.prefkey_blutdruck_verwalten), false);
        // Puls
        int idxPulsWert = cursor.getColumnIndex("puls_wert");
        boolean isPulsVerwalten = prefs.getBoolean(getString(R.string.prefkey_puls_verwalten), false);
        // Gewicht
        int idxGewicht = cursor.getColumnIndex("gewicht");
        int idxGewichtEinheit = cursor.getColumnIndex("gewicht_einheit");
        boolean isGewichtVerwalten = prefs.getBoolean(getString(R.string.prefkey_gewicht_verwalten), false);
        // notes
        int idxNotizen = cursor.getColumnIndex("notizen");
        // kennzeichnungen
        int idxKennzeichnungen = cursor.getColumnIndex("kennzeichnungen");

        if (!cursor.isNull(idxBlutzucker)) {
            // Icon
            res.listIcons.add(R.drawable.blooddrop);
            // Max Prio Info
            if (res.info == null) {
                float blutzucker = cursor.getFloat(idxBlutzucker);
                int blutzuckerEinheitDatensatz = cursor.getInt(idxBlutzuckerEinheit);
                res.info = Util.getInstance().formatBlutzucker(this, blutzucker, blutzuckerEinheitDatensatz);
            }
        }

        // Bolus wins over basal for the text, but one injection icon stands for either or both.
        if (!cursor.isNull(idxFkBolusInsulinWert) || !cursor.isNull(idxFkBasalInsulinWert)) {
            // Icon
            res.listIcons.add(R.drawable.injection);
            // Max Prio Info
            if (res.info == null) {
                if (!cursor.isNull(idxFkBolusInsulinWert)) {
                    int idxMenge = cursor.getColumnIndex("bolus_insulin_menge");
                    float menge = cursor.getFloat(idxMenge);
                    int idxName = cursor.getColumnIndex("bolus_insulin_name");
                    String name = cursor.getString(idxName);
                    res.info = String.format("%s: %s", name, Util.getInstance().formatInsulinMenge(menge));
                } else if (!cursor.isNull(idxFkBasalInsulinWert)) {
                    int idxMenge = cursor.getColumnIndex("basal_insulin_menge");
                    float menge = cursor.getFloat(idxMenge);
                    int idxName = cursor.getColumnIndex("basal_insulin_name");
                    String name = cursor.getString(idxName);
                    res.info = String.format("%s: %s", name, Util.getInstance().formatInsulinMenge(menge));
                }
            }
        }

        if (!cursor.isNull(idxMahlzeitWert)) {
            // Icon
            res.listIcons.add(R.drawable.burger);
            // Max Prio Info
            if (res.info == null) {
                float mahlzeitWert = cursor.getFloat(idxMahlzeitWert);
                int mahlzeitEinheitDatensatz = cursor.getInt(idxMahlzeitEinheit);
                res.info = Util.getInstance().formatMahlzeit(mahlzeitEinheitDatensatz, mahlzeitWert, true, this);
            }
        }

        if (!cursor.isNull(idxSporteinheitLaenge)) {
            // Icon
            res.listIcons.add(R.drawable.soccer);
            // Max Prio Info
            if (res.info == null) {
                int laenge = cursor.getInt(idxSporteinheitLaenge);
                String sportart = cursor.getString(idxSporteinheitSportart);
                res.info = Util.getInstance().formatSporteinheit(sportart, laenge, this);
            }
        }

        if (!cursor.isNull(idxErstesMedikamentName)) {
            // Icon
            res.listIcons.add(R.drawable.additional_drugs);
            // Max Prio Info
            if (res.info == null) {
                String erstesMedikamentName = cursor.getString(idxErstesMedikamentName);
                float erstesMedikamentMenge = cursor.getFloat(idxErstesMedikamentMenge);
                String erstesMedikamentEinheit = cursor.getString(idxErstesMedikamentEinheit);
                res.info = String.format("%s: %s %s", erstesMedikamentName,
                        Util.FORMAT_MEDIKAMENT_EINNAHME_MENGE.format(erstesMedikamentMenge),
                        erstesMedikamentEinheit);
            }
        }

        // Blutdruck
        boolean showBlutdruck = false;
        // Blood pressure counts only when the preference is on and both the systolic and the
        // diastolic value are present; with only one of them it is skipped entirely.
        if (isBlutdruckVerwalten) {
            if (!cursor.isNull(idxBlutdruckSystolisch) && !cursor.isNull(idxBlutdruckDiastolisch)) {
                showBlutdruck = true;
                // Icon
                res.listIcons.add(R.drawable.blood_pressure);
                // Max Prio Info
                if (res.info == null) {
                    int systolisch = cursor.getInt(idxBlutdruckSystolisch);
                    int diastolisch = cursor.getInt(idxBlutdruckDiastolisch);
                    res.info = Util.getInstance().formatBlutdruck(systolisch, diastolisch, this);
                }
            }
        }
        // Puls
        if (!showBlutdruck) {
            // Pulse is considered only when no blood pressure was shown. It uses the same icon, so
            // an entry never gets that icon twice.
            if (isPulsVerwalten) {
                if (!cursor.isNull(idxPulsWert)) {
                    // Icon
                    res.listIcons.add(R.drawable.blood_pressure);
                    // Max Prio Info
                    if (res.info == null) {
                        int pulsWert = cursor.getInt(idxPulsWert);
                        res.info = String.format("%s: %s", getString(R.string.puls), Util.getInstance().formatPuls(pulsWert, this));
                    }
                }
            }
        }

        // Gewicht
        if (isGewichtVerwalten) {
            if (!cursor.isNull(idxGewicht)) {
                // Icon
                res.listIcons.add(R.drawable.scale);
                // Max Prio Info
                if (res.info == null) {
                    float gewicht = cursor.getFloat(idxGewicht);
                    int gewichtEinheitDatensatz = cursor.getInt(idxGewichtEinheit);
                    res.info = Util.getInstance().formatGewicht(this, gewicht, gewichtEinheitDatensatz);
                }
            }
        }

        // Kennzeichnungen
        if (!cursor.isNull(idxKennzeichnungen)) {
            // Icon
            res.listIcons.add(R.drawable.kennzeichnung);
        }

        // notes (notizen)
        if (!cursor.isNull(idxNotizen)) {
            // Icon
            res.listIcons.add(R.drawable.notes);
            // Max Prio Info
            if (res.info == null) {
                // Notes come last, so their full text becomes the summary only when none of the
                // values above was found.
                String notizen = cursor.getString(idxNotizen);
                res.info = notizen;
            }
        }

        // info is still null when the entry has only markers, or none of the fields checked above.
        return res;
    }


    /**
     * Starts a load when the last visible item reaches the second-to-last list item; the counts
     * include header rows. Example: totalItemCount 60, firstVisibleItem 50 and visibleItemCount 10
     * give 60 >= 59, which triggers a load. The totalItemCount check skips an empty list, and the
     * two flags block a second task while one runs, and all loading once the data has run out.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // check, if the end of the list is reached
        boolean isEndOfListReached = firstVisibleItem + visibleItemCount >= totalItemCount - 1;
        if (!isEndOfList && !isLoadingMore && isEndOfListReached && totalItemCount > 0) {
            new FetchLogEntriesTask().execute();
        }
    }

    /**
     * Left empty; paging relies on onScroll alone.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Handles the three buttons of the dialog built in GetDiabetesConnectDeviceConfigTask. Each
     * one dismisses alertDialogDiabetesConnect, so that field must already be set when a button is
     * clicked.
     */
    @Override
    public void onClick(View v) {
        // ALERT DIALOG - Diabetes Connect
        switch (v.getId()) {
            case R.id.btn_app_store:
                alertDialogDiabetesConnect.dismiss();
                Util.getInstance().openInAppStore(this, "com.tordera.diabetesconnect.android");
                break;
            // Storing the current time makes onResume wait at least an hour before it offers the
            // dialog again.
            case R.id.btn_remind_me:
                alertDialogDiabetesConnect.dismiss();
                SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
                p.edit().putLong(
                        getString(R.string.prefkey_diabetes_connect_remind_me_later_timestamp),
                        System.currentTimeMillis()).commit();
                break;
            // Once this flag is stored, onResume no longer offers the dialog.
            case R.id.btn_no_thanks:
                alertDialogDiabetesConnect.dismiss();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit().putBoolean(getString(R.string.prefkey_user_refused_diabetes_connect), true).commit();
                break;
        }
    }

    /**
     * Custom listadapter.<br>
     * 1. builds groups/sections (each day is a section / group)
     */
    private class LogEntryAdapter extends SimpleCursorAdapter implements SectionIndexer {

        // number of headers in front of each section
        private Map<Integer, Integer> sectionOffsets;
        // cursor index where the data block of each section starts
        private Map<Integer, Integer> sectionItems;
        /**
         * Section keys in the order their first row appears in the cursor. getSectionForPosition
         * depends on this order, because header positions increase along it.
         */
        private ArrayList<Integer> usedSections;

        /**
         * Both view types share one layout; ViewHolder.setType decides which part of it is
         * visible.
         */
        protected static final int TYPE_HEADER = 0;
        protected static final int TYPE_NORMAL = 1;

        /**
         * 24 × 60 × 60 × 1000 ms, used to turn timestamps into whole day numbers and back.
         */
        public static final long DAY_IN_MILLISECONDS = 86400000;
        /**
         * Day number of the cursor's first row. Each section key is a day number relative to it,
         * so the first day's key is 0 and other days can have negative or positive keys.
         */
        private long firstDay = 0;

        // Blutzucker EinstellunGEN
        private boolean isUserPrefMgDl;
        /**
         * Target range bounds in the user's preferred unit, read from preferences. A bound that
         * fails to parse becomes 0.
         */
        private float blutzuckerZielbereichBis;
        private float blutzuckerZielbereichVon;
        private float blutzuckerErweiterterZielbereichBis;
        private float blutzuckerErweiterterZielbereichVon;
        private int einheitMgDl;
        private int einheitMmolL;

        /**
         * The target range is read before the day index is built, so getView can colour flags from
         * the first draw.
         */
        public LogEntryAdapter(Context context, Cursor cursor) {
            super(context, R.layout.log_entry_listitem, cursor, new String[]{"_id"},
                    new int[]{R.id.txt_date});

            initBlutzuckerEinstellungen();

            buildGroups();
        }

        /**
         * The extended bounds are derived from the target range rather than stored. For example, a
         * range of 80 to 140 gives extended bounds of 40 and 210.
         */
        private void initBlutzuckerEinstellungen() {
            einheitMgDl = DBConst.getMgDlEinheit(LogEntryListActivity.this);
            einheitMmolL = DBConst.getMmolLEinheit(LogEntryListActivity.this);
            // Nutzer-Einstellungen
            String prefBlutzuckerEinheit = PreferenceManager.getDefaultSharedPreferences(LogEntryListActivity.this).getString(LogEntryListActivity.this.getString(R.string.prefkey_blutzucker_einheit), null);
            // Integer.parseInt throws on a null string, so this line depends on the preference
            // default stored in onCreate.
            isUserPrefMgDl = Integer.parseInt(prefBlutzuckerEinheit) == DBConst.getMgDlEinheit(LogEntryListActivity.this);
            // Nutzer-Einstellungen
            try {
                blutzuckerZielbereichVon = Util.FORMAT_DECIMAL_HELPER.parse(PreferenceManager.getDefaultSharedPreferences(LogEntryListActivity.this).getString(LogEntryListActivity.this.getString(R.string.prefkey_blutzucker_zielbereich_von), "0")).floatValue();
            } catch (ParseException e) {
                blutzuckerZielbereichVon = 0;
                Log.e(LOG_TAG, "", e);
            }
            try {
                blutzuckerZielbereichBis = Util.FORMAT_DECIMAL_HELPER.parse(PreferenceManager.getDefaultSharedPreferences(LogEntryListActivity.this).getString(LogEntryListActivity.this.getString(R.string.prefkey_blutzucker_zielbereich_bis), "0")).floatValue();
            } catch (ParseException e) {
                blutzuckerZielbereichBis = 0;
                Log.e(LOG_TAG, "", e);
            }

            // setzte die erweiterten Bereiche. Die Werte sollten nicht in den Einstellungen gepflegt werden.
            // 1. blutzuckerErweiterterZielbereichVon
            blutzuckerErweiterterZielbereichVon = (float) (0.5 * blutzuckerZielbereichVon);
            // 2. blutzuckerErweiterterZielbereichBis
            blutzuckerErweiterterZielbereichBis = (float) (1.5 * blutzuckerZielbereichBis);
        }

        /**
         * Returns the corrected effective position. The effective position ignores the section offset.
         *
         * @param position
         */
        public int getEffectivePosition(int position) {
            // Subtracts the headers of earlier sections and the section's own header. With 3 rows
            // on the first day and 2 on the next, list position 5 is in the second section, which
            // has 1 earlier header, so 5 - 1 - 1 = cursor index 3. For a header position it gives
            // the index just before the section's first row, which is -1 for the first header.
            return position - sectionOffsets.get(getSectionForPosition(position)) - 1;
        }

        /**
         * Reuses convertView through ViewHolder. Headers show the day's date; data rows show the
         * time, the summary, up to four icons, a blood sugar flag and a divider. Every per-row
         * value is set on each call, because a recycled view still holds the previous row's
         * values.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int viewType = getItemViewType(position);

            // ViewHolder
            ViewHolder viewHolder;

            if (convertView == null) {
                LayoutInflater layoutInflater = getLayoutInflater();
                convertView = layoutInflater.inflate(R.layout.log_entry_listitem, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.viewItem = convertView.findViewById(R.id.list_item);
                viewHolder.viewHeader = convertView.findViewById(R.id.list_header);
                viewHolder.viewDatum = (TextView) convertView.findViewById(R.id.txt_date);
                viewHolder.viewUhrzeit = (TextView) convertView.findViewById(R.id.txt_time);
                viewHolder.viewMaxPrioInfo = (TextView) convertView.findViewById(R.id.txt_max_prio_info);
                viewHolder.viewImg0 = (ImageView) convertView.findViewById(R.id.img0);
                viewHolder.viewImg1 = (ImageView) convertView.findViewById(R.id.img1);
                viewHolder.viewImg2 = (ImageView) convertView.findViewById(R.id.img2);
                viewHolder.viewImg3 = (ImageView) convertView.findViewById(R.id.img3);
                viewHolder.viewDivider = convertView.findViewById(R.id.divider);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.setType(viewType);

            if (viewType == TYPE_HEADER) {
                int sectionIndex = getSectionForPosition(position);
                // Rebuilds a timestamp from the same day count that buildGroups derived, so the
                // header shows its section's day.
                long currentDate = (firstDay + sectionIndex) * DAY_IN_MILLISECONDS;
                viewHolder.viewDatum.setText(Util.getInstance().getFormatterDate(LogEntryListActivity.this).format(new Date(currentDate)));
            } else {
                Cursor currentItem = (Cursor) getItem(getEffectivePosition(position));
                Prio prio = getMaxPrioInfo(currentItem);
                viewHolder.viewUhrzeit.setText(currentItem.getString(currentItem.getColumnIndex("uhrzeit")));
                viewHolder.viewMaxPrioInfo.setText(prio.info);
                // Only the first four icons in priority order are shown. Empty slots get a
                // transparent background so a recycled view loses its old icons.
                viewHolder.viewImg0.setBackgroundResource(prio.listIcons.size() > 0 ? prio.listIcons.get(0) : android.R.color.transparent);
                viewHolder.viewImg1.setBackgroundResource(prio.listIcons.size() > 1 ? prio.listIcons.get(1) : android.R.color.transparent);
                viewHolder.viewImg2.setBackgroundResource(prio.listIcons.size() > 2 ? prio.listIcons.get(2) : android.R.color.transparent);
                viewHolder.viewImg3.setBackgroundResource(prio.listIcons.size() > 3 ? prio.listIcons.get(3) : android.R.color.transparent);

                if (!currentItem.isNull(currentItem.getColumnIndex("blutzucker_wert"))) {
                    float blutzucker = currentItem.getFloat(currentItem.getColumnIndex("blutzucker_wert"));
                    int blutzuckerEinheitDatensatz = currentItem.getInt(currentItem.getColumnIndex("blutzucker_einheit"));
                    // Unterscheide: Einstellungen mg/dl
                    float bz;
                    // The stored value is converted to the user's unit first, because the
                    // thresholds are in that unit.
                    if (isUserPrefMgDl) {
                        if (blutzuckerEinheitDatensatz == einheitMgDl) {
                            bz = blutzucker;
                        } else {
                            bz = Util.getInstance().convertMmollToMgdl(blutzucker);
                        }
                    } else {
                        if (blutzuckerEinheitDatensatz == einheitMgDl) {
                            bz = Util.getInstance().convertMgdlToMmoll(blutzucker);
                        } else {
                            bz = blutzucker;
                        }
                    }
                    // Bands are checked from low to high with a strict less-than: red below half
                    // the lower bound, orange below the lower bound, green below the upper bound,
                    // yellow below 1.5 × the upper bound, purple otherwise. With a range of 80 to
                    // 140 mg/dl: 35 is red, 60 orange, 80 green, 140 yellow and 250 purple.
                    if (bz < blutzuckerErweiterterZielbereichVon) {
                        viewHolder.viewUhrzeit.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.flag_red, 0);
                    } else {
                        if (bz < blutzuckerZielbereichVon) {
                            viewHolder.viewUhrzeit.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.flag_orange, 0);
                        } else {
                            if (bz < blutzuckerZielbereichBis) {
                                viewHolder.viewUhrzeit.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.flag_green, 0);
                            } else {
                                if (bz < blutzuckerErweiterterZielbereichBis) {
                                    viewHolder.viewUhrzeit.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.flag_yellow, 0);
                                } else {
                                    viewHolder.viewUhrzeit.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.flag_purple, 0);
                                }
                            }
                        }
                    }
                } else {
                    // Removes a flag left by a recycled view when the entry has no blood sugar
                    // value.
                    viewHolder.viewUhrzeit.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                // Divider
                boolean showDivider = false;
                // A divider appears only between two data rows, so never before a header or after
                // the last row. For the last position, getItemViewType(position + 1) still returns
                // TYPE_NORMAL, and the count check then turns the divider off.
                if (getItemViewType(position + 1) == TYPE_NORMAL && position + 1 < getCount()) {
                    showDivider = true;
                }
                viewHolder.viewDivider.setVisibility(showDivider ? View.VISIBLE : View.GONE);
            }

            return convertView;
        }

        @Override
        public int getCount() {
            // Adds one header row per distinct day to the cursor's row count; for example, 5 rows
            // over 2 days give 7.
            return super.getCount() + sectionItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            int type = TYPE_NORMAL;
            // A position is a header exactly when it equals the header position of the section
            // that contains it.
            int sectionPosition = getPositionForSection(getSectionForPosition(position));
            if (position == sectionPosition) {
                type = TYPE_HEADER;
            }
            return type;
        }

        /**
         * Rereads the target range and rebuilds the day index before the list is told to redraw,
         * so both match the current data.
         */
        @Override
        public void notifyDataSetChanged() {
            initBlutzuckerEinstellungen();

            buildGroups();
            super.notifyDataSetChanged();
        }

        /**
         * The base class installs the new cursor and closes the old one; the day index is then
         * rebuilt because the new rows change the positions and sections.
         */
        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);

            buildGroups();
        }

        /**
         * Headers are disabled, so they cannot be clicked or selected.
         */
        @Override
        public boolean isEnabled(int position) {
            return super.isEnabled(position) && getItemViewType(position) == TYPE_NORMAL;
        }

        /**
         * build index of headers for <b>each</b> unique day found, respective offset
         */
        private void buildGroups() {
            // Walks the cursor once. Each row's tag becomes a day number (ceil of millis /
            // DAY_IN_MILLISECONDS) and a section key (that day minus firstDay). The first row with
            // a new key records the cursor index where its section starts and the number of
            // headers before it. Example: rows on days D, D, D, D-1, D-1 give sections 0 and -1,
            // starting at indexes 0 and 3 with 0 and 1 earlier headers, so the headers sit at list
            // positions 0 and 4. A day seen again later gets no new header, so the rows of each
            // day must be adjacent. A parse error is logged and keeps only the sections found
            // before it.
            try {
                sectionOffsets = new TreeMap<Integer, Integer>();
                sectionItems = new TreeMap<Integer, Integer>();
                usedSections = new ArrayList<Integer>();
                if (getCursor().getCount() > 0) {
                    getCursor().moveToFirst();
                    int i = 0;
                    Date date = Util.FORMAT_ISO8601_TAG.parse(getCursor().getString(getCursor().getColumnIndex("tag")));
                    firstDay = (long) Math.ceil(date.getTime() / (double) DAY_IN_MILLISECONDS);

                    do {
                        Date d = Util.FORMAT_ISO8601_TAG.parse(getCursor().getString(getCursor().getColumnIndex("tag")));
                        long currentDay = (long) Math.ceil(d.getTime() / (double) DAY_IN_MILLISECONDS);

                        int currentSection = (int) (currentDay - firstDay);
                        if (!sectionOffsets.containsKey(currentSection)) {
                            sectionOffsets.put(currentSection, sectionItems.size());
                            sectionItems.put(currentSection, i);
                            usedSections.add(currentSection);
                        }
                        ++i;
                    } while (getCursor().moveToNext());
                }
            } catch (ParseException pe) {
                Log.e(LOG_TAG, "", pe);
            }
        }

        /**
         * Returns null; positions are resolved only through getPositionForSection and
         * getSectionForPosition.
         */
        @Override
        public Object[] getSections() {
            return null;
        }

        /**
         * Header position = cursor index of the section's first row + number of headers before it.
         * The key must exist in both maps, because a missing key would unbox null.
         */
        @Override
        public int getPositionForSection(int section) {
            int baseOffset = sectionItems.get(section);
            return baseOffset + sectionOffsets.get(section);
        }

        /**
         * Scans the sections in cursor order for the first header that comes after position, and
         * returns the section just before it, or the last section when none follows. In the
         * buildGroups example, position 2 is not before header 0 but is before header 4, so it
         * belongs to section 0. With no sections it returns 0.
         */
        @Override
        public int getSectionForPosition(int position) {
            int index = 0;
            if (!usedSections.isEmpty()) {
                for (index = 0; index < usedSections.size(); index++) {
                    if (position < getPositionForSection(usedSections.get(index))) {
                        break;
                    }
                }
                index = usedSections.get(index - 1);
            }
            return index;
        }

    }

    /**
     * Caches a row's child views in the row's tag, so a recycled row needs no new findViewById
     * calls.
     */
    class ViewHolder {
        private View viewItem;
        private View viewHeader;
        private TextView viewDatum;
        private TextView viewUhrzeit;
        private TextView viewMaxPrioInfo;
        private ImageView viewImg0;
        private ImageView viewImg1;
        private ImageView viewImg2;
        private ImageView viewImg3;
        private View viewDivider;

        /**
         * Shows either the header part or the data part of the shared layout; any other value
         * leaves visibility as it was.
         */
        public void setType(int type) {
            if (type == LogEntryAdapter.TYPE_HEADER) {
                viewHeader.setVisibility(View.VISIBLE);
                viewItem.setVisibility(View.GONE);
            } else if (type == LogEntryAdapter.TYPE_NORMAL) {
                viewHeader.setVisibility(View.GONE);
                viewItem.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Shows the Diabetes Connect dialog.
     */
    class GetDiabetesConnectDeviceConfigTask extends AsyncTask<Void, Void, DeviceConfigResponse> {

        /**
         * Does nothing and returns null; onPostExecute ignores the result.
         */
        @Override
        protected DeviceConfigResponse doInBackground(Void... params) {
            // no device config is requested
            return null;
        }

        @Override
        protected void onPostExecute(DeviceConfigResponse result) {
            // The decision is always true here. It is stored in preferences, and then a
            // non-cancelable dialog is shown whose three buttons go to onClick, so the back key
            // does not close it. Errors while building or showing the dialog are logged and go no
            // further.
            boolean showDiabetesConnect = true;

            Log.d(LOG_TAG, String.format("isShowDiabetesConnect: %b", showDiabetesConnect));

            // write result in preferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LogEntryListActivity.this);
            prefs.edit().putBoolean(getString(R.string.prefkey_is_show_diabetes_connect_in_preferences), showDiabetesConnect).commit();

            // show dialog
            if (showDiabetesConnect) {
                try {
                    LayoutInflater inflater = getLayoutInflater();
                    View view = inflater.inflate(R.layout.alert_dialog_diabetes_connect, null, false);

                    View buttonAppStore = view.findViewById(R.id.btn_app_store);
                    buttonAppStore.setOnClickListener(LogEntryListActivity.this);

                    View buttonRemindMe = view.findViewById(R.id.btn_remind_me);
                    buttonRemindMe.setOnClickListener(LogEntryListActivity.this);

                    View buttonNoThanks = view.findViewById(R.id.btn_no_thanks);
                    buttonNoThanks.setOnClickListener(LogEntryListActivity.this);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setView(view).setCancelable(false).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.alert_dialog_title_info);
                    alertDialogDiabetesConnect = builder.create();

                    alertDialogDiabetesConnect.show();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "", e);
                }
            }
        }
    }

    /**
     * Loads the next block of log entries.
     */
    class FetchLogEntriesTask extends AsyncTask<Void, Void, Cursor> {

        /**
         * Runs on the main thread during execute(), before any later onScroll call, so onScroll
         * cannot start a second task.
         */
        @Override
        protected void onPreExecute() {
            isLoadingMore = true;
            viewProgressIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            // loadMore raises itemsToFetch here on the worker thread; onPostExecute reads the new
            // value afterwards.
            return loadMore();
        }

        @Override
        protected void onPostExecute(Cursor result) {
            Log.d(LOG_TAG, String.format("result.getCount(): %d, itemsToFetch: %d", result.getCount(), itemsToFetch));

            // Fewer rows than the limit means the data is used up. For example, a limit of 75 with
            // 62 rows returned sets isEndOfList, and onScroll stops loading.
            isEndOfList = result.getCount() < itemsToFetch;

            // changeCursor closes the previous cursor and rebuilds the day index for the new rows.
            adapter.changeCursor(result);
            isLoadingMore = false;

            viewProgressIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Result of getMaxPrioInfo: drawable ids in priority order, and the summary text, which is
     * null when no field supplied one.
     */
    private class Prio {
        private final List<Integer> listIcons = new ArrayList<Integer>();
        private String info;
    }

}
