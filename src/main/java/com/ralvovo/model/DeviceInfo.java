/*
 * Serializable record of one device entry. The name, type and address are fixed at construction,
 * and the enabled flag is the only value that can change. The alias accessors read and write the
 * same four fields, so setSelected and setEnabled change the one flag, and isChecked, isSelected
 * and isEnabled always agree.
 */
package com.ralvovo.model;

import java.io.Serializable;

public class DeviceInfo implements Serializable{

	private String name;
	private String type;
	private String address;
	private boolean enabled;

	public DeviceInfo(String name, String type, String address, boolean enabled) {
		this.name = name;
		this.type = type;
		this.address = address;
		this.enabled = enabled;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getType() {
		return this.type;
	}
	
	public String getAddress() {
		return this.address;
	}
	
	public boolean isEnabled() {
		return this.enabled;
	}

	public void setEnabled(boolean e) {
		this.enabled = e;
		
	}

	// Callers' names: name = device id, type = label, address = owner uid, enabled = checked.

	public String getId() {
		return name;
	}

	public String getDeviceId() {
		return name;
	}

	public String getLabel() {
		return type;
	}

	public String getOwnerUid() {
		return address;
	}

	public boolean isChecked() {
		return enabled;
	}

	public boolean isSelected() {
		return enabled;
	}

	public void setSelected(boolean selected) {
		this.enabled = selected;
	}
}
