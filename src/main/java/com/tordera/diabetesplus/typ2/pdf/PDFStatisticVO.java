/*
 * Pairs a statistic's name with its value, as text, for a PDF. The constructor sets both through
 * the setters, and either field can be replaced later.
 */
package com.tordera.diabetesplus.typ2.pdf;

public class PDFStatisticVO {
    private String statisticName;
    /**
     * Already formatted for printing.
     */
    private String value;

    public PDFStatisticVO(String statisticName, String value) {
        this.setStatisticName(statisticName);
        this.setValue(value);
    }

    public String getStatisticName() {
        return statisticName;
    }

    public void setStatisticName(String statisticName) {
        this.statisticName = statisticName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
