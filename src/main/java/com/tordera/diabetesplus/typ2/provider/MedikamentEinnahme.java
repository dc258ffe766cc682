/*
 * Names the join table that pairs one medikament row with one log_entry row and an amount in
 * menge. Both foreign keys are declared ON DELETE CASCADE in DatabaseHelper, so removing either
 * parent can remove these rows.
 */
package com.tordera.diabetesplus.typ2.provider;

import android.net.Uri;

public class MedikamentEinnahme {
    public static final String TABLE_NAME = "medikament_einnahme";
    public static final Uri CONTENT_URI = Uri.parse("content://" + "com.tordera.diabetesplus.typ2.data" + "/" +
            TABLE_NAME);
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.diabetesplus.medikament_einnahme";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.diabetesplus.medikament_einnahme";

    // columns
    public static final String _ID = "_id";
    public static final String FK_MEDIKAMENT = "fk_medikament";
    public static final String FK_LOG_ENTRY = "fk_log_entry";
    public static final String MENGE = "menge";
}
