// Stand-in for AChartEngine 1.2.0 (org.achartengine), which no registry serves: series drawn as lines joining their
// points, with optional point marks.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.List;

public class LineChart extends XYChart {
    public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(dataset, renderer);
    }

    @Override
    public void drawSeries(Canvas canvas, Paint paint, List<Float> points, XYSeriesRenderer seriesRenderer,
            float yAxisValue, int seriesIndex, int startIndex) {
        paint.setColor(seriesRenderer.getColor());
        if (seriesRenderer.getLineWidth() > 0) {
            paint.setStrokeWidth(seriesRenderer.getLineWidth());
            for (int i = 2; i + 1 < points.size(); i += 2) {
                canvas.drawLine(points.get(i - 2), points.get(i - 1), points.get(i), points.get(i + 1), paint);
            }
        }
        if (seriesRenderer.getPointStyle() != null) {
            paint.setStyle(seriesRenderer.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setStrokeWidth(seriesRenderer.getPointStrokeWidth());
            for (int i = 0; i + 1 < points.size(); i += 2) {
                canvas.drawCircle(points.get(i), points.get(i + 1), mRenderer.getPointSize(), paint);
            }
            paint.setStyle(Paint.Style.FILL);
        }
        paint.setStrokeWidth(0);
    }

    @Override
    public int getLegendShapeWidth(int seriesIndex) {
        return 30;
    }
}
