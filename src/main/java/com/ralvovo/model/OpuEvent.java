/*
 * Serializable record of one event for a camera under a unit, filled through setters and printed
 * by toString. The constructor sets the ids and name to empty text, while snapshot and recording
 * status start as "-1", so isSnapshotEnabled is false until the snapshot status is set to "1". The
 * alias getters read the same fields under callers' names.
 */
package com.ralvovo.model;

import java.io.Serializable;

public class OpuEvent implements Serializable {

	/**
	 * Statuses are kept as text; "-1" is the starting value for both before any setter runs.
	 */
	private String opuId, ipcamId, eventId, ipcamName, snapshotStatus = "-1", recordingStatus = "-1";
    public void setUnused(String unused){

    }
	public String getEventId() {
		return eventId;
	}

	public String getIpcamId() {
		return ipcamId;
	}

	public String getIpcamName() {
		return ipcamName;
	}

	public String getOpuId() {
		return opuId;
	}

	public String getRecordingStatus() {
		return recordingStatus;
	}

	public void setSnapshotStatus(String snapshotStatus) {
		this.snapshotStatus = snapshotStatus;
	}

	public OpuEvent() {
		this.opuId = "";
		this.ipcamId = "";
		this.eventId = "";
		this.ipcamName = "";
	}

	/**
	 * Prints every field except total, each as name=value, separated by spaces.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("opuId=");
		sb.append(opuId);
		sb.append(" ipcamId=");
		sb.append(ipcamId);
		sb.append(" eventId=");
		sb.append(eventId);
		sb.append(" ipcamName=");
		sb.append(ipcamName);
		sb.append(" snapshotStatus=");
		sb.append(this.snapshotStatus);
		sb.append(" recordingStatus=");
		sb.append(this.recordingStatus);
		return sb.toString();
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public void setIpcamId(String ipcamId) {
		this.ipcamId = ipcamId;
	}

	public void setIpcamName(String ipcamName) {
		this.ipcamName = ipcamName;
	}

	public void setOpuId(String opuId) {
		this.opuId = opuId;
	}

	public void setRecordingStatus(String recordingStatus) {
		this.recordingStatus = recordingStatus;
	}

	/**
	 * A null status gives false instead of throwing; any value other than "1", including the
	 * starting "-1", also gives false.
	 */
	public boolean isSnapshotEnabled() {
		return (this.snapshotStatus != null) ? this.snapshotStatus.equals("1") : false;
	}

	// Callers' names: the snapshot's camera and event, its camera name, and the TOTAL count.
	private String total;

	public String getCameraId() {
		return ipcamId;
	}

	public String getSnapshotId() {
		return eventId;
	}

	public String getDescription() {
		return ipcamName;
	}

	/**
	 * The constructor does not set total, so it stays null until setTotal is called, unlike the
	 * other text fields.
	 */
	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}
}
