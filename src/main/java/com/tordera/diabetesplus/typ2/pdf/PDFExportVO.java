/*
 * Holds the days and statistics of one PDF export. hasBlutdruckAndPulsItems scans each entry of
 * each day and stops at the first entry that has a blood pressure or pulse string. hasStatistics
 * and both add methods accept a null list.
 */
package com.tordera.diabetesplus.typ2.pdf;

import java.util.ArrayList;
import java.util.List;

public class PDFExportVO {
    private List<PDFExportDayVO> days;
    private List<PDFStatisticVO> statistics;

    public PDFExportVO() {
        days = new ArrayList<PDFExportDayVO>();
        statistics = new ArrayList<PDFStatisticVO>();
    }

    /**
     * Returns false when there are no days or only empty days. Throws NullPointerException if days
     * is null, for example after setDays(null).
     */
    public boolean hasBlutdruckAndPulsItems() {
        for (PDFExportDayVO day : days) {
            for (PDFEntryVO entry : day.getEntrys()) {
                if (entry.hasBloodPressureValue() || entry.hasPulseValue()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasStatistics() {
        return statistics != null && statistics.size() > 0;
    }

    /**
     * Leaves statistics null, which hasStatistics reads as none; addStatistic creates the list.
     */
    public PDFExportVO(List<PDFExportDayVO> days) {
        this.setDays(days);
    }

    public List<PDFExportDayVO> getDays() {
        return days;
    }

    public void setDays(List<PDFExportDayVO> days) {
        this.days = days;
    }

    /**
     * Creates the list on first use, which covers setDays(null).
     */
    public void addDay(PDFExportDayVO day) {
        if (days == null) {
            days = new ArrayList<PDFExportDayVO>();
        }

        days.add(day);
    }

    public List<PDFStatisticVO> getStatistics() {
        return statistics;
    }

    public void setStatistics(List<PDFStatisticVO> statistics) {
        this.statistics = statistics;
    }

    public void addStatistic(PDFStatisticVO stat) {
        if (statistics == null) {
            statistics = new ArrayList<PDFStatisticVO>();
        }
        statistics.add(stat);
    }

}
