/*
 * Names the mahlzeit table, its columns, provider URI and MIME types. DatabaseHelper declares
 * einheit as an INTEGER code and wert as REAL, and LogEntry deletes rows through CONTENT_URI by
 * _ID.
 */
package com.tordera.diabetesplus.typ2.provider;

import android.net.Uri;

public class Mahlzeit {
    public static final String TABLE_NAME = "mahlzeit";
    public static final Uri CONTENT_URI = Uri.parse("content://" + "com.tordera.diabetesplus.typ2.data" + "/"
            + TABLE_NAME);
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.diabetesplus.mahlzeit";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.diabetesplus.mahlzeit";

    // columns
    public static final String _ID = "_id";
    public static final String EINHEIT = "einheit";
    public static final String WERT = "wert";
}
