/*
 * Stand-in for the TeeChart for Android library (com.steema.teechart), written for this
 * project from its only caller, activities/ChartActivity.java. It is not the real library
 * and has only the members the app calls.
 */
package com.steema.teechart.styles;

import com.steema.teechart.IBaseChart;
import com.steema.teechart.drawing.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * A pie series: one slice per value, in proportion to the values, each with its own text and
 * colour. The pie is always drawn as a circle.
 */
public class Pie extends Series {

    private final List<String> texts = new ArrayList<String>();
    private final List<Color> colors = new ArrayList<Color>();
    private boolean circled;

    public Pie(IBaseChart chart) {
        super(chart);
    }

    public void add(double value, String text, Color color) {
        texts.add(text);
        colors.add(color);
        addPoint(getCount(), getCount(), value);
    }

    public String getText(int index) {
        return texts.get(index);
    }

    public Color getPointColor(int index) {
        return colors.get(index);
    }

    public void setCircled(boolean circled) {
        this.circled = circled;
    }
}
