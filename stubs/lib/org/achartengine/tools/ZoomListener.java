// Stand-in for AChartEngine 1.2.0 (org.achartengine), which no registry serves: told after a pinch changed the x range.
package org.achartengine.tools;

public interface ZoomListener {
    void zoomApplied(ZoomEvent e);

    void zoomReset();
}
