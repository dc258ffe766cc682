/*
 * Names the sportart table, with a text name and a BOOL active column. Its MIME types end in sport
 * rather than the table name, so code that matches types should use these constants.
 */
package com.tordera.diabetesplus.typ2.provider;

import android.net.Uri;

public class Sportart {
    public static final String TABLE_NAME = "sportart";
    public static final Uri CONTENT_URI = Uri.parse("content://" + "com.tordera.diabetesplus.typ2.data" + "/"
            + TABLE_NAME);
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.diabetesplus.sport";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.diabetesplus.sport";

    // columns
    public static final String _ID = "_id";
    public static final String NAME = "name";
    public static final String ACTIVE = "active";
}
