/*
 * Enumerates the keys shared between components for arm, automation, connection, videogram and
 * notification data. Constants declared without an argument carry an empty value. Those declared
 * with a string carry it as a path, bundle key or action name returned by getValue. fromName maps
 * a name back to its constant.
 */
package com.ralvovo.dragon.util;

public enum DataKey {
    ARM_BUTTON, ARM_BUTTON_ARMED, ARM_BUTTON_DISARMED, ARM_BUTTON_OFFLINE, ARM_BUTTON_SELECTED, ARM_BUTTON_STAY
    , ARM_STATUS, AUTO_BUTTON_OFFLINE,
    AUTO_DEVICE_CURTAIN, AUTO_DEVICE_DIMMER, AUTO_DEVICE_DOOR_LOCK, AUTO_DEVICE_DOOR_OPENER, AUTO_DEVICE_LIST, AUTO_DEVICE_SWITCH,
    AUTO_DEVICE_SWITCH_IPCAM, AUTO_DEVICE_UNKNOWN, AUTO_SENSOR_ID, AUTO_SENSOR_NAME, AUTO_SENSOR_ONLINE, AUTO_SENSOR_TYPE,
    AUTO_SENSOR_TYPENAME, AUTO_SENSOR_VALUE, AUTO_STATUS, GEM_BYE, GEM_BYE_CONNECT_TIMEOUT, GEM_BYE_CONNECTED_FAILED, GEM_BYE_DISCONNECTED,
    GEM_BYE_FINISHED, GEM_BYE_LOGIN_TIMEOUT, GEM_BYE_LOGINING, GEM_BYE_NODE_UNAVAILABLE,
    GEM_BYE_WEAR_UNAVAILABLE, GEM_BYEBACK, GEM_HELLO, GEM_HELLO_LOGINED, GEM_HELLOBACK, GEM_KEEPALIVE, GEM_OPU_ID,
    GEM_OPU_IS_VIRTUAL, GEM_OPU_NAME, GEM_OPU_ONLINE, GEM_OPULIST, GEM_PENDING, GEM_PING, GEM_RESET, GEM_RESTART, PEER_ID,
    VIDEOGRAM_BUTTON_OFFLINE, VIDEOGRAM_DEVICE_LIST, VIDEOGRAM_EVENT_DISPLAY, VIDEOGRAM_EVENT_ID, VIDEOGRAM_EVENT_IPCAM_ID,
    VIDEOGRAM_EVENT_IPCAM_NAME, VIDEOGRAM_EVENT_IPCAM_RECORDING, VIDEOGRAM_EVENT_MESSAGE, VIDEOGRAM_EVENT_SENSOR, VIDEOGRAM_EVENT_STATUS,
    VIDEOGRAM_EVENT_STATUS_DISMISS, VIDEOGRAM_EVENT_TIME, VIDEOGRAM_EVENT_VALUENAME, VIDEOGRAM_IS_SNAPSHOT, VIDEOGRAM_STATUS,
    NOTIFY_WATCH, NOTIFY_PHONE, NOTIFY_BOTH,NOTIFY_WATCH_PATH("/watch"), NOTIFY_PHONE_PATH("/both"), NOTIFY_BOTH_PATH("/phone")
    ,NOTIFY_ID("notification-id"), NOTIFY_TITLE("title"), NOTIFY_CONTENT("content"),NOTIFY_DISMISS ("com.example.android.wearable.synchronizednotifications.DISMISS"),
    NOTIFY_BUNDLE("extra_bundle"), VIDEOGRAM_USER_NAME
    ;

    /**
     * Empty for constants declared without an argument; otherwise the string given in the
     * declaration.
     */
    private String value;

    DataKey() {
        value = "";
    }

    DataKey(String string) {
        value = string;
    }

    /**
     * Linear scan over values() that ignores case, so "arm_status" and "ARM_STATUS" both give
     * ARM_STATUS; a null or unknown name gives null.
     */
    public static DataKey fromName(String name) {
        if (name != null) {
            for (DataKey key : DataKey.values()) {
                if (name.equalsIgnoreCase(key.name())) {
                    return key;
                }
            }
        }
        return null;
    }

    /**
     * Equals the ordinal, so it depends on declaration order: inserting or reordering constants
     * shifts the index of every later key.
     */
    public int index() {
        return DataKey.this.ordinal();
    }

    public String getValue() {
        return value;
    }
}
