// Stand-in for AChartEngine 1.2.0 (org.achartengine), which no registry serves: colours, sizes, ranges, labels and
// pan/zoom settings of one XY chart, with one XYSeriesRenderer per series.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<>();
    private String chartTitle = "";
    private float chartTitleTextSize = 15f;
    private int chartTitleColor = Color.LTGRAY;
    private int axisTitleColor = Color.LTGRAY;
    private float labelsTextSize = 10f;
    private float legendTextSize = 12f;
    private float pointSize = 3f;
    private int[] margins = {20, 30, 10, 20};
    private Paint.Align yLabelsAlign = Paint.Align.RIGHT;
    private float yLabelsPadding = 0f;
    private float xLabelsPadding = 0f;
    private float xLabelsAngle = 0f;
    private boolean showLegend = true;
    private boolean showGrid = false;
    private boolean showLabels = true;
    private boolean showAxes = true;
    private boolean applyBackgroundColor = false;
    private int backgroundColor = Color.BLACK;
    private int marginsColor = Color.TRANSPARENT;
    private int axesColor = Color.LTGRAY;
    private int labelsColor = Color.LTGRAY;
    private int xLabelsColor = Color.LTGRAY;
    private int yLabelsColor = Color.LTGRAY;
    private int gridColor = Color.argb(75, 200, 200, 200);
    private double xMin = Double.NaN;
    private double xMax = Double.NaN;
    private double yMin = Double.NaN;
    private double yMax = Double.NaN;
    /** The axis range as first set, {minX, maxX, minY, maxY} (NaN while unset). */
    private final double[] initialRange = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
    private double[] panLimits;
    private double[] zoomLimits;
    private boolean panXEnabled = true;
    private boolean panYEnabled = true;
    private boolean zoomXEnabled = true;
    private boolean zoomYEnabled = true;
    private int xLabels = 5;
    private int yLabels = 5;
    private boolean xRoundedLabels = true;
    private final TreeMap<Double, String> xTextLabels = new TreeMap<>();
    private final TreeMap<Double, String> yTextLabels = new TreeMap<>();

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        seriesRenderers.add(renderer);
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return seriesRenderers.get(index);
    }

    public int getSeriesRendererCount() {
        return seriesRenderers.size();
    }

    public void setChartTitle(String title) {
        this.chartTitle = title;
    }

    public String getChartTitle() {
        return chartTitle;
    }

    public void setChartTitleTextSize(float size) {
        this.chartTitleTextSize = size;
    }

    public float getChartTitleTextSize() {
        return chartTitleTextSize;
    }

    public void setChartTitleColor(int color) {
        this.chartTitleColor = color;
    }

    public int getChartTitleColor() {
        return chartTitleColor;
    }

    public void setAxisTitleColor(int color) {
        this.axisTitleColor = color;
    }

    public int getAxisTitleColor() {
        return axisTitleColor;
    }

    public void setLabelsTextSize(float size) {
        this.labelsTextSize = size;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public void setLegendTextSize(float size) {
        this.legendTextSize = size;
    }

    public float getLegendTextSize() {
        return legendTextSize;
    }

    public void setPointSize(float size) {
        this.pointSize = size;
    }

    public float getPointSize() {
        return pointSize;
    }

    /** Top, left, bottom, right, in pixels. */
    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public int[] getMargins() {
        return margins;
    }

    public void setYLabelsAlign(Paint.Align align) {
        this.yLabelsAlign = align;
    }

    public Paint.Align getYLabelsAlign() {
        return yLabelsAlign;
    }

    public void setYLabelsPadding(float padding) {
        this.yLabelsPadding = padding;
    }

    public float getYLabelsPadding() {
        return yLabelsPadding;
    }

    public float getXLabelsPadding() {
        return xLabelsPadding;
    }

    public float getXLabelsAngle() {
        return xLabelsAngle;
    }

    public void setShowLegend(boolean show) {
        this.showLegend = show;
    }

    public boolean isShowLegend() {
        return showLegend;
    }

    public void setShowGrid(boolean show) {
        this.showGrid = show;
    }

    public boolean isShowGridX() {
        return showGrid;
    }

    public boolean isShowGridY() {
        return showGrid;
    }

    public void setShowLabels(boolean show) {
        this.showLabels = show;
    }

    public boolean isShowLabels() {
        return showLabels;
    }

    public boolean isShowAxes() {
        return showAxes;
    }

    public void setApplyBackgroundColor(boolean apply) {
        this.applyBackgroundColor = apply;
    }

    public boolean isApplyBackgroundColor() {
        return applyBackgroundColor;
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setMarginsColor(int color) {
        this.marginsColor = color;
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    public void setAxesColor(int color) {
        this.axesColor = color;
    }

    public int getAxesColor() {
        return axesColor;
    }

    public void setLabelsColor(int color) {
        this.labelsColor = color;
    }

    public int getLabelsColor() {
        return labelsColor;
    }

    public void setXLabelsColor(int color) {
        this.xLabelsColor = color;
    }

    public int getXLabelsColor() {
        return xLabelsColor;
    }

    /** One y scale only: the scale index is accepted and the colour applies to it. */
    public void setYLabelsColor(int scale, int color) {
        this.yLabelsColor = color;
    }

    public int getYLabelsColor(int scale) {
        return yLabelsColor;
    }

    public void setGridColor(int color) {
        this.gridColor = color;
    }

    public int getGridColor(int scale) {
        return gridColor;
    }

    public void setXAxisMin(double min) {
        if (Double.isNaN(this.xMin)) {
            initialRange[0] = min;
        }
        this.xMin = min;
    }

    /** NaN while unset: the chart then takes the range from its data. */
    public double getXAxisMin() {
        return xMin;
    }

    public void setXAxisMax(double max) {
        if (Double.isNaN(this.xMax)) {
            initialRange[1] = max;
        }
        this.xMax = max;
    }

    public double getXAxisMax() {
        return xMax;
    }

    public void setYAxisMin(double min) {
        if (Double.isNaN(this.yMin)) {
            initialRange[2] = min;
        }
        this.yMin = min;
    }

    public double getYAxisMin() {
        return yMin;
    }

    public void setYAxisMax(double max) {
        if (Double.isNaN(this.yMax)) {
            initialRange[3] = max;
        }
        this.yMax = max;
    }

    public double getYAxisMax() {
        return yMax;
    }

    /** The axis range as the chart was first set up, before any pan or zoom. */
    public double[] getInitialRange() {
        return initialRange;
    }

    /** {minX, maxX, minY, maxY} a drag may not leave. */
    public void setPanLimits(double[] limits) {
        this.panLimits = limits;
    }

    public double[] getPanLimits() {
        return panLimits;
    }

    /** {minX, maxX, minY, maxY} a pinch may not leave. */
    public void setZoomLimits(double[] limits) {
        this.zoomLimits = limits;
    }

    public double[] getZoomLimits() {
        return zoomLimits;
    }

    public void setPanEnabled(boolean x, boolean y) {
        this.panXEnabled = x;
        this.panYEnabled = y;
    }

    public boolean isPanXEnabled() {
        return panXEnabled;
    }

    public boolean isPanYEnabled() {
        return panYEnabled;
    }

    public void setZoomEnabled(boolean x, boolean y) {
        this.zoomXEnabled = x;
        this.zoomYEnabled = y;
    }

    public boolean isZoomXEnabled() {
        return zoomXEnabled;
    }

    public boolean isZoomYEnabled() {
        return zoomYEnabled;
    }

    public boolean isZoomEnabled() {
        return zoomXEnabled || zoomYEnabled;
    }

    /** How many numeric x labels to aim for; 0 leaves only the text labels. */
    public void setXLabels(int count) {
        this.xLabels = count;
    }

    public int getXLabels() {
        return xLabels;
    }

    public void setYLabels(int count) {
        this.yLabels = count;
    }

    public int getYLabels() {
        return yLabels;
    }

    public boolean isXRoundedLabels() {
        return xRoundedLabels;
    }

    public synchronized void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    public synchronized void clearXTextLabels() {
        xTextLabels.clear();
    }

    public synchronized Double[] getXTextLabelLocations() {
        return xTextLabels.keySet().toArray(new Double[0]);
    }

    public synchronized String getXTextLabel(double x) {
        return xTextLabels.get(x);
    }

    public synchronized void addYTextLabel(double y, String text) {
        yTextLabels.put(y, text);
    }

    public synchronized void clearYTextLabels() {
        yTextLabels.clear();
    }

    public synchronized Double[] getYTextLabelLocations() {
        return yTextLabels.keySet().toArray(new Double[0]);
    }

    public synchronized String getYTextLabel(double y) {
        return yTextLabels.get(y);
    }
}
