package com.ralvovo.dragon.device;

/**
 * Per-device accessors; the line state is the only settable field.
 */
public interface DeviceInfo {

    String getOpuId();
    
    void setLineState(String lineState);

    // Not getDeviceId(): Context.getDeviceId() (API 34) returns int.
    String getDeviceTypeId();
    
	String getDeviceUid();
    
    String getLineState();

    int getSoundSensitivity();
    
    int getMotionSensitivity();
    
    int getRecordingMode();

    String getDeviceName();

    void onRemoveDevice();

    int getPosition();
}
