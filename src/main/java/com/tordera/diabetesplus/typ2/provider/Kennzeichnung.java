/*
 * Defines a fixed set of numbered flags in Values and maps each number to a drawable, to a
 * localized label read through a Context, and to membership in a selection. asList gives all
 * nineteen numbers in ascending order. getImage and getString switch over the same numbers and
 * fall back to -1 or null for anything else. isIn tests a selection given as strings by parsing
 * each element back to an int.
 */
package com.tordera.diabetesplus.typ2.provider;

import android.content.Context;

import com.tordera.diabetesplus.typ2.R;

import java.util.ArrayList;
import java.util.List;

public class Kennzeichnung {
    /**
     * Separator between flag numbers when several are joined into one string.
     */
    public static final String DELIMITER = ";";
    public static final int MAX_KENNZEICHNUNGEN = 5;//maximal number of flags to be set

    /**
     * Builds a new mutable list on every call, so callers may change it freely. Values are added
     * from 0 to 18 in order, so each index equals its flag number; for example, get(3) is
     * Ueberzuckerung.
     */
    public static List<Integer> asList() {
        List<Integer> kennzeichnungen = new ArrayList<>();
        kennzeichnungen.add(Values.VorDemEssen);
        kennzeichnungen.add(Values.NachDemEssen);
        kennzeichnungen.add(Values.Unterzuckerung);
        kennzeichnungen.add(Values.Ueberzuckerung);
        kennzeichnungen.add(Values.Schwitzen);
        kennzeichnungen.add(Values.Herzklopfen);
        kennzeichnungen.add(Values.Heisshunger);
        kennzeichnungen.add(Values.Sehstoerung);
        kennzeichnungen.add(Values.Schwindel);
        kennzeichnungen.add(Values.Schwaeche);
        kennzeichnungen.add(Values.Uebelkeit);
        kennzeichnungen.add(Values.Kopfschmerzen);
        kennzeichnungen.add(Values.Muedigkeit);
        kennzeichnungen.add(Values.Langsamkeit);
        kennzeichnungen.add(Values.Stimmungsschwankung);
        kennzeichnungen.add(Values.Verwirrtheit);
        kennzeichnungen.add(Values.Hilflosigkeit);
        kennzeichnungen.add(Values.NaechtlichesErwachen);
        kennzeichnungen.add(Values.Zittern);
        return kennzeichnungen;
    }

    /**
     * Returns the drawable resource id for a flag number, or -1 for any number outside 0 to 18;
     * for example, getImage(19) is -1. Since -1 is never a valid resource id, callers can test for
     * it.
     */
    public static int getImage(int kennzeichnung) {
        int imgRes = -1; // image resource id
        switch (kennzeichnung) {
            case Values.VorDemEssen:
                imgRes = R.drawable.kennzeichnung_vor_dem_essen;
                break;
            case Values.NachDemEssen:
                imgRes = R.drawable.kennzeichnung_nach_dem_essen;
                break;
            case Values.Unterzuckerung:
                imgRes = R.drawable.kennzeichnung_unterzuckerung;
                break;
            case Values.Ueberzuckerung:
                imgRes = R.drawable.kennzeichnung_ueberzuckerung;
                break;
            case Values.Schwitzen:
                imgRes = R.drawable.kennzeichnung_schwitzen;
                break;
            case Values.Herzklopfen:
                imgRes = R.drawable.kennzeichnung_herzklopfen;
                break;
            case Values.Heisshunger:
                imgRes = R.drawable.kennzeichnung_heisshunger;
                break;
            case Values.Sehstoerung:
                imgRes = R.drawable.kennzeichnung_sehstoerung;
                break;
            case Values.Schwindel:
                imgRes = R.drawable.kennzeichnung_schwindel;
                break;
            case Values.Schwaeche:
                // Drawable names don't always mirror constant names, as here and for
                // Kopfschmerzen.
                imgRes = R.drawable.kennzeichnung_schwach;
                break;
            case Values.Uebelkeit:
                imgRes = R.drawable.kennzeichnung_uebelkeit;
                break;
            case Values.Kopfschmerzen:
                imgRes = R.drawable.kennzeichnung_kopfschmerz;
                break;
            case Values.Muedigkeit:
                imgRes = R.drawable.kennzeichnung_muedigkeit;
                break;
            case Values.Langsamkeit:
                imgRes = R.drawable.kennzeichnung_langsamkeit;
                break;
            case Values.Stimmungsschwankung:
                imgRes = R.drawable.kennzeichnung_stimmungsschwankungen;
                break;
            case Values.Verwirrtheit:
                imgRes = R.drawable.kennzeichnung_verwirrtheit;
                break;
            case Values.Hilflosigkeit:
                imgRes = R.drawable.kennzeichnung_hilflosigkeit;
                break;
            case Values.NaechtlichesErwachen:
                imgRes = R.drawable.kennzeichnung_naechtliches_erwachen;
                break;
            case Values.Zittern:
                imgRes = R.drawable.kennzeichnung_zittern;
                break;
            // An unknown number leaves imgRes at its initial -1.
            default:
                break;
        }
        return imgRes;
    }

