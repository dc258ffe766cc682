/*
 * Stand-in for the TeeChart for Android library (com.steema.teechart), written for this
 * project from its only caller, activities/ChartActivity.java. It is not the real library
 * and has only the members the app calls.
 */
package com.steema.teechart.legend;

import com.steema.teechart.Rectangle;

/** Lets the app replace legend texts. Only getItemText is called by the chart. */
public interface LegendResolver {

    String getItemText(Legend legend, LegendStyle style, int index, String value);

    LegendItemCoordinates getItemCoordinates(Legend legend, LegendItemCoordinates coordinates);

    Rectangle getBounds(Legend legend, Rectangle bounds);
}
