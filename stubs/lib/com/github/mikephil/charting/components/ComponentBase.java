// Stand-in for MPAndroidChart (served by no registry here): what every chart part (axis, legend, description) shares.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {
    private boolean enabled = true;
    private float textSize = 10f;
    private int textColor = Color.BLACK;

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    /** In dp. */
    public float getTextSize() { return textSize; }

    public void setTextSize(float size) { this.textSize = Math.max(6f, Math.min(24f, size)); }

    public int getTextColor() { return textColor; }

    public void setTextColor(int color) { this.textColor = color; }
}
