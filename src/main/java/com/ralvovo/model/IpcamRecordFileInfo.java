/*
 * Collects the recording entries of one camera for a time range, together with the camera uid and
 * name, the start and end times, and the status and end mark of the originating packet. Entries go
 * in through addRecord or addAllRecords and come out through getRecord, getRecords or copyRecords.
 * clone and copyRecords return a new list that holds the same ScheduleRecord objects.
 */
package com.ralvovo.model;

import java.io.Serializable;
import java.util.ArrayList;

public class IpcamRecordFileInfo implements Serializable, Cloneable {
	
	private String ipcamUid;
	private String ipcamName;
	private int total;
	

	private String startTime;
	private String endTime;
	
	/**
	 * getRecords returns this live list, so edits made through it show up in getRecordCount and
	 * getRecord.
	 */
	private ArrayList<ScheduleRecord> records = new ArrayList<ScheduleRecord>();

	public String getIpcamUid() {
		return ipcamUid;
	}

	public void setIpcamUid(String ipcamUid) {
		this.ipcamUid = ipcamUid;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	/**
	 * Counts the list itself, not the total field, which is not assigned in this class.
	 */
	public int getRecordCount() {
		return records.size();
	}

	public ArrayList<ScheduleRecord> getRecords() {
		return records;
	}

	@Override
	public Object clone() {
		IpcamRecordFileInfo copy = null;
		try {
			copy = (IpcamRecordFileInfo) super.clone();
			// The list is cloned so the copy can add or remove entries independently of the
			// original, though both lists share the elements. Null is returned on any failure.
			copy.records = (ArrayList<ScheduleRecord>) records.clone();
		} 
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return copy;
	}

	public ArrayList<ScheduleRecord> copyRecords() {
		ArrayList<ScheduleRecord> r = records;
		if (records != null) {
			r = (ArrayList<ScheduleRecord>) records.clone();
		}
		return r;
	}
	
	public ScheduleRecord getRecord(int index) {
		// Any out-of-range index, negative or too large, is swallowed and gives null.
		ScheduleRecord record = null;
		if (records != null) {
			try {
				record = records.get(index);
			} catch (Exception e) {
			}
		}
		return record;
	}

	public void setIpcamName(String ipcamName) {
		this.ipcamName = ipcamName;
	}

	public void removeRecord(int index) {
		// An index at or past the end is ignored.
		if (index < records.size()) {
			records.remove(index);
		}
	}

	public void clearRecords() {
		records.clear();
	}

	public void addAllRecords(ArrayList<ScheduleRecord> records) {
		// Appends to the existing list instead of replacing it. A null argument is ignored.
		if (records != null) {
			this.records.addAll(records);
		}
	}
	
	public void addRecord(ScheduleRecord schedule) {
		this.records.add(schedule);
	}
	
	
	@Override
	public String toString() {
		
		return "IpcamRecordFileInfo ipcamUid:" + this.ipcamUid + 
				" ipcamName:" + this.ipcamName + " total:" + total + " startTime:" + this.startTime +
				" endTime:" + this.endTime;
	}

	// Not stored.
	public void setIpcamModel(String ipcamModel) {
	}

	// Not stored.
	public void setRecordType(String recordType) {
	}

	// FILE_INDEX's STATUS and ENDS values of the packet that started this list.
	private String status;
	private String endMark;

	public void setStatus(String status) {
		this.status = status;
	}

	public void setEndMark(String endMark) {
		this.endMark = endMark;
	}
}
