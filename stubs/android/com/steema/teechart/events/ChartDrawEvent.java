/*
 * Stand-in for the TeeChart for Android library (com.steema.teechart), written for this
 * project from its only caller, activities/ChartActivity.java. It is not the real library
 * and has only the members the app calls.
 */
package com.steema.teechart.events;

import java.util.EventObject;

/** Passed to chart paint listeners after a chart has been painted; the source is the chart. */
public class ChartDrawEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public ChartDrawEvent(Object source) {
        super(source);
    }
}
