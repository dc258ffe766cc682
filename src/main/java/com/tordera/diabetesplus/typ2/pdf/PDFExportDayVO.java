/*
 * Groups PDFEntryVO rows under one Calendar day and compares days by year, month and day of month.
 */
package com.tordera.diabetesplus.typ2.pdf;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PDFExportDayVO {
    private List<PDFEntryVO> entrys;
    private Calendar cal;

    public PDFExportDayVO(Calendar cal) {
        this.cal = cal;
        entrys = new ArrayList<PDFEntryVO>();
    }

    /**
     * Leaves cal null, so calling isSameDayAs on an instance built this way throws
     * NullPointerException.
     */
    public PDFExportDayVO(List<PDFEntryVO> entrys) {
        this.setEntrys(entrys);
    }

    public List<PDFEntryVO> getEntrys() {
        return entrys;
    }

    public void setEntrys(List<PDFEntryVO> entrys) {
        this.entrys = entrys;
    }

    public boolean isSameDayAs(Calendar calOther) {
        // Time of day is not compared, and each Calendar is read in its own time zone.
        return (cal.get(Calendar.YEAR) == calOther.get(Calendar.YEAR)) &&
               (cal.get(Calendar.MONTH) == calOther.get(Calendar.MONTH)) &&
               (cal.get(Calendar.DAY_OF_MONTH) == calOther.get(Calendar.DAY_OF_MONTH));

    }
}
