/*
 * Interprets a JSON array returned for a spoken command and, when the command fits, drives
 * ArmStatusController. parse clears every cached result and keeps the array only if its first
 * object's _text equals the English voice set earlier. It then fills the entities, confidence,
 * device names and action map through lazy getters, each of which computes a value only while its
 * cache field is empty. If any action carries an on/off state or confidence reaches 0.5, the named
 * systems or devices are selected and each action is applied.
 */
package com.ralvovo.model;

import android.content.Context;

import com.ralvovo.dragon.VoiceControl.ArmStatusController;

import com.ralvovo.dragon.util.BoxLogger;

import com.ralvovo.dragon.util.JsonArrayFormatter;

import com.ralvovo.dragon.util.ViewUtils;

import com.memetix.mst.language.Language;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceResult {

    /**
     * Tag for the shared logger, also used as the prefix of toString.
     */
    private static final String logTag = "q1";

    private String originalVoice;
    private String englishVoice;
    private String text;

    private JSONArray jsonData;
    private JSONObject entities;
    private JSONArray actionsJson;
    private JSONArray deviceNamesJson;
    private ArrayList<String> deviceNames;
    private HashMap<String,Boolean> actionStates;
    private String suggestedAction;
    private String suggestedDevice;
    private Boolean onState;

    private Float confidence = 0.0f;
    private Language voiceLang;
    /**
     * Static, so the log level set to 0 in the catch blocks applies to every instance.
     */
    private static BoxLogger logger = BoxLogger.getInstance(logTag, 3);
    private final ArmStatusController voiceControl;

    public VoiceResult(Context context) {
        voiceControl = new ArmStatusController(context);
    }

    public void setVoiceLang(Language voiceLang) {
        this.voiceLang = voiceLang;
    }

    public void setEnglishVoice(String englishVoice) {
        this.englishVoice = englishVoice;
    }

    public void parse(String jsonMessage) {
        try {
            // Cleared first because each loader fills its cache only when the cache is empty, so
            // values from an earlier message would otherwise be kept.
            reset();
            jsonData = new JSONArray(jsonMessage);
            // A missing or different _text, or no English voice set before parse, discards the
            // whole message.
            if (!isTextMatched()) {
                reset();
                return;
            }
            loadEntities();
            // Each of these getters is called for its caching side effect.
            getConfidence();
            loadDeviceNamesJson();
            loadActionsJson();
            getDeviceNames();
            getActionStates();
            // Control runs when at least one action has an on/off state, or when confidence is at
            // least 0.5 even without such an action.
            if (hasKnownAction() || isHighConfidence())
                applyControl();
        } catch (Exception ignored) {
            logger.setLogLevel(0);
            logger.logException(ignored, "VoiceControlResult");
        }
    }

    public String getEnglishVoice() {
        return englishVoice;
    }

    public JSONArray getJsonData() {
        return jsonData;
    }

    public String getOriginalVoice() {
        return originalVoice;
    }

    /**
     * suggestedAction is set only while the action map is built, so the map is built first.
     */
    public String getSuggestedAction() {
        getActionStates();
        return suggestedAction;
    }

    /**
     * suggestedDevice is set only while the device list is built, so the list is built first.
     */
    public String getSuggestedDevice() {
        getDeviceNames();
        return suggestedDevice;
    }

    public Language getVoiceLang() {
        return voiceLang;
    }

    public boolean hasActions() {
        return ViewUtils.isNonEmpty(loadActionsJson()) && ViewUtils.isNonEmpty(Integer.valueOf(actionsJson.length()));
    }

    public boolean isHighConfidence() {
        return getConfidence() >= .5;
    }

    public boolean hasKnownAction() {
        if (!ViewUtils.isNonEmpty(getActionStates()))
            return false;
        for (String key : actionStates.keySet()) {
            if (ViewUtils.isNonEmpty(actionStates.get(key)))
                return true;
        }
        return false;
    }

    public boolean hasDevices() {
        return ViewUtils.isNonEmpty(loadDeviceNamesJson()) && ViewUtils.isNonEmpty(Integer.valueOf(deviceNamesJson.length()));
    }

    @Override
    public String toString() {
        // The lazy getters called here can fill caches as a side effect. If formatting the JSON
        // throws, the fallback prints the same lines without the JSON dump.
        try {
            return logTag
                    + "\nOriginalVoice     :" + getOriginalVoice()
                    + "\nEnglishVoice      :" + getEnglishVoice()
                    + "\nConfidence        :" + getConfidence()
                    + "\nVoiceLang         :" + getVoiceLang()
                    + "\nisControl         :" + hasKnownAction()
                    + "\nisOn              :" + getActionState(null)
                    + "\nisAction          :" + hasActions()
                    + "\nAction            :" + getActionStates()
                    + "\nisDevice          :" + hasDevices()
                    + "\nDevice            :" + getDeviceNames()
                    + "\nSuggestedAction   :" + getSuggestedAction()
                    + "\nSuggestedDevice   :" + getSuggestedDevice()
                    + "\nJsonData: " + JsonArrayFormatter.format(getJsonData());
        } catch (JSONException j) {

            logger.setLogLevel(0);
            logger.logException(j, "toString");
            return logTag
                    + "\nOriginalVoice     :" + getOriginalVoice()
                    + "\nEnglishVoice      :" + getEnglishVoice()
                    + "\nConfidence        :" + getConfidence()
                    + "\nVoiceLang         :" + getVoiceLang()
                    + "\nisControl         :" + hasKnownAction()
                    + "\nisOn              :" + getActionState(null)
                    + "\nisAction          :" + hasActions()
                    + "\nAction            :" + getActionStates()
                    + "\nisDevice          :" + hasDevices()
                    + "\nDevice            :" + getDeviceNames()
                    + "\nSuggestedAction   :" + getSuggestedAction()
                    + "\nSuggestedDevice   :" + getSuggestedDevice();
        }
    }

    /**
     * Read from the entities' action key once, then kept until reset.
     */
    private JSONArray loadActionsJson() {
        if (ViewUtils.isNonEmpty(loadEntities()) && !ViewUtils.isNonEmpty(actionsJson))
            actionsJson = entities.optJSONArray("action");
        return actionsJson;
    }

    private JSONArray loadDeviceNamesJson() {
        if (ViewUtils.isNonEmpty(loadEntities()) && !ViewUtils.isNonEmpty(deviceNamesJson))
            deviceNamesJson = entities.optJSONArray("device_name");
        return deviceNamesJson;
    }

    /**
     * Only the first element of the array is used, and its entities object is cached.
     */
    private JSONObject loadEntities() {
        if (ViewUtils.isNonEmpty(jsonData) && !ViewUtils.isNonEmpty(entities))
            entities = jsonData.optJSONObject(0).optJSONObject("entities");
        return entities;
    }

    private String loadText() {
        if (ViewUtils.isNonEmpty(jsonData) && !ViewUtils.isNonEmpty((Object) text))
            text = jsonData.optJSONObject(0).optString("_text");
        return text;
    }

    /**
     * Exact, case-sensitive comparison, so "Turn on" and "turn on" don't match.
     */
    private boolean isTextMatched() {
        return ViewUtils.isNonEmpty((Object) loadText()) && loadText().equals(getEnglishVoice());
    }

    /**
     * Clears only derived results; originalVoice, englishVoice and voiceLang are caller inputs and
     * survive.
     */
    private void reset() {
        jsonData = null;
        entities = null;
        text = null;
        confidence = 0.0f;
        deviceNamesJson = null;
        actionsJson = null;
        deviceNames = null;
        actionStates = null;
        suggestedAction = null;
        suggestedDevice = null;
        onState = null;
    }

    private void applyControl() {
        // Device selection is tried only when no system matched the names. Actions run only if one
        // of the two selections succeeded.
        if (voiceControl.selectSystemsByNames(getDeviceNames())
                || voiceControl.selectDevicesByNames(getDeviceNames())) {
            if (ViewUtils.isNonEmpty(getActionStates()))
                for (String actionName : actionStates.keySet())
                    applyAction(actionName);
        }
    }

    private void applyAction(String actionName) {
        // Matched after lower-casing, so "Disarm" works, and unknown action names do nothing.
        switch (actionName.toLowerCase()) {
            case "alarm":
                voiceControl.setArmMode(0);   // arm
                break;
            case "stay mode":
            case "home model":
                voiceControl.setArmMode(1);   // stay
                break;
            case "disarm":
                voiceControl.setArmMode(2);   // disarm
                break;
            case "open":
            case "turn on":
            case "turn off":
                voiceControl.applyToSelectedDevice(null);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a map from each action's value to its on_off state: "on" or "toggle" give true, "off"
     * gives false, and anything else or a missing on_off gives null. For example, [{"value":"turn
     * on","entities":{"on_off":[{"value":"on"}]}}] gives {turn on=true}. A repeated action value
     * keeps the last entry's state, and the first action flagged suggested becomes
     * suggestedAction.
     */
    public HashMap<String, Boolean> getActionStates() {
        if (hasActions() && !ViewUtils.isNonEmpty(actionStates)) {
            actionStates = new HashMap<>();
            for (int i = 0; i < actionsJson.length(); i++) {
                String actionName = actionsJson.optJSONObject(i).optString("value");
                JSONObject item = actionsJson.optJSONObject(i).optJSONObject("entities");
                JSONArray orientations = ViewUtils.isNonEmpty(item) ?
                        item.optJSONArray("on_off") : null;
                String onOff = ViewUtils.isNonEmpty(orientations) ?
                        orientations.optJSONObject(0).optString("value") : null;
                Boolean actionState = null;
                if (ViewUtils.isNonEmpty((Object) onOff))
                    if (onOff.equals("on")
                            || onOff.equals("toggle"))
                        actionState = true;
                    else if (onOff.equals("off"))
                        actionState = false;
                actionStates.put(actionName, actionState);
                try {
                    if (!ViewUtils.isNonEmpty((Object) suggestedAction)
                            && actionsJson.optJSONObject(i).optBoolean("suggested"))
                        suggestedAction = actionName;
                } catch (Exception j) {
                    logger.logException(j, "getActionNames");
                }
            }
        }
        return actionStates;
    }

    /**
     * Parsed from the first object's confidence string with Float.valueOf. A missing key yields an
     * empty string from optString, which throws NumberFormatException.
     */
    public Float getConfidence() {
        if (ViewUtils.isNonEmpty(jsonData) && !ViewUtils.isNonEmpty(confidence))
            confidence = Float.valueOf(jsonData.optJSONObject(0).optString("confidence"));
        return confidence;
    }

    public void setOriginalVoice(String originalVoice) {
        this.originalVoice = originalVoice;
    }

    public ArrayList<String> getDeviceNames() {
        // Names keep their JSON order, duplicates included, and the first entry flagged suggested
        // becomes suggestedDevice.
        if (hasDevices() && !ViewUtils.isNonEmpty(deviceNames)) {
            deviceNames = new ArrayList<>();
            for (int i = 0; i < deviceNamesJson.length(); i++) {
                deviceNames.add(deviceNamesJson.optJSONObject(i).optString("value"));
                try {
                    if (!ViewUtils.isNonEmpty((Object) suggestedDevice)
                            && deviceNamesJson.optJSONObject(i).optBoolean("suggested"))
                        suggestedDevice = deviceNames.get(deviceNames.size()-1);
                }catch (Exception j) {
                    logger.logException(j, "getDeviceNames");
                }
            }
        }
        return deviceNames;
    }

    /**
     * With a name, this looks the name up directly and needs the action map to be built already.
     * Without a name, it combines all states: a state that isNonEmpty rejects returns null at
     * once, all true gives true, and none true gives false. A mix such as {a=true, b=false} leaves
     * onState unchanged, which is null unless it was set earlier. The result is cached in onState.
     */
    public Boolean getActionState(String name) {
        if (ViewUtils.isNonEmpty((Object) name))
            return actionStates.get(name);
        if (ViewUtils.isNonEmpty(getActionStates()) && !ViewUtils.isNonEmpty(onState)) {
            boolean objectValue = true;
            boolean hasTrue = false;
            for (String key : actionStates.keySet()) {
                if (ViewUtils.isNonEmpty(actionStates.get(key))) {
                    objectValue = (objectValue && actionStates.get(key));
                    hasTrue = (hasTrue || actionStates.get(key));
                } else
                    return null;
            }
            if (objectValue)
                onState = objectValue;
            if (!hasTrue)
                onState = hasTrue;
        }
        return onState;
    }

    // Callers' names for the members above.
    public void setOutcome(String jsonMessage) {
        // Runs the full parse, including device control when its conditions hold.
        parse(jsonMessage);
    }

    public boolean isConfidence() {
        return isHighConfidence();
    }

    public Language getVoiceLanguage() {
        return getVoiceLang();
    }

    public boolean isControl() {
        return hasKnownAction();
    }

    public Boolean isOn(String name) {
        return getActionState(name);
    }

    public boolean isAction() {
        return hasActions();
    }

    public HashMap<String, Boolean> getAction() {
        return getActionStates();
    }

    public boolean isDevice() {
        return hasDevices();
    }

    public ArrayList<String> getDevice() {
        return getDeviceNames();
    }
}
