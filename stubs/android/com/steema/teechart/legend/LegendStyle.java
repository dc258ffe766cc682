/*
 * Stand-in for the TeeChart for Android library (com.steema.teechart), written for this
 * project from its only caller, activities/ChartActivity.java. It is not the real library
 * and has only the members the app calls.
 */
package com.steema.teechart.legend;

/** What the legend lists; passed to LegendResolver.getItemText. */
public enum LegendStyle {
    AUTO
}
