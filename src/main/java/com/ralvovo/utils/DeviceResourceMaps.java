/*
 * Turns codes and type names reported for devices, events, logs and server results into Android
 * string and drawable resource ids, using static lookup tables. Each table is filled once when the
 * class is initialized. The fields with initializers run first, then the static block, in source
 * order. Each builder fills a fresh collection and reads no other field of the class, so that
 * order carries no dependency between tables. Icon tables keyed by String compare keys ignoring
 * case, while the other String tables match exactly. A Map lookup of an absent key yields null and
 * a SparseIntArray lookup yields 0, so callers must test for these before using the id.
 */
package com.ralvovo.utils;

import android.util.SparseIntArray;

import com.ralvovo.wwalarmdragon.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Static mappings shared across device adapter/logic.
 */
public class DeviceResourceMaps {
	public static int sharedValue;

    /**
     * 将代码映射到事件描述
     */
    public static final Map<String, Integer> eventMessages = buildEventMessageDefaults();

    /**
     * Network error codes to messages, filled by buildNetworkCodeMessages in the static block.
     * Only 3400, 3401, 3403 and 3404 are present, so get(3402) or any other code returns 0.
     */
    public static final SparseIntArray networkCodeMessages;

    /**
     * Resolution codes, held as strings, to a label. Several codes share a label, so the map
     * cannot be inverted to recover a single code.
     */
    public static final Map<String, Integer> resolutionLabels;

    /**
     * Lock event names to messages. Keys must match exactly, including case and spelling such as
     * "UNLOCK_MANNUAL".
     */
    public static final Map<String, Integer> lockEventMessages;

    /**
     * Arming/device log messages.
     */
    public static final Map<String, Integer> armingLogMessages;

    /**
     * Localized hints for arm notifications.
     */
    public static final Map<String, Integer> armingNotifyMessages;

    /**
     * Holds only "OPU_ONLINE_REMINDER" and "OPU_OFFLINE_REMINDER", which reuse the generic online
     * and offline strings.
     */
    public static final Map<String, Integer> opuReminderMessages;

    /**
     * Device log message map.
     */
    public static final Map<String, Integer> deviceLogMessages;


    /**
     * Product codes, held as strings, to the icon shown while the device is online. It has the
     * same twelve codes as codeOfflineIcons, so the two tables are edited in pairs.
     */
    public static final Map<String, Integer> codeOnlineIcons;

    /**
     * Same codes as codeOnlineIcons, with the offline drawable. It is built as a plain TreeMap
     * without an unmodifiable wrapper, so a put here changes what every reader sees.
     */
    public static final Map<String, Integer> codeOfflineIcons;

    /**
     * Only codes 5900 and 5903 have an "on" icon here. Any other code returns null, so a caller
     * needs another source for that icon.
     */
    public static final Map<String, Integer> codeOnIcons;

    /**
     * Device type names to the icon for the active state. Only eight types have one, so "PIR"
     * returns null here, while typeOffIcons gives R.drawable.device_motion.
     */
    public static final Map<String, Integer> typeOnIcons;

    /**
     * Device type names to the default icon, read-only. Lookups ignore case, so "wifi pir" finds
     * "Wifi PIR".
     */
    public static final Map<String, Integer> typeOffIcons;

    /**
     * Offline counterpart of typeOffIcons, with the same key set. It is read-only and
     * case-insensitive.
     */
    public static final Map<String, Integer> typeOfflineIcons;

    /**
     * Integer status codes to hbr_ messages, held in a read-only HashMap. An absent code such as
     * 307 gives null.
     */
    public static final Map<Integer, Integer> hbrMessages;
    /**
     * Result codes to messages. Codes 401, 6411, 6412, 6413, 6418 and 7421 carry the same strings
     * as in errorMessages, while 7603 and 7312 appear only here.
     */
    public static final Map<Integer, Integer> cdaMessages;
    /**
     * Codes 401, 6411, 6412, 6413 and 6418. Each also has a message in both cdaMessages and
     * errorMessages, so keep the three in step for a lookup of an alert code to find text.
     */
    public static final Set<Integer> cdaAlertCodes;

    /**
     * Activation (CDA) result codes to their message; get() gives 0 for a code with none.
     */
    public static final SparseIntArray errorMessages = buildErrorMessages();

    /**
     * Guide type (the GUIDE_TYPE extra of OGGuideActivity) to its number of pages in
     * GuidePagerAdapter: two pages for the modes that show a first and a second layout, five for
     * the app intro (11), one for the others.
     */
    public static final SparseIntArray codeTypes = buildCodeTypes();

