/*
 * Callback contract the presenter uses to reach its screen, chart and data-arrival notifications.
 */
package com.ralvovo.dragon.activitytracker;

import android.app.Activity;
import android.view.View;

public interface ActivityTrackerView {

    Activity getActivity();
    void onModeChanged(int mode);
    void onMotionActivityData();
    void onActivityData();

    View getChartView();
}
