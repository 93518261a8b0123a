package com.ralvovo.model;

import java.io.Serializable;

/**
 * Stores only name, model and value. The deprecated setters accept their argument and drop it.
 */
public class SensorLocation implements Serializable{
	private String sensorName;
	private String sensorModel;
	private String sensorValue;

	public String getSensorValue() {
		return sensorValue;
	}

	public String getSensorName() {
		return sensorName;
	}

	public String getSensorModel() {
		return sensorModel;
	}

	public void setSensorValue(String sensorValue) {
		// Null or empty input becomes "-", so after any call the value is never null or empty. For
		// example, setSensorValue("") leaves getSensorValue() returning "-".
		if (sensorValue != null && !sensorValue.isEmpty()) { 
			this.sensorValue = sensorValue;
		}
		else {
			this.sensorValue = "-";
		}
	}

	public void setSensorName(String sensorName) {
		this.sensorName = sensorName;
	}

	public void setSensorModel(String sensorModel) {
		this.sensorModel = sensorModel;
	}

	/**
	 * 不使用
	 * @param PIR
	 */
	@Deprecated
	public void setPIR(String PIR) {
	}

	/**
	 * 不使用
	 * @param temperature
	 */
	@Deprecated
	public void setTemperature(String temperature) {
	}


	/**
	 * 不使用
	 * @param lightState
	 */
	@Deprecated
	public void setLightState(String lightState) {
	}
	

	/**
	 * 不使用
	 * @param chargeState
	 */
	@Deprecated
	public void setExternalPower(String chargeState) {
	}
	

	/**
	 * 不使用
	 * @param switchState
	 */
	@Deprecated
	public void setSwitchState(String switchState) {
	}
	

	/**
	 * 不使用
	 * @param smokeState
	 */
	@Deprecated
	public void setSmoke(String smokeState) {
	}
	

	/**
	 * 不使用
	 * @param herCompleteStatus
	 */
	@Deprecated
	public void setHerCompleteStatus(String herCompleteStatus) {
	}

	/**
	 * 不使用
	 * @param herReadyStatus
	 */
	@Deprecated
	public void setHerReadyStatus(String herReadyStatus) {
	}

	/**
	 * 不使用
	 * @param PIROneWays
	 */
	@Deprecated
	public void setPIROneWays(String PIROneWays) {
		
		
	}

	/**
	 * 不使用
	 * @param PIRRepeatedCount
	 */
	@Deprecated
	public void setPIRRepeatedCount(String PIRRepeatedCount) {
	}

	

	/**
	 * 不使用
	 * @param temperatureFormat
	 */
	@Deprecated
	public void setTemperatureFormat(String temperatureFormat) {
	}

	/**
	 * 不使用
	 * @param opuId
	 */
	@Deprecated
	public void setOpuId(String opuId) {
	}

	/**
	 * 不使用
	 * @param opuName
	 */
	@Deprecated
	public void setOpuName(String opuName) {
	}

	/**
	 * 不使用
	 * @param isNewDevice
	 */
	@Deprecated
	public void setIsNewDevice(String isNewDevice) {
	}

	/**
	 * 不使用
	 * @param selectedStatus
	 */
	@Deprecated
	public void setSelectedStatus(String selectedStatus) {
	}

	// LRG_LOCATION fields nothing reads; like the setters above they are accepted and dropped.
	public void setOpuUid(String opuUid) {
	}

	public void setSensorUid(String sensorUid) {
	}

	public void setAltitude(String altitude) {
	}

	public void setDistance(String distance) {
	}

	public void setCellId(String cellId) {
	}

	public void setLac(String lac) {
	}

	public void setMnc(String mnc) {
	}

	public void setMcc(String mcc) {
	}

	public void setBattery(String battery) {
	}

	public void setSignalStrength(String signalStrength) {
	}

	public void setAction(String action) {
	}

	public void setAlert(String alert) {
	}

	public void setGsmTime(String gsmTime) {
	}

	public void setV(String v) {
	}

	public void setSmsV(String smsV) {
	}
}
