/*
 * Turns a RuleItem into a styled "if trigger, then action" sentence for display, and offers small
 * static helpers that classify a SensorInfo, read the temperature from a rule's trigger options
 * and show a remove confirmation dialog. getRuleDescription is the entry point: it checks that
 * both rule parts exist, then formatTrigger and formatAction each pick a localized format string
 * by enum case and fill in a device display name, and buildRuleHtml wraps both in bold HTML with
 * the theme color. Threshold values come from the rule's trigger options JSON, which
 * formatTemperature, getRuleValue and getTempValue each parse afresh on every call. No state is
 * kept between calls.
 */
package com.ralvovo.dragon.rules.model;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;

import androidx.core.content.ContextCompat;

import app.control.DeviceManager;
import app.control.SceneManager;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.scene.model.Scene;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.wwalarmdragon.R;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.util.HashMap;
import java.util.Locale;

/**
 * This class produces the text description for a rule.
 */
public class RuleFormatter {

    private static Spanned buildRuleHtml(Context context, String trigger, String action) {
        // Masking with 0x00FFFFFF drops the alpha byte so only the RGB part goes into the HTML
        // color attribute, e.g. 0xFF2196F3 becomes 0x2196F3 and the string "#2196f3".
        int color = ContextCompat.getColor(context, R.color.theme_color) & 0x00FFFFFF;
        String hexColor = '#' + Integer.toHexString(color);
        // The localized "if" and "then" words are black and the trigger and action texts use the
        // theme color, all inside one bold element; the two texts are inserted into the markup
        // unchanged.
        String html = String.format(Locale.getDefault(),
                "<strong><font color=black>%s</font> <font color=\"%s\">%s</font>, <font color=black>%s</font> <font color=\"%s\">%s</font></strong>",
                context.getString(R.string.rule_if_),
                hexColor,
                trigger,
                context.getString(R.string.rule_then),
                hexColor,
                action);
        // Html.fromHtml parses the markup into a Spanned that carries the color and bold spans,
        // ready to set on a text view.
        return Html.fromHtml(html);
    }

    /**
     * Returns an empty Spanned for a null rule or for a rule missing its trigger or its action.
     */
    public static Spanned getRuleDescription(Context context, RuleItem rule) {
        // Both parts must be present because formatTrigger and formatAction switch on them, and
        // switching on a null enum throws a NullPointerException.
        if (rule == null || (rule.getTrigger() == null
                || rule.getAction() == null)) {
            return Html.fromHtml("");
        }
        // formatTrigger also calls getValue on the trigger device type, so a rule reaching this
        // line must carry one.
        String trigger = formatTrigger(context, rule);
        String action = formatAction(context, rule);
        return buildRuleHtml(context, trigger, action);
    }

