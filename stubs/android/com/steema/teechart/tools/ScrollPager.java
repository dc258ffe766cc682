/*
 * Stand-in for the TeeChart for Android library (com.steema.teechart), written for this
 * project from its only caller, activities/ChartActivity.java. It is not the real library
 * and has only the members the app calls.
 */
package com.steema.teechart.tools;

import android.content.Context;

import com.steema.teechart.IBaseChart;
import com.steema.teechart.TChart;
import com.steema.teechart.styles.Series;

/**
 * An overview of one series below the main chart, with a band marking an interval. It adds
 * itself to the chart's tools. The overview is a TChart of its own that is never laid out: the
 * main chart draws it in a strip at its bottom, with the band on top, and lets a finger drag the
 * band; the main chart's bottom axis then follows the band.
 */
public class ScrollPager extends Tool {

    private final TChart subChart;
    private final ColorBand colorBand;
    private Series series;

    public ScrollPager(IBaseChart chart, Context context) {
        super(chart);
        subChart = new TChart(context);
        colorBand = new ColorBand(subChart);
        chart.getTools().add(this);
        chart.changed();
    }

    public ColorBand getColorBandTool() {
        return colorBand;
    }

    public TChart getSubChartTChart() {
        return subChart;
    }

    /** The series shown in the overview; null until setSeries is called. */
    public Series getSeries() {
        return series;
    }

    public void setSeries(Series series) {
        this.series = series;
        subChart.removeAllSeries();
        if (series != null) {
            subChart.addSeries(series);
        }
        chart.changed();
    }

    /**
     * Moves the band to begin at start, keeping its width and its place inside range, the
     * overview's bottom-axis range; the main chart's bottom axis then shows the band's interval.
     */
    public void moveBand(double start, double[] range) {
        double width = colorBand.getEnd() - colorBand.getStart();
        start = Math.max(range[0], Math.min(range[1] - width, start));
        colorBand.setStart(start);
        colorBand.setEnd(start + width);
        chart.getAxes().getBottom().setMinMax(start, start + width);
    }
}
