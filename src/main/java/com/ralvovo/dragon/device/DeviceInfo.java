package com.ralvovo.dragon.device;

/**
 * Per-device accessors; the device name is the only settable field.
 */
public interface DeviceInfo {

    String getDeviceName();
    
    void setDeviceName(String deviceName);

    // Not getDeviceId(): Context.getDeviceId() (API 34) returns int.
    String getDeviceTypeId();
    
	String getMacAddress();
    
    String getModel();

    int getStatusCode();
    
    int getSignalLevel();
    
    int getRecordingMode();

    String getFirmwareVersion();

    void onRemoveDevice();

    int getPosition();
}
