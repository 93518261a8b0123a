/*
 * Serializable container for a page of notice logs. Callers append NoticeLog items with addEntry
 * and record the query total and timestamp through setters. getEntries and getNoticeLogList hand
 * out the same live list, so changes made through either one are seen by the other and by later
 * addEntry calls.
 */
package com.ralvovo.model;

import java.io.Serializable;
import java.util.ArrayList;

public class NoticeLogInfo implements Serializable {
	private String opuId;
	private String name;
	private String section;
	private String timestamp;
	
    private ArrayList<NoticeLog> entries = new ArrayList<NoticeLog>();
    
    public NoticeLogInfo() {
    	
    }

	public void setOpuId(String opuId) {
		this.opuId = opuId;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String n) {
		this.name = n;
	}
	
	public String toString() {
		return "noticeLogInfo opuId:" + opuId + "; section:" + section + "; timestamp:" + timestamp;
	}

	public ArrayList<NoticeLog> getEntries() {
		return this.entries;
	}
	
	public void setTimestamp(String t) {
		this.timestamp = t;
	}

	public void addEntry(NoticeLog entry) {
		this.entries.add(entry);		
	}

	// Callers' names: the list of notice logs and the TOTAL count of the query.
	private String total = "0";

	public ArrayList<NoticeLog> getNoticeLogList() {
		return entries;
	}

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}
}
