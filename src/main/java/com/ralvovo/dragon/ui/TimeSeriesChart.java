/*
 * Draws a time chart with x labels aligned to local days and hours, a horizontal line across the
 * whole plot for each series, and no y labels. draw records the plot's left and right edges, which
 * drawSeries uses for that line before the default series drawing. getXLabels either builds a step
 * grid anchored at a local midnight or samples x values of the first series; drawXLabels then
 * writes text only at whole local hours, with a format from setDatePattern or one chosen by the
 * label span.
 */
package com.ralvovo.dragon.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.chart.TimeChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TimeSeriesChart extends TimeChart {
    /**
     * Local-midnight anchor for the rounded label grid; null until the first rounded getXLabels
     * call, then reused for every later range.
     */
    private Double dayStart;
    private String datePattern;
    /**
     * The default 3 is replaced by the renderer's point size in the constructor; only
     * getLegendShapeWidth reads it.
     */
    private float margin = 3.0f;
    private int plotLeft;
    private int plotRight;

    public TimeSeriesChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(dataset, renderer);
        this.margin = renderer.getPointSize();
    }

    @Override
    public int getLegendShapeWidth(int seriesCount) {
        // E.g. a point size of 4.5 gives a legend shape 14 pixels wide.
        return ((int) this.margin) + 10;
    }

    @Override
    public void drawSeries(Canvas canvas, Paint paint, List<Float> pointsList, XYSeriesRenderer seriesRenderer, float yAxisValue, int seriesIndex, int startIndex) {
        // The second entry of the point list is taken as the y of a line spanning the full plot
        // width; no line is drawn for series whose line width is 0.
        if (pointsList.size() > 0) {
            float currentYLocation = pointsList.get(1).floatValue();
            paint.setColor(seriesRenderer.getColor());
            if (seriesRenderer.getLineWidth() > 0.0f) {
                canvas.drawLine((float) this.plotLeft, currentYLocation, (float) this.plotRight, currentYLocation, paint);
            }
        }
        super.drawSeries(canvas, paint, pointsList, seriesRenderer, yAxisValue, seriesIndex, startIndex);
    }

    private DateFormat createDateFormat(double start, double end) {
        DateFormat format;
        // A custom pattern wins; SimpleDateFormat throws on an invalid pattern, which is caught so
        // the span-based choice below is used instead.
        if (this.datePattern != null) {
            try {
                format = new SimpleDateFormat(this.datePattern);
            } catch (Exception e) {
                format = null;
            }
            if (format != null) {
                return format;
            }
        }
        format = SimpleDateFormat.getDateInstance(2);
        // Span in milliseconds between first and last label: 2 days gives short date and time, 12
        // hours gives medium time, and exactly one day or 5 days and more gives medium date; 2 and
        // 3 are DateFormat.MEDIUM and SHORT.
        double diff = end - start;
        if (diff > 8.64E7d && diff < 4.32E8d) {
            return SimpleDateFormat.getDateTimeInstance(3, 3);
        }
        if (diff < 8.64E7d) {
            return SimpleDateFormat.getTimeInstance(2);
        }
        return format;
    }

    public void setDatePattern(String datePattern) {
        this.datePattern = datePattern;
    }

    @Override
    protected void drawXLabels(List<Double> xLabels, Double[] yLabels, Canvas canvas, Paint paint, int left, int top, int bottom,
            double xPixelsPerUnit, double minX, double maxX) {
        int length = xLabels.size();
        if (length > 0) {
            boolean showLabels = this.mRenderer.isShowLabels();
            boolean showGridLines = this.mRenderer.isShowGridX();
            DateFormat format = createDateFormat(xLabels.get(0).doubleValue(), xLabels.get(length - 1).doubleValue());
            for (int i = 0; i < length; i++) {
                long label = Math.round(xLabels.get(i).doubleValue());
                float xLabel = (float) (((double) left) + (((double) label) - minX) * xPixelsPerUnit);
                // Only labels on whole local hours get a tick and text
                if (showLabels && (label - new Date(label).getTimezoneOffset() * 60000L) % 3600000 == 0) {
                    paint.setColor(this.mRenderer.getXLabelsColor());
                    float f = (float) bottom;
                    // The tick runs one third of the text size below the plot bottom, and the text
                    // sits 4/3 of the text size plus the label padding below it.
                    canvas.drawLine(xLabel, f, xLabel, f + this.mRenderer.getLabelsTextSize() / 3.0f, paint);
                    drawText(canvas, format.format(new Date(label)), xLabel, f + this.mRenderer.getLabelsTextSize() * 4.0f / 3.0f + this.mRenderer.getXLabelsPadding(), paint, this.mRenderer.getXLabelsAngle());
                }
                // Grid lines are drawn at every label, including those whose text was skipped for
                // not falling on a whole hour.
                if (showGridLines) {
                    paint.setColor(this.mRenderer.getGridColor(0));
                    canvas.drawLine(xLabel, (float) bottom, xLabel, (float) top, paint);
                }
            }
        }
        drawXTextLabels(yLabels, canvas, paint, true, left, top, bottom, xPixelsPerUnit, minX, maxX);
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        int[] margins = this.mRenderer.getMargins();
        // Margins at index 1 and 3 serve as left and right insets; they are set before super.draw
        // because drawSeries reads them during drawing.
        this.plotLeft = x + margins[1];
        this.plotRight = (x + width) - margins[3];
        super.draw(canvas, x, y, width, height, paint);
    }

    @Override
    protected List<Double> getXLabels(double minX, double maxX, int xVLabels) {
        List<Double> labels = new ArrayList();
        if (this.mRenderer.isXRoundedLabels()) {
            Double timezoneOffset;
            // Align labels to the start of the next local day
            if (this.dayStart == null) {
                // getTimezoneOffset is in minutes and positive west of UTC; e.g. for UTC+1 it is
                // -60, so the next UTC midnight minus one hour gives the next local midnight.
                timezoneOffset = Double.valueOf((double) (new Date(Math.round(minX)).getTimezoneOffset() * 60000));
                this.dayStart = Double.valueOf(((minX - (minX % 8.64E7d)) + 8.64E7d) + timezoneOffset.doubleValue());
            }
            if (xVLabels > 25) {
                xVLabels = 25;
            }
            double labelsInc = (maxX - minX) / ((double) xVLabels);
            if (labelsInc <= 0.0d) {
                return labels;
            }
            // Step is whole hours below a day, otherwise doubled days
            double dayLabelsInc = 8.64E7d;
            // Below a day the step is one hour more than labelsInc rounded down to whole hours: 2
            // hours or 2.5 hours both give 3 hours. Above a day it doubles from one day, so 3 days
            // gives 4 days.
            if (labelsInc <= 8.64E7d) {
                while (labelsInc < dayLabelsInc - 3600000) {
                    dayLabelsInc -= 3600000.0d;
                }
            } else {
                while (labelsInc > dayLabelsInc) {
                    dayLabelsInc *= 2.0d;
                }
            }
            // firstLabelX is the first step on the dayStart grid at or after minX; the loop then adds at
            // most xVLabels + 1 labels below maxX.
            double firstLabelX = this.dayStart.doubleValue() - (Math.floor((this.dayStart.doubleValue() - minX) / dayLabelsInc) * dayLabelsInc);
            int labelCount = 0;
            for (double labelX = firstLabelX; labelX < maxX; labelX += dayLabelsInc) {
                int i = labelCount + 1;
                if (labelCount > xVLabels) {
                    break;
                }
                labels.add(Double.valueOf(labelX));
                labelCount = i;
            }
        } else if (this.mDataset.getSeriesCount() > 0) {
            // Use the x values of the first series that fall inside the range
            org.achartengine.model.XYSeries series = this.mDataset.getSeriesAt(0);
            int seriesLength = series.getItemCount();
            int xLabelsLength = 0;
            int firstIndex = -1;
            for (int i = 0; i < seriesLength; i++) {
                double realX = series.getX(i);
                if (minX <= realX && realX <= maxX) {
                    xLabelsLength++;
                    if (firstIndex < 0) {
                        firstIndex = i;
                    }
                }
            }
            // Few in-range points: all are used, assuming they are contiguous from firstIndex.
            // Otherwise indexes are sampled every sampleStep steps, up to xVLabels labels.
            if (xLabelsLength < xVLabels) {
                // With no in-range point firstIndex stays -1 and the count is 0, so nothing is
                // added.
                for (int i = firstIndex; i < firstIndex + xLabelsLength; i++) {
                    labels.add(Double.valueOf(series.getX(i)));
                }
            } else {
                // E.g. 100 in-range points for 10 labels gives a step of 10, reading indexes 0,
                // 10, 20 and so on; indexes count from 0, not firstIndex, and out-of-range points
                // are skipped without using up a label.
                float sampleStep = ((float) xLabelsLength) / xVLabels;
                int labelInc = 0;
                int i = 0;
                while (i < seriesLength && labelInc < xVLabels) {
                    double realX = series.getX(Math.round(((float) i) * sampleStep));
                    if (minX <= realX && realX <= maxX) {
                        labels.add(Double.valueOf(realX));
                        labelInc++;
                    }
                    i++;
                }
            }
        } else {
            labels = super.getXLabels(minX, maxX, xVLabels);
        }
        return labels;
    }

    /**
     * Empty override, so no y-axis labels are drawn.
     */
    @Override
    protected void drawYLabels(Map<Integer, List<Double>> allYLabels, Canvas canvas, Paint paint, int left, int top, int right, int bottom, double[] yPixelsPerUnit, double[] minY) {
    }
}
