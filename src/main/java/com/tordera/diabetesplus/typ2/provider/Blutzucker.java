/*
 * Constants that address the blutzucker table by content URI, table name and MIME types, and name
 * its columns.
 */
package com.tordera.diabetesplus.typ2.provider;

import android.net.Uri;

public class Blutzucker {
	public final static Uri CONTENT_URI = 
		Uri.parse("content://com.tordera.diabetesplus.typ2.data/blutzucker");

	public final static String TABLE_NAME = "blutzucker";

	public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.diabetesplus.blutzucker";
    public final static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.diabetesplus.blutzucker";
    
    public static final String _ID = "_id";

    /**
     * A row keeps its value under WERT and the unit of that value under EINHEIT.
     */
    public static final String WERT = "wert";
    /**
     * Einheit des enspr. Wertes
     */
    public static final String EINHEIT = "einheit";
}
