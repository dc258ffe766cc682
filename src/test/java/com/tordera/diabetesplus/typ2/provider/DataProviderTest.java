/*
 * Exercises the content provider through the application's ContentResolver. It covers plain table
 * URIs for insert, update, query and delete; limit and offset parameters on the log entry list
 * view; a single entry addressed by id; and the columns that view derives from an entry and its
 * linked values. It also checks intake counts in the medication view, the refusal of unknown URIs,
 * and that LogEntry.removeLogEntry deletes an entry together with its value rows and intakes while
 * keeping the medication itself.
 */
package com.tordera.diabetesplus.typ2.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.tordera.diabetesplus.typ2.Diary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider as the manifest registers it, on the schema that DatabaseHelper builds from the assets. */
@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private Cursor view(long id) {
        // Fails the test if the view has no row with this id, and returns the cursor already on
        // that row.
        Cursor c = resolver.query(ViewLogEntryList.CONTENT_URI, null, "_id = ?", new String[]{Long.toString(id)}, null);
        assertTrue(c.moveToFirst());
        return c;
    }

    @Test
    public void tableUrisInsertQueryUpdateDelete() {
        long a = Diary.insert(Blutzucker.CONTENT_URI, "wert", 120, "einheit", 1);
        long b = Diary.insert(Blutzucker.CONTENT_URI, "wert", 95, "einheit", 1);

        ContentValues values = new ContentValues();
        values.put("wert", 101.0);
        // Both update and delete report the number of affected rows, here exactly one each.
        assertEquals(1, resolver.update(Blutzucker.CONTENT_URI, values, "_id = ?", new String[]{Long.toString(a)}));
        Cursor c = resolver.query(Blutzucker.CONTENT_URI, null, null, null, "_id");
        assertEquals(2, c.getCount());
        // Sorting by _id puts row a first, so the updated value is read from the first row.
        c.moveToFirst();
        assertEquals(101.0, c.getDouble(c.getColumnIndex("wert")), 0.001);

        assertEquals(1, resolver.delete(Blutzucker.CONTENT_URI, "_id = ?", new String[]{Long.toString(b)}));
        assertEquals(1, resolver.query(Blutzucker.CONTENT_URI, null, null, null, null).getCount());
    }

    @Test
    public void limitAndOffsetPageTheViewNewestFirst() {
        // Entries are created out of date order so that the expected order can only come from
        // sorting on the date, newest first, and not from insert order.
        long oldest = Diary.entry("2026-01-01 08:00:00");
        long newest = Diary.entry("2026-01-03 08:00:00");
        long middle = Diary.entry("2026-01-02 21:30:00");

        Cursor firstTwo = resolver.query(ViewLogEntryList.CONTENT_URI.buildUpon()
                .appendQueryParameter(DataProvider.QUERY_PARAMETER_LIMIT, "2").build(), null, null, null, null);
        assertEquals(2, firstTwo.getCount());
        firstTwo.moveToFirst();
        assertEquals(newest, firstTwo.getLong(firstTwo.getColumnIndex("_id")));
        firstTwo.moveToNext();
        assertEquals(middle, firstTwo.getLong(firstTwo.getColumnIndex("_id")));

        Cursor third = resolver.query(ViewLogEntryList.CONTENT_URI.buildUpon()
                .appendQueryParameter(DataProvider.QUERY_PARAMETER_LIMIT, "2")
                .appendQueryParameter(DataProvider.QUERY_PARAMETER_OFFSET, "2").build(), null, null, null, null);
        assertEquals(1, third.getCount());
        third.moveToFirst();
        assertEquals(oldest, third.getLong(third.getColumnIndex("_id")));
    }

    @Test
    public void queryByLogEntryId() {
        Diary.entry("2026-01-01 08:00:00");
        long id = Diary.entry("2026-02-01 09:15:00");
        // Appending the id to the entry URI selects exactly that row, even though another entry
        // exists.
        Cursor c = resolver.query(Uri.withAppendedPath(LogEntry.CONTENT_URI, Long.toString(id)), null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("2026-02-01 09:15:00", c.getString(c.getColumnIndex(LogEntry.DATUM)));
    }

    @Test
    public void viewColumnsForEntryWithoutValues() {
        long id = Diary.entry("2026-03-04 07:05:09");
        Cursor c = view(id);
        assertEquals("2026-03-04", c.getString(c.getColumnIndex(ViewLogEntryList.TAG)));
        // UHRZEIT keeps hours and minutes only, while TAG_PLUS_UHRZEIT keeps the full stored
        // value.
        assertEquals("07:05", c.getString(c.getColumnIndex(ViewLogEntryList.UHRZEIT)));
        assertEquals("2026-03-04 07:05:09", c.getString(c.getColumnIndex(ViewLogEntryList.TAG_PLUS_UHRZEIT)));
        // With no linked value rows, the value columns come back as SQL NULL, not as zero or empty
        // text.
        assertTrue(c.isNull(c.getColumnIndex(ViewLogEntryList.BLUTZUCKER_WERT)));
        assertTrue(c.isNull(c.getColumnIndex("erstes_medikament_name")));
    }

    @Test
    public void viewColumnsForEntryWithValues() {
        long bz = Diary.insert(Blutzucker.CONTENT_URI, "wert", 140, "einheit", 1);
        long bolus = Diary.insert(InsulinWert.CONTENT_URI, "name", "Humalog", "menge", 4);
        long basal = Diary.insert(InsulinWert.CONTENT_URI, "name", "Lantus", "menge", 12);
        long id = Diary.entry("2026-03-04 12:00:00",
                LogEntry.FK_BLUTZUCKER, bz, LogEntry.FK_BOLUS_INSULIN_WERT, bolus, LogEntry.FK_BASAL_INSULIN_WERT, basal,
                LogEntry.NOTIZEN, "nach dem Essen");
        long metformin = Diary.insert(Medikament.CONTENT_URI, "name", "Metformin 500mg", "active", 1, "deleted", 0,
                "is_oad", 1, "typ", 0, "einheit_einnahme", "Tabl.");
        long aspirin = Diary.insert(Medikament.CONTENT_URI, "name", "Aspirin", "active", 1, "deleted", 0,
                "is_oad", 0, "typ", 0, "einheit_einnahme", "Tabl.");
        Diary.insert(MedikamentEinnahme.CONTENT_URI, "fk_log_entry", id, "fk_medikament", metformin, "menge", 1);
        Diary.insert(MedikamentEinnahme.CONTENT_URI, "fk_log_entry", id, "fk_medikament", aspirin, "menge", 2);

        // The entry has two intakes, yet the view must not repeat the entry once per intake.
        assertEquals("one row per entry, whatever its intakes", 1,
                resolver.query(ViewLogEntryList.CONTENT_URI, null, null, null, null).getCount());
        Cursor c = view(id);
        assertEquals(140.0, c.getDouble(c.getColumnIndex(ViewLogEntryList.BLUTZUCKER_WERT)), 0.001);
        assertEquals("Humalog", c.getString(c.getColumnIndex("bolus_insulin_name")));
        assertEquals(12.0, c.getDouble(c.getColumnIndex("basal_insulin_menge")), 0.001);
        // The expected first medication is Metformin, whose intake row was inserted before
        // Aspirin's.
        assertEquals("Metformin 500mg", c.getString(c.getColumnIndex("erstes_medikament_name")));
        assertEquals("Tabl.", c.getString(c.getColumnIndex("erstes_medikament_einheit")));
        assertEquals("nach dem Essen", c.getString(c.getColumnIndex("notizen")));

        // The filter keeps only non-deleted OADs, so Aspirin is excluded and Metformin's single
        // intake gives a count of 1.
        Cursor m = resolver.query(ViewMedikamentPlusEinnahmen.CONTENT_URI, null, "is_oad = ? and deleted = ?",
                new String[]{"1", "0"}, "name");
        assertEquals(1, m.getCount());
        m.moveToFirst();
        assertEquals(1, m.getInt(m.getColumnIndex("anzahl_einnahmen")));
    }

    @Test
    public void unknownUriIsRefused() {
        Uri unknown = Uri.parse("content://com.tordera.diabetesplus.typ2.data/unbekannt");
        // Each call must throw IllegalArgumentException; fail is reached only if it returns
        // normally, and the empty catch accepts the expected exception.
        try {
            resolver.query(unknown, null, null, null, null);
            fail("query");
        } catch (IllegalArgumentException expected) {
        }
        try {
            resolver.insert(unknown, new ContentValues());
            fail("insert");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void removeLogEntryRemovesItsValues() {
        long bz = Diary.insert(Blutzucker.CONTENT_URI, "wert", 140, "einheit", 1);
        long puls = Diary.insert(Puls.CONTENT_URI, "wert", 72);
        long id = Diary.entry("2026-03-04 12:00:00",
                LogEntry.FK_BLUTZUCKER, bz, LogEntry.FK_PULS, puls);
        long keep = Diary.entry("2026-03-05 12:00:00");
        long med = Diary.insert(Medikament.CONTENT_URI, "name", "Metformin 500mg", "active", 1, "deleted", 0,
                "is_oad", 1, "typ", 0, "einheit_einnahme", "Tabl.");
        Diary.insert(MedikamentEinnahme.CONTENT_URI, "fk_log_entry", id, "fk_medikament", med, "menge", 1);

        // Removes the entry with its blood glucose, pulse and intake rows; the other entry and the
        // medication row must survive.
        LogEntry.removeLogEntry(id, resolver);

        Cursor rest = resolver.query(LogEntry.CONTENT_URI, null, null, null, null);
        assertEquals(1, rest.getCount());
        rest.moveToFirst();
        assertEquals(keep, rest.getLong(rest.getColumnIndex("_id")));
        assertEquals(0, resolver.query(Blutzucker.CONTENT_URI, null, null, null, null).getCount());
        assertEquals(0, resolver.query(Puls.CONTENT_URI, null, null, null, null).getCount());
        assertEquals(0, resolver.query(MedikamentEinnahme.CONTENT_URI, null, null, null, null).getCount());
        assertEquals(1, resolver.query(Medikament.CONTENT_URI, null, null, null, null).getCount());
    }
}
