/*
 * Stand-in for the TeeChart for Android library (com.steema.teechart), written for this
 * project from its only caller, activities/ChartActivity.java. It is not the real library
 * and has only the members the app calls.
 */
package com.steema.teechart.axis;

import com.steema.teechart.IBaseChart;
import com.steema.teechart.drawing.Pen;

/**
 * One axis of a chart. With automatic scaling its range is that of the series' values;
 * otherwise it is minimum..maximum. The increment is the smallest step between labels: the
 * chart widens it so that the labels fit.
 */
public class Axis {

    private final IBaseChart chart;
    private final boolean horizontal;
    private boolean automaticMinimum = true;
    private boolean automaticMaximum = true;
    private double minimum;
    private double maximum;
    private double increment;
    private final AxisLabels labels = new AxisLabels(this);
    private final Pen axisPen = new Pen();
    private final Pen grid = new Pen();
    private final Pen ticks = new Pen();
    private final Pen minorTicks = new Pen();

    Axis(IBaseChart chart, boolean horizontal) {
        this.chart = chart;
        this.horizontal = horizontal;
    }

    public boolean getHorizontal() {
        return horizontal;
    }

    public void setAutomaticMinimum(boolean automatic) {
        if (automatic != automaticMinimum) {
            automaticMinimum = automatic;
            changed();
        }
    }

    public boolean getAutomaticMinimum() {
        return automaticMinimum;
    }

    public void setAutomaticMaximum(boolean automatic) {
        if (automatic != automaticMaximum) {
            automaticMaximum = automatic;
            changed();
        }
    }

    public boolean getAutomaticMaximum() {
        return automaticMaximum;
    }

    public void setMinimum(double minimum) {
        if (minimum != this.minimum) {
            this.minimum = minimum;
            changed();
        }
    }

    public double getMinimum() {
        return minimum;
    }

    public void setMaximum(double maximum) {
        if (maximum != this.maximum) {
            this.maximum = maximum;
            changed();
        }
    }

    public double getMaximum() {
        return maximum;
    }

    /** Sets both ends and switches automatic scaling off. */
    public void setMinMax(double minimum, double maximum) {
        setAutomaticMinimum(false);
        setAutomaticMaximum(false);
        setMinimum(minimum);
        setMaximum(maximum);
    }

    public void setIncrement(double increment) {
        if (increment != this.increment) {
            this.increment = increment;
            changed();
        }
    }

    public double getIncrement() {
        return increment;
    }

    public AxisLabels getLabels() {
        return labels;
    }

    public Pen getAxisPen() {
        return axisPen;
    }

    public Pen getGrid() {
        return grid;
    }

    public Pen getTicks() {
        return ticks;
    }

    public Pen getMinorTicks() {
        return minorTicks;
    }

    void changed() {
        chart.changed();
    }
}
