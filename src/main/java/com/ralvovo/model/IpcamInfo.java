/*
 * Carries the state of one IP camera as a serializable, cloneable bean: identity and names, event
 * fields, picture settings kept as short string codes, detection and alarm booleans, a nested
 * DetectionConfig and a SubscriptionData whose plan status drives isExtraFlagSet. Most members are
 * plain accessors. The derived checks combine fields; isFullyEnabled, for example, needs both plan
 * status "1" and an active line state. The alias accessors at the end read or write the same
 * backing fields as the older ones, so a write through either name is seen through both.
 * ProductTourManager reads the demo flag to decide which cameras take part in the product tour.
 */
package com.ralvovo.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;

public class IpcamInfo implements Serializable, Cloneable, SensorTag, SubscriptionInfo{

	private String eventId;
	private String eventTime;
	private String opuId;
	private String opuName;
	private String valueName;
	private String total;
	private String section;
	private String endMark;
	
	private String 	ipcamId;
	private String 	displayName;
	
	private String 	sectionName;
	/**
	 * Both arrays are held by reference: setIv and setKey store the caller's array without copying
	 * it, and toString prints their elements.
	 */
	private byte[] 	iv;
	private byte[] 	key;
	/**
	 * Defaults to "0", which isLineActive reads as inactive. setLineState ignores null or empty
	 * input, so this default survives until a non-empty code arrives.
	 */
	private String 	lineState = "0";
	/**
	 * Same guard as lineState: setCdaStatus keeps the current value, "1" by default, when it is
	 * given null or an empty string.
	 */
	private String 	cdaStatus = "1";
	
	private String 	function;
	private String 	girdOrder;
	/**
	 * Starts at 70. setPirSensitivity stores any int with no range check.
	 */
	private int 	pirSensitivity = 70;
	
	/**
	 * The picture settings are string codes: "0" for both mirror fields and "1" for light mode and
	 * stream type. Their setters store whatever string they receive, including null.
	 */
	private String 	mirrorV = "0";
	
	private String 	mirrorH = "0";
	
	private String 	lightMode = "1";
	
	private String 	streamType = "1";
	
	private boolean loaclRec = false;
	
	private boolean ready = false;
	private int 	selectedIndex = 0;
	private int 	retryCount = 0;
	
	/**
	 * Starts as an empty string and setIpcamModel ignores null, so the model is never null.
	 */
	private String  ipcamModel = "";
	private boolean audioSupport = false;
	private String 	status = "";
	/**
	 * Created eagerly, so getMotionDetectConfig returns a usable object until
	 * setMotionDetectConfig or setDetectionConfig replaces it, possibly with null.
	 */
	private DetectionConfig motionDetectConfig = new DetectionConfig();
	
	/**
	 * Its fields are public and mutable. The instance returned by getMotionDetectConfig is the
	 * live one, so changing it changes this camera.
	 */
	public static class DetectionConfig implements java.io.Serializable {
		public boolean enabled = false;
		public String mode = "0";
		public String region = "";
	}
	
	private boolean 	lineCross;
	private boolean 	intrusion;
	private boolean 	smartDetect;
	private boolean 	personDetect;
	private boolean 	alarmEnable;
	private boolean 	strongLightAlarmEnable;
	private boolean 	tampered;
	private boolean 	pir;
	private boolean 	loitering;
	private boolean 	online;
	private boolean 	recordingEnabled;
	
	private int 	displayOrder;
	private String 	ipAddress;
	private String 	streamUrl;
	private int 	sensorLevel;
	private String 	firmware;
	/**
	 * Created eagerly. addExtraInfo writes its plan status and isExtraFlagSet reads it back.
	 */
	private SubscriptionData subscriptionData = new SubscriptionData();
	
	public IpcamInfo() {
	}
	
	public IpcamInfo(String ipcamId, String displayName) {
		super();
		this.ipcamId = ipcamId;
		this.displayName = displayName;
	}