    /**
     * Builds a new SparseIntArray on each call, and the static initializer calls it once for
     * errorMessages. SparseIntArray keeps its keys sorted and finds them by binary search, so the
     * order of the puts below does not matter. Codes 301, 302, 306 and 308 also appear in
     * hbrMessages with unrelated strings, so the table a code is looked up in decides its text.
     */
    private static SparseIntArray buildErrorMessages() {
        SparseIntArray messages = new SparseIntArray();
        messages.put(301, R.string.cda_code_301);
        messages.put(302, R.string.cda_code_302);
        messages.put(306, R.string.cda_code_306);
        messages.put(308, R.string.cda_code_308);
        messages.put(400, R.string.cda_code_400);
        messages.put(401, R.string.cda_code_401);
        messages.put(408, R.string.cda_code_408);
        messages.put(410, R.string.cda_code_410);
        messages.put(412, R.string.cda_code_412);
        messages.put(413, R.string.cda_code_413);
        messages.put(415, R.string.cda_code_415);
        messages.put(6200, R.string.cda_code_6200);
        messages.put(6411, R.string.cda_code_6411);
        messages.put(6412, R.string.cda_code_6412);
        messages.put(6413, R.string.cda_code_6413);
        messages.put(6418, R.string.cda_code_6418);
        messages.put(7311, R.string.cda_code_7311);
        messages.put(7421, R.string.cda_code_7421);
        messages.put(7422, R.string.cda_code_7422);
        messages.put(7426, R.string.cda_code_7426);
        messages.put(7428, R.string.cda_code_7428);
        messages.put(7447, R.string.cda_code_7447);
        return messages;
    }

    /**
     * Fills page counts for guide types 0 through 11, except 10. get(10), or any type outside this
     * range, returns 0 pages.
     */
    private static SparseIntArray buildCodeTypes() {
        SparseIntArray pages = new SparseIntArray();
        // Types that show a single page share one loop. No type is put twice here, so no put
        // overwrites another.
        for (int type : new int[]{1, 2, 4, 6, 7, 8, 9}) {
            pages.put(type, 1);
        }
        pages.put(0, 2);
        pages.put(3, 2);
        pages.put(5, 2);
        pages.put(11, 5);
        return pages;
    }


    /**
     * Returns a fresh SparseIntArray, which the static block stores once. SparseIntArray itself
     * still allows put, so the final field fixes only the reference, not the contents.
     */
    private static SparseIntArray buildNetworkCodeMessages() {
        SparseIntArray messages = new SparseIntArray();
        messages.put(3400, R.string.add_network_code_3400);
        messages.put(3401, R.string.add_network_code_3401);
        messages.put(3403, R.string.add_network_code_3403);
        messages.put(3404, R.string.add_network_code_3404);
        return messages;
    }

    /**
     * CASE_INSENSITIVE_ORDER makes the TreeMap compare keys ignoring case. That changes nothing
     * for these digit codes, but get(null) throws NullPointerException because the comparator
     * calls methods on the key.
     */
    private static Map<String, Integer> buildCodeOfflineIcons() {
        Map<String, Integer> messages = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        messages.put("5913", R.drawable.device_wifi_siren_offline);
        messages.put("14", R.drawable.device_psc03_offline);
        messages.put("15", R.drawable.device_psc05_offline);
        messages.put("5904", R.drawable.device_zwave_pir_offline);
        messages.put("5900", R.drawable.device_quad_offline);
        messages.put("5903", R.drawable.device_zwave_contact_sensor_offline);
        messages.put("5211", R.drawable.device_zwave_switch_single_offline);
        messages.put("5212", R.drawable.device_zwave_switch_dual_offline);
        messages.put("5701", R.drawable.device_zwave_roller_offline);
        messages.put("5412", R.drawable.device_outdoor_siren_sensor);
        messages.put("5115", R.drawable.device_keypad_sensor_offline);
        messages.put("10802", R.drawable.device_familyasyst_garage_door_opener_offline);
        return messages;
    }

    /**
     * Keys are product codes as decimal strings, so a caller holding an int code must convert it
     * first. "05913", with a leading zero, would not match "5913".
     */
    private static Map<String, Integer> buildCodeOnlineIcons() {
        Map<String, Integer> messages = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        messages.put("5913", R.drawable.device_wifi_siren);
        messages.put("14", R.drawable.device_psc03);
        messages.put("15", R.drawable.device_psc05);
        messages.put("5904", R.drawable.device_zwave_pir);
        messages.put("5900", R.drawable.device_quad_off);
        messages.put("5903", R.drawable.device_zwave_contact_sensor_off);
        messages.put("5211", R.drawable.device_zwave_switch_single_online);
        messages.put("5212", R.drawable.device_zwave_switch_dual_online);
        messages.put("5701", R.drawable.device_zwave_roller_online);
        messages.put("5412", R.drawable.device_outdoor_siren_sensor);
        messages.put("5115", R.drawable.device_keypad_sensor);
        messages.put("10802", R.drawable.device_familyasyst_garage_door_opener_online);
        return messages;
    }

