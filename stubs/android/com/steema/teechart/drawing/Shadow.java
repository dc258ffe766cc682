/*
 * Stand-in for the TeeChart for Android library (com.steema.teechart), written for this
 * project from its only caller, activities/ChartActivity.java. It is not the real library
 * and has only the members the app calls.
 */
package com.steema.teechart.drawing;

/** Shadow settings; stored only, shadows are not drawn. */
public class Shadow {

    private int width;

    public void setWidth(int width) {
        this.width = width;
    }
}