    /**
     * Looks up the localized label through the given Context. Unlike getImage there is no default
     * branch, so an unknown number returns null without touching the Context; for example,
     * getString(-1, ctx) is null.
     */
    public static String getString(int kennzeichnung, Context context) {
        String string = null;
        switch (kennzeichnung) {
            case Values.VorDemEssen:
                string = context.getString(R.string.kennzeichnung_VorDemEssen);
                break;
            case Values.NachDemEssen:
                string = context.getString(R.string.kennzeichnung_NachDemEssen);
                break;
            case Values.Unterzuckerung:
                string = context.getString(R.string.kennzeichnung_Unterzuckerung);
                break;
            case Values.Ueberzuckerung:
                string = context.getString(R.string.kennzeichnung_Ueberzuckerung);
                break;
            case Values.Schwitzen:
                string = context.getString(R.string.kennzeichnung_Schwitzen);
                break;
            case Values.Herzklopfen:
                string = context.getString(R.string.kennzeichnung_Herzklopfen);
                break;
            case Values.Heisshunger:
                string = context.getString(R.string.kennzeichnung_Heisshunger);
                break;
            case Values.Sehstoerung:
                string = context.getString(R.string.kennzeichnung_Sehstoerung);
                break;
            case Values.Schwindel:
                string = context.getString(R.string.kennzeichnung_Schwindel);
                break;
            case Values.Schwaeche:
                string = context.getString(R.string.kennzeichnung_Schwaeche);
                break;
            case Values.Uebelkeit:
                string = context.getString(R.string.kennzeichnung_Uebelkeit);
                break;
            case Values.Kopfschmerzen:
                string = context.getString(R.string.kennzeichnung_Kopfschmerzen);
                break;
            case Values.Muedigkeit:
                string = context.getString(R.string.kennzeichnung_Muedigkeit);
                break;
            case Values.Langsamkeit:
                string = context.getString(R.string.kennzeichnung_Langsamkeit);
                break;
            case Values.Stimmungsschwankung:
                string = context.getString(R.string.kennzeichnung_Stimmungsschwankung);
                break;
            case Values.Verwirrtheit:
                string = context.getString(R.string.kennzeichnung_Verwirrtheit);
                break;
            case Values.Hilflosigkeit:
                string = context.getString(R.string.kennzeichnung_Hilflosigkeit);
                break;
            case Values.NaechtlichesErwachen:
                string = context.getString(R.string.kennzeichnung_NaechtlichesErwachen);
                break;
            case Values.Zittern:
                string = context.getString(R.string.kennzeichnung_Zittern);
                break;
        }
        return string;
    }

    /**
     * check if kennzeichnung is in kennzeichnungen -> kennzeichnung has been selected
     *
     * @param kennzeichnung  int
     * @param kennzeichnungen String[]
     * @return boolean
     */
    public static boolean isIn(int kennzeichnung, String[] kennzeichnungen) {
        // Scans in order and stops at the first match; an empty array returns false and a null
        // array throws NullPointerException.
        for (int i = 0; i < kennzeichnungen.length; i++) {
            // Integer.valueOf parses each element, so a non-numeric element throws
            // NumberFormatException before later elements are checked. The Integer is unboxed, so
            // == compares values. Example: isIn(3, {"0", "3"}) parses 0, then 3, and returns true.
            if (Integer.valueOf(kennzeichnungen[i]) == kennzeichnung) {
                return true;
            }
        }
        return false;
    }

    /**
     * Flag numbers, dense from 0 to 18, used by asList, both switches and isIn, so renumbering one
     * changes its meaning in every method. They are compile-time constants, which lets them serve
     * as case labels.
     */
    public abstract class Values {
        public static final int VorDemEssen = 0;
        public static final int NachDemEssen = 1;
        public static final int Unterzuckerung = 2;
        public static final int Ueberzuckerung = 3;
        public static final int Schwitzen = 4;
        public static final int Herzklopfen = 5;
        public static final int Heisshunger = 6;
        public static final int Sehstoerung = 7;
        public static final int Schwindel = 8;
        public static final int Schwaeche = 9;
        public static final int Uebelkeit = 10;
        public static final int Kopfschmerzen = 11;
        public static final int Muedigkeit = 12;
        public static final int Langsamkeit = 13;
        public static final int Stimmungsschwankung = 14;
        public static final int Verwirrtheit = 15;
        public static final int Hilflosigkeit = 16;
        public static final int NaechtlichesErwachen = 17;
        public static final int Zittern = 18;
    }
}
