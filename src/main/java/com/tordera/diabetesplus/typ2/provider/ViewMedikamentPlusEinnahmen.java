/*
 * Constants naming the resolver address, MIME types and cursor columns of a medicine view, used
 * with ContentResolver queries. The view name joins medicines with a count of intakes, given by
 * the ANZAHL_EINNAHMEN column.
 */
package com.tordera.diabetesplus.typ2.provider;

import android.net.Uri;

public class ViewMedikamentPlusEinnahmen {
  /**
   * TABLE_NAME and the last path segment of CONTENT_URI are the same string.
   */
  public static final String TABLE_NAME = "view_medikament_plus_einnahmen";
  public static final Uri CONTENT_URI = Uri.parse("content://com.tordera.diabetesplus.typ2.data/view_medikament_plus_einnahmen");
  public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.diabetesplus.view_medikament_plus_einnahmen";
  public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.diabetesplus.view_medikament_plus_einnahmen";

  public static final String _ID = "_id";
  public static final String NAME = "name";
  public static final String DELETED = "deleted";
  public static final String ACTIVE = "active";
  public static final String IS_OAD = "is_oad";
  public static final String TYP = "typ";
  public static final String ANZAHL_EINNAHMEN = "anzahl_einnahmen";
  public static final String EINHEIT_EINNAHME = "einheit_einnahme";
}
