/*
 * Test helpers that write rows through the app's content resolver, so each insert passes through
 * the app's own provider. insert takes alternating column names and values. entry puts the date
 * column in front of further pairs. bloodSugar first inserts a reading and then a log entry that
 * points at the reading's new id.
 */
package com.tordera.diabetesplus.typ2;

import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.tordera.diabetesplus.typ2.provider.Blutzucker;
import com.tordera.diabetesplus.typ2.provider.LogEntry;

import org.robolectric.RuntimeEnvironment;

/** Rows for the tests, written through the app's provider. */
public final class Diary {

    private Diary() {
    }

    public static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Inserts column/value pairs; numbers are stored as numbers. */
    public static long insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        // Pairs must come as name then value. With an odd count, pairs[i + 1] runs past the end
        // and throws.
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            // Every Number is stored as a double, so 120 becomes 120.0. Any other value is cast to
            // String, so other types throw ClassCastException.
            if (value instanceof Number) values.put((String) pairs[i], ((Number) value).doubleValue());
            else values.put((String) pairs[i], (String) value);
        }
        Uri inserted = resolver().insert(uri, values);
        // A null URI from the provider fails the test with a message naming the table's URI.
        assertNotNull("insert into " + uri, inserted);
        // The new row's id is read from the last path segment of the returned URI.
        return Long.parseLong(inserted.getLastPathSegment());
    }

    /** A log entry at datum ('yyyy-MM-dd HH:mm:ss') with the given further columns. */
    public static long entry(String datum, Object... pairs) {
        Object[] all = new Object[pairs.length + 2];
        all[0] = LogEntry.DATUM;
        all[1] = datum;
        System.arraycopy(pairs, 0, all, 2, pairs.length);
        return insert(LogEntry.CONTENT_URI, all);
    }

    /** A log entry holding one blood-sugar reading in mg/dl. */
    public static long bloodSugar(String datum, double mgDl) {
        // The unit column gets the mg/dl preference value parsed from its string resource, so
        // readings are stored in mg/dl.
        long bz = insert(Blutzucker.CONTENT_URI, Blutzucker.WERT, mgDl, Blutzucker.EINHEIT,
                Integer.parseInt(RuntimeEnvironment.getApplication().getString(R.string.prefvalue_blutzucker_einheit_mg_dl)));
        return entry(datum, LogEntry.FK_BLUTZUCKER, bz);
    }

    public static int count(Uri uri) {
        Cursor c = resolver().query(uri, null, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
