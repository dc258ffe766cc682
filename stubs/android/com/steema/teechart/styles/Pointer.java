/*
 * Stand-in for the TeeChart for Android library (com.steema.teechart), written for this
 * project from its only caller, activities/ChartActivity.java. It is not the real library
 * and has only the members the app calls.
 */
package com.steema.teechart.styles;

/** The point markers of a line series: hidden unless made visible. */
public class Pointer {

    private boolean visible;
    private PointerStyle style = PointerStyle.CIRCLE;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setStyle(PointerStyle style) {
        this.style = style;
    }
}
