/*
 * Builds a GraphicalView around a TimeSeriesChart: the dataset and renderer are checked first,
 * then the date pattern is handed to the chart before the chart is wrapped in the view.
 */
package com.ralvovo.dragon.ui;

import android.content.Context;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {
    public static final GraphicalView createChart(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String dateFormat) {
        checkDataset(dataset, renderer);
        TimeSeriesChart chart = new TimeSeriesChart(dataset, renderer);
        chart.setDatePattern(dateFormat);
        return new GraphicalView(context, chart);
    }

    private static void checkDataset(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        // Fails fast with IllegalArgumentException when either is null or the counts differ, e.g.
        // a dataset of 2 series with 1 series renderer.
        if (dataset == null || renderer == null || dataset.getSeriesCount() != renderer.getSeriesRendererCount()) {
            throw new IllegalArgumentException("Dataset and renderer should be not null and should have the same number of series");
        }
    }
}
