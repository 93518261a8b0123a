/*
 * Serializable model of one unit as the app holds it: identity and display strings, status and
 * type codes kept as text such as "0" or "1", its sensors, cameras, channels, links and bundles,
 * and a subscription settings object. List getters hand out shallow copies, and the sensor and
 * camera getters and counts treat a null list as empty. setTypeCode derives the category, and the
 * boolean queries compare the string codes. removeDevice edits several lists at once and also
 * clears the sensor's schedule and linkage in SensorDataManager.
 */
package com.ralvovo.model;

import app.control.SensorDataManager;

import java.io.Serializable;
import java.util.ArrayList;

public class Device implements Serializable, SensorTag, SubscriptionInfo {

	/**
	 * Creates the sensor list on first use if it is null; duplicates are not checked, so adding
	 * the same sensor twice stores it twice.
	 */
	public void addDevice(SensorInfo sensor) {
		if(devices == null) devices = new ArrayList<>();
		devices.add(sensor);
	}
    public void addEntry(IpcamInfo infor) {
        if(entries == null) entries = new ArrayList<>();
        entries.add(infor);
    }
	/**
	 * Chosen by setTypeCode from the type code; GENERAL covers every code not listed there.
	 */
	public enum Category {
		GENERAL,
		VIRTUAL,
		IOTLINK,
		OPU3,
		OPU4,
		OPU5,
	}

	private String name;
	private String serial;
	private String schedule = "0";
	public String getRate() {
        return rate;
    }

    private String mac;
	private String mode = "0";
	private String interval = "1";
	private String dayCode = "0";
	/**
	 * These flag-like strings hold "0" or "1" text read by the is... methods; statusCode and
	 * typeCode start null until set.
	 */
	private String pending = "0", pillId = "0", rate = "1",statusCode,typeCode;

	/**
	 * Returns a shallow copy: callers may change the list freely, but the SensorInfo objects are
	 * shared with this device.
	 */
	public ArrayList<SensorInfo> getSharedItems() {
		if (sharedItems == null) return new ArrayList<>();
		else return (ArrayList<SensorInfo>) sharedItems.clone();
	}

	private ArrayList<SensorInfo> sharedItems = new ArrayList<>();

	/**
	 * Shallow copy as above, but with no null check, so links must be non-null; setLinks always
	 * stores a copy.
	 */
	public ArrayList<Object> getLinks() {
		return (ArrayList<Object>) links.clone();
	}

	public int getLinkCount() {
		return links.size();
	}

    public String getDayCode() {
        return dayCode;
    }

    public String getName() {
		return name;
	}
	/**
	 * channels, links and bundles hold Object elements; removeDevice casts channel and link
	 * entries to SensorInfo when it searches them.
	 */
	private ArrayList<Object> channels = new ArrayList<>();
	private ArrayList<Object> links = new ArrayList<>();
	private ArrayList<Object> bundles = new ArrayList<>();
	private SubscriptionInfo.SubscriptionData settings = new SubscriptionInfo.SubscriptionData();
	public String getTypeCode() {
		return typeCode;
	}
	private String model;
	private String address;
	private String firmware;
	private String note = "";
	private String extra = "0";
	private String rank = "0";
	private boolean enabled = false;
	private ArrayList<IpcamInfo> entries = new ArrayList<>();
	private ArrayList<SensorInfo> devices = new ArrayList<>();
	
	private String comment="";
	private Category category = Category.GENERAL;
	private boolean isLocked,isAlarmOn;
	/**
	 * A schedule counts as set when it is neither null nor "0"; isOnline reuses this check.
	 */
	public boolean hasSchedule(){
	    return (schedule!=null&&!"0".equals(schedule));
    }
    public boolean isSettingOn(){
	    return "1".equals(settings.getPlanStatus());
    }

    public boolean isPending() {
        return pending.equals("1");
    }

    public boolean isModeDisabled() {
        return mode.equals("0");
    }

    public boolean isAlarmOn() {
        return isAlarmOn;
    }

