/*
 * Stand-in for the TeeChart for Android library (com.steema.teechart), written for this
 * project from its only caller, activities/ChartActivity.java. It is not the real library
 * and has only the members the app calls.
 */
package com.steema.teechart;

/** 3D settings; stored only, charts are drawn flat. */
public class Aspect {

    private boolean view3D;

    public void setView3D(boolean view3D) {
        this.view3D = view3D;
    }
}
