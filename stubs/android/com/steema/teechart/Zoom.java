/*
 * Stand-in for the TeeChart for Android library (com.steema.teechart), written for this
 * project from its only caller, activities/ChartActivity.java. It is not the real library
 * and has only the members the app calls.
 */
package com.steema.teechart;

/** Zoom settings; stored only, the stand-in does not zoom. */
public class Zoom {

    private boolean allow = true;

    public void setAllow(boolean allow) {
        this.allow = allow;
    }
}
