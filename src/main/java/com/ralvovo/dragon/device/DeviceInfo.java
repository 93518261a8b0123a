package com.ralvovo.dragon.device;

/**
 * Per-device accessors; the device name is the only settable field.
 */
public interface DeviceInfo {

    String getDeviceName();
    
    void setDeviceName(String deviceName);

    String getDeviceId();
    
	String getMacAddress();
    
    String getModel();

    int getStatusCode();
    
    int getSignalLevel();
    
    int getRecordingMode();

    String getFirmwareVersion();

    void reset();
}
