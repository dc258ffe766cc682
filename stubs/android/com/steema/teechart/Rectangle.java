/*
 * Stand-in for the TeeChart for Android library (com.steema.teechart), written for this
 * project from its only caller, activities/ChartActivity.java. It is not the real library
 * and has only the members the app calls.
 */
package com.steema.teechart;

/** Type only: a parameter of LegendResolver.getBounds, which is never called. */
public class Rectangle {
}
