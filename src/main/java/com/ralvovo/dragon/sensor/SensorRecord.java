/*
 * Plain holder for one sensor's readings and its firmware and bed-sensor parameters, all kept as
 * unparsed strings. Setters store the given string as is and getters return it, so any field that
 * was never set reads as null.
 */
package com.ralvovo.dragon.sensor;

public class SensorRecord {
    /**
     * Fields are package-private, so classes in this package can read or write them without the
     * accessors.
     */
    String  sensorId;
    String  sensorName;
    String  value;
    String  status;
    String  sensorType;
    String  unit;
    String  lastUpdate;
    // Firmware and bed-sensor parameters (SENSORDATAPARAM): one field each, set under either name.
    String  firmwareVersion;
    String  fileSystemVersion;
    String  wlanVersion;
    String  bcgVersion;
    String  mode;
    String  pars;
    String  dir;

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

    public void setFirmwareVersion(String data) { firmwareVersion = data; }
    /**
     * setFirmwareVersion and setBsnFirmwareVersion are interchangeable; whichever ran last decides
     * what getBsnFirmwareVersion returns.
     */
    public void setBsnFirmwareVersion(String data) { firmwareVersion = data; }
    public String getBsnFirmwareVersion() { return firmwareVersion; }
    public void setFsVersion(String data) { fileSystemVersion = data; }
    public void setFileSystemVersion(String data) { fileSystemVersion = data; }
    public String getFileSystemVersion() { return fileSystemVersion; }
    public void setWlanVersion(String data) { wlanVersion = data; }
    public void setWlanFirmwareVersion(String data) { wlanVersion = data; }
    public String getWlanFirmwareVersion() { return wlanVersion; }
    /**
     * setVersion writes bcgVersion, which is read back only through getBcgVersion.
     */
    public void setVersion(String data) { bcgVersion = data; }
    public void setBcgVersion(String data) { bcgVersion = data; }
    public String getBcgVersion() { return bcgVersion; }
    public void setMode(String data) { mode = data; }
    public void setRunningMode(String data) { mode = data; }
    public String getRunningMode() { return mode; }
    /**
     * The short setter names setParams, setDir and setMode write the same fields that
     * getCalibrationParameters, getMeasurementDirection and getRunningMode read.
     */
    public void setParams(String data) { pars = data; }
    public void setCalibrationParameters(String data) { pars = data; }
    public String getCalibrationParameters() { return pars; }
    public void setDir(String data) { dir = data; }
    public void setMeasurementDirection(String data) { dir = data; }
    public String getMeasurementDirection() { return dir; }

}
