/*
 * Stand-in for the TeeChart for Android library (com.steema.teechart), written for this
 * project from its only caller, activities/ChartActivity.java. It is not the real library
 * and has only the members the app calls.
 */
package com.steema.teechart.drawing;

/** Line settings. A null colour means the drawing's default colour. */
public class Pen {

    private boolean visible = true;
    private int width = 1;
    private Color color;
    private DashStyle style = DashStyle.SOLID;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public Color getColor() {
        return color;
    }

    public void setStyle(DashStyle style) {
        this.style = style;
    }
}