    private static Map<String, Integer> buildCodeOnIcons() {
        Map<String, Integer> messages = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        messages.put("5900", R.drawable.device_quad_on);
        messages.put("5903", R.drawable.device_zwave_contact_sensor_on);
        return messages;
    }

    /**
     * Type names that have an active-state icon. "Switch" and "Meter Switch" share the smart plug
     * drawable, as they do in the off and offline tables.
     */
    private static Map<String, Integer> buildTypeOnIcons() {
        Map<String, Integer> messages = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        messages.put("DoorLock", R.drawable.device_door_lock_on);
        messages.put("Wifi Trio Sensor", R.drawable.device_wifi_trio_on);
        messages.put("Switch", R.drawable.device_smart_plug_on);
        messages.put("Meter Switch", R.drawable.device_smart_plug_on);
        messages.put("Magnetic Sensor", R.drawable.device_contact_sensor_on);
        messages.put("Wifi Contact Sensor", R.drawable.device_wifi_contact_sensor_on);
        messages.put("Combo", R.drawable.device_quad_on);
        messages.put("Garage Door Tilt Sensor", R.drawable.device_garagetilt_on);

        return messages;
    }

    /**
     * Keys match ignoring case, so "hue", "Hue" and "HUE" all return R.drawable.device_hue. Adding
     * a key that differs from an existing one only in case replaces that entry's value instead of
     * adding a new entry.
     */
    private static Map<String, Integer> buildTypeOffIcons() {
        Map<String, Integer> messages = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        messages.put("Magnetic Sensor", R.drawable.device_contact_sensor_off);
        messages.put("Wifi Contact Sensor", R.drawable.device_wifi_contact_sensor_off);
        // A product code sits among the type names here and in typeOfflineIcons, so a lookup by
        // the string "5903" also finds an icon in these type tables.
        messages.put("5903", R.drawable.device_zwave_contact_sensor_off);

        messages.put("Inactive PIR", R.drawable.device_inactivity);
        messages.put("PIR", R.drawable.device_motion);
        messages.put("Wifi PIR", R.drawable.device_wifi_motion);
        messages.put("IPCPIR", R.drawable.device_camera_pir_on);

        messages.put("Panic", R.drawable.device_panic);
        messages.put("Wifi Panic", R.drawable.device_wifi_panic);

        messages.put("Remote", R.drawable.device_remote_control);
        messages.put("Wifi Remote", R.drawable.device_wifi_remote);

        messages.put("Repeater", R.drawable.device_repeater);
        messages.put("Wifi Repeater", R.drawable.device_wifirepeater);

        messages.put("Siren", R.drawable.device_siren);
        messages.put("Battery Siren", R.drawable.device_siren_battery);
        messages.put("Wifi Siren", R.drawable.device_wifi_siren);

        messages.put("Switch", R.drawable.device_smart_plug_off);
        messages.put("Meter Switch", R.drawable.device_smart_plug_off);

        messages.put("SonicHeat", R.drawable.device_sonic_heat);
        messages.put("Wifi SonicHeat", R.drawable.device_wifi_sonic_heat);
        messages.put("Water Leak Sensor", R.drawable.device_waterleak_sensor);

        messages.put("Garage Door Tilt Sensor", R.drawable.device_garagetilt_off);

        messages.put("Wifi Trio Sensor", R.drawable.device_wifi_trio_off);

        messages.put("Fall Detector", R.drawable.device_fall_detector);
        messages.put("Activity Sensor", R.drawable.device_activity_sensor);
        messages.put("Inactivity Sensor", R.drawable.device_inactivity_sensor);
        messages.put("Thermostat", R.drawable.device_thermostat);
        messages.put("TemperatureHumidity", R.drawable.device_zwave_trio);
        messages.put("Locator", R.drawable.device_locator);

        messages.put("Pill Dispenser", R.drawable.device_pill_dispenser);
        messages.put("Tracking Sensor", R.drawable.device_activity_sensor);
        messages.put("Pillbox Sensor", R.drawable.device_activity_sensor);
        messages.put("Wifi Garage Opener", R.drawable.device_wifi_garage_door_opener);
        messages.put("Dimmer", R.drawable.device_dimmer);
        messages.put("Curtain", R.drawable.device_curtain);
        messages.put("DoorLock", R.drawable.device_door_lock_off);
        messages.put("LockState", R.drawable.device_door_lock_off);
        messages.put("HUE", R.drawable.device_hue);
        messages.put("Smart Fall Detector", R.drawable.device_care24);
        messages.put("DoorBell", R.drawable.device_door_bell);
        messages.put("BedSensor", R.drawable.device_murata_bed);
        messages.put("Wifi Bridge", R.drawable.device_wifi_garage_door_opener);
        messages.put("Combo", R.drawable.device_quad_off);

        messages.put("ZWave Bridge", R.drawable.device_zwave_bridge);
        messages.put("Comgo", R.drawable.device_comgo);
        // Wrapped read-only, so put on typeOffIcons throws UnsupportedOperationException. The
        // wrapper passes get through to the TreeMap, so the case-insensitive lookup still applies.
        return Collections.unmodifiableMap(messages);
    }

