/*
 * Constants that address the blutdruck table by content URI and table name and name its columns,
 * one each for the systolisch and diastolisch values.
 */
package com.tordera.diabetesplus.typ2.provider;

import android.net.Uri;

public class Blutdruck {
	/**
	 * The last path segment of this URI is the same as TABLE_NAME.
	 */
	public final static Uri CONTENT_URI = 
		Uri.parse("content://com.tordera.diabetesplus.typ2.data/blutdruck");

	public final static String TABLE_NAME = "blutdruck";

	public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.diabetesplus.blutdruck";
    public final static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.diabetesplus.blutdruck";
    
    public static final String _ID = "_id";
    public static final String SYSTOLISCH = "systolisch";
    public static final String DIASTOLISCH = "diastolisch";
}
