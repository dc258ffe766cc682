/*
 * Builds and migrates the app's SQLite file diabetesplus.db through Android's SQLiteOpenHelper.
 * onCreate runs once for a fresh file and issues every CREATE statement inside one transaction.
 * Some of that SQL is built inline from the table contract classes and some is read from asset
 * scripts via Util. onUpgrade applies version steps keyed on the stored version, and the version
 * passed to the superclass decides whether it runs. Both methods use the stored Context only to
 * read those assets.
 */
package com.tordera.diabetesplus.typ2.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.tordera.diabetesplus.typ2.Util;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Integer encodings of false and true, matching how SQLite keeps values of columns declared
     * BOOL as numbers.
     */
    public static final int DB_FALSE = 0;
    public static final int DB_TRUE = 1;
    private final String LOG_TAG = this.getClass().getSimpleName();
    /**
     * File name in the app's database directory; a different name would open a fresh, empty
     * database instead of migrating this one.
     */
    private final static String DATABASE_NAME = "diabetesplus.db";
    /**
     * Kept for the helper's lifetime because onCreate and onUpgrade both need it to read SQL asset
     * files.
     */
    private final Context context;

    /**
     * Passing DatabaseVersion.V2 makes SQLiteOpenHelper call onCreate for a new file and onUpgrade
     * for a file stored at a lower version; the null factory selects default cursors.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DatabaseVersion.V2);
        this.context = context;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(LOG_TAG, "onCreate()");

        // One transaction wraps every statement. If any statement throws, setTransactionSuccessful
        // is skipped and endTransaction rolls back every table created so far, so a half-built
        // schema is never committed.
        db.beginTransaction();
        try {
            // Each inline table gets an auto-incrementing _id key, matching the _ID constant of
            // its contract class.
            db.execSQL(
                    "CREATE TABLE \"" + Gewicht.TABLE_NAME + "\" (\"" + Gewicht._ID + "\" INTEGER PRIMARY KEY " +
                            " AUTOINCREMENT  NOT NULL  UNIQUE , \"" + Gewicht.GEWICHT + "\" FLOAT NOT NULL, \"" +
                            Gewicht.EINHEIT + "\" INTEGER NOT NULL);");

            // The log_entry table's definition comes from an asset script rather than inline SQL;
            // it is created before medikament_einnahme, whose foreign key names it.
            db.execSQL(Util.getInstance().readAsset(context, "log_entry.txt"));

            db.execSQL(
                    "CREATE TABLE \"" + Medikament.TABLE_NAME + "\" (\"" + Medikament._ID + "\" INTEGER PRIMARY KEY " +
                            " AUTOINCREMENT  NOT NULL  UNIQUE , \"" + Medikament.ACTIVE + "\" BOOL NOT NULL" +
                            " , \"" + Medikament.DELETED + "\" BOOL NOT NULL " +
                            ", \"" + Medikament.EINHEIT_EINNAHME + "\" TEXT NOT NULL, \"" + Medikament.IS_OAD +
                            "\" BOOL NOT NULL, \"" + Medikament.NAME + "\" TEXT NOT NULL, \"" +
                            Medikament.TYP + "\" INTEGER NOT NULL);");

            db.execSQL(
                    "CREATE TABLE \"" + OadPrototyp.TABLE_NAME + "\" (\"" + OadPrototyp._ID + "\" INTEGER PRIMARY KEY " +
                            " AUTOINCREMENT  NOT NULL  UNIQUE , \"" + OadPrototyp.NAME + "\" TEXT NOT NULL, \"" +
                            OadPrototyp.DOSIERUNGEN + "\" TEXT NOT NULL " + ", \"" + OadPrototyp.EINHEIT_DOSIERUNG +
                            "\" TEXT NOT NULL " + ", \"" + OadPrototyp.EINHEIT_EINNAHME + "\" TEXT NOT NULL, \"" +
                            OadPrototyp.TYP + "\" INTEGER NOT NULL);");

            // Join rows between medikament and log_entry; SQLite applies the cascade clauses only
            // when foreign-key enforcement is switched on for the connection.
            db.execSQL(
                    "CREATE TABLE \"" + MedikamentEinnahme.TABLE_NAME + "\" (\"" + MedikamentEinnahme._ID + "\" INTEGER " +
                            "PRIMARY KEY " + " AUTOINCREMENT  NOT NULL " + " UNIQUE " + ", \"" +
                            MedikamentEinnahme.FK_MEDIKAMENT + "\" INTEGER NOT NULL " + ", \"" +
                            MedikamentEinnahme.FK_LOG_ENTRY + "\" INTEGER NOT NULL, \"" + MedikamentEinnahme.MENGE +
                            "\" REAL NOT NULL, " + "FOREIGN KEY(" + MedikamentEinnahme.FK_MEDIKAMENT + ") REFERENCES " +
                            Medikament.TABLE_NAME + "(" + Medikament._ID + ") ON DELETE CASCADE, " + "FOREIGN KEY(" +
                            MedikamentEinnahme.FK_LOG_ENTRY + ") REFERENCES " + LogEntry.TABLE_NAME + "(" +
                            LogEntry._ID + ") ON DELETE CASCADE);");

            // These tables are named by string literals rather than contract constants, so
            // renaming one means editing the text here.
            db.execSQL(
                    "CREATE TABLE \"" + "bolus_insulin" + "\" (\"" + "_id" + "\" INTEGER PRIMARY" +
                            " KEY  AUTOINCREMENT  NOT NULL  UNIQUE, \"" + "name" + "\" TEXT NOT NULL);");

            db.execSQL("CREATE TABLE \"" + "basal_insulin" + "\" (\"" + "_id" + "\" INTEGER " +
                    "PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE, \"" + "name" + "\" TEXT NOT NULL);");

            db.execSQL("CREATE TABLE \"" + Sportart.TABLE_NAME + "\" (\"" + Sportart._ID + "\" INTEGER PRIMARY " +
                    "KEY  AUTOINCREMENT  NOT NULL  UNIQUE, \"" + Sportart.NAME + "\" TEXT NOT NULL, \"" +
                    Sportart.ACTIVE + "\" BOOL NOT NULL);");

            db.execSQL("CREATE TABLE \"" + "blutzucker" + "\" (\"" + "_id" + "\" INTEGER PRIMARY " +
                    "KEY  AUTOINCREMENT  NOT NULL  UNIQUE, \"" + "wert" + "\" REAL NOT NULL, \"" +
                    "einheit" + "\" INTEGER NOT NULL);");

            db.execSQL("CREATE TABLE \"" + "blutdruck" + "\" (\"" + "_id" + "\" INTEGER PRIMARY " +
                    "KEY  AUTOINCREMENT  NOT NULL  UNIQUE, \"" + "systolisch" + "\" INTEGER NOT NULL, \"" +
                    "diastolisch" + "\" INTEGER NOT NULL);");

            // This one table holds both basal and bolus doses, since LogEntry's basal and bolus
            // foreign keys both delete through InsulinWert.
            db.execSQL(
                    "CREATE TABLE \"" + InsulinWert.TABLE_NAME + "\" (\"" + InsulinWert._ID + "\" INTEGER PRIMARY " +
                            "KEY  AUTOINCREMENT  NOT NULL  UNIQUE, \"" + InsulinWert.MENGE + "\" REAL NOT NULL, \"" +
                            InsulinWert.NAME + "\" STRING NOT NULL);");

            db.execSQL("CREATE TABLE \"" + Puls.TABLE_NAME + "\" (\"" + Puls._ID + "\" INTEGER PRIMARY KEY" +
                    "  AUTOINCREMENT  NOT NULL  UNIQUE, \"" + Puls.WERT + "\" INTEGER NOT NULL);");

            db.execSQL("CREATE TABLE \"" + Mahlzeit.TABLE_NAME + "\" (\"" + Mahlzeit._ID + "\" INTEGER PRIMARY " +
                    "KEY  AUTOINCREMENT  NOT NULL  UNIQUE, \"" + Mahlzeit.EINHEIT + "\" INTEGER NOT NULL, \"" +
                    Mahlzeit.WERT + "\" REAL NOT NULL);");

            db.execSQL(
                    "CREATE TABLE \"" + Sporteinheit.TABLE_NAME + "\" (\"" + Sporteinheit._ID + "\" INTEGER " +
                            "PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE, \"" + Sporteinheit.LAENGE +
                            "\" INTEGER NOT NULL, \"" + Sporteinheit.SPORTART + "\" STRING NOT NULL);");

            // Views are created last, once every table exists.
            db.execSQL(Util.getInstance().readAsset(context, "view_log_entry_list.txt"));
            db.execSQL(Util.getInstance().readAsset(context, "view_medikament_plus_einnahmen.txt"));

            db.setTransactionSuccessful();
        } catch (Exception e) {
            // The exception is only logged, and onCreate still returns normally to
            // SQLiteOpenHelper.
            Log.e(LOG_TAG, "", e);
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(LOG_TAG, String.format("onUpgrade -> oldVersion:%d, newVersion:%d", oldVersion, newVersion));
        // Each version step is guarded by oldVersion, so a file at version 1 gets the version 2
        // changes and a file already at 2 gets none.
        if (oldVersion < DatabaseVersion.V2) {
            // Adds a text column for the kennzeichnungen values; existing rows get NULL because no
            // default is given.
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT", LogEntry.TABLE_NAME, LogEntry.KENNZEICHNUNGEN));
            // The view is dropped and then rebuilt from the same asset onCreate uses, so upgraded
            // and fresh databases end with the same view definition.
            db.execSQL(String.format("DROP VIEW %s", "view_log_entry_list"));
            db.execSQL(Util.getInstance().readAsset(context, "view_log_entry_list.txt"));
        }
    }

    /**
     * Schema version numbers; only V2 is handed to the superclass, and onUpgrade compares
     * oldVersion against it.
     */
    abstract class DatabaseVersion {
        private static final int V1 = 1;
        private static final int V2 = 2;
    }
}
