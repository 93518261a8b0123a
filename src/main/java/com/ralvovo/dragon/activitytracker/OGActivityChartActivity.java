/*
 * Shows one sensor's activity as two switchable charts: a contact chart built through ChartUtils
 * on an achartengine view, and a motion scatter chart on an MPAndroidChart view. The activity is
 * the view side of ActivityTrackerPresenter. The two toggle buttons only set the presenter's mode.
 * The presenter then calls back onModeChanged to swap the visible layout, onActivityData to
 * rebuild the contact chart and onMotionActivityData to update the motion chart. The presenter is
 * registered only between onResume and onPause. The logs button opens the logs screen that matches
 * the current mode.
 */
package com.ralvovo.dragon.activitytracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;
import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.ui.TimeSeriesChart;
import com.ralvovo.dragon.ui.QuickActionItem;
import com.ralvovo.dragon.ui.QuickActionPopup;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.utils.DateUtils;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceManager;

import org.achartengine.GraphicalView;
import org.achartengine.model.SeriesSelection;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class OGActivityChartActivity extends BaseActivity implements ActivityTrackerView, View.OnClickListener
{

    private TextView contactChartButton;
    private TextView motionChartButton;
    private LinearLayout contactChartLayout;
    private RelativeLayout motionChartLayout;
    /**
     * Looked up in DeviceManager by the sensor uid taken from the intent; it can be null, which
     * setupActionBar allows for.
     */
    private SensorInfo sensorData;
    private String opuUid;
    /**
     * Created in setupButtons and read by the contact chart's touch listener, so it must exist
     * before the first touch reaches the chart.
     */
    private GestureDetector gestureDetector;
    private ScatterChart chart;
    private int accentColor;
    /**
     * Both bounds are fixed when the activity is constructed. The motion chart's x axis spans them
     * in epoch milliseconds, and they do not move while the screen stays open.
     */
    private long endTime = new Date().getTime();
    /**
     * Three days is 3*24*60*60*1000 = 259,200,000 ms, which fits in an int, so the int product
     * does not overflow before it is widened to long.
     */
    private long startTime = endTime - (3 * 24 * 60 * 60 * 1000);
    /**
     * Produces two-line axis labels, with hour and minute on top and month/day below.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm'\n'MM'/'dd", Locale.getDefault());
    private ActivityTrackerPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The order matters. The presenter must exist before readIntent asks it for the ids,
        // readIntent must run before setupActionBar reads sensorData for the title, and
        // setupButtons creates the gesture detector that the contact chart's touch handler uses.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chart);
        contactChartButton = (TextView) findViewById(R.id.contact_chart_button);
        contactChartButton.setOnClickListener(this);
        motionChartButton = (TextView) findViewById(R.id.motion_chart_button);
        motionChartButton.setOnClickListener(this);
        contactChartLayout = (LinearLayout) findViewById(R.id.contact_chart_layout);
        motionChartLayout = (RelativeLayout) findViewById(R.id.motion_chart_layout);
        chart = (ScatterChart) findViewById(R.id.motion_sensor_chart);
        accentColor = getResources().getColor(R.color.activity_chart);
        presenter = new ActivityTrackerPresenter(this);

        readIntent();

        setupActionBar();
        setupButtons();
        setupCharts();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Unregistering here means presenter callbacks stop while the screen is not in the
        // foreground.
        presenter.unregister();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The presenter registers first so that any data triggered by refresh() reaches this view.
        presenter.register();
        presenter.refresh();
    }

    /**
     * Returning true on a single tap-up makes gestureDetector.onTouchEvent report a tap. The
     * contact chart relies on that to tell a tap apart from drags and zooms.
     */
    private class SingleTapListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onSingleTapUp(MotionEvent event)
        {
            return true;
        }
    }

    private void setupActionBar()
    {
        ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
        // Falls back to an empty title when the sensor was not found.
        actionBar.setTitle(sensorData == null ? "" : sensorData.getDisplayName());
        actionBar.setOnActionBarListener(new ActionBar.OnActionBarListener()
        {
            @Override
            public void onActionBarItemClick(int position)
            {
                // Position -1 is the home button, and it closes this screen.
                if (position == -1)
                {
                    OGActivityChartActivity.this.finish();
                }
            }
        });
    }

    private void setupButtons()
    {
        findViewById(R.id.logs).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Mode 0 is the contact chart and any other mode is treated as motion. Both
                // screens get the same OPU_UID and SENSORDATA extras, and OGActivityLogsActivity
                // finishes at once if either one is missing.
                if(presenter.getMode() == 0) {
                    Intent i = new Intent(OGActivityChartActivity.this, OGActivityLogsActivity.class);
                    i.putExtra("OPU_UID", opuUid);
                    i.putExtra("SENSORDATA", sensorData);
                    OGActivityChartActivity.this.startActivity(i);
                }
                else {
                    Intent i = new Intent(OGActivityChartActivity.this, OGMotionSensorLogsActivity.class);
                    i.putExtra("OPU_UID", opuUid);
                    i.putExtra("SENSORDATA", sensorData);
                    OGActivityChartActivity.this.startActivity(i);
                }
            }
        });

        gestureDetector = new GestureDetector(this, new SingleTapListener());
        accentColor = getResources().getColor(R.color.activity_chart);
    }

    private void loadContactChart()
    {
        // The layout is cleared first, so calling this again on new data replaces the old chart
        // view instead of stacking a second one.
        LinearLayout contactChartLayout = (LinearLayout) findViewById(R.id.contact_chart_layout);
        contactChartLayout.removeAllViews();

        final GraphicalView chartView =  ChartUtils.createChartView(this, presenter.getActivities(), sensorData);
        chartView.addZoomListener(new ZoomListener() {
            @Override
            public void zoomReset() {

            }

            @Override
            public void zoomApplied(ZoomEvent sr) {
                // After every zoom, the time labels are rebuilt for the chart's new visible range.
                // A zoom reset leaves the labels as they were.
                ChartUtils.addTimeLabels(((TimeSeriesChart)chartView.getChart()).getRenderer());
            }
        }, true, true);
        contactChartLayout.addView(chartView);
        chartView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The handler consumes the event only when a tap lands on a data point. In every
                // other case it returns false, so the chart keeps its own pan and zoom handling.
                if (gestureDetector.onTouchEvent(motionEvent)) {
                    if(view instanceof GraphicalView) {
                        SeriesSelection seriesAndPoint = ((GraphicalView) view).getCurrentSeriesAndPoint();
                        if (seriesAndPoint != null) {
                            // The point's x value holds epoch milliseconds. It is truncated to a
                            // long and passed as a string to DateUtils, which formats it for
                            // display.
                            String textValue = String.valueOf((long)seriesAndPoint.getXValue());
                            String displayTime = DateUtils.formatMillisDateTime(textValue);
                            // Shows a one-entry popup anchored to the chart, holding the time of
                            // the tapped point.
                            final QuickActionPopup menu = new QuickActionPopup(OGActivityChartActivity.this, 1);
                            menu.addItem(new QuickActionItem(0, displayTime, null));
                            menu.showAt(view);
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    private void populateMotionData()
    {
        // The chart gets a single data set labelled Count. Its points are drawn as 8-unit circles
        // in the accent colour, with no value labels and no highlight lines.
        ArrayList<Entry> entries = new ArrayList<Entry>();
        ScatterDataSet dataSet = new ScatterDataSet(entries, "Count");
        dataSet.setScatterShape(ScatterChart.ScatterShape.CIRCLE);
        dataSet.setColor(accentColor);
        dataSet.setScatterShapeSize(8f);
        dataSet.setDrawValues(false);
        dataSet.setDrawHighlightIndicators(false);
        ArrayList<IScatterDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet);
        ScatterData data = new ScatterData(dataSets);

        // invalidate() forces a redraw so the new data replaces whatever the chart showed before.
        chart.setData(data);
        chart.invalidate();
    }

    private void readIntent()
    {
        // The presenter parses the intent. Here the activity only copies out the OPU id and
        // resolves the sensor uid to a SensorInfo through DeviceManager.
        presenter.loadFromIntent(getIntent());
        opuUid = presenter.getOpuId();
        sensorData = DeviceManager.getInstance().findSensor(presenter.getSensorUid());

    }

    @Override
    public Activity getActivity()
    {
        return this;
    }

    @Override
    public void onMotionActivityData()
    {
        // Chart updating for motion data is delegated to the presenter.
        presenter.updateChart();
    }

    public void setupCharts()
    {
        // The contact chart is built first and the motion chart is configured second.
        // configureChart installs its data set only after all axes are set.
        loadContactChart();
        configureChart(chart);
    }

    private void configureChart(ScatterChart chart)
    {
        // no logging, reset the chart, no description
        chart.setLogEnabled(false);
        // Clearing and resetting offsets first means that configuring an already used chart starts
        // from an empty state.
        chart.clear();
        chart.resetViewPortOffsets();
        chart.getDescription().setEnabled(false);
        // enable touch gestures
        chart.setTouchEnabled(true);

        // set the friction coefficient - e.g. after dragging has finished, how far chart continues to move
        chart.setDragDecelerationFrictionCoef(0.9f);

        // enable scaling and dragging
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);

        // no grid background
        chart.setDrawGridBackground(false);

        // enable highlighting of values when dragged over chart
        chart.setHighlightPerDragEnabled(true);

        // no legend
        Legend legend = chart.getLegend();
        legend.setEnabled(false);

        // scale x and y separately when pinching
        chart.setPinchZoom(false);

        // zoom horizontally only
        chart.setScaleXEnabled(true);
        chart.setScaleYEnabled(false);

        // set animation
        chart.animateX(2000);

        // configure x axis
        XAxis xAxis = chart.getXAxis();
        // The x axis is fixed to the three-day window with four labels. The formatter turns each
        // float axis value back into a long timestamp for TIME_FORMAT.
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularityEnabled(true);
        xAxis.setGranularity(1f);
        xAxis.setTextSize(11f);
        xAxis.setTextColor(accentColor);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(true);
        xAxis.setAxisLineWidth(1.5f);
        xAxis.setAxisMinimum(startTime);
        xAxis.setAxisMaximum(endTime);
        xAxis.setLabelCount(4);
        xAxis.setAxisLineColor(accentColor);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return TIME_FORMAT.format(new Date((long)value));
            }
        });

        // configure left axis
        YAxis yAxisLeft = chart.getAxisLeft();
        yAxisLeft.setEnabled(true);
        yAxisLeft.setDrawAxisLine(true);
        yAxisLeft.setAxisLineWidth(1.5f);
        yAxisLeft.setAxisLineColor(accentColor);
        yAxisLeft.setTextColor(accentColor);
        yAxisLeft.setDrawGridLines(true);
        yAxisLeft.setGridColor(accentColor);
        yAxisLeft.setGranularityEnabled(true);
        yAxisLeft.setGranularity(1f);
        // The y axis is fixed to 0–95 in whole steps with nine labels, so it does not rescale to
        // the data.
        yAxisLeft.setAxisMinimum(0);
        yAxisLeft.setAxisMaximum(95);
        yAxisLeft.setLabelCount(9);

        // no right axis
        YAxis yAxisRight = chart.getAxisRight();
        yAxisRight.setEnabled(false);

        populateMotionData();
    }

    /**
     * Starts this screen with the OPU_ID and SENSOR_UID extras, which readIntent hands to
     * presenter.loadFromIntent.
     */
    public static void start(Context context, String opuUid, String sensorUid)
    {
        Intent intent = new Intent(context, OGActivityChartActivity.class);
        intent.putExtra("OPU_ID", opuUid);
        intent.putExtra("SENSOR_UID", sensorUid);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // The click only changes the presenter's mode. The visible layout and button styles change
        // later, when the presenter calls onModeChanged.
        switch (v.getId())
        {
            case R.id.contact_chart_button:
                presenter.setMode(0);
                break;
            case R.id.motion_chart_button:
                presenter.setMode(1);
                break;
        }
    }

    @Override
    public void onModeChanged(int mode)
    {
        // Mode 0 shows the contact chart and mode 1 shows the motion chart, each with its button
        // drawn as selected. Any other value leaves the views unchanged.
        switch (mode)
        {
            case 0:
                contactChartLayout.setVisibility(View.VISIBLE);
                motionChartLayout.setVisibility(View.GONE);
                contactChartButton.setBackgroundResource(R.drawable.btn_left_corner_selected);
                contactChartButton.setTextColor(getResources().getColor(R.color.app_bg));
                motionChartButton.setBackgroundResource(R.drawable.btn_right_corner_unselected);
                motionChartButton.setTextColor(getResources().getColor(R.color.theme_color));
                break;
            case 1:
                contactChartLayout.setVisibility(View.GONE);
                motionChartLayout.setVisibility(View.VISIBLE);
                contactChartButton.setBackgroundResource(R.drawable.btn_left_coner_unselected);
                contactChartButton.setTextColor(getResources().getColor(R.color.theme_color));
                motionChartButton.setBackgroundResource(R.drawable.btn_right_corner_selected);
                motionChartButton.setTextColor(getResources().getColor(R.color.app_bg));
                break;
        }
    }

    @Override
    public View getChartView() {
        // Returns the motion scatter chart, not the contact chart view.
        return chart;
    }

    @Override
    public void onActivityData() {
        // The rebuild is posted to the UI thread because loadContactChart removes and adds views,
        // which Android allows only on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadContactChart();
            }
        });
    }
}
