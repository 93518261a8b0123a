/*
 * Turns an incoming push Bundle into the text of a notification. getNotificationText first copies
 * the key=value pairs of a JPush message string into that same bundle, then switches on its
 * IDENTIFIER. Many identifiers build a BaseMessage subclass whose getMessage supplies the text.
 * Others format the text inline, store it under MESSAGE and leave no message object, so MESSAGE is
 * returned instead. The bundle is shared and changed along the way, so callers see the merged
 * payload keys and any rewritten IDENTIFIER or MESSAGE afterwards; exceptions inside the method
 * end in an empty string.
 */
package com.ralvovo.dragon.notice;

import android.content.Context;
import android.os.Bundle;

import com.ralvovo.utils.FileUtils;
import com.ralvovo.utils.SourceTypeResolver;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class MessageFactory {

    /**
     * Each constant's value equals its own name, except the S3G_ ones, and is compared with the
     * bundle's IDENTIFIER in getNotificationText.
     */
    public static final String EVENT_NOTICE = "EVENT_NOTICE";
    public static final String GASLEAK_DETECTED = "GASLEAK_DETECTED";
    public static final String OVERCURRENT_DETECTED = "OVERCURRENT_DETECTED";
    public static final String HOTLINE_LIST = "HOTLINE_LIST";
    public static final String IPD_UPGRADE_NOTICE = "IPD_UPGRADE_NOTICE";
    public static final String SET_ARM_ON_ACK = "SET_ARM_ON_ACK";
    public static final String SET_ARM_ON_ACK_BY = "SET_ARM_ON_ACK_BY";
    public static final String ARM_ON = "ARM_ON";
    public static final String ARM_ON_BY = "ARM_ON_BY";
    public static final String ARM_OFF = "ARM_OFF";
    public static final String ARM_OFF_BY = "ARM_OFF_BY";
    public static final String ARMSTAY_ON = "ARMSTAY_ON";
    public static final String ARMSTAY_ON_BY = "ARMSTAY_ON_BY";
    public static final String SET_ARMSTAY_ON_ACK = "SET_ARMSTAY_ON_ACK";
    public static final String SET_ARMSTAY_ON_ACK_BY = "SET_ARMSTAY_ON_ACK_BY";
    public static final String OPU_OFFLINE_REMINDER = "OPU_OFFLINE_REMINDER";
    public static final String OPU_ONLINE_REMINDER = "OPU_ONLINE_REMINDER";
    public static final String CDA_NOTICE = "CDA_NOTICE";
    /**
     * Java identifiers cannot start with a digit, so these names carry an S prefix while the
     * matched values start with "3G", as in "3G_DETACHED".
     */
    public static final String S3G_DETACHED = "3G_DETACHED";
    public static final String S3G_ATTACHED = "3G_ATTACHED";
    public static final String S3G_TRANSFER = "3G_TRANSFER";
    public static final String NEW_MEETING = "NEW_MEETING";
    public static final String BREAK_NOTICE = "BREAK_NOTICE";
    public static final String ADD_DEVICE_OK = "ADD_DEVICE_OK";
    public static final String ADD_DEVICE_FAIL = "ADD_DEVICE_FAIL";
    public static final String RPLC_OPU_OK = "RPLC_OPU_OK";
    public static final String RPLC_OPU_FAIL = "RPLC_OPU_FAIL";
    public static final String SHARE_NOTICE = "SHARE_NOTICE";
    public static final String CONF_NOTICE = "CONF_NOTICE";
    public static final String IPC_OFFLINE = "IPC_OFFLINE";
    public static final String IPC_ONLINE = "IPC_ONLINE";
    public static final String FLASH_DETACH = "FLASH_DETACH";
    public static final String SD_DETACH = "SD_DETACH";
    public static final String SET_ARM_ON_FAIL = "SET_ARM_ON_FAIL";
    public static final String PILL_DISPENSER_NOTICE = "PILL_DISPENSER_NOTICE";
    public static final String DISPENSERERROR = "DISPENSERERROR";
    public static final String GARAGE_OPEN = "GARAGE_OPEN";
    public static final String GARAGE_OPEN_HOME8_RULE = "GARAGE_OPEN_HOME8_RULE";
    public static final String NOTCLOSEDSTATE = "NOTCLOSEDSTATE";
    public static final String DONGLE433_NOT_FOUND = "DONGLE433_NOT_FOUND";
    public static final String DONGLE433_FOUND = "DONGLE433_FOUND";
    public static final String PUSH_NOTICE = "PUSH_NOTICE";
    public static final String SWITCH_ON = "SWITCH_ON";
    public static final String SWITCH_OFF = "SWITCH_OFF";
    public static final String SOUND_DETECTED = "SOUND_DETECTED";
    public static final String SMS_VOICECALL_LIMIT = "SMS_VOICECALL_LIMIT";
    public static final String BRIGHT = "BRIGHT";
    public static final String DIMMED = "DIMMED";
    public static final String CURTAIN_CLOSE = "CURTAIN_CLOSE";
    public static final String CURTAIN_OPEN = "CURTAIN_OPEN";
    public static final String CURTAIN_STOP = "CURTAIN_STOP";
    public static final String OPEN_DOOR_BY = "OPEN_DOOR_BY";
    public static final String CLOSE_DOOR_BY = "CLOSE_DOOR_BY";
    public static final String STOP_DOOR_BY = "STOP_DOOR_BY";
    public static final String OPEN_DOOR_LOCAL = "OPEN_DOOR_LOCAL";
    public static final String CLOSE_DOOR_LOCAL = "CLOSE_DOOR_LOCAL";
    public static final String OPEN_DOOR = "OPEN_DOOR";
    public static final String CLOSE_DOOR = "CLOSE_DOOR";
    public static final String REMOVE_HONEYWELL = "REMOVE_HONEYWELL";
    public static final String REMOVE_LOCKSTATE = "REMOVE_LOCKSTATE";
    public static final String SMART_DETECTOR_OFFLINE = "SMART_DETECTOR_OFFLINE";
    public static final String DOORBELL = "DOORBELL";
    public static final String SUBSCRIBE_FULL_FUNCTION = "SUBSCRIBE_FULL_FUNCTION";
    public static final String WATER_NORMAL = "WATER_NORMAL";
    public static final String LOCK_ON_LOCAL = "LOCK_ON_LOCAL";
    public static final String LOCK_OFF_LOCAL = "LOCK_OFF_LOCAL";
    public static final String LOCK_ON_BY_RULE = "LOCK_ON_BY_RULE";
    public static final String LOCK_OFF_BY_RULE = "LOCK_OFF_BY_RULE";
    public static final String OPEN_WEB = "OPEN_WEB";
    public static final String TIME_TO_MEASURE_COMGO = "TIME_TO_MEASURE_COMGO";
    public static final String MUTE_SIREN = "MUTE_SIREN";
    public static final String UNMUTE_SIREN = "UNMUTE_SIREN";
    public static final String OPEN_ROLLER = "OPEN_ROLLER";
    public static final String CLOSE_ROLLER = "CLOSE_ROLLER";
    public static final String SKYMEWORK_TAKEOVER_BY_OPU = "SKYMEWORK_TAKEOVER_BY_OPU";
    public static final String SKYMEWORK_TAKEOVER_BY_ACCOUNT = "SKYMEWORK_TAKEOVER_BY_ACCOUNT";
    public static final String TRIGGER_SCENE = "TRIGGER_SCENE";


    /**
     * Created lazily by getInstance. The factory holds no other fields, so the shared instance
     * carries nothing from one call to the next.
     */
    private static MessageFactory instance;

    /**
     * Lists the identifier constants above in declaration order. OPEN_WEB appears here but has no
     * case in getNotificationText, so it falls to default and returns the bundle's MESSAGE. The
     * switch also handles the literal "IMPACT_DETECTED", which has no constant and is not in this
     * list.
     */
    public static final ArrayList<String> IDENTIFIERS = new ArrayList<>(Arrays.asList(
            EVENT_NOTICE, GASLEAK_DETECTED, OVERCURRENT_DETECTED, HOTLINE_LIST, IPD_UPGRADE_NOTICE, SET_ARM_ON_ACK, SET_ARM_ON_ACK_BY,
            ARM_ON, ARM_ON_BY, ARM_OFF, ARM_OFF_BY, ARMSTAY_ON, ARMSTAY_ON_BY, SET_ARMSTAY_ON_ACK, SET_ARMSTAY_ON_ACK_BY,
            OPU_OFFLINE_REMINDER, OPU_ONLINE_REMINDER, CDA_NOTICE, S3G_DETACHED, S3G_ATTACHED, S3G_TRANSFER,
            NEW_MEETING, BREAK_NOTICE, ADD_DEVICE_OK, ADD_DEVICE_FAIL, RPLC_OPU_OK, RPLC_OPU_FAIL, SHARE_NOTICE, CONF_NOTICE,
            IPC_OFFLINE, IPC_ONLINE, FLASH_DETACH, SD_DETACH, SET_ARM_ON_FAIL,
            PILL_DISPENSER_NOTICE, DISPENSERERROR,
            GARAGE_OPEN, GARAGE_OPEN_HOME8_RULE, NOTCLOSEDSTATE, DONGLE433_NOT_FOUND, DONGLE433_FOUND,
            PUSH_NOTICE, SWITCH_ON, SWITCH_OFF,
            SOUND_DETECTED, SMS_VOICECALL_LIMIT,
            BRIGHT, DIMMED, CURTAIN_CLOSE, CURTAIN_OPEN, CURTAIN_STOP, OPEN_DOOR_BY, CLOSE_DOOR_BY,
            STOP_DOOR_BY, OPEN_DOOR_LOCAL, CLOSE_DOOR_LOCAL, OPEN_DOOR, CLOSE_DOOR, REMOVE_HONEYWELL,REMOVE_LOCKSTATE,
            SMART_DETECTOR_OFFLINE, DOORBELL, SUBSCRIBE_FULL_FUNCTION, WATER_NORMAL, LOCK_ON_LOCAL, LOCK_OFF_LOCAL, LOCK_ON_BY_RULE, LOCK_OFF_BY_RULE ,OPEN_WEB,
            TIME_TO_MEASURE_COMGO, MUTE_SIREN, UNMUTE_SIREN, OPEN_ROLLER, CLOSE_ROLLER, SKYMEWORK_TAKEOVER_BY_OPU, SKYMEWORK_TAKEOVER_BY_ACCOUNT,
            TRIGGER_SCENE));

    /**
     * Private, so instances come only from getInstance.
     */
    private MessageFactory() {

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static MessageFactory getInstance() {
        if (instance == null) {
            instance = new MessageFactory();
        }

        return instance;
    }

    /**
     * Copies the key=value pairs of a JPush message, separated by '|', into the bundle.
     */
    private void parseJpushPayload(Bundle bundle) {
        try {
            String msg = bundle.getString("cn.jpush.android.MESSAGE");
            if (FileUtils.hasText(msg)) {
                // split takes a regular expression, so the bar must be escaped; a bare "|" matches
                // the empty string and would split between every character. Example:
                // "IDENTIFIER=ARM_ON|OPU_NAME=Home" gives the items "IDENTIFIER=ARM_ON" and
                // "OPU_NAME=Home".
                String[] data = msg.split("\\|");
                for (String item : data) {
                    // The limit of 2 splits only at the first '=', so a value holding '=' stays
                    // whole: "NOTE=a=b" stores NOTE as "a=b". An empty value, as in "KEY=", is
                    // skipped.
                    String[] keyValueSet = item.split("\\=", 2);
                    // An item with no '=' gives a one-element array and is skipped as well.
                    if (keyValueSet.length > 1 && keyValueSet[1].length() > 0) {
                        // putString replaces any value already under the key, so payload pairs
                        // override entries the bundle arrived with, including the IDENTIFIER that
                        // getNotificationText reads next.
                        bundle.putString(keyValueSet[0], keyValueSet[1]);
                        System.out.println("key=>" + keyValueSet[0] + ",value=>" + keyValueSet[1]);
                    }
                }
            }

        } catch (Exception ex) {
            // The failure is only printed. Pairs copied before it stay in the bundle, and the
            // caller carries on with them.
            ex.printStackTrace();
        }
    }

    /**
     * Returns the notification text for a push bundle, or "" when nothing can be built. The bundle
     * is changed in place, so afterwards the caller sees the payload keys and any MESSAGE or
     * IDENTIFIER written here.
     */
    public String getNotificationText(Context context, Bundle bundle) {
        try {
            // Must run before IDENTIFIER is read, since the identifier and the fields the messages
            // format may arrive only inside the JPush message string.
            parseJpushPayload(bundle);
            String identifier = bundle.getString("IDENTIFIER");
            BaseMessage baseMessage;
            // A switch on a null String throws NullPointerException, so a missing IDENTIFIER is
            // mapped to "". That value matches no case and reaches default.
            switch (identifier != null ? identifier : "") {
                // These three identifiers are separate cases but build the same EventPush;
                // IDENTIFIER is left in the bundle for that class to read.
                case EVENT_NOTICE:
                    baseMessage = new EventPush(context, bundle);
                    break;
                case GASLEAK_DETECTED:
                    baseMessage = new EventPush(context, bundle);
                    break;
                case OVERCURRENT_DETECTED:
                    baseMessage = new EventPush(context, bundle);
                    break;
                case HOTLINE_LIST:
                    baseMessage = new HotlineMsg(context, bundle);
                    break;
                case IPD_UPGRADE_NOTICE:
                    baseMessage = new UpgradePromptMessage(context, bundle);
                    break;
                // Each plain identifier and its _BY twin fall through to one class, and the same
                // holds for the grouped cases below; the bundle still holds the exact IDENTIFIER.
                case SET_ARM_ON_ACK:
                case SET_ARM_ON_ACK_BY:
                    baseMessage = new SetArmOnAck(context, bundle);
                    break;
                case ARM_ON:
                case ARM_ON_BY:
                    baseMessage = new SystemArm(context, bundle);
                    break;
                case ARM_OFF:
                case ARM_OFF_BY:
                    baseMessage = new SystemDisarm(context, bundle);
                    break;
                case ARMSTAY_ON:
                case ARMSTAY_ON_BY:
                    baseMessage = new StayInMode(context, bundle);
                    break;
                case SET_ARMSTAY_ON_ACK:
                case SET_ARMSTAY_ON_ACK_BY:
                    baseMessage = new SetArmStayOnAck(context, bundle);
                    break;
                case OPU_OFFLINE_REMINDER:
                    baseMessage = new OpuOfflineMessage(context, bundle);
                    break;
                case OPU_ONLINE_REMINDER:
                    baseMessage = new OpuOnlineMessage(context, bundle);
                    break;
                case CDA_NOTICE:
                    baseMessage = new CdaNotice(context, bundle);
                    break;
                case S3G_DETACHED:
                    baseMessage = new S3gDetached(context, bundle);
                    break;
                case S3G_ATTACHED:
                    baseMessage = new S3gAttached(context, bundle);
                    break;
                case S3G_TRANSFER:
                    baseMessage = new S3gTransfer(context, bundle);
                    break;
                case NEW_MEETING:
                    baseMessage = new NewMeetingMessage(context, bundle);
                    break;
                case BREAK_NOTICE:
                    // BREAK_NOTICE is rewritten before EventPush is built: IDENTIFIER becomes
                    // EVENT_NOTICE, and the original kind is kept under VALUENAME. These changes
                    // remain in the caller's bundle after return.
                    bundle.putString("IDENTIFIER", "EVENT_NOTICE");
                    bundle.putString("VALUENAME", "BREAK_NOTICE");
                    baseMessage = new EventPush(context, bundle);
                    break;
                case ADD_DEVICE_OK:
                    baseMessage = new AddDeviceOk(context, bundle);
                    break;
                case ADD_DEVICE_FAIL:
                    baseMessage = new AddDeviceFail(context, bundle);
                    break;
                case RPLC_OPU_OK:
                    baseMessage = new ReplaceOpuOk(context, bundle);
                    break;
                case RPLC_OPU_FAIL:
                    baseMessage = new ReplaceOpuFail(context, bundle);
                    break;
                case SHARE_NOTICE:
                    baseMessage = new ShareNotice(context, bundle);
                    break;
                case CONF_NOTICE:
                    baseMessage = new ConfNotice(context, bundle);
                    break;
                case IPC_OFFLINE:
                    baseMessage = new IpcOffline(context, bundle);
                    break;

                case IPC_ONLINE:
                    baseMessage = new IpcOnlineMessage(context, bundle);
                    break;
                case FLASH_DETACH:
                    baseMessage = new FlashdriveDetach(context, bundle);
                    break;
                case SD_DETACH:
                    baseMessage = new SdDetach(context, bundle);
                    break;
                case SET_ARM_ON_FAIL:
                    baseMessage = new SetArmOnFail(context, bundle);
                    break;
                // Both dispenser identifiers use FormattedResourceMessage and differ only in the
                // string resource that is formatted with OPU_NAME and EVENT_TIME.
                case PILL_DISPENSER_NOTICE:
                    baseMessage = new FormattedResourceMessage(context, bundle, R.string.pill_dispenser_notice);
                    break;
                case DISPENSERERROR:
                    baseMessage = new FormattedResourceMessage(context, bundle, R.string.pill_dispenser_err);
                    break;
                case GARAGE_OPEN:
                case GARAGE_OPEN_HOME8_RULE:
                    baseMessage = new GarageOpen(context, bundle);
                    break;
                case NOTCLOSEDSTATE:
                    baseMessage = new ResourceNotice(context, bundle, R.string.garage_stil_open);
                    break;
                case DONGLE433_NOT_FOUND:
                    baseMessage = new ResourceEvent(context, bundle, R.string.dongle433_not_found);
                    break;
                case DONGLE433_FOUND:
                    baseMessage = new ResourceEvent(context, bundle, R.string.dongle433_found);
                    break;
                case PUSH_NOTICE:
                    baseMessage = new PlainMessage(context, bundle);
                    break;
                case SWITCH_ON:
                    baseMessage = new SwitchOn(context, bundle);
                    break;
                case SWITCH_OFF:
                    baseMessage = new SwitchOff(context, bundle);
                    break;
                case SOUND_DETECTED:
                    baseMessage = new SoundDetected(context, bundle);
                    break;
                case SMS_VOICECALL_LIMIT:
                    baseMessage = new SmsVoiceCallLimit(context, bundle);
                    break;
                // Grouped identifiers share one class each, and as with the arm cases, that class
                // receives the bundle with IDENTIFIER unchanged.
                case BRIGHT:
                case DIMMED:
                    baseMessage = new DimmerEvent(context, bundle);
                    break;
                case CURTAIN_OPEN:
                case CURTAIN_CLOSE:
                case CURTAIN_STOP:
                    baseMessage = new CurtainEvent(context, bundle);
                    break;
                case OPEN_DOOR_BY:
                case CLOSE_DOOR_BY:
                case STOP_DOOR_BY:
                case OPEN_DOOR_LOCAL:
                case CLOSE_DOOR_LOCAL:
                case OPEN_DOOR:
                case CLOSE_DOOR:
                    baseMessage = new DoorEvent(context, bundle);
                    break;
                // The localized text is written under MESSAGE, replacing any MESSAGE the payload
                // carried, and the bundle is then handed to PlainMessage.
                case REMOVE_LOCKSTATE:
                    String removeLocStateValue = context.getString(R.string.lockstate_is_unlinked);
                    bundle.putString("MESSAGE", removeLocStateValue);
                    baseMessage = new PlainMessage(context, bundle);
                    break;
                case REMOVE_HONEYWELL:
                    String removeHoneyWellValue = context.getString(R.string.honeywell_is_unlinked);
                    bundle.putString("MESSAGE", removeHoneyWellValue);
                    baseMessage = new PlainMessage(context, bundle);
                    break;
                // From here on, every case except DOORBELL builds its text inline, stores it under
                // MESSAGE and sets baseMessage to null, so the return statement reads MESSAGE
                // back. A missing name comes through as null, and String.format writes it as
                // "null" for a %s placeholder.
                case SMART_DETECTOR_OFFLINE:
                    String locationName = bundle.getString("OPU_NAME");
                    String detectorNickname = bundle.getString("SENSOR_NAME");
                    // Argument order is the detector nickname first, then the location name, so
                    // the resource's placeholders have to follow that order.
                    String notification = String.format(Locale.getDefault(), context.getString(R.string.care24_has_been_terminated_), detectorNickname, locationName);
                    bundle.putString("MESSAGE", notification);
                    baseMessage = null;
                    break;
                case DOORBELL:
                    baseMessage = new GcmTriggered(context, bundle);
                    break;
                case SUBSCRIBE_FULL_FUNCTION:
                    String premiumOpuName = bundle.getString("OPU_NAME");
                    // TIME defaults to "" when absent, while OPU_NAME has no default and may be
                    // null.
                    String msgTime = bundle.getString("TIME", "");
                    String noPremiumMessage = String.format(Locale.getDefault(), context.getString(R.string.message_care_package_no_premium_service), premiumOpuName, msgTime);
                    bundle.putString("MESSAGE", noPremiumMessage);
                    baseMessage = null;
                    break;
                case WATER_NORMAL:
                    String waterOpuName = bundle.getString("OPU_NAME");
                    String sensorName = bundle.getString("SENSOR_NAME");
                    String waterNormalTime = bundle.getString("EVENT_TIME", "");
                    String waterNormalEvent = context.getString(R.string.water_leak_stopped);
                    // user_event_msg takes four values in this order: event wording, sensor name,
                    // OPU_NAME value, event time. IMPACT_DETECTED below fills the same resource
                    // but takes the device name from DISPLAYNAME.
                    String waterNormalMessage = String.format(Locale.getDefault(), context.getString(R.string.user_event_msg), waterNormalEvent, sensorName, waterOpuName, waterNormalTime);
                    bundle.putString("MESSAGE", waterNormalMessage);
                    baseMessage = null;
                    break;
                case LOCK_ON_LOCAL:
                    String lockName = bundle.getString("SENSOR_NAME");
                    // The second value is the localized local_action string. LOCK_OFF_LOCAL passes
                    // the same, while the two _BY_RULE cases pass only the sensor name.
                    String wholeWording = String.format(Locale.getDefault(), context.getString(R.string.lockstate_notice_is_locked_by_), lockName, context.getString(R.string.local_action));
                    bundle.putString("MESSAGE", wholeWording);
                    baseMessage = null;
                    break;
                case LOCK_OFF_LOCAL:
                    String unlockedLocallyName = bundle.getString("SENSOR_NAME");
                    String unlockedLocallyWording = String.format(Locale.getDefault(), context.getString(R.string.lockstate_notice_is_unlocked_by_), unlockedLocallyName, context.getString(R.string.local_action));
                    bundle.putString("MESSAGE", unlockedLocallyWording);
                    baseMessage = null;
                    break;
                case LOCK_ON_BY_RULE:
                    String lockedByRuleName = bundle.getString("SENSOR_NAME");
                    String lockedByRuleWording = String.format(Locale.getDefault(), context.getString(R.string.lockstate_notice_is_locked), lockedByRuleName);
                    bundle.putString("MESSAGE", lockedByRuleWording);
                    baseMessage = null;
                    break;
                case LOCK_OFF_BY_RULE:
                    String unlockedByRuleName = bundle.getString("SENSOR_NAME");
                    String unlockedByRuleWording = String.format(Locale.getDefault(), context.getString(R.string.lockstate_notice_is_unlocked), unlockedByRuleName);
                    bundle.putString("MESSAGE", unlockedByRuleWording);
                    baseMessage = null;
                    break;
                // Matched by a string literal rather than a constant. The detector name comes from
                // DISPLAYNAME, with "" as its default.
                case "IMPACT_DETECTED":
                    String impactOpuName = bundle.getString("OPU_NAME");
                    String impactTime = bundle.getString("EVENT_TIME", "");
                    String impactDetectorName = bundle.getString("DISPLAYNAME", "");
                    String impactEvent = context.getString(R.string.impact_detected);
                    String impactMessage = String.format(Locale.getDefault(), context.getString(R.string.user_event_msg), impactEvent, impactDetectorName, impactOpuName, impactTime);
                    bundle.putString("MESSAGE", impactMessage);
                    baseMessage = null;
                    break;
                case TIME_TO_MEASURE_COMGO:
                    String comgoOpuName = bundle.getString("OPU_NAME");
                    String comgoMessage = String.format(Locale.getDefault(), context.getString(R.string.time_to_use_bio_cardio_sensor_), comgoOpuName);
                    bundle.putString("MESSAGE", comgoMessage);
                    baseMessage = null;
                    break;
                // MUTE_SIREN and UNMUTE_SIREN differ only in their resource, and each formats just
                // OPU_NAME.
                case MUTE_SIREN:
                    String muteOpuName = bundle.getString("OPU_NAME");
                    String muteMessage = String.format(Locale.getDefault(), context.getString(R.string.siren_delay_is_changed_to_no_siren_), muteOpuName);
                    bundle.putString("MESSAGE", muteMessage);
                    baseMessage = null;
                    break;
                case UNMUTE_SIREN:
                    String unmuteOpuName = bundle.getString("OPU_NAME");
                    String unmuteMessage = String.format(Locale.getDefault(), context.getString(R.string.siren_delay_is_changed_to_immediate), unmuteOpuName);
                    bundle.putString("MESSAGE", unmuteMessage);
                    baseMessage = null;
                    break;
                case OPEN_ROLLER:
                    String openSensorName = bundle.getString("SENSOR_NAME");
                    String openBy = bundle.getString("BY");
                    // The BY value decides the wording. USER passes that raw value as the second
                    // argument, LOCAL_OR_OTHER passes the local_action string in that slot, and
                    // MIVA_IFTTT uses a resource that takes only the sensor name. Example: a USER
                    // source with sensor "Kitchen" formats roller_opened_by with "Kitchen" and the
                    // BY string.
                    SourceTypeResolver.SourceType sourceTypeOpen = SourceTypeResolver.INSTANCE.resolve(openBy);
                    // Starts empty, so a source type with no case below leaves MESSAGE as "". A
                    // null result from resolve would make the enum switch throw, and the outer
                    // catch turns that into "" as well.
                    String openMessage = "";
                    switch (sourceTypeOpen) {
                        case USER:
                            openMessage = String.format(context.getString(R.string.roller_opened_by), openSensorName, openBy);
                            break;
                        case MIVA_IFTTT:
                            openMessage = String.format(context.getString(R.string.roller_opened), openSensorName);
                            break;
                        case LOCAL_OR_OTHER:
                            openMessage = String.format(context.getString(R.string.roller_opened_by), openSensorName, context.getString(R.string.local_action));
                            break;
                    }
                    bundle.putString("MESSAGE", openMessage);
                    baseMessage = null;
                    break;
                // Mirrors OPEN_ROLLER, using the closed wordings and the same three source types.
                case CLOSE_ROLLER:
                    String closeSensorName = bundle.getString("SENSOR_NAME");
                    String closeBy = bundle.getString("BY");
                    SourceTypeResolver.SourceType sourceTypeClose = SourceTypeResolver.INSTANCE.resolve(closeBy);
                    String closeMessage = "";
                    switch (sourceTypeClose) {
                        case USER:
                            closeMessage = String.format(context.getString(R.string.roller_closed_by), closeSensorName, closeBy);
                            break;
                        case MIVA_IFTTT:
                            closeMessage = String.format(context.getString(R.string.roller_closed), closeSensorName);
                            break;
                        case LOCAL_OR_OTHER:
                            closeMessage = String.format(context.getString(R.string.roller_closed_by), closeSensorName, context.getString(R.string.local_action));
                            break;
                    }
                    bundle.putString("MESSAGE", closeMessage);
                    baseMessage = null;
                    break;
                // Both takeover cases format only OPU_NAME, each into its own resource.
                case SKYMEWORK_TAKEOVER_BY_OPU:
                    String opuName = bundle.getString("OPU_NAME");
                    String takeoverByOpuMessage = String.format(Locale.getDefault(), context.getString(R.string.family_asyst_linked_by_other_opu), opuName);
                    bundle.putString("MESSAGE", takeoverByOpuMessage);
                    baseMessage = null;
                    break;
                case SKYMEWORK_TAKEOVER_BY_ACCOUNT:
                    String accountOpuName = bundle.getString("OPU_NAME");
                    String takeoverByAccountMessage = String.format(Locale.getDefault(), context.getString(R.string.family_asyst_linked_by_other_account), accountOpuName);
                    bundle.putString("MESSAGE", takeoverByAccountMessage);
                    baseMessage = null;
                    break;
                // The scene name is read from SENSOR_NAME, the same key the device cases use.
                case TRIGGER_SCENE:
                    String sceneName = bundle.getString("SENSOR_NAME");
                    String sceneMessage = String.format(Locale.getDefault(), context.getString(R.string.scene_triggered), sceneName);
                    bundle.putString("MESSAGE", sceneMessage);
                    baseMessage = null;
                    break;
                // Unknown identifiers, OPEN_WEB and a missing IDENTIFIER end here, so whatever
                // MESSAGE the payload carried is returned unchanged.
                default:
                    baseMessage = null;
                    break;
            }

            // With an object, BaseMessage.getMessage supplies the text and turns its failures or a
            // null result into "". Without one, MESSAGE is read with a "" default, so a bundle
            // lacking it yields an empty string.
            return baseMessage != null ? baseMessage.getMessage() : bundle.getString("MESSAGE", "");
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return "";
    }

}
