/*
 * Describes the log_entry table and its provider URI, and removes one log entry together with the
 * single-row records it points to. removeLogEntry reads the entry through the ContentResolver and
 * deletes it. It then deletes every row named by one of its eight non-NULL foreign-key columns and
 * finally notifies observers of the list view.
 */
package com.tordera.diabetesplus.typ2.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class LogEntry {
    private static final String LOG_TAG = LogEntry.class.getSimpleName();

    public static final String TABLE_NAME = "log_entry";
    public static final Uri CONTENT_URI = Uri.parse("content://" + "com.tordera.diabetesplus.typ2.data" + "/" +
            TABLE_NAME);
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.diabetesplus.log_entry";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.diabetesplus.log_entry";

    // columns
    public static final String _ID = "_id";
    public static final String DATUM = "datum";
    public static final String NOTIZEN = "notizen";
    /**
     * Text column added by DatabaseHelper.onUpgrade for databases created at version 1, so older
     * rows hold NULL.
     */
    public static final String KENNZEICHNUNGEN = "kennzeichnungen";
    /**
     * Each of these foreign keys names one row in another table, and removeLogEntry deletes that
     * row when the key is not NULL. Basal and bolus both refer to insulin_wert.
     */
    public static final String FK_BASAL_INSULIN_WERT = "fk_basal_insulin_wert";
    public static final String FK_BOLUS_INSULIN_WERT = "fk_bolus_insulin_wert";
    public static final String FK_BLUTDRUCK = "fk_blutdruck";
    public static final String FK_BLUTZUCKER = "fk_blutzucker";
    public static final String FK_GEWICHT = "fk_gewicht";
    public static final String FK_MAHLZEIT = "fk_mahlzeit";
    public static final String FK_PULS = "fk_puls";
    public static final String FK_SPORTEINHEIT = "fk_sporteinheit";

    /**
     * Removes the log_entry row with the given id, then the rows it references. Any failure is
     * logged and the method returns normally, so callers cannot tell whether anything was deleted.
     */
    public static void removeLogEntry(long logEntryId, ContentResolver contentResolver) {

        Cursor cursor = null;
        try {
            Log.d(LOG_TAG, String.format("removing LogEntry with id: %d", logEntryId));

            cursor = contentResolver.query(
                    LogEntry.CONTENT_URI,
                    null,
                    String.format("%s = ?", LogEntry._ID),
                    new String[]{Long.toString(logEntryId)},
                    null);
            // If no row matches, moveToFirst returns false and the first isNull below throws. By
            // then the log_entry delete has already run, and the exception skips the remaining
            // deletes and the notification.
            cursor.moveToFirst();
            // Indexes are looked up by column name once, so the code does not depend on column
            // order in the returned row.
            int idxFkBasalInsulinWert = cursor.getColumnIndex(LogEntry.FK_BASAL_INSULIN_WERT);
            int idxFkBlutdruck = cursor.getColumnIndex(LogEntry.FK_BLUTDRUCK);
            int idxFkBlutzucker = cursor.getColumnIndex(LogEntry.FK_BLUTZUCKER);
            int idxFkBolusInsulinWert = cursor.getColumnIndex(LogEntry.FK_BOLUS_INSULIN_WERT);
            int idxFkGewicht = cursor.getColumnIndex(LogEntry.FK_GEWICHT);
            int idxFkMahlzeit = cursor.getColumnIndex(LogEntry.FK_MAHLZEIT);
            int idxFkPuls = cursor.getColumnIndex(LogEntry.FK_PULS);
            int idxFkSporteinheit = cursor.getColumnIndex(LogEntry.FK_SPORTEINHEIT);

            // The entry is deleted before the rows it references; their ids are still read from
            // the cursor, which was positioned on the row beforehand.
            contentResolver.delete(
                    LogEntry.CONTENT_URI,
                    String.format("%s = ?", LogEntry._ID),
                    new String[]{Long.toString(logEntryId)});

            // A NULL key means this entry has no such record, so nothing is deleted for it.
            if (!cursor.isNull(idxFkBasalInsulinWert)) {
                contentResolver.delete(
                        InsulinWert.CONTENT_URI,
                        String.format("%s = ?", InsulinWert._ID),
                        new String[]{Long.toString(cursor.getLong(idxFkBasalInsulinWert))});
            }
            if (!cursor.isNull(idxFkBlutdruck)) {
                contentResolver.delete(
                        Blutdruck.CONTENT_URI,
                        String.format("%s = ?", "_id"),
                        new String[]{Long.toString(cursor.getLong(idxFkBlutdruck))});
            }
            if (!cursor.isNull(idxFkBlutzucker)) {
                contentResolver.delete(
                        Blutzucker.CONTENT_URI,
                        String.format("%s = ?", "_id"),
                        new String[]{Long.toString(cursor.getLong(idxFkBlutzucker))});
            }
            // Bolus doses share the insulin_wert table with basal doses, so both keys delete
            // through InsulinWert.CONTENT_URI.
            if (!cursor.isNull(idxFkBolusInsulinWert)) {
                contentResolver.delete(
                        InsulinWert.CONTENT_URI,
                        String.format("%s = ?", InsulinWert._ID),
                        new String[]{Long.toString(cursor.getLong(idxFkBolusInsulinWert))});
            }
            if (!cursor.isNull(idxFkGewicht)) {
                contentResolver.delete(
                        Gewicht.CONTENT_URI,
                        String.format("%s = ?", Gewicht._ID),
                        new String[]{Long.toString(cursor.getLong(idxFkGewicht))});
            }
            if (!cursor.isNull(idxFkMahlzeit)) {
                contentResolver.delete(
                        Mahlzeit.CONTENT_URI,
                        String.format("%s = ?", Mahlzeit._ID),
                        new String[]{Long.toString(cursor.getLong(idxFkMahlzeit))});
            }
            if (!cursor.isNull(idxFkPuls)) {
                contentResolver.delete(
                        Puls.CONTENT_URI,
                        String.format("%s = ?", Puls._ID),
                        new String[]{Long.toString(cursor.getLong(idxFkPuls))});
            }
            if (!cursor.isNull(idxFkSporteinheit)) {
                contentResolver.delete(
                        Sporteinheit.CONTENT_URI,
                        String.format("%s = ?", Sporteinheit._ID),
                        new String[]{Long.toString(cursor.getLong(idxFkSporteinheit))});
            }

            // Observers registered on the list view's URI are told to re-query once every delete
            // has run.
            contentResolver.notifyChange(ViewLogEntryList.CONTENT_URI, null);
        } catch (Exception e) {
            Log.e(LOG_TAG, "", e);
        } finally {
            // Closes the cursor on every path, including when a query or delete throws; a null
            // cursor is skipped.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
