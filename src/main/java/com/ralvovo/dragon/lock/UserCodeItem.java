/*
 * Holds one lock code entry built from a lock's code list, exposed through getters only, with no
 * setters. The two constructors fill different fields: one sets a schedule id and name, and the
 * other sets the code itself. Whatever a constructor does not set stays null.
 */
package com.ralvovo.dragon.lock;

public class UserCodeItem {

    private String deviceUid;
    /**
     * Code type as parsed from the list: the list screen treats 0 as a user code and other values
     * as guest codes.
     */
    private int type;
    private String name;
    private String code;
    private String lockCodeId;
    private String scheduleId;
    private String scheduleName;

    /**
     * Used for non-door locks; code stays null.
     */
    public UserCodeItem(String deviceUid, int type, String name, String lockCodeId, String scheduleId, String scheduleName) {
        this.deviceUid = deviceUid;
        this.type = type;
        this.name = name;
        this.lockCodeId = lockCodeId;
        this.scheduleId = scheduleId;
        this.scheduleName = scheduleName;
    }

    /**
     * Used for door locks; scheduleId and scheduleName stay null.
     */
    public UserCodeItem(String deviceUid, int type, String name, String lockCodeId, String code) {
        this.deviceUid = deviceUid;
        this.type = type;
        this.name = name;
        this.lockCodeId = lockCodeId;
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String getLockCodeId() {
        return lockCodeId;
    }

    public String getName() {
        return name;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public String getScheduleName() {
        return scheduleName;
    }

    public String getDeviceUid() {
        return deviceUid;
    }

    public int getType() {
        return type;
    }
}
