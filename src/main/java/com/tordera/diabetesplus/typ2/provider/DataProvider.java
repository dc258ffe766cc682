/*
 * A content provider that exposes the app's SQLite tables and views to content resolvers under one
 * authority. A static UriMatcher turns each request URI into an integer code, and getType, delete,
 * insert, query and update each switch on that code to pick a table name or MIME type. All of them
 * share the static databaseHelper, which onCreate must set before any other call. Write paths
 * switch on foreign keys first and then notify observers, while query registers its cursor for
 * those notifications. applyBatch runs the same write paths inside one database transaction.
 */
package com.tordera.diabetesplus.typ2.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;

public class DataProvider extends ContentProvider {

	//<editor-fold desc="Konstanten">
	public static final String AUTHORITY = "com.tordera.diabetesplus.typ2.data";
	/**
	 * Root content URI built from AUTHORITY; the matcher below registers its table paths under
	 * this same authority.
	 */
	public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

	// URI-IDs
	private static final int URI_GEWICHT = 0;
	/**
	 * Codes come in pairs: each even code is a whole table or view, and the next odd code is a
	 * single row under it, reached through the "/#" pattern.
	 */
	private static final int URI_GEWICHT_ID = 1;
	private static final int URI_LOG_ENTRY = 2;
	private static final int URI_LOG_ENTRY_ID = 3;
	private static final int URI_VIEW_LOG_ENTRY_LIST = 4;
	private static final int URI_VIEW_LOG_ENTRY_LIST_ID = 5;
	private static final int URI_MEDIKAMENT = 6;
	private static final int URI_MEDIKAMENT_ID = 7;
	private static final int URI_MEDIKAMENT_EINNAHME = 8;
	private static final int URI_MEDIKAMENT_EINNAHME_ID = 9;
	private static final int URI_OAD_PROTOTYP = 10;
	private static final int URI_OAD_PROTOTYP_ID = 11;
	private static final int URI_BOLUS_INSULIN = 12;
	private static final int URI_BOLUS_INSULIN_ID = 13;
	private static final int URI_BASAL_INSULIN = 14;
	private static final int URI_BASAL_INSULIN_ID = 15;
	private static final int URI_SPORT = 16;
	private static final int URI_SPORT_ID = 17;
	private static final int URI_BLUTZUCKER = 18;
	private static final int URI_BLUTZUCKER_ID = 19;
	private static final int URI_BLUTDRUCK = 20;
	private static final int URI_BLUTDRUCK_ID = 21;
	private static final int URI_INSULIN_WERT = 22;
	private static final int URI_INSULIN_WERT_ID = 23;
	private static final int URI_PULS = 24;
	private static final int URI_PULS_ID = 25;
	private static final int URI_MAHLZEIT = 26;
	private static final int URI_MAHLZEIT_ID = 27;
	private static final int URI_SPORTEINHEIT = 28;
	private static final int URI_SPORTEINHEIT_ID = 29;
	private static final int URI_VIEW_MEDIKAMENT_PLUS_EINNAHME = 30;
	private static final int URI_VIEW_MEDIKAMENT_PLUS_EINNAHME_ID = 31;

	// Query-Parameter
	public static final String QUERY_PARAMETER_LIMIT = "LIMIT";
	public static final String QUERY_PARAMETER_OFFSET = "OFFSET";


	// URI-Matcher
	private static final UriMatcher matcherURI;

