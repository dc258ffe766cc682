/*
 * Names the puls table, whose single wert column is an INTEGER, plus its provider URI and MIME
 * types. LogEntry.removeLogEntry deletes a referenced row by _ID.
 */
package com.tordera.diabetesplus.typ2.provider;

import android.net.Uri;

public class Puls {
    public static final String TABLE_NAME = "puls";
    public static final Uri CONTENT_URI = Uri.parse("content://" + "com.tordera.diabetesplus.typ2.data" + "/"
            + TABLE_NAME);
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.diabetesplus.puls";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.diabetesplus.puls";

    // columns
    public static final String _ID = "_id";
    public static final String WERT = "wert";
}
