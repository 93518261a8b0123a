/*
 * Serializable, cloneable record of one sleep-mode entry: ids, status text and code, an enabled
 * flag, a level and a SensorInfo. Copies made with clone or the copy constructor share the same
 * SensorInfo object. The getSettings methods read names from that SensorInfo and return "" when it
 * is absent.
 */
package com.ralvovo.model;

import java.io.Serializable;

public class SleepModeProfile implements Serializable, Cloneable {
	/**
	 * No setter writes opuId, so it stays null unless the copy constructor takes it from another
	 * profile.
	 */
	private String opuId;
	private String adsn;
	private String uid;
	private String status;
	private String statusCode;
	private boolean enabled;
	private int level;
	private SensorInfo settings;
	
	public SleepModeProfile(SensorInfo settings) {
		super();
		this.settings = settings;
	}
	
	@Override
	public Object clone() {
        Object clone = null; 
        try { 
            // Object.clone makes a field-by-field copy. Because the class implements Cloneable the
            // exception cannot occur here, so it is rethrown as an AssertionError.
            clone = super.clone(); 
        } catch (CloneNotSupportedException e) { 
            throw new AssertionError(e);
        }
        return clone;
    }

	/**
	 * @param adsn to set
	 */
	public void setAdsn(String adsn) {
		this.adsn = adsn;
	}

	/**
	 * @return the adsn
	 */
	public String getAdsn() {
		return adsn;
	}

	/**
	 * @param uid to set
	 */
	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * @return the uid
	 */
	public String getUid() {
		return uid;
	}
	
	/**
	 * @param level to set
	 */
	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * @return the level
	 */
	public int getLevel() {
		return level;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * @param status to set
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @param statusCode to set
	 */
	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * @return the statusCode
	 */
	public String getStatusCode() {
		return statusCode;
	}

	@Override
	public String toString() {
		// Leaves out enabled, level and settings.
		return "SleepModeProfile " + "opu:" + opuId + " adsn:" + adsn
				+ " uid:" + uid + " status:" + status + " scode:" + statusCode;
	}
	public SleepModeProfile(SleepModeProfile other) {
		super();
		this.opuId = other.opuId;
		this.adsn = other.adsn;
		this.status = other.status;
		this.statusCode = other.statusCode;
		this.uid = other.uid;
		this.enabled = other.enabled;
		this.level = other.level;
		// Copies the reference, so changes through either profile's SensorInfo are seen by both.
		this.settings = other.settings;
	}
	
	public String getSettingsPrimary(){
		if(this.settings == null){
			return "";
		}
		return this.settings.getDisplayName();
	}
	
	public String getSettingsSecondary(){
		if(this.settings == null){
			return "";
		}
		return this.settings.getTypeId();
	}
	
	public String getSettingsTertiary(){
		if(this.settings == null){
			return "";
		}
		return this.settings.getTypeName();
	}
}