	static {
		// The root is given NO_MATCH, so match() returns that value for any path not registered
		// here, and each switch then falls to its default branch.
		matcherURI = new UriMatcher(UriMatcher.NO_MATCH);

		matcherURI.addURI(AUTHORITY, "gewicht", URI_GEWICHT);
		// "#" accepts only a numeric segment, so "gewicht/12" yields URI_GEWICHT_ID while
		// "gewicht/abc" yields no match at all.
		matcherURI.addURI(AUTHORITY, String.format("%s/#", "gewicht"), URI_GEWICHT_ID);
		matcherURI.addURI(AUTHORITY, "log_entry", URI_LOG_ENTRY);
		matcherURI.addURI(AUTHORITY, String.format("%s/#", "log_entry"), URI_LOG_ENTRY_ID);
		matcherURI.addURI(AUTHORITY, "view_log_entry_list", URI_VIEW_LOG_ENTRY_LIST);
		matcherURI.addURI(AUTHORITY, String.format("%s/#", "view_log_entry_list"), URI_VIEW_LOG_ENTRY_LIST_ID);
		matcherURI.addURI(AUTHORITY, "medikament", URI_MEDIKAMENT);
		matcherURI.addURI(AUTHORITY, String.format("%s/#", "medikament"), URI_MEDIKAMENT_ID);
		matcherURI.addURI(AUTHORITY, "medikament_einnahme", URI_MEDIKAMENT_EINNAHME);
		matcherURI.addURI(AUTHORITY, String.format("%s/#", "medikament_einnahme"), URI_MEDIKAMENT_EINNAHME_ID);
		matcherURI.addURI(AUTHORITY, "oad_prototyp", URI_OAD_PROTOTYP);
		matcherURI.addURI(AUTHORITY, String.format("%s/#", "oad_prototyp"), URI_OAD_PROTOTYP_ID);
		matcherURI.addURI(AUTHORITY, "bolus_insulin", URI_BOLUS_INSULIN);
		matcherURI.addURI(AUTHORITY, String.format("%s/#", "bolus_insulin"), URI_BOLUS_INSULIN_ID);
		matcherURI.addURI(AUTHORITY, "basal_insulin", URI_BASAL_INSULIN);
		matcherURI.addURI(AUTHORITY, String.format("%s/#", "basal_insulin"), URI_BASAL_INSULIN_ID);
		// Path and table are "sportart", but its codes are named URI_SPORT; getType still reports
		// the MIME subtype as "sport".
		matcherURI.addURI(AUTHORITY, "sportart", URI_SPORT);
		matcherURI.addURI(AUTHORITY, String.format("%s/#", "sportart"), URI_SPORT_ID);
		matcherURI.addURI(AUTHORITY, "blutzucker", URI_BLUTZUCKER);
		matcherURI.addURI(AUTHORITY, String.format("%s/#", "blutzucker"), URI_BLUTZUCKER_ID);
		matcherURI.addURI(AUTHORITY, "blutdruck", URI_BLUTDRUCK);
		matcherURI.addURI(AUTHORITY, String.format("%s/#", "blutdruck"), URI_BLUTDRUCK_ID);
		matcherURI.addURI(AUTHORITY, "insulin_wert", URI_INSULIN_WERT);
		matcherURI.addURI(AUTHORITY, String.format("%s/#", "insulin_wert"), URI_INSULIN_WERT_ID);
		matcherURI.addURI(AUTHORITY, "puls", URI_PULS);
		matcherURI.addURI(AUTHORITY, String.format("%s/#", "puls"), URI_PULS_ID);
		matcherURI.addURI(AUTHORITY, "mahlzeit", URI_MAHLZEIT);
		matcherURI.addURI(AUTHORITY, String.format("%s/#", "mahlzeit"), URI_MAHLZEIT_ID);
		matcherURI.addURI(AUTHORITY, "sporteinheit", URI_SPORTEINHEIT);
		matcherURI.addURI(AUTHORITY, String.format("%s/#", "sporteinheit"), URI_SPORTEINHEIT_ID);
		// The view path ends in "einnahmen" (plural) while its codes end in EINNAHME; the plural
		// spelling must be used in URIs and in table names alike.
		matcherURI.addURI(AUTHORITY, "view_medikament_plus_einnahmen", URI_VIEW_MEDIKAMENT_PLUS_EINNAHME);
		matcherURI.addURI(AUTHORITY, String.format("%s/#", "view_medikament_plus_einnahmen"), URI_VIEW_MEDIKAMENT_PLUS_EINNAHME_ID);
	}
	//</editor-fold>

	//<editor-fold desc="Variablen">
	private static DatabaseHelper databaseHelper = null;
	private final String LOG_TAG = this.getClass().getSimpleName();
	//</editor-fold>