    /**
     * statusCode "2" means offline and "1" connected; any other value, or null, makes both false.
     */
    public boolean isOffline() {
        return "2".equals(statusCode);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public boolean isConnected() {
        return "1".equals(statusCode);
    }

    public boolean isActive() {
        return getStatusCode().equals("1");
    }

	public String getPending() {
		return pending;
	}

	public void setPending(String pending) {
		this.pending = pending;
	}
	public void setRawBytes(byte[] packet){
		
	}
	public String getSerial() {
		return serial;
	}

	private boolean isHidden;

	public boolean isHidden() {
		return isHidden;
	}

	// Removes the device and its channel and link entries; returns whether the device was found.
	public boolean removeDevice(String deviceId) {
		boolean isRemoved = false;
		try {

			// Only the first sensor whose id matches is removed; the loop breaks right after
			// remove, so the size read before the loop is never used on the shrunken list.
			int devSize = devices.size();
			for (int i = 0; i < devSize; i++) {
				SensorInfo sensorInfo = devices.get(i);
				if (sensorInfo.getSensorId().equals(deviceId)) {
					devices.remove(i);
					isRemoved = true;
					break;
				}
			}
			// Channels and links are searched only when the device itself was found, and again
			// only their first match is removed.
			if (isRemoved) {
				int channelSize = channels.size();
				for (int i = 0; i < channelSize; i++) {
					SensorInfo sensorInfo = (SensorInfo) channels.get(i);
					if (sensorInfo.getSensorId().equals(deviceId)) {
						channels.remove(i);
					   // Schedule and linkage for this id are cleared only when a matching channel
					   // exists; removing a device with no channel leaves them in
					   // SensorDataManager.
					   SensorDataManager.getInstance().removeSchedule(deviceId);
                        SensorDataManager.getInstance().removeLinkage(deviceId);
						break;
					}
				}
				int linkSize = links.size();
				for (int i = 0; i < linkSize; i++) {
					SensorInfo sensorInfo = (SensorInfo) links.get(i);
					if (sensorInfo.getSensorId().equals(deviceId)) {
						links.remove(i);
						break;
					}
				}
			}
		} catch (Throwable e) {
		    // Any failure in the three searches, such as a channel or link entry that is not a
		    // SensorInfo, is printed and swallowed; the result still says whether the device entry
		    // was removed, even if later steps did not run.
		    e.printStackTrace();
		}
		return isRemoved;
	}

	/**
	 * Both are set together; the aliases below read them as siren seconds and include-emergency.
	 */
	public void setPillAndRate(String pillId, String rate) {
		this.pillId = pillId;
		this.rate = rate;
	}

	public void setEnabled(boolean enabled){
	    this.enabled= enabled;
    }
	
	public void setPayload(byte[] packetPayload){
		
	}
	public void setTag(String packetPayload) {
	}
	public void setLabel(String label) {
	}
	/**
	 * A null or empty status is ignored and the previous code is kept, so a blank update cannot
	 * reset statusCode.
	 */
	public void setStatusCode(String status){
	    if(status!=null&&status.length()>0)
		statusCode = status;
	}

	public String getComment(){
	    return comment;
    }
    public void setComment(String comment){
	    this.comment=comment;
    }

    public void setHidden(boolean hidden){
	    this.isHidden = hidden;
    }

    public void setLocked(boolean locked){
	    this.isLocked = locked;
    }

    public void setAlarmOn(boolean alarmOn) {
	    isAlarmOn = alarmOn;
    }

    public void setSerial(String serial) {
	    this.serial=serial;
    }

    public void setMac(String mac) {
	    this.mac=mac;
    }

    public void checkValue(String label) {
		if (label != null) {
			label.length();
		}
	}
	
	public void setAddress(String address) {
		this.address = address;
	}
	
	
	public void setNote(String note) {
		this.note = note;
	}
	
	
	public Category getCategory() {
		return category;
	}
	
	
	/**
	 * Same as getDevices: a null list yields a new empty list, otherwise a shallow copy.
	 */
	public ArrayList<IpcamInfo> getEntries() {
		if (entries == null) return new ArrayList<IpcamInfo>();
		else return (ArrayList<IpcamInfo>) entries.clone();
	}
	public int getEntryCount() {
		return entries == null ? 0 : entries.size();
	}

	
	public String getModel() {
		return model;
	}
	
	
	public void setModel(String model) {
		this.model = model;
	}
	
	
	public void setExtra(String extra) {
		this.extra = extra;
	}
	
	
	public String getExtra() {
		return extra;
	}
	
	
	public void setMode(String mode) {
		this.mode = mode;
	}
	
    
	public void setDayCode(String dayCode) {
		this.dayCode = dayCode;
	}
	
	
	public String getNote() {
		return note;
	}
	
	
	public void setName(String name) {
		this.name = name;
	}




	
	public String getRank() {
		return rank;
	}

	
	public void setRank(String rank) {
		this.rank = rank;
	}
	
	
	public ArrayList<Object> getChannels() {
		return (ArrayList<Object>) channels.clone();
	}
	
	
	/**
	 * Stores a shallow copy, so later edits to the caller's list do not reach this device.
	 */
	public void setChannels(ArrayList<Object> channels) {
		this.channels = (ArrayList<Object>) channels.clone();
	}
	
	public String getPillId() {
		return pillId;
	}

	public int getChannelCount() {
		return channels.size();
	}
	
	public void setLinks(ArrayList<Object> links) {
		this.links = (ArrayList<Object>) links.clone();
	}

	public String getInterval() {
		return interval;
	}

	public int getBundleCount() {
		return bundles.size();
	}

	public ArrayList<Object> getBundles() {
		return (ArrayList<Object>) bundles.clone();
	}

    
    public void setBundles(ArrayList<Object> bundle) {
        this.bundles = (ArrayList<Object>) bundle.clone();
    }

    
    public String getFirmware() {
        return firmware;
    }
    
    
    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

	/**
	 * Builds a new list of non-null sensors that have none of the secondary, alarm or extended
	 * flags; for example a sensor with only the alarm flag set is left out.
	 */
	public ArrayList<SensorInfo> getVisibleDevices() {
		ArrayList<SensorInfo> result = new ArrayList<>();
		for (SensorInfo sensor : devices) {
			if (sensor == null) continue;
			if (sensor.hasSecondaryFlag()||sensor.hasAlarmFlags()||sensor.hasExtendedFlags()) continue;
			result.add(sensor);
		}
		return result;
	}

	/**
	 * As with setStatusCode, null or empty input keeps the previous schedule; the default "0"
	 * means no schedule.
	 */
	public void setSchedule(String sch) {
	    if(sch!=null&&sch.length()>0)
		this.schedule=sch;
	}


	
	public String getAddress() {
		return address;
	}
	
	
	public String getMac() {
		return mac;
	}
	


	
	public int getDeviceCount() {
		return devices == null ? 0 : devices.size();
	}
	
	
	public ArrayList<SensorInfo> getDevices() {
		if (devices == null) return new ArrayList<SensorInfo>();
		else {
			return (ArrayList<SensorInfo>) devices.clone();
		}
	}
	
	
	/**
	 * Stores the raw code and derives category: "9" gives OPU3, "16" OPU4, "17" OPU5, "98"
	 * IOTLINK, "99" VIRTUAL, and any other text, such as "1", gives GENERAL.
	 */
	public void setTypeCode(String type) {
		this.typeCode = type;
		switch (type) {
		case "9":
			category = Device.Category.OPU3;
			break;
		case "99":
			category = Device.Category.VIRTUAL;
			break;
		case "98":
			category = Device.Category.IOTLINK;
			break;
		case "16":
			category = Device.Category.OPU4;
			break;
		case "17":
			category = Device.Category.OPU5;
			break;
		default:
			category = Device.Category.GENERAL;
		}
	}


    /**
     * Recreates the settings object if it is null, so this getter never returns null;
     * getSettingsData and setSettingsData use the field directly.
     */
    public SubscriptionInfo.SubscriptionData getSettings() {
	    if(settings==null) settings = new SubscriptionData();
        return settings;
    }


    public String getSchedule() {
		return schedule;
	}

	public String getStatusCode() {
		return statusCode;
	}
	public String getSettingsData(){
		return settings.getPlanStatus();
	}

	public void setSettingsData(String stream){
		settings.setPlanStatus(stream);
	}
	public void setInterval(String interval){
		this.interval=interval;
	}

	// Callers' names for the fields above (address = uid, firmware = display name, model = owner
	// uid, schedule = line state, pillId/rate/interval = siren seconds/include emergency/duration).
	public String getUid() {
		return address;
	}

	public String getId() {
		return address;
	}

	public String getDeviceId() {
		return address;
	}

	public String getOpuId() {
		return address;
	}

	public String getDisplayName() {
		return firmware;
	}

	public String getOwnerUid() {
		return model;
	}

	/**
	 * Online here comes from the schedule field, not statusCode: a schedule of "0" or null gives
	 * false, any other value true.
	 */
	public boolean isOnline() {
		return hasSchedule();
	}

	public ArrayList<SensorInfo> getSensors() {
		return getDevices();
	}

	public ArrayList<SensorInfo> getSensorList() {
		return getDevices();
	}

	public ArrayList<IpcamInfo> getCameras() {
		return getEntries();
	}

	public ArrayList<IpcamInfo> getIpcams() {
		return getEntries();
	}

	public String getPlanStatus() {
		return getSettingsData();
	}

	public String getSirenSeconds() {
		return pillId;
	}

	public String getIncludeEmergency() {
		return rate;
	}

	public String getSirenDuration() {
		return interval;
	}

	/**
	 * packageType starts null, so isNotifyOnly is false until setPackageType is called.
	 */
	private boolean demo;
	private String packageType;

	public boolean isDemo() {
		return demo;
	}

	public void setDemo(boolean demo) {
		this.demo = demo;
	}

	public String getPackageType() {
		return packageType;
	}

	public void setPackageType(String packageType) {
		this.packageType = packageType;
	}

	/**
	 * Package type "0" is the plan that only notifies (no video service).
	 */
	public boolean isNotifyOnly() {
		return "0".equals(packageType);
	}

	/**
	 * The 3G mode reported by 3G_STATUS is on.
	 */
	public boolean hasThreeG() {
		return !isModeDisabled();
	}

	/**
	 * A virtual unit has no access point of its own for cameras to join.
	 */
	public boolean isHomeApDisabled() {
		return category == Category.VIRTUAL;
	}

	/**
	 * Events are pushed for this unit while its plan is on.
	 */
	public boolean isEventEnabled() {
		return isSettingOn();
	}

}
