/*
 * Stand-in for the AChartEngine charting library, which no package registry serves: only the
 * members this app calls, written from its callers. See the README.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/** The look of a chart: titles, axis ranges, labels, grid, colours, margins and series renderers. */
public class XYMultipleSeriesRenderer {
    // The settings below are read by LineChart when it draws.
    public String chartTitle = "";
    public String xTitle = "";
    public String yTitle = "";
    public double xAxisMin;
    public double xAxisMax;
    public double yAxisMin;
    public double yAxisMax;
    public boolean applyBackgroundColor;
    public int backgroundColor = Color.BLACK;
    public int marginsColor = Color.TRANSPARENT;
    public int axesColor = Color.LTGRAY;
    public int labelsColor = Color.LTGRAY;
    public float axisTitleTextSize = 12;
    public float chartTitleTextSize = 15;
    public float labelsTextSize = 10;
    public float legendTextSize = 12;
    public float pointSize = 3;
    public float barWidth;
    public int[] margins = {20, 30, 10, 20};
    public int xLabels = 5;
    public int yLabels = 5;
    public boolean showGrid;
    public Paint.Align xLabelsAlign = Paint.Align.CENTER;
    public Paint.Align yLabelsAlign = Paint.Align.CENTER;
    public final TreeMap<Double, String> xTextLabels = new TreeMap<Double, String>();
    private final List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();

    public void setChartTitle(String title) {
        chartTitle = title;
    }

    public void setXTitle(String title) {
        xTitle = title;
    }

    public void setYTitle(String title) {
        yTitle = title;
    }

    public void setXAxisMin(double min) {
        xAxisMin = min;
    }

    public void setXAxisMax(double max) {
        xAxisMax = max;
    }

    public void setYAxisMin(double min) {
        yAxisMin = min;
    }

    public void setYAxisMax(double max) {
        yAxisMax = max;
    }

    public void setApplyBackgroundColor(boolean apply) {
        applyBackgroundColor = apply;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    public void setAxesColor(int color) {
        axesColor = color;
    }

    public void setLabelsColor(int color) {
        labelsColor = color;
    }

    public void setAxisTitleTextSize(float size) {
        axisTitleTextSize = size;
    }

    public void setChartTitleTextSize(float size) {
        chartTitleTextSize = size;
    }

    public void setLabelsTextSize(float size) {
        labelsTextSize = size;
    }

    public void setLegendTextSize(float size) {
        legendTextSize = size;
    }

    public void setPointSize(float size) {
        pointSize = size;
    }

    public void setBarWidth(float width) {
        barWidth = width;
    }

    /** Top, left, bottom and right margins around the plot, in pixels. */
    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    /** Number of numeric x labels; 0 leaves only the text labels. */
    public void setXLabels(int count) {
        xLabels = count;
    }

    public void setYLabels(int count) {
        yLabels = count;
    }

    /** A text label under the x axis at x; a null text adds nothing. */
    public void addXTextLabel(double x, String text) {
        if (text != null) {
            xTextLabels.put(x, text);
        }
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    public void setXLabelsAlign(Paint.Align align) {
        xLabelsAlign = align;
    }

    public void setYLabelsAlign(Paint.Align align) {
        yLabelsAlign = align;
    }

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }
}