	@Override
	public boolean onCreate() {

		// The helper is static, so all provider instances in the process share it, and each
		// onCreate replaces it.
		databaseHelper = new DatabaseHelper(getContext());
		// Opening the writable database here runs the helper's create or upgrade work at provider
		// start rather than on the first query.
		databaseHelper.getWritableDatabase();

		// Returning true tells the framework the provider loaded successfully.
		return true;
	}

	@Override
	public String getType(Uri uri) {

		// Stays null for an unmatched URI, which the framework treats as an unknown type.
		String type = null;

		switch (matcherURI.match(uri)) {

			// Collection codes report "vnd.android.cursor.dir/..." and single-row codes report
			// "vnd.android.cursor.item/..." with the same subtype. Every code registered in the
			// matcher has a case here.
			case URI_GEWICHT:
				type = "vnd.android.cursor.dir/vnd.diabetesplus.gewicht";
				break;

			case URI_GEWICHT_ID:
				type = "vnd.android.cursor.item/vnd.diabetesplus.gewicht";
				break;

			case URI_LOG_ENTRY:
				type = "vnd.android.cursor.dir/vnd.diabetesplus.log_entry";
				break;

			case URI_LOG_ENTRY_ID:
				type = "vnd.android.cursor.item/vnd.diabetesplus.log_entry";
				break;

			case URI_VIEW_LOG_ENTRY_LIST:
				type = "vnd.android.cursor.dir/vnd.diabetesplus.view_log_entry_list";
				break;

			case URI_VIEW_LOG_ENTRY_LIST_ID:
				type = "vnd.android.cursor.item/vnd.diabetesplus.view_log_entry_list";
				break;

			case URI_MEDIKAMENT:
				type = "vnd.android.cursor.dir/vnd.diabetesplus.medikament";
				break;

			case URI_MEDIKAMENT_ID:
				type = "vnd.android.cursor.item/vnd.diabetesplus.medikament";
				break;

			case URI_MEDIKAMENT_EINNAHME:
				type = "vnd.android.cursor.dir/vnd.diabetesplus.medikament_einnahme";
				break;

			case URI_MEDIKAMENT_EINNAHME_ID:
				type = "vnd.android.cursor.item/vnd.diabetesplus.medikament_einnahme";
				break;

			case URI_OAD_PROTOTYP:
				type = "vnd.android.cursor.dir/vnd.diabetesplus.oad_prototyp";
				break;

			case URI_OAD_PROTOTYP_ID:
				type = "vnd.android.cursor.item/vnd.diabetesplus.oad_prototyp";
				break;

			case URI_BOLUS_INSULIN:
				type = "vnd.android.cursor.dir/vnd.diabetesplus.bolus_insulin";
				break;

			case URI_BOLUS_INSULIN_ID:
				type = "vnd.android.cursor.item/vnd.diabetesplus.bolus_insulin";
				break;

			case URI_BASAL_INSULIN:
				type = "vnd.android.cursor.dir/vnd.diabetesplus.basal_insulin";
				break;

			case URI_BASAL_INSULIN_ID:
				type = "vnd.android.cursor.item/vnd.diabetesplus.basal_insulin";
				break;

			case URI_SPORT:
				type = "vnd.android.cursor.dir/vnd.diabetesplus.sport";
				break;

			case URI_SPORT_ID:
				type = "vnd.android.cursor.item/vnd.diabetesplus.sport";
				break;

			case URI_BLUTZUCKER:
				type = "vnd.android.cursor.dir/vnd.diabetesplus.blutzucker";
				break;

			case URI_BLUTZUCKER_ID:
				type = "vnd.android.cursor.item/vnd.diabetesplus.blutzucker";
				break;

			case URI_BLUTDRUCK:
				type = "vnd.android.cursor.dir/vnd.diabetesplus.blutdruck";
				break;

			case URI_BLUTDRUCK_ID:
				type = "vnd.android.cursor.item/vnd.diabetesplus.blutdruck";
				break;

			case URI_INSULIN_WERT:
				type = "vnd.android.cursor.dir/vnd.diabetesplus.insulin_wert";
				break;

			case URI_INSULIN_WERT_ID:
				type = "vnd.android.cursor.item/vnd.diabetesplus.insulin_wert";
				break;

			case URI_PULS:
				type = "vnd.android.cursor.dir/vnd.diabetesplus.puls";
				break;

			case URI_PULS_ID:
				type = "vnd.android.cursor.item/vnd.diabetesplus.puls";
				break;

			case URI_MAHLZEIT:
				type = "vnd.android.cursor.dir/vnd.diabetesplus.mahlzeit";
				break;

			case URI_MAHLZEIT_ID:
				type = "vnd.android.cursor.item/vnd.diabetesplus.mahlzeit";
				break;

			case URI_SPORTEINHEIT:
				type = "vnd.android.cursor.dir/vnd.diabetesplus.sporteinheit";
				break;

			case URI_SPORTEINHEIT_ID:
				type = "vnd.android.cursor.item/vnd.diabetesplus.sporteinheit";
				break;

			case URI_VIEW_MEDIKAMENT_PLUS_EINNAHME:
				type = "vnd.android.cursor.dir/vnd.diabetesplus.view_medikament_plus_einnahmen";
				break;

			case URI_VIEW_MEDIKAMENT_PLUS_EINNAHME_ID:
				type = "vnd.android.cursor.item/vnd.diabetesplus.view_medikament_plus_einnahmen";
				break;
		}

		return type;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		// Each delete opens the writable database from the shared helper and turns on foreign keys
		// before touching any rows.
		SQLiteDatabase database = databaseHelper.getWritableDatabase();

		enableForeignKeySupport(database);

		int countDeletedRows = 0;

		// Only collection codes are handled. A single-row URI such as "gewicht/5" reaches default
		// and throws, so callers choose rows through selection and selectionArgs instead.
		switch (matcherURI.match(uri)) {

			case URI_GEWICHT:
				countDeletedRows = database.delete("gewicht", selection, selectionArgs);
				break;

			case URI_LOG_ENTRY:
				countDeletedRows = database.delete("log_entry", selection, selectionArgs);
				break;

			case URI_VIEW_LOG_ENTRY_LIST:
				countDeletedRows = database.delete("view_log_entry_list", selection, selectionArgs);
				break;

			case URI_MEDIKAMENT:
				countDeletedRows = database.delete("medikament", selection, selectionArgs);
				break;

			case URI_MEDIKAMENT_EINNAHME:
				countDeletedRows = database.delete("medikament_einnahme", selection, selectionArgs);
				break;

			case URI_OAD_PROTOTYP:
				countDeletedRows = database.delete("oad_prototyp", selection, selectionArgs);
				break;

			case URI_BOLUS_INSULIN:
				countDeletedRows = database.delete("bolus_insulin", selection, selectionArgs);
				break;

			case URI_BASAL_INSULIN:
				countDeletedRows = database.delete("basal_insulin", selection, selectionArgs);
				break;

			case URI_SPORT:
				countDeletedRows = database.delete("sportart", selection, selectionArgs);
				break;

			case URI_BLUTZUCKER:
				countDeletedRows = database.delete("blutzucker", selection, selectionArgs);
				break;

			case URI_BLUTDRUCK:
				countDeletedRows = database.delete("blutdruck", selection, selectionArgs);
				break;

			case URI_INSULIN_WERT:
				countDeletedRows = database.delete("insulin_wert", selection, selectionArgs);
				break;

			case URI_PULS:
				countDeletedRows = database.delete("puls", selection, selectionArgs);
				break;

			case URI_MAHLZEIT:
				countDeletedRows = database.delete("mahlzeit", selection, selectionArgs);
				break;

			case URI_SPORTEINHEIT:
				countDeletedRows = database.delete("sporteinheit", selection, selectionArgs);
				break;

			case URI_VIEW_MEDIKAMENT_PLUS_EINNAHME:
				countDeletedRows = database.delete("view_medikament_plus_einnahmen", selection, selectionArgs);
				break;

			default:
				throw new IllegalArgumentException(String.format(
						"Unknown URI: '%s'", uri.toString()));
		}

		// Notifies on the request URI even when countDeletedRows is 0, so observers of that URI
		// re-query after every call.
		getContext().getContentResolver().notifyChange(uri, null);

		return countDeletedRows;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		SQLiteDatabase database = databaseHelper.getWritableDatabase();

		enableForeignKeySupport(database);

		// Copies the caller's values so the insert never works on the caller's object. A null
		// argument becomes an empty set.
		ContentValues contentValues = (values == null) ? new ContentValues() : new ContentValues(values);

		Uri newContentUri = null;
		Uri parentUri = null;
		String tableName = null;

		// Each case records both the target table and the base URI that is used to build the
		// returned row URI.
		switch (matcherURI.match(uri)) {
			case URI_GEWICHT:
				tableName = "gewicht";
				parentUri = Gewicht.CONTENT_URI;
				break;

			case URI_LOG_ENTRY:
				tableName = "log_entry";
				parentUri = LogEntry.CONTENT_URI;
				break;

			case URI_VIEW_LOG_ENTRY_LIST:
				tableName = "view_log_entry_list";
				parentUri = ViewLogEntryList.CONTENT_URI;
				break;

			case URI_MEDIKAMENT:
				tableName = "medikament";
				parentUri = Medikament.CONTENT_URI;
				break;

			case URI_MEDIKAMENT_EINNAHME:
				tableName = "medikament_einnahme";
				parentUri = MedikamentEinnahme.CONTENT_URI;
				break;

			case URI_OAD_PROTOTYP:
				tableName = "oad_prototyp";
				parentUri = OadPrototyp.CONTENT_URI;
				break;

			case URI_BOLUS_INSULIN:
				tableName = "bolus_insulin";
				parentUri = BolusInsulin.CONTENT_URI;
				break;

			case URI_BASAL_INSULIN:
				tableName = "basal_insulin";
				parentUri = BasalInsulin.CONTENT_URI;
				break;

			case URI_SPORT:
				tableName = "sportart";
				parentUri = Sportart.CONTENT_URI;
				break;

			case URI_BLUTZUCKER:
				tableName = "blutzucker";
				parentUri = Blutzucker.CONTENT_URI;
				break;

			case URI_BLUTDRUCK:
				tableName = "blutdruck";
				parentUri = Blutdruck.CONTENT_URI;
				break;

			case URI_INSULIN_WERT:
				tableName = "insulin_wert";
				parentUri = InsulinWert.CONTENT_URI;
				break;

			case URI_PULS:
				tableName = "puls";
				parentUri = Puls.CONTENT_URI;
				break;

			case URI_MAHLZEIT:
				tableName = "mahlzeit";
				parentUri = Mahlzeit.CONTENT_URI;
				break;

			case URI_SPORTEINHEIT:
				tableName = "sporteinheit";
				parentUri = Sporteinheit.CONTENT_URI;
				break;

			case URI_VIEW_MEDIKAMENT_PLUS_EINNAHME:
				tableName = "view_medikament_plus_einnahmen";
				parentUri = ViewMedikamentPlusEinnahmen.CONTENT_URI;
				break;

			default:
				throw new IllegalArgumentException(String.format(
						"Unknown URI: '%s'", uri.toString()));
		}

		ContentResolver contentResolver = getContext().getContentResolver();

		// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
		long result = database.insert(tableName, null, contentValues);

		// Row ids assigned by SQLite start at 1, so a positive result means a row was written. On
		// failure nothing is notified and the method returns null.
		if (result > 0) {
			// Appends the id to the entity's CONTENT_URI; for example, id 42 gives CONTENT_URI
			// followed by "/42". Observers are notified on this row URI rather than on the request
			// URI.
			newContentUri = ContentUris.withAppendedId(parentUri, result);
			contentResolver.notifyChange(newContentUri, null);
		}

		return newContentUri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

		String limit = null;
		String offset = null;
		String queryParameter = null;

		// Both values are normalised through Long, so "  20 " becomes "20", and a non-numeric
		// value throws before any table lookup.
		limit = parseIntegerParameter(uri, QUERY_PARAMETER_LIMIT);
		offset = parseIntegerParameter(uri, QUERY_PARAMETER_OFFSET);

		// SQLite reads "offset, count" as the LIMIT clause. LIMIT=20 and OFFSET=40 give "40, 20",
		// which returns rows 41 to 60. An OFFSET without a LIMIT is dropped and all rows are
		// returned.
		if (limit != null && offset != null)
			queryParameter = String.format("%s, %s", offset, limit);
		else if (limit != null)
			queryParameter = limit;

		switch (matcherURI.match(uri)) {
			case URI_GEWICHT:
				builder.setTables("gewicht");
				break;

			// This is the only single-row code query accepts. It overrides any selection the
			// caller passed with "_id = ?" bound to the numeric last segment, so "log_entry/7"
			// reads row 7 only.
			case URI_LOG_ENTRY_ID:
				builder.setTables("log_entry");
				selection = String.format("%s = ?", "_id");
				selectionArgs = new String[] { uri.getLastPathSegment() };
				break;

			case URI_LOG_ENTRY:
				builder.setTables("log_entry");
				break;

			case URI_VIEW_LOG_ENTRY_LIST:
				builder.setTables("view_log_entry_list");
				break;

			case URI_MEDIKAMENT:
				builder.setTables("medikament");
				break;

			case URI_MEDIKAMENT_EINNAHME:
				builder.setTables("medikament_einnahme");
				break;

			case URI_OAD_PROTOTYP:
				builder.setTables("oad_prototyp");
				break;

			case URI_BOLUS_INSULIN:
				builder.setTables("bolus_insulin");
				break;

			case URI_BASAL_INSULIN:
				builder.setTables("basal_insulin");
				break;

			case URI_SPORT:
				builder.setTables("sportart");
				break;

			case URI_BLUTZUCKER:
				builder.setTables("blutzucker");
				break;

			case URI_BLUTDRUCK:
				builder.setTables("blutdruck");
				break;

			case URI_INSULIN_WERT:
				builder.setTables("insulin_wert");
				break;

			case URI_PULS:
				builder.setTables("puls");
				break;

			case URI_MAHLZEIT:
				builder.setTables("mahlzeit");
				break;

			case URI_SPORTEINHEIT:
				builder.setTables("sporteinheit");
				break;

			case URI_VIEW_MEDIKAMENT_PLUS_EINNAHME:
				builder.setTables("view_medikament_plus_einnahmen");
				break;

			default:
				throw new IllegalArgumentException(String.format(
						"Unknown URI: '%s'", uri.toString()));
		}

		SQLiteDatabase database = databaseHelper.getReadableDatabase();
		ContentResolver contentResolver = getContext().getContentResolver();

		// No GROUP BY or HAVING is applied. Projection, selection and sortOrder are passed through
		// as given, and queryParameter fills the LIMIT clause.
		Cursor cursor = builder.query(
				database, projection, selection, selectionArgs,
				null, null, sortOrder, queryParameter);

		// Ties the cursor to the request URI so that the notifyChange calls in delete, insert and
		// update can signal that its data is stale.
		cursor.setNotificationUri(contentResolver, uri);

		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

		// update follows the same sequence as delete: open the writable database, enable foreign
		// keys, map the code to a table, then notify.
		SQLiteDatabase database = databaseHelper.getWritableDatabase();

		enableForeignKeySupport(database);

		int countUpdatedRows = 0;

		// As in delete, only collection codes are accepted, and values, selection and
		// selectionArgs pass straight to SQLiteDatabase.update.
		switch (matcherURI.match(uri)) {
			case URI_GEWICHT:
				countUpdatedRows = database.update("gewicht", values, selection, selectionArgs);
				break;

			case URI_LOG_ENTRY:
				countUpdatedRows = database.update("log_entry", values, selection, selectionArgs);
				break;

			case URI_VIEW_LOG_ENTRY_LIST:
				countUpdatedRows = database.update("view_log_entry_list", values, selection, selectionArgs);
				break;

			case URI_MEDIKAMENT:
				countUpdatedRows = database.update("medikament", values, selection, selectionArgs);
				break;

			case URI_MEDIKAMENT_EINNAHME:
				countUpdatedRows = database.update("medikament_einnahme", values, selection, selectionArgs);
				break;

			case URI_OAD_PROTOTYP:
				countUpdatedRows = database.update("oad_prototyp", values, selection, selectionArgs);
				break;

			case URI_BOLUS_INSULIN:
				countUpdatedRows = database.update("bolus_insulin", values, selection, selectionArgs);
				break;

			case URI_BASAL_INSULIN:
				countUpdatedRows = database.update("basal_insulin", values, selection, selectionArgs);
				break;

			case URI_SPORT:
				countUpdatedRows = database.update("sportart", values, selection, selectionArgs);
				break;

			case URI_BLUTZUCKER:
				countUpdatedRows = database.update("blutzucker", values, selection, selectionArgs);
				break;

			case URI_BLUTDRUCK:
				countUpdatedRows = database.update("blutdruck", values, selection, selectionArgs);
				break;

			case URI_INSULIN_WERT:
				countUpdatedRows = database.update("insulin_wert", values, selection, selectionArgs);
				break;

			case URI_PULS:
				countUpdatedRows = database.update("puls", values, selection, selectionArgs);
				break;

			case URI_MAHLZEIT:
				countUpdatedRows = database.update("mahlzeit", values, selection, selectionArgs);
				break;

			case URI_SPORTEINHEIT:
				countUpdatedRows = database.update("sporteinheit", values, selection, selectionArgs);
				break;

			case URI_VIEW_MEDIKAMENT_PLUS_EINNAHME:
				countUpdatedRows = database.update("view_medikament_plus_einnahmen", values, selection, selectionArgs);
				break;

			default:
				throw new IllegalArgumentException(String.format(
						"Unknown URI: '%s'", uri.toString()));
		}

		// Notifies on the request URI whatever the row count, including when no row matched.
		getContext().getContentResolver().notifyChange(uri, null);

		return countUpdatedRows;
	}