    /**
     * Device type of offline icon map
     */
    private static Map<String, Integer> buildTypeOfflineIcons() {
        // Has the same keys and the same case-insensitive matching as buildTypeOffIcons, but with
        // offline drawables. A type added to one builder belongs in the other so that both states
        // resolve.
        Map<String, Integer> messages = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        messages.put("Magnetic Sensor", R.drawable.device_contact_sensor_offline);
        messages.put("Wifi Contact Sensor", R.drawable.device_wifi_contact_sensor_offline);
        messages.put("5903", R.drawable.device_zwave_contact_sensor_offline);

        messages.put("Inactive PIR", R.drawable.device_inactivity_offline);
        messages.put("PIR", R.drawable.device_motion_offline);
        messages.put("Wifi PIR", R.drawable.device_wifi_motion_offline);
        messages.put("IPCPIR", R.drawable.device_camera_pir_offline);

        messages.put("Panic", R.drawable.device_panic_offline);
        messages.put("Wifi Panic", R.drawable.device_wifi_panic_offline);

        messages.put("Remote", R.drawable.device_remote_control_offline);
        messages.put("Wifi Remote", R.drawable.device_wifi_remote_offline);

        messages.put("Repeater", R.drawable.device_repeater_offline);
        messages.put("Wifi Repeater", R.drawable.device_wifirepeater_offline);

        messages.put("Siren", R.drawable.device_siren);
        messages.put("Battery Siren", R.drawable.device_siren_battery_offline);
        messages.put("Wifi Siren", R.drawable.device_wifi_siren_offline);

        messages.put("Switch", R.drawable.device_smart_plug_offline);
        messages.put("Meter Switch", R.drawable.device_smart_plug_offline);

        messages.put("SonicHeat", R.drawable.device_sonic_heat_offline);
        messages.put("Wifi SonicHeat", R.drawable.device_wifi_sonic_heat_offline);

        messages.put("Water Leak Sensor", R.drawable.device_waterleak_sensor_offline);

        messages.put("Garage Door Tilt Sensor", R.drawable.device_garagetilt_offline);

        messages.put("Wifi Trio Sensor", R.drawable.device_wifi_trio_offline);

        messages.put("Fall Detector", R.drawable.device_fall_detector_offline);
        messages.put("Activity Sensor", R.drawable.device_activity_sensor_offline);
        messages.put("Inactivity Sensor", R.drawable.device_inactivity_offline);
        messages.put("Thermostat", R.drawable.device_thermostat_offline);
        messages.put("TemperatureHumidity", R.drawable.device_zwave_trio_offline);
        messages.put("Locator", R.drawable.device_locator_offline);

        messages.put("Pill Dispenser", R.drawable.device_pill_dispenser_offline);
        messages.put("Tracking Sensor", R.drawable.device_activity_sensor_offline);
        messages.put("Pillbox Sensor", R.drawable.device_activity_sensor_offline);
        messages.put("Wifi Garage Opener", R.drawable.device_wifi_garage_door_opener_offline);
        messages.put("Dimmer", R.drawable.device_dimmer_offline);
        messages.put("Curtain", R.drawable.device_curtain_offline);
        messages.put("DoorLock", R.drawable.device_door_lock_offline);
        messages.put("LockState", R.drawable.device_door_lock_offline);
        messages.put("HUE", R.drawable.device_hue_offline);
        messages.put("Smart Fall Detector", R.drawable.device_care24_offline);
        messages.put("DoorBell", R.drawable.device_door_bell_offline);
        messages.put("BedSensor", R.drawable.device_murata_bed_offline);
        messages.put("Wifi Bridge", R.drawable.device_wifi_garage_door_opener_offline);
        messages.put("Combo", R.drawable.device_quad_offline);

        messages.put("ZWave Bridge", R.drawable.device_zwave_bridge_offline);
        messages.put("Comgo", R.drawable.device_comgo_offline);
        return Collections.unmodifiableMap(messages);
    }

