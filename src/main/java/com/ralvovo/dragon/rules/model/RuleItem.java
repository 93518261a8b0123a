/*
 * Holds one automation rule as plain fields: a trigger with its device type, device id and
 * options, and an action with its device type, device id, index and a startAfter count, plus a
 * rule id and an enabled flag kept as "1" or "0". The nested enums name the trigger, action and
 * device kinds, and TriggerCategory groups the threshold-style triggers. The object moves between
 * Android components as a Parcelable. writeToParcel and the Parcel constructor must write and read
 * the same eleven values in the same order, with each enum carried by its name and a null enum
 * carried as an empty string. copyFrom and the copy constructor take every field from another
 * instance.
 */
package com.ralvovo.dragon.rules.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.annotation.KeepName;
import com.ralvovo.utils.FileUtils;

import util.log.Logger;

@KeepName
public class RuleItem implements Parcelable {

    /**
     * Each device kind carries a numeric string code that fromValue maps back to the constant,
     * while the parcel stores the constant name (such as "SENSOR") rather than the code.
     */
    public enum DeviceType {
        OPU("1"),
        IPCAM("2"),
        SENSOR("3"),
        SCENE("4"),
        ;

        private final String value;

        DeviceType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Searches the constants by code. An unknown code matches nothing and falls back to OPU,
         * so "9" yields OPU rather than an error. A null code also falls back to OPU, since
         * String.equals(null) is false.
         */
        public static DeviceType fromValue(String val) {
            for (DeviceType deviceType : DeviceType.values()) {
                if (deviceType.value.equals(val)) {
                    return deviceType;
                }
            }
            return OPU;
        }
    }

    /**
     * RuleTextProvider looks up display names by this enum's ordinal in a string array, so
     * inserting or reordering constants changes which name each action shows.
     */
    public enum ActionType {
        EVENT,
        ARM,
        DISARM,
        ARM_STAY,
        TURN_ON_SWITCH,
        TURN_OFF_SWITCH,
        TURN_ON_CAMERA,
        TURN_OFF_CAMERA,
        PRESS_OPENER,
        OPEN_DOOR,
        STOP_DOOR,
        CLOSE_DOOR,
        LOCK,
        UNLOCK,
        OPEN,
        CLOSE,
        TURN_ON_HUE,
        TURN_OFF_HUE,
        SCENE,
        ;

        /**
         * Matches the exact, case-sensitive constant name. "arm" or null returns EVENT instead of
         * throwing as valueOf would.
         */
        public static ActionType fromName(String name) {
            for (ActionType actionType : ActionType.values()) {
                if (actionType.name().equals(name)) {
                    return actionType;
                }
            }
            return ActionType.EVENT;
        }
    }

    /**
     * RuleTextProvider indexes its trigger-name array by this declaration order, the same ordinal
     * rule that applies to ActionType.
     */
    public enum Trigger {
        EVENT,
        FALL,
        SMOKE,
        WATER,
        EMERGENCY,
        ARM,
        DISARM,
        ARM_STAY,
        TEMP_ABOVE,
        TEMP_BELOW,
        OPEN,
        MOTION,
        OPENER_PRESSED,
        OPEN_DOOR,
        CLOSE_DOOR,
        CONTACT_OPENED,
        CONTACT_CLOSED,
        LUX_ABOVE,
        LUX_BELOW,
        HUMIDITY_ABOVE,
        HUMIDITY_BELOW,
        ;
    }


    /**
     * Groups the above/below triggers so a caller can pick one threshold label per category. NONE
     * covers every trigger that has no threshold.
     */
    public enum TriggerCategory {
        NONE,
        TEMP,
        LUX,
        HUMIDITY,
        ;
    }

