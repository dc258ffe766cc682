/*
 * Stand-in for the TeeChart for Android library (com.steema.teechart), written for this
 * project from its only caller, activities/ChartActivity.java. It is not the real library
 * and has only the members the app calls.
 */
package com.steema.teechart.styles;

import com.steema.teechart.DateTime;
import com.steema.teechart.IBaseChart;
import com.steema.teechart.drawing.Pen;

/**
 * A line series: its points, kept in ascending x order (epoch milliseconds), joined by the line
 * pen, with optional point markers.
 */
public class Line extends Series {

    private final Pen linePen = new Pen();
    private final Pointer pointer = new Pointer();

    public Line(IBaseChart chart) {
        super(chart);
    }

    public Pen getLinePen() {
        return linePen;
    }

    public Pointer getPointer() {
        return pointer;
    }

    public void add(DateTime x, double y) {
        double millis = x.getMillis();
        int index = getCount();
        while (index > 0 && getXValues().getValue(index - 1) > millis) {
            index--;
        }
        addPoint(index, millis, y);
    }
}
