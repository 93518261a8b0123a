/*
 * Builds achartengine time charts of activity records. createChartView places each record at y =
 * 10 in one or two point series and adds a two-point series that spans the visible window. It then
 * passes everything to styleChart, which sets axis bounds, colours, margins and pan/zoom limits,
 * and then calls addHourLabels to put text labels on the x axis. Series and renderers are added in
 * matching order because achartengine pairs them by index. The factory helpers only configure
 * XYSeriesRenderer instances, and the rounding helpers work on epoch milliseconds.
 */
package com.ralvovo.dragon.activitytracker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

import com.ralvovo.dragon.ui.ChartFactory;
import com.ralvovo.model.ActivityLog;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.wwalarmdragon.R;

import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ChartUtils {
    /**
     * The pattern puts the time on one line and month/day on the next. Every label that
     * addHourLabels creates shares this one formatter.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm'\n'MM'/'dd", Locale.getDefault());

    public static XYSeriesRenderer createZeroWidthCirclePointSeries(int color) {
        XYSeriesRenderer result = new XYSeriesRenderer();
        result.setColor(color);
        result.setPointStyle(PointStyle.CIRCLE);
        result.setFillPoints(true);
        // A zero line width draws only the filled circles, with no line connecting the points.
        result.setLineWidth(0.0F);
        return result;
    }

    public static XYSeriesRenderer createCirclePointSeries(int color) {
        XYSeriesRenderer result = new XYSeriesRenderer();
        result.setColor(color);
        result.setPointStyle(PointStyle.CIRCLE);
        result.setFillPoints(true);
        return result;
    }

    public static XYSeriesRenderer createDotSeries(int color) {
        XYSeriesRenderer result = new XYSeriesRenderer();
        result.setColor(color);
        result.setPointStyle(PointStyle.CIRCLE);
        result.setFillPoints(true);
        return result;
    }

    public static XYSeriesRenderer createBarSeries(int color) {
        XYSeriesRenderer result = new XYSeriesRenderer();
        result.setColor(color);
        // A three-pixel line joins the two points of the date range series, so it is drawn as a
        // horizontal bar.
        result.setLineWidth(3.0F);
        return result;
    }

    /**
     * Subtracts the remainder. For negative n, Java's remainder is negative, so the result rounds
     * toward zero. Example: 5400000 with a multiple of 3600000 gives 3600000.
     */
    private static long floorToMultiple(long n, long multiple) {
        return n - (n % multiple);
    }

    /**
     * Two points at y = 10, one at the window start and one at the end, so the axis spans the
     * whole window even when there are no records.
     */
    public static TimeSeries createDateRange(long startTime, long endTime) {
        TimeSeries startToEm = new TimeSeries("");
        startToEm.add(new Date(startTime), 10.0);
        startToEm.add(new Date(endTime), 10.0);
        return startToEm;
    }

    public static TimeSeries createSeriesFromRecords(ArrayList<ActivityLog> records) {
        TimeSeries startToEm = new TimeSeries("");
        for (ActivityLog log : records) {
            startToEm.add(log.getDate(), 10.0);
        }
        return startToEm;
    }

    /**
     * minV/maxV become the y bounds and minTS/maxTS the x bounds. The same four values bound both
     * panning and zooming, so the user cannot scroll outside the window. Callers here pass 0 and
     * 20, which keeps the y = 10 points vertically centred.
     */
    public static void styleChart(Context context, XYMultipleSeriesRenderer renderer, long minTS, long maxTS, long minV, int maxV, int color) {
        float labelSize = context.getResources().getDimension(R.dimen.fontsize_10);
        renderer.setChartTitleTextSize(context.getResources().getDimension(R.dimen.fontsize_20));
        // The margins array is top, left, bottom, right. Only the bottom margin is set, which
        // leaves room for the two-line labels.
        renderer.setMargins(new int[]{0, 0, (int) context.getResources().getDimension(R.dimen.activity_chart_bottom), 0});
        renderer.setMarginsColor(Color.argb(0, 1, 1, 1));
        renderer.setApplyBackgroundColor(true);
        renderer.setBackgroundColor(0);
        renderer.setShowLegend(false);
        renderer.setAxesColor(color);
        renderer.setLabelsColor(color);
        renderer.setXLabelsColor(color);
        renderer.setYLabelsColor(0, color);
        renderer.setAxisTitleColor(color);
        renderer.setYAxisMin((double) minV);
        renderer.setYAxisMax((double) maxV);
        renderer.setLabelsTextSize(labelSize);
        renderer.setPointSize(context.getResources().getDimension(R.dimen.activity_point_size) / 2);
        renderer.setXAxisMin((double) minTS);
        renderer.setXAxisMax((double) maxTS);
        // Must run after the x bounds are set, because addHourLabels reads them back from the
        // renderer. Ticks here are one day apart.
        addHourLabels(renderer, TimeUnit.DAYS.toMillis(1));
        double[] maxMin = {minTS, maxTS, minV, maxV};
        renderer.setPanLimits(maxMin);
        renderer.setZoomLimits(maxMin);
        renderer.setPanEnabled(true, false);
        renderer.setZoomEnabled(true, false);
    }

    public static void addTimeLabels(XYMultipleSeriesRenderer renderer) {
        // A zero tick size makes addHourLabels choose the tick width from the current x range.
        addHourLabels(renderer, 0);
    }

    private static void addHourLabels(XYMultipleSeriesRenderer renderer, long tickSizeMs) {
        double rangeMs = renderer.getXAxisMax() - renderer.getXAxisMin();
        // Without a given tick size, ranges under seven hours get hourly ticks,
        // longer ones about three ticks; ticks are at most one day apart
        long tickWidth = tickSizeMs > 0 ? tickSizeMs : rangeMs < 7 * 60 * 60 * 1000 ?
                TimeUnit.HOURS.toMillis(1) : roundUpToHour((long) (rangeMs / 3));
        if(tickWidth > TimeUnit.DAYS.toMillis(1)) tickWidth = TimeUnit.DAYS.toMillis(1);
        // Labels start three hours before the initial x maximum, rounded up to the hour. They step
        // back by tickWidth until they drop below the initial x minimum, also rounded up to the
        // hour. Example from createChartView at 14:20: the maximum is 17:20, so the first label is
        // 15:00 today, then 15:00 on each of the three previous days. The minimum is 11:20 three
        // days ago, rounded up to 12:00, so there are four labels.
        long current = roundUpToMultiple(((long) renderer.getInitialRange()[1]) - 10800000, TimeUnit.HOURS.toMillis(1));
        long min = roundUpToMultiple((long) renderer.getInitialRange()[0], TimeUnit.HOURS.toMillis(1));

        // Color.TRANSPARENT is 0, so this sets the number of automatic numeric x labels to zero.
        // Only the text labels added below appear.
        renderer.setXLabels(Color.TRANSPARENT);
        renderer.clearXTextLabels();
        while (current >= min) {
            renderer.addXTextLabel(current, timeFormat.format(new Date(current)));
            current -= tickWidth;
        }
    }

    /**
     * Only a positive remainder rounds up, so a negative n is returned unchanged. Example: 5400000
     * with a multiple of 3600000 gives 7200000.
     */
    private static long roundUpToMultiple(long n, long multiple) {
        long rem = n % multiple;
        if(rem > 0) {
            return n + multiple - rem;
        }
        return n;
    }

    /**
     * Floors n to a whole hour via floorToMultiple. addHourLabels uses it on a third of the range,
     * e.g. a 10-hour range gives 3 hours 20 minutes, floored to 3 hours.
     */
    private static long roundUpToHour(long n) {
        return floorToMultiple(n, TimeUnit.HOURS.toMillis(1));
    }

    public static GraphicalView createChartView(Activity activity, ArrayList<ActivityLog> records, SensorInfo sensorData) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();

        Date currentDate = new Date();
        // The window runs from three days and three hours before now to three hours after now, 78
        // hours in all.
        long maxDateInMS = currentDate.getTime() + TimeUnit.HOURS.toMillis(3);
        long minDateInMS = currentDate.getTime() - TimeUnit.DAYS.toMillis(3) - TimeUnit.HOURS.toMillis(3);

        // For these sensor kinds, records are split by alarm state into an orange opened series
        // and a green closed series. Other sensors, or a null sensorData, get a single dot series.
        if (sensorData != null && (sensorData.isMagneticLike() || sensorData.isWifiTrioSensor())) {
            TimeSeries openedSeries = new TimeSeries("Opened");
            TimeSeries closedSeries = new TimeSeries("Closed");
            for (ActivityLog record : records) {
                // Null records and null dates are skipped only on this path.
                if (record == null || record.getDate() == null) {
                    continue;
                }
                if (record.isAlarmState()) {
                    openedSeries.add(record.getDate(), 10.0);
                } else {
                    closedSeries.add(record.getDate(), 10.0);
                }
            }
            dataset.addSeries(openedSeries);
            dataset.addSeries(closedSeries);
            renderer.addSeriesRenderer(ChartUtils.createCirclePointSeries(activity.getResources().getColor(R.color.activity_chart_orange)));
            renderer.addSeriesRenderer(ChartUtils.createZeroWidthCirclePointSeries(activity.getResources().getColor(R.color.activity_chart_green)));
        } else {
            dataset.addSeries(ChartUtils.createSeriesFromRecords(records));
            renderer.addSeriesRenderer(ChartUtils.createDotSeries(activity.getResources().getColor(R.color.activity_chart_default_dot)));
        }
        // The range series goes last, so its bar renderer must also be added last to keep the
        // index pairing.
        dataset.addSeries(ChartUtils.createDateRange(minDateInMS, maxDateInMS));
        renderer.addSeriesRenderer(ChartUtils.createBarSeries(activity.getResources().getColor(R.color.activity_chart)));

        ChartUtils.styleChart(activity, renderer, minDateInMS, maxDateInMS, 0, 20, activity.getResources().getColor(R.color.activity_chart));
        return ChartFactory.createChart(activity, dataset, renderer, "HH:mm'\n'MM'/'dd");
    }
}
