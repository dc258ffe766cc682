/*
 * Names the sporteinheit table: laenge is an INTEGER and sportart is a STRING column, not a
 * numeric key into sportart. LogEntry deletes a referenced row by _ID.
 */
package com.tordera.diabetesplus.typ2.provider;

import android.net.Uri;

public class Sporteinheit {
    public static final String TABLE_NAME = "sporteinheit";
    public static final Uri CONTENT_URI = Uri.parse("content://" + "com.tordera.diabetesplus.typ2.data" + "/"
            + TABLE_NAME);
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.diabetesplus.sporteinheit";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.diabetesplus.sporteinheit";

    // columns
    public static final String _ID = "_id";
    public static final String LAENGE = "laenge";
    public static final String SPORTART = "sportart";
}
