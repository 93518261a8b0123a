/*
 * Serializable, cloneable device record whose fields also serve as an event record. The event
 * accessors near the end read and write the same fields as the device accessors: for example,
 * setEventId replaces uid and setLat replaces version. Identity rests on uid alone through equals
 * and hashCode, so event views compare by event id. Because the fields are shared, a caller that
 * fills an object through one set of names must read it back through the same set.
 */
package com.ralvovo.model;

import java.io.Serializable;

public class OpuDevice implements Serializable,Cloneable,SensorTag{

	private String name;
	private String model;
	private String version;
	private String firmware;
	private String hardwareId;
	/**
	 * Also holds the event id, and it is the only field that equals and hashCode use.
	 */
	private String uid;
	private String address;
	private String category;
	private String state;
	private String token;
	private String label;
	private String location;
	private String description;
	private String extra;
	private String serial;
	private String room;
	private String note;
	private String zone;
	
	/**
	 * Shared with the demo flag that getDemo reads, and false until set.
	 */
	private boolean enabled = false;
	
    public void setEnabled(boolean e) {
		this.enabled = e;
	}

	/**
	 * Shared with the event radius, and 0 until set.
	 */
	private int level = 0;
    
    public void setLevel(int l) {
		this.level = l;
	}

	public OpuDevice() {
		
	}
	
	/**
	 * Fills seven of the shared fields. In event terms the arguments are, in order, the event id,
	 * event time, OPU id, OPU name, value name, dismissed status and VSP status.
	 */
	public OpuDevice(String uid, String address, String model, String firmware, String serial, String location, String room) {
		this.uid = uid;
		this.address = address;
		this.model = model;
		this.firmware = firmware;
		this.serial = serial;
		this.location = location;
		this.room = room;
	}
    
    public String getZone() {
		return zone;
	}
    
    public void setLocation(String location) {
        this.location = location;
    }
    public String getLocation() {
        return this.location;
    }
    
    public void setLabel(String label) {
        this.label = label;
    }
    
    public String getLabel() {
        return this.label;
    }
    
    
    public void setUid(String uid) {
        this.uid = uid;
    }
    
    public String getUid() {
        return this.uid;
    }
    
    public void setState(String state) {
        this.state = state;
    }
    
    public String getState() {
        return this.state;
    }
    
    public void setToken(String token) {
        this.token = token;
    }
    
    public String getToken() {
        return this.token;
    }
    
    public void setAddress(String address) {
        this.address = address;
    }
    
    public String getAddress() {
        return this.address;
    }
    
    public void setCategory(String category) {
        this.category = category;
    }
    
    public String getCategory() {
        return this.category;
    }
    
    public void setVersion(String version) {
        this.version = version;
    }
    
    public String getVersion() {
        return this.version;
    }
    
    public void setHardwareId(String hardwareId) {
        this.hardwareId = hardwareId;
    }
    
