/*
 * Holds one row of a PDF export: a date, float measurements, optional strings, a list of PDFMediVO
 * items, and the DecimalFormat used to print the numbers. The has... methods decide what is
 * present: a float counts only when above zero, a string only when non-null, and the medication
 * list only when non-null and non-empty. hasColumnValue combines the five float checks with the
 * medication check and ignores blood pressure, pulse, notes, sport and kennzeichnungenString.
 */
package com.tordera.diabetesplus.typ2.pdf;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PDFEntryVO {
    private Date entryDate;
    /**
     * The floats default to 0, which the has... checks read as absent, so a real reading of 0 or a
     * negative one counts as missing.
     */
    private float bzValue;
    private float mealValue;
    private float bolusValue;
    private float basalValue;
    private float weightValue;
    private String bloodPressureString;
    private String pulseString;
    private String sport;
    private String notes;
    private String kennzeichnungenString;

    private List<PDFMediVO> medikamentenEinnahmen;
    /**
     * Held by reference, and the format methods use whatever formatter is current, so setFormatter
     * changes the output of all later calls.
     */
    private DecimalFormat formatter;

    /**
     * Starts with an empty list, so hasMediEinnahmen is false and adding needs no null check. A
     * null formatter makes every format method throw NullPointerException.
     */
    public PDFEntryVO(DecimalFormat formatter) {
        medikamentenEinnahmen = new ArrayList<PDFMediVO>();
        this.formatter = formatter;
    }

    /**
     * Delegates first so that the list and formatter exist before the date is set.
     */
    public PDFEntryVO(Date date, DecimalFormat formatter) {
        this(formatter);
        setEntryDate(date);
    }

    /**
     * For example, bzValue 0 with mealValue 45 returns true, while a row holding only a
     * pulseString returns false.
     */
    public boolean hasColumnValue() {
        return hasBZValue() || hasMealValue() || hasBolusValue() || hasBasalValue() || hasWeightValue() || hasMediEinnahmen();
    }

    public boolean hasBZValue() {
        // The check is strictly greater than zero, so -1.5 and 0.0 return false, and so does NaN,
        // since every comparison with NaN is false.
        return bzValue > 0;
    }

    public boolean hasMealValue() {
        return mealValue > 0;
    }

    public boolean hasBolusValue() {
        return bolusValue > 0;
    }

    public boolean hasBasalValue() {
        return basalValue > 0;
    }

    public boolean hasWeightValue() {
        return weightValue > 0;
    }

    /**
     * Any non-null string counts, including an empty one.
     */
    public boolean hasBloodPressureValue() {
        return bloodPressureString != null;
    }

    public boolean hasPulseValue() {
        return pulseString != null;
    }

    public boolean hasMediEinnahmen() {
        // Checks for null because setMedikamentenEinnahmen may replace the list with null.
        return medikamentenEinnahmen != null && medikamentenEinnahmen.size() > 0;
    }

    public boolean hasNote() {
        return notes != null;
    }

    public boolean hasSports() {
        return sport != null;
    }

    public boolean hasKennzeichnung() {
        return kennzeichnungenString != null;
    }

    public String formatBz() {
        // The float is widened to double before formatting, so 0.1f reaches the pattern as
        // 0.10000000149011612 and is then rounded by it.
        return formatter.format(bzValue);
    }

    public String formatMeal() {
        return formatter.format(mealValue);
    }

    public String formatBolus() {
        return formatter.format(bolusValue);
    }

    public String formatBasis() {
        return formatter.format(basalValue);
    }

    public String formatWeight() {
        return formatter.format(weightValue);
    }

    public Date getEntryDate() {
        return entryDate;
    }

    public void setEntryDate(Date entryDate) {
        this.entryDate = entryDate;
    }

    public float getBzValue() {
        return bzValue;
    }

    public void setBzValue(float bzValue) {
        this.bzValue = bzValue;
    }

    public float getMealValue() {
        return mealValue;
    }

    public void setMealValue(float mealValue) {
        this.mealValue = mealValue;
    }

    public float getBolusValue() {
        return bolusValue;
    }

    public void setBolusValue(float bolusValue) {
        this.bolusValue = bolusValue;
    }

    public float getBasalValue() {
        return basalValue;
    }

    public void setBasalValue(float basalValue) {
        this.basalValue = basalValue;
    }

    public float getWeightValue() {
        return weightValue;
    }

    public void setWeightValue(float weightValue) {
        this.weightValue = weightValue;
    }

    public String getBloodPressureString() {
        return bloodPressureString;
    }

    public void setBloodPressureString(String bloodPressureString) {
        this.bloodPressureString = bloodPressureString;
    }

    public String getPulseString() {
        return pulseString;
    }

    public void setPulseString(String pulseString) {
        this.pulseString = pulseString;
    }

    public List<PDFMediVO> getMedikamentenEinnahmen() {
        return medikamentenEinnahmen;
    }

    public void setMedikamentenEinnahmen(List<PDFMediVO> medikamentenEinnahmen) {
        this.medikamentenEinnahmen = medikamentenEinnahmen;
    }

    public DecimalFormat getFormatter() {
        return formatter;
    }

    public void setFormatter(DecimalFormat formatter) {
        this.formatter = formatter;
    }

    public String getSport() {
        return sport;
    }

    public void setSport(String sport) {
        this.sport = sport;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getKennzeichnungenString() {
        return kennzeichnungenString;
    }

    public void setKennzeichnungenString(String kennzeichnungenString) {
        this.kennzeichnungenString = kennzeichnungenString;
    }
}
