/*
 * Shows one sensor's heart-rate and respiration charts, one at a time, with links to alert
 * settings and to each log. HeartRateChartPresenter holds the data and the current mode: 0 for
 * heart rate, 1 for respiration. Buttons change the mode, and the SensorChartView callbacks swap
 * the layouts and redraw into the chart that matches the mode. Observation runs between onResume
 * and onPause, and a reload button restarts it.
 */
package com.ralvovo.dragon.activitytracker;

import android.content.Intent;
import android.view.View;

import androidx.core.util.Pair;

import com.github.mikephil.charting.charts.LineChart;
import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.sensor2.HeartRateChartPresenter;
import com.ralvovo.dragon.chart.SensorChartView;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;

public class OGMurataChartsActivity extends BaseActivity implements SensorChartView {
    private LineChart heartRateChart, respirationChart;
    private HeartRateChartPresenter presenter;
    private View hrChartLayout, rrChartLayout;

    /**
     * The title comes from the presenter, so presenter.loadIntent must run first.
     */
    private void setupActionBar() {
        ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.setTitle(presenter.getSensorData().getDisplayName());
        actionBar.setOnActionBarListener(new ActionBar.OnActionBarListener() {
            @Override
            public void onActionBarItemClick(int position) {
                if (position == -1) {
                    finish();
                }
            }
        });
    }

    private void bindClickListeners() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hr_chart_button2 switches to mode 1 and rr_chart_button1 to mode 0. Both reload
                // buttons do the same thing.
                switch (v.getId()) {
                    case R.id.murata_send_alert_textview:
                        openAlertSettings();
                        break;
                    case R.id.murata_see_heart_rate_log_textview:
                        openLogs(0);
                        break;
                    case R.id.murata_see_respiration_rate_log_textview:
                        openLogs(1);
                        break;
                    case R.id.hr_chart_button2:
                        presenter.setMode(1);
                        break;
                    case R.id.rr_chart_button1:
                        presenter.setMode(0);
                        break;
                    case R.id.reload_hr_chart_button:
                    case R.id.reload_rr_chart_button:
                        // Stopping and then starting restarts observation without leaving the
                        // screen.
                        presenter.stopObserving();
                        presenter.startObserving();
                        break;
                }
            }
        };
        findViewById(R.id.murata_send_alert_textview).setOnClickListener(listener);
        findViewById(R.id.murata_see_heart_rate_log_textview).setOnClickListener(listener);
        findViewById(R.id.murata_see_respiration_rate_log_textview).setOnClickListener(listener);
        findViewById(R.id.hr_chart_button2).setOnClickListener(listener);
        findViewById(R.id.rr_chart_button1).setOnClickListener(listener);
        findViewById(R.id.reload_hr_chart_button).setOnClickListener(listener);
        findViewById(R.id.reload_rr_chart_button).setOnClickListener(listener);
    }

    /**
     * Uses the same OPU_UID and SENSORDATA extra keys that OGMotionSensorLogsActivity reads.
     */
    public void openAlertSettings() {
        Intent intent = new Intent(this, OGMurataAlertSettingActivity.class);
        intent.putExtra("OPU_UID", presenter.getOpuUid());
        intent.putExtra("SENSORDATA", presenter.getSensorData());
        startActivity(intent);
    }

    @Override
    public void setEntries(ArrayList<String> values, ArrayList<Pair<String, String>> rawValues) {
        LineChart chart = presenter.getMode() == 0 ? heartRateChart : respirationChart;
        presenter.drawChart(chart);
    }

    @Override
    public void reset() {

    }

    @Override
    public void setSelected(int id) {
        // Ids other than 0 and 1 change nothing.
        switch (id) {
            case 1:
                hrChartLayout.setVisibility(View.GONE);
                rrChartLayout.setVisibility(View.VISIBLE);
                presenter.drawChart(respirationChart);
                break;
            case 0:
                hrChartLayout.setVisibility(View.VISIBLE);
                rrChartLayout.setVisibility(View.GONE);
                presenter.drawChart(heartRateChart);
                break;
        }
    }

    @Override
    public LineChart getPrimaryChart() {
        return heartRateChart;
    }

    @Override
    public LineChart getSecondaryChart() {
        return respirationChart;
    }

    /**
     * The id is sent as the MODE extra; 0 and 1 are the same ids setSelected uses for heart rate
     * and respiration.
     */
    public void openLogs(int id) {
        Intent intent = new Intent(this, OGMurataLogsActivity.class);
        intent.putExtra("OPU_UID", presenter.getOpuUid());
        intent.putExtra("SENSORDATA", presenter.getSensorData());
        intent.putExtra("MODE", id);
        startActivity(intent);
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_murata_detailed_charts);
        tag = OGMurataChartsActivity.class.getSimpleName();
        // Views are looked up before the presenter is created, so any callback it makes can
        // already reach the charts and layouts.
        hrChartLayout = findViewById(R.id.murata_hr_chart_layout);
        rrChartLayout = findViewById(R.id.murata_rr_chart_layout);
        heartRateChart = (LineChart) findViewById(R.id.murata_chart_heart_rate);
        respirationChart = (LineChart) findViewById(R.id.murata_chart_respiration_rate);
        presenter = new HeartRateChartPresenter(this, this);
        presenter.loadIntent(getIntent());
        setupActionBar();
        bindClickListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.stopObserving();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.startObserving();
    }
}
