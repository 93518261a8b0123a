/*
 * Serializable record for one device or contact: string fields for id, sensor, agent, message,
 * title, summary, detail and extra, plus a level and an enabled flag. The no-argument constructor
 * leaves the field defaults in place. The full constructor sets every field except extra and marks
 * the device enabled.
 */
package com.ralvovo.model;

import java.io.Serializable;

public class SensorDevice implements Serializable {
	
	private String id = "0";
	private String sensor;
	private String agent;
	private String message;
	private String title;
	private String summary;
	private String detail;   
	private String extra = "0";
	private int level = 0;
	private boolean enabled = false;
	
	public String getAgent() {
		return agent;
	}
	
	public void setSensor(String sensor) {
		this.sensor = sensor;
	}
	
	public String getSensor() {
		return sensor;
	}
	
	public String getMessage() {
		return message;
	}

	public String getDetail() {
		return detail;
	}
	
	public void setSummary(String summary) {
		this.summary = summary;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getSummary() {
		return summary;
	}
	
	public String getId() {
		return id;
	}
	
	public String getTitle() {
		return title;
	}
	
	/**
	 * true joins message then agent with no separator; false gives agent, a space, then message.
	 * With agent "A" and message "M", true yields "MA" and false "A M".
	 */
	public String formatLabel(boolean showLocationFirst){
		return showLocationFirst ? message + agent : agent + " " + message;
	}
	
	/**
	 * Always the agent-first form.
	 */
	public String getDisplayLabel(){
		return formatLabel(false);
	}
	
	public SensorDevice(String id, String sensor, String agent, String message, String summary,
			String title, String detail, int level) {
		super();
		this.id = id;
		this.sensor = sensor;
		this.agent = agent;
		this.message = message;
		this.title = title;
		this.summary = summary;
		this.detail = detail;
		// Only this constructor turns enabled on; the empty one keeps false until setEnabled.
		this.enabled = true;
		this.level = level;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public void setDetail(String detail) {
		this.detail = detail;
	}
	public void setExtra(String extra) {
		this.extra = extra;
	}
	
	public String getExtra() {
		return extra;
	}
	
	public SensorDevice() {
		super();
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public int getLevel() {
		return level;
	}
	
	public void setAgent(String agent) {
		this.agent = agent;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public void setLevel(int level) {
		this.level = level;
	}

	// Callers' names: the contact TYPE is kept as id and NOTIFY_BY as level.

	public String getContactType() {
		return id;
	}

	public int getNotifyBy() {
		return level;
	}
}
