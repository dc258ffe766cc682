/*
 * Drives ChartActivity in a German locale and checks four things: the line chart of one week's
 * blood-sugar readings, the pie chart counting readings into five bands over a chosen range, how
 * mode and date survive configuration changes, and dragging the pager's band. Readings are written
 * with Diary before the activity starts. The helpers click views or menu items and then idle the
 * main looper. They read charts back through TChart's series, axes, tools and legend. Drawn
 * screens are searched pixel by pixel for known colours and saved under target.
 */
package com.tordera.diabetesplus.typ2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.steema.teechart.TChart;
import com.steema.teechart.legend.LegendResolver;
import com.steema.teechart.styles.Series;
import com.steema.teechart.tools.ColorBand;
import com.steema.teechart.tools.ScrollPager;
import com.steema.teechart.tools.SeriesBand;
import com.tordera.diabetesplus.typ2.Diary;
import com.tordera.diabetesplus.typ2.R;
import com.tordera.diabetesplus.typ2.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** In a German locale, as the app's users have it: weeks start on Monday, decimals use a comma. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartActivityTest {

    /**
     * Menu item ids for clickMenuItem: 0 switches to the pie chart, 1 back to the line chart.
     */
    private static final int MENU_LINE = 1;
    private static final int MENU_PIE = 0;

    private Application app;
    /**
     * Kept so that tests can change configuration or recreate the activity through it.
     */
    private ActivityController<ChartActivity> controller;
    private ChartActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // With readAgain false, only keys that have no value yet get their defaults, so each test
        // starts with the default unit and target range.
        PreferenceManager.setDefaultValues(app, R.xml.preferences, false);
    }

    private void start() {
        controller = Robolectric.buildActivity(ChartActivity.class).setup();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Re-read after every idle, because configuration changes and recreate leave a new
        // activity instance in the controller.
        activity = controller.get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void menu(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    private void rotate(String orientation) {
        // The plus sign adds the orientation to the current qualifiers, so the de-rDE locale
        // stays.
        RuntimeEnvironment.setQualifiers("+" + orientation);
        controller.configurationChange();
        // The views are reached through the activity again after the change.
        controller.visible();
        idle();
    }

    /** Draws the screen as the display would; the line chart sets up its pager on its first paint. */
    private Bitmap draw() {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Work posted while painting, such as setting up the line chart's pager, runs only once
        // the looper is idled.
        idle();
        return bitmap;
    }

    private static void save(Bitmap bitmap, String name) throws Exception {
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Whether some pixel has the colour, give or take 2 per channel for blending on other CPUs. */
    private static boolean hasColor(Bitmap bitmap, int rgb) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Reads the whole bitmap into one array, row by row.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int pixel : pixels) {
            if (near(pixel, rgb)) return true;
        }
        return false;
    }

    private static boolean near(int pixel, int rgb) {
        int near = 0;
        // Shifts 0, 8 and 16 compare blue, green and red, and alpha is ignored. For example, pixel
        // 0xFF33B6E4 against 0x33B5E5 differs by 0, 1 and 1, so it counts as near.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((pixel >> shift & 0xFF) - (rgb >> shift & 0xFF)) <= 2) near++;
        }
        return near == 3;
    }

    private TChart chart(int subarea) {
        // Each chart is the first child of its subarea layout.
        return (TChart) ((LinearLayout) activity.findViewById(subarea)).getChildAt(0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static List<Double> values(Series series, boolean x) {
        List<Double> result = new ArrayList<Double>();
        for (int i = 0; i < series.getCount(); i++) {
            // For the line chart, x values are times in milliseconds, which millis produces from a
            // date string.
            result.add(x ? series.getXValues().getValue(i) : series.getYValues().getValue(i));
        }
        return result;
    }

    private static double millis(String datum) throws Exception {
        // Returned as a double so it compares directly with the chart's double values.
        return Util.FORMAT_ISO8601.parse(datum).getTime();
    }

    private static String daysAgo(int days, String time) {
        return StatistikActivityTest.daysAgo(days, time);
    }

    /** The shown week, Monday to Sunday around the day days ago, as the range text shows it. */
    private static String week(int days) {
        Calendar monday = Calendar.getInstance();
        monday.add(Calendar.DAY_OF_YEAR, -days);
        // With weeks starting on Monday, setting DAY_OF_WEEK stays within the same week. A
        // Thursday goes back three days to its Monday, and Sunday is six days after that Monday.
        monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        Calendar sunday = (Calendar) monday.clone();
        sunday.add(Calendar.DAY_OF_YEAR, 6);
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
        return format.format(monday.getTime()) + " - " + format.format(sunday.getTime());
    }

    private static List<String> legend(TChart chart) throws Exception {
        // The legend resolver is private in TChart, so it is read by reflection.
        Field field = TChart.class.getDeclaredField("legendResolver");
        field.setAccessible(true);
        LegendResolver resolver = (LegendResolver) field.get(chart);
        List<String> result = new ArrayList<String>();
        // Five items, one for each band of the pie.
        for (int i = 0; i < 5; i++) {
            result.add(resolver.getItemText(chart.getLegend(), null, i, null));
        }
        return result;
    }

    @Test
    public void lineChartShowsTheWeeksReadingsInUserUnitWithTargetBandAndPages() throws Exception {
        // Switches to mmol/l with a target range of 4.5 to 8, given as mmol/l values.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.prefkey_blutzucker_einheit), app.getString(R.string.prefvalue_blutzucker_einheit_mmol_l))
                .putString(app.getString(R.string.prefkey_blutzucker_zielbereich_von), "4.5")
                .putString(app.getString(R.string.prefkey_blutzucker_zielbereich_bis), "8")
                .commit();
        Diary.bloodSugar(daysAgo(0, "08:00:00"), 90);
        Diary.bloodSugar(daysAgo(7, "09:30:00"), 180);
        start();

        assertEquals(week(0), text(R.id.txt_current_range));
        TChart chart = chart(R.id.subarea_scrollpagerchart);
        // Only today's reading falls in the current Monday-to-Sunday week, since seven days ago
        // always lies in the previous week.
        assertEquals(Arrays.asList(millis(daysAgo(0, "08:00:00"))), values(chart.getSeries(0), true));
        // 90 mg/dl is shown as 4.995 mmol/l. At the same factor, 180 mg/dl appears as 9.99 a week
        // back.
        assertEquals(4.995, chart.getSeries(0).getYValues().getValue(0), 0.001);
        // The left axis ends at 22 in mmol/l.
        assertEquals(22, chart.getAxes().getLeft().getMaximum(), 0);
        // the target band: tool 1 fills between the lines at bis and von
        SeriesBand band = (SeriesBand) chart.getTools().getTool(1);
        // Both bounds are flat lines, two points each, at the chosen bis and von.
        assertEquals(Arrays.asList(8.0, 8.0), values(band.getSeries(), false));
        assertEquals(Arrays.asList(4.5, 4.5), values(band.getSeries2(), false));

        click(R.id.btn_previous);
        assertEquals(week(7), text(R.id.txt_current_range));
        assertEquals(9.99, chart(R.id.subarea_scrollpagerchart).getSeries(0).getYValues().getValue(0), 0.001);

        click(R.id.btn_next);
        // Two steps forward go back to this week and then on to next week. Next week has no
        // readings, so the no-values text replaces the chart.
        click(R.id.btn_next);
        assertEquals(week(-7), text(R.id.txt_current_range));
        assertEquals(View.VISIBLE, visibility(R.id.txt_keine_werte_scrollpager));
        assertEquals(View.GONE, visibility(R.id.subarea_scrollpagerchart));
    }

    @Test
    public void pieChartCountsReadingsOfTheChosenRangeIntoFiveBands() throws Exception {
        // Both readings are older than two weeks, which is the pie's range on opening, so the pie
        // first shows the no-values text.
        Diary.bloodSugar(daysAgo(20, "08:00:00"), 70);
        Diary.bloodSugar(daysAgo(100, "08:00:00"), 300);
        start();
        menu(MENU_PIE);

        assertEquals(View.VISIBLE, visibility(R.id.area_piechart));
        assertEquals(View.GONE, visibility(R.id.area_scrollpagerchart));
        // nothing in the last two weeks
        assertEquals(View.VISIBLE, visibility(R.id.txt_keine_werte_piechart));
        assertEquals(View.GONE, visibility(R.id.subarea_piechart));

        Diary.bloodSugar(daysAgo(0, "08:00:00"), 50);
        Diary.bloodSugar(daysAgo(0, "12:00:00"), 100);
        Diary.bloodSugar(daysAgo(1, "12:00:00"), 150);
        click(R.id.btn_letzte_2_monate);
        assertEquals(View.GONE, visibility(R.id.txt_keine_werte_piechart));
        assertEquals(View.VISIBLE, visibility(R.id.subarea_piechart));
        TChart pie = chart(R.id.subarea_piechart);
        // The bands come from the default range of 80 to 140: under 56 (70 % of 80), 56 to 80, 80
        // to 140, 140 to 182 (130 % of 140), and over 182. Within two months, 50, 70, 100 and 150
        // fill the first four bands. The 300 from 100 days ago is out of range, so the last band
        // is 0.
        assertEquals(Arrays.asList(1.0, 1.0, 1.0, 1.0, 0.0), values(pie.getSeries(0), false));
        assertEquals(Arrays.asList("< 56,0 mg/dl", "56,0 mg/dl bis 80,0 mg/dl", "80,0 mg/dl bis 140,0 mg/dl",
                "140,0 mg/dl bis 182,0 mg/dl", "> 182,0 mg/dl"), legend(pie));

        click(R.id.btn_alle);
        // All readings include the 300, so the last band counts 1.
        assertEquals(Arrays.asList(1.0, 1.0, 1.0, 1.0, 1.0), values(chart(R.id.subarea_piechart).getSeries(0), false));
        click(R.id.btn_letzte_2_wochen);
        // Within two weeks, only 50, 100 and 150 remain, so the 56-to-80 band drops to 0.
        assertEquals(Arrays.asList(1.0, 0.0, 1.0, 1.0, 0.0), values(chart(R.id.subarea_piechart).getSeries(0), false));
    }

    @Test
    public void keepsModeAndDateAcrossConfigurationChanges() throws Exception {
        Diary.bloodSugar(daysAgo(0, "08:00:00"), 100);
        Diary.bloodSugar(daysAgo(7, "08:00:00"), 120);
        Diary.bloodSugar(daysAgo(20, "08:00:00"), 140);
        start();
        click(R.id.btn_previous);
        // Draws once so that the line chart's pager is set up before switching to the pie.
        draw();
        menu(MENU_PIE);
        click(R.id.btn_alle);

        rotate("land");
        assertEquals(View.VISIBLE, visibility(R.id.area_piechart));
        // 100, 120 and 140 all count in the 80-to-140 band, so the middle slice is 3.
        assertEquals(Arrays.asList(0.0, 0.0, 3.0, 0.0, 0.0), values(chart(R.id.subarea_piechart).getSeries(0), false));
        Calendar shown = Calendar.getInstance();
        shown.add(Calendar.DAY_OF_YEAR, -7);
        // In pie mode the range text shows the month and year of the kept date, seven days back.
        assertEquals(new SimpleDateFormat("MMMMM yyyy").format(shown.getTime()), text(R.id.txt_current_range));

        rotate("port");
        assertEquals(View.VISIBLE, visibility(R.id.area_piechart));
        menu(MENU_LINE);
        // Back in line mode, the week of the day shown before the rotations comes back.
        assertEquals(week(7), text(R.id.txt_current_range));
        draw();
        // the pager's band is centred on midnight of the day shown before the rotations
        ColorBand band = ((ScrollPager) chart(R.id.subarea_scrollpagerchart).getTools().getTool(0)).getColorBandTool();
        // The band's centre must be within 1 ms of midnight of that day.
        assertEquals(millis(daysAgo(7, "00:00:00")), (band.getStart() + band.getEnd()) / 2, 1);
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void aSundayIsShownInItsOwnWeekWhereWeeksStartOnSunday() throws Exception {
        // Days since the last Sunday, from DAY_OF_WEEK where Sunday is 1. A Wednesday (4) gives 3,
        // and a Sunday gives 0.
        int sunday = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY) % 7;
        Diary.bloodSugar(daysAgo(sunday, "08:00:00"), 100);
        Bundle state = new Bundle();
        // The saved state's "calendar" value opens the activity on that Sunday at midnight.
        state.putLong("calendar", (long) millis(daysAgo(sunday, "00:00:00")));
        controller = Robolectric.buildActivity(ChartActivity.class).setup(state);
        idle();
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
        // The expected range runs from the Monday six days before to that Sunday. The Sunday ends
        // its Monday-to-Sunday week even under en-US.
        assertEquals(format.format(Util.FORMAT_ISO8601_TAG.parse(daysAgo(sunday + 6, ""))) + " - "
                + format.format(Util.FORMAT_ISO8601_TAG.parse(daysAgo(sunday, ""))), text(R.id.txt_current_range));
        assertEquals(View.VISIBLE, visibility(R.id.subarea_scrollpagerchart));
    }

    /** Puts a finger on the pager's band, found by its fill on the drawn chart, and drags it by dx. */
    private void dragBand(TChart chart, float dx) {
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        // Bounding box of all pixels near the band's fill colour. right stays -1 if no pixel
        // matches.
        int left = Integer.MAX_VALUE, right = -1, top = Integer.MAX_VALUE, bottom = -1;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (near(bitmap.getPixel(x, y), 0xCCD9F2)) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        assertTrue("band shown", right >= 0);
        // The finger goes down at the centre of the box.
        float x = (left + right) / 2f, y = (top + bottom) / 2f;
        long down = SystemClock.uptimeMillis();
        // The down event must be consumed, or the chart would not get the moves that follow. The
        // finger moves in two steps of dx / 2, 50 ms apart, then lifts.
        assertTrue(chart.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0)));
        chart.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, x + dx, y, 0));
        idle();
    }

    private static boolean shows(TChart chart, String datum) throws Exception {
        // A time counts as shown when it lies between the bottom axis' minimum and maximum.
        return chart.getAxes().getBottom().getMinimum() <= millis(datum) && millis(datum) <= chart.getAxes().getBottom().getMaximum();
    }

    @Test
    public void draggingTheBandMovesTheMainChartToThatDayWhichAConfigurationChangeKeeps() throws Exception {
        // last week, from Thursday, so that the band can move back to Monday on any day
        int monday = 6 + (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        Diary.bloodSugar(daysAgo(monday, "07:30:00"), 100);
        Diary.bloodSugar(daysAgo(monday - 2, "07:30:00"), 120);
        Diary.bloodSugar(daysAgo(monday - 2, "18:00:00"), 140);
        Diary.bloodSugar(daysAgo(monday - 3, "07:00:00"), 160);
        Bundle state = new Bundle();
        // The activity opens on that Thursday, so Monday's reading starts out off the main chart.
        state.putLong("calendar", (long) millis(daysAgo(monday - 3, "00:00:00")));
        controller = Robolectric.buildActivity(ChartActivity.class).setup(state);
        idle();
        draw();
        TChart chart = chart(R.id.subarea_scrollpagerchart);
        assertTrue(shows(chart, daysAgo(monday - 3, "07:00:00")));
        assertFalse(shows(chart, daysAgo(monday, "07:30:00")));

        // Drags left by the chart's whole width, further than the band can go.
        dragBand(chart, -chart.getWidth());
        // the band stops at the start of the week, Monday 00:00, and keeps its width of 0.98 days
        assertEquals(millis(daysAgo(monday, "00:00:00")), chart.getAxes().getBottom().getMinimum(), 1);
        // The span must be 0.98 days, within one second.
        assertEquals(0.98 * 24 * 3600000, chart.getAxes().getBottom().getMaximum() - chart.getAxes().getBottom().getMinimum(), 1000);
        assertTrue(shows(chart, daysAgo(monday, "07:30:00")));

        // After recreation, the week text, the band's centre and the visible reading must all
        // still match the Monday the band was dragged to.
        controller.recreate();
        idle();
        draw();
        assertEquals(week(monday), text(R.id.txt_current_range));
        ColorBand band = ((ScrollPager) chart(R.id.subarea_scrollpagerchart).getTools().getTool(0)).getColorBandTool();
        assertEquals(millis(daysAgo(monday, "00:00:00")), (band.getStart() + band.getEnd()) / 2, 1);
        assertTrue(shows(chart(R.id.subarea_scrollpagerchart), daysAgo(monday, "07:30:00")));
    }

    @Test
    public void screenShowsPointsTargetBandAndSlices() throws Exception {
        // With the default range, 100 falls in the target band, 250 above 182 and 40 below 56, so
        // the pie gets three coloured slices.
        Diary.bloodSugar(daysAgo(0, "00:30:00"), 100);
        Diary.bloodSugar(daysAgo(0, "04:00:00"), 250);
        Diary.bloodSugar(daysAgo(0, "06:00:00"), 40);
        start();
        draw();
        // The first draw sets up the pager, and the second captures the chart that results.
        Bitmap line = draw();
        save(line, "ChartActivityTest-line");
        // Searches for the colours of the points and the target band, and then of the pie's low,
        // target and high slices.
        assertTrue("points", hasColor(line, 0x33B5E5));
        assertTrue("target band", hasColor(line, 0xCCE6CC));

        menu(MENU_PIE);
        Bitmap pie = draw();
        save(pie, "ChartActivityTest-pie");
        assertTrue("< 70 %", hasColor(pie, 0xFF0000));
        assertTrue("target", hasColor(pie, 0x008000));
        assertTrue("> 130 %", hasColor(pie, 0x4B0082));
    }
}
