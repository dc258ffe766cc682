/*
 * Stand-in for the TeeChart for Android library (com.steema.teechart), written for this
 * project from its only caller, activities/ChartActivity.java. It is not the real library
 * and has only the members the app calls.
 */
package com.steema.teechart.axis;

import com.steema.teechart.events.ScrollModEventArgs;
import com.steema.teechart.styles.ISeries;

/**
 * Lets the app replace axis label texts. Only getLabel is called by the chart, for each tick
 * label, with series null and valueIndex -1.
 */
public interface AxisLabelResolver {

    String getLabel(Axis axis, ISeries series, int valueIndex, String label);

    NextAxisLabelValue getNextLabel(Axis axis, int index, NextAxisLabelValue nextLabel);

    void scrollModHandler(Axis axis, ScrollModEventArgs args);
}
