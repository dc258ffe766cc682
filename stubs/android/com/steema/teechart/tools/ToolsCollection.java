/*
 * Stand-in for the TeeChart for Android library (com.steema.teechart), written for this
 * project from its only caller, activities/ChartActivity.java. It is not the real library
 * and has only the members the app calls.
 */
package com.steema.teechart.tools;

import java.util.ArrayList;
import java.util.List;

/** The tools of a chart, in the order they were created. */
public class ToolsCollection {

    private final List<Tool> tools = new ArrayList<Tool>();

    public Tool getTool(int index) {
        return tools.get(index);
    }

    public int getCount() {
        return tools.size();
    }

    public void add(Tool tool) {
        tools.add(tool);
    }
}
