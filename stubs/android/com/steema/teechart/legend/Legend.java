/*
 * Stand-in for the TeeChart for Android library (com.steema.teechart), written for this
 * project from its only caller, activities/ChartActivity.java. It is not the real library
 * and has only the members the app calls.
 */
package com.steema.teechart.legend;

import com.steema.teechart.drawing.Font;
import com.steema.teechart.drawing.Gradient;
import com.steema.teechart.drawing.Pen;
import com.steema.teechart.drawing.Shadow;

/** Legend settings. A visible legend is drawn for a pie: one line per slice. */
public class Legend {

    private boolean visible = true;
    private LegendAlignment alignment = LegendAlignment.BOTTOM;
    private final Font font = new Font(10);
    private final Gradient gradient = new Gradient();
    private final Shadow shadow = new Shadow();
    private final Pen pen = new Pen();

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setAlignment(LegendAlignment alignment) {
        this.alignment = alignment;
    }

    public Font getFont() {
        return font;
    }

    public Gradient getGradient() {
        return gradient;
    }

    public Shadow getShadow() {
        return shadow;
    }

    public Pen getPen() {
        return pen;
    }
}
