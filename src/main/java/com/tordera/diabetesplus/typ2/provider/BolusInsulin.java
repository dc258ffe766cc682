/*
 * Constants that let callers address the bolus_insulin table by content URI, table name and column
 * names, laid out like the basal insulin constants.
 */
package com.tordera.diabetesplus.typ2.provider;

import android.net.Uri;

public class BolusInsulin {
	public final static Uri CONTENT_URI = 
		Uri.parse("content://com.tordera.diabetesplus.typ2.data/bolus_insulin");

	public final static String TABLE_NAME = "bolus_insulin";

	public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.diabetesplus.bolus_insulin";
    public final static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.diabetesplus.bolus_insulin";
    
    /**
     * _ID names the row key column.
     */
    public static final String _ID = "_id";
    public static final String NAME = "name";
}
