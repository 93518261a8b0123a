/*
 * Holds one device's properties as strings and answers many classification checks from three
 * inputs. The type name is compared as text, and the type id is matched by value. The function
 * code is a decimal integer read as a bit mask, parsed again on every call; unparseable codes make
 * the bit checks return false rather than throw. Incoming updates arrive as SensorData name and
 * value pairs, which applySensorData writes into the matching fields.
 */
package com.ralvovo.model;

import java.io.Serializable;
import java.util.ArrayList;

import com.ralvovo.utils.FileUtils;

import org.json.JSONObject;

/**
 * Device information
 */
public class SensorInfo implements Serializable,  SensorTag, SubscriptionInfo {
    private String sensorId = null;
    private String displayName = null;
    /**
     * The default type id is kept until setTypeId. isKnownTypeId, isWifiTypeSupported and
     * updateSwitchValue call into it directly, so it must not be set to null.
     */
    private  String typeId = "10300";
    /**
     * Starts at "0", which isLineStateActive treats as inactive.
     */
    private String lineState = "0";
    private String typeName;
    /**
     * A decimal int string whose bits drive the flag checks; null or non-numeric text makes every
     * bit check false.
     */
    private String functionCode;
    /**
     * A second decimal bit mask, read only by hasEnableBit.
     */
    private String enableCode;
    private String rawValue = "";
    /**
     * setValue keeps this non-null. For type 5212 it holds a JSON object of switch values keyed by
     * index.
     */
    private String value = "";
    private String currentTemp;
    private String hiTemp;
    private String loTemp;
    private String coolDegree;
    private String heatDegree;
    private String location;
    private String powerState = "0";
    private String description = "";
    /**
     * Receives pending values through addPendingValue.
     */
    private SubscriptionInfo.SubscriptionData valueQueue = new SubscriptionInfo.SubscriptionData();
    private String extraInfo;
    private String contactId;
    private String mode;
    private String modeDetail;
    
    /**
     * isEnabled treats "1" as enabled; ALLOW_AUTO pairs in applySensorData overwrite it.
     */
    private String enabledFlag = "1";
    private String illumination;
    private String degreeUnit;
	private String alarmState = "0";
    private String pairState = "0";
    private String firmwareVersion;
    /**
     * setDisplayText stores "" for null, so this is never null through the setter.
     */
    private String displayText = "";
    private boolean pending = false;

    public String getTypeName() {
        return this.typeName;
    }


    public boolean isWifiTrioSensor() {
        // The literal comes first, so a null type name gives false instead of throwing; the other
        // name checks follow the same pattern.
        return("Wifi Trio Sensor").equalsIgnoreCase(this.typeName);
    }
    
    public String getValue() {
        return this.value;
    }