	/**
	 * Codes are single-digit strings plus "8-", which is a separate key from "8". get("8") gives
	 * R.string.resolution_medium and get("8-") gives R.string.resolution_low.
	 */
	private static Map<String, Integer> buildResolutionLabels() {
		// Uses natural String order, so matching is exact and case-sensitive, and get(null) throws
		// NullPointerException.
		Map<String, Integer> result = new TreeMap<>();
		result.put("9", R.string.resolution_full_hd);
		result.put("4", R.string.resolution_hd);
		result.put("1", R.string.resolution_high);
		result.put("5", R.string.resolution_high);
		result.put("7", R.string.resolution_high);
		result.put("2", R.string.resolution_medium);
		result.put("6", R.string.resolution_medium);
		result.put("8", R.string.resolution_medium);
		result.put("8-", R.string.resolution_low);
		result.put("3", R.string.resolution_low);
		return Collections.unmodifiableMap(result);
	}

    /**
     * A natural-order TreeMap, so a lookup of "lock_manual" returns null, and get(null) throws
     * NullPointerException rather than returning null.
     */
    private static Map<String, Integer> buildLockEventMessages() {
        Map<String,Integer> messages = new TreeMap<String,Integer>();
        messages.put("KEYPAD_ACCESS_CODE_LOCK", R.string.keypad_access_code_lock);
        messages.put("KEYPAD_ACCESS_CODE_UNLOCK", R.string.keypad_access_code_unlock);
        messages.put("KEYPAD_BUTTON_LOCK", R.string.keypad_button_lock);
        messages.put("KEYPAD_BUTTON_UNLOCK", R.string.keypad_button_unlock);
        messages.put("LOCK_KEYPAD_ACCESS_CODE_OUT_OF_SCHEDULE",R.string.lock_keypad_access_code_out_of_schedule);
        messages.put("UNLOCK_KEYPAD_ACCESS_CODE_OUT_OF_SCHEDULE",R.string.unlock_keypad_access_code_out_of_schedule);
        messages.put("KEYPAD_ILLEGAL_ACCESS_ENTERED", R.string.keypad_illegal_access_entered);
        messages.put("LOCK_MANUAL", R.string.lock_manual);
        messages.put("UNLOCK_MANNUAL", R.string.unlock_mannual);
        messages.put("AUTO_LOCK", R.string.auto_lock);
        messages.put("AUTO_UNLOCK", R.string.auto_unlock);
        messages.put("LOCK_ZWAVE_ACCESS_CODE", R.string.lock_zwave_access_code);
        messages.put("UNLOCK_ZWAVE_ACCESS_CODE", R.string.unlock_zwave_access_code);
        messages.put("LOCK_ZWAVE_NO_CODE", R.string.lock_zwave_no_code);
        messages.put("UNLOCK_ZWAVE_NO_CODE", R.string.unlock_zwave_no_code);
        messages.put("LOCK_ZWAVE_CODE_OUT_OF_SCHEDULE", R.string.lock_zwave_code_out_of_schedule);
        messages.put("UNLOCK_ZWAVE_CODE_OUT_OF_SCHEDULE", R.string.unlock_zwave_code_out_of_schedule);
        messages.put("ZWAVE_ILLEGAL_ACCESS_CODE_ENTER", R.string.zwave_illegal_access_code_enter);
        messages.put("LOCK_MANUAL2", R.string.lock_manual2);
        messages.put("UNLOCK_MANNUAL2", R.string.unlock_mannual2);
        messages.put("LOCK_SECURED", R.string.lock_secured);
        messages.put("LOCK_UNSECURED", R.string.lock_unsecured);
        messages.put("USER_CODE_ADD", R.string.user_code_add);
        messages.put("USER_CODE_DEL", R.string.user_code_del);
        messages.put("USER_CODE_DEL_ALL", R.string.user_code_del_all);
        messages.put("MASTER_CODE_CHANGE", R.string.master_code_change);
        messages.put("USER_CODE_CHANGE", R.string.user_code_change);
        messages.put("LOCK_RESET", R.string.lock_reset);
        messages.put("CONFIGURATION_CHANGE", R.string.configuration_change);
        messages.put("LOW_BATTERY", R.string.low_battery);
        messages.put("NEW_BATTERY_INSTALLED", R.string.new_battery_installed);
        return Collections.unmodifiableMap(messages);
    }

    private static Map<Integer, Integer> buildSensorTypeLabels() {
        Map<Integer, Integer> sensorTypeLabels = new TreeMap<>();
        sensorTypeLabels.put(1, R.string.contact);
        sensorTypeLabels.put(2, R.string.motion);
        return Collections.unmodifiableMap(sensorTypeLabels);
    }

