package com.ralvovo.model;

/**
 * A dispense time on the 12-hour clock, as the time wheels give it: hours "1".."12", minutes
 * "00".."59" and "AM" or "PM".
 */
public class DispenserTime {
	private String hours;
	private String minutes;
	private String amPm;

	public DispenserTime(String hours, String minutes, String amPm) {
		this.hours = hours;
		this.minutes = minutes;
		this.amPm = amPm;
	}

	public String getHours() {
		return hours;
	}

	public String getMinutes() {
		return minutes;
	}

	public String getAmPm() {
		return amPm;
	}

	public String getHour() {
		return hours;
	}

	public String getMinute() {
		return minutes;
	}
}
