/*
 * Carries one lock log record as three strings (event type, time and user code), read back through
 * getters; the log id and user id setters accept a value but store nothing.
 */
package com.ralvovo.dragon.lock.zwave;

public class LockLogEntry {
    private String eventType;
    private String time;
    private String userCode;

    public String getEventType() {
        return eventType;
    }

    public String getTime() {
        return time;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public void setLogId(String logId) {
    }

    public void setUserId(String userId) {
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
