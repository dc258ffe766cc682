/*
 * Stand-in for the TeeChart for Android library (com.steema.teechart), written for this
 * project from its only caller, activities/ChartActivity.java. It is not the real library
 * and has only the members the app calls.
 */
package com.steema.teechart.events;

/** A chart paint listener that does nothing; subclasses override what they need. */
public class ChartPaintAdapter implements ChartPaintListener {

    @Override
    public void chartPainted(ChartDrawEvent e) {
    }
}
