/*
 * Stand-in for the TeeChart for Android library (com.steema.teechart), written for this
 * project from its only caller, activities/ChartActivity.java. It is not the real library
 * and has only the members the app calls.
 */
package com.steema.teechart.axis;

import com.steema.teechart.drawing.Font;

/**
 * Label settings of an axis. A horizontal axis with a date-time format shows its tick values
 * (epoch milliseconds) in that SimpleDateFormat pattern.
 */
public class AxisLabels {

    private final Axis axis;
    private final Font font = new Font(10);
    private String dateTimeFormat;

    AxisLabels(Axis axis) {
        this.axis = axis;
    }

    public void setDateTimeFormat(String format) {
        if (format == null ? dateTimeFormat != null : !format.equals(dateTimeFormat)) {
            dateTimeFormat = format;
            axis.changed();
        }
    }

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    public Font getFont() {
        return font;
    }
}
