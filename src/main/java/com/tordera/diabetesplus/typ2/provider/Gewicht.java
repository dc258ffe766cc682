/*
 * Names the gewicht table, its columns, provider URI and MIME types. DatabaseHelper builds the
 * table from these constants, with einheit as an INTEGER code and gewicht as FLOAT, and LogEntry
 * deletes rows through CONTENT_URI by _ID.
 */
package com.tordera.diabetesplus.typ2.provider;

import android.net.Uri;

public class Gewicht {
    public static final String TABLE_NAME = "gewicht";
    public static final Uri CONTENT_URI = Uri.parse("content://" + "com.tordera.diabetesplus.typ2.data" + "/"
            + TABLE_NAME);
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.diabetesplus.gewicht";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.diabetesplus.gewicht";

    // columns
    public static final String _ID = "_id";
    public static final String GEWICHT = "gewicht";
    public static final String EINHEIT = "einheit";
}
