/*
 * Supplies the text and choices for building a RuleItem: step hints, localized trigger and action
 * names, descriptions and device-picker prompts, all read from app resources through the
 * application context. One shared instance caches the trigger and action name arrays together with
 * the locale they were loaded in. getTriggerNames and getActionNames reload them when the current
 * locale is a different object. assignTriggerDeviceType and assignActionDeviceType fill in a
 * rule's device types from its trigger or action. getTriggerTargets and getActionTargets turn the
 * devices from DeviceManager, or the scenes from SceneManager, into label/value pairs for the
 * matching picker. Names are found by enum ordinal, so the string arrays must list entries in the
 * same order as RuleItem.Trigger and RuleItem.ActionType.
 */
package com.ralvovo.dragon.rules.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Pair;

import com.ralvovo.dragon.OGApplication;
import com.ralvovo.dragon.scene.model.Scene;
import com.ralvovo.model.Device;
import com.ralvovo.model.IpcamInfo;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceManager;
import app.control.SceneManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class RuleTextProvider {
    // singleton instance
    @SuppressLint("StaticFieldLeak")
    private static RuleTextProvider instance;
    /**
     * Taken from OGApplication once, in the constructor, and every string lookup and locale check
     * goes through it.
     */
    private Context context;
    /**
     * getTriggerName indexes this by RuleItem.Trigger ordinal, and each reload replaces the whole
     * list.
     */
    private List<String> triggerNames;
    private List<String> actionNames;
    /**
     * Holds the locale in effect when the name lists were last loaded, and is compared with the
     * current one before the lists are handed out.
     */
    private Locale locale;
    /**
     * Passed to String.format for descriptions. It is read only once, so it does not follow later
     * locale changes.
     */
    private final String appName;

    /**
     * context must be assigned first, because reloadNames and the app_name lookup both read
     * resources through it.
     */
    private RuleTextProvider() {
        context = OGApplication.getInstance().getAppContext();
        reloadNames();
        appName = context.getString(R.string.app_name);
    }

    /**
     * Creates the provider on the first call while holding the class lock, checking again inside
     * the lock so that two threads arriving together build only one. Later calls return the same
     * object.
     */
    public static RuleTextProvider getInstance() {
        if (instance == null) {
            synchronized (RuleTextProvider.class) {
                if (instance == null) {
                    instance = new RuleTextProvider();
                }
            }
        }

        return instance;
    }

    public void release() {

    }

    /**
     * Before Android N it reads the single Configuration.locale field. From N on it takes the
     * first entry of the configuration's locale list.
     */
    private Locale getCurrentLocale() {
        Configuration configuration = context.getResources().getConfiguration();
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? configuration.locale : configuration.getLocales().get(0);
    }

    /**
     * Loads both arrays and records the locale in the same step, so the cached locale always
     * describes the lists that are held.
     */
    private void reloadNames() {
        locale = getCurrentLocale();
        triggerNames = Arrays.asList(context.getResources().getStringArray(R.array.rule_trigger_list_name));
        actionNames = Arrays.asList(context.getResources().getStringArray(R.array.rule_action_list_name));
    }

    /**
     * Maps step indexes to hints: 0 and 1 both ask the user to select a trigger, 2 to select an
     * action, 3 to complete the action, and 4 gives the done text. Any other index returns "".
     */
    public String getStepHint(int which) {
        String rtn = "";
        switch (which) {
            case 0:
                rtn = context.getString(R.string.rule_select_trigger);
                break;
            case 1:
                rtn = context.getString(R.string.rule_select_trigger);
                break;
            case 2:
                rtn = context.getString(R.string.rule_select_action);
                break;
            case 3:
                rtn = context.getString(R.string.rule_complete_action);
                break;
            case 4:
                rtn = context.getString(R.string.rule_done);
                break;
            default:
                break;
        }

        return rtn;
    }

    /**
     * Looks up the description resource for the trigger and formats it with the app name, so a
     * resource with a %s placeholder gets the app name inserted. A null trigger throws from the
     * switch.
     */
    public String getTriggerDescription(RuleItem.Trigger trigger) {
        String hint = "";
        switch (trigger) {
            case EVENT:
                hint = context.getString(R.string.rule_desc_trigger_event);
                break;
            case FALL:
                hint = context.getString(R.string.rule_desc_trigger_fall);
                break;
            case SMOKE:
                hint = context.getString(R.string.rule_desc_trigger_smoke);
                break;
            case WATER:
                hint = context.getString(R.string.rule_desc_trigger_water);
                break;
            case EMERGENCY:
                hint = context.getString(R.string.rule_desc_trigger_emergency);
                break;
            case ARM:
                hint = context.getString(R.string.rule_desc_trigger_arm);
                break;
            case DISARM:
                hint = context.getString(R.string.rule_desc_trigger_disarm);
                break;
            case ARM_STAY:
                hint = context.getString(R.string.rule_desc_trigger_arm_stay);
                break;
            case TEMP_ABOVE:
                hint = context.getString(R.string.rule_desc_trigger_temp_above);
                break;
            case TEMP_BELOW:
                hint = context.getString(R.string.rule_desc_trigger_temp_below);
                break;
            case OPEN:
                hint = context.getString(R.string.rule_desc_trigger_open);
                break;
            case OPEN_DOOR:
                hint = context.getString(R.string.rule_desc_trigger_garage_open);
                break;
            case CLOSE_DOOR:
                hint = context.getString(R.string.rule_desc_trigger_garage_close);
                break;
            case MOTION:
                hint = context.getString(R.string.rule_desc_trigger_motion);
                break;
            case OPENER_PRESSED:
                hint = context.getString(R.string.rule_desc_trigger_opener);
                break;
            case CONTACT_OPENED:
                hint = context.getString(R.string.rule_desc_trigger_contact_opened);
                break;
            case CONTACT_CLOSED:
                hint = context.getString(R.string.rule_desc_trigger_contact_closed);
                break;
            case LUX_ABOVE:
                hint = context.getString(R.string.rule_desc_trigger_lux_above);
                break;
            case LUX_BELOW:
                hint = context.getString(R.string.rule_desc_trigger_lux_below);
                break;
            case HUMIDITY_ABOVE:
                hint = context.getString(R.string.rule_desc_trigger_humidity_above);
                break;
            case HUMIDITY_BELOW:
                hint = context.getString(R.string.rule_desc_trigger_humidity_below);
                break;
            default:
                hint = "";
                break;
        }
        // Formats with the default JVM locale, not the cached one. String.format ignores unused
        // arguments, so a description with no format specifiers comes back as written.
        return String.format(Locale.getDefault(), hint, appName);

    }

    /**
     * Returns the cached list, reloading it first if the locale has changed since the last load.
     */
    public List<String> getTriggerNames() {

        // This is a reference comparison, so any different Locale object triggers a reload, even
        // one equal in value. A reload only re-reads the two resource arrays.
        if (locale != getCurrentLocale()) {
            reloadNames();
        }

        return triggerNames;
    }

    /**
     * Only asks SceneManager to request scenes again. The cached name lists and locale stay as
     * they are.
     */
    public void resetCache() {
        SceneManager.INSTANCE.requestScenes();
    }

    /**
     * The ten temperature, garage-door, contact, lux and humidity triggers get SENSOR, and every
     * other trigger gets OPU. A null item or a rule without a trigger is left untouched. The same
     * ten-trigger split drives getTriggerDeviceHint and getTriggerTargets.
     */
    public void assignTriggerDeviceType(RuleItem item) {
        if (item != null && item.getTrigger() != null) {
            switch (item.getTrigger()) {
                case TEMP_ABOVE:
                case TEMP_BELOW:
                case OPEN_DOOR:
                case CLOSE_DOOR:
                case CONTACT_OPENED:
                case CONTACT_CLOSED:
                case LUX_ABOVE:
                case LUX_BELOW:
                case HUMIDITY_ABOVE:
                case HUMIDITY_BELOW:
                    item.setTriggerDeviceType(RuleItem.DeviceType.SENSOR);
                    break;
                default:
                    item.setTriggerDeviceType(RuleItem.DeviceType.OPU);
                    break;
            }
        }
    }

    /**
     * Uses the cached list without a locale check, so names come in whatever locale was last
     * loaded. HUMIDITY_BELOW is ordinal 20, so the array needs at least 21 entries, or get throws
     * IndexOutOfBoundsException.
     */
    public String getTriggerName(RuleItem.Trigger category) {
        return triggerNames.get(category.ordinal());
    }

    /**
     * Does the same ordinal lookup for actions. SCENE is the last constant at ordinal 18, so the
     * action array needs 19 entries.
     */
    public String getActionName(RuleItem.ActionType category) {
        return actionNames.get(category.ordinal());
    }

    public List<String> getActionNames() {

        if (locale != getCurrentLocale()) {
            reloadNames();
        }
        return actionNames;
    }

    /**
     * Returns a fixed count that does not depend on the cached lists. It equals the number of step
     * indexes, 0 through 4, that getStepHint answers.
     */
    public int getCategoryCount() {
        return 5;
    }

    /**
     * Sets the action device type from the action: EVENT, ARM, DISARM and ARM_STAY get OPU, the
     * two camera actions get IPCAM, and SCENE gets SCENE. Every switch, opener, door, lock, roller
     * and lamp action falls to SENSOR. This matches the kind of object getActionTargets offers for
     * each action.
     */
    public void assignActionDeviceType(RuleItem item) {
        if (item != null && item.getAction() != null) {
            switch (item.getAction()) {
                case EVENT:
                case ARM:
                case DISARM:
                case ARM_STAY:
                    item.setActionDeviceType(RuleItem.DeviceType.OPU);
                    break;
                case TURN_ON_CAMERA:
                case TURN_OFF_CAMERA:
                    item.setActionDeviceType(RuleItem.DeviceType.IPCAM);
                    break;
                case SCENE:
                    item.setActionDeviceType(RuleItem.DeviceType.SCENE);
                    break;
                default:
                    item.setActionDeviceType(RuleItem.DeviceType.SENSOR);
                    break;
            }
        }
    }

    /**
     * Returns the "which device" prompt for the ten triggers that assignTriggerDeviceType marks as
     * SENSOR, and the "which location" prompt for all the others.
     */
    public String getTriggerDeviceHint(RuleItem.Trigger trigger) {
        String hint = "";
        switch (trigger) {
            case TEMP_ABOVE:
            case TEMP_BELOW:
            case OPEN_DOOR:
            case CLOSE_DOOR:
            case CONTACT_OPENED:
            case CONTACT_CLOSED:
            case LUX_ABOVE:
            case LUX_BELOW:
            case HUMIDITY_ABOVE:
            case HUMIDITY_BELOW:
                hint = context.getString(R.string.rule_which_device);
                break;
            default:
                hint = context.getString(R.string.rule_which_location);
                break;
        }

        return hint;
    }

    /**
     * Gives an empty label for NONE. Callers pass the result of RuleItem.getTriggerCategory here
     * to choose the threshold label for a rule.
     */
    public String getTriggerThresholdLabel(RuleItem.TriggerCategory category) {
        String rtn = "";
        switch (category) {
            case NONE:
                break;
            case TEMP:
                rtn = context.getString(R.string.rule_temperature_threshold);
                break;
            case LUX:
                rtn = context.getString(R.string.rule_illumination_threshold);
                break;
            case HUMIDITY:
                rtn = context.getString(R.string.rule_humidity_threshold);
                break;
        }

        return rtn;
    }

    /**
     * Chooses the prompt by the kind of target the picker shows. OPEN_DOOR, CLOSE_DOOR and
     * STOP_DOOR have no case of their own and get the generic device prompt through default.
     */
    public String getActionDeviceHint(RuleItem.ActionType actionType) {
        String hint = "";
        switch (actionType) {
            case EVENT:
                hint = context.getString(R.string.rule_which_location);
                break;
            case ARM:
                hint = context.getString(R.string.rule_which_location);
                break;
            case DISARM:
                hint = context.getString(R.string.rule_which_location);
                break;
            case ARM_STAY:
                hint = context.getString(R.string.rule_which_location);
                break;
            case TURN_ON_SWITCH:
                hint = context.getString(R.string.rule_which_switch);
                break;
            case TURN_OFF_SWITCH:
                hint = context.getString(R.string.rule_which_switch);
                break;
            case TURN_ON_CAMERA:
                hint = context.getString(R.string.rule_which_camera);
                break;
            case TURN_OFF_CAMERA:
                hint = context.getString(R.string.rule_which_camera);
                break;
            case PRESS_OPENER:
                hint = context.getString(R.string.rule_which_opener);
                break;
            case LOCK:
            case UNLOCK:
                hint = context.getString(R.string.rule_which_lock);
                break;
            case OPEN:
            case CLOSE:
                hint = context.getString(R.string.rule_which_roller);
                break;
            case TURN_ON_HUE:
            case TURN_OFF_HUE:
                hint = context.getString(R.string.rule_which_lamp);
                break;
            case SCENE:
                hint = context.getString(R.string.rule_which_scene);
                break;
            default:
                hint = context.getString(R.string.rule_which_device);
                break;
        }

        return hint;
    }

    /**
     * Follows the same look-up-then-format pattern as getTriggerDescription, and the default
     * branch leaves "", which formats to "".
     */
    public String getActionDescription(RuleItem.ActionType actionType) {
        String desc = "";
        switch (actionType) {
            case EVENT:
                desc = context.getString(R.string.rule_desc_action_event);
                break;
            case ARM:
                desc = context.getString(R.string.rule_desc_action_arm);
                break;
            case DISARM:
                desc = context.getString(R.string.rule_desc_action_disarm);
                break;
            case ARM_STAY:
                desc = context.getString(R.string.rule_desc_action_arm_stay);
                break;
            case TURN_ON_SWITCH:
                desc = context.getString(R.string.rule_desc_action_turn_on_switch);
                break;
            case TURN_OFF_SWITCH:
                desc = context.getString(R.string.rule_desc_action_turn_off_switch);
                break;
            case TURN_ON_CAMERA:
                desc = context.getString(R.string.rule_desc_action_turn_on_camera);
                break;
            case TURN_OFF_CAMERA:
                desc = context.getString(R.string.rule_desc_action_turn_off_camera);
                break;
            case PRESS_OPENER:
                desc = context.getString(R.string.rule_desc_action_press_opener);
                break;
            case OPEN_DOOR:
                desc = context.getString(R.string.rule_desc_action_garage_open);
                break;
            case CLOSE_DOOR:
                desc = context.getString(R.string.rule_desc_action_garage_close);
                break;
            case STOP_DOOR:
                desc = context.getString(R.string.rule_desc_action_garage_stop);
                break;
            case LOCK:
                desc = context.getString(R.string.rule_desc_action_lock);
                break;
            case UNLOCK:
                desc = context.getString(R.string.rule_desc_action_unlock);
                break;
            case OPEN:
                desc = context.getString(R.string.rule_desc_action_open_roller);
                break;
            case CLOSE:
                desc = context.getString(R.string.rule_desc_action_close_roller);
                break;
            case TURN_ON_HUE:
                desc = context.getString(R.string.rule_desc_action_turn_on_hue);
                break;
            case TURN_OFF_HUE:
                desc = context.getString(R.string.rule_desc_action_turn_off_hue);
                break;
            case SCENE:
                desc = context.getString(R.string.rule_desc_action_scene);
                break;
            default:
                break;
        }

        return String.format(Locale.getDefault(), desc, appName);
    }

    /**
     * Builds picker entries as (label, target object) pairs, where the object is a Device,
     * SensorInfo, IpcamInfo or Scene depending on the action. ruleData must not be null, and a
     * rule with no action gives an empty list.
     */
    public List<Pair<String, Object>> getActionTargets(RuleItem ruleData) {

        ArrayList<Pair<String, Object>> deviceList = new ArrayList<>();
        RuleItem.ActionType actionType = ruleData.getAction();
        if (actionType == null) {
            return deviceList;
        }

        switch (actionType) {
            case EVENT:
            case ARM:
            case DISARM:
            case ARM_STAY: {
                // A null entry ends the whole scan and returns what has been gathered so far,
                // instead of skipping that entry. Every device loop below follows the same rule.
                for (Device device : DeviceManager.getInstance().getFilteredOpus()) {
                    if (device == null) {
                        return deviceList;
                    }
                    deviceList.add(new Pair<>(device.getFirmware(), device));
                }
            }
            break;
            case TURN_ON_SWITCH:
            case TURN_OFF_SWITCH: {
                for (Device device : DeviceManager.getInstance().getFilteredOpus()) {
                    if (device == null) {
                        return deviceList;
                    }
                    for (SensorInfo sensorInfo : device.getDevices()) {
                        if (sensorInfo.isSwitch()) {
                            deviceList.add(new Pair<>(sensorInfo.getDisplayName(), sensorInfo));
                        }
                    }
                }
            }
            break;
            case TURN_ON_CAMERA:
            case TURN_OFF_CAMERA: {
                // Cameras come from the online OPU list, not the filtered list used by every other
                // branch, and each OPU contributes all of its IpcamInfo entries.
                List<Device> opuList = DeviceManager.getInstance().getOnlineOpus();
                for (Device device : opuList) {
                    if (device == null) {
                        return deviceList;
                    }
                    List<IpcamInfo> ipcamInfoList = device.getEntries();
                    for (IpcamInfo ci : ipcamInfoList) {
                        deviceList.add(new Pair<>(ci.getDisplayName(), ci));
                    }
                }
            }
            break;
            case PRESS_OPENER: {
                for (Device device : DeviceManager.getInstance().getFilteredOpus()) {
                    if (device == null) {
                        return deviceList;
                    }
                    for (SensorInfo sensorInfo : device.getDevices()) {

                        // Sensors for which isType10802 is true are left out here even when
                        // isWifiGarageOpener is true. They appear only under OPEN_DOOR, CLOSE_DOOR
                        // and STOP_DOOR, so no sensor is offered under both.
                        if (sensorInfo.isWifiGarageOpener() && !sensorInfo.isType10802()) {
                            deviceList.add(new Pair<>(sensorInfo.getDisplayName(), sensorInfo));
                        }
                    }
                }
            }
            break;
            case OPEN_DOOR:
            case CLOSE_DOOR:
            case STOP_DOOR: {
                for (Device device : DeviceManager.getInstance().getFilteredOpus()) {
                    if (device == null) {
                        return deviceList;
                    }
                    for (SensorInfo sensorInfo : device.getDevices()) {
                        if (sensorInfo.isType10802()) {
                            deviceList.add(new Pair<>(sensorInfo.getDisplayName(), sensorInfo));
                        }
                    }
                }
            }
            break;
            case LOCK:
            case UNLOCK: {
                for (Device device : DeviceManager.getInstance().getFilteredOpus()) {
                    if (device == null) {
                        return deviceList;
                    }
                    for (SensorInfo sensorInfo : device.getDevices()) {
                        if (sensorInfo.isLock()) {
                            deviceList.add(new Pair<>(sensorInfo.getDisplayName(), sensorInfo));
                        }
                    }
                }
            }
            break;
            case OPEN:
            case CLOSE: {
                for (Device device : DeviceManager.getInstance().getFilteredOpus()) {
                    if (device == null) {
                        return deviceList;
                    }
                    for (SensorInfo sensorInfo : device.getDevices()) {
                        if (sensorInfo.isCurtain()) {
                            deviceList.add(new Pair<>(sensorInfo.getDisplayName(), sensorInfo));
                        }
                    }
                }
            }
            break;
            case TURN_ON_HUE:
            case TURN_OFF_HUE: {
                for (Device device : DeviceManager.getInstance().getFilteredOpus()) {
                    if (device == null) {
                        return deviceList;
                    }
                    for (SensorInfo sensorInfo : device.getDevices()) {
                        if (sensorInfo.isHueLamp()) {
                            deviceList.add(new Pair<>(sensorInfo.getDisplayName(), sensorInfo));
                        }
                    }
                }
            }
            break;
            case SCENE: {
                // Scenes come from SceneManager rather than from any OPU, and resetCache is what
                // asks SceneManager to request them again.
                for (Scene scene : SceneManager.INSTANCE.getScenes()) {
                    deviceList.add(new Pair<>(scene.getSceneName(), scene));
                }
            }
            break;
            default: {

            }
            break;
        }

        return deviceList;
    }

    /**
     * Builds trigger picker entries as (label, id string) pairs. The value is a sensor id for the
     * ten sensor triggers and an OPU address for all others, matching the device type that
     * assignTriggerDeviceType sets. A rule with no trigger gives an empty list, and ruleData must
     * not be null.
     */
    public ArrayList<Pair<String, String>> getTriggerTargets(RuleItem ruleData) {

        ArrayList<Pair<String, String>> deviceList = new ArrayList<>();
        RuleItem.Trigger triggerType = ruleData.getTrigger();
        if (triggerType == null) {
            return deviceList;
        }

        // Fetched once and shared by every branch, and a null entry in it ends the scan early, as
        // in getActionTargets.
        List<Device> opuList = DeviceManager.getInstance().getFilteredOpus();

        switch (triggerType) {
            case TEMP_ABOVE:
            case TEMP_BELOW: {
                for (Device device : opuList) {
                    if (device == null) {
                        return deviceList;
                    }
                    // Temperature triggers list the SensorInfo objects from getLinks. They skip
                    // any sensor that RuleFormatter.isUnavailable reports and any element that is
                    // not a SensorInfo.
                    List<Object> sensorInfoList = device.getLinks();
                    for (Object object : sensorInfoList) {
                        if (object instanceof SensorInfo) {
                            SensorInfo sensorInfo = (SensorInfo) object;
                            if (RuleFormatter.isUnavailable(sensorInfo)) {
                                continue;
                            }

                            deviceList.add(new Pair<>(sensorInfo.getDisplayName(), sensorInfo.getSensorId()));
                        }
                    }
                }
            }
            break;
            case OPEN_DOOR:
            case CLOSE_DOOR: {
                for (Device device : opuList) {
                    if (device == null) {
                        return deviceList;
                    }

                    // Garage-door triggers read getChannels instead and keep only isType10802
                    // sensors, the same test the door actions use.
                    List<Object> sensorInfoList = device.getChannels();
                    for (Object object : sensorInfoList) {
                        if (object instanceof SensorInfo) {
                            SensorInfo sensorInfo = (SensorInfo) object;
                            if (sensorInfo.isType10802()) {
                                deviceList.add(new Pair<>(sensorInfo.getDisplayName(), sensorInfo.getSensorId()));
                            }
                        }
                    }
                }
            }
            break;
            case CONTACT_OPENED:
            case CONTACT_CLOSED: {
                for (Device device : opuList) {
                    if (device == null) {
                        return deviceList;
                    }

                    // Contact triggers scan getDevices and keep the sensors whose isMagneticLike
                    // is true.
                    List<?> sensorInfoList = device.getDevices();
                    for (Object object : sensorInfoList) {
                        if (object instanceof SensorInfo) {
                            SensorInfo sensorInfo = (SensorInfo) object;
                            if (sensorInfo.isMagneticLike()) {
                                deviceList.add(new Pair<>(sensorInfo.getDisplayName(), sensorInfo.getSensorId()));
                            }
                        }
                    }
                }
            }
            break;
            case LUX_ABOVE:
            case LUX_BELOW: {
                for (Device device : opuList) {
                    if (device == null) {
                        return deviceList;
                    }
                    List<Object> sensorInfoList = device.getLinks();
                    for (Object object : sensorInfoList) {
                        if (object instanceof SensorInfo) {
                            SensorInfo sensorInfo = (SensorInfo) object;
                            // Lux triggers use the same getLinks list as temperature but skip
                            // sensors by RuleFormatter.isUnsupported.
                            if (RuleFormatter.isUnsupported(sensorInfo)) {
                                continue;
                            }

                            deviceList.add(new Pair<>(sensorInfo.getDisplayName(), sensorInfo.getSensorId()));
                        }
                    }
                }
            }
            break;
            case HUMIDITY_ABOVE:
            case HUMIDITY_BELOW: {
                for (Device device : opuList) {
                    if (device == null) {
                        return deviceList;
                    }
                    List<Object> sensorInfoList = device.getLinks();
                    for (Object object : sensorInfoList) {
                        if (object instanceof SensorInfo) {
                            SensorInfo sensorInfo = (SensorInfo) object;
                            // Humidity triggers use getLinks too and drop the sensors that
                            // RuleFormatter.isOffline reports.
                            if (RuleFormatter.isOffline(sensorInfo)) {
                                continue;
                            }

                            deviceList.add(new Pair<>(sensorInfo.getDisplayName(), sensorInfo.getSensorId()));
                        }
                    }
                }
            }
            break;
            // Every other trigger, such as MOTION or ARM, targets the OPU itself, labelled by
            // getFirmware with getAddress as the value. The value a caller gets for these triggers
            // is therefore an OPU address, not a sensor id.
            default: {
                for (Device device : opuList) {
                    if (device == null) {
                        return deviceList;
                    }
                    deviceList.add(new Pair<>(device.getFirmware(), device.getAddress()));
                }
            }
            break;
        }

        return deviceList;
    }

}
