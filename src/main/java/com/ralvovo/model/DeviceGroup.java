/*
 * Serializable group with a name, a label and a list of SensorDevice entries, which can be
 * filtered by device id.
 */
package com.ralvovo.model;

import java.io.Serializable;
import java.util.ArrayList;

public class DeviceGroup implements Serializable {
	private String name;
	private String label;
	/**
	 * Starts as an empty list; setDevices replaces it with the caller's own list.
	 */
	private ArrayList<SensorDevice> devices = new ArrayList<SensorDevice>();
	
	public ArrayList<SensorDevice> getDevices() {
		return devices;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public void ignoreUpdate(String update) {
	}
	
	/**
	 * Returns a new list, possibly empty, of every device whose getId equals id, in list order; id
	 * must not be null since equals is called on it.
	 */
	public ArrayList<SensorDevice> getDevicesById(String id){
		ArrayList<SensorDevice> ids = new ArrayList<SensorDevice>();
		for(SensorDevice dev : devices){
			if(id.equals(dev.getId())){
				ids.add(dev);
			}
		}		
		return ids;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setDevices(ArrayList<SensorDevice> devices) {
		this.devices = devices;
	}
	
	

	// Callers' names: the group's name is the OPU uid, its label the OPU owner (model) and its
	// devices the contacts.

	public String getOpuId() {
		return name;
	}

	public String getModel() {
		return label;
	}

	public ArrayList<SensorDevice> getContacts() {
		return devices;
	}
}
