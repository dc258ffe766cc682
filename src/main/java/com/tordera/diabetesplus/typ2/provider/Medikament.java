/*
 * Names the medikament table and its columns for DatabaseHelper and for provider access. active,
 * deleted and is_oad are BOOL columns, which suits DatabaseHelper.DB_TRUE and DB_FALSE, and typ is
 * an INTEGER. Deleting a row cascades to its medikament_einnahme rows when foreign keys are
 * enforced.
 */
package com.tordera.diabetesplus.typ2.provider;

import android.net.Uri;

public class Medikament {
    public static final String TABLE_NAME = "medikament";
    public static final Uri CONTENT_URI = Uri.parse("content://" + "com.tordera.diabetesplus.typ2.data" + "/" +
            TABLE_NAME);
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.diabetesplus.medikament";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.diabetesplus.medikament";

    // columns
    public static final String _ID = "_id";
    public static final String ACTIVE = "active";
    public static final String DELETED = "deleted";
    public static final String EINHEIT_EINNAHME = "einheit_einnahme";
    public static final String IS_OAD = "is_oad";
    public static final String NAME = "name";
    public static final String TYP = "typ";
}