    /**
     * Keeps the default "0" until setRuleId or copyFrom assigns an id.
     */
    private String ruleId = "0";
    /**
     * isEnabled accepts only "1", in any case, and setEnabled and copyFrom always write back
     * exactly "1" or "0".
     */
    private String status = "1";  // enable = "1", disable = "0"
    /**
     * Stays null until set, and getTriggerCategory switches on it, so it needs a value before that
     * call.
     */
    private Trigger trigger;        // trigger type
    private DeviceType triggerDeviceType;  // OPU = "1", IPCAM = "2", SENSOR = "3"
    private String triggerDeviceId = "";      // sensor(device) id
    private String triggerOptions = "";
    private ActionType action;      // action type
    /**
     * Goes into the parcel as an int between the action name and the action device type.
     */
    private int startAfter = 0;
    private DeviceType actionDeviceType;   // OPU = "1", IPCAM = "2", SENSOR = "3"
    private String actionDeviceId = "";
    private String actionIndex = "0";

    public RuleItem() {
    }

    public void setEnabled(boolean enabled) {
        if (enabled) {
            this.status = "1";
        } else {
            this.status = "0";
        }
    }

    public void setTriggerDeviceType(DeviceType triggerDeviceType) {
        this.triggerDeviceType = triggerDeviceType;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public void setTriggerDeviceId(String triggerDeviceId) {
        this.triggerDeviceId = triggerDeviceId;
    }

    public void setTriggerOptions(String triggerOptions) {
        this.triggerOptions = triggerOptions;
    }

    public ActionType getAction() {
        return action;
    }

    public String getActionDeviceId() {
        return actionDeviceId;
    }

    public DeviceType getActionDeviceType() {
        return actionDeviceType;
    }

    public String getActionIndex() {
        return actionIndex;
    }

    public String getRuleId() {
        return ruleId;
    }

    public int getStartAfter() {
        return startAfter;
    }

    /**
     * Compares against "1" ignoring case, so a status of "0", "", "true" or null all read as
     * disabled.
     */
    public boolean isEnabled() {
        return "1".equalsIgnoreCase(status);
    }

    public Trigger getTrigger() {
        return trigger;
    }

    public String getTriggerDeviceId() {
        return triggerDeviceId;
    }

    public DeviceType getTriggerDeviceType() {
        return triggerDeviceType;
    }

    /**
     * Maps each above/below pair to its category, for example LUX_BELOW to LUX, and every other
     * trigger to NONE. A null trigger throws NullPointerException from the switch.
     */
    public TriggerCategory getTriggerCategory() {
        switch (trigger) {
            case TEMP_ABOVE:
            case TEMP_BELOW:
                return TriggerCategory.TEMP;
            case LUX_ABOVE:
            case LUX_BELOW:
                return TriggerCategory.LUX;
            case HUMIDITY_ABOVE:
            case HUMIDITY_BELOW:
                return TriggerCategory.HUMIDITY;
            default:
                break;
        }
        return TriggerCategory.NONE;
    }

    public String getTriggerOptions() {

        return triggerOptions;
    }

    @Override
    public String toString() {
        return "RuleItem{" +
                "ruleId='" + ruleId + '\'' +
                ", status='" + status + '\'' +
                ", trigger=" + trigger +
                ", triggerDeviceType=" + triggerDeviceType +
                ", triggerDeviceId='" + triggerDeviceId + '\'' +
                ", triggerOptions='" + triggerOptions + '\'' +
                ", action=" + action +
                ", startAfter=" + startAfter +
                ", actionDeviceType=" + actionDeviceType +
                ", actionDeviceId='" + actionDeviceId + '\'' +
                ", actionIndex='" + actionIndex + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order is the wire format, and the Parcel constructor reads the same sequence. Any
     * write added, removed or reordered here needs the same change there. Each enum goes out as
     * name(), or "" when it is null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ruleId);
        dest.writeString(status);

        if (trigger != null) {
            dest.writeString(trigger.name());
        } else {
            dest.writeString("");
        }

        if (triggerDeviceType != null) {
            dest.writeString(triggerDeviceType.name());
        } else {
            dest.writeString("");
        }

        dest.writeString(triggerDeviceId);
        dest.writeString(triggerOptions);

        if (action != null) {
            dest.writeString(action.name());
        } else {
            dest.writeString("");
        }

        // This is the only non-string value, and its position between action and actionDeviceType
        // must match the readInt in the constructor.
        dest.writeInt(startAfter);

        if (actionDeviceType != null) {
            dest.writeString(actionDeviceType.name());
        } else {
            dest.writeString("");
        }

        dest.writeString(actionDeviceId);
        dest.writeString(actionIndex);
    }

