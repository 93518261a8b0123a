/*
 * Serializable rule for one sensor with an index, a repeat pattern, a status and a priority, all
 * strings. Defaults apply until setters run: index "1", repeat seven '1' characters, empty status
 * and priority "0".
 */
package com.ralvovo.model;

import java.io.Serializable;

public class SmartPlugRule implements Serializable {
	private String sensor;
	private String index = "1";
	private String repeat = "1111111";
	private String status = "";

	private String priority = "0";
	
	
	@Override
	public String toString() {
		return "SmartPlugRule:\nSensor:" + sensor + "\nindex:" + index + "\nRepeat:" + repeat + "\nStatus:" + status;
	}
	
	public String getIndex() {
		return index;
	}
	
	public void setIndex(String index) {
		this.index = index;
	}
	
	public String getRepeat() {
		return repeat;
	}
	
	public void setRepeat(String repeat) {
		this.repeat = repeat;
	}
	
	public String getStatus() {
		return status;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	
	public String getSensor() {
		return sensor;
	}
	
	public String getPriority() {
		return priority;
	}
	
	public SmartPlugRule(String _sensor) {
		super();
		sensor = _sensor;
	}
	
	public void setPriority(String priority) {
		// Null or empty input keeps the current priority, whereas setStartAfter writes the same
		// field with no such check, so it can store null.
		if(priority == null || priority.length() <= 0){
			return;
		}
		this.priority = priority;
	}

	// Callers' names for the CTRL_LINKAGE fields (START_AFTER is kept as priority).

	public void setEnable(String enable) {
		this.status = enable;
	}

	public void setRepeatPattern(String repeatPattern) {
		this.repeat = repeatPattern;
	}

	public void setStartAfter(String startAfter) {
		this.priority = startAfter;
	}
}
