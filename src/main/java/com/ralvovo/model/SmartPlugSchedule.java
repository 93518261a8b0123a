/*
 * Serializable schedule for one OPU and sensor: a repeat pattern, a status and a list of
 * ScheduleElement entries. The list starts empty, and setSchedules or setElements replace it with
 * the caller's own list. The alias methods write the same fields as the plain setters.
 */
package com.ralvovo.model;

import java.io.Serializable;
import java.util.ArrayList;

public class SmartPlugSchedule implements Serializable {
	/**
	 * Protected, so subclasses read and write these ids directly.
	 */
	protected String opuId;
	protected String sensor;
	
	private String repeat = "1111111";
	private String status = "0";
	private ArrayList<ScheduleElement> schedules = new ArrayList<ScheduleElement>();
	
	@Override
	public String toString() {
		// Uses the list's own toString, so each ScheduleElement prints through its toString.
		return "SmartPlugSchedule:" + "\nOPU:" + opuId + "\nSensor:" + sensor + "\nRepeat:" + repeat + 
		                              "\nStatus:" + status + "\nSchedules:" + schedules.toString();
	}
	
	/**
	 * @return the opuId
	 */
	public String getOpuId() {
		return opuId;
	}
	
	/**
	 * @return the repeat
	 */
	public String getRepeat() {
		return repeat;
	}
	
	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}
	
	/**
	 * @param _sensor to set
	 */
	public void setSensor(String _sensor) {
		this.sensor = _sensor;
	}

	/**
	 * @return the sensor
	 */
	public String getSensor() {
		return sensor;
	}
	
	public SmartPlugSchedule(String _opu) {
		super();
		this.opuId = _opu;
	}
	
	public SmartPlugSchedule(String _opu, String _sensor) {
		super();
		this.opuId = _opu;
		this.sensor = _sensor;
	}

	public void setOpuId(String opuId) {
		this.opuId = opuId;
	}

	public void setRepeat(String repeat) {
		// Null or empty input keeps the current pattern, which starts as seven '1' characters.
		if(repeat == null || repeat.isEmpty()){
			return;
		}
		this.repeat = repeat;
	}

	public void setStatus(String status) {
		// Also guarded, keeping "0" by default; setEnable writes status without this check, so it
		// can set null or "".
		if(status == null || status.isEmpty()){
			return;
		}
		this.status = status;
	}
	
	public ArrayList<ScheduleElement> getSchedules() {
		return schedules;
	}
	
	public void setSchedules(ArrayList<ScheduleElement> schedules) {
		this.schedules = schedules;
	}

	// Callers' names for the CTRL_SCHEDULE fields (ComgoSensorId adds the getters and the repeat
	// pattern itself).

	public ArrayList<ScheduleElement> getElements() {
		return schedules;
	}

	public void setElements(ArrayList<ScheduleElement> elements) {
		this.schedules = elements;
	}


	public void setEnable(String enable) {
		this.status = enable;
	}





	public void setOpuUid(String opuUid) {
		this.opuId = opuUid;
	}

	public void setSensorUid(String sensorUid) {
		this.sensor = sensorUid;
	}
}
