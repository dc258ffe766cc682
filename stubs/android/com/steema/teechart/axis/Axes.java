/*
 * Stand-in for the TeeChart for Android library (com.steema.teechart), written for this
 * project from its only caller, activities/ChartActivity.java. It is not the real library
 * and has only the members the app calls.
 */
package com.steema.teechart.axis;

import com.steema.teechart.IBaseChart;

/** The axes of a chart: index 0 is the left (vertical) axis, index 1 the bottom one. */
public class Axes {

    private final Axis[] axes;

    public Axes(IBaseChart chart) {
        axes = new Axis[] {new Axis(chart, false), new Axis(chart, true)};
    }

    public Axis getLeft() {
        return axes[0];
    }

    public Axis getBottom() {
        return axes[1];
    }

    public int getCount() {
        return axes.length;
    }

    public Axis getAxis(int index) {
        return axes[index];
    }
}
