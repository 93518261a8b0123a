/*
 * Shows one sensor's activity records from the last three days on an AChartEngine time chart,
 * using the sensor and agent UID passed in the intent extras. While started, the activity observes
 * ActivityDataStore and DeviceManager. It clears the stored alarm logs and requests a fresh
 * three-day window. An ACTIVITY_DATA packet rebuilds the chart from ActivityDataStore on the UI
 * thread. A SERVICE_POLICY packet for the same agent UID reloads the sensor and sends the request
 * again. createChart pairs each data series with a renderer by position, adds a flat bound series,
 * and lets configureChart and applyTimeLabelsWithStep set the axes and the hour-aligned labels.
 */
package com.ralvovo.dragon.activitytracker;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.dragon.ui.ChartFactory;
import com.ralvovo.dragon.ui.QuickActionItem;
import com.ralvovo.dragon.ui.QuickActionPopup;
import com.ralvovo.dragon.ui.TimeSeriesChart;
import com.ralvovo.model.ActivityLog;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.utils.DateUtils;
import com.ralvovo.wwalarmdragon.R;

import app.control.ActivityDataManager;
import app.control.ActivityDataStore;
import app.control.AppSession;
import app.control.DeviceManager;
import app.proto.packet.Packet;

import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class OGActivitySensorDetailActivity extends BaseActivity implements Observer {

    /**
     * Built in setupListeners with ConsumeTapListener, so onCreate must call setupListeners before
     * refreshChart; the chart's touch listener asks it whether the touch was a single tap.
     */
    private GestureDetector gestureDetector;

    /**
     * Read from the "SENSORDATA" extra and replaced through DeviceManager.findSensor when a
     * matching SERVICE_POLICY packet arrives.
     */
    private SensorInfo sensorData;
    private String opuUid;

    /**
     * Set in setupListeners and read by createLineStyle and configureChart, so it is still 0 if a
     * chart is built before that call.
     */
    private int chartColor;

    /**
     * Request window is now minus 3 × 24 × 3,600,000 = 259,200,000 ms; onStart and update
     * recompute both values before each request.
     */
    private long endTime = new Date().getTime();
    private long startTime = endTime - 3 * 24 * 3600000l;

    /**
     * Called again after the sensor is reloaded, so the title follows the new display name.
     */
    private void setupActionBar() {
        ActionBar actionBar = (ActionBar) this.findViewById(R.id.action_bar);
        actionBar.setOnActionBarListener(new FinishActivityListener(this));
        actionBar.setTitle(this.sensorData.getDisplayName());
    }


    /**
     * Two points at y = 10 at the window edges; drawn with the line renderer, they give a
     * horizontal line across the whole x range at the same height as the event dots.
     */
    private TimeSeries buildBoundSeries(long startDate, long endDate) {
        TimeSeries series = new TimeSeries("");

        series.add(new Date(startDate), 10);
        series.add(new Date(endDate), 10);

        return series;

    }

    private XYSeriesRenderer createLineStyle() {
        XYSeriesRenderer lineRenderer = new XYSeriesRenderer();
        lineRenderer.setColor(this.chartColor);
        lineRenderer.setLineWidth(3f);

        return lineRenderer;
    }

    /**
     * Each record becomes a dot at the fixed height 10; null records and records without a date
     * are skipped, so an empty list gives an empty series.
     */
    private TimeSeries buildSeries(ArrayList<ActivityLog> events) {
        TimeSeries series = new TimeSeries("");

        for (ActivityLog sr : events) {
            if (sr == null || sr.getDate() == null) {
                continue;
            }
            series.add(sr.getDate(), 10);
        }
        return series;
    }

    /**
     * Line width 0 so only the dots show; it pairs with the closed series, the second series added
     * for magnetic-like sensors.
     */
    private XYSeriesRenderer createClosedStyle() {
        XYSeriesRenderer pointRenderer = new XYSeriesRenderer();
        pointRenderer.setColor(this.getResources().getColor(R.color.activity_chart_green));
        pointRenderer.setPointStyle(PointStyle.CIRCLE);
        pointRenderer.setFillPoints(true);
        pointRenderer.setLineWidth(0f);

        return pointRenderer;
    }

    /**
     * Pairs with the opened series, which is added first.
     */
    private XYSeriesRenderer createOpenedStyle() {
        XYSeriesRenderer pointRenderer = new XYSeriesRenderer();
        pointRenderer.setColor(this.getResources().getColor(R.color.activity_chart_orange));
        pointRenderer.setPointStyle(PointStyle.CIRCLE);
        pointRenderer.setFillPoints(true);
        return pointRenderer;
    }

    /**
     * Used for sensors that are not magnetic-like, paired with the single series from buildSeries.
     */
    private XYSeriesRenderer createPointStyle() {
        XYSeriesRenderer pointRenderer = new XYSeriesRenderer();
        pointRenderer.setColor(this.getResources().getColor(R.color.activity_chart_default_dot));
        pointRenderer.setPointStyle(PointStyle.CIRCLE);
        pointRenderer.setFillPoints(true);
        return pointRenderer;
    }

    /**
     * The x range is recomputed from the current time, not from startTime/endTime, and the y range
     * 0–20 puts every dot at the vertical middle.
     */
    private GraphicalView createChart(ArrayList<ActivityLog> records) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();

        long xMin, xMax;
        int yMin = 0;
        int yMax = 20;


        // With padding of 10,800,000 ms on each side, the axis spans 280,800,000 ms (three days
        // and six hours), ending three hours after now.
        xMax = new Date().getTime() + 3 * 60 * 60 * 1000l;
        xMin = new Date().getTime() - 3 * 24 * 60 * 60 * 1000l - 3 * 60 * 60 * 1000l;


        // Dataset and renderer order must match one to one: opened, closed, bound for
        // magnetic-like sensors, otherwise events, bound.
        if (sensorData != null && sensorData.isMagneticLike()) {
            // Creating an XYSeries for open/closed state
            TimeSeries doorOpenedSereis = new TimeSeries("Opened");
            TimeSeries doorClosedSeries = new TimeSeries("Closed");
            for (ActivityLog rec : records) {
                if (rec == null || rec.getDate() == null) {
                    continue;
                }
                // Alarm-state records go to the opened (orange) series, all others to the closed
                // (green) series.
                if (rec.isAlarmState()) {
                    doorOpenedSereis.add(rec.getDate(), 10);
                } else {
                    doorClosedSeries.add(rec.getDate(), 10);
                }

            }

            dataset.addSeries(doorOpenedSereis);
            dataset.addSeries(doorClosedSeries);
            renderer.addSeriesRenderer(createOpenedStyle());
            renderer.addSeriesRenderer(createClosedStyle());
        } else {
            dataset.addSeries(buildSeries(records));
            renderer.addSeriesRenderer(createPointStyle());
        }

        // Added last so it pairs with the line renderer added at the next step.
        TimeSeries series = buildBoundSeries(xMin, xMax);
        dataset.addSeries(series);

        renderer.addSeriesRenderer(createLineStyle());
        configureChart(renderer, xMin, xMax, yMin, yMax);

        // Puts the time on the first line and month/day on the second.
        String format = "HH:mm'\n'MM'/'dd";

        return ChartFactory.createChart(this, dataset, renderer, format);
    }

    /**
     * If the sensor extra is missing, onCreate stops right after finish(). The first refreshChart
     * draws whatever ActivityDataStore already holds, before onStart requests new data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart_item_detail);
        tag = OGActivitySensorDetailActivity.class.getSimpleName();

        if (!readIntentExtras()) {
            finish();
            return;
        }

        setupActionBar();

        setupListeners();

        this.refreshChart();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Observers are registered before the request is sent, and the stored logs are cleared first
     * so the chart only shows the new window. When not logged in, only isResumed is set.
     */
    @Override
    public void onStart() {
        super.onStart();
        ActivityDataStore.INSTANCE.addObserver(this);
        DeviceManager.getInstance().addObserver(this);
        if (AppSession.isLoggedIn()) {
            ActivityDataStore.INSTANCE.clearAlarmLogs();
            endTime = new Date().getTime();
            startTime = endTime - 3 * 24 * 3600000l;
            ActivityDataManager.getInstance().sendActivityData(opuUid, sensorData.getSensorId(), startTime, endTime);

        } else {
            isResumed = true;
        }
    }

    /**
     * Removes the observers added in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        ActivityDataStore.INSTANCE.deleteObserver(this);
        DeviceManager.getInstance().deleteObserver(this);

    }

    /**
     * SERVICE_POLICY packets are handled only when their AGENT_UID equals this activity's opuUid.
     * They reload the sensor, reset the title, clear the logs and send the request again on the UI
     * thread. ACTIVITY_DATA packets redraw the chart. Every other group is ignored.
     */
    @Override
    public void update(Observable observable, Object data) {
        Packet packet = (Packet) data;

        String groupName = packet.getGroupName();
        if (groupName.equals("SERVICE_POLICY")) {
            if (packet.lookupValue("AGENT_UID").equals(this.opuUid)) {
                runOnUiThread(() -> {
                isResumed = false;
                sensorData = DeviceManager.getInstance().findSensor(sensorData.getSensorId());
                //set UI
                setupActionBar();
                ActivityDataStore.INSTANCE.clearAlarmLogs();
                endTime = new Date().getTime();
                startTime = endTime - 3 * 24 * 3600000l;

                ActivityDataManager.getInstance().sendActivityData(opuUid, sensorData.getSensorId(), startTime, endTime);
                });
            }
        } else if (groupName.equals("ACTIVITY_DATA")) {
            runOnUiThread(() -> refreshChart());
        }
    }

    /**
     * Each call removes the previous chart view and builds a new one from the logs stored for this
     * agent and sensor. The zoom and touch listeners therefore belong to the new view.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void refreshChart() {
        LinearLayout chartContainer = (LinearLayout) findViewById(R.id.activity_chart);
        chartContainer.removeAllViews();

        ArrayList<ActivityLog> records = ActivityDataStore.INSTANCE.getAlarmLogs(opuUid, sensorData.getSensorId());
        View chartView = this.createChart(records);

        GraphicalView chart = (GraphicalView) chartView;

        // After each ZoomEvent, the labels are rebuilt with an automatic step from the
        // renderer's current values.
        chart.addZoomListener(new ZoomListener() {
            @Override
            public void zoomApplied(ZoomEvent zoomEvent) {
                // Relabels from the zoomed range: applyTimeLabels passes step 0, so the step is
                // picked from the visible width.
                XYMultipleSeriesRenderer renderer = ((TimeSeriesChart) chart.getChart()).getRenderer();
                applyTimeLabels(renderer);
            }

            @Override
            public void zoomReset() {
            }
        }, true, true);

        chartContainer.addView(chartView);


        // Only a single tap makes the detector return true. If that tap hits a point, a popup with
        // the point's time is shown and the event is consumed. Every other touch returns false, so
        // the chart's own pan and zoom handling still runs.
        chartView.setOnTouchListener((v, event) -> {
            if (gestureDetector.onTouchEvent(event)) {
                if (v instanceof GraphicalView) {
                    SeriesSelection currentSeriesAndPoint = ((GraphicalView) v)
                            .getCurrentSeriesAndPoint();
                    if (currentSeriesAndPoint != null) {
                        // The x value of a time series point is epoch milliseconds stored as a
                        // double.
                        long ts = (long) currentSeriesAndPoint.getXValue();
                        String dts = DateUtils.formatMillisDateTime(String.valueOf(ts));
                        // Inside the lambda, this is the activity, which is the context the popup
                        // gets.
                        QuickActionPopup popup = new QuickActionPopup(this, 1);
                        popup.addItem(new QuickActionItem(0, dts, null));
                        popup.showAt(v);


                        return true;
                    }
                } else {
                    return false;
                }

            }
            return false;
        });

    }

    /**
     * Returns false only when the sensor extra is missing; a missing "OPU_UID" leaves opuUid null
     * without failing.
     */
    private boolean readIntentExtras() {
        Intent callingIntent = getIntent();
        this.opuUid = callingIntent.getStringExtra("OPU_UID");
        this.sensorData = (SensorInfo) callingIntent.getSerializableExtra("SENSORDATA");
        return sensorData != null;
    }

    /**
     * The logs button forwards the same two extras to OGActivityLogsActivity.
     */
    private void setupListeners() {
        View logsButton = this.findViewById(R.id.activity_logs);
        logsButton.setOnClickListener(v -> {

            Intent intent = new Intent(OGActivitySensorDetailActivity.this, OGActivityLogsActivity.class);
            intent.putExtra("OPU_UID", opuUid);
            intent.putExtra("SENSORDATA", sensorData);
            startActivity(intent);
        });

        this.gestureDetector = new GestureDetector(this, new ConsumeTapListener());
        chartColor = getResources().getColor(R.color.activity_chart);
    }


    /**
     * Besides the styling, it sets the first labels with a one-day step. Pan and zoom are bounded
     * to the same x/y box and allowed on the x axis only.
     */
    private void configureChart(XYMultipleSeriesRenderer renderer, long xMin, long xMax, long yMin, int yMax) {
        float textSize = getResources().getDimension(R.dimen.fontsize_10);

        float labelTextSize = getResources().getDimension(R.dimen.fontsize_20);
        renderer.setChartTitleTextSize(labelTextSize);


        renderer.setMargins(new int[]{0, 0, (int) getResources().getDimension(R.dimen.activity_chart_bottom), 0});

        // Alpha 0 makes the margin color fully transparent.
        renderer.setMarginsColor(Color.argb(0, 1, 1, 1));
        renderer.setApplyBackgroundColor(true);
        renderer.setBackgroundColor(0);
        renderer.setShowLegend(false);
        renderer.setAxesColor(chartColor);
        renderer.setLabelsColor(chartColor);
        renderer.setXLabelsColor(chartColor);
        renderer.setYLabelsColor(0, chartColor);
        renderer.setAxisTitleColor(chartColor);
        renderer.setYAxisMin((double) yMin);
        renderer.setYAxisMax((double) yMax);

        renderer.setLabelsTextSize(textSize);

        // Point size is half of the activity_point_size dimension.
        float labelLineWidth = getResources().getDimension(R.dimen.activity_point_size) / 2;
        renderer.setPointSize(labelLineWidth);

        renderer.setXAxisMin((double) xMin);
        renderer.setXAxisMax((double) xMax);


        // A step of 86,400,000 ms gives one label per day.
        applyTimeLabelsWithStep(renderer, 24 * 60 * 60 * 1000l);


        double[] panXY = {xMin, xMax, yMin, yMax};
        renderer.setPanLimits(panXY);
        renderer.setZoomLimits(panXY);

        renderer.setPanEnabled(true, false);
        renderer.setZoomEnabled(true, false);
    }

    /**
     * A step of 0 makes applyTimeLabelsWithStep choose the step from the current range.
     */
    private void applyTimeLabels(XYMultipleSeriesRenderer renderer) {
        applyTimeLabelsWithStep(renderer, 0L);
    }

    /**
     * Step example: a visible range of 5 h gives 1 h. A range of 12 h gives 43,200,000 / 3 = 4 h.
     * The full 280,800,000 ms range gives 93,600,000 (26 h), which is then capped to 24 h. Any
     * range of 7 h or more gives at least 2 h after flooring, so the step is always positive and
     * the loop ends.
     */
    private void applyTimeLabelsWithStep(XYMultipleSeriesRenderer renderer, long stepMillis) {
        double xRange = renderer.getXAxisMax() - renderer.getXAxisMin();

        // With no given step, use hourly labels for ranges under 7 hours, else about three labels
        if (stepMillis <= 0L) {
            if (xRange < 7L * 60 * 60 * 1000l) {
                stepMillis = 60L * 60 * 1000l;
            } else {
                stepMillis = floorToHour((long) (xRange / 3.0));
            }
        }
        if (stepMillis > 24L * 60 * 60 * 1000l) {
            stepMillis = 24L * 60 * 60 * 1000l;
        }
        // Ticks start at the hour at or after 3 hours before getInitialRange()[1] and walk backwards. They stop
        // before passing the hour at or after getInitialRange()[0].
        long tickTime = ceilToHour((long) renderer.getInitialRange()[1] - 3L * 60 * 60 * 1000l);
        long xMin = ceilToHour((long) renderer.getInitialRange()[0]);

        // Zero automatic x labels leaves only the text labels added below; clearing first keeps
        // earlier labels from piling up across zooms.
        renderer.setXLabels(0);
        renderer.clearXTextLabels();

        String format = "HH:mm'\n'MM'/'dd";
        // Labels run from the latest tick backwards; a tick equal to the rounded lower bound still
        // gets a label.
        while (tickTime >= xMin) {
            renderer.addXTextLabel(
                    tickTime,
                    new java.text.SimpleDateFormat(format, java.util.Locale
                            .getDefault()).format(new java.util.Date(tickTime)));
            tickTime -= stepMillis;
        }
    }

    /**
     * Example: 50,000,000 ms loses its 3,200,000 ms remainder and becomes 46,800,000 (13 h).
     */
    private long floorToHour(long value) {
        return roundDownTo(value, 60L * 60 * 1000l);
    }

    /**
     * Example: 7,300,000 has remainder 100,000 and becomes 10,800,000; an exact hour is returned
     * unchanged. Rounding is on epoch milliseconds, so the boundaries are whole UTC hours.
     */
    private long ceilToHour(long value) {
        long hour = 60L * 60 * 1000l;
        long remainder = value % hour;
        return remainder > 0L ? value + hour - remainder : value;
    }

    private long roundDownTo(long value, long unitMillis) {
        return value - value % unitMillis;
    }

    /**
     * Only onSingleTapUp returns true. The detector therefore reports true for a tap and false for
     * drags and pinches.
     */
    private class ConsumeTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent ev) {
            return true;
        }
    }
}
