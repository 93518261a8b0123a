// Stand-in for MPAndroidChart (served by no registry here).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    private final AxisDependency side;
    private boolean inverted = false;
    private boolean drawZeroLine = false;
    private boolean drawTopYLabelEntry = true;
    private float spaceTop = 10f;
    private float spaceBottom = 10f;

    public YAxis(AxisDependency side) {
        this.side = side;
    }

    public AxisDependency getAxisDependency() { return side; }

    public boolean isInverted() { return inverted; }

    public void setInverted(boolean enabled) { this.inverted = enabled; }

    public boolean isDrawZeroLineEnabled() { return drawZeroLine; }

    public void setDrawZeroLine(boolean enabled) { this.drawZeroLine = enabled; }

    public boolean isDrawTopYLabelEntryEnabled() { return drawTopYLabelEntry; }

    public void setDrawTopYLabelEntry(boolean enabled) { this.drawTopYLabelEntry = enabled; }

    /** Percent of the value range kept free above the highest value when the maximum is not set. */
    public float getSpaceTop() { return spaceTop; }

    public void setSpaceTop(float percent) { this.spaceTop = percent; }

    public float getSpaceBottom() { return spaceBottom; }

    public void setSpaceBottom(float percent) { this.spaceBottom = percent; }
}
