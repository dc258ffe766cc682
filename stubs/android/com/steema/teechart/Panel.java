/*
 * Stand-in for the TeeChart for Android library (com.steema.teechart), written for this
 * project from its only caller, activities/ChartActivity.java. It is not the real library
 * and has only the members the app calls.
 */
package com.steema.teechart;

import com.steema.teechart.drawing.Color;
import com.steema.teechart.drawing.Gradient;

/** The chart's background: its colour fills the view (white when unset). */
public class Panel {

    private Object bevel;
    private final Gradient gradient = new Gradient();
    private Color color;

    /** Stored only; the stand-in draws no bevel. */
    public void setBevel(Object bevel) {
        this.bevel = bevel;
    }

    public Gradient getGradient() {
        return gradient;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public Color getColor() {
        return color;
    }
}
