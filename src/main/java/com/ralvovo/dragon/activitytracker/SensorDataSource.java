/*
 * Holds the uid and sensor id used to request activity data from ActivityDataManager and to read
 * the results back from ActivityDataStore. Both setters must be called before the request methods
 * do anything.
 */
package com.ralvovo.dragon.activitytracker;

import com.ralvovo.model.ActivityLog;
import com.ralvovo.model.ActivityLogEntry;

import app.control.ActivityDataManager;
import app.control.ActivityDataStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SensorDataSource {

    private String uid;
    private String sensorId;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setSensorId(String sensorId) {
        this.sensorId = sensorId;
    }

    ArrayList<ActivityLogEntry> loadLogs() {
        return ActivityDataStore.INSTANCE.getActivityRecords(sensorId);
    }

    /**
     * Requests the last three days, ending now. Does nothing until both ids are set.
     */
    void fetchRecentData() {
        if (uid == null || sensorId == null) {
            return;
        }
        long maxDateInMS = new Date().getTime();
        long minDateInMS = maxDateInMS - TimeUnit.DAYS.toMillis(3);

        ActivityDataManager.getInstance().sendMotionActivityData(uid, sensorId, minDateInMS, maxDateInMS);
    }

    public String getUid() {
        return uid;
    }

    public String getSensorId() {
        return sensorId;
    }


    void refreshData() {
        if (uid == null || sensorId == null) {
            return;
        }
        // Clears the store's alarm logs before sending the request for the same three-day window.
        ActivityDataStore.INSTANCE.clearAlarmLogs();
        long maxDateInMS = new Date().getTime();
        long minDateInMS = maxDateInMS - TimeUnit.DAYS.toMillis(3);

        ActivityDataManager.getInstance().sendActivityData(uid, sensorId, minDateInMS, maxDateInMS);
    }

    /**
     * Reads the store's alarm logs for this uid and sensor id; either one may be null if its
     * setter was never called.
     */
    ArrayList<ActivityLog> loadMotionRecords() {
        return ActivityDataStore.INSTANCE.getAlarmLogs(uid, sensorId);
    }
}
