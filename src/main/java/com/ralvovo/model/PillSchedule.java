/*
 * Serializable, cloneable schedule holding six daily times, six doses and six alternate doses,
 * plus 180 tag slots and 180 notes. Each add method writes into the first empty entry and does
 * nothing once all entries are filled. Only slot reads and writes synchronize on the lock.
 */
package com.ralvovo.model;

import java.io.Serializable;
import java.util.Arrays;

public class PillSchedule implements Serializable,Cloneable{
	public String getSerial() {
		return serial;
	}

	public String getAdsn() {
		return adsn;
	}

	private String opuId = "";
	private String adsn = "";

	public void setAdsn(String adsn){
		this.adsn = adsn;
	}

	public void setOpuId(String opuId){
		this.opuId = opuId;
	}
	public void setSerial(String serial){
		this.serial = serial;
	}

	private String[] doses, alternateDoses;

	private String repeat = "1111111";
	private String status = "0";
	private String[] times = new String[] { "0700", "", "", "", "", "" };
	/**
	 * The constructor assigns new arrays and values to these fields, replacing these initializers.
	 */
	private String[] slots = new String[180]; // 30 * 6
	private String[] notes = new String[180]; // 30 * 6
	public boolean isChanged() {
		return changed;
	}

	private boolean changed = false;

	private String serial = "";
	public String getRepeat() {
		return repeat;
	}

	public String getStatus() {
		return status;
	}

	public String[] getTimes() {
		return times;
	}

	/**
	 * Returns a copy taken under the lock, whereas getTimes and getNotes return the live arrays.
	 */
	public String[] getSlots() {
		synchronized (lock) {
			return slots.clone();
		}
	}

	/**
	 * The argument is not used; every slot and note starts as "" so the add methods and
	 * getSlotCount can call isEmpty on each entry.
	 */
	public PillSchedule(String s) {
		doses = new String[] { "", "", "", "", "", "" };
		alternateDoses = new String[] { "", "", "", "", "", "" };
		slots = new String[180]; // 30 * 6
		notes = new String[180]; // 30 * 6
		serial = "";
		opuId = "";
		adsn = "";
		repeat = "1111111";
		status = "0";
		times = new String[] { "0700", "", "", "", "", "" };
		changed = false;
		lock = new Object();
		for (int i = 0; i < slots.length; i++) {
			slots[i] = "";
		}
		for (int i = 0; i < notes.length; i++) {
			notes[i] = "";
		}
	}
	public void setLegacyValue(String s){

	}
	@Override
	public String toString() {
		return "PillDispenserSchedule:\nOPU:" + opuId + "\nADSN:" + adsn + "\nRepeat:" + repeat + "\nStatus:" + status + "\nTime:" + Arrays.toString(times);
	}

	private Object lock;

	public void setChanged(boolean b) {
		changed = b;
	}

	public String[] getNotes() {
		return notes;
	}
	public void clearSlots() {
		Arrays.fill(slots, "");
	}

	public void clearTimes() {
		for (int i = 0; i < this.times.length; i++) {
			times[i] = "";
		}
	}

	/**
	 * Counts non-empty slots; after two addSlot calls on a new schedule it returns 2.
	 */
	public int getSlotCount() {
		int total = 0;
		if (slots != null) {
			for (String slot : slots) {
				if (!slot.isEmpty()) total++;
			}
		}
		return total;
	}

	public void clearNotes() {
		for (int i = 0; i < notes.length; i++) {
			notes[i] = "";
		}
	}

	/**
	 * A new schedule already has "0700" at index 0, so the first addTime lands at index 1; a
	 * seventh time on a full array is dropped.
	 */
	public void addTime(String time) {
		int idx = 0;
		while (idx < times.length && !times[idx].equals("")) {
			idx++;
		}
		if (idx == times.length) return;
		times[idx] = time;
	}

	@Override
	public PillSchedule clone() throws CloneNotSupportedException {
		// super.clone copies fields by reference; only times gets its own array, so slots, notes,
		// doses and the lock object are shared with the original.
		PillSchedule clone = (PillSchedule) super.clone();
		clone.times = times.clone();
		return clone;
	}

	public void addNote(String note) {
		int idx = 0;
		while (!notes[idx].isEmpty()) {
			idx++;
			if (idx == notes.length) return;
		}
		notes[idx] = note;
	}

	public void addDose(String dose) {
		int idx = 0;
		while (!doses[idx].equals("")) {
			idx++;
			if (idx == doses.length) return;
		}
		doses[idx] = dose;
	}

	public void addAlternateDose(String dose) {
		int idx = 0;
		while (!alternateDoses[idx].equals("")) {
			idx++;
			if (idx == alternateDoses.length) return;
		}
		alternateDoses[idx] = dose;
	}

	public void addSlot(String tag) {
		synchronized (lock) {
			for (int i = 0; i < slots.length; i++) {
				if (slots[i].isEmpty()) {
					slots[i] = tag;
					break;
				}
			}
		}
	}

	public void setRepeat(String repeat) {
		this.repeat = repeat;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Stores the caller's array itself; its length sets how many times addTime can hold.
	 */
	public void setTimes(String[] times) {
		this.times = times;
	}

}
