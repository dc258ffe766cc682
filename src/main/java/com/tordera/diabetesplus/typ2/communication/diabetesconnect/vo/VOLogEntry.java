/*
 * Holds one log record as nullable boxed fields: BigDecimal amounts, Integer units and counts,
 * String labels, a Long date, and lists of VODPKennzeichnung and VODPMedEinnahme. Every field
 * starts null, so an unset value can be told apart from zero. Each getter returns exactly what its
 * setter stored. Several BigDecimal fields sit next to an Integer unit field or a String field
 * with the same stem, and nothing in the class checks that both are set together. The lists are
 * stored as given with no default, so getKennzeichnungen and getMedEinnahmen return null until
 * set.
 */
package com.tordera.diabetesplus.typ2.communication.diabetesconnect.vo;

import java.math.BigDecimal;
import java.util.List;

public class VOLogEntry {
    /**
     * Free-form String with no format or uniqueness rule enforced here.
     */
    private String localIdentifier;

    /**
     * Kept as a raw Long with no conversion in this class, and null means unset.
     */
    private Long datum;

    /**
     * Mahlzeitmenge
     */
    private BigDecimal mahlzeitValue;

    /**
     * Mahlzeiteinheit
     */
    private Integer mahlzeitUnit;

    /**
     * Insulinmenge Basis
     */
    private BigDecimal basalinsulinValue;

    /**
     * Set independently of basalinsulinValue, so either can be null while the other holds a value.
     */
    private String basalinsulin;

    /**
     * Insulinmenge Bolus
     */
    private BigDecimal bolusinsulinValue;

    /**
     * Like basalinsulin, this is independent of its BigDecimal counterpart.
     */
    private String bolusinsulin;

    /**
     * Insulinmenge Korrektur
     */
    private BigDecimal korrekturinsulinValue;

    private String korrekturinsulin;

    /**
     * blutdruckSystolisch and blutdruckDiastolisch are separate Integers, so one can be present
     * without the other.
     */
    private Integer blutdruckSystolisch;

    private Integer blutdruckDiastolisch;

    /**
     * Unlike the Integer pair above it, this is a BigDecimal, so fractional values are kept.
     */
    private BigDecimal pulsValue;

    private BigDecimal gewichtValue;

    /**
     * Stored apart from gewichtValue, so a value can exist with a null unit.
     */
    private Integer gewichtUnit;

    /**
     * No range check is made, so zero or negative minutes are stored as given.
     */
    private Integer sporteinheitMinuten;

    private String sportart;

    /**
     * An Integer code with no validation here, and blutzuckerValue is stored without reference to
     * it.
     */
    private Integer blutzuckerUnit;

    private BigDecimal blutzuckerValue;

    /**
     * Notiz
     */
    private String notiz;

    private String sonderereignis;

    /**
     * The setter stores the caller's list reference, so later changes to that list show through
     * getKennzeichnungen.
     */
    private List<VODPKennzeichnung> kennzeichnungen;
    /**
     * Same handling as kennzeichnungen: null until set, with no empty-list default.
     */
    private List<VODPMedEinnahme> medEinnahmen;

    public String getLocalIdentifier() {
        return localIdentifier;
    }

    public void setLocalIdentifier(String localIdentifier) {
        this.localIdentifier = localIdentifier;
    }

    public Long getDatum() {
        return datum;
    }

    public void setDatum(Long datum) {
        this.datum = datum;
    }

    public BigDecimal getMahlzeitValue() {
        return mahlzeitValue;
    }

    public void setMahlzeitValue(BigDecimal mahlzeitValue) {
        this.mahlzeitValue = mahlzeitValue;
    }

    public Integer getMahlzeitUnit() {
        return mahlzeitUnit;
    }

    public void setMahlzeitUnit(Integer mahlzeitUnit) {
        this.mahlzeitUnit = mahlzeitUnit;
    }

    public BigDecimal getBasalinsulinValue() {
        return basalinsulinValue;
    }

