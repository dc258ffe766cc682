/*
 * Supplies integer codes: fixed ones for medication types, and unit codes for mahlzeit, gewicht
 * and blutzucker that are read from string resources at each call.
 */
package com.tordera.diabetesplus.typ2.provider;

import android.content.Context;

import com.tordera.diabetesplus.typ2.R;

public class DBConst {
	/**
	 * These three codes are fixed in code, not read from resources.
	 */
	public class MedikamentTyp {
		public static final int Tablette = 0;
		public static final int Saft = 1;
		public static final int Injektion = 2;

	}
	
	public static class MahlzeitEinheit {
		/**
		 * Needs a Context because the code lives in a string resource; Integer.parseInt throws
		 * NumberFormatException if that string is not an integer, and the other unit getters work
		 * the same way.
		 */
		public static int getBroteinheit(Context ctx) {
			return Integer.parseInt(ctx.getString(R.string.prefvalue_mahlzeit_einheit_be));
		}
		public static int getKohlenhydrateinheit(Context ctx) {
			return Integer.parseInt(ctx.getString(R.string.prefvalue_mahlzeit_einheit_ke));
		}
		public static int getKohlenhydrate(Context ctx) {
			return Integer.parseInt(ctx.getString(R.string.prefvalue_mahlzeit_einheit_kh));
		}
	}
	public static int getKgUnit(Context ctx) {
		return Integer.parseInt(ctx.getString(R.string.prefvalue_gewicht_einheit_kg));
	}
	public static int getLbsUnit(Context ctx) {
		return Integer.parseInt(ctx.getString(R.string.prefvalue_gewicht_einheit_lbs));
	}
	public static int getMgDlEinheit(Context ctx) {
		return Integer.parseInt(ctx.getString(R.string.prefvalue_blutzucker_einheit_mg_dl));
	}
	public static int getMmolLEinheit(Context ctx) {
		return Integer.parseInt(ctx.getString(R.string.prefvalue_blutzucker_einheit_mmol_l));
	}
	/**
	 * The semicolon string used as the delimiter for DOSIERUNGEN values.
	 */
	public static String DOSIERUNGEN_DELIMITER = ";";
}
