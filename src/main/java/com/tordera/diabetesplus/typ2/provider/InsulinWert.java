/*
 * Names the insulin_wert table with a REAL menge and a name column. Both the basal and bolus
 * foreign keys of log_entry point into it. CONTENT_URI is the provider authority followed by the
 * table name.
 */
package com.tordera.diabetesplus.typ2.provider;

import android.net.Uri;

public class InsulinWert {
    public static final String TABLE_NAME = "insulin_wert";
    public static final Uri CONTENT_URI = Uri.parse("content://" + "com.tordera.diabetesplus.typ2.data" + "/"
            + TABLE_NAME);
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.diabetesplus.insulin_wert";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.diabetesplus.insulin_wert";

    // columns
    public static final String _ID = "_id";
    public static final String MENGE = "menge";
    public static final String NAME = "name";
}