    /**
     * A HashMap, so get(null) returns null rather than throwing. The read-only wrapper makes put
     * throw UnsupportedOperationException.
     */
    private static Map<Integer, Integer> buildCdaMessages() {
        Map<Integer, Integer> cdaMessages = new HashMap<>();
        cdaMessages.put(7603, R.string.remove_bridge_offline_7603);
        cdaMessages.put(7312, R.string.remove_device_fail);
        cdaMessages.put(7421, R.string.cda_code_7421);
        cdaMessages.put(401, R.string.cda_code_401);
        cdaMessages.put(6411, R.string.cda_code_6411);
        cdaMessages.put(6412, R.string.cda_code_6412);
        cdaMessages.put(6413, R.string.cda_code_6413);
        cdaMessages.put(6418, R.string.cda_code_6418);
        return Collections.unmodifiableMap(cdaMessages);
    }

    /**
     * Holds codes 201 and 301 to 313 (without 307), plus 5435 and 5314. get returns a boxed
     * Integer, so unboxing the null for an absent code into an int throws NullPointerException.
     */
    private static Map<Integer, Integer> buildHbrMessages() {
        Map<Integer, Integer> hbrMessages = new HashMap<>();

        hbrMessages.put(201, R.string.hbr_wait);
        hbrMessages.put(301, R.string.hbr_fail);
        hbrMessages.put(302, R.string.hbr_agent_offline);
        hbrMessages.put(303, R.string.hbr_agent_busy);
        hbrMessages.put(304, R.string.hbr_rs_busy);
        hbrMessages.put(305, R.string.hbr_no_p2p);
        hbrMessages.put(306, R.string.hbr_no_sr);
        hbrMessages.put(308, R.string.hbr_over_limit);
        hbrMessages.put(309, R.string.hbr_idle_too_long);
        hbrMessages.put(310, R.string.hbr_timeout);
        hbrMessages.put(311, R.string.hbr_out_plan);
        hbrMessages.put(312, R.string.hbr_no_3g_mode);
        hbrMessages.put(313, R.string.hbr_no_3g_mode313);

        hbrMessages.put(5435, R.string.hbr_out_plan_over_8_cams);
        hbrMessages.put(5314, R.string.hbr_live_streaming_off);
        return Collections.unmodifiableMap(hbrMessages);
    }

    /**
     * A read-only set, so contains() returns false for any code outside these five.
     */
    private static Set<Integer> buildCdaAlertCodes() {
        Set<Integer> cdaAlertCodes = new HashSet<>();
        cdaAlertCodes.add(401);
        cdaAlertCodes.add(6411);
        cdaAlertCodes.add(6412);
        cdaAlertCodes.add(6413);
        cdaAlertCodes.add(6418);
        return Collections.unmodifiableSet(cdaAlertCodes);
    }

    private static Map<String, Integer> buildOpuReminderMessages() {
        Map<String, Integer> messages = new HashMap<>();
        messages.put("OPU_ONLINE_REMINDER", R.string.value_online);
        messages.put("OPU_OFFLINE_REMINDER", R.string.value_offline);
        return Collections.unmodifiableMap(messages);
    }

    /**
     * The plain, "_BY" and "SET_..._ACK" forms of each arm event map to one string, so "ARM_ON"
     * and "SET_ARM_ON_ACK_BY" both give R.string.armed_by. "CAMERA_OFFLINE", "FLASH_DETACH",
     * "SD_DETACH" and "SET_ARM_ON_FAIL" are log-only entries that armingNotifyMessages lacks.
     */
    private static Map<String, Integer> buildArmingLogMessages() {
        Map<String, Integer> messages = new HashMap<>();
        messages.put("SET_ARM_ON_ACK", R.string.armed_by);
        messages.put("SET_ARM_ON_ACK_BY", R.string.armed_by);
        messages.put("ARM_ON", R.string.armed_by);
        messages.put("ARM_ON_BY", R.string.armed_by);

        messages.put("ARMSTAY_ON", R.string.stayarmed_by);
        messages.put("ARMSTAY_ON_BY", R.string.stayarmed_by);
        messages.put("SET_ARMSTAY_ON_ACK", R.string.stayarmed_by);
        messages.put("SET_ARMSTAY_ON_ACK_BY", R.string.stayarmed_by);

        messages.put("ARM_OFF", R.string.disarmed_by);
        messages.put("ARM_OFF_BY", R.string.disarmed_by);

        messages.put("CAMERA_OFFLINE", R.string.value_offline);
        messages.put("CAMERA_ONLINE", R.string.value_online);

        messages.put("FLASH_DETACH", R.string.storage_unavailable_log);
        messages.put("SD_DETACH", R.string.storage_unavailable_log);

        messages.put("SET_ARM_ON_FAIL", R.string.set_arm_on_fail_message);
        return Collections.unmodifiableMap(messages);
    }

