/*
 * Stand-in for the TeeChart for Android library (com.steema.teechart), written for this
 * project from its only caller, activities/ChartActivity.java. It is not the real library
 * and has only the members the app calls.
 */
package com.steema.teechart;

import com.steema.teechart.axis.Axes;
import com.steema.teechart.legend.Legend;
import com.steema.teechart.styles.Series;
import com.steema.teechart.tools.ToolsCollection;

/** A chart as seen by series, tools and themes. TChart is the only implementation. */
public interface IBaseChart {

    /** Returns the chart itself. */
    IBaseChart getChart();

    Panel getPanel();

    Walls getWalls();

    Legend getLegend();

    Title getHeader();

    Axes getAxes();

    int getSeriesCount();

    Series getSeries(int index);

    // The members below are used by the stand-in's series, tools and themes, not by the app.

    ToolsCollection getTools();

    /** Appends a series; called by the Series constructor and by ScrollPager.setSeries. */
    void addSeries(Series series);

    /** Notes that something shown has changed and asks for a redraw. */
    void changed();
}
