/*
 * Stand-in for the TeeChart for Android library (com.steema.teechart), written for this
 * project from its only caller, activities/ChartActivity.java. It is not the real library
 * and has only the members the app calls.
 */
package com.steema.teechart.themes;

import com.steema.teechart.IBaseChart;
import com.steema.teechart.axis.Axis;
import com.steema.teechart.drawing.Gradient;

/** A chart theme: apply() restyles the chart through the overridable steps below. */
public class OperaTheme {

    protected IBaseChart chart;

    public OperaTheme(IBaseChart chart) {
        this.chart = chart;
    }

    public void apply() {
        resetGradient(chart.getPanel().getGradient());
        for (int t = 0; t < chart.getAxes().getCount(); ++t) {
            changeAxis(chart.getAxes().getAxis(t));
        }
    }

    public String getDescription() {
        return "Opera";
    }

    public void resetGradient(Gradient gradient) {
        gradient.setVisible(false);
    }

    public void changeAxis(Axis axis) {
    }
}