    public String getHardwareId() {
        return this.hardwareId;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getName() {
        return this.name;
    }
    
    public void setModel(String model) {
        this.model = model;
    }
    
    /**
     * Get device model.
     @return model
     */
    public String getModel() {
        return this.model;
    }
    
    /**
     * Set current firmware version.
     @param fw
     */
    public void setFirmware(String fw) {
        this.firmware = fw;
    }
    
    /**
     * Get current firmware version.
     * @return Firmware
     */
    public String getFirmware() {
        return this.firmware;
    }
    
    public void validateLength(String n) {
        int length = -1;
        if (n != null)
            length = n.length();
        
    }
    
    public void handleName(String n) {
    }
    
    /**
     * Get level.
     * @return level
     */
    public int getLevel() {
        return level;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    /**
     * Get description.
     *
     * @return description
     */
    public String getDescription() {
        return this.description;
    }
    
    public void setExtra(String extra) {
        this.extra = extra;
    }
    
    public String getExtra() {
        return this.extra;
    }
    
    public void setSerial(String serial) {
        this.serial = serial;
    }
   
    public String getSerial() {
        return this.serial;
    }
    
    /**
     * Set device Room.
     @param room
     */
    public void setRoom(String room) {
        this.room = room;
    }
    
    /**
     * Get device room
     *
     @return room
     */
    public String getRoom() {
        return this.room;
    }
    
    /**
     * Shallow copy from Object.clone, allowed because the class implements Cloneable. Every field
     * is a string or a primitive, so the copy's fields can be reassigned without touching the
     * original.
     */
    public Object clone() throws CloneNotSupportedException  {
        return super.clone();
    }
    
    /**
     * Null-tolerant equality: two nulls are equal, a null and a non-null value are not, and
     * otherwise the left value's equals decides.
     */
    public boolean objectsEqual(Object left, Object right) {
        return left == right || (left != null && left.equals(right));
    }
    
    /**
     * Two records are equal when their uids match, even if every other field differs. Any argument
     * that is not an OpuDevice, including null, gives false.
     */
    public boolean equals(Object o) 
    {
        if (o instanceof OpuDevice) {
        	OpuDevice rhs = (OpuDevice)o;
            return (objectsEqual(uid, rhs.uid));
        }
        
        return false;
    }
    
    /**
     * Derived from uid only, matching equals: a null uid hashes to 31, and a uid whose hash is 5
     * gives 36. Changing uid through setUid or setEventId while the object sits in a hash-based
     * collection leaves it filed under its old hash.
     */
    public int hashCode() {
        return 31 + (uid == null ? 0 : uid.hashCode());
    }

    public boolean isEnabled() {
        return this.enabled;
    }

	public String getNote() {
		return this.note;
	}

	// Event names for the fields above, as EventManager fills them from OPU_EVENT_LIST: the key
	// each one holds is named beside it.
	public String getOpuId() { // OPU_UID
		// Reads model, so setModel and setOpuId overwrite each other.
		return model;
	}

	public void setOpuId(String opuId) {
		this.model = opuId;
	}

	public String getOpuName() { // OPU_NAME
		return firmware;
	}

	public void setOpuName(String opuName) {
		this.firmware = opuName;
	}

	public String getEventId() { // EVENT_ID
		// Event id and device uid are one field, so events equal each other by event id.
		return uid;
	}

	public void setEventId(String eventId) {
		this.uid = eventId;
	}

	public String getEventTime() { // STANDARD_EVENT_TIME
		return address;
	}

	public void setEventTime(String eventTime) {
		this.address = eventTime;
	}

	public String getValueName() { // VALUENAME
		return serial;
	}

	public void setValueName(String valueName) {
		this.serial = valueName;
	}

	public String getSensorName() { // SENSOR_NAME
		return label;
	}

	public void setSensorName(String sensorName) {
		this.label = sensorName;
	}

	public String getDismissedStatus() { // DISMISSED_STATUS
		return location;
	}

	public void setDismissedStatus(String dismissedStatus) {
		this.location = dismissedStatus;
	}

	public String getVspStatus() { // VSP_STATUS
		return room;
	}

	public void setVspStatus(String vspStatus) {
		this.room = vspStatus;
	}

	public String getSensorId() { // SENSOR_ID
		return description;
	}

	public void setSensorId(String sensorId) {
		this.description = sensorId;
	}

	public String getLat() { // LAT
		return version;
	}

	public void setLat(String lat) {
		this.version = lat;
	}

	public String getLang() { // LONG
		return hardwareId;
	}

	public void setLang(String lang) {
		this.hardwareId = lang;
	}

	public String getEventLong() { // EVENT_LONG
		return token;
	}

	public void setEventLong(String eventLong) {
		this.token = eventLong;
	}

	public String getEventLat() { // EVENT_LAT
		return state;
	}

	public void setEventLat(String eventLat) {
		this.state = eventLat;
	}

	/**
	 * Returns the same field as getSensorName, so it changes whenever setSensorName or setLabel is
	 * called.
	 */
	public String getDisplay() { // SENSOR_NAME, the devices shown for the event
		return label;
	}

	/**
	 * Same int as getLevel, so setRadius and setLevel overwrite each other.
	 */
	public int getRadius() { // RADIUS
		return level;
	}

	public void setRadius(int radius) {
		this.level = radius;
	}

	/**
	 * Same flag as isEnabled and setEnabled.
	 */
	public boolean getDemo() { // DEMO
		return enabled;
	}

	public void setDemo(boolean demo) {
		this.enabled = demo;
	}
}
