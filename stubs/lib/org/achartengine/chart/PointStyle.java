// Stand-in for AChartEngine 1.2.0 (org.achartengine), which no registry serves: the point shapes the app uses.
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE
}
