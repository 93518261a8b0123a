/*
 * Lists event kinds; fromOrdinal scans values() to map an ordinal back to its constant and returns
 * null outside 0 to 19, the twenty declared constants.
 */
package com.ralvovo.dragon.util;

public enum EventType {
    ACTION, APP, BROKEN, BUSY,BUTTON_DISABLE, BUTTON_ENABLE, CACULATE_KEYBOARD, CANCEL, RESTART,PENDING,DISCONNECT,
    ARM_CHANGED, KEEPALIVE,PEER_CONNECTED,PEER_DISCONNECTED,PEER_CREATE,NOTIFY_WATCH,NOTIFY_PHONE,NOTIFY_BOTH,CONNECT;


    public static EventType fromOrdinal(int ordinal) {
        for (EventType eventType : EventType.values()) {
            if (ordinal == eventType.ordinal()) {
                return eventType;
            }
        }
        return null;
    }
}
