/*
 * Stand-in for the TeeChart for Android library (com.steema.teechart), written for this
 * project from its only caller, activities/ChartActivity.java. It is not the real library
 * and has only the members the app calls.
 */
package com.steema.teechart.drawing;

/** A colour held as one packed ARGB int. */
public final class Color {

    public static final Color RED = new Color(255, 0, 0);
    public static final Color GREEN = new Color(0, 128, 0);
    public static final Color YELLOW = new Color(255, 255, 0);
    public static final Color INDIGO = new Color(75, 0, 130);

    private final int argb;

    public Color(int r, int g, int b) {
        this(0xFF000000 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF));
    }

    private Color(int argb) {
        this.argb = argb;
    }

    public static Color fromArgb(int argb) {
        return new Color(argb);
    }

    public static Color fromArgb(int a, int r, int g, int b) {
        return new Color((a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF));
    }

    public int getArgb() {
        return argb;
    }
}