    public void setBasalinsulinValue(BigDecimal basalinsulinValue) {
        this.basalinsulinValue = basalinsulinValue;
    }

    public String getBasalinsulin() {
        return basalinsulin;
    }

    public void setBasalinsulin(String basalinsulin) {
        this.basalinsulin = basalinsulin;
    }

    public BigDecimal getBolusinsulinValue() {
        return bolusinsulinValue;
    }

    public void setBolusinsulinValue(BigDecimal bolusinsulinValue) {
        this.bolusinsulinValue = bolusinsulinValue;
    }

    public String getBolusinsulin() {
        return bolusinsulin;
    }

    public void setBolusinsulin(String bolusinsulin) {
        this.bolusinsulin = bolusinsulin;
    }

    public BigDecimal getKorrekturinsulinValue() {
        return korrekturinsulinValue;
    }

    public void setKorrekturinsulinValue(BigDecimal korrekturinsulinValue) {
        this.korrekturinsulinValue = korrekturinsulinValue;
    }

    public String getKorrekturinsulin() {
        return korrekturinsulin;
    }

    public void setKorrekturinsulin(String korrekturinsulin) {
        this.korrekturinsulin = korrekturinsulin;
    }

    public Integer getBlutdruckSystolisch() {
        return blutdruckSystolisch;
    }

    public void setBlutdruckSystolisch(Integer blutdruckSystolisch) {
        this.blutdruckSystolisch = blutdruckSystolisch;
    }

    public Integer getBlutdruckDiastolisch() {
        return blutdruckDiastolisch;
    }

    public void setBlutdruckDiastolisch(Integer blutdruckDiastolisch) {
        this.blutdruckDiastolisch = blutdruckDiastolisch;
    }

    public BigDecimal getPulsValue() {
        return pulsValue;
    }

    public void setPulsValue(BigDecimal pulsValue) {
        this.pulsValue = pulsValue;
    }

    public BigDecimal getGewichtValue() {
        return gewichtValue;
    }

    public void setGewichtValue(BigDecimal gewichtValue) {
        this.gewichtValue = gewichtValue;
    }

    public Integer getSporteinheitMinuten() {
        return sporteinheitMinuten;
    }

    public void setSporteinheitMinuten(Integer sporteinheitMinuten) {
        this.sporteinheitMinuten = sporteinheitMinuten;
    }

    public String getSportart() {
        return sportart;
    }

    public void setSportart(String sportart) {
        this.sportart = sportart;
    }

    public String getNotiz() {
        return notiz;
    }

    public void setNotiz(String notiz) {
        this.notiz = notiz;
    }

    public List<VODPKennzeichnung> getKennzeichnungen() {
        return kennzeichnungen;
    }

    public void setKennzeichnungen(List<VODPKennzeichnung> kennzeichnungen) {
        this.kennzeichnungen = kennzeichnungen;
    }

    public List<VODPMedEinnahme> getMedEinnahmen() {
        return medEinnahmen;
    }

    public void setMedEinnahmen(List<VODPMedEinnahme> medEinnahmen) {
        this.medEinnahmen = medEinnahmen;
    }

    public Integer getBlutzuckerUnit() {
        return blutzuckerUnit;
    }

    public void setBlutzuckerUnit(Integer blutzuckerUnit) {
        this.blutzuckerUnit = blutzuckerUnit;
    }

    public BigDecimal getBlutzuckerValue() {
        return blutzuckerValue;
    }

    public void setBlutzuckerValue(BigDecimal blutzuckerValue) {
        this.blutzuckerValue = blutzuckerValue;
    }

    public Integer getGewichtUnit() {
        return gewichtUnit;
    }

    public void setGewichtUnit(Integer gewichtUnit) {
        this.gewichtUnit = gewichtUnit;
    }

    public String getSonderereignis() {
        return sonderereignis;
    }

    public void setSonderereignis(String sonderereignis) {
        this.sonderereignis = sonderereignis;
    }

}
