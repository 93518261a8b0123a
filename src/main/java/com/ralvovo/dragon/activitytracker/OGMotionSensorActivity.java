/*
 * Plots each activity record's count against its end time on an MPAndroidChart scatter chart for
 * one sensor, over about the last three days. onCreate reads the extras and configures the chart;
 * configureChart ends by installing one empty data set. onStart registers the observers and
 * requests motion data. A MOTION_ACTIVITY_DATA packet makes updateChart read ActivityDataStore,
 * sort the entries by time and write them into data set 0. A SERVICE_POLICY packet for the same
 * agent UID reloads the sensor and sends the request again.
 */
package com.ralvovo.dragon.activitytracker;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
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
import com.ralvovo.model.ActivityLogEntry;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.wwalarmdragon.R;

import app.control.ActivityDataManager;
import app.control.ActivityDataStore;
import app.control.AppSession;
import app.control.DeviceManager;
import app.proto.packet.Packet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class OGMotionSensorActivity extends BaseActivity implements Observer {

    private String opuUid;

    /**
     * Read in onCreate before configureChart, which uses it for both axes and for the data set
     * color.
     */
    private int chartColor;

    private ScatterChart chart;
    private TextView endTimeView;
    private TextView totalCountView;

    private SensorInfo sensorData;

    /**
     * configureChart reads these once, in onCreate, as the X axis bounds. Later recomputations in
     * onStart and update only change the window that is requested.
     */
    private long endTime = new Date().getTime();
    private long startTime = endTime - 3 * 24 * 3600000l;
    /**
     * Static formatter shared by the axis labels: the time, then month/day on a second line.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm'\n'MM'/'dd", Locale.getDefault());
    /**
     * Replaced with the store's list on every updateChart call; it stays null when the store
     * returns null.
     */
    ArrayList<ActivityLogEntry> motionEvents = new ArrayList<ActivityLogEntry>();


    /**
     * Uses an empty title when no sensor extra was given; the listener finishes the activity only
     * when it reports position -1.
     */
    private void setupActionBar(){
        ActionBar actionBar = (ActionBar) this.findViewById(R.id.action_bar);
        actionBar.setTitle(sensorData==null? "":this.sensorData.getDisplayName());
        ActionBar.OnActionBarListener listener = new ActionBar.OnActionBarListener() {
            @Override
            public void onActionBarItemClick(int position) {
                if (position == -1) {

                    finish();

                }
            }
        };

        actionBar.setOnActionBarListener(listener);
    }


    /**
     * Needs totalCountView and endTimeView, so onCreate looks them up before calling this. The
     * link passes the same two extras to OGMotionSensorLogsActivity.
     */
    private void setupLogsLink(){
        this.findViewById(R.id.logs).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OGMotionSensorActivity.this,OGMotionSensorLogsActivity.class);
                intent.putExtra("OPU_UID", opuUid);
                intent.putExtra("SENSORDATA", sensorData);
                startActivity(intent);
            }
        });
        totalCountView.setVisibility(View.VISIBLE);
        endTimeView.setVisibility(View.VISIBLE);
    }


    /**
     * Starts the chart with one empty data set. updateChart fills data set 0 and returns early if
     * the chart has no data, so this must run after chart.clear().
     */
    private void setupDataSet(){
        List<Entry> entries = new ArrayList<Entry>();


        ScatterDataSet dataSet = new ScatterDataSet(entries, "Count");

        dataSet.setScatterShape(ScatterChart.ScatterShape.CIRCLE);
        dataSet.setColor(chartColor);


        dataSet.setScatterShapeSize(8f);
        dataSet.setDrawValues(false);
        dataSet.setDrawHighlightIndicators(false);



        List<IScatterDataSet> dataSets = new ArrayList<IScatterDataSet>();
        dataSets.add(dataSet);
        ScatterData scatterData = new ScatterData(dataSets);

        chart.setData(scatterData);
        chart.invalidate();

    }

    /**
     * Returns false when the sensor extra is missing.
     */
    private boolean readIntentExtras() {
        final Intent callingIntent = getIntent();
        this.opuUid = callingIntent.getStringExtra("OPU_UID");
        this.sensorData = (SensorInfo) callingIntent.getSerializableExtra("SENSORDATA");
        return sensorData != null;
    }


    /**
     * Orders entries by their x value, the record's end time.
     */
    private class TimeComparator implements Comparator<Entry> {
        @Override
        public int compare(Entry e1, Entry e2) {
            return (int) (e1.getX() - e2.getX());
        }
    }

    /**
     * Each record becomes an entry with x = end time and y = count. A null list gives no entries,
     * which empties the set. Entries are sorted ascending by x and written into data set 0 in
     * place. The chart refresh is posted to the UI thread.
     */
    private void updateChart(){
        List<Entry> entries = new ArrayList<>();
        motionEvents = ActivityDataStore.INSTANCE.getActivityRecords(sensorData.getSensorId());
        if (motionEvents != null){
            for(ActivityLogEntry entry: motionEvents) {
                entries.add(new Entry(Long.valueOf(entry.getEndTime()),entry.getCount()));
            }
        }
        Collections.sort(entries ,new TimeComparator());

        ScatterData data = chart.getData();
        // No data means setupDataSet has not run since the last clear, so there is no set to fill.
        if (data == null) {
            Log.i("OGMotionSensorActivity", "updateChart() data is null!!!!");
            return;
        }

        ScatterDataSet dataSet = (ScatterDataSet)data.getDataSetByIndex(0);
        dataSet.setValues(entries);


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                totalCountView.setVisibility(View.VISIBLE);
                endTimeView.setVisibility(View.VISIBLE);
                chart.setData(data);
                chart.invalidate();

            }
        });

    }


    /**
     * Order matters: the extras come first for the title, the text views before setupLogsLink, and
     * chartColor before configureChart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.motion_sensor_chart_detail);

        readIntentExtras();
        chart = (ScatterChart) findViewById(R.id.motion_sensor_chart);
        totalCountView = (TextView) findViewById(R.id.total_count);
        endTimeView = (TextView) findViewById(R.id.end_time);
        chartColor = getResources().getColor(R.color.activity_chart);
        setupActionBar();
        setupLogsLink();
        configureChart(chart);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * The observers are registered before the request is sent. When not logged in, only isResumed
     * is set.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityDataStore.INSTANCE.addObserver(this);
        DeviceManager.getInstance().addObserver(this);
        if (AppSession.isLoggedIn()) {
            endTime = new Date().getTime();
            startTime = endTime - 3 * 24 * 3600000l;

            ActivityDataManager.getInstance().sendMotionActivityData(opuUid, sensorData.getSensorId(),startTime,endTime);

        } else {

            isResumed = true;
        }
    }

    /**
     * Removes the observers added in onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        ActivityDataStore.INSTANCE.deleteObserver(this);
        DeviceManager.getInstance().deleteObserver(this);

    }

    /**
     * A SERVICE_POLICY packet whose AGENT_UID matches opuUid reloads the sensor, recomputes the
     * window and requests again on the calling thread. A MOTION_ACTIVITY_DATA packet refreshes the
     * chart. Other groups are only logged.
     */
    @Override
    public void update(Observable observable, Object data) {
        Packet packet = (Packet) data;

        String groupName = packet.getGroupName();
        Log.i("OGMotionSensorActivity"," update() gn:"+groupName);
        if (groupName.equals("SERVICE_POLICY")){
            if (packet.lookupValue("AGENT_UID").equals(this.opuUid)) {

                isResumed = false;
                sensorData = DeviceManager.getInstance().findSensor(sensorData.getSensorId());

                endTime = new Date().getTime();
                startTime = endTime - 3 * 24 * 3600000l;

                ActivityDataManager.getInstance().sendMotionActivityData(opuUid, sensorData.getSensorId(), startTime, endTime);
            }
        }else if (groupName.equals("MOTION_ACTIVITY_DATA")){
            updateChart();
        }
    }

    private void configureChart(ScatterChart chart){
       chart.setLogEnabled(false);
       // clear() removes any data, so setupDataSet is called at the end to give updateChart a
       // data set to fill.
       chart.clear();
        chart.resetViewPortOffsets();
        chart.getDescription().setEnabled(false);

        // enable touch gestures
        chart.setTouchEnabled(true);

        // enable scaling and dragging
        chart.setDragDecelerationFrictionCoef(0.9f);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setDrawGridBackground(false);
        chart.setHighlightPerDragEnabled(true);

        Legend l = chart.getLegend();
        l.setEnabled(false);




        // Scaling is allowed on X only; pinch zoom is off, so each axis scales on its own.
        chart.setPinchZoom(false);
        chart.setScaleXEnabled(true);
        chart.setScaleYEnabled(false);

        chart.animateX(2000);


        // The X values are epoch milliseconds, so granularity 1 allows steps down to a single
        // millisecond; about four labels are requested.
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularityEnabled(true);
        xAxis.setGranularity(1f);
        xAxis.setTextSize(11);

        xAxis.setTextColor(chartColor);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(true);
        xAxis.setAxisLineWidth(1.5f);
        xAxis.setAxisMinimum(startTime);
        xAxis.setAxisMaximum(endTime);
        xAxis.setLabelCount(4);
        xAxis.setAxisLineColor(chartColor);


        // Turns a float x value back into a Date to print it with timeFormat.
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return timeFormat.format(new Date((long) value));
            }
        });

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setEnabled(true);
        leftAxis.setDrawAxisLine(true);
        leftAxis.setAxisLineWidth(1.5f);
        leftAxis.setAxisLineColor(chartColor);
        leftAxis.setTextColor(chartColor);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGridColor(chartColor);
        leftAxis.setGranularityEnabled(true);
        leftAxis.setGranularity(1f);
        // The Y axis is fixed at 0–95 with about nine labels, and granularity 1 keeps the counts
        // on whole steps.
        leftAxis.setAxisMinimum(0f);

        leftAxis.setAxisMaximum(95f);
        leftAxis.setLabelCount(9);
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);


        // Runs last because clear() at the top removed any earlier data.
        setupDataSet();


    }



}