    /**
     * Reads TEMP and UNIT from the trigger options JSON and appends the localized unit suffix:
     * {"TEMP":25,"UNIT":"Celsius"} gives "25" followed by the Celsius string. Any other unit, or a
     * parse or cast failure, returns an empty string, the failure being printed by
     * printStackTrace; a missing TEMP with a known unit becomes the text "null" through
     * String.valueOf.
     */
    private static String formatTemperature(Context context, RuleItem rule) {

        String temp = "";
        try {
            JSONParser parser = new JSONParser();
            HashMap map = (JSONObject) parser.parse(rule.getTriggerOptions());
            String temperature = String.valueOf(map.get("TEMP"));
            String unit = (String) map.get("UNIT");
            if ("Celsius".equals(unit)) {
                temp = temperature + context.getString(R.string.rule_celsius);
            } else if ("Fahrenheit".equals(unit)) {
                temp = temperature + context.getString(R.string.rule_fahrenheit);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return temp;
    }

    /**
     * Resolves the trigger device's display name through DeviceManager from the device type's
     * string value and the device id, then picks the format string for the trigger kind.
     * Temperature thresholds add a second argument from formatTemperature, lux and humidity
     * thresholds one from getRuleValue; triggers not listed give an empty string.
     */
    private static String formatTrigger(Context context, RuleItem rule) {
        String triggerDeviceType = rule.getTriggerDeviceType().getValue();
        String triggerDeviceName = DeviceManager.getInstance().getDisplayValue(triggerDeviceType, rule.getTriggerDeviceId());
        switch (rule.getTrigger()) {
            case EVENT:
                return String.format(context.getString(R.string.event_action_detected), triggerDeviceName);
            case ARM:
                return String.format(context.getString(R.string.event_armed), triggerDeviceName);
            case DISARM:
                return String.format(context.getString(R.string.event_disarmed), triggerDeviceName);
            case ARM_STAY:
                return String.format(context.getString(R.string.event_armed_in_stay_mode), triggerDeviceName);
            case TEMP_ABOVE:
                return String.format(context.getString(R.string.event_temperature_rises_above), triggerDeviceName, formatTemperature(context, rule));
            case TEMP_BELOW:
                return String.format(context.getString(R.string.event_temperature_drops_below), triggerDeviceName, formatTemperature(context, rule));
            case OPEN:
                return String.format(context.getString(R.string.event_opening_pressed), triggerDeviceName);
            case MOTION:
                return String.format(context.getString(R.string.event_motion_detected), triggerDeviceName);
            case OPENER_PRESSED:
                return String.format(context.getString(R.string.event_opener_pressed), triggerDeviceName);
            case CONTACT_OPENED:
                return String.format(context.getString(R.string.event_contact_opened), triggerDeviceName);
            case CONTACT_CLOSED:
                return String.format(context.getString(R.string.event_contact_closed), triggerDeviceName);
            case LUX_ABOVE:
                // Lux and humidity values are shown as read from the VALUE key, without a unit, or
                // as "--" when that key cannot be read.
                return String.format(context.getString(R.string.event_lux_rises_above), triggerDeviceName, getRuleValue(rule));
            case LUX_BELOW:
                return String.format(context.getString(R.string.event_lux_drops_below), triggerDeviceName, getRuleValue(rule));
            case HUMIDITY_ABOVE:
                return String.format(context.getString(R.string.event_humidity_rises_above), triggerDeviceName, getRuleValue(rule));
            case HUMIDITY_BELOW:
                return String.format(context.getString(R.string.event_humidity_drops_below), triggerDeviceName, getRuleValue(rule));
            case FALL:
                return String.format(context.getString(R.string.event_fall_detected), triggerDeviceName);
            case OPEN_DOOR:
                return String.format(context.getString(R.string.event_garage_opening), triggerDeviceName);
            case CLOSE_DOOR:
                return String.format(context.getString(R.string.event_garage_closing), triggerDeviceName);
            case SMOKE:
                return String.format(context.getString(R.string.event_smoke_alarm_detected), triggerDeviceName);
            case WATER:
                return String.format(context.getString(R.string.event_water_leak_detected), triggerDeviceName);
            case EMERGENCY:
                return String.format(context.getString(R.string.event_emergency_detected), triggerDeviceName);
            default:
                return "";
        }
    }

    /**
     * True when the sensor is null, is not a control device, or is a dimmer, an unknown type or a
     * switch; any one of these is enough.
     */
    public static boolean isUnavailable(SensorInfo sensorInfo) {
        return sensorInfo == null
                || !sensorInfo.isControlDevice()
                || sensorInfo.isDimmer()
                || sensorInfo.isUnknownType()
                || sensorInfo.isSwitch();
    }

    /**
     * Compares the type id string exactly; sensorInfo is dereferenced without a null check, so
     * callers must pass a non-null sensor, and isType5212 below has the same precondition.
     */
    public static boolean isType23000(SensorInfo sensorInfo) {
       return "23000".equals(sensorInfo.getTypeId());

    }

    public static boolean isType5212(SensorInfo sensorInfo) {
        return "5212".equals(sensorInfo.getTypeId());
    }

    /**
     * Returns the VALUE entry of the trigger options as text, or "--" when parsing fails, the
     * result is not an object, or VALUE is missing, since toString on a null entry throws and that
     * exception is caught here too.
     */
    private static String getRuleValue(RuleItem rule) {
        String lux = "--";
        try {
            JSONParser parser = new JSONParser();
            HashMap map = (JSONObject) parser.parse(rule.getTriggerOptions());
            lux = map.get("VALUE").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lux;

    }

    /**
     * Works out a name for the action target, appends a switch label for switch actions, then
     * picks the format string by action kind.
     */
    private static String formatAction(Context context, RuleItem rule) {
        String actionDeviceType, actionDeviceName;
        switch (rule.getActionDeviceType()) {
            case OPU:
            case IPCAM:
            // For device targets the name comes from DeviceManager; any exception during the
            // lookup falls back to "__".
            case SENSOR: {
                try {
                    actionDeviceType = rule.getActionDeviceType().getValue();
                    actionDeviceName = DeviceManager.getInstance().getDisplayValue(actionDeviceType, rule.getActionDeviceId());
                } catch (Exception e) {
                    actionDeviceName = "__";
                }
                break;
            }
            // Scenes are matched by id in SceneManager's current list; the first match supplies
            // the name, and "__" stays when the list holds no scene with that id.
            case SCENE: {
                actionDeviceName = "__";
                String sceneId = rule.getActionDeviceId();
                for (Scene scene : SceneManager.INSTANCE.getScenes()) {
                    if (scene.getSceneId().equals(sceneId)) {
                        actionDeviceName = scene.getSceneName();
                        break;
                    }
                }
                break;
            }
            default:
                actionDeviceName = "__";
        }

        // Only switch actions get a channel suffix: index "-1" appends the "both" label, "1" and
        // "2" the matching switch label, and any other value leaves the name unchanged. For
        // example a name "Hall" with index "2" becomes "Hall" plus a space and the switch 2
        // string.
        if (rule.getAction() == RuleItem.ActionType.TURN_ON_SWITCH || rule.getAction() == RuleItem.ActionType.TURN_OFF_SWITCH) {
            String index = rule.getActionIndex();
            String indexString = null;
            if ("-1".equals(index)) {
                indexString = context.getString(R.string.both);
            } else if ("1".equals(index)) {
                indexString = context.getString(R.string.switch_1);
            } else if ("2".equals(index)) {
                indexString = context.getString(R.string.switch_2);
            }

            if (indexString != null) {
                actionDeviceName += " " + indexString;
            }
        }
        // Several action kinds share a format string: switch, camera and Hue on/off all use the
        // turn on and turn off texts; unlisted actions give an empty string.
        switch (rule.getAction()) {
            case PRESS_OPENER:
                return String.format(context.getString(R.string.action_press_opener), actionDeviceName);
            case EVENT:
                return String.format(context.getString(R.string.action_create_an_event), actionDeviceName);
            case ARM:
                return String.format(context.getString(R.string.action_arm_system), actionDeviceName);
            case DISARM:
                return String.format(context.getString(R.string.action_disarm_system), actionDeviceName);
            case TURN_ON_SWITCH:
                return String.format(context.getString(R.string.action_turn_on), actionDeviceName);
            case TURN_OFF_SWITCH:
                return String.format(context.getString(R.string.action_turn_off), actionDeviceName);
            case ARM_STAY:
                return String.format(context.getString(R.string.action_arm_in_stay_mode), actionDeviceName);
            case OPEN:
                return String.format(context.getString(R.string.action_open_roller), actionDeviceName);
            case CLOSE:
                return String.format(context.getString(R.string.action_close_roller), actionDeviceName);
            case STOP_DOOR:
                return String.format(context.getString(R.string.action_will_stop), actionDeviceName);
            case OPEN_DOOR:
                return String.format(context.getString(R.string.action_will_open), actionDeviceName);
            case CLOSE_DOOR:
                return String.format(context.getString(R.string.action_will_close), actionDeviceName);
            case LOCK:
                return String.format(context.getString(R.string.action_lock_door_lock), actionDeviceName);
            case UNLOCK:
                return String.format(context.getString(R.string.action_unlock_door_lock), actionDeviceName);
            case TURN_ON_CAMERA:
                return String.format(context.getString(R.string.action_turn_on), actionDeviceName);
            case TURN_OFF_CAMERA:
                return String.format(context.getString(R.string.action_turn_off), actionDeviceName);
            case SCENE:
                return String.format(context.getString(R.string.action_will_be_triggered), actionDeviceName);
            case TURN_ON_HUE:
                return String.format(context.getString(R.string.action_turn_on), actionDeviceName);
            case TURN_OFF_HUE:
                return String.format(context.getString(R.string.action_turn_off), actionDeviceName);
            default:
                return "";
        }
    }


    /**
     * True for a null sensor or when isThermostatOrType5919 reports false.
     */
    public static boolean isOffline(SensorInfo sensorInfo) {
        return sensorInfo == null
                || !sensorInfo.isThermostatOrType5919();
    }

    /**
     * True for a null sensor or when hasTamperFlag reports false.
     */
    public static boolean isUnsupported(SensorInfo sensorInfo) {
        return sensorInfo == null || !sensorInfo.hasTamperFlag();
    }

    /**
     * Unlike formatTemperature, returns only the TEMP value without a unit and returns an empty
     * string on failure without printing it; a missing TEMP key still gives "null".
     */
    public static String getTempValue(RuleItem rule) {
        try {
            JSONParser parser = new JSONParser();
            HashMap map = (JSONObject) parser.parse(rule.getTriggerOptions());
            return String.valueOf(map.get("TEMP"));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The message is the remove warning filled with the rule applet name; the positive Remove
     * button runs action, and Cancel uses the platform string.
     */
    public static void showRemoveDialog(Context context, DialogInterface.OnClickListener action) {
        DragonUiHelper.createConfirmDialog(
                context,
                -1,
                String.format(Locale.getDefault(),
                        context.getString(R.string.mng_intg_lc_remove_user_warning),
                        context.getString(R.string.rule_applet)),
                R.string.remove,
                android.R.string.cancel,
                action).show();
    }
}