	@Override
	public String toString() {
		// Uses the default locale, which only affects the %d of pirSensitivity. Arrays.toString
		// prints "null" for an unset array. status, online, streamUrl and the detection flags are
		// left out of the text.
		return String.format(Locale.getDefault(), "IpcamInfo [eventId=%s, eventTime=%s, opuId=%s, opuName=%s, valueName=%s, total=%s, section=%s, endMark=%s, ipcamId=%s, displayName=%s, iv=%s, key=%s, lineState=%s, cdaStatus=%s, function=%s, girdOrder=%s, pirSensitivity=%d, mirrorV=%s, mirrorH=%s, lightMode=%s, loaclRec=%s]",
				eventId, eventTime, opuId, opuName, valueName, total, section, endMark,
				ipcamId, displayName, Arrays.toString(iv), Arrays.toString(key), lineState, cdaStatus, 
				function, girdOrder, pirSensitivity, mirrorV, mirrorH, lightMode, loaclRec);
	}
	
	public boolean isOnline() {
		return this.online;
	}
	
	public boolean isAudioSupported() {
		return this.audioSupport;
	}
	
	public boolean isLineActive() {
		// Null counts as inactive. Any other value except "0" counts as active, so "1" or "2" give
		// true and "0" gives false.
		return this.lineState != null ? !"0".equals(this.lineState) : false;
	}
	
	public boolean isScameraModel() {
		// Exact, case-sensitive match against "SCAMERA".
		return "SCAMERA".equals(this.ipcamModel);
	}
	
	public boolean isFullyEnabled() {
		// Both conditions must hold. Plan status "1" with line state "0" gives false; plan "1"
		// with line "1" gives true.
		return isExtraFlagSet() && isLineActive(); 
	}
	
	public boolean isRecordingEnabled() {
		return this.recordingEnabled;
	}
	
	public boolean isExtraFlagSet() {
		// "1".equals tolerates a null plan status and returns false for it.
		return "1".equals(this.subscriptionData.getPlanStatus());
	}
	
	public boolean isImpactFunction() {
		// Substring test on the function list, so "impact,pir" makes both isImpactFunction and
		// isPirFunction true. A null function gives false.
		return this.function != null ? this.function.contains("impact") : false;
	}
	
	public boolean isPirFunction() {
		return this.function != null ? this.function.contains("pir") : false;
	}
	
	public boolean isTamper() {
		return this.tampered;
	}

	public boolean isLineCross() {
		return this.lineCross;
	}
	
	public boolean hasPirFunction(){
		// Same test as isPirFunction.
		return this.function != null ? this.function.contains("pir") : false;
	}

	public boolean isIntrusion() {
		return this.intrusion;
	}
	
	public boolean isLoitering() {
		return this.loitering;
	}
	
	public boolean isSmartDetect() {
		return this.smartDetect;
	}
	
	public boolean isPersonDetect() {
		return this.personDetect;
	}
	
	public boolean isSoundDetect() {
		return this.function != null ? this.function.contains("sound_detect") : false;
	}

	public boolean isAlarmEnabled() {
		return this.alarmEnable;
	}
	
	public boolean isSceneChange() {
		// Reads strongLightAlarmEnable, the field that setSceneChange writes.
		return this.strongLightAlarmEnable;
	}
	
	public boolean isMotionAlarm() {
		// Reads pir, which setMotionAlarm writes.
		return this.pir;
	}

	
	// Prop Getter
	
