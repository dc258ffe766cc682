/*
 * Stand-in for the TeeChart for Android library (com.steema.teechart), written for this
 * project from its only caller, activities/ChartActivity.java. It is not the real library
 * and has only the members the app calls.
 */
package com.steema.teechart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.steema.teechart.axis.Axes;
import com.steema.teechart.axis.Axis;
import com.steema.teechart.axis.AxisLabelResolver;
import com.steema.teechart.drawing.Brush;
import com.steema.teechart.drawing.Color;
import com.steema.teechart.drawing.Font;
import com.steema.teechart.drawing.Pen;
import com.steema.teechart.events.ChartDrawEvent;
import com.steema.teechart.events.ChartPaintListener;
import com.steema.teechart.legend.Legend;
import com.steema.teechart.legend.LegendResolver;
import com.steema.teechart.legend.LegendStyle;
import com.steema.teechart.styles.Line;
import com.steema.teechart.styles.Pie;
import com.steema.teechart.styles.Series;
import com.steema.teechart.tools.ColorBand;
import com.steema.teechart.tools.ScrollPager;
import com.steema.teechart.tools.SeriesBand;
import com.steema.teechart.tools.ToolsCollection;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * A chart view holding its series, axes and tools. If it has a pie series it draws that pie with
 * its legend; otherwise it draws its line series inside the axes' range, the fills of its series
 * bands, and, when it has a ScrollPager, the pager's overview in a strip at the bottom, where a
 * finger can drag the pager's band sideways. After each paint it calls its chart paint listeners,
 * and paints again if they changed something.
 */
public class TChart extends View implements IBaseChart {

    /** Colours for series and slices that have none of their own. */
    private static final int[] PALETTE = {0xFF3366CC, 0xFFDC3912, 0xFFFF9900, 0xFF109618, 0xFF990099};
    private static final int BACKGROUND = 0xFFFFFFFF;
    private static final int TEXT = 0xFF000000;
    private static final int LABEL = 0xFF404040;
    private static final int AXIS = 0xFF808080;
    private static final int GRID = 0xFFDDDDDD;
    private static final int BAND_FILL = 0x403366CC;
    private static final int BAND_EDGE = 0xFF3366CC;
    private static final long HOUR = 60L * 60 * 1000;
    private static final long DAY = 24 * HOUR;
    /** Label steps of a date-time axis, in milliseconds. */
    private static final long[] TIME_STEPS = {1000L, 5000L, 15000L, 30000L, 60000L, 300000L, 900000L,
            1800000L, HOUR, 2 * HOUR, 3 * HOUR, 6 * HOUR, 12 * HOUR, DAY, 2 * DAY, 3 * DAY, 7 * DAY};
    /** At most this many labels on an axis. */
    private static final int MAX_LABELS = 12;

    private final List<Series> series = new ArrayList<Series>();
    private final ToolsCollection tools = new ToolsCollection();
    private final Axes axes = new Axes(this);
    private final Legend legend = new Legend();
    private final Title header = new Title();
    private final Panel panel = new Panel();
    /**
     * The walls are kept only so getWalls has something to return. This stub never draws them.
     */
    private final Walls walls = new Walls();
    /**
     * This stub stores Aspect but never reads it, and Aspect itself only stores setView3D. Charts
     * are always drawn flat, unlike TeeChart, which draws in 3D when View3D is on.
     */
    private final Aspect aspect = new Aspect();
    /**
     * The Zoom settings are returned but never read by this stub's drawing or touch handling, so
     * the chart cannot be zoomed, unlike TeeChart, where these settings control zooming the chart.
     */
    private final Zoom zoom = new Zoom();
    private final List<ChartPaintListener> paintListeners = new ArrayList<ChartPaintListener>();
    private AxisLabelResolver axisLabelResolver;
    private LegendResolver legendResolver;
    /** Counts changes, so that onDraw can tell whether its listeners changed anything. */
    private int changes;
    /** The pager drawn last, and its overview's plot rectangle, where its band can be dragged. */
    private ScrollPager drawnPager;
    private RectF pagerPlot;
    /** Where the finger dragging the band went down, and the band's start then; NaN when none. */
    private float dragX = Float.NaN;
    private double dragStart;

    private final float dp;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TChart(Context context) {
        super(context);
        dp = getResources().getDisplayMetrics().density;
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeJoin(Paint.Join.ROUND);
        setMinimumHeight((int) (200 * dp));
    }

    public Aspect getAspect() {
        return aspect;
    }

