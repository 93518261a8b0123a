/*
 * Sensor record holding one structure-mode string; setStructureMode ignores null or empty input
 * and keeps the previous value.
 */
package com.ralvovo.dragon.device.item;

import com.ralvovo.model.SensorInfo;

@Deprecated
public class NestStringSensor extends SensorInfo {
    private String value2;

    public NestStringSensor() {

    }

    public String getStructureMode() {
        return value2;
    }

    public void setStructureMode(String value) {
        if (value != null && value.length() > 0) {
            value2 = value;
        }
    }
}
