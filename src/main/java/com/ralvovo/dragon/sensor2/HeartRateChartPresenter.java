/*
 * Draws heart rate history on two line charts, reusing SensorHistoryPresenter's sample requests
 * and parsing. The constructor switches the parent into batch mode with a small point count;
 * startObserving lets the parent request samples and then restyles both charts; drawChart turns
 * the parent's timeLabels plus either hrvPairs or svPairs into a left and a right line. mode picks
 * the pair list and axis ranges: 0 for heart rate with heart rate variability, 1 for respiration
 * rate with stroke volume. X positions are indices in reversed timeLabels order, and the axis
 * formatter maps each index back to its timestamp.
 */
package com.ralvovo.dragon.sensor2;

import android.app.Activity;
import android.graphics.Color;

import androidx.core.util.Pair;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.ralvovo.dragon.chart.SensorChartView;
import com.ralvovo.wwalarmdragon.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Presenter subclass for presenting heart rate sensor data
 */
public final class HeartRateChartPresenter extends SensorHistoryPresenter {
    /**
     * Shared by the axis formatter of every chart; prints the time and then month/day in the
     * device locale.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss MM/dd", Locale.getDefault());
    /**
     * Same object as the view passed to the parent, kept with its chart type so both charts can be
     * reached.
     */
    private SensorChartView chartView;

    public HeartRateChartPresenter(Activity activity, SensorChartView chartView) {
        super(activity, chartView);

        this.chartView = chartView;
        // batchMode makes the parent's requestSamples call saveSample instead of uploadSample, and
        // maxPoints 3 is the point count sent.
        batchMode = true;
        maxPoints = 3;
    }

