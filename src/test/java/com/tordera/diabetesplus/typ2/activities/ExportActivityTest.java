/*
 * Robolectric tests for the export screen. Each test seeds diary entries through Diary, builds the
 * activity with start() and presses buttons with click(), then reads back the PDF that the mail
 * button writes to external storage. PDFBox loads that file: export() returns all of its text,
 * textIn() crops the text to a rectangle, and lowestLine() finds the bottom of the drawn lines so
 * that layout can be checked. The helpers ago(), iso() and shown() give the same calendar day as
 * stored in the diary and as printed in the PDF, so assertions compare like with like. setUp()
 * loads preference defaults and marks storage as mounted before any test starts the activity.
 */
package com.tordera.diabetesplus.typ2.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.tordera.diabetesplus.typ2.Diary;
import com.tordera.diabetesplus.typ2.R;
import com.tordera.diabetesplus.typ2.provider.Blutdruck;
import com.tordera.diabetesplus.typ2.provider.LogEntry;
import com.tordera.diabetesplus.typ2.provider.Puls;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.PDFTextStripperByArea;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest {

    /**
     * Used for string resources and shared preferences in the assertions.
     */
    private Application app;
    /**
     * Set by start() and null until then, so every test must call start() before it touches the
     * screen.
     */
    private ExportActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // With readAgain false, only keys that have no value yet get their defaults, so
        // preferences a test writes before start() are kept.
        PreferenceManager.setDefaultValues(app, R.xml.preferences, false);
        // Lets the export write its file; storageThatCannotBeWrittenShowsAnError switches this to
        // MEDIA_SHARED before start() to get the error path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private void start() {
        // setup() takes the activity through create, start and resume, and idling the main looper
        // then runs any work it posted, so the screen is settled before the test looks at it.
        activity = Robolectric.buildActivity(ExportActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs what the click posted, so dialogs, the written PDF and the
        // started chooser are in place before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Steps back from the current moment, keeping the time of day; months are taken off before
     * days, so ago(1, 2) on 31 March gives the clamped last day of February minus two days.
     */
    private static Calendar ago(int months, int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -months);
        cal.add(Calendar.DAY_OF_MONTH, -days);
        return cal;
    }

    private static String iso(Calendar cal, String time) {
        // Builds the timestamp text the diary takes, for example a Calendar on 1 March 2024 with
        // "08:00:00" gives "2024-03-01 08:00:00"; only the date comes from cal.
        return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()) + " " + time;
    }

    /** The date as the PDF prints it. */
    private static String shown(Calendar cal) {
        // The same 1 March 2024 prints as "01.03.2024".
        return new SimpleDateFormat("dd.MM.yyyy").format(cal.getTime());
    }

    private static File pdfFile() {
        // The name depends only on today's date, so repeated exports in one test overwrite the
        // same path and each export() reads the newest file.
        return new File(Environment.getExternalStorageDirectory(), "diabetesplus_export/export_"
                + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".pdf");
    }

    /** Presses the mail button and returns the text of the PDF written. */
    private String export() throws IOException {
        click(R.id.btn_mail);
        // Loading the file right after the click relies on click() having idled the looper;
        // try-with-resources closes the document again.
        try (PDDocument doc = Loader.loadPDF(pdfFile())) {
            return new PDFTextStripper().getText(doc);
        }
    }

    /**
     * The rectangle is in PDF points measured from the top left of the page. Whitespace runs
     * collapse to one space and the result is trimmed, so a caption wrapped over two lines
     * compares as one string, and an area with no text gives an empty string.
     */
    private static String textIn(PDDocument doc, int page, float x, float y, float w, float h) throws IOException {
        PDFTextStripperByArea stripper = new PDFTextStripperByArea();
        stripper.addRegion("r", new Rectangle2D.Float(x, y, w, h));
        stripper.extractRegions(doc.getPage(page));
        return stripper.getTextForRegion("r").trim().replaceAll("\\s+", " ");
    }

    /** The y (from the top) of the lowest line drawn on the page. */
    private static float lowestLine(PDPage page) throws IOException {
        // A one-element array so the anonymous engine below can update the value.
        final float[] lowest = {0};
        // PDF y grows upward, so height - y turns each point into a distance from the top edge.
        final float height = page.getMediaBox().getHeight();
        new PDFGraphicsStreamEngine(page) {
            // Every path point passes through moveTo, which keeps the largest distance from the
            // top; lines and the four corners of rectangles are fed through it, curves are
            // ignored, and a page with no paths gives 0.
            @Override public void moveTo(float x, float y) { lowest[0] = Math.max(lowest[0], height - y); }
            @Override public void lineTo(float x, float y) { moveTo(x, y); }
            @Override public void appendRectangle(Point2D p0, Point2D p1, Point2D p2, Point2D p3) {
                for (Point2D p : new Point2D[] {p0, p1, p2, p3}) moveTo((float) p.getX(), (float) p.getY());
            }
            @Override public void drawImage(PDImage pdImage) { }
            @Override public void clip(int windingRule) { }
            @Override public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) { }
            // Required by the abstract engine; the origin is returned because no caller here uses
            // the current point.
            @Override public Point2D getCurrentPoint() { return new Point2D.Float(); }
            @Override public void closePath() { }
            @Override public void endPath() { }
            @Override public void strokePath() { }
            @Override public void fillPath(int windingRule) { }
            @Override public void fillAndStrokePath(int windingRule) { }
            @Override public void shadingFill(COSName shadingName) { }
        }.processPage(page);
        return lowest[0];
    }

    private static int background(View button) {
        // The resource id the background drawable was inflated from, which can be compared
        // directly with R.drawable ids.
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    @Test
    public void periodButtonsShowTheChoice() {
        start();
        View genau = activity.findViewById(R.id.btn_genauer_zeitraum);
        View bestimmt = activity.findViewById(R.id.btn_bestimmter_zeitraum);
        View drei = activity.findViewById(R.id.btn_bestimmter_zeitraum_3_monate);
        View sechs = activity.findViewById(R.id.btn_bestimmter_zeitraum_6_monate);
        // By default the exact period is chosen: its button is coloured and only its area is
        // visible.
        assertEquals(R.drawable.selector_button_colored, background(genau));
        assertEquals(R.drawable.selector_button_gray, background(bestimmt));
        assertTrue(activity.findViewById(R.id.area_genauer_zeitraum).isShown());
        assertFalse(activity.findViewById(R.id.area_bestimmter_zeitraum).isShown());

        click(R.id.btn_bestimmter_zeitraum);
        assertEquals(R.drawable.selector_button_gray, background(genau));
        assertEquals(R.drawable.selector_button_colored, background(bestimmt));
        assertFalse(activity.findViewById(R.id.area_genauer_zeitraum).isShown());
        assertTrue(activity.findViewById(R.id.area_bestimmter_zeitraum).isShown());
        // Switching to the fixed period highlights the three-month option before any choice is
        // made.
        assertEquals(R.drawable.selector_button_colored, background(drei));

        click(R.id.btn_bestimmter_zeitraum_6_monate);
        assertEquals(R.drawable.selector_button_gray, background(drei));
        assertEquals(R.drawable.selector_button_colored, background(sechs));
    }

    @Test
    public void exactDatesFromThePickersBoundTheExport() throws Exception {
        // With the range set below from 6 months ago to 1 month ago, only inside (5 months ago)
        // falls in it; before is 7 months ago and after only two days ago.
        Calendar before = ago(7, 0), inside = ago(5, 0), after = ago(0, 2);
        Diary.bloodSugar(iso(before, "08:00:00"), 101);
        Diary.bloodSugar(iso(inside, "08:00:00"), 102);
        Diary.bloodSugar(iso(after, "08:00:00"), 103);
        start();
        Calendar von = ago(6, 0), bis = ago(1, 0);
        pick(R.id.btn_genauer_zeitraum_von, von);
        pick(R.id.btn_genauer_zeitraum_bis, bis);
        // The button shows the chosen start date in the device's short date format.
        assertEquals(android.text.format.DateFormat.getDateFormat(activity).format(von.getTime()),
                ((Button) activity.findViewById(R.id.btn_genauer_zeitraum_von)).getText().toString());

        String text = export();
        // The PDF header shows the chosen range as start - end.
        assertTrue(text.contains(shown(von) + " - " + shown(bis)));
        assertTrue(text.contains(shown(inside)));
        assertFalse(text.contains(shown(before)));
        assertFalse(text.contains(shown(after)));
    }

    private void pick(int button, Calendar date) {
        click(button);
        // The click opened a DatePickerDialog, which is the newest dialog shown.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        // Only the positive button hands the date to the screen; idling afterwards applies it.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fixedPeriodThreeMonthsOrAll() throws Exception {
        // The fixed period starts at three months, so the reading 4 months ago falls outside it
        // and the one 2 months ago falls inside.
        Calendar old = ago(4, 0), recent = ago(2, 0);
        Diary.bloodSugar(iso(old, "08:00:00"), 101);
        Diary.bloodSugar(iso(recent, "09:00:00"), 102);
        start();
        click(R.id.btn_bestimmter_zeitraum);
        String text = export();
        assertTrue(text.contains(shown(recent)));
        assertFalse(text.contains(shown(old)));

        // The second export overwrites the same file, and its header spans from the oldest entry
        // to the newest.
        click(R.id.btn_bestimmter_zeitraum_alle);
        text = export();
        // "all" shows the span the entries cover
        assertTrue(text.contains(shown(old) + " - " + shown(recent)));
    }

    @Test
    public void exportWritesThePdfAndOffersItByMail() throws Exception {
        // commit() writes synchronously, so the name, birth date and recipient are stored before
        // the activity starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.prefkey_nutzername), "Erika Muster")
                .putString(app.getString(R.string.prefkey_geburtsdatum), "1960-04-12")
                .putString(app.getString(R.string.prefkey_email_arzt), "praxis@example.org").commit();
        // The first day gets two blood-sugar readings; the second gets one entry that carries a
        // note plus blood pressure and pulse rows linked through the ids Diary.insert returns.
        Calendar first = ago(0, 3), second = ago(0, 2);
        Diary.bloodSugar(iso(first, "08:00:00"), 123);
        Diary.bloodSugar(iso(first, "12:30:00"), 145);
        Diary.entry(iso(second, "07:45:00"), LogEntry.NOTIZEN, "Spaziergang am Fluss",
                LogEntry.FK_BLUTDRUCK, Diary.insert(Blutdruck.CONTENT_URI, Blutdruck.SYSTOLISCH, 130, Blutdruck.DIASTOLISCH, 85),
                LogEntry.FK_PULS, Diary.insert(Puls.CONTENT_URI, Puls.WERT, 72));
        start();

        String text = export();
        assertTrue(text.contains("Erika Muster"));
        // Without any choice, the export covers three months back to today.
        assertTrue(text.contains(shown(ago(3, 0)) + " - " + shown(ago(0, 0))));
        // Both times of the first day must appear along with its date.
        assertTrue(text.contains(shown(first)) && text.contains("08:00") && text.contains("12:30"));
        assertTrue(text.contains("123") && text.contains("145"));
        assertTrue(text.contains("07:45: Spaziergang am Fluss"));
        assertTrue(text.contains("130 / 85 " + app.getString(R.string.mm_hg)));
        assertTrue(text.contains("72 " + app.getString(R.string.bpm)));
        // The statistics count two readings, the two blood-sugar values of the first day.
        assertTrue(text.contains(app.getString(R.string.statistik_blutzucker_anzahl_messwerte) + " 2"));
        try (PDDocument doc = Loader.loadPDF(pdfFile())) {
            assertEquals(3, doc.getNumberOfPages());
            // The delta of 1 point allows for rounding in the media box.
            assertEquals("A4, as the layout is measured for", 842, doc.getPage(0).getMediaBox().getHeight(), 1);
            // header cells and the notes caption show whole
            assertEquals(app.getString(R.string.export_pdf_caption_geburtstag) + ": 12.04.1960", textIn(doc, 0, 240, 50, 120, 30));
            assertEquals(app.getString(R.string.export_pdf_caption_sport_und_notizen), textIn(doc, 0, 50, 160, 95, 50));
        }

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail goes out through a chooser whose title and wrapped ACTION_SEND intent are
        // checked next.
        assertEquals(app.getString(R.string.mail_export_versenden_mit), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The recipient comes from the preference written at the start of the test, and the
        // attachment is the PDF file's Uri.
        assertArrayEquals(new String[] {"praxis@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(Uri.fromFile(pdfFile()), mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void tablesAndNotesStayClearOfTheirBordersAndTheFooter() throws Exception {
        // Five days with one reading each, from one to five days ago, plus a long note six days
        // ago.
        for (int d = 1; d <= 5; d++) {
            Diary.bloodSugar(iso(ago(0, d), "08:00:00"), 100 + d);
        }
        // three lines at the width of the notes area plus 5 points, four at its own width
        Diary.entry(iso(ago(0, 6), "09:00:00"), LogEntry.NOTIZEN, "Arzttermin eine eine grünen Stunde nach war und danach "
                + "Tabletten Montag Heute Blutdruck wieder gespürt Frühstück grünen Heute genommen Tabletten Blutdruck am "
                + "morgen Tabletten nicht nicht alles");
        start();
        export();
        try (PDDocument doc = Loader.loadPDF(pdfFile())) {
            String footer = app.getString(R.string.export_pdf_caption_footer);
            // The band from y 750 to 792 across the page holds only the footer caption and the
            // page number 1.
            assertEquals(footer + " 1", textIn(doc, 0, 0, 750, 612, 42));
            // On the second page, nothing may be printed between the lowest drawn line and the top
            // of the footer band at y 750.
            float bottom = lowestLine(doc.getPage(1));
            assertEquals("", textIn(doc, 1, 0, bottom, 612, 750 - bottom));
        }
    }

    @Test
    public void aDayTallerThanAPageIsExportedOnAPageOfItsOwn() throws Exception {
        Diary.bloodSugar(iso(ago(0, 1), "08:00:00"), 101);
        StringBuilder note = new StringBuilder();
        // 900 repetitions of one word, so a single day's note is too long for one page.
        for (int i = 0; i < 900; i++) note.append("Notiz ");
        Diary.entry(iso(ago(0, 2), "09:00:00"), LogEntry.NOTIZEN, note.toString());
        start();
        // the export gets its own thread here, so an export that never ends fails the test instead of hanging it
        Thread export = new Thread(() -> activity.findViewById(R.id.btn_mail).performClick());
        // A daemon thread cannot keep the test JVM alive if the export hangs.
        export.setDaemon(true);
        export.start();
        // Waits at most 60 seconds for the export thread.
        export.join(60000);
        assertFalse("the export does not end", export.isAlive());
        try (PDDocument doc = Loader.loadPDF(pdfFile())) {
            assertEquals("the day before, the tall day, statistics", 3, doc.getNumberOfPages());
            assertTrue(new PDFTextStripper().getText(doc).contains(shown(ago(0, 2))));
        }
    }

    @Test
    public void periodWithoutEntriesShowsAnError() {
        // The only reading is 5 months old, outside the default three-month range, so the export
        // finds no entries.
        Diary.bloodSugar(iso(ago(5, 0), "08:00:00"), 101);
        start();
        click(R.id.btn_mail);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.chart_keine_werte), shadowOf(dialog).getMessage().toString());
        // The export stops before writing a file or starting the mail chooser.
        assertFalse(pdfFile().exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void storageThatCannotBeWrittenShowsAnError() {
        Diary.bloodSugar(iso(ago(0, 1), "08:00:00"), 101);
        // Set before start() so the activity sees storage that cannot be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
        start();
        click(R.id.btn_mail);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.export_verzeichnis_fehler), shadowOf(dialog).getMessage().toString());
        assertFalse(pdfFile().exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
