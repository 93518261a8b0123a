/*
 * Connects the activity tracker view to a SensorDataSource and keeps them in step with packets
 * from two observable sources. Callers call loadFromIntent() to give the data source its ids,
 * register() to start listening, refresh() or setMode() to load data, and unregister() to stop
 * listening. If no session is logged in, refresh() only sets a flag. A later SERVICE_POLICY packet
 * whose AGENT_UID matches the data source's uid clears that flag and runs the pending load. Once
 * loaded, updateChart() pushes log entries into the chart's first data set on the UI thread.
 */
package com.ralvovo.dragon.activitytracker;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.ralvovo.model.ActivityLog;
import com.ralvovo.model.ActivityLogEntry;

import app.control.ActivityDataStore;
import app.control.AppSession;
import app.control.DeviceManager;
import app.proto.packet.Packet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Observable;
import java.util.Observer;

/**
 * Binds the activity tracker view to SensorDataSource. It listens for packets from
 * ActivityDataStore and DeviceManager only between register() and unregister().
 */
public class ActivityTrackerPresenter implements Observer {

    private ActivityTrackerView view;
    private SensorDataSource tracker;
    /**
     * Chooses what applyMode() loads: 1 for details, 0 for summary. Any other value loads nothing.
     */
    private int mode;
    private Activity activity;
    /**
     * Set by refresh() when no session is logged in. update() consumes it so that one matching
     * SERVICE_POLICY packet runs applyMode() once.
     */
    private boolean waitingForPolicy = false;

    ActivityTrackerPresenter(ActivityTrackerView view) {
        this.view = view;
        this.activity = view.getActivity();
        this.tracker = new SensorDataSource();
        // Starts in summary mode, so the first refresh() loads the summary unless setMode() runs
        // first.
        this.mode = 0;
    }

    // Mode 1 loads the detailed recent data, mode 0 the summary.
    private void applyMode() {
        if (getMode() == 1) {
            showDetails();
        } else if (getMode() == 0) {
            showSummary();
        }
    }

    private void showSummary() {
        tracker.refreshData();
    }

    private ArrayList<ActivityLogEntry> getEntries() {
        return tracker.loadLogs();
    }

    private void showDetails() {
        tracker.fetchRecentData();
    }

    ArrayList<ActivityLog> getActivities() {
        return tracker.loadMotionRecords();
    }

    public String getOpuId() {
        return tracker.getUid();
    }

    public String getSensorUid() {
        return tracker.getSensorId();
    }

    /**
     * Loads data now when logged in. Otherwise the load waits until update() sees a matching
     * SERVICE_POLICY packet.
     */
    void refresh() {
        if (AppSession.isLoggedIn()) {
            applyMode();
        } else {
            setWaitingForPolicy(true);
        }
    }

    /**
     * Must pair with register(). Observers left attached keep receiving packets and keep this
     * presenter reachable from both sources.
     */
    public void unregister() {
        ActivityDataStore.INSTANCE.deleteObserver(this);
        DeviceManager.getInstance().deleteObserver(this);
    }

    public void register() {
        ActivityDataStore.INSTANCE.addObserver(this);
        DeviceManager.getInstance().addObserver(this);
    }

    /**
     * Orders chart points by x, the log entry's end time, so the scatter series runs left to
     * right.
     */
    private class EntryComparator implements Comparator<Entry> {
        @Override
        public int compare(Entry left, Entry right) {
            // The float difference is truncated to int. For example, 5.0 minus 3.0 gives 2, so
            // left sorts after right.
            return (int) (left.getX() - right.getX());
        }
    }

    /**
     * Builds one point per log entry, sorts them and replaces the values of the chart's first data
     * set. If getEntries() returns null, the data set is cleared to an empty list.
     */
    void updateChart() {
        ArrayList<Entry> entries = new ArrayList<>();
        ArrayList<ActivityLogEntry> logs = getEntries();
        if (logs != null) {
            for (ActivityLogEntry le : logs) {
                // x is the entry's end time and y its count.
                Entry e = new Entry(Long.valueOf(le.getEndTime()), le.getCount());
                entries.add(e);
            }
        }

        Collections.sort(entries, new EntryComparator());

        final ScatterChart chart = (ScatterChart) this.view.getChartView();

        // The chart must already hold data with at least one data set. If it has none, this
        // returns without changing anything.
        final ScatterData data = chart.getData();
        if (data == null) {
            Log.i("ActivityPresenter", "updateChart() data is null!!!!");
            return;
        } else {
            ScatterDataSet d = (ScatterDataSet) data.getDataSetByIndex(0);
            d.setValues(entries);

            // The data set is changed on the calling thread, but the view callback, the setData
            // call and the redraw are posted to the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reports the presenter's current mode.
                    view.onModeChanged(getMode());
                    chart.setData(data);
                    chart.invalidate();
                }
            });
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        Packet p = (Packet) data;
        String tag = "ActivityPresenter";
        String groupName = p.getGroupName();
        Log.i(tag, " update() gn:" + groupName);
        // Only a SERVICE_POLICY packet for this tracker's uid ends the wait started by refresh().
        // Policies for other uids are ignored.
        if (groupName.equals("SERVICE_POLICY")) {
            final String session = p.lookupValue("AGENT_UID");
            if (session.equals(tracker.getUid())) {
                if (waitingForPolicy) {
                    setWaitingForPolicy(false);
                    applyMode();
                }
            }
        } else if (groupName.equals("MOTION_ACTIVITY_DATA")) {
            // Motion and activity data packets are only forwarded to the view, which decides
            // whether to reload.
            view.onMotionActivityData();
        } else if (groupName.equals("ACTIVITY_DATA")) {
            view.onActivityData();
        }
    }

    /**
     * Loads the data for the new mode right away, even when no session is logged in, and then
     * tells the view.
     */
    void setMode(int mode) {
        this.mode = mode;

        applyMode();
        view.onModeChanged(mode);
    }

    int getMode() {
        return mode;
    }

    private void setWaitingForPolicy(boolean waitingForPolicy) {
        this.waitingForPolicy = waitingForPolicy;
    }

    /**
     * Extras that are absent arrive as null and are stored as null ids.
     */
    public void loadFromIntent(Intent intent) {
        String opuUid = intent.getStringExtra("OPU_ID");
        String sensorUid = intent.getStringExtra("SENSOR_UID");

        tracker.setUid(opuUid);
        tracker.setSensorId(sensorUid);
    }
}
