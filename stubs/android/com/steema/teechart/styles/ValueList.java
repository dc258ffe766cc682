/*
 * Stand-in for the TeeChart for Android library (com.steema.teechart), written for this
 * project from its only caller, activities/ChartActivity.java. It is not the real library
 * and has only the members the app calls.
 */
package com.steema.teechart.styles;

import java.util.ArrayList;
import java.util.List;

/** The x or y values of a series. */
public class ValueList {

    private final List<Double> values = new ArrayList<Double>();

    public double getValue(int index) {
        return values.get(index);
    }

    public int getCount() {
        return values.size();
    }

    void add(int index, double value) {
        values.add(index, value);
    }
}