	public String getStreamType() {
		// getAutoNightVision reads this same field.
		return this.streamType;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	public String getDisplayName() {
		return displayName;
	}

	public String getSectionName() {
		return sectionName;
	}

	public String getIpcamId() {
		return ipcamId;
	}

	public String getLightMode() {
		return lightMode;
	}

	public String getMirrorH() {
		return mirrorH;
	}

	public String getMirrorV() {
		return mirrorV;
	}

	public String getOpuId() {
		return this.opuId;
	}

	public String getOpuName() {
		return this.opuName;
	}

	public String getStatus() {
		return status;
	}
	
	public String getDescription () {
		// A null part appears as the text "null": opuName null with displayName "Door" gives
		// "null: Door".
		return String.format("%s: %s", this.opuName, this.displayName);
	}

	public int getPirSensitivity() {
		return pirSensitivity;
	}

	public String getStreamUrl() {
		return streamUrl;
	}

	public int getSensorLevel() {
		return sensorLevel;
	}

	public int getRetryCount() {
		return retryCount;
	}


	public void setCdaStatus(String cdaStatus) {
		if (cdaStatus != null && cdaStatus.length() > 0) {
			this.cdaStatus = cdaStatus;
		}
	}

	public void setIpcamModel(String ipcamModel) {
		// Empty strings are accepted here, unlike in setLineState and setCdaStatus.
		if (ipcamModel != null) {
			this.ipcamModel = ipcamModel;
		}
	}

	public void setLineState(String lineState) {
		if (lineState != null && lineState.length() > 0) {
			this.lineState = lineState;
		}
	}

	public void setIv(byte[] iv) {
		this.iv = iv;
	}

	public void setKey(byte[] key) {
		this.key = key;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public void setGirdOrder(String girdOrder) {
		this.girdOrder = girdOrder;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}

	public void setIpcamId(String ipcamId) {
		this.ipcamId = ipcamId;
	}

	public void setLightMode(String lightMode) {
		this.lightMode = lightMode;
	}

	public void setMirrorH(String mirrorH) {
		this.mirrorH = mirrorH;
	}

	public void setMirrorV(String mirrorV) {
		this.mirrorV = mirrorV;
	}

	public void setOpuId(String opuId) {
		this.opuId = opuId;
	}

	public void setOpuName(String opuName) {
		this.opuName = opuName;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setPirSensitivity(int pirSensitivity) {
		this.pirSensitivity = pirSensitivity;
	}


	public DetectionConfig getMotionDetectConfig() {
		return motionDetectConfig;
	}


	public void setMotionDetectConfig(DetectionConfig motionDetectConfig) {
		this.motionDetectConfig = motionDetectConfig;
	}

	public void setStreamUrl(String streamUrl) {
		this.streamUrl = streamUrl;
	}


	public boolean isReady() {
		return ready;
	}


	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	public int getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}


	public void setSensorLevel(int sensorLevel) {
		this.sensorLevel = sensorLevel;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}
	
	
	public boolean isLegacyModel(String modelNo) {
		// Both tests must pass. modelNo "8" with stored model "522" gives true; modelNo "8" with
		// model "521" gives false.
		return ("8".equals(modelNo) || "8-".equals(modelNo)) && 
				("520".equals(ipcamModel) || "522".equals(ipcamModel));
	}

	private String recordMode = "1";
	
	public String getRecordMode() {
		return recordMode;
	}
	
	public void setRecordMode(String recordMode) {
		this.recordMode = recordMode;
	}
	
	public void setLoaclRec(boolean loaclRec) {
		this.loaclRec = loaclRec;
	}

	public void setRecordingEnabled(boolean recordingEnabled) {
		this.recordingEnabled = recordingEnabled;
	}

	/**
	 * super.clone makes a shallow copy. The iv and key arrays, motionDetectConfig and
	 * subscriptionData are shared with the original, so changing them through either object
	 * changes both.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public void onFlagSkipped(boolean flag) {

	}

	public void onFlagIgnored(boolean flag) {

	}

	public void setLineCross(boolean lineCross) {
		this.lineCross = lineCross;
	}

	public void setIntrusion(boolean intrusion) {
		this.intrusion = intrusion;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public String getFunction() {
		return function;
	}

	public void setSmartDetect(boolean smartDetect) {
		this.smartDetect = smartDetect;

	}

	public void setPersonDetect(boolean personDetect) {
		this.personDetect = personDetect;
	}

	public String getLineState() {
		return lineState;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void addExtraInfo(String planStatus) {
		// Sets the plan status tested by isExtraFlagSet and isFullyEnabled. Only "1" counts as
		// set.
		this.subscriptionData.setPlanStatus(planStatus);
	}

	public void setAudioSupport(boolean audioSupport) {
		this.audioSupport = audioSupport;
	}

	public void setMotionAlarm(boolean pir) {
		this.pir = pir;
	}

    /**
     * getHumanDetect and setHumanDetect read and write this same field, so each setter overwrites
     * the other.
     */
    public void setFirmware(String firmwareVersion) {
        this.firmware = firmwareVersion;
    }

    /**
     * setAlarmEnabled writes the same field, and isAlarmEnabled, isResolutionSupported and
     * supportsResolutionOne all read it.
     */
    public void setAlarmEnable(boolean alarmEnabled) {
        this.alarmEnable = alarmEnabled;
    }

    public String getFirmware() {
        return this.firmware;
    }

    public void setSceneChange(boolean hasSceneChange) {
        this.strongLightAlarmEnable = hasSceneChange;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

	public void setTamper(boolean tampered) {
		this.tampered = tampered;
	}

	public void setLoitering(boolean isLoitering) {
		this.loitering = isLoitering;
	}

	// Callers' names for the fields above (status = OST size text, firmware = human detection,
	// alarmEnable = resolution option "1", streamType = IR night vision, recordMode = video size,
	// mirrorH/mirrorV = mirror/flip).
	public String getStatusText() {
		// Same field as getStatus, so setStatus and setStatusText are interchangeable.
		return status;
	}

	public void setStatusText(String status) {
		this.status = status;
	}

	public String describeDevice() {
		return getDescription();
	}

	public DetectionConfig getDetectionConfig() {
		// Returns the same live DetectionConfig as getMotionDetectConfig.
		return motionDetectConfig;
	}

	public void setDetectionConfig(DetectionConfig detectionConfig) {
		this.motionDetectConfig = detectionConfig;
	}

	public String getFirmwareVersion() {
		return firmware;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmware = firmwareVersion;
	}

	public String getHumanDetect() {
		return firmware;
	}

	public void setHumanDetect(String humanDetect) {
		this.firmware = humanDetect;
	}

	public String getFunctions() {
		return function;
	}

	public String getId() {
		// getId returns the same field as getIpcamId. getName and getLabel both return
		// displayName.
		return ipcamId;
	}

	public String getName() {
		return displayName;
	}

	public String getLabel() {
		return displayName;
	}

	public void setAlarmEnabled(boolean alarmEnabled) {
		this.alarmEnable = alarmEnabled;
	}

	public void setLocalRecord(boolean localRecord) {
		// Writes the same field as setLoaclRec.
		this.loaclRec = localRecord;
	}

	public void setProductModel(String productModel) {
		// Goes through setIpcamModel, so a null model is ignored here as well.
		setIpcamModel(productModel);
	}

	public boolean isSCamera() {
		return isScameraModel();
	}

	public String getMirrorMode() {
		return mirrorH;
	}

	public void setMirrorMode(String mirrorMode) {
		this.mirrorH = mirrorMode;
	}

	public void setFlipMode(String flipMode) {
		this.mirrorV = flipMode;
	}

	public String getAutoNightVision() {
		// Backed by streamType, default "1", which getStreamType and setStreamType also use.
		return streamType;
	}

	public void setAutoNightVision(String autoNightVision) {
		this.streamType = autoNightVision;
	}

	public boolean isResolutionSupported() {
		return alarmEnable;
	}

	public boolean supportsResolutionOne() {
		return alarmEnable;
	}

	public void setVideoSize(String size) {
		// Stores into recordMode, so getRecordMode returns the size set here. The default is "1".
		setRecordMode(size);
	}

	/**
	 * ProductTourManager.isCameraAvailable and isSensorAvailable return this flag for the device
	 * they look up.
	 */
	private boolean demo;

	public boolean isDemo() {
		return demo;
	}

	public void setDemo(boolean demo) {
		this.demo = demo;
	}
}
