// Stand-in for MPAndroidChart (served by no registry here): candle and line data drawn in one chart (candles first).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

public class CombinedData extends ChartData<IDataSet<? extends Entry>> {
    private LineData lineData;
    private CandleData candleData;

    public CombinedData() {
        super();
    }

    public void setData(LineData data) {
        lineData = data;
        rebuild();
    }

    public void setData(CandleData data) {
        candleData = data;
        rebuild();
    }

    public LineData getLineData() { return lineData; }

    public CandleData getCandleData() { return candleData; }

    private void rebuild() {
        dataSets.clear();
        if (candleData != null) dataSets.addAll(candleData.getDataSets());
        if (lineData != null) dataSets.addAll(lineData.getDataSets());
    }
}