    /**
     * Applies the look, axes and gestures of the chart
     */
    private void styleChart(LineChart lineChart) {
        // clear drops the chart's data, so the next drawChart builds fresh data sets instead of
        // reusing old ones.
        lineChart.clear();

        // reset things from last use
        lineChart.resetViewPortOffsets();

        lineChart.getDescription().setEnabled(false);

        // enable touch gestures
        lineChart.setTouchEnabled(true);

        lineChart.setDragDecelerationFrictionCoef(0.9f);

        // enable scaling and dragging
        lineChart.setDragEnabled(true);
        lineChart.setScaleEnabled(true);
        lineChart.setDrawGridBackground(false);
        lineChart.setHighlightPerDragEnabled(true);

        // if disabled, scaling can be done on x- and y-axis separately
        lineChart.setPinchZoom(true);

        lineChart.animateX(2000);

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularityEnabled(true);
        // Granularity 1 keeps x labels on whole indices, matching the integer positions that
        // drawChart uses.
        xAxis.setGranularity(1f);
        xAxis.setTextSize(11f);
        xAxis.setTextColor(Color.GRAY);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setLabelCount(3);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The cast truncates the axis value to an index, and an index outside timeLabels
                // gives an empty label; stored strings are parsed as epoch milliseconds. Example:
                // with three labels, x 0 shows timeLabels[2] and x 2 shows timeLabels[0].
                int offset = (int) value;
                if (offset >= 0 && timeLabels.size() > offset) {
                    long reverseOffset = Long.parseLong(timeLabels.get(timeLabels.size() - 1 - offset));
                    return timeFormat.format(new Date(reverseOffset));
                } else return "";
            }
        });

        YAxis leftAxis = lineChart.getAxisLeft();
        leftAxis.setTextColor(Color.RED);
        leftAxis.setDrawGridLines(true);
        leftAxis.setDrawZeroLine(false);
        leftAxis.setGranularityEnabled(true);
        leftAxis.setGranularity(1f);

        YAxis rightAxis = lineChart.getAxisRight();
        rightAxis.setTextColor(Color.GRAY);
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawZeroLine(false);
        rightAxis.setGranularityEnabled(true);
        rightAxis.setGranularity(1f);
    }

    public void setMode(int mode) {
        this.mode = mode;
        // Only updates the field and the view's selection; the chart is not redrawn until
        // drawChart runs again.
        chartView.setSelected(mode);
    }

    @Override
    public void startObserving() {
        super.startObserving();
        // Styling runs after the parent has requested samples, and styleChart clears both charts.
        styleChart(chartView.getPrimaryChart());
        styleChart(chartView.getSecondaryChart());
    }

    public int getMode() {
        return mode;
    }

    public void drawChart(LineChart chart) {
        // Nothing is drawn until all three lists hold data.
        if (timeLabels.isEmpty() || hrvPairs.isEmpty() || svPairs.isEmpty())
            return;

        ArrayList<Pair<String, String>> pairs = new ArrayList<>();
        AxisBase leftAxis = chart.getAxisLeft();
        AxisBase rightAxis = chart.getAxisRight();

        String left = "";
        String right = "";

        switch (mode) {
            case 0:
                pairs = hrvPairs;

                // Each mode sets fixed axis ranges, so values outside them fall beyond the visible
                // area.
                leftAxis.setAxisMinimum(20f);
                leftAxis.setAxisMaximum(160f);

                rightAxis.setAxisMinimum(20f);
                rightAxis.setAxisMaximum(160f);

                left = activity.getString(R.string.heart_rate_minute_);
                right = activity.getString(R.string.heart_rate_variability_millisecond_);
                break;
            case 1:
                pairs = svPairs;

                leftAxis.setAxisMinimum(5f);
                leftAxis.setAxisMaximum(40f);

                rightAxis.setAxisMinimum(20f);
                rightAxis.setAxisMaximum(160f);

                left = activity.getString(R.string.respiration_rate_minute_);
                right = activity.getString(R.string.stroke_volume_a_u_);
                break;
        }

        final ArrayList<Entry> leftValues = new ArrayList<>();
        final ArrayList<Entry> rightValues = new ArrayList<>();

        // Walks timeLabels from last to first so the last label gets x 0; pairs is indexed with
        // the same i, so it must hold at least as many entries as timeLabels. Example: three
        // labels give i 2, 1, 0 and x 0, 1, 2.
        for (int i = timeLabels.size() - 1; i >= 0; i--) {
            int revIndex = timeLabels.size() - 1 - i;
            Pair<String, String> pair = pairs.get(i);

            // Pair values must be integer strings, otherwise parseInt throws.
            leftValues.add(new Entry(revIndex, Integer.parseInt(pair.first)));
            rightValues.add(new Entry(revIndex, Integer.parseInt(pair.second)));
        }

        // Existing data sets are reused by position, left at index 0 and right at index 1 as built
        // in the else branch; notifyDataChanged recomputes the data bounds after setValues.
        if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
            LineDataSet leftSet = (LineDataSet) chart.getData().getDataSetByIndex(0);
            LineDataSet rightSet = (LineDataSet) chart.getData().getDataSetByIndex(1);
            leftSet.setValues(leftValues);
            rightSet.setValues(rightValues);

            chart.getData().notifyDataChanged();
        } else {
            // left and right become the legend labels, which are set only when the data sets are
            // first created.
            LineDataSet leftSet = new LineDataSet(leftValues, left);
            leftSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            leftSet.setColor(Color.RED);
            leftSet.setLineWidth(2f);
            leftSet.setFillAlpha(65);
            leftSet.setFillColor(Color.RED);
            leftSet.setHighLightColor(Color.rgb(244, 117, 117));
            leftSet.setDrawCircles(false);
            leftSet.setDrawValues(false);

            LineDataSet rightSet = new LineDataSet(rightValues, right);
            rightSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
            rightSet.setColor(Color.GRAY);
            rightSet.setLineWidth(2f);
            rightSet.setFillAlpha(65);
            rightSet.setFillColor(Color.GRAY);
            rightSet.setHighLightColor(Color.rgb(244, 117, 117));
            rightSet.setDrawCircles(false);
            rightSet.setDrawValues(false);

            // create a data object with the data sets
            LineData data = new LineData(leftSet, rightSet);
            data.setValueTextColor(Color.GRAY);
            data.setValueTextSize(10f);

            chart.setData(data);
        }

        Legend l = chart.getLegend();
        l.setForm(Legend.LegendForm.LINE);
        l.setTextSize(11f);
        l.setTextColor(Color.GRAY);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);

        // At most 30 x units show at once, and the view scrolls to the highest index, which holds
        // the first entry of timeLabels.
        chart.setVisibleXRangeMaximum(30);
        chart.moveViewToX(timeLabels.size() - 1);
        chart.animateX(2000);
    }
}
