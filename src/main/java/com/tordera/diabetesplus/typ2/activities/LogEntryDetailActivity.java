/*
 * Shows one diary entry as a list with one row per measurement type, and each row opens its own
 * input dialog. When the screen opens without an id, it first inserts an empty entry row, so every
 * dialog writes straight to the content provider and nothing is held back for a later save. All
 * rows read the same cursor on the ViewLogEntryList view. After each write, afterLogEntryChanged
 * re-queries that cursor and redraws the list, so rows only show what the provider returns. Save
 * and cancel buttons appear only while adding: save merely checks that some measurement exists,
 * and cancel removes the inserted entry.
 */
package com.tordera.diabetesplus.typ2.activities;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.tordera.diabetesplus.typ2.AlertDialogFactory;
import com.tordera.diabetesplus.typ2.R;
import com.tordera.diabetesplus.typ2.Util;
import com.tordera.diabetesplus.typ2.provider.Blutdruck;
import com.tordera.diabetesplus.typ2.provider.Blutzucker;
import com.tordera.diabetesplus.typ2.provider.DBConst;
import com.tordera.diabetesplus.typ2.provider.Gewicht;
import com.tordera.diabetesplus.typ2.provider.InsulinWert;
import com.tordera.diabetesplus.typ2.provider.Kennzeichnung;
import com.tordera.diabetesplus.typ2.provider.LogEntry;
import com.tordera.diabetesplus.typ2.provider.Mahlzeit;
import com.tordera.diabetesplus.typ2.provider.Medikament;
import com.tordera.diabetesplus.typ2.provider.MedikamentEinnahme;
import com.tordera.diabetesplus.typ2.provider.Puls;
import com.tordera.diabetesplus.typ2.provider.Sportart;
import com.tordera.diabetesplus.typ2.provider.Sporteinheit;
import com.tordera.diabetesplus.typ2.provider.ViewLogEntryList;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Deprecation warnings are suppressed because the class calls Cursor.requery,
 * TimePicker.getCurrentHour/getCurrentMinute and AlertDialog.setInverseBackgroundForced. The
 * activity is its own click listener for the save, cancel and date/time buttons, and onClick tells
 * them apart by view id.
 */
@SuppressWarnings("deprecation")
public class LogEntryDetailActivity extends SherlockListActivity implements View.OnClickListener {

    /**
     * Chosen once in onCreate. NEW shows the save/cancel bar and blocks the back key. EDIT hides
     * the bar and lets back leave the screen, deleting the entry if it holds no measurement.
     */
    private enum Mode {
        NEW, EDIT
    }

    /**
     * Handle des LogEntry-Datensatzes, aus dem die Daten gefuellt werden.
     */
    private Cursor cursorLogEntry;

    /**
     * Id used for the cursor query in onCreate and written to the saved state. After onCreate,
     * every other method takes the id from the cursor row through getLogEntryId, not from this
     * field.
     */
    private long logEntryId;

    /**
     * Taken from the runtime class name and used as the tag for every Log call here, including
     * those made from the inner classes.
     */
    private final String LOG_TAG = getClass().getSimpleName();

    /**
     * Filled once by initMesswertItems and handed to the adapter unchanged. List index and adapter
     * position therefore match, and onContextItemSelected relies on this when it indexes the list
     * directly.
     */
    private List<IMesswertListItem> listMesswertListItems;

    /**
     * Adapter over listMesswertListItems. afterLogEntryChanged calls its notifyDataSetChanged so
     * every visible row re-runs init against the re-queried cursor.
     */
    private MesswertAdapter adapter;

    /**
     * Fixed for the life of the activity; read by onCreate, onKeyDown and nothing else.
     */
    private Mode mode;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps below are ordered: mode and id first, then the cursor query, and only then the
        // date button and list rows, which read that cursor.
        super.onCreate(savedInstanceState);

        // The layout must be set before findViewById and getListView are used further down.
        setContentView(R.layout.log_entry_details_activity);

