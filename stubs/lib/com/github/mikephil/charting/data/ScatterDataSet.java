// Stand-in for MPAndroidChart (served by no registry here): entries drawn as separate shapes.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;

import java.util.List;

public class ScatterDataSet extends DataSet<Entry> implements IScatterDataSet {
    private ScatterChart.ScatterShape shape = ScatterChart.ScatterShape.SQUARE;
    private float shapeSize = 15f;
    private boolean drawHighlightIndicators = true;

    public ScatterDataSet(List<Entry> values, String label) {
        super(values, label);
    }

    public ScatterChart.ScatterShape getScatterShape() { return shape; }

    public void setScatterShape(ScatterChart.ScatterShape shape) { this.shape = shape; }

    public float getScatterShapeSize() { return shapeSize; }

    public void setScatterShapeSize(float size) { this.shapeSize = size; }

    public boolean isDrawHighlightIndicators() { return drawHighlightIndicators; }

    public void setDrawHighlightIndicators(boolean enabled) { this.drawHighlightIndicators = enabled; }
}
