package com.ralvovo.dragon.sensor;

/**
 * Plain holder for one sensor reading, with every field kept as a String exactly as given. Nothing
 * is parsed or checked, so any field may be null until its setter is called.
 */
public class SensorRecord {
    String  sensorId;
    String  sensorName;
    String  value;
    String  status;
    String  sensorType;
    String  unit;
    String  lastUpdate;

    public void setLastUpdate(String data) { lastUpdate = data; }
    public void setUnit(String data) { unit = data; }
    public void setSensorName(String data) { sensorName = data; }
    public void setSensorId(String data) { sensorId = data; }
    public void setValue(String data) { value = data; }
    public void setStatus(String data) { status = data; }
    public void setSensorType(String data) { sensorType = data; }
    public String getLastUpdate() { return lastUpdate; }
    public String getUnit() { return unit; }
    public String getSensorName() { return sensorName; }
    public String getSensorId() { return sensorId; }
    public String getValue() { return value; }
    public String getStatus() { return status; }
    public String getSensorType() { return sensorType; }

}
