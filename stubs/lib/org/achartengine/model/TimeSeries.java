// Stand-in for AChartEngine 1.2.0 (org.achartengine), which no registry serves: a series whose x values are times in ms.
package org.achartengine.model;

import java.util.Date;

public class TimeSeries extends XYSeries {
    public TimeSeries(String title) {
        super(title);
    }

    public void add(Date x, double y) {
        add((double) x.getTime(), y);
    }
}