    public void setActionIndex(String actionIndex) {
        this.actionIndex = actionIndex;
    }

    public void setTrigger(Trigger trigger) {
        this.trigger = trigger;
    }

    public void setAction(ActionType action) {
        this.action = action;
    }

    public void setStartAfter(int startAfter) {
        this.startAfter = startAfter;
    }

    public void setActionDeviceType(DeviceType actionDeviceType) {
        this.actionDeviceType = actionDeviceType;
    }

    public void setActionDeviceId(String actionDeviceId) {
        this.actionDeviceId = actionDeviceId;
    }

    /**
     * Returns false and changes nothing when data is null. If a getter throws, it prints the trace
     * and returns false, and some fields may already have been copied.
     */
    public boolean copyFrom(RuleItem data) {
        if (data == null) {
            Logger.log("argument data error.");
            return false;
        }
        try {
            this.ruleId = data.getRuleId();
            // Goes through isEnabled and setEnabled instead of copying the string, so a source
            // status of "2" arrives as "0" and "1" stays "1".
            this.setEnabled(data.isEnabled());
            this.trigger = data.getTrigger();
            this.triggerDeviceType = data.getTriggerDeviceType();
            this.triggerDeviceId = data.getTriggerDeviceId();
            this.triggerOptions = data.getTriggerOptions();
            this.action = data.getAction();
            this.startAfter = data.getStartAfter();
            this.actionDeviceType = data.getActionDeviceType();
            this.actionDeviceId = data.getActionDeviceId();
            this.actionIndex = data.getActionIndex();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * A null argument leaves the field defaults in place, and the boolean returned by copyFrom is
     * dropped.
     */
    public RuleItem(RuleItem data) {
        copyFrom(data);
    }

    /**
     * Reads the values in the order writeToParcel wrote them. An enum name that is not a constant
     * of its enum makes valueOf throw IllegalArgumentException.
     */
    public RuleItem(Parcel in) {
        ruleId = in.readString();
        status = in.readString();

        String temp = in.readString();
        // Skips valueOf when it reads the empty marker written for a null enum, so the field stays
        // null.
        if (!FileUtils.isNullOrEmpty(temp)) {
            trigger = Trigger.valueOf(temp);
        }

        temp = in.readString();
        if (!FileUtils.isNullOrEmpty(temp)) {
            triggerDeviceType = DeviceType.valueOf(temp);
        }

        triggerDeviceId = in.readString();
        triggerOptions = in.readString();

        temp = in.readString();
        if (!FileUtils.isNullOrEmpty(temp)) {
            action = ActionType.valueOf(temp);
        }

        startAfter = in.readInt();

        temp = in.readString();
        if (!FileUtils.isNullOrEmpty(temp)) {
            actionDeviceType = DeviceType.valueOf(temp);
        }

        actionDeviceId = in.readString();

        // Wraps the last read of the sequence, so any exception from it is printed and actionIndex
        // keeps its "0" default.
        try {
            actionIndex = in.readString();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The Android framework uses this to rebuild single items and arrays of items from a parcel.
     */
    public static final Creator<RuleItem> CREATOR = new Creator<RuleItem>() {
        @Override
        public RuleItem createFromParcel(Parcel in) {
            return new RuleItem(in);
        }

        @Override
        public RuleItem[] newArray(int size) {
            return new RuleItem[size];
        }
    };
}
