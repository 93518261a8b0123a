/*
 * Records one sensor's alarm state at a date-time string and parses that string through DateUtils
 * only when asked. Records sort newest first.
 */
package com.ralvovo.model;

import com.ralvovo.utils.DateUtils;

import java.util.Date;

public class ActivityLog implements Comparable<ActivityLog> {
    private String sensorId;
    private String dateTime;
    private boolean alarmState;

    public ActivityLog(String sid, String dt, boolean state) {
        this.sensorId = sid;
        this.dateTime = dt;
        this.alarmState = state;
    }

    public Date getDate() {
        try {
            // A parse failure yields the epoch instead of an exception.
            return DateUtils.parseDateTimeToDate(this.dateTime);
        } catch (Exception ex) {
            return new Date(0);
        }
    }

    public String getDateTime() {
        return this.dateTime;
    }

    /**
     * Returns 0 on any parse failure, and parses the string again on every call, including each
     * compareTo.
     */
    public long getTimeMillis() {
        try {
            return DateUtils.parseDateTime(this.dateTime);
        } catch (Exception ex) {
        }
        return 0;
    }

    public String getSensorId() {
        return this.sensorId;
    }

    public boolean isAlarmState() {
        return this.alarmState;
    }

    @Override
    public String toString() {
        return "ActivityLog [sensorId = " + this.sensorId +
                ", dateTime = " + this.dateTime +
                ", alarmState = " + this.alarmState + "]";
    }

    // newest first
    @Override
    public int compareTo(ActivityLog another) {
        // The arguments are reversed to give descending order. An unparseable record counts as 0,
        // so it sorts after any record with a positive time.
        return Long.compare(another.getTimeMillis(), this.getTimeMillis());
    }

    // Callers' names for the time and the alarm state.

    public long getTimestamp() {
        return getTimeMillis();
    }

    public boolean isOpened() {
        return alarmState;
    }
}
