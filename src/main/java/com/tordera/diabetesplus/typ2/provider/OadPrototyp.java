/*
 * Names the oad_prototyp table and its columns, all NOT NULL in DatabaseHelper: name, dosierungen
 * and both unit columns as text, and typ as an INTEGER. It has its own provider URI and MIME types
 * and no foreign key in this schema.
 */
package com.tordera.diabetesplus.typ2.provider;

import android.net.Uri;

public class OadPrototyp {
    public static final String TABLE_NAME = "oad_prototyp";
    public static final Uri CONTENT_URI = Uri.parse("content://" + "com.tordera.diabetesplus.typ2.data" + "/" +
            TABLE_NAME);
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.diabetesplus.oad_prototyp";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.diabetesplus.oad_prototyp";

    // columns
    public static final String _ID = "_id";
    public static final String NAME = "name";
    public static final String DOSIERUNGEN = "dosierungen";
    public static final String EINHEIT_DOSIERUNG = "einheit_dosierung";
    public static final String EINHEIT_EINNAHME = "einheit_einnahme";
    public static final String TYP = "typ";
}
