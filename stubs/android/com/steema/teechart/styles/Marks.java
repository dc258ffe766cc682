/*
 * Stand-in for the TeeChart for Android library (com.steema.teechart), written for this
 * project from its only caller, activities/ChartActivity.java. It is not the real library
 * and has only the members the app calls.
 */
package com.steema.teechart.styles;

import com.steema.teechart.drawing.Font;

/** Settings of the value marks beside a series' points; stored only, marks are not drawn. */
public class Marks {

    private boolean visible;
    private boolean transparent;
    private final Font font = new Font(10);

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Font getFont() {
        return font;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }
}
