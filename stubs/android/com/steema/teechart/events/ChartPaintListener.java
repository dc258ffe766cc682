/*
 * Stand-in for the TeeChart for Android library (com.steema.teechart), written for this
 * project from its only caller, activities/ChartActivity.java. It is not the real library
 * and has only the members the app calls.
 */
package com.steema.teechart.events;

/** Told after each paint of the chart it is registered with. */
public interface ChartPaintListener {

    void chartPainted(ChartDrawEvent e);
}