    /**
     * Keys are matched exactly. For example, "3G_TRANSFER" maps to R.string.s3g_deactivated and
     * "NOTCLOSEDSTATE" to R.string.garage_is_still_open.
     */
    private static Map<String, Integer> buildDeviceLogMessages() {
        Map<String, Integer> messages = new HashMap<>();
        messages.put("CDA_NOTICE", R.string.ipcam_was_offline);
        messages.put("3G_DETACHED", R.string.s3g_detached_from);
        messages.put("3G_ATTACHED", R.string.s3g_attached_to);
        messages.put("3G_TRANSFER", R.string.s3g_deactivated);
        messages.put("NEW_MEETING", R.string.new_meeting);
        messages.put("ADD_DEVICE_OK", R.string.add_device_was_ok);
        messages.put("ADD_DEVICE_FAIL", R.string.add_device_was_fail);
        messages.put("RPLC_OPU_OK", R.string.replace_opu_was_ok);
        messages.put("RPLC_OPU_FAIL", R.string.replace_opu_was_fail);
        messages.put("DONGLE433_FOUND", R.string.dongle433_found_log);
        messages.put("DONGLE433_NOT_FOUND", R.string.dongle433_not_found_log);
        messages.put("PILL_DISPENSER_NOTICE", R.string.pill_dispenser_notice_log);
        messages.put("DISPENSERERROR", R.string.pill_dispenser_err_log);

        messages.put("NOTCLOSEDSTATE", R.string.garage_is_still_open);
        messages.put("TO_TAKE_PILL", R.string.pill_taking_time_notice_log);
        messages.put("PILL_TAKEN", R.string.pill_has_been_taken_notice_log);
        messages.put("PILLBOX_SCHEDULE_UPDATE", R.string.pillbox_schedule_update_log);
        messages.put("SMS_VOICECALL_LIMIT", R.string.sms_voice_call_limit);
        return Collections.unmodifiableMap(messages);
    }

    /**
     * Holds the same ten arm keys as buildArmingLogMessages but maps them to shorter status
     * strings. "ARM_OFF" gives R.string.disarmed_period here and R.string.disarmed_by in the log
     * table.
     */
    private static Map<String, Integer> buildArmingNotifyMessages() {
        Map<String, Integer> messages = new HashMap<>();
        messages.put("SET_ARM_ON_ACK", R.string.armed_on);
        messages.put("SET_ARM_ON_ACK_BY", R.string.armed_on);
        messages.put("ARM_ON", R.string.armed_on);
        messages.put("ARM_ON_BY", R.string.armed_on);
        messages.put("ARM_OFF", R.string.disarmed_period);
        messages.put("ARM_OFF_BY", R.string.disarmed_period);
        messages.put("ARMSTAY_ON", R.string.stayarmed);
        messages.put("ARMSTAY_ON_BY", R.string.stayarmed);
        messages.put("SET_ARMSTAY_ON_ACK", R.string.stayarmed);
        messages.put("SET_ARMSTAY_ON_ACK_BY", R.string.stayarmed);
        return Collections.unmodifiableMap(messages);
    }

    static {
        // Built but not kept.
        buildEventMessages();
        // Each final field without an initializer is assigned exactly once in this block, which
        // the compiler checks. Dropping one of these assignments stops the class from compiling.
        armingLogMessages = buildArmingLogMessages();
        armingNotifyMessages = buildArmingNotifyMessages();
        opuReminderMessages = buildOpuReminderMessages();
        deviceLogMessages = buildDeviceLogMessages();

        // Code tables are keyed by product code and type tables by type name. They are separate
        // maps, so a lookup in one never falls back to the other.
        codeOnlineIcons = buildCodeOnlineIcons();
        codeOfflineIcons = buildCodeOfflineIcons();
        codeOnIcons = buildCodeOnIcons();
        typeOnIcons = buildTypeOnIcons();
        typeOffIcons = buildTypeOffIcons();
        typeOfflineIcons = buildTypeOfflineIcons();

        // These builders return read-only collections, unlike the SparseIntArray tables, where put
        // stays available.
        hbrMessages = buildHbrMessages();
        cdaMessages = buildCdaMessages();
        cdaAlertCodes = buildCdaAlertCodes();
        networkCodeMessages = buildNetworkCodeMessages();
        // Built but not kept.
        buildSensorTypeLabels();
        resolutionLabels = buildResolutionLabels();
		lockEventMessages = buildLockEventMessages();
        String[] contactColumns = {"display_name", "data1", "photo_id", "contact_id", "sort_key"};
    }

