/*
 * Stand-in for the TeeChart for Android library (com.steema.teechart), written for this
 * project from its only caller, activities/ChartActivity.java. It is not the real library
 * and has only the members the app calls.
 */
package com.steema.teechart;

import com.steema.teechart.drawing.Gradient;
import com.steema.teechart.drawing.Pen;

/** A wall behind or beside the plot; stored only, walls are not drawn. */
public class Wall {

    private boolean visible = true;
    private final Pen pen = new Pen();
    private final Gradient gradient = new Gradient();

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Pen getPen() {
        return pen;
    }

    public Gradient getGradient() {
        return gradient;
    }
}
