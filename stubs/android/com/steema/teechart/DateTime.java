/*
 * Stand-in for the TeeChart for Android library (com.steema.teechart), written for this
 * project from its only caller, activities/ChartActivity.java. It is not the real library
 * and has only the members the app calls.
 */
package com.steema.teechart;

/** A point in time as epoch milliseconds; the x value of a line series point. */
public class DateTime {

    private final double millis;

    public DateTime(double millis) {
        this.millis = millis;
    }

    public double getMillis() {
        return millis;
    }
}
