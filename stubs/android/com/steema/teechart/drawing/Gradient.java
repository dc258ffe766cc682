/*
 * Stand-in for the TeeChart for Android library (com.steema.teechart), written for this
 * project from its only caller, activities/ChartActivity.java. It is not the real library
 * and has only the members the app calls.
 */
package com.steema.teechart.drawing;

/** Gradient settings; stored only, gradients are not drawn. */
public class Gradient {

    private boolean visible;
    private Color endColor;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setEndColor(Color endColor) {
        this.endColor = endColor;
    }
}