    public boolean isDoorLock() {
        return("DoorLock").equalsIgnoreCase(this.typeName);
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getTypeId() {
        return this.typeId;
    }

    /**
     * True for nine ids: 5700, 5501, 5500, 5200, 5912, 5201, 5900, 5800 and 5502. A switch on a
     * null typeId throws NullPointerException.
     */
    public boolean isKnownTypeId() {
        boolean flag = false;
        switch (this.typeId) {
            case "5700":
            case "5501":
                flag = true;
                break;
            case "5500":
                flag = true;
                break;
            case "5200":
            case "5912":
                flag = true;
                break;
            case "5201":
            case "5900":
                flag = true;
                break;
            case "5800":
            case "5502":
                flag = true;
                break;
        }
        return flag;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public boolean isLegacyTypeId() {
        // True only for ids 5200 and 5212. 5212 is also the one id whose SWITCH updates go into a
        // JSON value.
        return("5200").equals(this.typeId) || ("5212").equals(this.typeId);
    }

    public void setValue(String value) {
        // Null is stored as "", which updateSwitchValue relies on when it calls value.isEmpty().
        if(value == null) {
            this.value = "";
        } else {
            this.value = value;
        }
    }

    public boolean isBatterySiren() {
        return("Battery Siren").equalsIgnoreCase(this.typeName);
    }

    public boolean isBedSensor() {
        return("BedSensor").equalsIgnoreCase(this.typeName);
    }

    public boolean isComgo() {
        return("Comgo").equalsIgnoreCase(this.typeName);
    }

    public boolean hasFunctionCode() {
        boolean flag = false;
        try{
            // Integer.valueOf throws NumberFormatException for null as well as for non-numeric
            // text; both are printed and give false.
            int code = Integer.valueOf(this.functionCode);
            // Only a positive code counts. A code with bit 31 set parses negative, so it gives
            // false here while hasValidFunctionCode accepts it.
            if(code > 0)
                flag = true;
        } catch(NumberFormatException ex) {
            ex.printStackTrace();
        }

        return flag;
    }

    public boolean hasMultipleFunctionFlags() {
        try{
            int code = Integer.valueOf(this.functionCode);
            // code & (code - 1) clears the lowest set bit, so anything left means at least two
            // bits. For 6, 6 & 5 = 4 gives true; for 4, 4 & 3 = 0 gives false.
            return (code != 0 && (code & (code -1) ) != 0);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        return false;
    }


    public boolean isMagneticLike() {
        // True for a Magnetic Sensor or Wifi Contact Sensor name, or for bit 1 on a nonzero code.
        boolean flag = false;
        if(this.isMagneticSensor())
            flag = true;
        if(this.isWifiContactSensor())
            flag = true;
        if(this.hasValidFunctionCode() && this.hasFunctionFlag(1))
            flag = true;
        return flag;
    }

    public boolean isType10802() {
        return("10802").equals(this.typeId);
    }

    public boolean isDimmer() {
        return("Dimmer").equalsIgnoreCase(this.typeName);
    }

    public boolean isPillDevice() {
        boolean flag = this.isPillDispenser();
        if(this.isPillboxSensor())
            flag = true;
        return flag;
    }

    public boolean isDongle() {
        return("Dongle").equalsIgnoreCase(this.typeName);
    }

    public boolean isDoorBell() {
        return "DoorBell".equalsIgnoreCase(this.typeName);
    }
    public boolean isLockOrDoorLock() {
        return "LockState".equalsIgnoreCase(this.typeName) || "DoorLock".equalsIgnoreCase(this.typeName);
    }
    public boolean isWifiGarageOpener() {
        return "Wifi Garage Opener".equalsIgnoreCase(this.typeName);
    }
    public boolean isGarageDoorTiltSensor() {
        return "Garage Door Tilt Sensor".equalsIgnoreCase(this.typeName);
    }

    public boolean hasAlarmFlags() {
        // True when the code is nonzero and carries bit 4096 or bit 2097152; either bit alone is
        // enough.
        boolean flag = false;
        if(this.hasValidFunctionCode()) {
            boolean f1 = this.hasFunctionFlag(4096);
            boolean f2 = this.hasFunctionFlag(2097152);
            if(f1 || f2)flag = true;
        }
        return flag;
    }


    public boolean isUnknownType() {
        // Only the empty type name matches, and a null name gives false. isUnclassified and isHue
        // give the same answer.
        return "".equalsIgnoreCase(this.typeName);
    }

    public boolean isType221() {
        return "221".equals(this.typeId);
    }

    public boolean isThermostatOrType5919() {
        return "5919".equals(this.typeId) || this.isThermostat();
    }

    public boolean hasSecondaryFlag() {
        // With a nonzero code, bit 4 decides. Otherwise the answer falls back to an empty type
        // name, so name "" with code "0" gives true.
        if(this.hasValidFunctionCode()) {
            return this.hasFunctionFlag(4);
        }
        return "".equalsIgnoreCase(this.typeName);
    }

    public boolean hasTamperFlag() {
        if(this.hasValidFunctionCode() && this.hasFunctionFlag(0x80000)) {
            return true;
        }
        return false;
    }

    public String getDisplayText() {
        return this.displayText;
    }

    public boolean isInactivitySensor() {
        return "Inactive PIR".equalsIgnoreCase(this.typeName) || "Inactivity Sensor".equalsIgnoreCase(this.typeName);
    }

    public void setDisplayText(String displayText) {
        if(displayText == null) {
            this.displayText = "";
        } else {
            this.displayText = displayText;
        }
    }

    public boolean isLocatorOrFallSensor() {
        // True for a Locator or Smart Fall Detector name, for both extended bits set, or for type
        // id 5114, which isPanicSensor also checks.
        return ("Locator".equalsIgnoreCase(this.typeName)) || (isSmartFallDetector()) || (hasExtendedFlags() || ("5114".equals(this.typeId)));
    }
    public void checkString(String s) {
        if (s != null) {
            s.length();
        }
    }
    public boolean isLockStateSensor() {
        return "LockState".equalsIgnoreCase(this.typeName);
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public boolean isPillboxSensor() {
        return "Pillbox Sensor".equalsIgnoreCase(this.typeName);
    }

    public String getEnableCode() {
        return this.enableCode;
    }

    public boolean getPending() {
        return this.pending;
    }

    public String getModeDetail() {
        return this.modeDetail;
    }

    public boolean isLineStateActive() {
        // Line states "1" and "2" both count as active; isLineStateTwo picks out "2" alone.
        return ("1".equals(this.lineState)) || ("2").equals(this.lineState);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isPresenceSensor() {
        // True when bit 2, an empty type name or bit 4 holds. With a zero or bad code, both bit
        // checks reduce to the empty-name test.
        boolean flag = false;
        if(this.hasPrimaryFlag())
            flag = true;
        if(this.isUnclassified())
            flag = true;
        if(this.hasSecondaryFlag())
            flag = true;
        return flag;
    }

    public String getHeatDegree() {
        return this.heatDegree;
    }

    public boolean isPillDispenser() {
        return "Pill Dispenser".equalsIgnoreCase(this.typeName);
    }

    public String getHiTemp() {
        return hiTemp;
    }


    public boolean hasEnableFlag() {
       // Reads the enable code, not the function code.
       return this.hasEnableBit(2);
    }

    public String getDegreeUnit() {
        return this.degreeUnit;
    }

    public boolean hasPrimaryFlag() {
        // Same shape as hasSecondaryFlag, but tests bit 2.
        if(this.hasValidFunctionCode())
            return this.hasFunctionFlag(2);

        return "".equalsIgnoreCase(this.typeName);
    }


    public String getIllumination() {
        return this.illumination;
    }

    public boolean isRepeater() {
        return("Repeater").equalsIgnoreCase(this.typeName) || ("Wifi Repeater").equalsIgnoreCase(this.typeName);
    }

    public String getPowerState() {
        return this.powerState;
    }

    public boolean isCurtain() {
        return("Roller").equalsIgnoreCase(this.typeName) || ("Curtain").equalsIgnoreCase(this.typeName);
    }

    public String getRawValue() {
        return rawValue;
    }

    public boolean hasExtendedFlags() {
        // Both 0x20000000 and 0x40000000 must be set. "1610612736" (0x60000000) gives true;
        // "536870912" (0x20000000 alone) gives false.
        boolean flag = false;
        if(!this.hasValidFunctionCode())return flag;
        if(!this.hasFunctionFlag(0x20000000))return flag;
        if(this.hasFunctionFlag(0x40000000)) {
            return true;
        }
        return flag;
    }

    public String getLineState() {
        return this.lineState;
    }

    public boolean isSirenLike() {
        return("Siren").equalsIgnoreCase(this.typeName) || this.isWifiSiren() || this.isBatterySiren();
    }

    public String getLoTemp() {
        return this.loTemp;
    }

    public boolean isSmartFallDetector() {
        return("Smart Fall Detector").equalsIgnoreCase(this.typeName);
    }

    public String getAlarmState() {
        return this.alarmState;
    }


    public void setRawValue(String v) {
        this.rawValue = v;
    }


    public void setLineState(String lineState) {
        // Null or empty input leaves the previous line state in place.
        if(lineState == null)return;
        if(lineState.length() > 0)
            this.lineState = lineState;
    }

    public boolean isStructure() {
        return("Structure").equalsIgnoreCase(this.typeName);
    }


    public String getMode() {
        return this.mode;
    }


    public boolean isSwitch() {
        return("Switch").equalsIgnoreCase(this.typeName) || ("Meter Switch").equalsIgnoreCase(this.typeName);
    }


    public String getEnabledFlag() {
        return this.enabledFlag;
    }

    public boolean isControlDevice() {
        // True for a Wifi Trio Sensor, Thermostat, Dimmer, Switch or empty type name, or for bit
        // 256 on a nonzero code.
        boolean bl = false;
        if(this.isWifiTrioSensor())bl = true;
        if(this.isThermostat())bl = true;
        if(this.hasValidFunctionCode() && this.hasFunctionFlag(256))
            bl = true;
        if(this.isDimmer())bl = true;
        if(this.isUnknownType())bl = true;
        if(this.isSwitch())bl = true;
        return bl;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public boolean isThermostat() {
        return("Thermostat").equalsIgnoreCase(this.typeName);
    }

    public String getFirmwareVersion() {
        return this.firmwareVersion;
    }


    public boolean isTrackingSensor() {
        return("Tracking Sensor").equalsIgnoreCase(this.typeName);
    }

    public void setEnabledFlag(String flag) {
        this.enabledFlag = flag;
    }

    public String getPairState() {
        return this.pairState;
    }

    public void setPairState(String v) {
        this.pairState = v;
    }

    public boolean hasValidFunctionCode() {
        // Accepts any nonzero integer, negative ones included, and swallows parse errors without
        // printing, unlike hasFunctionCode and hasFunctionFlag. hasPrimaryFlag and
        // hasSecondaryFlag use it to choose between the bit test and the type-name fallback.
        if(!FileUtils.hasText(this.functionCode))
            return false;

        try {
            int fcode =Integer.valueOf(this.functionCode);
            if(fcode != 0) {
                return true;
            }
        } catch (NumberFormatException ex) {
        }
        return false;
    }


    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getSensorId() {
        return this.sensorId;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public boolean isWifiBridge() {
        return("Wifi Bridge").equalsIgnoreCase(this.typeName);
    }

    public String getContactId() {
        return this.contactId;
    }

    public void addPendingValue(String v) {
        this.valueQueue.setPlanStatus(v);
    }

    public boolean isWifiContactSensor() {
        return("Wifi Contact Sensor").equalsIgnoreCase(this.typeName);
    }

    public String getLocation() {
        // A null location reads as "".
        return location == null ? "" : location;
    }

    public boolean isUnclassified() {
        return "".equalsIgnoreCase(this.typeName);
    }

    public String getDescription() {
        return this.description;
    }

    public void setSensorId(String sensorId) {
        this.sensorId = sensorId;
    }

    public  boolean isWifiTypeSupported() {
        if (typeName == null)
            return false;
        // Unlike the other name checks, this one is case-sensitive, so "wifi siren" fails here but
        // passes isWifiSiren. The empty name is also in the list.
        boolean flag = this.typeName.equals("Wifi Contact Sensor")
                || this.typeName.equals("")
                || this.typeName.equals("Wifi Siren")
                || this.typeName.equals("Wifi SonicHeat")
                || this.typeName.equals("Wifi Trio Sensor")
                || this.typeName.equals("Wifi Panic")
                || this.typeName.equals("Wifi Remote")
                || this.typeName.equals("LockState")
                || this.typeName.equals("Wifi Garage Opener")
                || this.typeName.equals("Pill Dispenser")
                || this.typeName.equals("Switch")
                || this.typeName.equals("BedSensor")
                || this.typeName.equals("Wifi Repeater");


        // Ids 5200 and 5912 are excluded even for a listed name; typeId must be non-null here.
        return (flag && !typeId.equals("5200") && !typeId.equals("5912"));
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public boolean isWifiSiren() {
        return("Wifi Siren").equalsIgnoreCase(this.typeName);
    }

    public void setLocation(String location) {
        this.location =  location;
    }


    public void setDescription(String description) {
        this.description = description;
    }


    public boolean isActivitySensor() {
        return("Activity Sensor").equalsIgnoreCase(this.typeName);
    }

    public boolean isPrimaryDevice() {
        // Checks the same nine conditions as isStandardDevice in a different order, so both always
        // return the same result.
        boolean flag = this.isSwitch();
        if(this.isDimmer())flag = true;
        if(this.hasAlarmFlags())flag = true;
        if(this.isDoorLock())flag = true;
        if(this.isCurtain())flag = true;
        if(this.isWifiGarageOpener())flag = true;
        if(this.isLockOrDoorLock())flag = true;
        if(this.isUnknownType())flag = true;
        if(this.isDoorBell())flag = true;

        return  flag;
    }

    public boolean isStandardDevice() {
        boolean flag = this.isSwitch();
        if(this.hasAlarmFlags())flag = true;
        if(this.isDoorLock())flag = true;
        if(this.isCurtain())flag = true;
        if(this.isDimmer())flag = true;
        if(this.isWifiGarageOpener())flag = true;
        if(this.isLockOrDoorLock())flag = true;
        if(this.isUnknownType())flag = true;
        if(this.isDoorBell())flag = true;

        return flag;
    }

    public boolean isLineStateTwo() {
        return("2").equals(this.lineState);
    }

    public boolean isLocatorSensor(boolean exactMatch) {
        // With exactMatch, only the Locator name counts; without it, the wider
        // isLocatorOrFallSensor set applies.
        if(exactMatch) {
            return "Locator".equalsIgnoreCase(this.typeName);
        }
        return this.isLocatorOrFallSensor();
    }


    public String getCurrentTemp() {
        return currentTemp;
    }

    public void onPowerChange(boolean flag) {

    }

    public String getCoolDegree() {
        return this.coolDegree;
    }


    public void setCoolDegree(String coolDegree) {
        this.coolDegree = coolDegree;
    }


    public void setPending(boolean  flag) {
        this.pending =flag;
    }


    public void setIllumination(String v) {
        this.illumination = v;
    }


    public void setCurrentTemp(String currentTemp) {
        this.currentTemp = currentTemp;
    }


    public boolean isPanicSensor(boolean exactMatch) {
        // With exactMatch, only type id 5114 counts; otherwise the Panic and Wifi Panic names also
        // count.
        if(exactMatch) {
            return("5114").equals(this.typeId);
        }
        return("Panic").equalsIgnoreCase(this.typeName) || ("Wifi Panic").equalsIgnoreCase(this.typeName) || ("5114").equals(this.typeId);
    }

    public boolean hasEnableBit(int flags) {
        boolean flag = false;
        try{
            int code = Integer.valueOf(this.enableCode);
            // Any overlap counts here, unlike hasFunctionFlag, which needs every bit. Enable code
            // "2" passes hasEnableBit(6), while function code "2" fails hasFunctionFlag(6).
            if((code & flags) != 0)flag = true;
        } catch(NumberFormatException ex) {
        }
        return flag;
    }


    public void setEnableCode(String code) {
        this.enableCode = code;
    }


    public void setModeDetail(String v) {
        this.modeDetail = v;
    }


    public String getFunctionCode() {
        return this.functionCode;
    }


    public void setFunctionCode(String code) {
        this.functionCode = code;
    }


    public void setHeatDegree(String v) {
        this.heatDegree = v;
    }


    public void setHiTemp(String v) {
        this.hiTemp = v;
    }


    public void setDegreeUnit(String v) {
        this.degreeUnit = v;
    }


    public void setPowerState(String v) {
        // Null is ignored, keeping the default "0" or the last value.
        if(v == null)return;
        this.powerState = v;
        boolean f = ("0").equals(v);
    }


    public void setLoTemp(String v) {
        this.loTemp = v;
    }


    public void setAlarmState(String v) {
        this.alarmState = v;
    }


    public String getExtraInfo() {
        // Null extra info reads as "", and getOpuUid inherits that.
        return this.extraInfo == null ? "" : this.extraInfo;
    }


    private boolean isMagneticSensor() {
        return("Magnetic Sensor").equalsIgnoreCase(this.typeName);
    }

    public void handleUpdate(String v) {

    }
    public void applySensorData(SensorData data) {
        // Walks the names in order and takes the value at the same position, so values must be at
        // least as long as names or get throws IndexOutOfBoundsException. A null name makes the
        // switch throw NullPointerException. A later pair for the same key overwrites an earlier
        // one.
        ArrayList<String> names = data.getNames();
        ArrayList<String> values = data.getValues();
        for(int i = 0; i < names.size(); i ++) {
            String name = names.get(i);
            String val = values.get(i);
            switch(name) {
                case "HEAT_DEGREE":
                    this.setHeatDegree(val);
                    break;
                case "COOL_DEGREE":
                    this.setCoolDegree(val);
                    break;
                case "DEGREE":
                    this.setCurrentTemp(val);
                    break;
                case "ALLOW_AUTO":
                    this.setEnabledFlag(val);
                    break;
                // HUMIDITY is written to degreeUnit, and TEMPERATURE_UNIT below is written to
                // description, so those getters return these values.
                case "HUMIDITY":
                    this.setDegreeUnit(val);
                    break;
                case "HIGH_TEMP":
                    this.setHiTemp(val);
                    break;
                case "LOW_TEMP":
                    this.setLoTemp(val);
                    break;
                case "ILLUMINATION":
                    this.setIllumination(val);
                    break;
                case "FAN":
                    this.setModeDetail(val);
                    break;
                case "MODE":
                        this.setMode(val);
                break;
                case "TEMPERATURE_UNIT":
                    this.setDescription(val);
                    break;
                case "SWITCH":
                      // The index comes from the message, not from the pair, so every SWITCH pair
                      // in one message updates the same index.
                      this.updateSwitchValue(data.getIndex(), val);
                    break;
                default:
                    // Any other key, unknown ones included, sets value only when non-empty, so an
                    // empty value never clears it.
                    if(!(val == null || val.isEmpty())) {
                        this.setValue(val);
                    }
            }
        }
    }

    public boolean hasFunctionFlag(int bits) {
        boolean bl = false;
        try{
            int code = Integer.valueOf(this.functionCode);
            // Every requested bit must be set. Code "6" with bits 2 gives 6 & 2 = 2, which is
            // true; with bits 3 it gives 6 & 3 = 2, not 3, which is false. Bad codes are printed
            // and give false.
            if((code & bits) == bits)return true;
        } catch(NumberFormatException ex) {
            ex.printStackTrace();
        }
        return bl;
    }

    // type 5212 keeps its switch values as JSON keyed by index
    private void updateSwitchValue(String index, String newValue) {
        // A null or empty index or value leaves value unchanged.
        if(newValue == null || newValue.isEmpty() || index == null || index.isEmpty()) return;
        // Called outside the try, so a null typeId throws NullPointerException here.
        if(this.typeId.equals("5212")) {
            try {
                // An empty value starts a new object. With value "", index "2" and newValue "1",
                // value becomes {"2":"1"}, and a later index "3" adds a key beside "2". If value
                // is not JSON, the parse throws, the error is printed and value stays as it was.
                JSONObject json = new JSONObject(this.value.isEmpty() ? "{}" : this.value);
                json.put(index, newValue);
                this.setValue(json.toString());
            }catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Every other type keeps a single value, replaced whole.
            this.setValue(newValue);
        }
    }



    @Override
    public String toString() {
        // Leaves out location, power state, description, extra info, alarm and pair state, among
        // others.
        return "SensorInfo [sensorId=" + sensorId + ", displayName="
                + displayName + ", typeId=" + typeId + ", lineState="
                + lineState + ", typeName=" + typeName + ", functionCode="
                + functionCode + ", enableCode=" + enableCode +", value=" + value + ", currentTemp="
                + currentTemp + ", hiTemp=" + hiTemp + ", loTemp=" + loTemp + ", coolDegree=" + coolDegree + " heatDegree=" + heatDegree + " mode=" + mode + "" + modeDetail +" illumination=" + illumination + "]";
    }

    // Callers' names for the fields and checks above (sensorId = uid, displayName = name,
    // extraInfo = owning OPU uid, location = SN/ADSN, powerState = linked DEVICE_UID, displayText =
    // Hue bridge MAC, value = Hue/channel index, firmwareVersion = locator PERIOD, pairState =
    // TIME_REMINDER).
    public String getSensorUid() {
        return sensorId;
    }

    public String getId() {
        return sensorId;
    }

    public String getName() {
        return displayName;
    }

    public String getSensorName() {
        return displayName;
    }

    public String getStatusCode() {
        // Returns displayName, the same field as getName and getSensorName.
        return displayName;
    }

    public String getType() {
        return typeName;
    }

    public String getModel() {
        return typeId;
    }

    public String getOpuUid() {
        // Goes through getExtraInfo, so a missing OPU uid reads as "" rather than null.
        return getExtraInfo();
    }

    public String getAdsn() {
        return getLocation();
    }

    public String getSerialNumber() {
        return getLocation();
    }

    public boolean isSpecialSensor() {
        return isLockStateSensor();
    }

    public String getLinkedUid() {
        return powerState;
    }

    public String getBridgeMac() {
        return displayText;
    }

    public String getHueIndex() {
        return value;
    }

    public String getActionIndex() {
        return value;
    }

    public String getLocatorInterval() {
        return firmwareVersion;
    }

    public String getRepeatValue() {
        return pairState;
    }

    public void setSensorData(SensorData data) {
        applySensorData(data);
    }

    public boolean isEnabled() {
        // Only "1" counts, and enabledFlag starts as "1", so a new sensor reads as enabled.
        return "1".equals(enabledFlag);
    }

    public boolean isConnected() {
        return isLineStateActive();
    }

    public boolean isLock() {
        return isLockOrDoorLock();
    }

    public boolean isLockSensor() {
        return isLockOrDoorLock();
    }

    public boolean isLocator(boolean exactMatch) {
        return isLocatorSensor(exactMatch);
    }

    public boolean isHue() {
        // True only for an empty type name, the same as isHueLamp and isUnknownType.
        return isUnknownType();
    }

    public boolean isHueLamp() {
        return isUnknownType();
    }

    public boolean isOpener() {
        return isWifiGarageOpener();
    }

    public boolean isGarageDoor() {
        return isGarageDoorTiltSensor();
    }

    public boolean isPillTracker() {
        return isPillDevice();
    }

    public boolean isBcgSensor() {
        return isBedSensor();
    }

    public boolean hasFirmwareParams() {
        return isBedSensor();
    }

    public boolean isSmartPlug() {
        return isSwitch();
    }

    public boolean isNetworkDevice() {
        return isWifiTypeSupported();
    }

    public boolean supportsWifi() {
        return isWifiTypeSupported();
    }

    public boolean isValid() {
        // Delegates to isStandardDevice, which matches isPrimaryDevice, so isValid, isDeviceOn and
        // isActuator give one answer.
        return isStandardDevice();
    }

    public boolean isDeviceOn() {
        return isStandardDevice();
    }

    public boolean isActuator() {
        return isPrimaryDevice();
    }

    public boolean isConfigSensor() {
        return isWifiTrioSensor();
    }

    public boolean supportsFallDetection() {
        return isSmartFallDetector();
    }

    public boolean supportsInactivity() {
        return isInactivitySensor();
    }

    public boolean supportsCalibration(boolean exactMatch) {
        return isPanicSensor(exactMatch);
    }

    public boolean isGateway() {
        return isWifiBridge();
    }

    public boolean isNotRemovable() {
        return isDongle();
    }

    public boolean isSystemDevice() {
        return isStructure();
    }

    public boolean isCamera() {
        return "Camera".equalsIgnoreCase(this.typeName);
    }

    private boolean demo;
    private String panelId;

    public boolean isDemo() {
        return demo;
    }

    public void setDemo(boolean demo) {
        this.demo = demo;
    }

    /**
     * The panel a sensor hangs under; null or "0" for a sensor directly under its OPU.
     */
    public String getPanelId() {
        return panelId;
    }

    public void setPanelId(String panelId) {
        this.panelId = panelId;
    }
}