    @Override
    public Title getHeader() {
        return header;
    }

    /** Sets the header text. */
    public void setText(String text) {
        header.setText(text);
        changed();
    }

    @Override
    public Legend getLegend() {
        return legend;
    }

    public Zoom getZoom() {
        return zoom;
    }

    @Override
    public Panel getPanel() {
        return panel;
    }

    @Override
    public IBaseChart getChart() {
        return this;
    }

    @Override
    public Axes getAxes() {
        return axes;
    }

    public void setAxisLabelResolver(AxisLabelResolver resolver) {
        axisLabelResolver = resolver;
        changed();
    }

    public void addChartPaintListener(ChartPaintListener listener) {
        paintListeners.add(listener);
    }

    @Override
    public ToolsCollection getTools() {
        return tools;
    }

    @Override
    public Series getSeries(int index) {
        return series.get(index);
    }

    @Override
    public int getSeriesCount() {
        return series.size();
    }

    @Override
    public void addSeries(Series s) {
        series.add(s);
        changed();
    }

    public void removeAllSeries() {
        series.clear();
        changed();
    }

    /** Sets the panel colour, which fills the view. */
    public void setBackground(Color color) {
        panel.setColor(color);
        changed();
    }

    @Override
    public Walls getWalls() {
        return walls;
    }

    public void setLegendResolver(LegendResolver resolver) {
        legendResolver = resolver;
        changed();
    }

    @Override
    public void changed() {
        changes++;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        fill.setColor(argb(panel.getColor(), BACKGROUND));
        canvas.drawRect(0, 0, getWidth(), getHeight(), fill);
        RectF area = new RectF(0, 0, getWidth(), getHeight());
        area.inset(8 * dp, 8 * dp);
        if (header.getVisible() && header.getText() != null && header.getText().length() > 0) {
            setFont(header.getFont(), TEXT);
            text.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(header.getText(), area.centerX(), area.top - text.ascent(), text);
            text.setTextAlign(Paint.Align.LEFT);
            area.top += text.getFontSpacing() + 4 * dp;
        }
        Pie pie = null;
        for (Series s : series) {
            if (pie == null && s instanceof Pie) {
                pie = (Pie) s;
            }
        }
        if (pie != null) {
            drawPie(canvas, pie, area);
        } else {
            drawLineChart(canvas, area);
        }

        int before = changeCount();
        ChartDrawEvent event = new ChartDrawEvent(this);
        for (ChartPaintListener listener : new ArrayList<ChartPaintListener>(paintListeners)) {
            listener.chartPainted(event);
        }
        // Paint again only if a listener changed something, so that this does not loop.
        if (changeCount() != before) {
            postInvalidate();
        }
    }

    /** This chart's changes plus those of its overview charts, which are drawn inside it. */
    private int changeCount() {
        int count = changes;
        for (int i = 0; i < tools.getCount(); i++) {
            if (tools.getTool(i) instanceof ScrollPager) {
                count += ((ScrollPager) tools.getTool(i)).getSubChartTChart().changes;
            }
        }
        return count;
    }

    private void drawLineChart(Canvas canvas, RectF area) {
        ScrollPager pager = null;
        for (int i = 0; i < tools.getCount() && pager == null; i++) {
            if (tools.getTool(i) instanceof ScrollPager) {
                pager = (ScrollPager) tools.getTool(i);
            }
        }
        if (pager == null) {
            drawCartesian(canvas, area);
            return;
        }
        RectF strip = new RectF(area.left, area.bottom - area.height() / 4, area.right, area.bottom);
        drawCartesian(canvas, new RectF(area.left, area.top, area.right, strip.top - 8 * dp));

        TChart sub = pager.getSubChartTChart();
        RectF plot = sub.drawCartesian(canvas, strip);
        drawnPager = pager;
        pagerPlot = plot;
        double[] xRange = sub.range(sub.axes.getBottom());
        ColorBand band = pager.getColorBandTool();
        float start = Math.max(plot.left, x(band.getStart(), xRange, plot));
        float end = Math.min(plot.right, x(band.getEnd(), xRange, plot));
        if (start < end) {
            fill.setColor(BAND_FILL);
            canvas.drawRect(start, plot.top, end, plot.bottom, fill);
            line.setColor(BAND_EDGE);
            line.setStrokeWidth(dp);
            canvas.drawRect(start, plot.top, end, plot.bottom, line);
        }
    }

