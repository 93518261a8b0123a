/*
 * Serializable summary of one OPU's events over a section and a start/end range, with the events
 * held as OpuDevice records. The list is copied on the way in and on the way out, so callers can't
 * change the held list through a list they passed or received, although the OpuDevice objects
 * themselves are shared. total is set on its own and need not equal getEventCount.
 */
package com.ralvovo.model;

import java.io.Serializable;
import java.util.ArrayList;

public class OpuEventInfo implements Serializable {
	
	private String opuId;
	private String opuName;
	private int total;  // event counts
	private String section;
	private String starts;
	private String ends;
    
    
    private ArrayList<OpuDevice> events = new ArrayList<OpuDevice>();
    
    public OpuEventInfo() {
    	
    }

	public void setEnds(String e) {
		this.ends = e;		
	}
	
	public void setOpuId(String id) {
		this.opuId = id;
	}
	
	public void setOpuName(String n) {
		this.opuName = n;
	}
	
	public String getOpuId() {
		return this.opuId;
		
	}
	
	public void setStarts(String s) {
		this.starts = s;
	}
	
	public int getTotal() {
		return this.total;
	}
	
	public String toString() {
		return "OpuEventInfo opuId:" + opuId + " opuName:" + opuName + " total:" + total + " section:" + section + " starts:" + starts + " ends:" + ends;
						                   
	}

	public void setTotal(int total) {
		this.total = total;
		
	}

	/**
	 * ArrayList.clone copies only the list, not its elements. Returns null after setEvents(null).
	 */
	public ArrayList<OpuDevice> getEvents() {
		if (events != null) {
			return (ArrayList<OpuDevice>) events.clone();
		} else {
			return null;
		}
	}
	
	/**
	 * Counts the held list, not the total field. Throws NullPointerException after
	 * setEvents(null), as clearEvents does.
	 */
	public int getEventCount() {
		return events.size();
	}

	public void setSection(String s) {
		this.section = s;
	}
	
	public String getSection() {
		return this.section;				
		
	}

	public void setEvents(ArrayList<OpuDevice> events) {
		if (events != null) {
			this.events = (ArrayList<OpuDevice>) events.clone();
		} else {
			this.events = null;
		}
		
	}

	public void clearEvents() {
		this.events.clear();
		
	}

	
	

	// Callers' name for the OPU name.

	public String getOpuName() {
		return opuName;
	}
}