        /*
         * Modus bestimmen
         */
        boolean hasId;
        // getExtras returns null when the starting intent carries no extras at all; that case
        // counts as adding a new entry.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            hasId = false;
        } else {
            // Only the presence of the key decides the mode; its value is read further down in the
            // EDIT branch.
            hasId = extras.containsKey(getString(R.string.extras_key_logentry_id));
        }

        getSupportActionBar().setTitle(R.string.app_name_actionbar);
        // The subtitle uses the same test as the mode, so it reads "edit" exactly when mode
        // becomes EDIT.
        getSupportActionBar().setSubtitle(hasId ? R.string.eintrag_bearbeiten
                : R.string.eintrag_hinzufuegen);

        // The list must exist before initMesswertItems appends to it and before the adapter is
        // built on it.
        listMesswertListItems = new ArrayList<IMesswertListItem>();

        // An id in the extras always wins over a saved state, so a recreated edit screen simply
        // reopens the passed entry.
        if (hasId) {
            mode = Mode.EDIT;
            /*
             * Id des bestehenden Eintrags uebernehmen
             */
            logEntryId = extras.getLong(getString(R.string.extras_key_logentry_id));
        } else if (savedInstanceState != null) {
            // No id in the extras but a saved state: the screen is still in the adding flow, so
            // the save/cancel bar stays visible.
            mode = Mode.NEW;
            // Recreated while adding: the entry inserted when the screen first opened is kept.
            logEntryId = savedInstanceState.getLong(getString(R.string.extras_key_logentry_id));
        } else {
            // First start of an add: a row is inserted right away so the dialogs have an entry to
            // attach their values to.
            mode = Mode.NEW;
            /*
             * neuen Datensatz anlegen
             */
            ContentValues cv = new ContentValues();
            // Only the date column is written, formatted with Util.FORMAT_ISO8601.
            // updateDateButton and showDateTimeDialog parse the same formatter, so the stored text
            // reads back as a date.
            cv.put("datum", Util.FORMAT_ISO8601.format(System.currentTimeMillis()));
            // The insert returns the URI of the new row.
            Uri uri = getContentResolver().insert(LogEntry.CONTENT_URI, cv);
            // The new id is the last path segment of that URI, so a URI ending in "/17" gives 17.
            // Integer.parseInt throws if the segment is not an integer.
            logEntryId = Integer.parseInt(uri.getLastPathSegment());

            /*
             * Aenderung bekanntgeben, damit der neue, leere Log Entry gelistet
             * wird.
             */
            getContentResolver().notifyChange(ViewLogEntryList.CONTENT_URI, null);
        }
        // Queries the joined list view rather than the entry table, because the rows need joined
        // columns such as blutzucker_wert, bolus_insulin_name or tag_plus_uhrzeit, which only the
        // view offers.
        cursorLogEntry = getContentResolver().query(ViewLogEntryList.CONTENT_URI, null,
                String.format("%s = ?", "_id"),
                new String[]{ Long.toString(logEntryId) }, null);
        // Positions the cursor on its single row. Every later read of cursorLogEntry, including
        // getLogEntryId, assumes this position, and afterLogEntryChanged restores it after each
        // requery.
        cursorLogEntry.moveToFirst();

        /*
         * Bottom Bar nur bei neuem Eintrag einblenden
         */
        Button btnSichern = (Button) findViewById(R.id.btn_sichern);
        // Both buttons are looked up in both modes because EDIT has to hide them explicitly.
        Button btnAbbrechen = (Button) findViewById(R.id.btn_abbrechen);
        // Listeners are set only in NEW mode. In EDIT the buttons are gone, so onClick never sees
        // their ids then.
        if (mode == Mode.NEW) {
            btnSichern.setOnClickListener(this);
            btnSichern.setVisibility(View.VISIBLE);

            btnAbbrechen.setOnClickListener(this);
            btnAbbrechen.setVisibility(View.VISIBLE);
        } else {
            // In EDIT mode each dialog has already written its value, so there is nothing left to
            // confirm or discard.
            btnSichern.setVisibility(View.GONE);
            btnAbbrechen.setVisibility(View.GONE);
        }

        /*
         * Datum/Uhrzeit
         */
        findViewById(R.id.btn_date_time).setOnClickListener(this);
        // Runs only after moveToFirst, because it reads tag_plus_uhrzeit from the current cursor
        // row.
        updateDateButton();

        /*
         * Adapter setzen
         */
        initMesswertItems();
        // initMesswertItems reads the positioned cursor and the preferences, so it must come after
        // the query and before the adapter takes the list.
        adapter = new MesswertAdapter(listMesswertListItems);
        getListView().setAdapter(adapter);

        /*
         * jetzt Context Menu initialisieren
         */
        registerForContextMenu(getListView());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        // Only delegates; nothing is refreshed here, so data changed elsewhere shows up only after
        // the next afterLogEntryChanged.
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the id so a recreated adding screen reuses the entry it already inserted, through
        // the savedInstanceState branch of onCreate, instead of inserting a second one.
        outState.putLong(getString(R.string.extras_key_logentry_id), logEntryId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The null check covers destruction before onCreate reached the query.
        if (cursorLogEntry != null) {
            cursorLogEntry.close();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        Log.d(LOG_TAG, String.format("position: %d", position));

        // Clicks go straight to the row object; each row decides in onEditValue which dialog to
        // open and with what prefill.
        IMesswertListItem item = adapter.getItem(position);
        item.onEditValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is built per long-pressed row, so the header shows that row's label.
        super.onCreateContextMenu(menu, v, menuInfo);

        // The cast holds because the menu is registered on the ListView, whose menu info is an
        // AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        IMesswertListItem item = adapter.getItem(info.position);

        menu.setHeaderTitle(item.getLabel());

        // Rows without a value get only the header and no remove option, so remove_item can only
        // be chosen for a row whose hasValue was true when the menu opened.
        if (item.hasValue()) {
            /*
             * Optionen
             */
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.messwert_list, menu);
        } else {
            Log.d(LOG_TAG, String.format("no menu to show"));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position stored when the menu was created is reused here to find the row.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case R.id.remove_item:
                Log.d(LOG_TAG, String.format("info.position: %d", info.position));
                // Indexes the backing list directly; this gives the same object as adapter.getItem
                // because the adapter wraps this list.
                IMesswertListItem mli = listMesswertListItems.get(info.position);
                mli.onRemoveValue();

                return true;
        }

        // Returning false leaves other menu ids to the default handling.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key gets special handling; every other key goes straight to the superclass
        // at the end.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While adding, back is swallowed so the entry can only be left through save, which
            // checks it, or cancel, which deletes it.
            if (mode == Mode.NEW) {
                /*
                 * neuer Eintrag: Bei Klick auf Zurueck nur eine Meldung, dass
                 * Sichern oder Abbrechen zu nutzen ist.
                 */
                Toast.makeText(this, R.string.sichern_abbrechen_nutzen, Toast.LENGTH_SHORT).show();
                // Returning true consumes the event, so the superclass never finishes the activity
                // here.
                return true;
            }

            /*
             * bestehenden Eintrag editieren: falls keine Messwerte in dem Log
             * Entry stehen, wird er entfernt
             */
            if (!checkMesswerte()) {
                LogEntry.removeLogEntry(getLogEntryId(), getContentResolver());
            }
        }

        // In EDIT mode back always reaches the superclass, which handles it after the optional
        // deletion.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        // Dispatch by view id. The save and cancel ids only arrive in NEW mode, since onCreate
        // sets their listeners only then.
        switch (v.getId()) {
            case R.id.btn_sichern:
                // Save writes nothing itself, because each dialog has already stored its value; it
                // only checks and leaves.
                if (checkMesswerte()) {
                    /*
                     * Log Entry valide: sichern, zurueck zur Liste
                     */
                    finish();
                } else {
                    /*
                     * Log Entry ungueltig: kein Messwert vorhanden
                     */
                    AlertDialogFactory.getInstance().showError(
                            getString(R.string.kein_messwert_vorhanden), this);
                }
                break;

            case R.id.btn_abbrechen:
                // Cancel deletes the entry inserted in onCreate, whatever dialogs have stored in
                // the meantime, and then finishes.
                LogEntry.removeLogEntry(getLogEntryId(), getContentResolver());
                finish();
                break;

            case R.id.btn_date_time:
                // The date button works in both modes.
                showDateTimeDialog();
                break;
        }
    }

    /**
     * Prueft, ob dem Log Entry Messwerte zugeordnet sind. Kennzeichnungen
     * zaehlen dabei nicht als Messwert.
     * 
     * @return <code>true</code>: es sind Messwerte beim Log Entry vorhanden
     */
    private boolean checkMesswerte() {
        // Walks the rows in list order and stops at the first row that counts. Example: only
        // labels and a note set gives true through the note row; only labels set gives false.
        for (IMesswertListItem mli : listMesswertListItems) {
            // Labels are skipped even when set, so they alone never make an entry valid.
            if (mli instanceof MesswertListItem_Kennzeichnungen) {
                continue;
            }
            // Each row answers from its own source: most check a foreign key or column on the
            // cursor, while medication rows run a query.
            if (mli.hasValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Messwerte initialisieren.
     */
    private void initMesswertItems() {
        // Builds the rows in a fixed order: blood sugar first, then the optional insulin rows,
        // meal, optional sport, one row per medication, the optional blood pressure, pulse and
        // weight rows, and finally labels and note.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Blood sugar is added unconditionally, with no preference check.
        listMesswertListItems.add(new MesswertListItem_Blutzucker());

        // A stored insulin value keeps its row visible even after the insulin setting is turned
        // off, so existing data can still be seen and removed.
        boolean hasBolus = !cursorLogEntry.isNull(cursorLogEntry
                .getColumnIndex("fk_bolus_insulin_wert"));
        boolean hasBasal = !cursorLogEntry.isNull(cursorLogEntry
                .getColumnIndex("fk_basal_insulin_wert"));
        // Defaults to false when the setting was never stored.
        boolean insulinVerwenden = prefs.getBoolean(getString(R.string.prefkey_insulin_verwenden),
                false);
        if (insulinVerwenden || hasBolus) {
            String prefName_bolusInsulin = prefs.getString(
                    getString(R.string.prefkey_bolus_insulin), null);
            // The insulin name preference must be non-empty as well. Example: setting off, stored
            // bolus value present, empty name, so no bolus row is added.
            if (!TextUtils.isEmpty(prefName_bolusInsulin)) {
                // The argument true builds the bolus row.
                listMesswertListItems.add(new MesswertListItem_InsulinWert(true));
            }
        }
        if (insulinVerwenden || hasBasal) {
            String prefName_basalInsulin = prefs.getString(
                    getString(R.string.prefkey_basal_insulin), null);
            if (!TextUtils.isEmpty(prefName_basalInsulin)) {
                // The argument false builds the basal row.
                listMesswertListItems.add(new MesswertListItem_InsulinWert(false));
            }
        }

        listMesswertListItems.add(new MesswertListItem_Mahlzeit());
        // This query only tests whether at least one active sport exists; the sport dialog runs
        // its own query for the choices.
        Cursor c = getContentResolver().query(Sportart.CONTENT_URI, null,
                String.format("%s = ?", "active"), new String[]{ Integer.toString(1) },
                null);
        boolean hasSportarten = c.moveToFirst();
        // Without any active sport there is no sport row at all, since its dialog would have
        // nothing to pick.
        if (hasSportarten) {
            listMesswertListItems.add(new MesswertListItem_Sport());
        }
        // Closed right after the check, because only moveToFirst's result is used.
        c.close();
        // One medication row per active, not deleted medication, ordered by name. Each row keeps
        // id, name and intake unit fixed from this moment.
        Cursor cursorMedikamente = getContentResolver().query(Medikament.CONTENT_URI, null,
                String.format("%s = ? AND %s = ?", "active", "deleted"),
                new String[]{ Integer.toString(1), Integer.toString(0) }, "name");
        // moveToNext on a fresh cursor starts at the first row, so no moveToFirst is needed, and
        // an empty result adds no rows.
        while (cursorMedikamente.moveToNext()) {
            int idxId = cursorMedikamente.getColumnIndex("_id");
            int idxName = cursorMedikamente.getColumnIndex("name");
            int idxEinheit = cursorMedikamente.getColumnIndex("einheit_einnahme");

            listMesswertListItems.add(new MesswertListItem_OAD(cursorMedikamente.getLong(idxId),
                    cursorMedikamente.getString(idxName), cursorMedikamente.getString(idxEinheit)));
        }
        cursorMedikamente.close();

        // Blood pressure, pulse and weight follow the same rule: the row appears if the entry
        // already holds a value or the matching setting is on.
        boolean hasBlutdruck = !cursorLogEntry.isNull(cursorLogEntry
                .getColumnIndex("fk_blutdruck"));
        boolean blutdruckVerwalten = prefs.getBoolean(
                getString(R.string.prefkey_blutdruck_verwalten), false);
        if (hasBlutdruck || blutdruckVerwalten) {
            listMesswertListItems.add(new MesswertListItem_Blutdruck());
        }

        boolean hasPuls = !cursorLogEntry.isNull(cursorLogEntry
                .getColumnIndex("fk_puls"));
        boolean pulsVerwalten = prefs.getBoolean(getString(R.string.prefkey_puls_verwalten), false);
        if (hasPuls || pulsVerwalten) {
            listMesswertListItems.add(new MesswertListItem_Puls());
        }

        boolean hasGewicht = !cursorLogEntry.isNull(cursorLogEntry
                .getColumnIndex("fk_gewicht"));
        boolean gewichtVerwalten = prefs.getBoolean(
                getString(R.string.prefkey_gewicht_verwalten), false);
        if (hasGewicht || gewichtVerwalten) {
            listMesswertListItems.add(new MesswertListItem_Gewicht());
        }

        // Labels and note are always the last two rows.
        listMesswertListItems.add(new MesswertListItem_Kennzeichnungen());
        listMesswertListItems.add(new MesswertListItem_Notiz());
    }

    /**
     * Aenderung bekanntgeben, Cursor neu laden und Liste aktualisieren.
     */
    private void afterLogEntryChanged() {
        // Notifies observers of the list view so other screens showing entries reload.
        getContentResolver().notifyChange(ViewLogEntryList.CONTENT_URI, null);

        // requery reruns the original query and leaves the cursor before its first row, so
        // moveToFirst must follow or every cursor read in the rows would fail.
        cursorLogEntry.requery();
        cursorLogEntry.moveToFirst();

        // Redraws the list so each visible row runs init again against the refreshed cursor row.
        adapter.notifyDataSetChanged();
    }

    /**
     * Datum/Uhrzeit des Log Entry im Button anzeigen.
     */
    private void updateDateButton() {
        // Needs the cursor on its row; a date that cannot be parsed is logged and the button keeps
        // its previous text.
        try {
            // tag_plus_uhrzeit comes from the view and is parsed with the same formatter used to
            // write datum.
            Date date = Util.FORMAT_ISO8601.parse(cursorLogEntry.getString(cursorLogEntry
                    .getColumnIndex("tag_plus_uhrzeit")));

            Button btn = (Button) findViewById(R.id.btn_date_time);
            // The date is shown with the formatter returned by Util for this context.
            btn.setText(String.format("Datum: %s", Util.getInstance().getFormatterDateTime(this)
                    .format(date)));
        } catch (ParseException e) {
            Log.e(LOG_TAG, "", e);
        }
    }

    /**
     * Opens a date and time picker prefilled from the entry; OK writes the picked moment back to
     * the entry's date column.
     */
    private void showDateTimeDialog() {
        // Create custom dialog object
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.datum));
        // The dialog can only be closed through OK or cancel, not by tapping outside it or by
        // back.
        builder.setCancelable(false);
        builder.setIcon(android.R.drawable.ic_menu_month);

        // Inflated without a parent because the builder attaches the view.
        View view = getLayoutInflater().inflate(R.layout.date_time_picker, null);
        builder.setView(view);

        // cal stays null if the column is missing or the stored text cannot be parsed; the pickers
        // then keep their default values.
        Calendar cal = null;
        if (cursorLogEntry != null
                && cursorLogEntry.getColumnIndex("tag_plus_uhrzeit") != -1) {
            try {
                Date date = Util.FORMAT_ISO8601.parse(cursorLogEntry.getString(cursorLogEntry
                        .getColumnIndex("tag_plus_uhrzeit")));
                cal = Calendar.getInstance();
                cal.setTime(date);
            } catch (ParseException e) {
                Log.e(LOG_TAG, "", e);
            }
        }

        final TimePicker timePicker = (TimePicker) view.findViewById(R.id.time_picker);
        // Forces 24-hour input whatever the device setting is.
        timePicker.setIs24HourView(true);
        final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);
        // Util handles the calendar view of the date picker here.
        Util.getInstance().disableCalendarViewShown(datePicker);
        if (cal != null) {
            // Calendar months run from 0 to 11, and DatePicker takes the same range, so the month
            // passes through unchanged.
            datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH), null);
            timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
        }

        // Set up the buttons
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // clear() first, so seconds and milliseconds are zero. Example: picking 5 March at
                // 14:30 stores 14:30:00.000 in the local time zone.
                Calendar cal = Calendar.getInstance();
                cal.clear();
                cal.set(Calendar.YEAR, datePicker.getYear());
                cal.set(Calendar.MONTH, datePicker.getMonth());
                cal.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                // HOUR_OF_DAY takes 0 to 23, matching the picker in 24-hour mode.
                cal.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                cal.set(Calendar.MINUTE, timePicker.getCurrentMinute());

                ContentValues cv = new ContentValues();
                // Written to the entry table's datum column; the view's tag_plus_uhrzeit shows the
                // new value only after the requery below.
                cv.put("datum", Util.FORMAT_ISO8601.format(cal.getTime()));
                getContentResolver().update(LogEntry.CONTENT_URI, cv,
                        String.format("%s = ?", "_id"),
                        new String[]{ Long.toString(getLogEntryId()) });
                // This does the notify and reload part of afterLogEntryChanged, but instead of
                // redrawing the whole list it updates only the date button.
                getContentResolver().notifyChange(ViewLogEntryList.CONTENT_URI, null);

                // Same order as afterLogEntryChanged: requery, then moveToFirst before any read.
                cursorLogEntry.requery();
                cursorLogEntry.moveToFirst();

                updateDateButton();
            }
        });

        // A null listener just closes the dialog without writing anything.
        builder.setNegativeButton(android.R.string.cancel, null);

        final AlertDialog alert = builder.create();
        alert.setInverseBackgroundForced(true);
        alert.show();
    }

    /**
     * Reads _id from the cursor's current row, so the cursor must sit on its row; each requery in
     * this class is followed by moveToFirst for this reason.
     */
    private long getLogEntryId() {
        return cursorLogEntry.getLong(cursorLogEntry.getColumnIndex("_id"));
    }

    /**
     * List adapter for the measurement rows. All rows share one layout, and each row object fills
     * it through init.
     */
    private class MesswertAdapter extends ArrayAdapter<IMesswertListItem> {

        public MesswertAdapter(List<IMesswertListItem> objects) {
            // The layout resource passed here is the one getView inflates; the superclass keeps
            // the given list as its data.
            super(LogEntryDetailActivity.this, R.layout.messwert_listitem, objects);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // A new row view is inflated and its children are looked up once; recycled views reuse
            // the holder kept in their tag.
            if (convertView == null) {
                // Inflated against the parent but not attached, so the layout params of the list
                // apply.
                convertView = getLayoutInflater().inflate(R.layout.messwert_listitem, parent,
                        false);

                viewHolder = new ViewHolder();
                viewHolder.viewLabel = (TextView) convertView.findViewById(R.id.txt_label);
                viewHolder.viewImage = (ImageView) convertView.findViewById(R.id.img);

                viewHolder.viewKennzeichnungen = (ViewGroup) convertView
                        .findViewById(R.id.kennzeichnungen);
                viewHolder.imgKennzeichnung0 = (ImageView) convertView
                        .findViewById(R.id.kennzeichnung0);
                viewHolder.imgKennzeichnung1 = (ImageView) convertView
                        .findViewById(R.id.kennzeichnung1);
                viewHolder.imgKennzeichnung2 = (ImageView) convertView
                        .findViewById(R.id.kennzeichnung2);
                viewHolder.imgKennzeichnung3 = (ImageView) convertView
                        .findViewById(R.id.kennzeichnung3);
                viewHolder.imgKennzeichnung4 = (ImageView) convertView
                        .findViewById(R.id.kennzeichnung4);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Resets visibility on every bind, because the label row hides the label and shows its
            // icon strip. Without this reset, a recycled view could keep that state for another
            // row.
            viewHolder.viewKennzeichnungen.setVisibility(View.GONE);
            viewHolder.viewLabel.setVisibility(View.VISIBLE);

            /*
             * jetzt eigentliche Werte einsetzen
             */
            IMesswertListItem mli = getItem(position);
            // The row object fills the icon and text from the shared cursor.
            mli.init(viewHolder);

            return convertView;
        }
    }

    /**
     * Holds one row's child views. The private fields are still reachable from the row classes,
     * because all of them are nested in this activity. The five icon slots match the five branches
     * of the label row's init.
     */
    class ViewHolder {
        private ImageView viewImage;
        private TextView viewLabel;

        private ViewGroup viewKennzeichnungen;
        private ImageView imgKennzeichnung0;
        private ImageView imgKennzeichnung1;
        private ImageView imgKennzeichnung2;
        private ImageView imgKennzeichnung3;
        private ImageView imgKennzeichnung4;
    }

    /**
     * Contract for one row. Every implementation reads the shared cursorLogEntry, and every method
     * that writes ends by calling afterLogEntryChanged.
     */
    interface IMesswertListItem {

        /**
         * Rufe auf, falls der Messwert im Listitem angeklickt wurde.
         */
        public void onEditValue();

        /**
         * Rufe auf, um den aktuellen Wert zu entfernen.
         */
        public void onRemoveValue();

        /**
         * Widgets mit den aktuellen Werten fuellen
         */
        public void init(ViewHolder viewHolder);

        /**
         * Gib an, ob der Messwert bereits gesetzt ist.
         * 
         * @return <code>true</code>: ja
         */
        public boolean hasValue();

        /**
         * Label zurueckgeben (fuer das Context Menu wichtig)
         * 
         * @return Label.
         */
        public String getLabel();
    }

    /**
     * Blutzucker
     */
    class MesswertListItem_Blutzucker implements IMesswertListItem {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onEditValue() {
            // Both branches open the dialog without a preset, so the field starts empty even when
            // a value is stored.
            if (hasValue()) {
                /*
                 * Blutzucker bearbeiten
                 */
                Log.d(LOG_TAG, String.format("has value"));

                showDialog(null);
            } else {
                /*
                 * neuen Blutzucker-Eintrag anlegen
                 */
                Log.d(LOG_TAG, String.format("has NO value"));

                showDialog(null);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onRemoveValue() {

            // The key is read before the update below. The cursor keeps the old value until the
            // requery in afterLogEntryChanged, so the id stays available for the delete.
            int idxFkBlutzucker = cursorLogEntry
                    .getColumnIndex("fk_blutzucker");
            long fkBlutzucker = cursorLogEntry.getLong(idxFkBlutzucker);

            /*
             * Log Entry aktualisieren
             */
            ContentValues cv = new ContentValues();
            // The entry's reference is cleared first and the referenced blood sugar row is deleted
            // second, so the entry never points at a deleted row.
            cv.putNull("fk_blutzucker");
            getContentResolver().update(LogEntry.CONTENT_URI, cv,
                    String.format("%s = ?", "_id"),
                    new String[]{ Long.toString(getLogEntryId()) });

            /*
             * Blutzucker entfernen
             */
            getContentResolver().delete(Blutzucker.CONTENT_URI,
                    String.format("%s = ?", "_id"),
                    new String[]{ Long.toString(fkBlutzucker) });

            afterLogEntryChanged();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void init(ViewHolder viewHolder) {
            // The label decides from the joined value column, while hasValue tests the foreign
            // key.
            viewHolder.viewImage.setImageResource(R.drawable.blooddrop);

            int idxBlutzucker = cursorLogEntry
                    .getColumnIndex("blutzucker_wert");
            // The value and unit are only shown when the value column is not null.
            float blutzucker = cursorLogEntry.getFloat(idxBlutzucker);

            int idxBlutzuckerEinheit = cursorLogEntry
                    .getColumnIndex("blutzucker_einheit");
            int blutzuckerEinheitDatensatz = cursorLogEntry.getInt(idxBlutzuckerEinheit);

            if (cursorLogEntry.isNull(idxBlutzucker)) {
                // The add string is used as a format pattern with the row label as its argument.
                viewHolder.viewLabel.setText(String.format(
                        getString(R.string.hinzufuegen), getLabel()));
            } else {
                viewHolder.viewLabel.setText(String.format(
                        "%s: %s",
                        getLabel(),
                        Util.getInstance().formatBlutzucker(LogEntryDetailActivity.this, blutzucker,
                                blutzuckerEinheitDatensatz)));
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasValue() {
            // True once the entry references a blood sugar row; this gates the context menu and
            // feeds checkMesswerte.
            return !cursorLogEntry.isNull(cursorLogEntry
                    .getColumnIndex("fk_blutzucker"));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getLabel() {
            return getString(R.string.blutzucker);
        }

        /**
         * Builds the input dialog. The unit preference is read once when the dialog opens and is
         * stored, via Integer.parseInt, with every value saved from it, so it must hold an integer
         * string.
         */
        private void showDialog(final Float wert) {

            final String prefBlutzuckerEinheit = PreferenceManager.getDefaultSharedPreferences(
                    LogEntryDetailActivity.this).getString(
                    getString(R.string.prefkey_blutzucker_einheit), null);

            // Create custom dialog object
            final AlertDialog.Builder builder = new AlertDialog.Builder(LogEntryDetailActivity.this);
            builder.setTitle(String.format("%s (%s)", getString(R.string.blutzucker), Util
                    .getInstance().getBlutzuckerKuerzelByUserPref(LogEntryDetailActivity.this)));
            builder.setIcon(R.drawable.blooddrop);

            View view = getLayoutInflater().inflate(R.layout.blutzucker_werteingabe, null);
            builder.setView(view);
            final EditText editText = (EditText) view.findViewById(R.id.txt_wert);
            // A null preset leaves the field empty. The text is set before the watcher is attached
            // further down, so a preset does not enable OK by itself.
            editText.setText(wert == null ? null : Float.toString(wert));

            // Set up the buttons
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Text that Util.FORMAT_DECIMAL_HELPER cannot parse throws ParseException,
                        // which is logged and leaves the database unchanged.
                        Number wert = Util.FORMAT_DECIMAL_HELPER.parse(editText.getText()
                                .toString());

                        int idxFkBlutzucker = cursorLogEntry
                                .getColumnIndex("fk_blutzucker");

                        ContentValues cv = new ContentValues();
                        cv.put("wert", wert.floatValue());
                        cv.put("einheit", Integer.parseInt(prefBlutzuckerEinheit));

                        // No blood sugar row yet: insert one and link it. Otherwise the linked row
                        // is updated in place and keeps its id.
                        if (cursorLogEntry.isNull(idxFkBlutzucker)) {
                            /*
                             * neuen Blutzucker-Wert speichern
                             */
                            Uri uri = getContentResolver().insert(Blutzucker.CONTENT_URI, cv);

                            /*
                             * Log Entry aktualisieren
                             */
                            ContentValues cvLogEntry = new ContentValues();
                            // The id of the new row comes from the last segment of the returned
                            // URI.
                            cvLogEntry.put("fk_blutzucker",
                                    Integer.parseInt(uri.getLastPathSegment()));
                            getContentResolver().update(LogEntry.CONTENT_URI, cvLogEntry,
                                    String.format("%s = ?", "_id"),
                                    new String[]{ Long.toString(getLogEntryId()) });
                        } else {
                            /*
                             * bestehenden Blutzucker-Wert aktualisieren
                             */
                            getContentResolver().update(
                                    Blutzucker.CONTENT_URI,
                                    cv,
                                    String.format("%s = ?", "_id"),
                                    new String[]{ Integer.toString(cursorLogEntry
                                            .getInt(idxFkBlutzucker)) });
                        }

                        // Reloads the cursor so the row, the context menu and checkMesswerte see
                        // the new value.
                        afterLogEntryChanged();
                    } catch (ParseException e) {
                        Log.e(LOG_TAG, "", e);
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);

            final AlertDialog alert = builder.create();
            // Asks for the soft keyboard as soon as the dialog window appears.
            alert.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            alert.setInverseBackgroundForced(true);

            // The upper bound depends on the unit setting, 1000 for the mg/dl case and 60
            // otherwise. Both bounds are exclusive: in the second case 59.9 enables OK, while 60
            // and 0 do not.
            if (Util.getInstance().getBlutzuckerEinheitByUserPref(LogEntryDetailActivity.this) == DBConst
                    .getMgDlEinheit(LogEntryDetailActivity.this)) {
                editText.addTextChangedListener(new CustomTextChangedListener(alert, editText, 0,
                        1000));
            } else {
                editText.addTextChangedListener(new CustomTextChangedListener(alert, editText, 0,
                        60));
            }
            // getButton only returns the button once the dialog is shown, so disabling it has to
            // follow show().
            alert.show();
            /*
             * Default: Button Save hat disabled zu sein
             */
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }
    }

    /**
     * Insulin
     */
    class MesswertListItem_InsulinWert implements IMesswertListItem {

        /**
         * Selects which column set the row uses: fk_bolus_insulin_wert, bolus_insulin_menge and
         * bolus_insulin_name when true, the basal columns when false.
         */
        private final boolean isBolus;

        public MesswertListItem_InsulinWert(boolean isBolus) {
            // Fixed at construction, so one instance always serves the same column set.
            this.isBolus = isBolus;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onEditValue() {
            // Both branches open the same empty dialog; the difference shows only in the log.
            if (hasValue()) {
                /*
                 * Insulin bearbeiten
                 */
                Log.d(LOG_TAG, String.format("has value"));

                showDialog(isBolus);
            } else {
                /*
                 * neuen Insulin-Eintrag anlegen
                 */
                Log.d(LOG_TAG, String.format("has NO value"));

                showDialog(isBolus);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onRemoveValue() {
            // The key is read from the old cursor row before the entry update, then used for the
            // delete.
            int idxFkInsulinWert = cursorLogEntry.getColumnIndex(isBolus ? "fk_bolus_insulin_wert"
                    : "fk_basal_insulin_wert");
            int fkInsulinWert = cursorLogEntry.getInt(idxFkInsulinWert);

            /*
             * Log Entry aktualisieren
             */
            ContentValues cv = new ContentValues();
            // Clears only the column of this row's kind, so removing the bolus value leaves the
            // basal value untouched.
            cv.putNull(isBolus ? "fk_bolus_insulin_wert" : "fk_basal_insulin_wert");
            getContentResolver().update(LogEntry.CONTENT_URI, cv,
                    String.format("%s = ?", "_id"),
                    new String[]{ Long.toString(getLogEntryId()) });

            /*
             * InsulinWert entfernen
             */
            getContentResolver().delete(InsulinWert.CONTENT_URI,
                    String.format("%s = ?", "_id"),
                    new String[]{ Long.toString(fkInsulinWert) });

            afterLogEntryChanged();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void init(ViewHolder viewHolder) {
            // The foreign key decides between the add label and the stored amount.
            viewHolder.viewImage.setImageResource(R.drawable.injection);

            int idxFkInsulinWert = cursorLogEntry.getColumnIndex(isBolus ? "fk_bolus_insulin_wert"
                    : "fk_basal_insulin_wert");
            if (cursorLogEntry.isNull(idxFkInsulinWert)) {
                viewHolder.viewLabel.setText(String.format(
                        getString(R.string.hinzufuegen), getLabel()));
            } else {
                int idxMenge = cursorLogEntry
                        .getColumnIndex(isBolus ? "bolus_insulin_menge"
                                : "basal_insulin_menge");
                // The amount and name come from the joined insulin row.
                float menge = cursorLogEntry.getFloat(idxMenge);

                int idxName = cursorLogEntry.getColumnIndex(isBolus ? "bolus_insulin_name"
                        : "basal_insulin_name");
                String name = cursorLogEntry.getString(idxName);

                // Util formats the amount, and the name follows it, for example "Bolus: <amount>
                // <name>".
                viewHolder.viewLabel.setText(String.format("%s: %s %s", getLabel(),
                        Util.getInstance().formatInsulinMenge(menge), name));
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasValue() {
            // The same column choice as in init and onRemoveValue.
            int idxFkInsulinWert = cursorLogEntry
                    .getColumnIndex(isBolus ? "fk_bolus_insulin_wert"
                            : "fk_basal_insulin_wert");
            return !cursorLogEntry.isNull(idxFkInsulinWert);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getLabel() {
            return getString(isBolus ? R.string.bolus_insulin : R.string.basal_insulin);
        }

        /**
         * The parameter carries the same flag as the field. The insulin name is read from the
         * preference each time and is used both as the dialog title and as the stored name.
         */
        private void showDialog(final boolean isBolus) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LogEntryDetailActivity.this);
            final String name = prefs.getString(getString(isBolus ? R.string.prefkey_bolus_insulin
                    : R.string.prefkey_basal_insulin), null);

            AlertDialog.Builder builder = new AlertDialog.Builder(LogEntryDetailActivity.this);
            builder.setTitle(name);
            builder.setIcon(R.drawable.injection);

            View view = getLayoutInflater().inflate(R.layout.insulinwert_eingabe, null);
            builder.setView(view);
            // No preset here: the field always starts empty, and OK stays disabled until the
            // watcher accepts the input.
            final EditText editTextInsulinWert = (EditText) view.findViewById(R.id.txt_insulinwert);

            // Set up the buttons
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Number insulinWert = Util.FORMAT_DECIMAL_HELPER
                                .parse(editTextInsulinWert.getText().toString());

                        int idxFkInsulinWert = cursorLogEntry
                                .getColumnIndex(isBolus ? "fk_bolus_insulin_wert"
                                        : "fk_basal_insulin_wert");

                        ContentValues cv = new ContentValues();
                        // The name is saved with each amount, so a stored row keeps the name in
                        // force when it was saved.
                        cv.put("name", name);
                        cv.put("menge", insulinWert.floatValue());

                        // Same insert-or-update rule as blood sugar, keyed on this kind's foreign
                        // key column.
                        if (cursorLogEntry.isNull(idxFkInsulinWert)) {
                            /*
                             * neuen InsulinWert speichern
                             */
                            Uri uri = getContentResolver().insert(InsulinWert.CONTENT_URI, cv);

                            /*
                             * Log Entry aktualisieren
                             */
                            ContentValues cvLogEntry = new ContentValues();
                            // The new id goes only into this kind's column of the entry.
                            cvLogEntry.put(isBolus ? "fk_bolus_insulin_wert"
                                    : "fk_basal_insulin_wert", Integer.parseInt(uri
                                    .getLastPathSegment()));
                            getContentResolver().update(LogEntry.CONTENT_URI, cvLogEntry,
                                    String.format("%s = ?", "_id"),
                                    new String[]{ Long.toString(getLogEntryId()) });
                        } else {
                            /*
                             * bestehenden InsulinWert aktualisieren
                             */
                            getContentResolver().update(
                                    InsulinWert.CONTENT_URI,
                                    cv,
                                    String.format("%s = ?", "_id"),
                                    new String[]{ Integer.toString(cursorLogEntry
                                            .getInt(idxFkInsulinWert)) });
                        }

                        afterLogEntryChanged();
                    } catch (ParseException e) {
                        Log.e(LOG_TAG, "", e);
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);

            final AlertDialog alert = builder.create();
            alert.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            alert.setInverseBackgroundForced(true);
            // Accepts only amounts strictly between 0 and 100; for example 0 and 100 disable OK,
            // 99.5 enables it.
            editTextInsulinWert.addTextChangedListener(new CustomTextChangedListener(alert,
                    editTextInsulinWert, 0, 100));
            alert.show();
            /*
             * Default: Button Save hat disabled zu sein
             */
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }
    }

    /**
     * Mahlzeit
     */
    class MesswertListItem_Mahlzeit implements IMesswertListItem {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onEditValue() {
            // Both branches open the same empty dialog.
            if (hasValue()) {
                /*
                 * Mahlzeit bearbeiten
                 */
                Log.d(LOG_TAG, String.format("has value"));

                showDialog();
            } else {
                /*
                 * neuen Mahlzeit-Eintrag anlegen
                 */
                Log.d(LOG_TAG, String.format("has NO value"));

                showDialog();
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onRemoveValue() {

            // Meal removal follows the blood sugar pattern: read the key, clear the reference,
            // delete the row, reload.
            int idxFkMahlzeit = cursorLogEntry.getColumnIndex("fk_mahlzeit");
            long fkMahlzeit = cursorLogEntry.getLong(idxFkMahlzeit);

            /*
             * Log Entry aktualisieren
             */
            ContentValues cv = new ContentValues();
            cv.putNull("fk_mahlzeit");
            getContentResolver().update(LogEntry.CONTENT_URI, cv,
                    String.format("%s = ?", "_id"),
                    new String[]{ Long.toString(getLogEntryId()) });

            /*
             * Mahlzeit entfernen
             */
            getContentResolver().delete(Mahlzeit.CONTENT_URI,
                    String.format("%s = ?", "_id"),
                    new String[]{ Long.toString(fkMahlzeit) });

            afterLogEntryChanged();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void init(ViewHolder viewHolder) {
            viewHolder.viewImage.setImageResource(R.drawable.burger);

            int idxMahlzeitWert = cursorLogEntry
                    .getColumnIndex("mahlzeit_wert");
            // The label decides from the joined meal value column.
            float mahlzeitWert = cursorLogEntry.getFloat(idxMahlzeitWert);

            int idxMahlzeitEinheit = cursorLogEntry
                    .getColumnIndex("mahlzeit_einheit");
            int mahlzeitEinheitDatensatz = cursorLogEntry.getInt(idxMahlzeitEinheit);

            if (cursorLogEntry.isNull(idxMahlzeitWert)) {
                viewHolder.viewLabel.setText(String.format(
                        getString(R.string.hinzufuegen), getLabel()));
            } else {
                // Util formats the value with the unit stored in the record.
                viewHolder.viewLabel.setText(String.format(
                        "%s: %s",
                        getLabel(),
                        Util.getInstance().formatMahlzeit(mahlzeitEinheitDatensatz, mahlzeitWert,
                                true, LogEntryDetailActivity.this)));
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasValue() {
            // Tests the foreign key, which is what checkMesswerte and the context menu see.
            return !cursorLogEntry.isNull(cursorLogEntry
                    .getColumnIndex("fk_mahlzeit"));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getLabel() {
            return getString(R.string.mahlzeit);
        }

        /**
         * The meal unit preference is read when the dialog opens and stored as an integer with the
         * value, so it must hold an integer string.
         */
        private void showDialog() {
            final String prefMahlzeitEinheit = PreferenceManager.getDefaultSharedPreferences(
                    LogEntryDetailActivity.this).getString(
                    getString(R.string.prefkey_mahlzeit_einheit), null);

            // Create custom dialog object
            AlertDialog.Builder builder = new AlertDialog.Builder(LogEntryDetailActivity.this);
            // The title shows the unit abbreviation from the current preference.
            builder.setTitle(String.format("%s (%s)", getString(R.string.mahlzeit), Util
                    .getInstance().getMahlzeiteinheitKuerzelByUserPref(LogEntryDetailActivity.this)));
            builder.setIcon(R.drawable.burger);

            View view = getLayoutInflater().inflate(R.layout.mahlzeit_werteingabe, null);
            builder.setView(view);
            final EditText editText = (EditText) view.findViewById(R.id.txt_wert);

            // Set up the buttons
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Number wert = Util.FORMAT_DECIMAL_HELPER.parse(editText.getText()
                                .toString());

                        int idxFkMahlzeit = cursorLogEntry
                                .getColumnIndex("fk_mahlzeit");

                        ContentValues cv = new ContentValues();
                        // Each save replaces both value and unit, so an update also moves an older
                        // record to the current unit setting.
                        cv.put("wert", wert.floatValue());
                        cv.put("einheit", Integer.parseInt(prefMahlzeitEinheit));

                        // No meal row yet: insert and link it; otherwise update the linked row.
                        if (cursorLogEntry.isNull(idxFkMahlzeit)) {
                            /*
                             * neuen Mahlzeit-Wert speichern
                             */
                            Uri uri = getContentResolver().insert(Mahlzeit.CONTENT_URI, cv);

                            /*
                             * Log Entry aktualisieren
                             */
                            ContentValues cvLogEntry = new ContentValues();
                            cvLogEntry.put("fk_mahlzeit", Integer.parseInt(uri
                                    .getLastPathSegment()));
                            getContentResolver().update(LogEntry.CONTENT_URI, cvLogEntry,
                                    String.format("%s = ?", "_id"),
                                    new String[]{ Long.toString(getLogEntryId()) });
                        } else {
                            /*
                             * bestehenden Mahlzeit-Wert aktualisieren
                             */
                            getContentResolver().update(
                                    Mahlzeit.CONTENT_URI,
                                    cv,
                                    String.format("%s = ?", "_id"),
                                    new String[]{ Integer.toString(cursorLogEntry
                                            .getInt(idxFkMahlzeit)) });
                        }

                        afterLogEntryChanged();
                    } catch (ParseException e) {
                        Log.e(LOG_TAG, "", e);
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);

            final AlertDialog alert = builder.create();
            alert.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            alert.setInverseBackgroundForced(true);
            // Accepts only values strictly between 0 and 2000.
            editText.addTextChangedListener(new CustomTextChangedListener(alert, editText, 0, 2000));
            alert.show();
            /*
             * Default: Button Save hat disabled zu sein
             */
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }
    }

    /**
     * Sport
     */
    class MesswertListItem_Sport implements IMesswertListItem {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onEditValue() {
            // Both branches open the same dialog; the duration field starts empty and the first
            // sport is preselected.
            if (hasValue()) {
                /*
                 * Sport bearbeiten
                 */
                Log.d(LOG_TAG, String.format("has value"));

                showDialog();
            } else {
                /*
                 * neuen Sport-Eintrag anlegen
                 */
                Log.d(LOG_TAG, String.format("has NO value"));

                showDialog();
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onRemoveValue() {

            // The key is read before the entry update and is then used for the delete.
            int idxFkSporteinheit = cursorLogEntry
                    .getColumnIndex("fk_sporteinheit");
            long fkSporteinheit = cursorLogEntry.getLong(idxFkSporteinheit);

            /*
             * Log Entry aktualisieren
             */
            ContentValues cv = new ContentValues();
            cv.putNull("fk_sporteinheit");
            getContentResolver().update(LogEntry.CONTENT_URI, cv,
                    String.format("%s = ?", "_id"),
                    new String[]{ Long.toString(getLogEntryId()) });

            /*
             * Sporteinheit entfernen
             */
            getContentResolver().delete(Sporteinheit.CONTENT_URI,
                    String.format("%s = ?", "_id"),
                    new String[]{ Long.toString(fkSporteinheit) });

            afterLogEntryChanged();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void init(ViewHolder viewHolder) {
            viewHolder.viewImage.setImageResource(R.drawable.soccer);

            int idxLaenge = cursorLogEntry.getColumnIndex("sporteinheit_laenge");
            // The duration is read as an int here, while the dialog stores it as a float.
            int laenge = cursorLogEntry.getInt(idxLaenge);

            int idxSportart = cursorLogEntry
                    .getColumnIndex("sporteinheit_sportart");
            String sportart = cursorLogEntry.getString(idxSportart);

            // The null test is on the duration column; the sport name is read but only used when a
            // duration exists.
            if (cursorLogEntry.isNull(idxLaenge)) {
                viewHolder.viewLabel.setText(String.format(
                        getString(R.string.hinzufuegen), getLabel()));
            } else {
                viewHolder.viewLabel.setText(String.format("%s: %s", getLabel(), Util.getInstance()
                        .formatSporteinheit(sportart, laenge, LogEntryDetailActivity.this)));
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasValue() {
            // Tests the foreign key column.
            return !cursorLogEntry.isNull(cursorLogEntry
                    .getColumnIndex("fk_sporteinheit"));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getLabel() {
            return getString(R.string.sport);
        }

        /**
         * Unlike most dialogs, this one has no text watcher, so OK is enabled from the start and
         * input checking happens only through the parse on save.
         */
        private void showDialog() {
            // Create custom dialog object
            AlertDialog.Builder builder = new AlertDialog.Builder(LogEntryDetailActivity.this);
            builder.setTitle(getString(R.string.sport));
            // Not cancelable, so the dialog closes only through its buttons.
            builder.setCancelable(false);
            builder.setIcon(R.drawable.soccer);

            View view = getLayoutInflater().inflate(R.layout.sport_eingabe, null);
            builder.setView(view);

            /*
             * eine Auswahl je aktiver Sportart, die erste ist vorausgewaehlt
             */
            final EditText editText = (EditText) view.findViewById(R.id.txt_laenge);
            RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radio_group);
            // Runs the same active-sport query as initMesswertItems, so the choices match the
            // condition that created this row.
            Cursor c = getContentResolver().query(Sportart.CONTENT_URI, null,
                    String.format("%s = ?", "active"),
                    new String[]{ Integer.toString(1) }, null);
            // Kept so the OK handler can find the checked button, since the radio buttons get no
            // ids here.
            final List<RadioButton> listRadioButtons = new ArrayList<RadioButton>();
            int cnt = 0;
            while (c.moveToNext()) {
                int idxName = c.getColumnIndex("name");
                String name = c.getString(idxName);

                RadioButton rb = new RadioButton(LogEntryDetailActivity.this);
                rb.setText(name);
                listRadioButtons.add(rb);
                radioGroup.addView(rb);

                // The first sport is checked, so a sport is selected as long as at least one
                // active sport exists.
                if (cnt == 0) {
                    rb.setChecked(true);
                }
                cnt++;
            }
            c.close();

            // Set up the buttons
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Empty or unparsable text throws ParseException, which is logged and
                        // saves nothing.
                        Number laenge = Util.FORMAT_DECIMAL_HELPER.parse(editText.getText()
                                .toString());

                        int idxFkSporteinheit = cursorLogEntry
                                .getColumnIndex("fk_sporteinheit");

                        ContentValues cv = new ContentValues();
                        cv.put("laenge", laenge.floatValue());

                        // The radio group lets only one button be checked; its text, the sport
                        // name, is stored, not a sport id.
                        for (RadioButton rb : listRadioButtons) {
                            if (rb.isChecked()) {
                                cv.put("sportart", rb.getText().toString());
                            }
                        }

                        // Insert-and-link or update, keyed on fk_sporteinheit.
                        if (cursorLogEntry.isNull(idxFkSporteinheit)) {
                            /*
                             * neuen Sporteinheit-Wert speichern
                             */
                            Uri uri = getContentResolver().insert(Sporteinheit.CONTENT_URI, cv);

                            /*
                             * Log Entry aktualisieren
                             */
                            ContentValues cvLogEntry = new ContentValues();
                            cvLogEntry.put("fk_sporteinheit", Integer.parseInt(uri
                                    .getLastPathSegment()));
                            getContentResolver().update(LogEntry.CONTENT_URI, cvLogEntry,
                                    String.format("%s = ?", "_id"),
                                    new String[]{ Long.toString(getLogEntryId()) });
                        } else {
                            /*
                             * bestehenden Sporteinheit-Wert aktualisieren
                             */
                            getContentResolver().update(
                                    Sporteinheit.CONTENT_URI,
                                    cv,
                                    String.format("%s = ?", "_id"),
                                    new String[]{ Integer.toString(cursorLogEntry
                                            .getInt(idxFkSporteinheit)) });
                        }

                        afterLogEntryChanged();
                    } catch (ParseException e) {
                        Log.e(LOG_TAG, "", e);
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);

            final AlertDialog alert = builder.create();
            alert.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            alert.setInverseBackgroundForced(true);
            // No OK-disabling step follows, because no watcher is attached here.
            alert.show();
        }
    }

    /**
     * Orale Antidiabetika
     */
    class MesswertListItem_OAD implements IMesswertListItem {

        /**
         * Fixed when initMesswertItems creates the row; the name is also the row label and the
         * dialog title.
         */
        private final long medikamentId;
        private final String name;
        private final String einheitEinnahme;

        /**
         * One instance per medication. Its intake records are found by the pair of entry id and
         * medication id, not through a column on the entry.
         */
        public MesswertListItem_OAD(long medikamentId, String name, String einheitEinnahme) {
            this.medikamentId = medikamentId;
            this.name = name;
            this.einheitEinnahme = einheitEinnahme;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onEditValue() {
            // When a value exists, its amount is queried and passed as a preset, so the field
            // shows the stored amount.
            if (hasValue()) {
                /*
                 * OAD bearbeiten
                 */
                Cursor cursor = getContentResolver().query(
                        MedikamentEinnahme.CONTENT_URI,
                        null,
                        String.format("%s = ? AND %s = ?", "fk_log_entry",
                                "fk_medikament"),
                        new String[]{ Long.toString(getLogEntryId()), Long.toString(medikamentId) },
                        null);
                // hasValue has just found a matching row, so moveToFirst is expected to succeed
                // here.
                cursor.moveToFirst();

                int idxMenge = cursor.getColumnIndex("menge");
                float menge = cursor.getFloat(idxMenge);

                cursor.close();

                // The preset is shown, but the watcher is attached after setText, so OK still
                // stays disabled until the text is edited.
                showDialog(name, medikamentId, menge);
            } else {
                /*
                 * OAD anlegen
                 */
                showDialog(name, medikamentId, null);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onRemoveValue() {
            /*
             * OAD entfernen
             */
            getContentResolver().delete(
                    MedikamentEinnahme.CONTENT_URI,
                    String.format("%s = ? AND %s = ?", "fk_log_entry",
                            "fk_medikament"),
                    new String[]{ Long.toString(getLogEntryId()), Long.toString(medikamentId) });

            // Reloads so hasValue, which queries, and the label reflect the deletion.
            afterLogEntryChanged();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void init(ViewHolder viewHolder) {
            viewHolder.viewImage.setImageResource(R.drawable.pill);

            // Each bind runs this query and another one inside hasValue; the cursor is read only
            // when hasValue confirms a match.
            Cursor cursor = getContentResolver().query(
                    MedikamentEinnahme.CONTENT_URI,
                    null,
                    String.format("%s = ? AND %s = ?", "fk_log_entry",
                            "fk_medikament"),
                    new String[]{ Long.toString(getLogEntryId()), Long.toString(medikamentId) },
                    null);
            cursor.moveToFirst();

            // The decision comes from hasValue's own query, not from this cursor's position.
            if (!hasValue()) {
                /*
                 * nicht hinterlegt
                 */
                viewHolder.viewLabel.setText(String.format(
                        getString(R.string.hinzufuegen), getLabel()));
            } else {
                /*
                 * bereits hinterlegt
                 */
                int idxMenge = cursor.getColumnIndex("menge");
                float menge = cursor.getFloat(idxMenge);

                // The amount is formatted with Util.FORMAT_MEDIKAMENT_EINNAHME_MENGE and followed
                // by the intake unit given at construction.
                viewHolder.viewLabel.setText(String.format("%s: %s %s", getLabel(),
                        Util.FORMAT_MEDIKAMENT_EINNAHME_MENGE.format(menge), einheitEinnahme));
            }
            // Closed on both paths, as init opens it whether or not a value exists.
            cursor.close();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasValue() {
            // True if at least one intake row exists for this entry and medication. Each call runs
            // a provider query.
            Cursor cursor = getContentResolver().query(
                    MedikamentEinnahme.CONTENT_URI,
                    null,
                    String.format("%s = ? AND %s = ?", "fk_log_entry",
                            "fk_medikament"),
                    new String[]{ Long.toString(getLogEntryId()), Long.toString(medikamentId) },
                    null);
            boolean res = cursor.moveToFirst();
            cursor.close();
            return res;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getLabel() {
            return name;
        }

        /**
         * The parameters mirror the fields. The amount preset comes from onEditValue and is null
         * when adding.
         */
        private void showDialog(final String name_, final long medikamentId_, final Float menge_) {
            // Create custom dialog object
            AlertDialog.Builder builder = new AlertDialog.Builder(LogEntryDetailActivity.this);
            builder.setTitle(name_);
            builder.setIcon(R.drawable.pill);

            View view = getLayoutInflater().inflate(R.layout.medikament_mengenangabe, null);
            builder.setView(view);
            final EditText editText = (EditText) view.findViewById(R.id.txt_menge);
            // A null preset leaves the field empty.
            editText.setText(menge_ == null ? null : Float.toString(menge_));

            // Set up the buttons
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Number menge = Util.FORMAT_DECIMAL_HELPER
                                .parse(editText.getText().toString());

                        // Checks again for an existing intake row at save time, with the
                        // conditions in the other order but with the same meaning as the other
                        // queries.
                        Cursor cursorPersistentMedikamentEinnahme = getContentResolver().query(
                                MedikamentEinnahme.CONTENT_URI,
                                null,
                                String.format("%s = ? AND %s = ?",
                                        "fk_medikament",
                                        "fk_log_entry"),
                                new String[]{ Long.toString(medikamentId_),
                                        Long.toString(getLogEntryId()) }, null);
                        // The first matching row is updated by its _id; if none exists, a new row
                        // carrying both foreign keys and the amount is inserted.
                        if (cursorPersistentMedikamentEinnahme.moveToFirst()) {
                            /*
                             * MedikamentEinnahme-Wert aktualisieren
                             */
                            int idxId = cursorPersistentMedikamentEinnahme
                                    .getColumnIndex("_id");
                            long id = cursorPersistentMedikamentEinnahme.getLong(idxId);

                            ContentValues cv = new ContentValues();
                            cv.put("menge", menge.floatValue());
                            getContentResolver().update(
                                    MedikamentEinnahme.CONTENT_URI,
                                    cv,
                                    String.format("%s = ?", "_id"),
                                    new String[]{ Long.toString(id) });
                        } else {
                            /*
                             * neuen MedikamentEinnahme-Wert speichern
                             */
                            ContentValues cv = new ContentValues();
                            // The new intake row links to the entry through its own columns, so
                            // the entry itself is not updated here.
                            cv.put("fk_log_entry", getLogEntryId());
                            cv.put("fk_medikament", medikamentId_);
                            cv.put("menge", menge.floatValue());
                            getContentResolver().insert(MedikamentEinnahme.CONTENT_URI, cv);
                        }
                        cursorPersistentMedikamentEinnahme.close();

                        afterLogEntryChanged();
                    } catch (ParseException e) {
                        Log.e(LOG_TAG, "", e);
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);

            final AlertDialog alert = builder.create();
            alert.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            alert.setInverseBackgroundForced(true);
            // Accepts only amounts strictly between 0 and 1000.
            editText.addTextChangedListener(new CustomTextChangedListener(alert, editText, 0, 1000));
            alert.show();
            /*
             * Default: Button Save hat disabled zu sein
             */
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }
    }

    /**
     * Blutdruck
     */
    class MesswertListItem_Blutdruck implements IMesswertListItem {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onEditValue() {
            // Both branches pass no presets, so both fields start empty.
            if (hasValue()) {
                /*
                 * Blutdruck bearbeiten
                 */
                Log.d(LOG_TAG, String.format("has value"));

                showDialog(null, null);
            } else {
                /*
                 * neuen Blutdruck-Eintrag anlegen
                 */
                Log.d(LOG_TAG, String.format("has NO value"));

                showDialog(null, null);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onRemoveValue() {

            // Same order as the other removals: read the key, clear the reference, delete the row,
            // reload.
            int idxFkBlutdruck = cursorLogEntry.getColumnIndex("fk_blutdruck");
            long fkBlutdruck = cursorLogEntry.getLong(idxFkBlutdruck);

            /*
             * Log Entry aktualisieren
             */
            ContentValues cv = new ContentValues();
            cv.putNull("fk_blutdruck");
            getContentResolver().update(LogEntry.CONTENT_URI, cv,
                    String.format("%s = ?", "_id"),
                    new String[]{ Long.toString(getLogEntryId()) });

            /*
             * Blutdruck entfernen
             */
            getContentResolver().delete(Blutdruck.CONTENT_URI,
                    String.format("%s = ?", "_id"),
                    new String[]{ Long.toString(fkBlutdruck) });

            afterLogEntryChanged();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void init(ViewHolder viewHolder) {
            // The pulse row uses this same icon.
            viewHolder.viewImage.setImageResource(R.drawable.blood_pressure);

            int idxFkBlutdruck = cursorLogEntry.getColumnIndex("fk_blutdruck");
            // The foreign key decides; the systolic and diastolic columns are read only when it is
            // set.
            if (cursorLogEntry.isNull(idxFkBlutdruck)) {
                viewHolder.viewLabel.setText(String.format(
                        getString(R.string.hinzufuegen), getLabel()));
            } else {
                int idxSystolisch = cursorLogEntry
                        .getColumnIndex("blutdruck_systolisch");
                int systolisch = cursorLogEntry.getInt(idxSystolisch);

                int idxDiastolisch = cursorLogEntry
                        .getColumnIndex("blutdruck_diastolisch");
                int diastolisch = cursorLogEntry.getInt(idxDiastolisch);

                viewHolder.viewLabel.setText(String.format(
                        "%s: %s",
                        getLabel(),
                        Util.getInstance().formatBlutdruck(systolisch, diastolisch,
                                LogEntryDetailActivity.this)));
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasValue() {
            return !cursorLogEntry.isNull(cursorLogEntry
                    .getColumnIndex("fk_blutdruck"));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getLabel() {
            return getString(R.string.blutdruck);
        }

        /**
         * No text watcher is attached, so OK is always enabled and validation happens only in the
         * save handler.
         */
        private void showDialog(final Integer systolisch, final Integer diastolisch) {
            // Create custom dialog object
            AlertDialog.Builder builder = new AlertDialog.Builder(LogEntryDetailActivity.this);
            builder.setTitle(String.format("%s (%s)", getString(R.string.blutdruck),
                    getString(R.string.mm_hg)));
            builder.setCancelable(false);
            builder.setIcon(R.drawable.blood_pressure);

            View view = getLayoutInflater().inflate(R.layout.blutdruck_eingabe, null);
            builder.setView(view);
            final EditText editTextSystolisch = (EditText) view.findViewById(R.id.txt_systolisch);
            editTextSystolisch.setText(systolisch == null ? null : Integer.toString(systolisch));
            final EditText editTextDiastolisch = (EditText) view.findViewById(R.id.txt_diastolisch);
            editTextDiastolisch
                    .setText(diastolisch == null ? null : Integer.toString(diastolisch));

            // Set up the buttons
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Both fields are parsed first; if either is empty or unparsable,
                        // ParseException skips the whole save and is logged.
                        Number systolisch = Util.FORMAT_DECIMAL_HELPER.parse(editTextSystolisch
                                .getText().toString());
                        Number diastolisch = Util.FORMAT_DECIMAL_HELPER.parse(editTextDiastolisch
                                .getText().toString());

                        int idxFkBlutdruck = cursorLogEntry
                                .getColumnIndex("fk_blutdruck");

                        ContentValues cv = new ContentValues();
                        // intValue cuts off any fraction, so 120.7 is stored as 120.
                        cv.put("systolisch", systolisch.intValue());
                        cv.put("diastolisch", diastolisch.intValue());

                        // Insert-and-link or update, keyed on fk_blutdruck.
                        if (cursorLogEntry.isNull(idxFkBlutdruck)) {
                            /*
                             * neuen Blutdruck-Wert speichern
                             */
                            Uri uri = getContentResolver().insert(Blutdruck.CONTENT_URI, cv);

                            /*
                             * Log Entry aktualisieren
                             */
                            ContentValues cvLogEntry = new ContentValues();
                            cvLogEntry.put("fk_blutdruck", Integer.parseInt(uri
                                    .getLastPathSegment()));
                            getContentResolver().update(LogEntry.CONTENT_URI, cvLogEntry,
                                    String.format("%s = ?", "_id"),
                                    new String[]{ Long.toString(getLogEntryId()) });
                        } else {
                            /*
                             * bestehenden Blutdruck-Wert aktualisieren
                             */
                            getContentResolver().update(
                                    Blutdruck.CONTENT_URI,
                                    cv,
                                    String.format("%s = ?", "_id"),
                                    new String[]{ Integer.toString(cursorLogEntry
                                            .getInt(idxFkBlutdruck)) });
                        }

                        afterLogEntryChanged();
                    } catch (ParseException e) {
                        Log.e(LOG_TAG, "", e);
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);

            final AlertDialog alert = builder.create();
            alert.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            alert.setInverseBackgroundForced(true);
            // OK is not disabled here, since no watcher would enable it again.
            alert.show();
        }
    }

    /**
     * Puls
     */
    class MesswertListItem_Puls implements IMesswertListItem {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onEditValue() {
            // Both branches open an empty pulse dialog.
            if (hasValue()) {
                /*
                 * Puls bearbeiten
                 */
                Log.d(LOG_TAG, String.format("has value"));

                showDialog(null);
            } else {
                /*
                 * neuen Puls-Eintrag anlegen
                 */
                Log.d(LOG_TAG, String.format("has NO value"));

                showDialog(null);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onRemoveValue() {

            // The key is read before the reference is cleared and is then used for the delete.
            int idxFkPuls = cursorLogEntry.getColumnIndex("fk_puls");
            long fkPuls = cursorLogEntry.getLong(idxFkPuls);

            /*
             * Log Entry aktualisieren
             */
            ContentValues cv = new ContentValues();
            cv.putNull("fk_puls");
            getContentResolver().update(LogEntry.CONTENT_URI, cv,
                    String.format("%s = ?", "_id"),
                    new String[]{ Long.toString(getLogEntryId()) });

            /*
             * Puls entfernen
             */
            getContentResolver().delete(Puls.CONTENT_URI, String.format("%s = ?", "_id"),
                    new String[]{ Long.toString(fkPuls) });

            afterLogEntryChanged();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void init(ViewHolder viewHolder) {
            viewHolder.viewImage.setImageResource(R.drawable.blood_pressure);

            int idxFkPuls = cursorLogEntry.getColumnIndex("fk_puls");
            // The foreign key decides; puls_wert is read only when it is set.
            if (cursorLogEntry.isNull(idxFkPuls)) {
                viewHolder.viewLabel.setText(String.format(
                        getString(R.string.hinzufuegen), getLabel()));
            } else {
                int idxWert = cursorLogEntry.getColumnIndex("puls_wert");
                int puls = cursorLogEntry.getInt(idxWert);

                viewHolder.viewLabel.setText(String.format("%s: %s", getLabel(),
                        Util.getInstance().formatPuls(puls, LogEntryDetailActivity.this)));
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasValue() {
            // Tests fk_puls on the shared cursor.
            return !cursorLogEntry.isNull(cursorLogEntry.getColumnIndex("fk_puls"));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getLabel() {
            return getString(R.string.puls);
        }

        /**
         * Pulse dialog without a watcher; OK is enabled from the start.
         */
        private void showDialog(final Integer puls) {
            // Create custom dialog object
            AlertDialog.Builder builder = new AlertDialog.Builder(LogEntryDetailActivity.this);
            builder.setTitle(String.format("%s (%s)", getString(R.string.puls),
                    getString(R.string.bpm)));
            builder.setCancelable(false);
            builder.setIcon(R.drawable.blood_pressure);

            View view = getLayoutInflater().inflate(R.layout.puls_eingabe, null);
            builder.setView(view);
            final EditText editTextWert = (EditText) view.findViewById(R.id.txt_wert);
            editTextWert.setText(puls == null ? null : Integer.toString(puls));

            // Set up the buttons
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Unparsable or empty input skips the save after logging the
                        // ParseException.
                        Number puls = Util.FORMAT_DECIMAL_HELPER.parse(editTextWert.getText()
                                .toString());

                        int idxFkPuls = cursorLogEntry.getColumnIndex("fk_puls");

                        ContentValues cv = new ContentValues();
                        // The value is stored as an int, so fractions are cut off.
                        cv.put("wert", puls.intValue());

                        // Insert-and-link or update, keyed on fk_puls.
                        if (cursorLogEntry.isNull(idxFkPuls)) {
                            /*
                             * neuen Puls-Wert speichern
                             */
                            Uri uri = getContentResolver().insert(Puls.CONTENT_URI, cv);

                            /*
                             * Log Entry aktualisieren
                             */
                            ContentValues cvLogEntry = new ContentValues();
                            cvLogEntry.put("fk_puls",
                                    Integer.parseInt(uri.getLastPathSegment()));
                            getContentResolver().update(LogEntry.CONTENT_URI, cvLogEntry,
                                    String.format("%s = ?", "_id"),
                                    new String[]{ Long.toString(getLogEntryId()) });
                        } else {
                            /*
                             * bestehenden Puls-Wert aktualisieren
                             */
                            getContentResolver().update(
                                    Puls.CONTENT_URI,
                                    cv,
                                    String.format("%s = ?", "_id"),
                                    new String[]{ Integer.toString(cursorLogEntry
                                            .getInt(idxFkPuls)) });
                        }

                        afterLogEntryChanged();
                    } catch (ParseException e) {
                        Log.e(LOG_TAG, "", e);
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);

            final AlertDialog alert = builder.create();
            alert.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            alert.setInverseBackgroundForced(true);
            alert.show();
        }
    }

    /**
     * Gewicht
     */
    class MesswertListItem_Gewicht implements IMesswertListItem {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onEditValue() {
            // Both branches open the same empty weight dialog.
            if (hasValue()) {
                /*
                 * Gewicht bearbeiten
                 */
                Log.d(LOG_TAG, String.format("has value"));

                showDialog();
            } else {
                /*
                 * neuen Gewicht-Eintrag anlegen
                 */
                Log.d(LOG_TAG, String.format("has NO value"));

                showDialog();
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onRemoveValue() {

            // Same removal order as the other linked measurements.
            int idxFkGewicht = cursorLogEntry.getColumnIndex("fk_gewicht");
            long fkGewicht = cursorLogEntry.getLong(idxFkGewicht);

            /*
             * Log Entry aktualisieren
             */
            ContentValues cv = new ContentValues();
            cv.putNull("fk_gewicht");
            getContentResolver().update(LogEntry.CONTENT_URI, cv,
                    String.format("%s = ?", "_id"),
                    new String[]{ Long.toString(getLogEntryId()) });

            /*
             * Gewicht entfernen
             */
            getContentResolver().delete(Gewicht.CONTENT_URI, String.format("%s = ?", "_id"),
                    new String[]{ Long.toString(fkGewicht) });

            afterLogEntryChanged();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void init(ViewHolder viewHolder) {
            viewHolder.viewImage.setImageResource(R.drawable.scale);

            int idxGewicht = cursorLogEntry.getColumnIndex("gewicht");
            // The label decides from the joined weight column, and the unit comes from the stored
            // record.
            float gewicht = cursorLogEntry.getFloat(idxGewicht);

            int idxGewichtEinheit = cursorLogEntry
                    .getColumnIndex("gewicht_einheit");
            int gewichtEinheitDatensatz = cursorLogEntry.getInt(idxGewichtEinheit);

            if (cursorLogEntry.isNull(idxGewicht)) {
                viewHolder.viewLabel.setText(String.format(
                        getString(R.string.hinzufuegen), getLabel()));
            } else {
                viewHolder.viewLabel.setText(String.format("%s: %s", getLabel(), Util
                        .getInstance().formatGewicht(LogEntryDetailActivity.this, gewicht,
                                gewichtEinheitDatensatz)));
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasValue() {
            // Tests the foreign key, like the other linked measurements.
            return !cursorLogEntry.isNull(cursorLogEntry
                    .getColumnIndex("fk_gewicht"));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getLabel() {
            return getString(R.string.gewicht);
        }

        /**
         * The weight unit preference is read when the dialog opens and stored as an integer with
         * each value, so it must hold an integer string.
         */
        private void showDialog() {

            final String prefGewichtEinheit = PreferenceManager.getDefaultSharedPreferences(
                    LogEntryDetailActivity.this).getString(
                    getString(R.string.prefkey_gewicht_einheit), null);

            // Create custom dialog object
            AlertDialog.Builder builder = new AlertDialog.Builder(LogEntryDetailActivity.this);
            builder.setTitle(String.format("%s (%s)", getString(R.string.gewicht), Util
                    .getInstance().getGewichtKuerzelByUserPref(LogEntryDetailActivity.this)));
            builder.setIcon(R.drawable.scale);

            View view = getLayoutInflater().inflate(R.layout.gewicht, null);
            builder.setView(view);
            final EditText editText = (EditText) view.findViewById(R.id.txt_gewicht);

            // Set up the buttons
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Number gewicht = Util.FORMAT_DECIMAL_HELPER.parse(editText.getText()
                                .toString());

                        int idxFkGewicht = cursorLogEntry
                                .getColumnIndex("fk_gewicht");

                        ContentValues cv = new ContentValues();
                        // Value and unit are written together, so an update also replaces the
                        // stored unit.
                        cv.put("gewicht", gewicht.floatValue());
                        cv.put("einheit", Integer.parseInt(prefGewichtEinheit));

                        // Insert-and-link or update, keyed on fk_gewicht.
                        if (cursorLogEntry.isNull(idxFkGewicht)) {
                            /*
                             * neuen Gewicht-Wert speichern
                             */
                            Uri uri = getContentResolver().insert(Gewicht.CONTENT_URI, cv);

                            /*
                             * Log Entry aktualisieren
                             */
                            ContentValues cvLogEntry = new ContentValues();
                            cvLogEntry.put("fk_gewicht",
                                    Integer.parseInt(uri.getLastPathSegment()));
                            getContentResolver().update(LogEntry.CONTENT_URI, cvLogEntry,
                                    String.format("%s = ?", "_id"),
                                    new String[]{ Long.toString(getLogEntryId()) });
                        } else {
                            /*
                             * bestehenden Gewicht-Wert aktualisieren
                             */
                            getContentResolver().update(
                                    Gewicht.CONTENT_URI,
                                    cv,
                                    String.format("%s = ?", "_id"),
                                    new String[]{ Integer.toString(cursorLogEntry
                                            .getInt(idxFkGewicht)) });
                        }

                        afterLogEntryChanged();
                    } catch (ParseException e) {
                        Log.e(LOG_TAG, "", e);
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);

            final AlertDialog alert = builder.create();
            alert.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            alert.setInverseBackgroundForced(true);
            // Accepts only weights strictly between 0 and 1000.
            editText.addTextChangedListener(new CustomTextChangedListener(alert, editText, 0, 1000));
            alert.show();
            /*
             * Default: Button Save hat disabled zu sein
             */
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }
    }

    /**
     * Notiz
     */
    class MesswertListItem_Notiz implements IMesswertListItem {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onEditValue() {
            // When a note exists, its text becomes the preset, so the user edits the stored note
            // instead of retyping it.
            if (hasValue()) {
                /*
                 * Notiz bearbeiten
                 */
                Log.d(LOG_TAG, String.format("has value"));

                int idxNotizen = cursorLogEntry.getColumnIndex("notizen");
                String notizen = cursorLogEntry.getString(idxNotizen);

                showDialog(notizen);
            } else {
                /*
                 * neuen Notiz-Eintrag anlegen
                 */
                Log.d(LOG_TAG, String.format("has NO value"));

                showDialog(null);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onRemoveValue() {
            /*
             * Log Entry aktualisieren
             */
            ContentValues cvLogEntry = new ContentValues();
            // The note lives directly on the entry, so removal only sets that column to NULL, with
            // no second table involved.
            cvLogEntry.putNull("notizen");
            getContentResolver().update(LogEntry.CONTENT_URI, cvLogEntry,
                    String.format("%s = ?", "_id"),
                    new String[]{ Long.toString(getLogEntryId()) });

            afterLogEntryChanged();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void init(ViewHolder viewHolder) {
            viewHolder.viewImage.setImageResource(R.drawable.notes);

            int idxNotizen = cursorLogEntry.getColumnIndex("notizen");
            String notizen = cursorLogEntry.getString(idxNotizen);

            // Only NULL counts as empty. An empty stored string still shows the label followed by
            // ": ".
            if (cursorLogEntry.isNull(idxNotizen)) {
                viewHolder.viewLabel.setText(String.format(
                        getString(R.string.hinzufuegen), getLabel()));
            } else {
                viewHolder.viewLabel.setText(String.format("%s: %s", getLabel(), notizen));
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasValue() {
            // A note counts as a measurement in checkMesswerte, because only the label row is
            // skipped there.
            return !cursorLogEntry.isNull(cursorLogEntry.getColumnIndex("notizen"));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getLabel() {
            return getString(R.string.notiz);
        }

        /**
         * Not cancelable and without a watcher, so any text, including none, can be saved.
         */
        private void showDialog(final String notizen) {
            // Create custom dialog object
            AlertDialog.Builder builder = new AlertDialog.Builder(LogEntryDetailActivity.this);
            builder.setTitle(R.string.notiz);
            builder.setCancelable(false);
            builder.setIcon(R.drawable.notes);

            View view = getLayoutInflater().inflate(R.layout.notiz, null);
            builder.setView(view);
            final EditText editText = (EditText) view.findViewById(R.id.txt_notiz);
            editText.setText(notizen);

            // Set up the buttons
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    /*
                     * Log Entry aktualisieren
                     */
                    ContentValues cvLogEntry = new ContentValues();
                    // The text is stored as typed. Saving an empty field writes an empty string,
                    // not NULL, so hasValue stays true.
                    cvLogEntry.put("notizen", editText.getText().toString());
                    getContentResolver().update(LogEntry.CONTENT_URI, cvLogEntry,
                            String.format("%s = ?", "_id"),
                            new String[]{ Long.toString(getLogEntryId()) });

                    afterLogEntryChanged();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);

            final AlertDialog alert = builder.create();
            alert.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            alert.setInverseBackgroundForced(true);
            alert.show();
        }
    }

    /**
     * Kennzeichnungen
     */
    class MesswertListItem_Kennzeichnungen implements IMesswertListItem, AdapterView.OnItemClickListener {

        /**
         * Both fields are rebuilt each time showDialog runs; onItemClick and the OK handler then
         * work on this current list.
         */
        private KennzeichnungenAdapter kennzeichnungenAdapter;

        private List<VOKennzeichnung> listKennzeichnungen;

        /**
         * {@inheritDoc}
         */
        @Override
        public void onEditValue() {
            // When labels exist, the dialog still takes the checked states from the stored text,
            // which it re-reads itself.
            if (hasValue()) {
                /*
                 * Kennzeichnungen bearbeiten
                 */
                Log.d(LOG_TAG, String.format("has value"));

                int idxKennzeichnungen = cursorLogEntry
                        .getColumnIndex("kennzeichnungen");
                int kennzeichnungen = cursorLogEntry.getInt(idxKennzeichnungen);

                showDialog(kennzeichnungen);
            } else {
                /*
                 * neuen Kennzeichnungen-Eintrag anlegen
                 */
                Log.d(LOG_TAG, String.format("has NO value"));

                showDialog(null);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onRemoveValue() {
            /*
             * Log Entry aktualisieren
             */
            ContentValues cvLogEntry = new ContentValues();
            // Setting the column to NULL makes hasValue false and brings back the add label.
            cvLogEntry.putNull("kennzeichnungen");
            getContentResolver().update(LogEntry.CONTENT_URI, cvLogEntry,
                    String.format("%s = ?", "_id"),
                    new String[]{ Long.toString(getLogEntryId()) });

            afterLogEntryChanged();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void init(ViewHolder viewHolder) {
            viewHolder.viewImage.setImageResource(R.drawable.kennzeichnung);

            int idxKennzeichnungen = cursorLogEntry
                    .getColumnIndex("kennzeichnungen");

            // With no labels, the normal text label is shown and the icon strip hidden; with
            // labels, the reverse.
            if (cursorLogEntry.isNull(idxKennzeichnungen)) {
                viewHolder.viewLabel.setVisibility(View.VISIBLE);
                viewHolder.viewKennzeichnungen.setVisibility(View.GONE);
                viewHolder.viewLabel.setText(String.format(
                        getString(R.string.hinzufuegen), getLabel()));
            } else {
                viewHolder.viewLabel.setVisibility(View.GONE);
                viewHolder.viewKennzeichnungen.setVisibility(View.VISIBLE);

                // Stored as ids joined by ";". Example: "2;5" gives ["2", "5"], so slot 0 shows
                // the image for 2 and slot 1 the image for 5.
                String[] sa = cursorLogEntry.getString(idxKennzeichnungen).split(";");

                // All five slots are cleared first, because a recycled view may still show icons
                // from an earlier bind.
                viewHolder.imgKennzeichnung0.setImageDrawable(null);
                viewHolder.imgKennzeichnung1.setImageDrawable(null);
                viewHolder.imgKennzeichnung2.setImageDrawable(null);
                viewHolder.imgKennzeichnung3.setImageDrawable(null);
                viewHolder.imgKennzeichnung4.setImageDrawable(null);

                // Stops at whichever is smaller, the number of stored ids or
                // Kennzeichnung.MAX_KENNZEICHNUNGEN; any index past 3 goes to the fifth slot.
                for (int i = 0; i < sa.length && i < Kennzeichnung.MAX_KENNZEICHNUNGEN; i++) {
                    ImageView imageView;
                    if (i == 0) {
                        imageView = viewHolder.imgKennzeichnung0;
                    } else if (i == 1) {
                        imageView = viewHolder.imgKennzeichnung1;
                    } else if (i == 2) {
                        imageView = viewHolder.imgKennzeichnung2;
                    } else if (i == 3) {
                        imageView = viewHolder.imgKennzeichnung3;
                    } else {
                        imageView = viewHolder.imgKennzeichnung4;
                    }

                    // Integer.valueOf throws NumberFormatException for a piece that is not a
                    // number.
                    imageView.setImageResource(Kennzeichnung.getImage(Integer.valueOf(sa[i])));
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasValue() {
            // Tests the column itself, because labels live on the entry and not in a linked table.
            int idxKennzeichnungen = cursorLogEntry
                    .getColumnIndex("kennzeichnungen");
            return !cursorLogEntry.isNull(idxKennzeichnungen);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getLabel() {
            return getString(R.string.kennzeichnung);
        }

        /**
         * Offers every label from Kennzeichnung.asList with a checkbox; OK writes the checked ids
         * back as one ";"-joined string.
         */
        private void showDialog(final Integer kennzeichnungenWert) {
            // Create custom dialog object
            AlertDialog.Builder builder = new AlertDialog.Builder(LogEntryDetailActivity.this);
            builder.setTitle(R.string.kennzeichnung);
            builder.setCancelable(false);
            builder.setIcon(R.drawable.kennzeichnung);

            View view = getLayoutInflater().inflate(R.layout.kennzeichnung_eingabe, null);
            ListView lv = (ListView) view.findViewById(R.id.list);
            // The row object handles the list clicks so it can enforce the limit on checked
            // labels.
            lv.setOnItemClickListener(this);
            listKennzeichnungen = new ArrayList<VOKennzeichnung>();
            // The checked state of each label comes from Kennzeichnung.isIn against the split
            // stored text; a NULL column leaves all labels unchecked.
            for (Integer kz : Kennzeichnung.asList()) {
                String kennzeichnungen = cursorLogEntry.getString(cursorLogEntry
                        .getColumnIndex("kennzeichnungen"));
                boolean checked;
                if (kennzeichnungen == null) {
                    checked = false;
                } else {
                    String[] saKennzeichnungen = kennzeichnungen.split(";");
                    checked = Kennzeichnung.isIn(kz, saKennzeichnungen);
                }

                listKennzeichnungen.add(new VOKennzeichnung(kz, Kennzeichnung.getImage(kz),
                        Kennzeichnung.getString(kz, LogEntryDetailActivity.this), checked));
            }
            // The adapter is kept in the field so onItemClick can redraw it after toggling.
            kennzeichnungenAdapter = new KennzeichnungenAdapter(LogEntryDetailActivity.this,
                    listKennzeichnungen);
            lv.setAdapter(kennzeichnungenAdapter);
            builder.setView(view);

            // Set up the buttons
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Starts as null and stays null if nothing is checked, so saving with no
                    // checks writes NULL and the row returns to the add state.
                    String kennzeichnungenString = null;

                    // Follows the order of asList, not the click order. Example: checking 5 and
                    // then 2 still gives "2;5" if 2 comes first in asList.
                    for (VOKennzeichnung vo : listKennzeichnungen) {
                        if (vo.checked) {
                            if (kennzeichnungenString == null) {
                                kennzeichnungenString = Integer.toString(vo.kennzeichnungId);
                            } else {
                                kennzeichnungenString = kennzeichnungenString + ";"
                                        + Integer.toString(vo.kennzeichnungId);
                            }
                        }
                    }

                    /*
                     * Log Entry aktualisieren
                     */
                    ContentValues cv = new ContentValues();
                    // ContentValues accepts the null string, which updates the column to NULL.
                    cv.put("kennzeichnungen", kennzeichnungenString);
                    getContentResolver().update(LogEntry.CONTENT_URI, cv,
                            String.format("%s = ?", "_id"),
                            new String[]{ Long.toString(getLogEntryId()) });

                    // Reloads so the row's icons and hasValue reflect the new label set.
                    afterLogEntryChanged();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);

            final AlertDialog alert = builder.create();
            alert.setInverseBackgroundForced(true);
            alert.show();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            /*
             * max. 5 Kennzeichnungen zulassen
             */
            int cntChecked = 0;
            // Counts the current checks before deciding on this click.
            for (VOKennzeichnung vo : listKennzeichnungen) {
                if (vo.checked) {
                    cntChecked++;
                }
            }

            // Unchecking is always allowed. Checking is refused once the count has reached the
            // maximum, so the number of checks can never go above it.
            if (!listKennzeichnungen.get(position).checked && cntChecked >= Kennzeichnung.MAX_KENNZEICHNUNGEN) {
                /*
                 * doch nicht anklicken
                 */
                Toast.makeText(LogEntryDetailActivity.this,
                        getString(R.string.kennzeichnung_maxItemsExceeded), Toast.LENGTH_SHORT)
                        .show();
            } else {
                // Toggles only the in-memory flag; nothing is written until OK is pressed.
                listKennzeichnungen.get(position).checked = !listKennzeichnungen.get(position).checked;
                kennzeichnungenAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Holds one label row's views, kept in the view's tag for recycling.
         */
        class KennzeichnungViewHolder {
            TextView viewText;
            CheckBox viewChecked;
            ImageView viewImage;
        }

        /**
         * The resource id -1 is passed because getView below inflates its own layout and never
         * uses the superclass's.
         */
        class KennzeichnungenAdapter extends ArrayAdapter<VOKennzeichnung> {

            public KennzeichnungenAdapter(Context context, List<VOKennzeichnung> listItems) {
                super(context, -1, listItems);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                KennzeichnungViewHolder viewHolder;

                if (convertView == null) {
                    viewHolder = new KennzeichnungViewHolder();
                    // Inflated without a parent, so the ListView applies its default layout
                    // params.
                    convertView = getLayoutInflater().inflate(R.layout.kennzeichnung_listitem, null);
                    viewHolder.viewImage = (ImageView) convertView.findViewById(R.id.img);
                    viewHolder.viewChecked = (CheckBox) convertView.findViewById(R.id.chk_selected);
                    viewHolder.viewText = (TextView) convertView.findViewById(R.id.txt_kennzeichnung);

                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (KennzeichnungViewHolder) convertView.getTag();
                }

                viewHolder.viewText.setText(getItem(position).label);
                viewHolder.viewImage.setImageResource(getItem(position).image);
                // The checkbox always mirrors the model flag, so recycled rows show the right
                // state.
                viewHolder.viewChecked.setChecked(getItem(position).checked);

                return convertView;
            }
        }

        /**
         * Model for one label choice. Only checked changes, flipped by onItemClick and read by the
         * OK handler.
         */
        class VOKennzeichnung {
            final int kennzeichnungId;
            final int image;
            final String label;
            boolean checked;

            /**
             * The Boolean argument is unboxed into the primitive field, so a null would throw.
             */
            public VOKennzeichnung(int kennzeichnungId, int image, String label, Boolean checked) {
                this.kennzeichnungId = kennzeichnungId;
                this.image = image;
                this.label = label;
                this.checked = checked;
            }
        }
    }

    /**
     * Validates a dialog's number field after every change and enables OK only for values strictly
     * between the two bounds. It also sets or clears the field's error text to match.
     */
    private class CustomTextChangedListener implements TextWatcher {

        private final AlertDialog dialog;
        private final EditText editText;
        private final int lowerLimit, upperLimit;

        public CustomTextChangedListener(AlertDialog dialog, EditText editText, int lowerLimit,
                int upperLimit) {
            this.dialog = dialog;
            this.editText = editText;
            this.lowerLimit = lowerLimit;
            this.upperLimit = upperLimit;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void afterTextChanged(Editable editable) {
            // Starts as invalid, so empty text and parse failures both leave OK disabled.
            boolean isValid = false;
            try {
                String s = editable.toString();
                // Empty text skips parsing and stays invalid.
                if (!TextUtils.isEmpty(s)) {
                    Number wert = Util.FORMAT_DECIMAL_HELPER.parse(editable.toString());
                    // Both bounds are exclusive. With 0 and 1000: "0" is invalid, "0.5" is valid,
                    // "999.9" is valid, "1000" is invalid.
                    if (wert.doubleValue() > lowerLimit && wert.doubleValue() < upperLimit) {
                        isValid = true;
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "", e);
            }

            // getButton is called while the dialog is showing, since the watcher only fires on
            // edits made in the open dialog.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isValid);
            // A null error removes the error mark; otherwise the invalid-range message is attached
            // to the field.
            editText.setError(isValid ? null : getString(R.string.wertebereich_ungueltig));
        }
    }
}
