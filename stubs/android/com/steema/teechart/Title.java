/*
 * Stand-in for the TeeChart for Android library (com.steema.teechart), written for this
 * project from its only caller, activities/ChartActivity.java. It is not the real library
 * and has only the members the app calls.
 */
package com.steema.teechart;

import com.steema.teechart.drawing.Font;

/** The chart header: drawn centred at the top when visible and not empty. */
public class Title {

    private boolean visible = true;
    private String text = "";
    private final Font font = new Font(12);

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public Font getFont() {
        return font;
    }
}
