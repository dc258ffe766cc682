/*
 * Stand-in for the TeeChart for Android library (com.steema.teechart), written for this
 * project from its only caller, activities/ChartActivity.java. It is not the real library
 * and has only the members the app calls.
 */
package com.steema.teechart.tools;

import com.steema.teechart.IBaseChart;

/**
 * The band of a ScrollPager: the interval start..end (epoch milliseconds) on the overview
 * chart's bottom axis. A finger can drag the band (see ScrollPager.moveBand), which keeps its
 * width; it is never resized, so the resize flags are stored only.
 */
public class ColorBand extends Tool {

    private double start;
    private double end;
    private boolean resizeStart = true;
    private boolean resizeEnd = true;

    public ColorBand(IBaseChart chart) {
        super(chart);
    }

    public double getStart() {
        return start;
    }

    public void setStart(double start) {
        if (start != this.start) {
            this.start = start;
            chart.changed();
        }
    }

    public double getEnd() {
        return end;
    }

    public void setEnd(double end) {
        if (end != this.end) {
            this.end = end;
            chart.changed();
        }
    }

    public void setResizeStart(boolean resizeStart) {
        this.resizeStart = resizeStart;
    }

    public void setResizeEnd(boolean resizeEnd) {
        this.resizeEnd = resizeEnd;
    }
}
