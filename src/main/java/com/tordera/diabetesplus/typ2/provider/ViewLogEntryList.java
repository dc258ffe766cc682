/*
 * Column names and content-provider addresses for the log entry list, one class of constants with
 * no behaviour. Callers pass CONTENT_URI to a ContentResolver and read each cursor column by the
 * string constants below.
 */
package com.tordera.diabetesplus.typ2.provider;

import android.net.Uri;

public class ViewLogEntryList {
  public static final String TABLE_NAME = "view_log_entry_list";
  /**
   * The authority part of this URI must match the one the provider is registered under, or
   * resolver calls on it will not reach the provider.
   */
  public static final Uri CONTENT_URI = Uri.parse("content://com.tordera.diabetesplus.typ2.data/view_log_entry_list");
  /**
   * By the Android convention, the "dir" type describes a cursor holding many rows and the "item"
   * type on the next line describes a single row.
   */
  public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.diabetesplus.view_log_entry_list";
  public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.diabetesplus.view_log_entry_list";

  /**
   * "_id" is the column name Android cursor adapters expect as the row identifier.
   */
  public static final String _ID = "_id";
  public static final String TAG = "tag";
  public static final String UHRZEIT = "uhrzeit";
  /**
   * Only a column name is declared here; how the value in this column is built from the separate
   * day and time columns is decided by whatever defines the view.
   */
  public static final String TAG_PLUS_UHRZEIT = "tag_plus_uhrzeit";
  public static final String BLUTZUCKER_WERT = "blutzucker_wert";
  public static final String BLUTZUCKER_EINHEIT = "blutzucker_einheit";
  public static final String KENNZEICHNUNGEN = "kennzeichnungen";
  public static final String MAHLZEIT_WERT = "mahlzeit_wert";
  public static final String MAHLZEIT_EINHEIT = "mahlzeit_einheit";

  public static final String SPORTEINHEIT_LAENGE = "sporteinheit_laenge";
  public static final String SPORTEINHEIT_SPORTART = "sporteinheit_sportart";
  public static final String BOLUS_INSULIN_NAME = "bolus_insulin_name";
  public static final String BOLUS_INSULIN_MENGE = "bolus_insulin_menge";
  public static final String BASAL_INSULIN_NAME = "basal_insulin_name";
  public static final String BASAL_INSULIN_MENGE = "basal_insulin_menge";
  public static final String ERSTES_MEDIKAMENT_NAME = "erstes_medikament_name";
  public static final String ERSTES_MEDIKAMENT_MENGE = "erstes_medikament_menge";
  public static final String ERSTES_MEDIKAMENT_EINHEIT = "erstes_medikament_einheit";
  public static final String BLUTDRUCK_SYSTOLISCH = "blutdruck_systolisch";
  public static final String BLUTDRUCK_DIASTOLISCH = "blutdruck_diastolisch";
  public static final String GEWICHT = "gewicht";
  public static final String GEWICHT_EINHEIT = "gewicht_einheit";
  public static final String PULS_WERT = "puls_wert";
  public static final String NOTIZEN = "notizen";

  /**
   * These fk_ columns name the row identifiers of the records joined into each list entry; a
   * caller can use them to address the underlying row instead of the view.
   */
  public static final String FK_BLUTZUCKER = "fk_blutzucker";
  public static final String FK_BASAL_INSULIN_WERT = "fk_basal_insulin_wert";
  public static final String FK_BOLUS_INSULIN_WERT = "fk_bolus_insulin_wert";
  public static final String FK_SPORTEINHEIT = "fk_sporteinheit";
  public static final String FK_MAHLZEIT = "fk_mahlzeit";
  public static final String FK_BLUTDRUCK = "fk_blutdruck";
  public static final String FK_GEWICHT = "fk_gewicht";
  public static final String FK_PULS = "fk_puls";
}