	/**
	 * Runs the operations in one transaction, so a batch that fails part-way leaves the tables as
	 * they were.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		// Uses the same shared helper as the write methods, so the per-operation calls made by
		// super.applyBatch open this same database inside the transaction begun below.
		SQLiteDatabase database = databaseHelper.getWritableDatabase();
		database.beginTransaction();
		try {
			// The default implementation applies each operation in order through this provider's
			// insert, update and delete. An exception from any of them skips
			// setTransactionSuccessful.
			ContentProviderResult[] results = super.applyBatch(operations);
			database.setTransactionSuccessful();
			return results;
		} finally {
			// Runs on both success and exception. Without the success mark, endTransaction rolls
			// back every operation in the batch.
			database.endTransaction();
		}
	}

	/**
	 * Returns null when the parameter is absent. Otherwise it returns the value re-printed as a
	 * Long, so "007" gives "7" and "-1" stays "-1".
	 */
	private static String parseIntegerParameter(Uri uri, String name) {
		String value = uri.getQueryParameter(name);
		if (value == null)
			return null;
		try {
			// Trimming first lets padded values such as " 5" parse. Values beyond the range of
			// Long fail like any non-number.
			return Long.toString(Long.parseLong(value.trim()));
		} catch (NumberFormatException e) {
			// Rethrown as IllegalArgumentException, the same type the router uses for unknown
			// URIs, with the raw value in the message.
			throw new IllegalArgumentException(String.format(
					"Invalid %s: '%s'", name, value));
		}
	}

	/**
	 * Called at the start of delete, insert and update, before any statement runs on the
	 * connection.
	 */
	private void enableForeignKeySupport(SQLiteDatabase database) {
		final String SQL_ENABLE_FOREIGN_KEYS = "PRAGMA foreign_keys=ON;";
		database.execSQL(SQL_ENABLE_FOREIGN_KEYS);
	}

}