    /**
     * A finger put down on the pager's band (widened to a finger's width if narrower) drags it
     * sideways, so that the band stays under the finger; see ScrollPager.moveBand.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pagerPlot == null) {
            return super.onTouchEvent(event);
        }
        TChart sub = drawnPager.getSubChartTChart();
        double[] xRange = sub.range(sub.axes.getBottom());
        ColorBand band = drawnPager.getColorBandTool();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float start = x(band.getStart(), xRange, pagerPlot);
                float end = x(band.getEnd(), xRange, pagerPlot);
                float slop = Math.max(0, 24 * dp - (end - start) / 2);
                if (event.getY() < pagerPlot.top || event.getY() > pagerPlot.bottom
                        || event.getX() < start - slop || event.getX() > end + slop) {
                    return false;
                }
                dragX = event.getX();
                dragStart = band.getStart();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!Float.isNaN(dragX)) {
                    drawnPager.moveBand(dragStart + (event.getX() - dragX) / pagerPlot.width()
                            * (xRange[1] - xRange[0]), xRange);
                }
                return !Float.isNaN(dragX);
            default:
                dragX = Float.NaN;
                return true;
        }
    }

    /** Draws the axes, grid, series bands and line series into box; returns the plot rectangle. */
    private RectF drawCartesian(Canvas canvas, RectF box) {
        Axis left = axes.getLeft();
        Axis bottom = axes.getBottom();
        double[] xRange = range(bottom);
        double[] yRange = range(left);

        setFont(bottom.getLabels().getFont(), LABEL);
        float bottomSpace = text.getFontSpacing() + 4 * dp;
        double[] yTicks = ticks(left, yRange, box.height() - bottomSpace);
        String[] yLabels = labels(left, yTicks);
        float labelWidth = 0;
        for (String label : yLabels) {
            labelWidth = Math.max(labelWidth, text.measureText(label));
        }
        RectF plot = new RectF(box.left + labelWidth + 6 * dp, box.top + text.getFontSpacing() / 2,
                box.right - 16 * dp, box.bottom - bottomSpace);
        double[] xTicks = ticks(bottom, xRange, plot.width());
        String[] xLabels = labels(bottom, xTicks);

        if (left.getGrid().getVisible()) {
            stroke(left.getGrid(), GRID, 0);
            for (double v : yTicks) {
                canvas.drawLine(plot.left, y(v, yRange, plot), plot.right, y(v, yRange, plot), line);
            }
        }
        if (bottom.getGrid().getVisible()) {
            stroke(bottom.getGrid(), GRID, 0);
            for (double v : xTicks) {
                canvas.drawLine(x(v, xRange, plot), plot.top, x(v, xRange, plot), plot.bottom, line);
            }
        }

        canvas.save();
        canvas.clipRect(plot);
        for (int i = 0; i < tools.getCount(); i++) {
            if (tools.getTool(i) instanceof SeriesBand) {
                fillBand(canvas, (SeriesBand) tools.getTool(i), plot, xRange, yRange);
            }
        }
        for (int i = 0; i < series.size(); i++) {
            if (series.get(i) instanceof Line) {
                drawLine(canvas, (Line) series.get(i), i, plot, xRange, yRange);
            }
        }
        canvas.restore();

        if (left.getAxisPen().getVisible()) {
            stroke(left.getAxisPen(), AXIS, left.getAxisPen().getWidth() * dp);
            canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, line);
        }
        if (bottom.getAxisPen().getVisible()) {
            stroke(bottom.getAxisPen(), AXIS, bottom.getAxisPen().getWidth() * dp);
            canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, line);
        }

        setFont(left.getLabels().getFont(), LABEL);
        text.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < yTicks.length; i++) {
            float baseline = y(yTicks[i], yRange, plot) - (text.ascent() + text.descent()) / 2;
            canvas.drawText(yLabels[i], plot.left - 4 * dp, baseline, text);
        }
        setFont(bottom.getLabels().getFont(), LABEL);
        text.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < xTicks.length; i++) {
            canvas.drawText(xLabels[i], x(xTicks[i], xRange, plot), plot.bottom + 2 * dp - text.ascent(), text);
        }
        text.setTextAlign(Paint.Align.LEFT);
        return plot;
    }

    private void drawLine(Canvas canvas, Line s, int index, RectF plot, double[] xRange, double[] yRange) {
        int color = seriesColor(s, index);
        int count = s.getCount();
        if (s.getLinePen().getVisible() && count > 1) {
            Path path = new Path();
            for (int i = 0; i < count; i++) {
                float px = x(s.getXValues().getValue(i), xRange, plot);
                float py = y(s.getYValues().getValue(i), yRange, plot);
                if (i == 0) {
                    path.moveTo(px, py);
                } else {
                    path.lineTo(px, py);
                }
            }
            line.setColor(color);
            line.setStrokeWidth(s.getLinePen().getWidth() * dp);
            canvas.drawPath(path, line);
        }
        if (s.getPointer().getVisible()) {
            fill.setColor(color);
            for (int i = 0; i < count; i++) {
                canvas.drawCircle(x(s.getXValues().getValue(i), xRange, plot),
                        y(s.getYValues().getValue(i), yRange, plot), 3 * dp, fill);
            }
        }
    }

    /** Fills the area between the band's two series: along the first, back along the second. */
    private void fillBand(Canvas canvas, SeriesBand band, RectF plot, double[] xRange, double[] yRange) {
        Series first = band.getSeries();
        Series second = band.getSeries2();
        if (first == null || second == null || first.getCount() == 0 || second.getCount() == 0) {
            return;
        }
        Path path = new Path();
        path.moveTo(x(first.getXValues().getValue(0), xRange, plot), y(first.getYValues().getValue(0), yRange, plot));
        for (int i = 1; i < first.getCount(); i++) {
            path.lineTo(x(first.getXValues().getValue(i), xRange, plot), y(first.getYValues().getValue(i), yRange, plot));
        }
        for (int i = second.getCount() - 1; i >= 0; i--) {
            path.lineTo(x(second.getXValues().getValue(i), xRange, plot), y(second.getYValues().getValue(i), yRange, plot));
        }
        path.close();
        Brush brush = band.getBrush();
        int color = argb(brush.getColor(), seriesColor(first, series.indexOf(first)));
        int opacity = 100 - Math.max(0, Math.min(100, brush.getTransparency()));
        fill.setColor(((color >>> 24) * opacity / 100) << 24 | (color & 0xFFFFFF));
        canvas.drawPath(path, fill);
    }

    /** Draws the pie, with its legend below it when the legend is visible. */
    private void drawPie(Canvas canvas, Pie pie, RectF area) {
        int count = pie.getCount();
        RectF box = new RectF(area);
        if (legend.getVisible() && count > 0) {
            setFont(legend.getFont(), TEXT);
            String[] texts = new String[count];
            float width = 0;
            for (int i = 0; i < count; i++) {
                String value = pie.getText(i);
                if (legendResolver != null) {
                    String resolved = legendResolver.getItemText(legend, LegendStyle.AUTO, i, value);
                    if (resolved != null) {
                        value = resolved;
                    }
                }
                texts[i] = value == null ? "" : value;
                width = Math.max(width, text.measureText(texts[i]));
            }
            float row = text.getFontSpacing();
            float top = area.bottom - count * row;
            float left = Math.max(area.left, area.centerX() - (row + width) / 2);
            for (int i = 0; i < count; i++) {
                float rowTop = top + i * row;
                fill.setColor(sliceColor(pie, i));
                canvas.drawRect(left, rowTop + row * 0.2f, left + row * 0.6f, rowTop + row * 0.8f, fill);
                canvas.drawText(texts[i], left + row, rowTop - text.ascent(), text);
            }
            box.bottom = top - 8 * dp;
        }

        double total = 0;
        for (int i = 0; i < count; i++) {
            total += Math.max(0, pie.getYValues().getValue(i));
        }
        float radius = Math.min(box.width(), box.height()) / 2;
        if (total <= 0 || radius <= 0) {
            return;
        }
        RectF oval = new RectF(box.centerX() - radius, box.centerY() - radius,
                box.centerX() + radius, box.centerY() + radius);
        float angle = -90;
        for (int i = 0; i < count; i++) {
            float sweep = (float) (360 * Math.max(0, pie.getYValues().getValue(i)) / total);
            fill.setColor(sliceColor(pie, i));
            canvas.drawArc(oval, angle, sweep, true, fill);
            angle += sweep;
        }
    }

    /** The axis' range: the series' values where scaling is automatic, else minimum..maximum. */
    private double[] range(Axis axis) {
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (Series s : series) {
            if (s instanceof Line) {
                for (int i = 0; i < s.getCount(); i++) {
                    double v = axis.getHorizontal() ? s.getXValues().getValue(i) : s.getYValues().getValue(i);
                    min = Math.min(min, v);
                    max = Math.max(max, v);
                }
            }
        }
        if (!axis.getAutomaticMinimum()) {
            min = axis.getMinimum();
        }
        if (!axis.getAutomaticMaximum()) {
            max = axis.getMaximum();
        }
        if (min == Double.MAX_VALUE) {
            min = max == -Double.MAX_VALUE ? 0 : max - 1;
        }
        if (max == -Double.MAX_VALUE || max <= min) {
            max = min + 1;
        }
        return new double[] {min, max};
    }

    /**
     * Tick values for an axis of the given length in pixels. The step is at least the axis'
     * increment, widened so that the labels fit and are at most MAX_LABELS; a date-time axis uses
     * calendar-like steps in local time.
     */
    private double[] ticks(Axis axis, double[] range, float length) {
        setFont(axis.getLabels().getFont(), LABEL);
        boolean dates = isDateAxis(axis);
        float space = axis.getHorizontal() ? text.measureText(label(axis, range[0])) + 16 * dp
                : text.getFontSpacing() * 2.5f;
        int count = Math.max(1, Math.min(MAX_LABELS, (int) (length / space)));
        double step = Math.max(axis.getIncrement(), (range[1] - range[0]) / count);
        step = dates ? timeStep(step) : niceStep(step);
        TimeZone zone = TimeZone.getDefault();
        double offset = dates ? zone.getOffset((long) range[0]) : 0;
        // Date steps of a day or more start at the first local midnight.
        double unit = dates ? Math.min(step, DAY) : step;
        double first = Math.ceil((range[0] + offset) / unit) * unit;
        List<Double> values = new ArrayList<Double>();
        for (int k = 0; first + k * step <= range[1] + offset + step; k++) {
            double local = first + k * step;
            double value = dates ? local - zone.getOffset((long) (local - offset)) : local;
            if (value >= range[0] && value <= range[1]) {
                values.add(value);
            }
        }
        double[] result = new double[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    private String[] labels(Axis axis, double[] values) {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = label(axis, values[i]);
        }
        return result;
    }

    /** A tick label: the axis' date-time format or a plain number, then the label resolver. */
    private String label(Axis axis, double value) {
        String label;
        if (isDateAxis(axis)) {
            label = new SimpleDateFormat(axis.getLabels().getDateTimeFormat()).format(new Date((long) value));
        } else {
            label = new DecimalFormat("0.##").format(value);
        }
        if (axisLabelResolver != null) {
            label = axisLabelResolver.getLabel(axis, null, -1, label);
        }
        return label == null ? "" : label;
    }

    private static boolean isDateAxis(Axis axis) {
        return axis.getHorizontal() && axis.getLabels().getDateTimeFormat() != null;
    }

    private static double timeStep(double minimum) {
        for (long step : TIME_STEPS) {
            if (step >= minimum) {
                return step;
            }
        }
        return niceStep(minimum / DAY) * DAY;
    }

    /** The smallest of 1, 2, 5 times a power of ten that is at least minimum. */
    private static double niceStep(double minimum) {
        if (!(minimum > 0)) {
            return 1;
        }
        double power = Math.pow(10, Math.floor(Math.log10(minimum)));
        double fraction = minimum / power;
        return (fraction <= 1 ? 1 : fraction <= 2 ? 2 : fraction <= 5 ? 5 : 10) * power;
    }

    private static float x(double value, double[] range, RectF plot) {
        return (float) (plot.left + (value - range[0]) / (range[1] - range[0]) * plot.width());
    }

    private static float y(double value, double[] range, RectF plot) {
        return (float) (plot.bottom - (value - range[0]) / (range[1] - range[0]) * plot.height());
    }

    private void setFont(Font font, int defaultColor) {
        text.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, font.getSize(),
                getResources().getDisplayMetrics()));
        text.setColor(argb(font.getColor(), defaultColor));
    }

    private void stroke(Pen pen, int defaultColor, float width) {
        line.setColor(argb(pen.getColor(), defaultColor));
        line.setStrokeWidth(width);
    }

    private static int seriesColor(Series s, int index) {
        return argb(s.getColor(), PALETTE[Math.max(0, index) % PALETTE.length]);
    }

    private static int sliceColor(Pie pie, int index) {
        return argb(pie.getPointColor(index), PALETTE[index % PALETTE.length]);
    }

    private static int argb(Color color, int defaultArgb) {
        return color == null ? defaultArgb : color.getArgb();
    }
}
