package com.tordera.diabetesplus.typ2.services;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tordera.diabetesplus.typ2.Diary;
import com.tordera.diabetesplus.typ2.R;
import com.tordera.diabetesplus.typ2.activities.DiabetesPreferenceActivity;
import com.tordera.diabetesplus.typ2.activities.LogEntryDetailActivity;
import com.tordera.diabetesplus.typ2.activities.OadListActivity;
import com.tordera.diabetesplus.typ2.communication.Communication;
import com.tordera.diabetesplus.typ2.provider.BasalInsulin;
import com.tordera.diabetesplus.typ2.provider.BolusInsulin;
import com.tordera.diabetesplus.typ2.provider.DatabaseHelper;
import com.tordera.diabetesplus.typ2.provider.OadPrototyp;
import com.tordera.diabetesplus.typ2.provider.Sportart;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.CatalogueServer;

/** The background sync against the catalogue stand-in on this machine (en_US: the "en" catalogue). */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    /**
     * The four last-sync preference keys, listed in the same order (OAD, sport, bolus, basal) as
     * the request paths in PATHS below, so loops over either treat all four lists alike.
     */
    private static final String[] KEYS = { SyncService.LAST_SYNC_OAD, SyncService.LAST_SYNC_SPORT,
            SyncService.LAST_SYNC_BOLUS_INSULIN, SyncService.LAST_SYNC_BASAL_INSULIN };
    private static final String[] PATHS = { "/getoadwithlocalev2", "/sportslistwithlocale",
            "/shortactinglistwithlocale", "/longactinglistwithlocale" };
    /**
     * One day in milliseconds (86,400,000). Tests subtract DAY plus 60,000 so that a stored time
     * is a minute past the one-day age that makes a tick fetch a list again.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private CatalogueServer server;
    private SharedPreferences prefs;
    private Locale locale;

    @Before
    public void startCatalogue() throws Exception {
        // Kept so that stopCatalogue can put back the default Locale that some tests replace.
        locale = Locale.getDefault();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A fresh server for each test, stopped in stopCatalogue, so request counts checked in one
        // test come only from that test's ticks.
        server = CatalogueServer.start("127.0.0.1", 8080, new File("stubs/server/catalogue.xml"));
    }

    @After
    public void stopCatalogue() {
        server.stop();
        Locale.setDefault(locale);
    }

    /**
     * Creates the service as a host does and waits until its Timer's first tick (run at once) is
     * over. The Timer is then cancelled, so no later tick of this service runs into another test.
     */
    private void tick() throws Exception {
        // create() runs the service's onCreate, which has already set up the Timer that firstTick
        // reads.
        Timer timer = firstTick(Robolectric.buildService(SyncService.class).create().get());
        // Without this cancel, later ticks of this service could keep running into the next test
        // and change its rows, preferences or request counts.
        timer.cancel();
        // Runs whatever the tick posted to the main looper, so that the assertions see its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The service's Timer, once its first tick is over: a task put on it behind that tick runs when the tick returns. */
    private static Timer firstTick(SyncService service) throws Exception {
        // The field is private and is read by its name "timer", so renaming it in SyncService
        // makes this throw NoSuchFieldException.
        Field field = SyncService.class.getDeclaredField("timer");
        field.setAccessible(true);
        Timer timer = (Timer) field.get(service);
        CountDownLatch done = new CountDownLatch(1);
        // A java.util.Timer runs its tasks one after another on a single thread, so this task, due
        // after 100 ms, can only run once the tick running at that moment has returned.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                done.countDown();
            }
        }, 100);
        // If the tick takes more than 60 seconds, await returns false and the test fails with
        // "tick finished".
        assertTrue("tick finished", done.await(60, TimeUnit.SECONDS));
        return timer;
    }

    /** Rows of uri in insertion order, the given columns joined by '|'. */
    private static List<String> rows(Uri uri, String... columns) {
        List<String> rows = new ArrayList<>();
        // Sorting by _id gives insertion order. This is how order-sensitive assertions check the
        // sequence the sync stored the rows in.
        Cursor c = Diary.resolver().query(uri, null, null, null, "_id");
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (String column : columns) {
                // For example, columns NAME and ACTIVE give a row such as "Running|1". The
                // separator goes in front of every column except the first.
                row.append(row.length() == 0 ? "" : "|").append(c.getString(c.getColumnIndexOrThrow(column)));
            }
            rows.add(row.toString());
        }
        c.close();
        return rows;
    }

    private static void setActive(String sport, int active) {
        ContentValues cv = new ContentValues();
        cv.put(Sportart.ACTIVE, active);
        // Matches by name, so a sport name that is not stored updates nothing and the test's later
        // expectations would not hold.
        Diary.resolver().update(Sportart.CONTENT_URI, cv, "name = ?", new String[] { sport });
    }

    @Test
    public void firstSyncFillsTheFourListsMarksEverySportActiveAndStoresTheTimes() throws Exception {
        // Taken before the tick, so every time the sync stores must be at least this value.
        long before = System.currentTimeMillis();
        tick();

        assertEquals(asList("Humalog", "NovoRapid"), rows(BolusInsulin.CONTENT_URI, BolusInsulin.NAME));
        assertEquals(asList("Lantus", "Levemir"), rows(BasalInsulin.CONTENT_URI, BasalInsulin.NAME));
        // On a first sync every sport comes in with ACTIVE 1, in the catalogue's order.
        assertEquals(asList("Running|1", "Cycling|1", "Swimming|1", "Walking & hiking|1"),
                rows(Sportart.CONTENT_URI, Sportart.NAME, Sportart.ACTIVE));
        assertEquals(asList("Metformin|500;850;1000|mg|tab.|0", "Glimepiride|1;2;3;4|mg|tab.|0"),
                rows(OadPrototyp.CONTENT_URI, OadPrototyp.NAME, OadPrototyp.DOSIERUNGEN,
                        OadPrototyp.EINHEIT_DOSIERUNG, OadPrototyp.EINHEIT_EINNAHME, OadPrototyp.TYP));
        for (String key : KEYS) {
            assertTrue(key, prefs.getLong(key, SyncService.LAST_SYNC_DEFAULT) >= before);
        }
    }

    @Test
    public void syncAfterADayKeepsTheUsersActiveAndInactiveSports() throws Exception {
        tick();
        setActive("Cycling", 0);
        // Only the sport time is made older than a day. The other three keep the fresh times from
        // the first tick, so only the sport list should be fetched again.
        long dayAgo = System.currentTimeMillis() - DAY - 60_000;
        prefs.edit().putLong(SyncService.LAST_SYNC_SPORT, dayAgo).commit();

        tick();

        // Two requests: one from each tick. The bolus path stays at one because its time is less
        // than a day old.
        assertEquals(2, server.requests("/sportslistwithlocale"));
        assertEquals("lists synced less than a day ago are left", 1, server.requests("/shortactinglistwithlocale"));
        assertEquals(asList("Running|1", "Cycling|0", "Swimming|1", "Walking & hiking|1"),
                rows(Sportart.CONTENT_URI, Sportart.NAME, Sportart.ACTIVE));
        // The new time shows that the sport sync succeeded, and the row check above shows it did
        // so without resetting Cycling's 0.
        assertTrue(prefs.getLong(SyncService.LAST_SYNC_SPORT, SyncService.LAST_SYNC_DEFAULT) > dayAgo);
    }

    @Test
    public void aBatchTheDatabaseRefusesKeepsTheUsersSportsAndTheTime() throws Exception {
        tick();
        setActive("Cycling", 0);
        long dayAgo = System.currentTimeMillis() - DAY - 60_000;
        prefs.edit().putLong(SyncService.LAST_SYNC_SPORT, dayAgo).commit();
        // the third sport of the server's list cannot be stored
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // The trigger aborts the insert of Swimming. The test expects the whole sport batch to be
        // undone, so the old rows, including Cycling's 0, and the old time must remain.
        helper.getWritableDatabase().execSQL("CREATE TRIGGER refuse BEFORE INSERT ON sportart WHEN NEW.name = 'Swimming' "
                + "BEGIN SELECT RAISE(ABORT, 'refused'); END");
        // Closing the helper leaves the trigger stored in the database, where the service's
        // inserts will meet it.
        helper.close();

        tick();

        assertEquals(2, server.requests("/sportslistwithlocale"));
        assertEquals(asList("Running|1", "Cycling|0", "Swimming|1", "Walking & hiking|1"),
                rows(Sportart.CONTENT_URI, Sportart.NAME, Sportart.ACTIVE));
        // The time stays unchanged after the failed batch, so the next tick still sees the list as
        // older than a day.
        assertEquals(dayAgo, prefs.getLong(SyncService.LAST_SYNC_SPORT, SyncService.LAST_SYNC_DEFAULT));
    }

    @Test
    public void aDestroyedServiceCancelsItsTimer() throws Exception {
        ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create();
        Timer timer = firstTick(service.get());
        // destroy() runs onDestroy. Scheduling on a cancelled java.util.Timer throws
        // IllegalStateException, which is what shows the Timer was cancelled.
        service.destroy();
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    @Test
    public void errorStatusLeavesListsAndTimesSoTheNextTickFetchesAgain() throws Exception {
        // Existing rows in all four lists, so the test can see that a failed fetch leaves them
        // alone.
        Diary.insert(BolusInsulin.CONTENT_URI, BolusInsulin.NAME, "Actrapid");
        Diary.insert(BasalInsulin.CONTENT_URI, BasalInsulin.NAME, "Protaphane");
        Diary.insert(Sportart.CONTENT_URI, Sportart.NAME, "Running", Sportart.ACTIVE, 1);
        Diary.insert(OadPrototyp.CONTENT_URI, OadPrototyp.NAME, "Acarbose", OadPrototyp.DOSIERUNGEN, "50;100",
                OadPrototyp.EINHEIT_DOSIERUNG, "mg", OadPrototyp.EINHEIT_EINNAHME, "tab.", OadPrototyp.TYP, 0);
        // Two days is well past the one-day age, so the tick selects all four lists.
        long twoDaysAgo = System.currentTimeMillis() - 2 * DAY;
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : KEYS) editor.putLong(key, twoDaysAgo);
        editor.commit();

        Locale.setDefault(Locale.FRANCE); // no French catalogue: 404 for each list
        tick();

        // Each list was asked for once, even though every answer was an error.
        for (String path : PATHS) assertEquals(path, 1, server.requests(path));
        assertEquals(asList("Actrapid"), rows(BolusInsulin.CONTENT_URI, BolusInsulin.NAME));
        assertEquals(asList("Protaphane"), rows(BasalInsulin.CONTENT_URI, BasalInsulin.NAME));
        assertEquals(asList("Running|1"), rows(Sportart.CONTENT_URI, Sportart.NAME, Sportart.ACTIVE));
        assertEquals(asList("Acarbose"), rows(OadPrototyp.CONTENT_URI, OadPrototyp.NAME));
        // still older than a day, so the next tick selects every list again
        for (String key : KEYS) assertEquals(key, twoDaysAgo, prefs.getLong(key, SyncService.LAST_SYNC_DEFAULT));

        // en_US selects the "en" catalogue, so this tick's requests succeed.
        Locale.setDefault(Locale.US);
        tick();

        for (String path : PATHS) assertEquals(path, 2, server.requests(path));
        assertEquals(asList("Humalog", "NovoRapid"), rows(BolusInsulin.CONTENT_URI, BolusInsulin.NAME));
        // Running keeps its 1. Unlike a first sync, sports that are new to a list that already had
        // rows come in with ACTIVE 0.
        assertEquals(asList("Running|1", "Cycling|0", "Swimming|0", "Walking & hiking|0"),
                rows(Sportart.CONTENT_URI, Sportart.NAME, Sportart.ACTIVE));
        for (String key : KEYS) assertTrue(key, prefs.getLong(key, SyncService.LAST_SYNC_DEFAULT) > twoDaysAgo);
    }

    @Test
    public void deviceConfigKeepsTheValueBeforeTheLineBreakAfterIt() {
        Locale.setDefault(Locale.GERMANY);
        // Checks that the device config read under the German locale has its show-Diabetes-Connect
        // flag set.
        assertTrue(Communication.getInstance().getDeviceConfig(RuntimeEnvironment.getApplication()).getShowDiabetesConnect());
    }

    @Test
    public void afterASyncSettingsEditorAndOadListOfferTheLists() throws Exception {
        // Passing false writes the defaults from R.xml.preferences only if they were never written
        // before.
        PreferenceManager.setDefaultValues(RuntimeEnvironment.getApplication(), R.xml.preferences, false);
        tick();
        setActive("Cycling", 0);

        // setup() takes the activity through create, start and resume, so its preferences are
        // built from the provider lists when they are read.
        DiabetesPreferenceActivity settings = Robolectric.buildActivity(DiabetesPreferenceActivity.class).setup().get();
        ListPreference bolus = (ListPreference) settings.findPreference(settings.getString(R.string.prefkey_bolus_insulin));
        ListPreference basal = (ListPreference) settings.findPreference(settings.getString(R.string.prefkey_basal_insulin));
        assertArrayEquals(new CharSequence[] { "Humalog", "NovoRapid" }, bolus.getEntries());
        assertArrayEquals(new CharSequence[] { "Lantus", "Levemir" }, basal.getEntryValues());

        LogEntryDetailActivity editor = Robolectric.buildActivity(LogEntryDetailActivity.class).setup().get();
        ListView items = editor.getListView();
        // The row label to look for: the "hinzufuegen" string formatted with the "sport" string.
        String sportLabel = editor.getString(R.string.hinzufuegen, editor.getString(R.string.sport));
        int sport = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Passing null as convertView makes the adapter build a new view for each row, so its
            // label can be read.
            TextView label = items.getAdapter().getView(i, null, items).findViewById(R.id.txt_label);
            if (sportLabel.contentEquals(label.getText())) sport = i;
        }
        assertTrue("sport item offered", sport >= 0);
        // Clicking the sport row opens an AlertDialog whose radio group lists the sports offered.
        shadowOf(items).performItemClick(sport);
        RadioGroup choices = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.radio_group);
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < choices.getChildCount(); i++) offered.add(((TextView) choices.getChildAt(i)).getText().toString());
        // Cycling is missing because setActive set it to 0 above. Only active sports are offered.
        assertEquals(asList("Running", "Swimming", "Walking & hiking"), offered);

        OadListActivity oads = Robolectric.buildActivity(OadListActivity.class).setup().get();
        // Opening the add item shows a chooser dialog listing the OAD prototypes.
        shadowOf(oads).clickMenuItem(0); // the add item
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListView prototypes = chooser.getListView();
        assertEquals(2, prototypes.getAdapter().getCount());
        // The chooser lists Glimepiride before Metformin, the reverse of the insertion order that
        // rows() returned after the sync.
        assertEquals("Glimepiride", prototypes.getAdapter().getItem(0).toString());
        assertEquals("Metformin", prototypes.getAdapter().getItem(1).toString());
    }
}
