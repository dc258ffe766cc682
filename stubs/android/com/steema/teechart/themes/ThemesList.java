/*
 * Stand-in for the TeeChart for Android library (com.steema.teechart), written for this
 * project from its only caller, activities/ChartActivity.java. It is not the real library
 * and has only the members the app calls.
 */
package com.steema.teechart.themes;

import com.steema.teechart.IBaseChart;

/** Applies themes to charts. */
public final class ThemesList {

    private ThemesList() {
    }

    /** Calls theme.apply() and redraws the chart. */
    public static void applyTheme(IBaseChart chart, OperaTheme theme) {
        theme.apply();
        chart.changed();
    }
}
