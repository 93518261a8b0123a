/*
 * Carries one sensor message: ordered names and values that pair up by position, plus a message
 * type, an index, ids, a status, an error and a state. SensorInfo.applySensorData reads the two
 * lists side by side, so every name added needs a value added at the same position.
 */
package com.ralvovo.model;

import java.io.Serializable;
import java.util.ArrayList;

public class SensorData implements Serializable {
	private String messageType = "0";
	private ArrayList<String> names;
	private ArrayList<String> values;
	/**
	 * Defaults to "1". SensorInfo reads it for SWITCH updates, where type 5212 uses it as the JSON
	 * key.
	 */
	private String index = "1";
	private String sensorUid;
	private String messageId;
	private String status = "0";
	private String error = null;
	private String state = "1";

	public ArrayList<String> getNames() {
		return names;
	}

	public ArrayList<String> getValues() {
		return values;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getSensorUid() {
		return sensorUid;
	}

	public void setSensorUid(String sensorUid) {
		this.sensorUid = sensorUid;
	}

	/**
	 * The messageId label shows the message type and id run together, and error and state are
	 * omitted.
	 */
	public String toString(){
		return "SensorData [messageId=" + messageType + "" + messageId
				+ ", sensorUid=" + sensorUid + ", index=" + index + ""
				+ names + ", ctrlValues=" + values + ", status=" + status + "]";
	}

	public SensorData() {
		names = new ArrayList<String>();
		values = new ArrayList<String>();
	}

	public void addName(String n) {
		names.add(n);
	}

	public void addValue(String v) {
		values.add(v);
	}

	/**
	 * Exact, case-sensitive match through List.contains.
	 */
	public boolean hasName(String n) {
		return this.names.contains(n);
	}

	public String getIndex() {
		return index;
	}

	/**
	 * Null or empty input is ignored, so the default "1" or the last good index stays.
	 */
	public void setIndex(String index) {
		if(index == null || index.isEmpty()){
			return;
		}
		this.index = index;
	}

	/**
	 * Same rule: null or empty keeps the default "0" or the last good type.
	 */
	public void setMessageType(String type) {
		if(type == null || type.isEmpty()){
			return;
		}
		this.messageType = type;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Same rule: null or empty keeps the current status.
	 */
	public void setStatus(String status) {
		if(status == null || status.isEmpty()){
			return;
		}
		this.status = status;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getError(){
		return this.error;
	}

	// SENSORDATA_ACK keys: CTRLTYPE/CTRLVALUE are one name/value pair of the control data, and the
	// FROM_SERVER flag is the message type.
	private String opuUid;

	public String getOpuUid() {
		return opuUid;
	}

	public void setOpuUid(String opuUid) {
		this.opuUid = opuUid;
	}

	/**
	 * Appends rather than replaces. Calling setCtrlType then setCtrlValue once per pair keeps the
	 * lists aligned; two types in a row shift every later value by one.
	 */
	public void setCtrlType(String ctrlType) {
		addName(ctrlType);
	}

	public void setCtrlValue(String ctrlValue) {
		addValue(ctrlValue);
	}

	public void setFromServer(String fromServer) {
		setMessageType(fromServer);
	}
}
