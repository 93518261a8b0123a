// Stand-in for AChartEngine 1.2.0 (org.achartengine), which no registry serves: told after a drag moved the x range.
package org.achartengine.tools;

public interface PanListener {
    void panApplied();
}
