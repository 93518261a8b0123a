/*
 * Maps packet command names, such as "ARM_ON" or "WIFI_LIST", to the object that processes them,
 * using a two-step lookup: a HashMap from name to an integer category code, then a SparseArray
 * from that code to a CommandHandler. The constructor fills both tables once through
 * registerCommands, which also obtains every handler instance at that moment; after that only
 * findHandler reads them. Several names share one category, so a whole group of commands resolves
 * to the same handler object. A new command only needs its name put under an existing code, while
 * a new handler needs a new code and a put into the SparseArray.
 */
package app.listener;

import android.util.SparseArray;

import app.control.ActivationManager;
import app.control.ActivityDataStore;
import app.control.ComgoDataManager;
import app.control.ContactManager;
import app.control.DeviceManager;
import app.control.EventManager;
import app.control.MediaConfManager;
import app.control.MemberListManager;
import app.control.NoticeLogManager;
import app.control.PhoneVerificationManager;
import app.control.RuleManager;
import app.control.SceneManager;
import app.control.SensorDataManager;
import app.control.ControlDeviceManager;
import app.control.SensorMessageHandler;
import app.control.ShareListManager;
import app.control.SpeedTestManager;
import app.control.UserManager;
import app.control.WifiApManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Only the category codes are static, so each registry instance builds and owns its own pair of
 * maps.
 */
public class CommandRegistry {
    /**
     * Category codes only need to be distinct; they are the SparseArray keys and are unboxed to
     * int on each put and get. The numbering skips 7 and 9, and SparseArray does not need
     * contiguous keys, so gaps are harmless.
     */
    private static final Integer AUTH_CATEGORY = 1;
    private static final Integer USER_CATEGORY = 2;
    private static final Integer ACTIVATION_CATEGORY = 3;
    private static final Integer PHONE_CATEGORY = 4;
    private static final Integer EVENT_CATEGORY = 5;
    private static final Integer DEVICE_CATEGORY = 6;
    private static final Integer SENSOR_CATEGORY = 8;
    private static final Integer MLIST_CATEGORY = 10;
    private static final Integer WIFI_CATEGORY = 11;
    private static final Integer NOTICE_CATEGORY = 12;
    private static final Integer LOCATION_CATEGORY = 13;
    private static final Integer ACTIVITY_CATEGORY = 14;
    private static final Integer SHARE_CATEGORY = 15;
    private static final Integer MEDIA_CONF_CATEGORY = 16;
    private static final Integer SETTINGS_CATEGORY = 17;
    private static final Integer TEST_CATEGORY = 18;
    private static final Integer PILLTAKEN_CATEGORY = 19;
    private static final Integer RULE_CATEGORY = 20;
    private static final Integer SCENE_CATEGORY = 21;

    /**
     * Keys are compared with String.equals, so lookups are exact and case-sensitive: "arm_on"
     * finds nothing. A later put with the same name replaces the earlier code, so the last
     * registration of a name wins.
     */
    private Map<String, Integer> categoryByName = new HashMap<>();
    /**
     * SparseArray stores int keys without boxing and returns null from get for a code that was
     * never put.
     */
    private SparseArray<CommandHandler> handlerByCategory = new SparseArray<>();

    /**
     * Registration is eager, so building the registry touches every handler listed in
     * registerCommands. Any exception thrown by one of those instance lookups escapes the
     * constructor, because neither method catches it.
     */
    public CommandRegistry() {
        registerCommands();
    }

