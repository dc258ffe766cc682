package com.tordera.diabetesplus.typ2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tordera.diabetesplus.typ2.Diary;
import com.tordera.diabetesplus.typ2.R;
import com.tordera.diabetesplus.typ2.Session;
import com.tordera.diabetesplus.typ2.communication.diabetesconnect.vo.VOImportResponseLine;
import com.tordera.diabetesplus.typ2.provider.LogEntry;
import com.tordera.diabetesplus.typ2.provider.Sporteinheit;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.PortalServer;

/** The upload screen and its log screen, against the portal stand-in on this machine (port 443). */
@RunWith(RobolectricTestRunner.class)
public class ExportDiabetesConnectActivityTest {

    /**
     * The sign-in the server is started with; tests pass other values to get the error dialogs.
     */
    private static final String USER = "anna";
    private static final String PASSWORD = "geheim";

    /**
     * Stays null in tests that never start the server, hence the null check in stopPortal().
     */
    private PortalServer portal;

    @Before
    public void runTasksAtOnce() {
        // Runs each AsyncTask on the thread that executes it, so its background work and result
        // handling are done by the time the click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopPortal() {
        if (portal != null) portal.stop();
    }

    private void startPortal() throws Exception {
        // The server is given a keystore file with its password, and the one user and password it
        // accepts.
        portal = PortalServer.start("127.0.0.1", 443, new File("target/portal.p12"), "changeit".toCharArray(), USER, PASSWORD);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ExportDiabetesConnectActivity open() {
        ExportDiabetesConnectActivity activity = Robolectric.buildActivity(ExportDiabetesConnectActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Fills in the sign-in and presses start. */
    private static void upload(ExportDiabetesConnectActivity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.txt_username)).setText(user);
        ((EditText) activity.findViewById(R.id.txt_password)).setText(password);
        activity.findViewById(R.id.btn_start).performClick();
        // Idling runs the result callbacks posted during the upload, so the alert or progress
        // dialog is showing afterwards.
        idle();
    }

    private static String dialogText() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void press(int button) {
        // The button constant picks positive, negative or neutral; idling then runs what the
        // button triggers, such as finishing or starting another screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private static String progressText() {
        // Returns the message of the first ProgressDialog among the shown dialogs, or null when
        // none was shown.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog) return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        }
        return null;
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static long sport(String datum, int minutes) {
        // Stores a sport unit with the given length and then a diary entry pointing to it; the
        // returned id is the entry id, which the portal uses as the identifier.
        long unit = Diary.insert(Sporteinheit.CONTENT_URI, Sporteinheit.LAENGE, minutes, Sporteinheit.SPORTART, "Laufen");
        return Diary.entry(datum, LogEntry.FK_SPORTEINHEIT, unit);
    }

    private static int severityIcon(ListView list, int position) {
        // Each call builds a fresh row view, and the icon is identified by the resource id its
        // background came from.
        View row = list.getAdapter().getView(position, null, list);
        return shadowOf(row.findViewById(R.id.img_severity).getBackground()).getCreatedFromResId();
    }

    @Test
    public void uploadSendsAllEntriesBatchByBatchAndClosesOnSuccess() throws Exception {
        startPortal();
        List<String> ids = new ArrayList<>();
        // The entry ids in insert order; the assertion below expects the portal to have received
        // them in the same order.
        for (int day = 1; day <= 4; day++) ids.add(Long.toString(Diary.bloodSugar("2024-03-0" + day + " 08:00:00", 100 + day)));
        ExportDiabetesConnectActivity activity = open();

        upload(activity, USER, PASSWORD);

        assertEquals(ids, portal.importedIdentifiers(USER));
        // The final progress text shows that all four entries were sent.
        assertEquals("4 von 4 Einträgen übertragen", progressText());
        assertEquals(text(R.string.export_diabetes_connect_success), dialogText());
        // Dismissing the success dialog closes the screen.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void uploadingAgainShowsThePortalsWarningsInTheLogScreen() throws Exception {
        startPortal();
        // The first upload imports both entries, so sending them again brings one warning per
        // entry, two log rows in total.
        long first = Diary.bloodSugar("2024-03-01 08:00:00", 120);
        Diary.bloodSugar("2024-03-02 08:00:00", 130);
        upload(open(), USER, PASSWORD);
        ExportDiabetesConnectActivity again = open();

        upload(again, USER, PASSWORD);
        assertEquals(text(R.string.export_diabetes_connect_exportWarnings), dialogText());
        press(DialogInterface.BUTTON_NEUTRAL);

        Intent shown = shadowOf(again).getNextStartedActivity();
        assertEquals(ExportDiabetesConnectLogActivity.class.getName(), shown.getComponent().getClassName());
        ExportDiabetesConnectLogActivity log = Robolectric.buildActivity(ExportDiabetesConnectLogActivity.class, shown).setup().get();
        ListView list = log.getListView();
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // Row 0 is about the first entry, named by its id.
        assertEquals("Eintrag " + first + " wurde bereits importiert und nicht erneut übernommen.",
                ((TextView) row.findViewById(R.id.txt_msg)).getText().toString());
        assertEquals(R.drawable.diabetes_connect_warning, severityIcon(list, 0));

        log.findViewById(R.id.btn_close).performClick();
        Intent back = shadowOf(log).getNextStartedActivity();
        assertEquals(LogEntryListActivity.class.getName(), back.getComponent().getClassName());
        // Masking the flags checks that FLAG_ACTIVITY_CLEAR_TOP is set, whatever other flags are
        // present.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void errorLinesShowTheErrorIcon() {
        VOImportResponseLine error = new VOImportResponseLine();
        // A line of type 1 is one the log screen marks with the error icon.
        error.setType(1);
        error.setText("abgelehnt");
        // The log screen reads its lines from the Session singleton, so no upload is needed here.
        Session.getInstance().setListResponseLines(Arrays.asList(error));
        ListView list = Robolectric.buildActivity(ExportDiabetesConnectLogActivity.class).setup().get().getListView();
        assertEquals(R.drawable.diabetes_connect_error, severityIcon(list, 0));
    }

    @Test
    public void wrongPasswordAndMissingSignInAreReported() throws Exception {
        startPortal();
        Diary.bloodSugar("2024-03-01 08:00:00", 120);
        ExportDiabetesConnectActivity activity = open();

        upload(activity, USER, "falsch");
        // A wrong password gets the bad-credentials message.
        assertEquals(text(R.string.export_diabetes_connect_badCredentials), dialogText());

        // An empty user name and an empty password each give the same message, and nothing reaches
        // the portal.
        upload(activity, "", PASSWORD);
        assertEquals(text(R.string.export_diabetes_connect_noUsernamePssword), dialogText());
        // Dismisses the dialog before the next attempt.
        press(DialogInterface.BUTTON_NEUTRAL);
        upload(activity, USER, "");
        assertEquals(text(R.string.export_diabetes_connect_noUsernamePssword), dialogText());
        assertTrue(portal.importedIdentifiers(USER).isEmpty());
    }

    @Test
    public void oddSportDurationsAskFirstAndAreSentRoundedToQuarterHours() throws Exception {
        startPortal();
        // Durations of 5, 22 and 23 minutes; the expected values below show 22 rounded down to 15,
        // 23 rounded up to 30, and 5 raised to 15 rather than dropped to 0.
        long five = sport("2024-03-01 08:00:00", 5);
        long twentyTwo = sport("2024-03-01 09:00:00", 22);
        long twentyThree = sport("2024-03-01 10:00:00", 23);
        ExportDiabetesConnectActivity activity = open();

        upload(activity, USER, PASSWORD);
        assertEquals(text(R.string.export_diabetes_connect_sportWarning), dialogText());
        // Declining the warning sends nothing.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(portal.importedIdentifiers(USER).isEmpty());

        upload(activity, USER, PASSWORD);
        // Confirming sends the entries with their durations rounded.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(text(R.string.export_diabetes_connect_success), dialogText());
        assertEquals(15, minutes(five));
        assertEquals(15, minutes(twentyTwo));
        assertEquals(30, minutes(twentyThree));
    }

    private int minutes(long entry) {
        // Reads the minutes field of the entry the portal stored under that id.
        return portal.importedEntry(USER, Long.toString(entry)).get("sporteinheitMinuten").asInt();
    }

    @Test
    public void aBrokenConnectionEndsTheUploadWithAnError() throws Exception {
        // No server is started on port 443 here; the socket below takes the port instead.
        for (int day = 1; day <= 3; day++) Diary.bloodSugar("2024-03-0" + day + " 08:00:00", 120);
        ExportDiabetesConnectActivity activity = open();
        // the upload gets its own thread here, so an upload that never ends fails the test instead of hanging it
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread upload = new Thread(task);
            upload.setDaemon(true);
            upload.start();
            try {
                upload.join(60000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            assertFalse("the upload does not end", upload.isAlive());
        });
        // a server on the portal's port that drops every connection
        try (ServerSocket dropping = new ServerSocket(443, 50, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try {
                    while (true) dropping.accept().close();
                } catch (Exception closed) {
                    // the test is over
                }
            }).start();
            upload(activity, USER, PASSWORD);
        }
        // A dropped connection ends in the general communication error.
        assertEquals(text(R.string.kommunikation_allgemeiner_fehler), dialogText());
    }

    @Test
    public void withoutTheCompanionAppTheScreenOffersTheAppStore() {
        // Robolectric's package manager lists no companion app, so opening the screen shows the
        // alert right away.
        ExportDiabetesConnectActivity activity = open();
        assertEquals(text(R.string.export_diabetes_connect_alert_text), dialogText());
        press(DialogInterface.BUTTON_NEGATIVE);
        // Declining starts nothing and keeps the screen open.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        activity = open();
        // Accepting starts an ACTION_VIEW intent pointing at the companion app's store page.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.tordera.diabetesconnect.android", store.getDataString());
    }

    @Test
    public void withTheCompanionAppInstalledNothingIsOffered() {
        PackageInfo app = new PackageInfo();
        app.packageName = "com.tordera.diabetesconnect.android";
        // Registering the package lets the screen's check find it, so no alert is shown.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        open();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
