/*
 * Stand-in for the chart library (not served): the chart's axes, labels and series renderers.
 * Only what the view draws is kept; zoom, pan and scroll settings are accepted and ignored, as a
 * fixed chart needs none of them.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint.Align;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();
    private final TreeMap<Double, String> xTextLabels = new TreeMap<Double, String>();
    private final TreeMap<Double, String> yTextLabels = new TreeMap<Double, String>();
    /**
     * Axis ranges default to 0 to 1 and never fit the data; AChartEngine fits any unset range to
     * the series.
     */
    private double xMin, xMax = 1, yMin, yMax = 1;
    private float labelsTextSize = 10, pointSize = 3;
    private int axesColor = Color.LTGRAY, labelsColor = Color.LTGRAY, gridColor = Color.GRAY;
    private int marginsColor = Color.TRANSPARENT;
    private boolean showGrid, showCustomTextGrid;
    private Align yLabelsAlign = Align.CENTER;
    private int[] margins = new int[] { 20, 30, 10, 20 };

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    /** Axis titles are not drawn: the callers give none. */
    public void setAxisTitleTextSize(float size) {
    }

    public void setXAxisMin(double min) {
        xMin = min;
    }

    public void setXAxisMax(double max) {
        xMax = max;
    }

    public void setYAxisMin(double min) {
        yMin = min;
    }

    public void setYAxisMax(double max) {
        yMax = max;
    }

    public double getXAxisMin() {
        return xMin;
    }

    public double getXAxisMax() {
        return xMax;
    }

    public double getYAxisMin() {
        return yMin;
    }

    public double getYAxisMax() {
        return yMax;
    }

    public void setYLabelsAlign(Align align) {
        yLabelsAlign = align;
    }

    public Align getYLabelsAlign() {
        return yLabelsAlign;
    }

    public void setAxesColor(int color) {
        axesColor = color;
    }

    public int getAxesColor() {
        return axesColor;
    }

    public void setLabelsTextSize(float size) {
        labelsTextSize = size;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public void setLabelsColor(int color) {
        labelsColor = color;
    }

    public int getLabelsColor() {
        return labelsColor;
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    /**
     * Stored, but the view never reads it; AChartEngine draws grid lines at the axis labels when
     * it is set.
     */
    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setZoomButtonsVisible(boolean visible) {
    }

    public void setPointSize(float size) {
        pointSize = size;
    }

    public float getPointSize() {
        return pointSize;
    }

    public void setZoomEnabled(boolean xEnabled, boolean yEnabled) {
    }

    public void setInScroll(boolean inScroll) {
    }

    /** The number of automatic labels; 0, the only value the callers give, leaves the text labels. */
    public void setXLabels(int xLabels) {
    }

    /**
     * Ignored, so no automatic Y labels are drawn, while AChartEngine draws about this many.
     */
    public void setYLabels(int yLabels) {
    }

    public void setShowCustomTextGrid(boolean showGrid) {
        showCustomTextGrid = showGrid;
    }

    public boolean isShowCustomTextGrid() {
        return showCustomTextGrid;
    }

    public void setPanEnabled(boolean xEnabled, boolean yEnabled) {
    }

    /** top, left, bottom, right */
    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public int[] getMargins() {
        return margins;
    }

    public void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    public void addYTextLabel(double y, String text) {
        yTextLabels.put(y, text);
    }

    public TreeMap<Double, String> getXTextLabels() {
        return xTextLabels;
    }

    public TreeMap<Double, String> getYTextLabels() {
        return yTextLabels;
    }
}
