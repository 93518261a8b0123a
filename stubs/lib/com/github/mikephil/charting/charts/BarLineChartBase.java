// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, served by no registry here): a View that draws its
// data sets (lines, scatter circles, candles) against an x axis and a left/right y axis on a Canvas, scrolls a window
// of visibleXRangeMaximum by drag, zooms x by pinch and reports the entry nearest a tap.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CandleDataSet;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {
    private static final String TAG = "Chart";

    protected T mData;
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private String noDataText = "No chart data available.";
    private int noDataTextColor = Color.rgb(247, 189, 51);
    private boolean logEnabled, touchEnabled = true, dragEnabled = true, scaleXEnabled = true, scaleYEnabled = true;
    private boolean pinchZoom, highlightPerDragEnabled = true, drawGridBackground, drawBorders;
    private float dragDecelerationFrictionCoef = 0.9f;
    private float visibleXRangeMaximum = Float.NaN;
    private float viewLeftX = Float.NaN;
    private float phaseX = 1f;
    private OnChartValueSelectedListener selectionListener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF content = new RectF();
    private final float density;
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaleGestures;
    // the x window and y ranges of the last layout pass, used by drawing and touch
    private float winLeft, winWidth;

    public BarLineChartBase(Context context) {
        this(context, null);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) { return true; }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                selectNearest(e.getX());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (dragEnabled && content.width() > 0) {
                    viewLeftX = winLeft + dx / content.width() * winWidth;
                    if (highlightPerDragEnabled) selectNearest(e2.getX());
                    invalidate();
                }
                return true;
            }
        });
        scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                if (!scaleXEnabled || mData == null) return false;
                float full = xMax() - xMin();
                float width = winWidth / d.getScaleFactor();
                visibleXRangeMaximum = Math.min(full, Math.max(full / 50f, width));
                invalidate();
                return true;
            }
        });
    }

    // ---- data ----

    public T getData() { return mData; }

    public void setData(T data) {
        mData = data;
        viewLeftX = Float.NaN;
        if (data != null) data.notifyDataChanged();
        if (logEnabled && data != null) Log.i(TAG, "Data set, entries: " + data.getEntryCount());
        postInvalidate();
    }

    /** Drops the data; the chart then shows the no-data text. */
    public void clear() {
        mData = null;
        viewLeftX = Float.NaN;
        postInvalidate();
    }

    /** Call after entries were added or replaced. */
    public void notifyDataSetChanged() {
        if (mData != null) mData.notifyDataChanged();
        if (logEnabled && mData != null) Log.i(TAG, "Data changed, entries: " + mData.getEntryCount());
        postInvalidate();
    }

    // ---- parts ----

    public Description getDescription() { return description; }

    public Legend getLegend() { return legend; }

    public XAxis getXAxis() { return xAxis; }

    public YAxis getAxisLeft() { return axisLeft; }

    public YAxis getAxisRight() { return axisRight; }

    public void setNoDataText(String text) { this.noDataText = text; }

    public void setNoDataTextColor(int color) { this.noDataTextColor = color; }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { this.selectionListener = l; }

    // ---- behaviour switches ----

    public void setLogEnabled(boolean enabled) { this.logEnabled = enabled; }

    /** Offsets are always worked out from the labels here, so there is nothing custom to reset. */
    public void resetViewPortOffsets() { postInvalidate(); }

    public void setTouchEnabled(boolean enabled) { this.touchEnabled = enabled; }

    public void setDragEnabled(boolean enabled) { this.dragEnabled = enabled; }

    public void setDragDecelerationFrictionCoef(float coef) { this.dragDecelerationFrictionCoef = Math.max(0f, Math.min(0.999f, coef)); }

    public void setScaleEnabled(boolean enabled) {
        this.scaleXEnabled = enabled;
        this.scaleYEnabled = enabled;
    }

    public boolean isScaleXEnabled() { return scaleXEnabled; }

    public void setScaleXEnabled(boolean enabled) { this.scaleXEnabled = enabled; }

    public boolean isScaleYEnabled() { return scaleYEnabled; }

    public void setScaleYEnabled(boolean enabled) { this.scaleYEnabled = enabled; }

    public void setPinchZoom(boolean enabled) { this.pinchZoom = enabled; }

    public boolean isHighlightPerDragEnabled() { return highlightPerDragEnabled; }

    public void setHighlightPerDragEnabled(boolean enabled) { this.highlightPerDragEnabled = enabled; }

    public void setDrawGridBackground(boolean enabled) { this.drawGridBackground = enabled; }

    public void setDrawBorders(boolean enabled) { this.drawBorders = enabled; }

    // ---- viewport ----

    /** Shows at most this many x units at once; the rest is reached by dragging. */
    public void setVisibleXRangeMaximum(float range) {
        this.visibleXRangeMaximum = range;
        postInvalidate();
    }

    /** Puts the left edge of the visible window at x (kept inside the data). */
    public void moveViewToX(float x) {
        this.viewLeftX = x;
        postInvalidate();
    }

    /** Reveals the data from left to right over the given time. */
    public void animateX(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                phaseX = (Float) a.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    private float xMin() {
        return xAxis.hasCustomMinimum() ? xAxis.getAxisMinimum() : mData.getXMin();
    }

    private float xMax() {
        return xAxis.hasCustomMaximum() ? xAxis.getAxisMaximum() : mData.getXMax();
    }

    private float[] yRange(YAxis axis) {
        float min = mData.getYMin(axis.getAxisDependency());
        float max = mData.getYMax(axis.getAxisDependency());
        float range = Math.abs(max - min);
        if (range == 0f) range = Math.max(1f, Math.abs(max));
        if (!axis.hasCustomMinimum()) min -= range / 100f * axis.getSpaceBottom();
        else min = axis.getAxisMinimum();
        if (!axis.hasCustomMaximum()) max += range / 100f * axis.getSpaceTop();
        else max = axis.getAxisMaximum();
        if (max <= min) max = min + 1f;
        return new float[]{min, max};
    }

    private float px(float x) {
        return content.left + (x - winLeft) / winWidth * content.width();
    }

    private float py(float y, YAxis axis, float[] range) {
        float f = (y - range[0]) / (range[1] - range[0]);
        return axis.isInverted() ? content.top + f * content.height() : content.bottom - f * content.height();
    }

    private YAxis axisOf(IDataSet<?> set) {
        return set.getAxisDependency() == YAxis.AxisDependency.RIGHT ? axisRight : axisLeft;
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || mData.getEntryCount() == 0 && mData.getDataSetCount() == 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(noDataTextColor);
            paint.setTextSize(12f * density);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        float[] left = yRange(axisLeft), right = yRange(axisRight);
        layoutContent(left, right);
        float min = xMin(), max = xMax();
        winWidth = max - min;
        winLeft = min;
        if (!Float.isNaN(visibleXRangeMaximum) && visibleXRangeMaximum > 0f && winWidth > visibleXRangeMaximum) {
            winWidth = visibleXRangeMaximum;
            winLeft = Float.isNaN(viewLeftX) ? min : Math.max(min, Math.min(max - winWidth, viewLeftX));
        }
        if (winWidth <= 0f) {
            winWidth = 1f;
            winLeft = min - 0.5f;
        }

        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        drawGrid(canvas, left, right);
        drawLimitLines(canvas, left, right, true);
        canvas.save();
        canvas.clipRect(content);
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            YAxis axis = axisOf(set);
            float[] range = axis == axisRight ? right : left;
            if (set instanceof CandleDataSet) drawCandles(canvas, (CandleDataSet) set, axis, range);
            else if (set instanceof ScatterDataSet) drawScatter(canvas, (ScatterDataSet) set, axis, range);
            else if (set instanceof LineDataSet) drawLine(canvas, (LineDataSet) set, axis, range);
            if (set.isDrawValuesEnabled()) drawValues(canvas, set, axis, range);
        }
        canvas.restore();
        drawLimitLines(canvas, left, right, false);
        drawAxes(canvas, left, right);
        drawLegend(canvas);
    }

    private void layoutContent(float[] left, float[] right) {
        float l = getPaddingLeft() + 4f * density, r = getWidth() - getPaddingRight() - 4f * density;
        float t = getPaddingTop() + 6f * density, b = getHeight() - getPaddingBottom() - 6f * density;
        if (axisLeft.isEnabled() && axisLeft.isDrawLabelsEnabled()) l += labelWidth(axisLeft, left);
        if (axisRight.isEnabled() && axisRight.isDrawLabelsEnabled()) r -= labelWidth(axisRight, right);
        if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
            float h = xAxis.getTextSize() * density * 1.6f;
            if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM || xAxis.getPosition() == XAxis.XAxisPosition.BOTH_SIDED) b -= h;
            if (xAxis.getPosition() == XAxis.XAxisPosition.TOP || xAxis.getPosition() == XAxis.XAxisPosition.BOTH_SIDED) t += h;
        }
        if (legend.isEnabled() && !legend.isDrawInsideEnabled() && hasLegendEntries()) {
            float h = legend.getTextSize() * density * 1.8f;
            if (legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP) t += h;
            else b -= h;
        }
        content.set(l, t, Math.max(l + 1f, r), Math.max(t + 1f, b));
    }

    private float labelWidth(YAxis axis, float[] range) {
        paint.setTextSize(axis.getTextSize() * density);
        float w = 0f;
        for (float v : axis.labelValues(range[0], range[1]))
            w = Math.max(w, paint.measureText(axis.getValueFormatter().getFormattedValue(v, axis)));
        return w + 6f * density;
    }

    private void drawGrid(Canvas canvas, float[] left, float[] right) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density * 0.5f);
        if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
            paint.setColor(xAxis.getGridColor());
            for (float v : xAxis.labelValues(winLeft, winLeft + winWidth))
                canvas.drawLine(px(v), content.top, px(v), content.bottom, paint);
        }
        for (YAxis axis : new YAxis[]{axisLeft, axisRight}) {
            float[] range = axis == axisRight ? right : left;
            if (!axis.isEnabled() || !axis.isDrawGridLinesEnabled()) continue;
            paint.setColor(axis.getGridColor());
            for (float v : axis.labelValues(range[0], range[1]))
                canvas.drawLine(content.left, py(v, axis, range), content.right, py(v, axis, range), paint);
            if (axis.isDrawZeroLineEnabled() && range[0] < 0 && range[1] > 0)
                canvas.drawLine(content.left, py(0, axis, range), content.right, py(0, axis, range), paint);
        }
        if (drawBorders) {
            paint.setColor(Color.BLACK);
            canvas.drawRect(content, paint);
        }
    }

    private void drawLimitLines(Canvas canvas, float[] left, float[] right, boolean behind) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        for (YAxis axis : new YAxis[]{axisLeft, axisRight}) {
            if (axis.isDrawLimitLinesBehindDataEnabled() != behind) continue;
            float[] range = axis == axisRight ? right : left;
            for (LimitLine line : axis.getLimitLines()) {
                paint.setColor(line.getLineColor());
                float y = py(line.getLimit(), axis, range);
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
        }
    }

    private void drawLine(Canvas canvas, LineDataSet set, YAxis axis, float[] range) {
        List<Entry> values = set.getValues();
        float limit = winLeft + winWidth * phaseX + 1f;
        Path path = new Path();
        boolean started = false;
        for (Entry e : values) {
            if (e.getX() > limit) break;
            if (!started) path.moveTo(px(e.getX()), py(e.getY(), axis, range));
            else path.lineTo(px(e.getX()), py(e.getY(), axis, range));
            started = true;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(set.getLineWidth() * density);
        paint.setColor(set.getColor());
        canvas.drawPath(path, paint);
        if (!set.isDrawCirclesEnabled()) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(set.getCircleColor());
        for (Entry e : values) {
            if (e.getX() > limit) break;
            canvas.drawCircle(px(e.getX()), py(e.getY(), axis, range), set.getCircleRadius() * density, paint);
        }
    }

    private void drawScatter(Canvas canvas, ScatterDataSet set, YAxis axis, float[] range) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(set.getColor());
        float half = set.getScatterShapeSize() * density / 2f;
        for (Entry e : set.getValues()) {
            float x = px(e.getX()), y = py(e.getY(), axis, range);
            if (set.getScatterShape() == ScatterChart.ScatterShape.CIRCLE) canvas.drawCircle(x, y, half, paint);
            else canvas.drawRect(x - half, y - half, x + half, y + half, paint);
        }
    }

    private void drawCandles(Canvas canvas, CandleDataSet set, YAxis axis, float[] range) {
        float unit = content.width() / winWidth;
        for (CandleEntry e : set.getValues()) {
            float x = px(e.getX());
            float half = unit * (0.5f - set.getBarSpace());
            paint.setStrokeWidth(density);
            paint.setColor(set.getColor());
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(x, py(e.getHigh(), axis, range), x, py(e.getLow(), axis, range), paint);
            boolean increasing = e.getClose() > e.getOpen();
            paint.setColor(increasing ? set.getIncreasingColor() : set.getDecreasingColor());
            paint.setStyle(increasing ? set.getIncreasingPaintStyle() : Paint.Style.FILL);
            float top = py(Math.max(e.getOpen(), e.getClose()), axis, range);
            float bottom = py(Math.min(e.getOpen(), e.getClose()), axis, range);
            canvas.drawRect(x - half, Math.min(top, bottom), x + half, Math.max(top, bottom), paint);
        }
    }

    private void drawValues(Canvas canvas, IDataSet<? extends Entry> set, YAxis axis, float[] range) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(set.getValueTextColor());
        paint.setTextSize(set.getValueTextSize() * density);
        paint.setTextAlign(Paint.Align.CENTER);
        for (Entry e : set.getValues())
            canvas.drawText(axisLeft.getValueFormatter().getFormattedValue(e.getY(), axis), px(e.getX()),
                    py(e.getY(), axis, range) - 4f * density, paint);
    }

    private void drawAxes(Canvas canvas, float[] left, float[] right) {
        if (xAxis.isEnabled()) {
            boolean bottom = xAxis.getPosition() != XAxis.XAxisPosition.TOP && xAxis.getPosition() != XAxis.XAxisPosition.TOP_INSIDE;
            float y = bottom ? content.bottom : content.top;
            if (xAxis.isDrawAxisLineEnabled()) axisLine(canvas, xAxis, content.left, y, content.right, y);
            if (xAxis.isDrawLabelsEnabled()) {
                label(xAxis);
                float[] values = xAxis.labelValues(winLeft, winLeft + winWidth);
                for (int i = 0; i < values.length; i++) {
                    String text = xAxis.getValueFormatter().getFormattedValue(values[i], xAxis);
                    float x = px(values[i]);
                    if (xAxis.isAvoidFirstLastClippingEnabled()) {
                        float w = paint.measureText(text) / 2f;
                        x = Math.max(content.left + w, Math.min(content.right - w, x));
                    }
                    canvas.drawText(text, x, bottom ? y + paint.getTextSize() * 1.2f : y - paint.getTextSize() * 0.4f, paint);
                }
            }
        }
        for (YAxis axis : new YAxis[]{axisLeft, axisRight}) {
            if (!axis.isEnabled()) continue;
            float[] range = axis == axisRight ? right : left;
            float x = axis == axisRight ? content.right : content.left;
            if (axis.isDrawAxisLineEnabled()) axisLine(canvas, axis, x, content.top, x, content.bottom);
            if (!axis.isDrawLabelsEnabled()) continue;
            label(axis);
            paint.setTextAlign(axis == axisRight ? Paint.Align.LEFT : Paint.Align.RIGHT);
            float[] values = axis.labelValues(range[0], range[1]);
            int count = axis.isDrawTopYLabelEntryEnabled() ? values.length : values.length - 1;
            for (int i = 0; i < count; i++)
                canvas.drawText(axis.getValueFormatter().getFormattedValue(values[i], axis),
                        axis == axisRight ? x + 3f * density : x - 3f * density,
                        py(values[i], axis, range) + paint.getTextSize() / 3f, paint);
        }
    }

    private void axisLine(Canvas canvas, AxisBase axis, float x1, float y1, float x2, float y2) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(axis.getAxisLineWidth() * density);
        paint.setColor(axis.getAxisLineColor());
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    private void label(AxisBase axis) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(axis.getTextColor());
        paint.setTextSize(axis.getTextSize() * density);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    private boolean hasLegendEntries() {
        for (IDataSet<? extends Entry> set : mData.getDataSets())
            if (set.getLabel() != null && !set.getLabel().isEmpty()) return true;
        return false;
    }

    private void drawLegend(Canvas canvas) {
        if (!legend.isEnabled() || legend.getForm() == Legend.LegendForm.NONE || !hasLegendEntries()) return;
        float size = legend.getTextSize() * density;
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.LEFT);
        boolean top = legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP;
        float y = legend.isDrawInsideEnabled() ? (top ? content.top + size * 1.4f : content.bottom - size * 0.6f)
                : (top ? getPaddingTop() + size * 1.2f : getHeight() - getPaddingBottom() - size * 0.4f);
        float x = legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.RIGHT ? content.right - legendWidth(size)
                : legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.CENTER ? content.centerX() - legendWidth(size) / 2f
                : content.left;
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            if (set.getLabel() == null || set.getLabel().isEmpty()) continue;
            paint.setColor(set.getColor());
            if (legend.getForm() == Legend.LegendForm.LINE) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2f * density);
                canvas.drawLine(x, y - size / 3f, x + size, y - size / 3f, paint);
            } else if (legend.getForm() != Legend.LegendForm.EMPTY) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(x, y - size * 0.8f, x + size * 0.8f, y, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(legend.getTextColor());
            canvas.drawText(set.getLabel(), x + size * 1.4f, y, paint);
            if (legend.getOrientation() == Legend.LegendOrientation.VERTICAL) y += size * 1.4f;
            else x += size * 2.4f + paint.measureText(set.getLabel());
        }
    }

    private float legendWidth(float size) {
        float w = 0f;
        for (IDataSet<? extends Entry> set : mData.getDataSets())
            if (set.getLabel() != null && !set.getLabel().isEmpty()) w += size * 2.4f + paint.measureText(set.getLabel());
        return w;
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || mData == null) return super.onTouchEvent(event);
        if (event.getPointerCount() > 1 && (scaleXEnabled || pinchZoom)) return scaleGestures.onTouchEvent(event);
        return gestures.onTouchEvent(event);
    }

    /** Finds the entry whose x is nearest the touched pixel column and tells the listener. */
    private void selectNearest(float touchX) {
        if (selectionListener == null || winWidth <= 0f) return;
        float x = winLeft + (touchX - content.left) / content.width() * winWidth;
        Entry best = null;
        int bestSet = -1;
        List<? extends IDataSet<? extends Entry>> sets = mData.getDataSets();
        for (int i = 0; i < sets.size(); i++)
            for (Entry e : sets.get(i).getValues())
                if (best == null || Math.abs(e.getX() - x) < Math.abs(best.getX() - x)) {
                    best = e;
                    bestSet = i;
                }
        if (best == null || Math.abs(best.getX() - x) > winWidth / 20f) selectionListener.onNothingSelected();
        else selectionListener.onValueSelected(best, new Highlight(best.getX(), best.getY(), bestSet));
    }
}
