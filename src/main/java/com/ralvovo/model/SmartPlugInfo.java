/*
 * Serializable holder for one smart plug, keyed by sensor, with six text readings. The readings
 * start as "--" so an unset one shows a placeholder. The setters at the end store readings in
 * existing fields under other names, so each getter returns whatever either of its two setters
 * wrote last.
 */
package com.ralvovo.model;

import java.io.Serializable;

public class SmartPlugInfo implements Serializable {
	private String sensor = "";
	private String agent = "";
	/**
	 * Only toString reads sensor, agent and message; the class has no getters for them.
	 */
	private String message = "0";
	
	private String statusText = "--";
	private String lastSeen = "--";
	private String powerState = "--";
	private String startDelay = "--"; 
	private String mode = "--";
	private String version = "--";
	
	
	@Override
	public String toString() {
		return "SmartPlugInfo:\nSensor:" + sensor + "\nAgent:" + agent + "\nMessage:" + message;
	}
	
	public String getLastSeen() {
		return lastSeen;
	}
	
	public String getVersion() {
		return version;
	}
	
	public String getStartDelay() {
		return startDelay;
	}
	
	public String getMode() {
		return mode;
	}
	
	/**
	 * Only sensor is set here; agent stays "" and message "0" until their setters run.
	 */
	public SmartPlugInfo(String _sensor) {
		super();
		sensor = _sensor;
	}
	
	public void setAgent(String agent) {
		this.agent = agent;
	}
	
	public void setLastSeen(String lastSeen) {
		this.lastSeen = lastSeen;
	}
	
	public String getPowerState() {
		return powerState;
	}
	
	public void setPowerState(String powerState) {
		this.powerState = powerState;
	}
	
	public void setSensor(String sensor) {
		this.sensor = sensor;
	}

	public String getStatusText() {
		return statusText;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}
	
	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}
	
	public void setStartDelay(String startDelay) {
		this.startDelay = startDelay;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}

	// SENSORDATAPARAM energy readings, in the fields SmartPlugActivity reads them from: volts =
	// statusText, current = lastSeen, freq = powerState, power = startDelay, power_factor = mode,
	// energy = version.

	public void setMessageId(String messageId) {
		// Writes message, which starts as "0"; setAgentUid and setAgent both write agent.
		this.message = messageId;
	}

	public void setAgentUid(String agentUid) {
		this.agent = agentUid;
	}

	/**
	 * For example, setVolts("5") makes getStatusText return "5".
	 */
	public void setVolts(String volts) {
		this.statusText = volts;
	}

	public void setCurrent(String current) {
		this.lastSeen = current;
	}

	public void setFrequency(String frequency) {
		this.powerState = frequency;
	}

	public void setPower(String power) {
		this.startDelay = power;
	}

	public void setPowerFactor(String powerFactor) {
		this.mode = powerFactor;
	}

	public void setEnergy(String energy) {
		this.version = energy;
	}
}