    /**
     * Each block binds one handler to its code and then lists the names that route to it. The two
     * maps are independent, so block order only matters where the same name is put twice.
     */
    private void registerCommands() {
        // The three authorization names share code 1 and resolve to PhoneVerificationManager.
        handlerByCategory.put(AUTH_CATEGORY, PhoneVerificationManager.getInstance());
        categoryByName.put("AUTHORIZATION", AUTH_CATEGORY);
        categoryByName.put("SET_PASSWORD", AUTH_CATEGORY);
        categoryByName.put("VERIFICATION_ACK", AUTH_CATEGORY);

        // Code 2 is a mixed set handled by UserManager: user list changes and their notices,
        // address and profile data, call-center entries and token acknowledgements all reach the
        // same object.
        handlerByCategory.put(USER_CATEGORY, UserManager.getInstance());
        categoryByName.put("ADD_USER", USER_CATEGORY);
        categoryByName.put("RENAME_USER", USER_CATEGORY);
        categoryByName.put("REMOVE_USER", USER_CATEGORY);
        categoryByName.put("USER_LIST", USER_CATEGORY);
        categoryByName.put("ADD_USER_EXPIRE_NOTICE", USER_CATEGORY);
        categoryByName.put("ADD_USER_DENY_NOTICE", USER_CATEGORY);
        categoryByName.put("ADD_USER_ACCEPT_NOTICE", USER_CATEGORY);
        categoryByName.put("REMOVE_USER_NOTICE", USER_CATEGORY);
        categoryByName.put("ADD_USER_NOTICE", USER_CATEGORY);
        categoryByName.put("ADD_USER_ACCEPT", USER_CATEGORY);
        categoryByName.put("ADD_USER_DENY", USER_CATEGORY);
        categoryByName.put("ADDR_LIST", USER_CATEGORY);
        categoryByName.put("SET_ADDR", USER_CATEGORY);
        categoryByName.put("REMOVE_AUTH_NOTICE", USER_CATEGORY);
        categoryByName.put("PROFILE", USER_CATEGORY);
        categoryByName.put("REMOVE_ALL_USER_NOTICE", USER_CATEGORY);
        categoryByName.put("SUBSCRIBE_CALLCENTER", USER_CATEGORY);
        categoryByName.put("FILL_CALLCENTER", USER_CATEGORY);
        categoryByName.put("AUTH_TOKEN_STATUS", USER_CATEGORY);
        categoryByName.put("REMOVE_BACKUP_TOKEN_ACK", USER_CATEGORY);
        categoryByName.put("BACKUP_TOKEN_ACK", USER_CATEGORY);
        categoryByName.put("REQUEST_OPERATOR_PERMISSON", USER_CATEGORY);

        // Activation requests and acknowledgements, the ZWAVE include and exclude replies,
        // PACKAGE_INFO and ZWAVE_PRODUCTS all route to ActivationManager under code 3.
        handlerByCategory.put(ACTIVATION_CATEGORY, ActivationManager.getInstance());
        categoryByName.put("REQUEST_ACTIVATION", ACTIVATION_CATEGORY);
        categoryByName.put("REQUEST_ACTIVATION_ACK", ACTIVATION_CATEGORY);
        categoryByName.put("ACTIVATION_ACK", ACTIVATION_CATEGORY);
        categoryByName.put("ACTIVATION_STATUS", ACTIVATION_CATEGORY);
        categoryByName.put("REPLACE_OPU_ACK", ACTIVATION_CATEGORY);
        categoryByName.put("INCLUDE_ZWAVE_ACK", ACTIVATION_CATEGORY);
        categoryByName.put("EXCLUDE_ZWAVE_ACK", ACTIVATION_CATEGORY);
        categoryByName.put("ACTIVATE_DEVICE_ACK", ACTIVATION_CATEGORY);
        categoryByName.put("PACKAGE_INFO", ACTIVATION_CATEGORY);
        categoryByName.put("ZWAVE_PRODUCTS", ACTIVATION_CATEGORY);

        // Code 4, named PHONE_CATEGORY, routes contact and hotline commands to ContactManager.
        handlerByCategory.put(PHONE_CATEGORY, ContactManager.getInstance());
        categoryByName.put("PHONE_LIST", PHONE_CATEGORY);
        categoryByName.put("ADD_CONTACT", PHONE_CATEGORY);
        categoryByName.put("REMOVE_CONTACT", PHONE_CATEGORY);
        categoryByName.put("RENAME_CONTACT", PHONE_CATEGORY);
        categoryByName.put("HOTLINE_LIST", PHONE_CATEGORY);

        // EventManager under code 5 receives arming commands and acknowledgements, event notices
        // and counts, snapshot lists, notification settings, disk and storage replies, default
        // mode and schedule messages, and event log export. Requests such as GET_DISK_INFO are
        // registered alongside their _ACK replies, so both names resolve here.
        handlerByCategory.put(EVENT_CATEGORY, EventManager.getInstance());
        categoryByName.put("ARM_ON", EVENT_CATEGORY);
        categoryByName.put("ARM_OFF", EVENT_CATEGORY);
        categoryByName.put("SET_ARM_ON_ACK", EVENT_CATEGORY);
        categoryByName.put("SET_ARM_OFF_ACK", EVENT_CATEGORY);
        categoryByName.put("EVENT_NOTICE", EVENT_CATEGORY);
        categoryByName.put("OPU_EVENT_LIST", EVENT_CATEGORY);
        categoryByName.put("SNAPSHOT_LIST", EVENT_CATEGORY);
        categoryByName.put("VIEW_SNAPSHOT_ACK", EVENT_CATEGORY);
        categoryByName.put("EVENT_COUNT", EVENT_CATEGORY);
        categoryByName.put("SET_SMS", EVENT_CATEGORY);
        categoryByName.put("SET_PUSH_NOTIFICATION", EVENT_CATEGORY);
        categoryByName.put("SET_PUSH_AUDIO", EVENT_CATEGORY);
        categoryByName.put("ALERT_TONE", EVENT_CATEGORY);
        categoryByName.put("GET_SNAPSHOT_LIST", EVENT_CATEGORY);
        categoryByName.put("DISMISSED_STATUS", EVENT_CATEGORY);
        categoryByName.put("VSP_STATUS", EVENT_CATEGORY);
        categoryByName.put("EVENT_DISMISS", EVENT_CATEGORY);
        categoryByName.put("GET_DISK_INFO", EVENT_CATEGORY);
        categoryByName.put("GET_DISK_INFO_ACK", EVENT_CATEGORY);
        categoryByName.put("CLEAN_LOCAL_STORAGE_ACK", EVENT_CATEGORY);
        categoryByName.put("SLEEP_PROFILE", EVENT_CATEGORY);
        categoryByName.put("DEL_EVENT_ACK", EVENT_CATEGORY);
        categoryByName.put("SET_DEFAULT_MODE", EVENT_CATEGORY);
        categoryByName.put("GET_DEFAULT_MODE", EVENT_CATEGORY);
        categoryByName.put("DEFAULT_MODE", EVENT_CATEGORY);
        categoryByName.put("BREAK_NOTICE", EVENT_CATEGORY);
        categoryByName.put("GET_OPU_SCHEDULES", EVENT_CATEGORY);
        categoryByName.put("OPU_SCHEDULES", EVENT_CATEGORY);
        // This mapping is replaced by the ACTIVITY_CATEGORY entry further down, so ACTIVITY_DATA
        // packets reach ActivityDataStore, not EventManager. Moving or deleting either line
        // changes that routing.
        categoryByName.put("ACTIVITY_DATA", EVENT_CATEGORY);
        categoryByName.put("FILE_INDEX", EVENT_CATEGORY);
        categoryByName.put("PUSH_NOTICE", EVENT_CATEGORY);
        categoryByName.put("EXPORT_EVENT_LOG", EVENT_CATEGORY);
        categoryByName.put("EXPORT_EVENT_LOG_ACK", EVENT_CATEGORY);
        categoryByName.put("EVENT_SENSOR_LOCATION", EVENT_CATEGORY);

        // NoticeLogManager is reached through its Companion object rather than a static
        // getInstance and handles only NOTICE_LOG. Code 12 is put before code 6, which is harmless
        // because SparseArray keeps its keys sorted.
        handlerByCategory.put(NOTICE_CATEGORY, NoticeLogManager.Companion.getInstance());
        categoryByName.put("NOTICE_LOG", NOTICE_CATEGORY);

        // Code 6 is the broadest category: DeviceManager gets device lists, status and
        // configuration reports, upgrade progress, backup and visibility states, video and audio
        // settings, lock codes and logs, bed sensor data and the SKYMEWORK messages.
        handlerByCategory.put(DEVICE_CATEGORY, DeviceManager.getInstance());
        categoryByName.put("IPDLIST", DEVICE_CATEGORY);
        categoryByName.put("RENAME_DEVICE", DEVICE_CATEGORY);
        categoryByName.put("REMOVE_DEVICE", DEVICE_CATEGORY);
        categoryByName.put("DEVICE_STATUS", DEVICE_CATEGORY);
        // Lookup is by name alone, so every packet named "ERROR" lands in DeviceManager, whichever
        // feature it relates to.
        categoryByName.put("ERROR", DEVICE_CATEGORY);
        categoryByName.put("CONNECT_STATUS", DEVICE_CATEGORY);
        categoryByName.put("MEDIA_FUNC_REPORT", DEVICE_CATEGORY);
        categoryByName.put("UPGRADABLE_IPD_ACK", DEVICE_CATEGORY);
        categoryByName.put("REQUEST_UPGRADE_IPD_LIST_ACK", DEVICE_CATEGORY);
        categoryByName.put("IPD_UPGRADE_REPORT", DEVICE_CATEGORY);
        categoryByName.put("IPD_UPGRADE_PROGRESS", DEVICE_CATEGORY);
        categoryByName.put("IPD_UPGRADE_PROCESSING", DEVICE_CATEGORY);
        categoryByName.put("IPD_UPGRADE_NOTICE", DEVICE_CATEGORY);
        // TEST_SENSORDATA is listed under code 6, not with the sensor names under code 8, so it
        // reaches DeviceManager.
        categoryByName.put("TEST_SENSORDATA", DEVICE_CATEGORY);
        // A name may start with a digit; keys are plain strings with no required form.
        categoryByName.put("3G_STATUS", DEVICE_CATEGORY);
        categoryByName.put("OPU_SETTING", DEVICE_CATEGORY);
        categoryByName.put("OPU_SSID_SETTING", DEVICE_CATEGORY);
        categoryByName.put("SET_OPU_SSID_SETTING_ACK", DEVICE_CATEGORY);
        categoryByName.put("SIREN_DELAY", DEVICE_CATEGORY);
        categoryByName.put("SAVE_DAYS", DEVICE_CATEGORY);
        categoryByName.put("ARM_CONFIG", DEVICE_CATEGORY);
        categoryByName.put("DEVICE_CONFIG", DEVICE_CATEGORY);
        categoryByName.put("SENSOR_CONFIG", DEVICE_CATEGORY);
        categoryByName.put("ADD_DEVICES", DEVICE_CATEGORY);
        categoryByName.put("SERVICE_POLICY", DEVICE_CATEGORY);
        categoryByName.put("UPGRADE_NOTICE", DEVICE_CATEGORY);
        categoryByName.put("MESSAGE", DEVICE_CATEGORY);
        categoryByName.put("BATTERY_REMINDER", DEVICE_CATEGORY);
        categoryByName.put("WS_INFO", DEVICE_CATEGORY);
        categoryByName.put("VIDEO_ABILITY_INFO", DEVICE_CATEGORY);
        categoryByName.put("VIDEO_CONFIG_INFO", DEVICE_CATEGORY);
        categoryByName.put("AUDIO_CONFIG_INFO", DEVICE_CATEGORY);
        categoryByName.put("START_BACKUP_ACK", DEVICE_CATEGORY);
        categoryByName.put("BACKUP_STATUS", DEVICE_CATEGORY);
        categoryByName.put("BACKUP_ENABLE_STATUS", DEVICE_CATEGORY);
        categoryByName.put("BACKUP_TOKEN", DEVICE_CATEGORY);
        categoryByName.put("PUBLIC_STATUS", DEVICE_CATEGORY);
        categoryByName.put("VIEWABLE_STATUS", DEVICE_CATEGORY);
        categoryByName.put("RECORD_STATUS", DEVICE_CATEGORY);
        categoryByName.put("CLOUD_RECORD_STATUS", DEVICE_CATEGORY);
        categoryByName.put("PTZ_CONTROL_ACK", DEVICE_CATEGORY);
        categoryByName.put("WDR_LEVEL", DEVICE_CATEGORY);
        categoryByName.put("SENSOR_ALERT_SETTING", DEVICE_CATEGORY);
        categoryByName.put("LOCK_CODE_LIST", DEVICE_CATEGORY);
        categoryByName.put("LOCK_CODE", DEVICE_CATEGORY);
        categoryByName.put("SAVE_LOCK_CODE_ACK", DEVICE_CATEGORY);
        categoryByName.put("DEL_LOCK_CODES_ACK", DEVICE_CATEGORY);
        categoryByName.put("LOCK_LOG", DEVICE_CATEGORY);
        categoryByName.put("LOCK_CONFIG", DEVICE_CATEGORY);
        categoryByName.put("UPDATE_LOG", DEVICE_CATEGORY);
        categoryByName.put("DEVICE_ALIAS", DEVICE_CATEGORY);
        categoryByName.put("UPDATE_DEVICE_ALIAS_ACK", DEVICE_CATEGORY);
        categoryByName.put("BED_SENSOR_SETTING", DEVICE_CATEGORY);
        categoryByName.put("BED_SENSOR_DATA", DEVICE_CATEGORY);
        categoryByName.put("REPORT_BLE_DEVICE_ACK", DEVICE_CATEGORY);
        categoryByName.put("LINK_SKYMEWORK_ACCOUNT_ACK", DEVICE_CATEGORY);
        categoryByName.put("SKYMEWORK_LINK_STATUS", DEVICE_CATEGORY);
        categoryByName.put("SKYMEWORK_SENSOR_SETTING", DEVICE_CATEGORY);

        // SensorDataManager at code 8 handles sensor control and schedule replies, energy logs and
        // every HUE name in this registry.
        handlerByCategory.put(SENSOR_CATEGORY, SensorDataManager.getInstance());
        categoryByName.put("AD_QUERY_ACK", SENSOR_CATEGORY);
        categoryByName.put("SENSORDATACTRL_ACK", SENSOR_CATEGORY);
        categoryByName.put("CTRL_SCHEDULE", SENSOR_CATEGORY);
        categoryByName.put("CTRL_LINKAGE", SENSOR_CATEGORY);
        categoryByName.put("SENSORDATAPARAM", SENSOR_CATEGORY);
        categoryByName.put("ENERGY_LOG", SENSOR_CATEGORY);
        categoryByName.put("DISCOVER_HUE_ACK", SENSOR_CATEGORY);
        categoryByName.put("HUE_BRIDGE_LIST", SENSOR_CATEGORY);
        categoryByName.put("HUE_STATUS", SENSOR_CATEGORY);
        categoryByName.put("CONTROL_HUE_ACK", SENSOR_CATEGORY);
        categoryByName.put("REMOVE_HUE_BRIDGE_ACK", SENSOR_CATEGORY);

        handlerByCategory.put(SETTINGS_CATEGORY, ControlDeviceManager.getInstance());

        // ComgoDataManager at code 19 receives PILLTAKEN_STATUS and the COMGO result and history
        // names.
        handlerByCategory.put(PILLTAKEN_CATEGORY, ComgoDataManager.getInstance());
        categoryByName.put("PILLTAKEN_STATUS", PILLTAKEN_CATEGORY);
        categoryByName.put("COMGO_ANALYSIS_RESULT", PILLTAKEN_CATEGORY);
        categoryByName.put("SAVE_COMGO_STEP1_DATA_ACK", PILLTAKEN_CATEGORY);
        categoryByName.put("COMGO_HISTORY", PILLTAKEN_CATEGORY);
        categoryByName.put("COMGO_HISTORY_DETAIL", PILLTAKEN_CATEGORY);

        // MemberListManager gets a single reply name under code 10.
        handlerByCategory.put(MLIST_CATEGORY, MemberListManager.getInstance());
        categoryByName.put("GET_MLIST_ACK", MLIST_CATEGORY);

        // WifiApManager at code 11 receives the WIFI_CONFIG acknowledgements, the Wi-Fi and
        // configuration lists and AD_WIFI_INFO.
        handlerByCategory.put(WIFI_CATEGORY, WifiApManager.getInstance());
        categoryByName.put("WIFI_CONFIG_ADD_ACK", WIFI_CATEGORY);
        categoryByName.put("WIFI_CONFIG_SELECT_ACK", WIFI_CATEGORY);
        categoryByName.put("WIFI_CONFIG_REM_ACK", WIFI_CATEGORY);
        categoryByName.put("WIFI_LIST", WIFI_CATEGORY);
        categoryByName.put("WIFI_CONFIG_LIST", WIFI_CATEGORY);
        categoryByName.put("WIFI_CONFIG_INFO", WIFI_CATEGORY);
        categoryByName.put("AD_WIFI_INFO", WIFI_CATEGORY);

        // SensorMessageHandler at code 13 handles the location, interval and geofence names.
        // SENSOR_LOCATION lands here while EVENT_SENSOR_LOCATION goes to EventManager, because
        // they are distinct keys.
        handlerByCategory.put(LOCATION_CATEGORY, SensorMessageHandler.getInstance());
        categoryByName.put("LRG_LOCATION", LOCATION_CATEGORY);
        categoryByName.put("LRG_INTERVAL", LOCATION_CATEGORY);
        categoryByName.put("GPS_INTERVAL", LOCATION_CATEGORY);
        categoryByName.put("SENSOR_LOCATION", LOCATION_CATEGORY);
        categoryByName.put("GEOFENCE", LOCATION_CATEGORY);
        categoryByName.put("REMOVE_GEOFENCE_ACK", LOCATION_CATEGORY);

        // ActivityDataStore, like SceneManager below, is taken from a static INSTANCE field
        // instead of getInstance().
        handlerByCategory.put(ACTIVITY_CATEGORY, ActivityDataStore.INSTANCE);
        categoryByName.put("ACTIVITY_DATA", ACTIVITY_CATEGORY);
        categoryByName.put("MOTION_ACTIVITY_DATA", ACTIVITY_CATEGORY);

        // ShareListManager at code 15 handles the share list and share notices.
        handlerByCategory.put(SHARE_CATEGORY, ShareListManager.getInstance());
        categoryByName.put("SHARE_LIST", SHARE_CATEGORY);
        categoryByName.put("SHARE_NOTICE", SHARE_CATEGORY);

        // MediaConfManager at code 16 receives conference start replies, lists, info and notices.
        handlerByCategory.put(MEDIA_CONF_CATEGORY, MediaConfManager.getInstance());
        categoryByName.put("START_MEDIA_CONF_ACK", MEDIA_CONF_CATEGORY);
        categoryByName.put("MEDIA_CONF_LIST", MEDIA_CONF_CATEGORY);
        categoryByName.put("MEDIA_CONF_INFO", MEDIA_CONF_CATEGORY);
        categoryByName.put("CONF_NOTICE", MEDIA_CONF_CATEGORY);

        // SpeedTestManager at code 18 handles test start replies, ping results and upload reports.
        handlerByCategory.put(TEST_CATEGORY, SpeedTestManager.getInstance());
        categoryByName.put("START_TEST_ACK", TEST_CATEGORY);
        categoryByName.put("TEST_PING", TEST_CATEGORY);
        categoryByName.put("TEST_UPLOAD_REPORT", TEST_CATEGORY);

        // RuleManager here and SceneManager at code 21 both register each request name together
        // with its _ACK reply, so either name finds the same handler.
        handlerByCategory.put(RULE_CATEGORY, RuleManager.getInstance());
        categoryByName.put("SAVE_RULE", RULE_CATEGORY);
        categoryByName.put("SAVE_RULE_ACK", RULE_CATEGORY);
        categoryByName.put("GET_RULES", RULE_CATEGORY);
        categoryByName.put("RULES", RULE_CATEGORY);
        categoryByName.put("DELETE_RULE", RULE_CATEGORY);
        categoryByName.put("DELETE_RULE_ACK", RULE_CATEGORY);

        handlerByCategory.put(SCENE_CATEGORY, SceneManager.INSTANCE);
        categoryByName.put("SAVE_SCENE", SCENE_CATEGORY);
        categoryByName.put("SAVE_SCENE_ACK", SCENE_CATEGORY);
        categoryByName.put("GET_SCENE", SCENE_CATEGORY);
        categoryByName.put("SCENES", SCENE_CATEGORY);
        categoryByName.put("TRIGGER_SCENE", SCENE_CATEGORY);
        categoryByName.put("TRIGGER_SCENE_ACK", SCENE_CATEGORY);
        categoryByName.put("REMOVE_SCENE", SCENE_CATEGORY);
        categoryByName.put("REMOVE_SCENE_ACK", SCENE_CATEGORY);

    }

    /**
     * Resolves a name in two steps and returns null whenever either step fails, so callers must
     * check for null before dispatching. For example, "WIFI_LIST" gives code 11 and then the
     * WifiApManager instance, while "FOO" or "" gives null.
     */
    public CommandHandler findHandler(String name) {
        // Null and empty names are answered directly; neither is a registered key, so this only
        // shortcuts the null result.
        if ((name == null) || (name.length() == 0)) {
            return null;
        }
        if (categoryByName.containsKey(name)) {
            Integer category = categoryByName.get(name);
            if (category != null) {
                // A code with names but no handler would give null here; every code that has names
                // above also has a handler.
                return handlerByCategory.get(category);
            }
        }
        return null;
    }
}
