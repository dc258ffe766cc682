/*
 * Stand-in for the TeeChart for Android library (com.steema.teechart), written for this
 * project from its only caller, activities/ChartActivity.java. It is not the real library
 * and has only the members the app calls.
 */
package com.steema.teechart;

/** The walls of a chart; stored only. */
public class Walls {

    private boolean visible = true;
    private final Wall back = new Wall();
    private final Wall bottom = new Wall();
    private final Wall left = new Wall();

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Wall getBack() {
        return back;
    }

    public Wall getBottom() {
        return bottom;
    }

    public Wall getLeft() {
        return left;
    }
}
