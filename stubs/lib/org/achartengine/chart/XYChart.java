// Stand-in for AChartEngine 1.2.0 (org.achartengine), which no registry serves: an XY chart with a background,
// numeric and text labels on both axes, an optional grid, one series after another, and the screen/value mapping of
// its last drawing.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class XYChart extends AbstractChart {
    /** Touches farther than this from every point select nothing. */
    private static final float SELECTABLE_BUFFER = 20f;

    protected XYMultipleSeriesDataset mDataset;
    protected XYMultipleSeriesRenderer mRenderer;
    private Rect screen;
    /** minX, maxX, minY, maxY of the last drawing. */
    private final double[] range = new double[4];
    private final List<float[]> drawnPoints = new ArrayList<>();

    public XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        this.mDataset = dataset;
        this.mRenderer = renderer;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return mRenderer;
    }

    public XYMultipleSeriesDataset getDataset() {
        return mDataset;
    }

    /** Draws the series of one index as the screen points {x0, y0, x1, y1, ...}. */
    public abstract void drawSeries(Canvas canvas, Paint paint, List<Float> points, XYSeriesRenderer seriesRenderer,
            float yAxisValue, int seriesIndex, int startIndex);

    /** The range drawn: the renderer's where set, else the data's. */
    public double[] getCalcRange() {
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int i = 0; i < mDataset.getSeriesCount(); i++) {
            XYSeries series = mDataset.getSeriesAt(i);
            for (int j = 0; j < series.getItemCount(); j++) {
                minX = Math.min(minX, series.getX(j));
                maxX = Math.max(maxX, series.getX(j));
                minY = Math.min(minY, series.getY(j));
                maxY = Math.max(maxY, series.getY(j));
            }
        }
        if (!Double.isNaN(mRenderer.getXAxisMin())) minX = mRenderer.getXAxisMin();
        if (!Double.isNaN(mRenderer.getXAxisMax())) maxX = mRenderer.getXAxisMax();
        if (!Double.isNaN(mRenderer.getYAxisMin())) minY = mRenderer.getYAxisMin();
        if (!Double.isNaN(mRenderer.getYAxisMax())) maxY = mRenderer.getYAxisMax();
        if (minX > maxX) { minX = 0; maxX = 1; }
        if (minY > maxY) { minY = 0; maxY = 1; }
        if (minX == maxX) { minX -= 1; maxX += 1; }
        if (minY == maxY) { minY -= 1; maxY += 1; }
        return new double[]{minX, maxX, minY, maxY};
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        paint.setAntiAlias(true);
        int[] margins = mRenderer.getMargins();
        int left = x + margins[1];
        int top = y + margins[0];
        int right = x + width - margins[3];
        int bottom = y + height - margins[2];
        if (right <= left || bottom <= top) {
            return;
        }
        if (mRenderer.isApplyBackgroundColor()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(mRenderer.getMarginsColor());
            canvas.drawRect(x, y, x + width, y + height, paint);
            paint.setColor(mRenderer.getBackgroundColor());
            canvas.drawRect(left, top, right, bottom, paint);
        }
        double[] calc = getCalcRange();
        synchronized (this) {
            screen = new Rect(left, top, right, bottom);
            System.arraycopy(calc, 0, range, 0, 4);
        }
        double minX = calc[0], maxX = calc[1], minY = calc[2], maxY = calc[3];
        double xPixelsPerUnit = (right - left) / (maxX - minX);
        double yPixelsPerUnit = (bottom - top) / (maxY - minY);

        List<float[]> points = new ArrayList<>();
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        int count = Math.min(mDataset.getSeriesCount(), mRenderer.getSeriesRendererCount());
        for (int i = 0; i < count; i++) {
            XYSeries series = mDataset.getSeriesAt(i);
            List<Float> screenPoints = new ArrayList<>();
            int startIndex = -1;
            for (int j = 0; j < series.getItemCount(); j++) {
                double px = series.getX(j);
                double py = series.getY(j);
                if (px < minX || px > maxX) {
                    continue;
                }
                if (startIndex < 0) {
                    startIndex = j;
                }
                float sx = (float) (left + (px - minX) * xPixelsPerUnit);
                float sy = (float) (bottom - (py - minY) * yPixelsPerUnit);
                screenPoints.add(sx);
                screenPoints.add(sy);
                points.add(new float[]{sx, sy, i, j, (float) 0});
            }
            if (!screenPoints.isEmpty()) {
                paint.setStyle(Paint.Style.FILL);
                drawSeries(canvas, paint, screenPoints, mRenderer.getSeriesRendererAt(i), bottom, i, Math.max(startIndex, 0));
            }
        }
        canvas.restore();
        synchronized (this) {
            drawnPoints.clear();
            drawnPoints.addAll(points);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(mRenderer.getLabelsTextSize());
        if (mRenderer.isShowAxes()) {
            paint.setColor(mRenderer.getAxesColor());
            canvas.drawLine(left, bottom, right, bottom, paint);
            canvas.drawLine(left, top, left, bottom, paint);
        }
        Map<Integer, List<Double>> yLabels = getYLabels(new double[]{minY}, new double[]{maxY}, 1);
        drawYLabels(yLabels, canvas, paint, left, top, right, bottom, new double[]{yPixelsPerUnit}, new double[]{minY});
        drawYTextLabels(canvas, paint, left, top, right, bottom, yPixelsPerUnit, minY, maxY);
        List<Double> xLabels = getXLabels(minX, maxX, mRenderer.getXLabels());
        drawXLabels(xLabels, mRenderer.getXTextLabelLocations(), canvas, paint, left, top, bottom, xPixelsPerUnit, minX, maxX);

        String title = mRenderer.getChartTitle();
        if (title != null && title.length() > 0) {
            paint.setColor(mRenderer.getChartTitleColor());
            paint.setTextSize(mRenderer.getChartTitleTextSize());
            paint.setTextAlign(Paint.Align.CENTER);
            drawText(canvas, title, x + width / 2f, y + mRenderer.getChartTitleTextSize(), paint, 0);
        }
    }

    /** About count evenly spaced values from min to max. */
    protected List<Double> getXLabels(double min, double max, int count) {
        return evenLabels(min, max, count);
    }

    /** Per y scale, about getYLabels() evenly spaced values from minY to maxY. */
    protected Map<Integer, List<Double>> getYLabels(double[] minY, double[] maxY, int maxScaleNumber) {
        Map<Integer, List<Double>> labels = new HashMap<>();
        for (int i = 0; i < maxScaleNumber; i++) {
            labels.put(i, evenLabels(minY[i], maxY[i], mRenderer.getYLabels()));
        }
        return labels;
    }

    private static List<Double> evenLabels(double min, double max, int count) {
        List<Double> labels = new ArrayList<>();
        if (count <= 0 || max <= min) {
            return labels;
        }
        double step = (max - min) / count;
        for (int i = 0; i <= count; i++) {
            labels.add(min + i * step);
        }
        return labels;
    }

    protected void drawXLabels(List<Double> xLabels, Double[] xTextLabelLocations, Canvas canvas, Paint paint, int left,
            int top, int bottom, double xPixelsPerUnit, double minX, double maxX) {
        boolean showLabels = mRenderer.isShowLabels();
        NumberFormat format = NumberFormat.getNumberInstance();
        paint.setTextAlign(Paint.Align.CENTER);
        for (Double label : xLabels) {
            float x = (float) (left + (label - minX) * xPixelsPerUnit);
            if (showLabels) {
                paint.setColor(mRenderer.getXLabelsColor());
                canvas.drawLine(x, bottom, x, bottom + mRenderer.getLabelsTextSize() / 3, paint);
                drawText(canvas, format.format(label), x, bottom + mRenderer.getLabelsTextSize() * 4 / 3
                        + mRenderer.getXLabelsPadding(), paint, mRenderer.getXLabelsAngle());
            }
            if (mRenderer.isShowGridX()) {
                paint.setColor(mRenderer.getGridColor(0));
                canvas.drawLine(x, bottom, x, top, paint);
            }
        }
        drawXTextLabels(xTextLabelLocations, canvas, paint, showLabels, left, top, bottom, xPixelsPerUnit, minX, maxX);
    }

    protected void drawXTextLabels(Double[] xTextLabelLocations, Canvas canvas, Paint paint, boolean showLabels,
            int left, int top, int bottom, double xPixelsPerUnit, double minX, double maxX) {
        paint.setTextAlign(Paint.Align.CENTER);
        for (Double location : xTextLabelLocations) {
            if (location < minX || location > maxX) {
                continue;
            }
            float x = (float) (left + (location - minX) * xPixelsPerUnit);
            if (showLabels) {
                paint.setColor(mRenderer.getXLabelsColor());
                canvas.drawLine(x, bottom, x, bottom + mRenderer.getLabelsTextSize() / 3, paint);
                drawText(canvas, mRenderer.getXTextLabel(location), x, bottom + mRenderer.getLabelsTextSize() * 4 / 3
                        + mRenderer.getXLabelsPadding(), paint, mRenderer.getXLabelsAngle());
            }
            if (mRenderer.isShowGridX()) {
                paint.setColor(mRenderer.getGridColor(0));
                canvas.drawLine(x, bottom, x, top, paint);
            }
        }
    }

    protected void drawYLabels(Map<Integer, List<Double>> allYLabels, Canvas canvas, Paint paint, int left, int top,
            int right, int bottom, double[] yPixelsPerUnit, double[] minY) {
        List<Double> labels = allYLabels.get(0);
        if (labels == null) {
            return;
        }
        NumberFormat format = NumberFormat.getNumberInstance();
        for (Double label : labels) {
            drawYLabel(canvas, paint, format.format(label), (float) (bottom - (label - minY[0]) * yPixelsPerUnit[0]), left, right);
        }
    }

    private void drawYTextLabels(Canvas canvas, Paint paint, int left, int top, int right, int bottom,
            double yPixelsPerUnit, double minY, double maxY) {
        for (Double location : mRenderer.getYTextLabelLocations()) {
            if (location < minY || location > maxY) {
                continue;
            }
            drawYLabel(canvas, paint, mRenderer.getYTextLabel(location), (float) (bottom - (location - minY) * yPixelsPerUnit), left, right);
        }
    }

    private void drawYLabel(Canvas canvas, Paint paint, String text, float y, int left, int right) {
        if (mRenderer.isShowLabels()) {
            paint.setColor(mRenderer.getYLabelsColor(0));
            Paint.Align align = mRenderer.getYLabelsAlign();
            paint.setTextAlign(align);
            float x = align == Paint.Align.LEFT ? left + mRenderer.getYLabelsPadding() : left - mRenderer.getYLabelsPadding();
            drawText(canvas, text, x, y - mRenderer.getYLabelsPadding(), paint, 0);
        }
        if (mRenderer.isShowGridY()) {
            paint.setColor(mRenderer.getGridColor(0));
            canvas.drawLine(left, y, right, y, paint);
        }
    }

    /** The value {x, y} under a screen point, by the last drawing (or the set range before the first). */
    public synchronized double[] toRealPoint(float screenX, float screenY) {
        double[] r = screen == null ? getCalcRange() : range;
        Rect s = screen == null ? new Rect(0, 0, 1, 1) : screen;
        double x = r[0] + (screenX - s.left) * (r[1] - r[0]) / s.width();
        double y = r[2] + (s.bottom - screenY) * (r[3] - r[2]) / s.height();
        return new double[]{x, y};
    }

    /** The screen rectangle of the last drawing's plot area, or null before the first. */
    public synchronized Rect getScreenR() {
        return screen;
    }

    /** The drawn point nearest to the screen point, if one is within reach. */
    public synchronized SeriesSelection getSeriesAndPointForScreenCoordinate(float x, float y) {
        float[] best = null;
        double bestDistance = SELECTABLE_BUFFER;
        for (float[] p : drawnPoints) {
            double d = Math.hypot(p[0] - x, p[1] - y);
            if (d <= bestDistance) {
                bestDistance = d;
                best = p;
            }
        }
        if (best == null) {
            return null;
        }
        XYSeries series = mDataset.getSeriesAt((int) best[2]);
        int index = (int) best[3];
        return new SeriesSelection((int) best[2], index, series.getX(index), series.getY(index));
    }
}