	private static Map<String, Integer> buildEventMessages() {
		Map<String, Integer> messages = new HashMap<>();
		messages.put("PIRSTATE", R.string.event_by_whom);
		messages.put("DOORSTATE", R.string.event_by_whom);
		messages.put("BREAKSTATE", R.string.event_by_whom);
		messages.put("MOVESTATE", R.string.event_by_whom);
		messages.put("ACTIVITY", R.string.event_by_whom);
		messages.put("PANIC", R.string.event_by_whom);
		messages.put("IPCPIRSTATE", R.string.event_by_whom);
		messages.put("IPIRSTATE", R.string.event_by_whom);
		messages.put("CO", R.string.event_by_whom);
		messages.put("TEMP", R.string.event_by_whom);
		messages.put("SMOGSTATE", R.string.event_by_whom);
		messages.put("SONIC", R.string.event_by_whom);
		messages.put("WATER", R.string.event_by_whom);
		messages.put("TILTSTATE", R.string.event_by_whom);
		messages.put("UNKNOWN", R.string.event_by_whom);
		messages.put("BREAK_NOTICE", R.string.event_by_whom);
		messages.put("FALLSTATE", R.string.event_by_whom);
		messages.put("TEMPSTATE", R.string.event_by_whom);
		messages.put("UNTAKENSTATE", R.string.event_by_whom);
		messages.put("TEMPHIGH", R.string.event_by_whom);
		messages.put("TEMPLOW", R.string.event_by_whom);
		messages.put("ENTRY", R.string.event_by_whom);
		messages.put("EXIT", R.string.event_by_whom);
		return Collections.unmodifiableMap(messages);
	}

	/**
	 * Runs in the initializer of eventMessages, which comes before the static block in source
	 * order. It reads no field, so it does not depend on the maps assigned there. Some events
	 * share text: "DOORSTATE" and "TILTSTATE" both give R.string.opening_detected, and "ACTIVITY"
	 * and "MOVESTATE" both give R.string.activity_detected.
	 */
	private static Map<String, Integer> buildEventMessageDefaults() {
		Map<String, Integer> messages = new HashMap<>();
		messages.put("PIRSTATE", R.string.motion_detected);
		messages.put("DOORSTATE", R.string.opening_detected);
		messages.put("BREAKSTATE", R.string.detachment_detected);
		messages.put("MOVESTATE", R.string.activity_detected);
		messages.put("ACTIVITY", R.string.activity_detected);
		messages.put("PANIC", R.string.emergency);
		messages.put("IPCPIRSTATE", R.string.motion_detected);
		messages.put("IPIRSTATE", R.string.inactive_motion_detected);
		messages.put("CO", R.string.co_detected);
		messages.put("TEMP", R.string.heat_detected);
		messages.put("SMOGSTATE", R.string.smoke_detected);
		messages.put("SONIC", R.string.sonic_detected);
		messages.put("WATER", R.string.water_leak_detected);
		// "WATER_NORMAL" has its own message, separate from the "WATER" alarm text.
		messages.put("WATER_NORMAL", R.string.water_leak_stopped);
		messages.put("TILTSTATE", R.string.opening_detected);
		messages.put("UNKNOWN", R.string.motion_detected);
		messages.put("BREAK_NOTICE", R.string.detachment_detected);
		messages.put("FALLSTATE", R.string.fall_detected);
		messages.put("FALLIGNOREDSTATE", R.string.fall_detected_ignored);
		messages.put("TEMPSTATE", R.string.temp_detected);
		messages.put("UNTAKENSTATE", R.string.pill_not_taken);
		messages.put("TEMPHIGH", R.string.Extremely_high_temperature);
		messages.put("TEMPLOW", R.string.Extremely_low_temperature);
		messages.put("ENTRY", R.string.entry_detected);
		messages.put("EXIT", R.string.exit_detected);
		messages.put("IFTTTSTATE", R.string.ifttt_detected);
		messages.put("GASLEAKSTATE", R.string.gas_leak_detected);
		messages.put("OVERCURRENTSTATE", R.string.gas_leak_detected);
		messages.put("SOUND_DETECTED", R.string.sound_detected);
		messages.put("HIGH_HEART_RATE", R.string.heart_rate_above_detected);
		messages.put("LOW_HEART_RATE", R.string.heart_rate_below_detected);
		messages.put("DOORBELL", R.string.door_bell_triggered);
		// The geofence events reuse the plain entry and exit strings, so "GEOFENCE_DETECTED_EXIT"
		// and "EXIT" show the same text.
		messages.put("GEOFENCE_DETECTED_EXIT", R.string.exit_detected);
		messages.put("GEOFENCE_DETECTED_ENTRY", R.string.entry_detected);
		messages.put("IMPACT_DETECTED", R.string.impact_detected);
		return Collections.unmodifiableMap(messages);
	}

}
