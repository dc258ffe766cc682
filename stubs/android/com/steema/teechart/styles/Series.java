/*
 * Stand-in for the TeeChart for Android library (com.steema.teechart), written for this
 * project from its only caller, activities/ChartActivity.java. It is not the real library
 * and has only the members the app calls.
 */
package com.steema.teechart.styles;

import com.steema.teechart.IBaseChart;
import com.steema.teechart.drawing.Color;

/**
 * A data series. It adds itself to its chart when created, so the chart's series indexes follow
 * creation order. A null colour means the chart picks one.
 */
public abstract class Series implements ISeries {

    private final IBaseChart chart;
    private final ValueList xValues = new ValueList();
    private final ValueList yValues = new ValueList();
    private final Marks marks = new Marks();
    private Color color;

    protected Series(IBaseChart chart) {
        this.chart = chart;
        chart.addSeries(this);
    }

    public void setColor(Color color) {
        this.color = color;
        chart.changed();
    }

    public Color getColor() {
        return color;
    }

    public ValueList getXValues() {
        return xValues;
    }

    public ValueList getYValues() {
        return yValues;
    }

    public int getCount() {
        return yValues.getCount();
    }

    public Marks getMarks() {
        return marks;
    }

    /** Adds a point at the given index of both value lists. */
    protected void addPoint(int index, double x, double y) {
        xValues.add(index, x);
        yValues.add(index, y);
        chart.changed();
    }
}
