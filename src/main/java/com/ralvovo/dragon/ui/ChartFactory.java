package com.ralvovo.dragon.ui;

import android.content.Context;

import j.a.a_2;
import j.a.f.d_2;

public class ChartFactory {
    /**
     * Inputs are checked before building; a null pattern lets the chart pick a format from the
     * label span.
     */
    public static final a_2 createChart(Context context, d_2 dataset, j.a.g.d_2 renderer, String dateFormat) {
        checkDataset(dataset, renderer);
        TimeSeriesChart chart = new TimeSeriesChart(dataset, renderer);
        chart.setDatePattern(dateFormat);
        return new a_2(context, chart);
    }

    private static void checkDataset(d_2 dataset, j.a.g.d_2 renderer) {
        // Both must be non-null and the two counts compared here must match.
        if (dataset == null || renderer == null || dataset.b() != renderer.m()) {
            throw new IllegalArgumentException("Dataset and renderer should be not null and should have the same number of series");
        }
    }
}
