// Stand-in for AChartEngine 1.2.0 (org.achartengine), which no registry serves: the View that shows a chart, pans
// its x range on a drag and zooms it on a pinch (as the renderer allows, within its limits), and finds the point
// under the last touch.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.AbstractChart;
import org.achartengine.chart.XYChart;
import org.achartengine.model.SeriesSelection;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

import java.util.ArrayList;
import java.util.List;

public class GraphicalView extends View {
    private final AbstractChart chart;
    private final Paint paint = new Paint();
    private final List<ZoomListener> zoomListeners = new ArrayList<>();
    private final List<PanListener> panListeners = new ArrayList<>();
    private float touchX;
    private float touchY;
    private float pinchDistance;

    public GraphicalView(Context context, AbstractChart chart) {
        super(context);
        this.chart = chart;
    }

    public AbstractChart getChart() {
        return chart;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        chart.draw(canvas, 0, 0, getWidth(), getHeight(), paint);
    }

    public void repaint() {
        postInvalidate();
    }

    /** The point nearest the last touch, or null when none is near. */
    public SeriesSelection getCurrentSeriesAndPoint() {
        if (chart instanceof XYChart) {
            return ((XYChart) chart).getSeriesAndPointForScreenCoordinate(touchX, touchY);
        }
        return null;
    }

    /** onButtons: this view shows no zoom buttons, so only pinches (when onPinch) report. */
    public void addZoomListener(ZoomListener listener, boolean onButtons, boolean onPinch) {
        if (onPinch) {
            zoomListeners.add(listener);
        }
    }

    public void addPanListener(PanListener listener) {
        panListeners.add(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!(chart instanceof XYChart)) {
            return super.onTouchEvent(event);
        }
        XYChart xyChart = (XYChart) chart;
        XYMultipleSeriesRenderer renderer = xyChart.getRenderer();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                touchY = event.getY();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() > 1) {
                    pinchDistance = Math.abs(event.getX(0) - event.getX(1));
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    float distance = Math.abs(event.getX(0) - event.getX(1));
                    if (renderer.isZoomXEnabled() && pinchDistance > 0 && distance > 0) {
                        zoom(xyChart, renderer, distance / pinchDistance);
                    }
                    pinchDistance = distance;
                } else if (renderer.isPanXEnabled()) {
                    pan(xyChart, renderer, event.getX());
                }
                touchX = event.getX();
                touchY = event.getY();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                pinchDistance = 0;
                return true;
            default:
                return true;
        }
    }

    private void pan(XYChart xyChart, XYMultipleSeriesRenderer renderer, float x) {
        double[] from = xyChart.toRealPoint(touchX, 0);
        double[] to = xyChart.toRealPoint(x, 0);
        double[] range = xyChart.getCalcRange();
        double shift = from[0] - to[0];
        double[] limits = renderer.getPanLimits();
        if (limits != null) {
            shift = Math.max(shift, limits[0] - range[0]);
            shift = Math.min(shift, limits[1] - range[1]);
        }
        if (shift == 0) {
            return;
        }
        renderer.setXAxisMin(range[0] + shift);
        renderer.setXAxisMax(range[1] + shift);
        for (PanListener listener : panListeners) {
            listener.panApplied();
        }
        invalidate();
    }

    private void zoom(XYChart xyChart, XYMultipleSeriesRenderer renderer, float rate) {
        double[] range = xyChart.getCalcRange();
        double centre = (range[0] + range[1]) / 2;
        double half = (range[1] - range[0]) / 2 / rate;
        double min = centre - half;
        double max = centre + half;
        double[] limits = renderer.getZoomLimits();
        if (limits != null) {
            if (max - min > limits[1] - limits[0]) {
                min = limits[0];
                max = limits[1];
            } else if (min < limits[0]) {
                max += limits[0] - min;
                min = limits[0];
            } else if (max > limits[1]) {
                min -= max - limits[1];
                max = limits[1];
            }
        }
        renderer.setXAxisMin(min);
        renderer.setXAxisMax(max);
        ZoomEvent zoomEvent = new ZoomEvent(rate > 1, rate);
        for (ZoomListener listener : zoomListeners) {
            listener.zoomApplied(zoomEvent);
        }
        invalidate();
    }
}
