/*
 * Pairs a medication name and float amount with the DecimalFormat that prints the amount.
 */
package com.tordera.diabetesplus.typ2.pdf;

import java.text.DecimalFormat;

public class PDFMediVO {
    private String mediName;
    private float mediValue;
    /**
     * Because it is final, the formatter cannot be swapped after construction, unlike in
     * PDFEntryVO.
     */
    private final DecimalFormat formatter;

    public PDFMediVO(String mediName, float mediValue, DecimalFormat formatter) {
        this.setMediName(mediName);
        this.formatter = formatter;
        this.setMediValue(mediValue);
    }

    public String formatMediValue() {
        // A null formatter passed to the constructor makes this throw NullPointerException.
        return formatter.format(mediValue);
    }

    public String getMediName() {
        return mediName;
    }

    public void setMediName(String mediName) {
        this.mediName = mediName;
    }

    public float getMediValue() {
        return mediValue;
    }

    public void setMediValue(float mediValue) {
        this.mediValue = mediValue;
    }
}
