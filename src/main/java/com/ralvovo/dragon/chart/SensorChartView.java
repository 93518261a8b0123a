/*
 * A sensor data view that also exposes primary and secondary line charts.
 */
package com.ralvovo.dragon.chart;

import com.github.mikephil.charting.charts.LineChart;

public interface SensorChartView extends SensorDataView
{
	LineChart getPrimaryChart();
	LineChart getSecondaryChart();
}
