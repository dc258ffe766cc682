/*
 * Constants that let callers address the basal insulin table by content URI, table name and column
 * names.
 */
package com.tordera.diabetesplus.typ2.provider;

import android.net.Uri;

public class BasalInsulin {
	public final static Uri CONTENT_URI = 
		Uri.parse("content://com.tordera.diabetesplus.typ2.data/basal_insulin");

	public final static String TABLE_NAME = "basal_insulin";

	/**
	 * The dir type marks a result of many rows, the item type a single row.
	 */
	public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.diabetesplus.basal_insulin";
    public final static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.diabetesplus.basal_insulin";
    
    public static final String _ID = "_id";
    public static final String NAME = "name";
}
