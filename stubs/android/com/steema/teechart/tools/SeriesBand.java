/*
 * Stand-in for the TeeChart for Android library (com.steema.teechart), written for this
 * project from its only caller, activities/ChartActivity.java. It is not the real library
 * and has only the members the app calls.
 */
package com.steema.teechart.tools;

import com.steema.teechart.IBaseChart;
import com.steema.teechart.drawing.Brush;
import com.steema.teechart.styles.Series;

/**
 * Fills the area between two line series with its brush. It adds itself to the chart's tools.
 * A brush without a colour takes the first series' colour.
 */
public class SeriesBand extends Tool {

    private Series series;
    private Series series2;
    private final Brush brush = new Brush();

    public SeriesBand(IBaseChart chart) {
        super(chart);
        chart.getTools().add(this);
        chart.changed();
    }

    public void setSeries(Series series) {
        this.series = series;
        chart.changed();
    }

    public Series getSeries() {
        return series;
    }

    public void setSeries2(Series series2) {
        this.series2 = series2;
        chart.changed();
    }

    public Series getSeries2() {
        return series2;
    }

    public Brush getBrush() {
        return brush;
    }
}
