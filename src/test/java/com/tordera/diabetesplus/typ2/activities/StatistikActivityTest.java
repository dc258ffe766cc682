/*
 * Tests the statistics screen against diary entries built in code. Blood glucose, insulin and meal
 * values are stored in mixed units and linked to log entries dated relative to today, so the
 * 2-week, 4-week and 2-month windows do not shift as time passes. The activity is started
 * afterwards, and each of its three LinearLayout areas is read back as "label value" strings in
 * child order. One test sets mmol/l and grams of carbohydrate as the display units and checks the
 * converted averages; the other checks that an empty diary yields zeros.
 */
package com.tordera.diabetesplus.typ2.activities;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordera.diabetesplus.typ2.Diary;
import com.tordera.diabetesplus.typ2.R;
import com.tordera.diabetesplus.typ2.Util;
import com.tordera.diabetesplus.typ2.provider.Blutzucker;
import com.tordera.diabetesplus.typ2.provider.InsulinWert;
import com.tordera.diabetesplus.typ2.provider.LogEntry;
import com.tordera.diabetesplus.typ2.provider.Mahlzeit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatistikActivityTest {

    private Application app;

    @Before
    public void setUp() {
        // The defaults must be loaded before a test changes or reads the unit preferences.
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.setDefaultValues(app, R.xml.preferences, false);
    }

    /** 'yyyy-MM-dd HH:mm:ss' of the day daysAgo days before today, at the given time. */
    static String daysAgo(int days, String time) {
        // Subtracting on the live calendar keeps entries relative to the run date; for example, 20
        // days falls inside the 4-week window but not the 2-week one.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -days);
        return Util.FORMAT_ISO8601_TAG.format(cal.getTime()) + " " + time;
    }

    private String pref(int valueId) {
        return app.getString(valueId);
    }

    private static long reading(String datum, double wert, String einheit) {
        // The unit preference values are parsed as integers and stored as such; a non-numeric
        // value would throw NumberFormatException. The value row is inserted before the log entry
        // that points to it through the foreign key.
        long bz = Diary.insert(Blutzucker.CONTENT_URI, Blutzucker.WERT, wert, Blutzucker.EINHEIT, Integer.parseInt(einheit));
        return Diary.entry(datum, LogEntry.FK_BLUTZUCKER, bz);
    }

    private static long insulin(String datum, String fk, double menge) {
        long iw = Diary.insert(InsulinWert.CONTENT_URI, InsulinWert.MENGE, menge, InsulinWert.NAME, "X");
        // fk chooses whether the amount counts as bolus or basal insulin; the name is always "X".
        return Diary.entry(datum, fk, iw);
    }

    private static long meal(String datum, double wert, String einheit) {
        long mz = Diary.insert(Mahlzeit.CONTENT_URI, Mahlzeit.WERT, wert, Mahlzeit.EINHEIT, Integer.parseInt(einheit));
        return Diary.entry(datum, LogEntry.FK_MAHLZEIT, mz);
    }

    private static List<String> items(StatistikActivity activity, int areaId) {
        LinearLayout area = (LinearLayout) activity.findViewById(areaId);
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < area.getChildCount(); i++) {
            // Reads the label and value views of each child and joins them with one space,
            // matching the expected strings.
            result.add(((TextView) area.getChildAt(i).findViewById(R.id.txt_statistik_label)).getText() + " "
                    + ((TextView) area.getChildAt(i).findViewById(R.id.txt_statistik_value)).getText());
        }
        return result;
    }

    @Test
    public void showsStatisticsComputedFromEntriesInUserUnits() {
        String mgDl = pref(R.string.prefvalue_blutzucker_einheit_mg_dl);
        String mmolL = pref(R.string.prefvalue_blutzucker_einheit_mmol_l);
        // commit() writes synchronously, so the activity built later sees mmol/l and carbohydrate
        // grams as the display units.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.prefkey_blutzucker_einheit), mmolL)
                .putString(app.getString(R.string.prefkey_mahlzeit_einheit), pref(R.string.prefvalue_mahlzeit_einheit_kh))
                .commit();
        // today: 90 and 126 mg/dl, 6 IU bolus, 3 BE + 12 g KH = 48 g
        reading(daysAgo(0, "08:00:00"), 90, mgDl);
        reading(daysAgo(0, "12:00:00"), 126, mgDl);
        insulin(daysAgo(0, "12:00:00"), LogEntry.FK_BOLUS_INSULIN_WERT, 6);
        meal(daysAgo(0, "08:00:00"), 3, pref(R.string.prefvalue_mahlzeit_einheit_be));
        meal(daysAgo(0, "12:00:00"), 12, pref(R.string.prefvalue_mahlzeit_einheit_kh));
        // 20 days ago: 9 mmol/l (162.2 mg/dl), 20 IU basal, 2.4 KE = 24 g
        reading(daysAgo(20, "08:00:00"), 9, mmolL);
        insulin(daysAgo(20, "22:00:00"), LogEntry.FK_BASAL_INSULIN_WERT, 20);
        meal(daysAgo(20, "12:00:00"), 2.4, pref(R.string.prefvalue_mahlzeit_einheit_ke));
        // 40 and 100 days ago: one reading each
        reading(daysAgo(40, "08:00:00"), 180, mgDl);
        // The reading 100 days old counts in the overall mean and in the per-day rate, but falls
        // outside the 2-month HbA1c window.
        reading(daysAgo(100, "08:00:00"), 360, mgDl);

        StatistikActivity activity = Robolectric.buildActivity(StatistikActivity.class).setup().get();

        // 5 readings on 4 days; means 183.6, 108 and 126.1 mg/dl; 2 months 139.5 mg/dl -> (139.5 + 86) / 33.3
        assertEquals(Arrays.asList("Anzahl Messwerte: 5", "Messwerte pro Tag im Durchschnitt: 1.3",
                "Durchschnitt aller Werte: 10.2 mmol/l", "Durchschnitt der letzten 2 Wochen: 6.0 mmol/l",
                "Durchschnitt der letzten 4 Wochen: 7.0 mmol/l", "HbA1c geschätzt, in Prozent: 6.8"),
                items(activity, R.id.area_blutzuckerdaten));
        // insulin per day over the 4 days with entries
        assertEquals(Arrays.asList("Bolusinsulin pro Tag im Durchschnitt: 1.5",
                "Basalinsulin pro Tag im Durchschnitt: 5.0", "Verhältnis Basal zu Bolus: 3.3"),
                items(activity, R.id.area_insulindaten));
        // 48 g today plus 24 g twenty days ago make 72 g; the expected 36.0 equals 72 g over the 2
        // days that have meals.
        assertEquals(Arrays.asList("Kohlenhydrate (g) pro Tag im Durchschnitt: 36.0"),
                items(activity, R.id.area_mahlzeitdaten));
    }

    @Test
    public void emptyDiaryShowsZerosInsteadOfFailing() {
        // No entries and no unit changes, so the default units mg/dl and BE apply.
        StatistikActivity activity = Robolectric.buildActivity(StatistikActivity.class).setup().get();

        // Every mean falls back to 0, and the HbA1c formula on 0 gives 86 / 33.3 = 2.58, shown as
        // 2.6.
        assertEquals(Arrays.asList("Anzahl Messwerte: 0", "Messwerte pro Tag im Durchschnitt: 0.0",
                "Durchschnitt aller Werte: 0 mg/dl", "Durchschnitt der letzten 2 Wochen: 0 mg/dl",
                "Durchschnitt der letzten 4 Wochen: 0 mg/dl", "HbA1c geschätzt, in Prozent: 2.6"),
                items(activity, R.id.area_blutzuckerdaten));
        assertEquals(Arrays.asList("Bolusinsulin pro Tag im Durchschnitt: 0.0",
                "Basalinsulin pro Tag im Durchschnitt: 0.0", "Verhältnis Basal zu Bolus: 0.0"),
                items(activity, R.id.area_insulindaten));
        assertEquals(Arrays.asList("BE pro Tag im Durchschnitt: 0.0"), items(activity, R.id.area_mahlzeitdaten));
    }
}
