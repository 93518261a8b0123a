/*
 * Holds one log row: a sensor id, start and end times kept as strings, and a count. The
 * constructor sets all four and there are no setters.
 */
package com.ralvovo.model;

public class ActivityLogEntry {	
	private String sensorId;
	private String startTime;
	private String endTime;
	private int count;
	
	public ActivityLogEntry(String sensorId, String startTime, String endTme,
			int count) {
		super();
		this.sensorId = sensorId;
		this.startTime = startTime;
		this.endTime = endTme;
		this.count = count;
	}

	public int getCount() {
		return count;
	}

	public String getEndTime() {
		return endTime;
	}

	public String getStartTime() {
		return startTime;
	}

	@Override
	public String toString() {
		// sensorId has no getter, so this text is the only place it is read back.
		return "ActivityLog [sensorId = " + sensorId + ", startTime = " + startTime
				+ ", endTime = " + endTime + ",count = " + count + "]";
	}
	
	
 

	// Callers' name for the start time.

	public String getBeginTime() {
		return startTime;
	}
}
