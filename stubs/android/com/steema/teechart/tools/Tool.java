/*
 * Stand-in for the TeeChart for Android library (com.steema.teechart), written for this
 * project from its only caller, activities/ChartActivity.java. It is not the real library
 * and has only the members the app calls.
 */
package com.steema.teechart.tools;

import com.steema.teechart.IBaseChart;

/** Base of the chart tools; a tool belongs to one chart. */
public abstract class Tool {

    protected final IBaseChart chart;

    protected Tool(IBaseChart chart) {
        this.chart = chart;
    }

    public IBaseChart getChart() {
        return chart;
    }
}
