/*
 * Turns packets from the app's model managers into on-screen dialogs, toasts, sounds and screen
 * launches. The constructor registers one shared instance as an Observer on every manager it
 * listens to. update() receives each Packet, picks a branch by group name, copies the fields it
 * needs into a NoticeData or UserProfile, and posts a numbered message to a main-looper Handler,
 * usually 250 ms later. handleMessage then maps each number to a show method. setActivity must
 * supply an Activity, which also sets the static appContext; until then, messages are re-posted
 * every two seconds. release() detaches the activity, unregisters the observers and dismisses the
 * dialogs kept in the static map.
 */
package com.ralvovo.dragon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.ralvovo.dragon.cda.OGGuideActivity;
import com.ralvovo.dragon.device.OGDeviceModifySensorActivity;
import com.ralvovo.dragon.device.OGManageBackupActivity;
import com.ralvovo.dragon.device.sensorcontrol.SensorControlRecordStore;
import com.ralvovo.dragon.innovateCda.model.CdaRecords;
import com.ralvovo.dragon.innovateCda.model.CdaRepositoryImpl;
import com.ralvovo.dragon.media.OGFlipMultiVideoActivity;
import com.ralvovo.dragon.media.OGVideoActivity;
import com.ralvovo.dragon.util.BoxLogger;
import com.ralvovo.dragon.wear.state.WearableCore;
import com.ralvovo.model.DeviceGroup;
import com.ralvovo.model.Device;
import com.ralvovo.model.IpcamInfo;
import com.ralvovo.model.OpuDevice;
import com.ralvovo.model.SensorData;
import com.ralvovo.model.SensorDevice;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.model.UserProfile;
import com.ralvovo.utils.DateUtils;
import com.ralvovo.utils.DeviceResourceMaps;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.utils.SourceTypeResolver;
import com.ralvovo.utils.UrlUtils;
import com.ralvovo.utils.VersionComparator;
import com.ralvovo.wwalarmdragon.R;

import app.control.ActivationManager;
import app.control.AppSession;
import app.control.MessageSender;
import app.control.ContactManager;
import app.control.DeviceCommandSender;
import app.control.DeviceManager;
import app.control.EventManager;
import app.control.ManagementCommandSender;
import app.control.MediaConfManager;
import app.control.SensorDataManager;
import app.control.SensorMessageHandler;
import app.control.ShareListManager;
import app.control.UserManager;
import app.control.WifiApManager;

import app.proto.packet.Packet;

import util.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * display notice information and alert the user when local state is updated
 */

@SuppressLint({"StringFormatInvalid", "StringFormatMatches"})

public class PushNoticeHandler implements Observer {
    // Simple class name, used as the logger's tag.
    private static final String TAG = PushNoticeHandler.class.getSimpleName();
    // Lazily created singleton; getInstance builds it and release sets it back to null, so the
    // next getInstance registers all observers again.
    private static PushNoticeHandler instance;
    // Screen that all dialogs and launched intents are attached to; set only through setActivity,
    // and while it is null the handler re-posts its messages.
    private Activity activity;
    // Static application context derived from the current activity in setActivity, and cleared
    // with it; used for strings, preferences, sounds and toasts that outlive a single screen.
    private static Context appContext;
    // Last arm-status dialog; showArmStatus dismisses it before showing a new one, so only one
    // arm-status dialog is open at a time.
    private AlertDialog infoDialog;
    // Non-WiFi prompt currently on screen, kept so that a repeated prompt replaces the earlier one
    // instead of stacking.
    private AlertDialog nonWifiDialog;
    // Uid set through setSensorUid; showAlarmEvent compares it with a notice's SENSOR_NAME value
    // to decide whether the dialog is delayed.
    private String sensorUid;
    // 60-second timer started by setLocatorInterval(true); non-null means a locator interval
    // request is still waiting for its LRG_INTERVAL reply.
    private CountDownTimer locatorTimer;
    // Uid the running locator timer waits for; an LRG_INTERVAL packet whose INTERVAL value equals
    // it stops the timer before the failure toast fires.
    private String locatorOpuUid;
    // Shared logger tagged with TAG and created with level 3; showEvent lowers the level to 0 just
    // before its debug line.
    private static BoxLogger logger = BoxLogger.getInstance(TAG, 3);
    // Dialogs tracked by string key ("subscribe-" plus an OPU uid, or "IPD_UPGRADE_NOTICE") so
    // that a newer copy can replace an older one and release can dismiss all of them.
    private static HashMap<String, AlertDialog> dialogs = new HashMap<String, AlertDialog>();
    // Holds the device-upgrade state and its dialogs; update forwards the upgrade packets to it,
    // and the handler calls its show methods.
    private UpgradeController upgradeController = new UpgradeController();

    // Bound to the main looper, so every show method runs on the UI thread even when update is
    // called on another thread.
    private final Handler handler = new Handler(Looper.getMainLooper()) {

        // Each message's what value selects one action, and obj carries that action's payload: a
        // UserProfile, a String or a NoticeData, depending on the code that update chose.
        @Override
        public void handleMessage(Message msg) {
            // Any Throwable from a case is printed and the message is dropped; nothing is retried
            // except the no-activity case below.
            try {
                // Without an activity no dialog can be shown, so the message is put back on the
                // queue instead of being lost.
                if (activity == null) {
                    // no activity yet, retry later
                    Message o = handler.obtainMessage();
                    // A new Message is needed because the incoming one is recycled once
                    // handleMessage returns; copyFrom carries over what, obj and the args.
                    o.copyFrom(msg);
                    // Retries every 2000 ms for as long as activity stays null, so a notice that
                    // arrives before any screen is attached is shown once setActivity is called.
                    handler.sendMessageDelayed(o, 2000);
                } else {
                    // Every case leaves with break start, which exits this labeled block; the
                    // effect is the same as breaking out of the switch.
                    start:
                    {
                        // Codes with no case here, such as 111, 115, 117 and 118, fall through and
                        // do nothing.
                        switch (msg.what) {
                            // User-profile codes: 101 asks to accept an add-user request, 112
                            // offers a renewal, 107 reports a removal and 103 a denial; each casts
                            // obj to UserProfile.
                            case 101: {
                                UserProfile u = (UserProfile) msg.obj;
                                showUserAccept(u);
                                break start;
                            }
                            case 112: {
                                UserProfile u = (UserProfile) msg.obj;
                                showAddUserExpireDialog(u);
                                break start;
                            }
                            case 107: {
                                UserProfile u = (UserProfile) msg.obj;
                                showUserRemove(u);
                                break start;
                            }
                            case 103: {
                                UserProfile u = (UserProfile) msg.obj;
                                showUserDeny(u);
                                break start;
                            }
                            // Code 128 carries the raw WIFI_CONFIG_ADD_ACK status string;
                            // showErrorCode parses it and looks up a message.
                            case 106: {
                                showHotlines();
                                break start;
                            }
                            case 127: {
                                showUserEvent();
                                break start;
                            }
                            case 104: {
                                showEvent();
                                break start;
                            }
                            case 105: {
                                showDismissEvent();
                                break start;
                            }
                            case 128: {
                                String code = (String) msg.obj;
                                showErrorCode(code);
                                break start;
                            }
                            case 108: {
                                // upgrade prompts are skipped while CDA is enabled
                                if (CdaRepositoryImpl.CdaPreferences.isPerforming(appContext)) {
                                    break start;
                                }
                                upgradeController.showUpgradeChoice();
                                break start;
                            }
                            // Codes 109, 110 and 119 come from UpgradeController itself after an
                            // upgrade report or a processing packet.
                            case 109: {
                                upgradeController.showUpgradeSuccess();
                                break start;
                            }
                            case 110: {
                                upgradeController.showIncompleteUpgrade();
                                break start;
                            }
                            // 113 carries arm-state changes and 114 carries arm failures; both
                            // payloads are NoticeData built by the arm handlers in update.
                            case 113: {
                                handleNoticeMessage(msg);
                                break start;
                            }
                            case 114: {
                                handleNoticeQuery(msg);
                                break start;
                            }
                            // Sent by handleSetArmOffAck with the ICM_ERROR code in detail; only
                            // code 6402 produces a dialog, and any other code is silently dropped
                            // here.
                            case 116: {
                                NoticeData notice = (NoticeData) msg.obj;
                                String code = notice.detail;
                                if (FileUtils.hasText(code) && code.equals(String.valueOf(6402))) {
                                    showIncorrectPassword();
                                }
                                break start;
                            }
                            case 119: {
                                upgradeController.showUpgradePrompt();
                                break start;
                            }
                            case 120: {
                                // Triggered by a START_MEDIA_ACK or START_FILE_MEDIA_ACK with
                                // status 200 and CID "0".
                                DragonUiHelper.updateNetworkType(appContext);
                                break start;
                            }
                            // Sent after a DELTNODE sensor-data ack with the status string; with
                            // the newer activation flow enabled it is ignored.
                            case 121: {
                                if (!ActivationManager.getInstance().isNewCdaEnabled(appContext)) {
                                    String code = (String) msg.obj;
                                    showCdaCode(code);
                                }

                                break start;
                            }
                            case 122: {
                                showRemoveAuth();
                                break start;
                            }
                            case 123: {
                                String code = (String) msg.obj;
                                showNotice(code);
                                break start;
                            }
                            case 124: {
                                NoticeData notice = (NoticeData) msg.obj;
                                showUpdateSoftware(notice);
                                break start;
                            }
                            case 125: {
                                NoticeData notice = (NoticeData) msg.obj;
                                showErrorAlert(notice, -1);
                                break start;
                            }
                            case 126: {
                                NoticeData notice = (NoticeData) msg.obj;
                                showBatteryDialog(notice);
                                break start;
                            }
                            case 102: {
                                String value = (String) msg.obj;
                                showToast(value);
                                break start;
                            }
                            case 129: {
                                String value = (String) msg.obj;
                                savePushAudio(value);
                                break start;
                            }
                            case 130: {
                                NoticeData notice = (NoticeData) msg.obj;
                                showActivationGuide(notice);
                                break start;
                            }
                            // The NoticeData detail holds either an OPU firmware string or a
                            // camera display name, filled in by handleConnectStatus; it is
                            // formatted into the is_online text as a toast.
                            case 131: {
                                NoticeData notice = (NoticeData) msg.obj;
                                String name = notice.detail;
                                String message = appContext.getString(R.string.is_online);
                                showToast(String.format(message, name));
                                break start;
                            }
                            case 132: {
                                // obj is the DISPLAYNAME value from ADD_DEVICES or ACTIVATION_ACK;
                                // handleAddDevices posts it only when it is not empty.
                                String msgValue = (String) msg.obj;
                                String message = appContext.getString(R.string.add_device_ok);
                                showToast(String.format(message, msgValue));
                                break start;
                            }
                            case 133: {
                                String labels = (String) msg.obj;
                                showLowBattery(labels);
                                break start;
                            }
                            case 135: {
                                NoticeData n = (NoticeData) msg.obj;
                                showCareDevices(n);
                                break start;
                            }
                            case 134: {
                                String opuUid = (String) msg.obj;
                                showAuthNotAllowed(opuUid);
                                break start;
                            }
                            case 136: {
                                NoticeData notice = (NoticeData) msg.obj;
                                showShareNotice(notice);
                                break start;
                            }
                            case 137:{
                                NoticeData notice = (NoticeData)msg.obj;
                                showConfNotice(notice);
                                break start;
                            }
                            case 138: {
                                NoticeData notice = (NoticeData) msg.obj;
                                showAlarmEvent(notice);
                                break start;
                            }
                            case 139: {
                                showDropboxTimeout();
                                break start;
                            }
                            // Both Z-Wave inclusion and exclusion acks arrive here; the whole case
                            // does nothing when the newer activation flow is enabled.
                            case 140: {
                                if (!ActivationManager.getInstance().isNewCdaEnabled(appContext)) {
                                    NoticeData noticeData = (NoticeData) msg.obj;
                                    if (noticeData.detail.equals("INCLUDE_ZWAVE_ACK") && noticeData.extra.equals("401")) {
                                        // this inclusion result is handled by its own dialog
                                        ActivationManager.getInstance().showDskDialog(activity, noticeData.opuUid);
                                    } else {
                                        // Any activation dialog already open is closed before the
                                        // result dialog is shown, so the two do not overlap.
                                        ActivationManager.getInstance().dismissDialog();
                                        showZWaveResult((NoticeData) msg.obj);
                                    }
                                }
                                break start;
                            }
                            // obj is the LOCK status from handleSensorDataAck, which already
                            // excludes empty, "0" and "200"; 501 gets the user-code text, and 402
                            // and every other code get the not-responding text.
                            case 141: {
                                String detail = (String) msg.obj;
                                NoticeData noticeData = new NoticeData();
                                switch (detail) {
                                    case "402":
                                        noticeData.detail = activity.getString(R.string.door_lock_is_not_responding_);
                                        break;
                                    case "501":
                                        noticeData.detail = activity.getString(R.string.door_lock_needs_user_code);
                                        break;
                                    default:
                                        noticeData.detail = activity.getString(R.string.door_lock_is_not_responding_);
                                        break;
                                }
                                showErrorAlert(noticeData, R.string.error);
                                break start;
                            }
                            case 142: {
                                NoticeData notice = (NoticeData) msg.obj;
                                showOperatorPermission(notice);
                                break start;
                            }
                            // Codes 144 and 143 both open the subscribe dialog for the OPU and
                            // differ only in message text and in the service id passed into the
                            // request URL (31 and 10).
                            case 144: {
                                if (AppBuildType.SignUpConfig.isEnabled(ServiceItem.CALL_CENTER_SERVICE)) {
                                    NoticeData notice = (NoticeData) msg.obj;
                                    String opuUid = notice.opuUid;
                                    showSubscribeDialog(opuUid, R.string.you_must_enter_your_contact_list_and_code_, 31);
                                }
                                break start;
                            }
                            case 143: {
                                if (AppBuildType.SignUpConfig.isEnabled(ServiceItem.CALL_CENTER_SERVICE)) {
                                    NoticeData notice = (NoticeData) msg.obj;
                                    String opuUid = notice.opuUid;
                                    showSubscribeDialog(opuUid, R.string.the_service_includes_professional_monitoring, 10);
                                }
                                break start;
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // Casts on a wrong payload type, or a missing field, end up here, so one bad
                // message does not stop the handler.
                e.printStackTrace();
            }
        }

        /**
         * Reports an error of an arm request.
         */
        private void handleNoticeQuery(Message msg) {
            // Arm-on failures: detail holds ICM_ERROR, firstName the OPU name and lastName the
            // sensors list; 6402 shows incorrect password, and 6401 formats check_armed with the
            // sensors value first and the OPU name second. Other codes show nothing.
            NoticeData noticeData = (NoticeData) msg.obj;
            String code = noticeData.detail;
            String firstName = noticeData.firstName;
            String lastName = noticeData.lastName;
            if (FileUtils.hasText(code)
                    && code.equals(String.valueOf(6402))) {
                showIncorrectPassword();
            } else if (FileUtils.hasText(code)
                    && code.equals(String.valueOf(6401))) {
                String message = String.format(activity.getString(R.string.check_armed), lastName, firstName);
                showMessageDialog(message);
            }

        }

        // The arm fields land in this order: detail is the mode ("0" off, "1" arm, "2" stay),
        // extra is BY, firstName the OPU name, lastName the ICM_ERROR code (set only by
        // SET_ARM_ON_ACK), eventTime the OPU uid. The lock-state notice is always shown first;
        // then a dialog and a sound may follow.
        private void handleNoticeMessage(Message msg) {
            NoticeData statusData = (NoticeData) msg.obj;
            String arm = statusData.detail;
            String name = statusData.extra;
            String lastName = statusData.firstName;
            String sensorName = statusData.lastName;
            String article = statusData.eventTime;
            Logger.log("isVisible:" + AppSession.isVisible() + " m_act:" + String.valueOf(activity));

            String soundClip = arm;

            // Runs before every early return below, so the system-level notice appears even when
            // no dialog follows.
            DragonUiHelper.showLockStateNotice(appContext, statusData);

            // ARM_ON and ARM_OFF leave lastName null; if the app is also in the background, the
            // only output is the lock-state notice, and the connection is torn down unless a
            // wearable still needs it.
            if (FileUtils.isNullOrEmpty(sensorName) && !AppSession.isVisible()) {
                WearableCore cr = WearableCore.getInstance();
                boolean isAvailable = (cr != null && cr.isWearAvailable());
                if (!isAvailable) {
                    MessageSender.getInstance().tearDownConnection();
                }
                return;
            }

            // A SET_ARM_ON_ACK always carries its ICM_ERROR code here; the three codes below
            // replace the arm-status dialog with their own message and skip the sound.
            if (FileUtils.hasText(sensorName)) {
                if (sensorName.equals(String.valueOf(6303))) {
                    // 6303: dongle of OPU1 detached
                    String message = activity.getString(R.string.dongle_detached_opu1);
                    showMessageDialog(message);
                    return;
                } else if (sensorName.equals(String.valueOf(6304))) {
                    // 6304: dongle of OPU2 detached
                    String message = activity.getString(R.string.dongle_detached_opu2);
                    showMessageDialog(message);
                    return;
                } else if (sensorName.equals(String.valueOf(6420))) {
                    // 6420: more than 8 cameras in the ArmOn plan
                    DragonUiHelper.showResourceNotice(activity, R.string.notice, R.string.armon_out_plan_over_8_cams, article);
                    return;
                }
                // Example: an ARM_ON with MODE "2", BY "HOME8_RULE" and an OPU name gives
                // showArmStatus("HOME8_RULE", name, "2"); the rule marker is blanked there and the
                // stay_in_mode text is used.
                showArmStatus(name, lastName, arm);
            } else {
                showArmStatus(name, lastName, arm);
            }

            // soundClip is the same string as arm, so a missing mode skips the sound; otherwise
            // "2" plays the stay sound, "1" the arm sound, and anything else, such as ARM_OFF's
            // "0", the disarm sound.
            if (soundClip != null) {
                switch (arm) {
                    case "2":
                        DragonUiHelper.playStayModeSound(appContext);
                        break;
                    case "1":
                        DragonUiHelper.playArmSound(appContext);
                        break;
                    default:
                        DragonUiHelper.playDisarmSound(appContext);
                        break;
                }
            }
        }
    };

    // Private, so the only instance comes from getInstance; it subscribes to each manager's
    // Observable so that their notifyObservers calls reach update.
    private PushNoticeHandler() {
        UserManager.getInstance().addObserver(this);
        EventManager.getInstance().addObserver(this);
        ContactManager.getInstance().addObserver(this);
        DeviceManager.getInstance().addObserver(this);
        MessageSender.getInstance().getMediaManager().addObserver(this);
        SensorDataManager.getInstance().addObserver(this);
        WifiApManager.getInstance().addObserver(this);
        SensorMessageHandler.getInstance().addObserver(this);
        ShareListManager.getInstance().addObserver(this);
        MediaConfManager.getInstance().addObserver(this);
        ActivationManager.getInstance().addObserver(this);
    }

    // Order matters: the activity and appContext are cleared first, then the instance stops
    // observing and is dropped, and finally each tracked dialog is dismissed; an error from one
    // dismiss is printed and the loop carries on.
    public static void release() {
        setActivity(null);

        if (instance != null) {
            instance.unregisterObservers();
        }
        instance = null;

        for (AlertDialog ad : dialogs.values()) {
            try {
                ad.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        dialogs.clear();
    }

    // Synchronized so that two threads calling it at the same moment cannot each build an instance
    // and register observers twice.
    public synchronized static PushNoticeHandler getInstance() {
        if (instance == null) {
            instance = new PushNoticeHandler();
        }
        return instance;
    }

    // Reads the latest SensorData from SensorDataManager; its status string travels as the
    // payload, and the data's name decides whether it becomes a CDA toast, a door-lock error or a
    // switch-record cleanup.
    private void handleSensorDataAck() {
        SensorDataManager dm = SensorDataManager.getInstance();
        SensorData info = dm.getSensorData();
        String uid = info.getStatus();
        if (info.hasName("DELTNODE")) {
            handler.sendMessageDelayed(handler.obtainMessage(121, uid), 250);
        } else if (info.hasName("LOCK")) {
            // Only real failure codes are posted; an empty status, "0" and "200" produce nothing.
            if (!TextUtils.isEmpty(uid) && !"0".equals(uid) && !"200".equals(uid)) {
                handler.sendMessageDelayed(handler.obtainMessage(141, uid), 250);
            }
        } else if (info.hasName("SWITCH") && !info.getState().equals("1")) {
            if (appContext != null) {
                // A switch reported in any state other than "1" has its stored control time
                // removed; this is skipped when no context is attached.
                SensorControlRecordStore.INSTANCE.removeControlTime(appContext, info.getSensorUid());
            }
        }
    }

    // Called by the managers' Observables, possibly off the UI thread; objects that are not
    // Packets are ignored. Each branch either calls a handler method or posts a numbered message,
    // and any exception, including a parse failure, is printed and the packet dropped.
    @Override
    public void update(Observable observable, Object object) {
        try {
            if (!(object instanceof Packet)) {
                return;
            }
            Packet packet = (Packet) object;
            String event = packet.getGroupName();
            // The three add-user notices post their UserProfile with a 2000 ms delay instead of
            // the usual 250 ms.
            if (event.equals("ADD_USER_NOTICE")) {
                showAddUserNotice(packet);
            } else if (event.equals("ADD_USER_EXPIRE_NOTICE")) {
                showAddUserExpire(packet);
            } else if (event.equals("ADD_USER_DENY_NOTICE")) {
                showAddUserDeny(packet);
            } else if (event.equals("EVENT_NOTICE")) {
                 handler.sendEmptyMessage(104);
            } else if (event.equals("UPGRADABLE_IPD_ACK")) {
                // Upgradable-device acks of TYPE "2" are only logged; every other type updates the
                // upgrade controller's state.
                String type = packet.lookupValue("TYPE");
                Logger.log("--- UPGRADABLE_IPD_ACK type:" + type);
                if (!"2".equals(type)) {
                    upgradeController.onUpgradeAbleAck(packet);
                }
            } else if (event.equals("IPD_UPGRADE_NOTICE")) {
                Logger.log("--- IPD_UPGRADE_NOTICE");
                upgradeController.onUpgradeNotice(packet);
            } else if (event.equals("IPD_UPGRADE_REPORT")) {
                Logger.log("--- IPD_UPGRADE_REPORT");
                upgradeController.onUpgradeReport(packet);
            } else if (event.equals("IPD_UPGRADE_PROCESSING")) {
                Logger.log("--- IPD_UPGRADE_PROCESSING");
                upgradeController.onUpgradeProcessing(packet);
            } else if (event.equals("HOTLINE_LIST")) {
                handler.sendEmptyMessage(106);
            } else if (event.equals("REMOVE_USER_NOTICE")) {
                // Only the OPU uid and the owner's names are kept; the profile's OPU name and user
                // names are left as empty strings.
                String uid = packet.lookupValue("OPU_UID");
                String oFname = packet.lookupValue("OWNER_FIRST_NAME");
                String oLname = packet.lookupValue("OWNER_LAST_NAME");
                UserProfile u = new UserProfile(uid, "", oFname, oLname, "", "");
                handler.sendMessage(handler.obtainMessage(107, u));
            } else if (event.equals("REMOVE_AUTH_NOTICE")) {
                handler.sendEmptyMessage(122);
            } else if (event.equals("CONNECT_STATUS")) {
                handleConnectStatus(packet);
            } else if (event.equals("SET_ARM_ON_ACK")) {
                handleSetArmOnAck(packet);
            } else if (event.equals("SET_ARM_OFF_ACK")) {
                handleSetArmOffAck(packet);
            } else if (event.equals("ARM_ON")) {
                handleArmOn(packet);
            } else if (event.equals("ARM_OFF")) {
                handleArmOff(packet);
            } else if (event.equals("START_MEDIA_ACK")
                    || event.equals("START_FILE_MEDIA_ACK")) {
                // A STATUS that is not a number leaves code at 0, so the network-type refresh is
                // skipped.
                int code = 0;
                String status = packet.lookupValue("STATUS");
                String cid = packet.lookupValue("CID");

                try {
                    code = Integer.parseInt(status);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Example: STATUS "200" with CID "0" posts 120; STATUS "200" with CID "5" posts
                // nothing.
                if (code == 200 && cid.equals("0")) {
                    handler.sendEmptyMessage(120);
                }
            } else if (event.equals("SENSORDATACTRL_ACK")) {
                handleSensorDataAck();
            } else if (event.equals("SET_PUSH_AUDIO")) {
                String value = packet.lookupValue("VALUE");
                handler.sendMessageDelayed(handler.obtainMessage(129, value), 250);
            } else if (event.equals("ERROR")) {
                String code = packet.lookupValue("ERROR_CODE");
                handler.sendMessageDelayed(handler.obtainMessage(123, code), 250);
            } else if (event.equals("UPGRADE_NOTICE")) {
                handleUpgradeNotice(packet);
            } else if (event.equals("MESSAGE")) {
                showMessageNotice(packet);
            } else if (event.equals("BATTERY_REMINDER")) {
                handleBatteryReminder(packet);
            } else if (event.equals("BREAK_NOTICE")) {
                handler.sendEmptyMessage(127);
            } else if (event.equals("WIFI_CONFIG_ADD_ACK")) {
                // While the CdaRecords flag is set, WiFi config acks are not turned into error
                // dialogs.
                if (CdaRecords.INSTANCE.getFlag()) {
                    return;
                }
                String code = packet.lookupValue("STATUS");
                handler.sendMessageDelayed(handler.obtainMessage(128, code), 250);
            } else if (event.equals("ACTIVATION_STATUS")) {
                // In the newer activation flow this branch only confirms the activation, and only
                // when no CDA record is stored; nothing is shown.
                if (ActivationManager.getInstance().isNewCdaEnabled(appContext)) {
                    // confirm the ack when there is no CDA record
                    if (!CdaRecords.INSTANCE.hasRecord(appContext)) {
                        DeviceCommandSender.getInstance().sendConfirmActivationAck();
                    }
                    return;
                }
                // Only CODE "200" leads anywhere; the posted NoticeData has no detail, so
                // showActivationGuide opens the guide with GUIDE_TYPE 1.
                String code = packet.lookupValue("CODE");
                String opuUid = packet.lookupValue("OPU_UID");
                if (String.valueOf(200).equals(code)) {
                    NoticeData notice = new NoticeData();
                    notice.opuUid = opuUid;
                    handler.sendMessageDelayed(handler.obtainMessage(130, notice), 250);
                }
            } else if (event.equals("ADD_DEVICES")) {
                if (!ActivationManager.getInstance().isNewCdaEnabled(appContext)) {
                    handleAddDevices(packet);
                }
            } else if (event.equals("LOCALGEN_LOW_BATTERY")) {
                String labels = packet.lookupValue("DISPLAYNAME");
                handler.sendMessageDelayed(handler.obtainMessage(133, labels), 250);
            } else if (event.equals("LOCALGEN_NEED_SERVICEPLAN_TO_WORK")) {
                NoticeData data = new NoticeData();
                data.opuUid = packet.lookupValue("OPU_UID");
                data.extra = packet.lookupValue("DISPLAYNAME");
                handler.sendMessageDelayed(handler.obtainMessage(135, data), 250);
            } else if (event.equals("LRG_INTERVAL")) {
                // The uid is read from the INTERVAL field; a match with the waiting locator uid
                // means the reply came in, so the timer is cancelled before it can show its
                // failure toast.
                String opuUid = packet.lookupValue("INTERVAL");
                if (locatorOpuUid != null && locatorOpuUid.equals(opuUid)) {
                    setLocatorInterval(false, opuUid);
                }
            } else if (event.equals("REMOVE_ALL_USER_NOTICE")) {
                String opuUid = packet.lookupValue("OPU_UID");
                handler.sendMessageDelayed(
                        handler.obtainMessage(134, opuUid), 250);
            } else if (event.equals("SHARE_NOTICE")) {
                NoticeData data = new NoticeData();
                data.valueName = packet.lookupValue("ENABLE");
                data.opuUid = packet.lookupValue("OPU_UID");
                data.extra = packet.lookupValue("USER_UID");
                data.firstName = packet.lookupValue("FIRST_NAME");
                data.lastName = packet.lookupValue("LAST_NAME");
                data.eventTime = packet.lookupValue("EVENT_TIME");
                handler.sendMessageDelayed(handler.obtainMessage(136, data), 250);
            } else if (event.equals("CONF_NOTICE")) {
                NoticeData data = new NoticeData();
                data.valueName = packet.lookupValue("CONF_ID");
                data.opuUid = packet.lookupValue("OPU_UID");
                data.detail = packet.lookupValue("SUBJECT");
                data.extra = packet.lookupValue("HOST");
                handler.sendMessageDelayed(handler.obtainMessage(137, data), 250);
            } else if (event.equals("PUSH_NOTICE")) {
                NoticeData data = new NoticeData();
                data.opuUid = packet.lookupValue("OPU_UID");
                data.valueName = packet.lookupValue("VALUENAME");
                data.detail = packet.lookupValue("OPU_NAME");
                data.extra = packet.lookupValue("STANDARD_TIME");
                data.firstName = packet.lookupValue("ALARMSTATE");
                data.lastName = packet.lookupValue("SENSOR_NAME");
                data.eventTime = packet.lookupValue("BY");
                data.displayName = packet.lookupValue("DISPLAYNAME");
                data.geofenceName = packet.lookupValue("GEOFENCE_NAME");
                data.sensorUid = packet.lookupValue("SENSOR_UID");
                handler.sendMessageDelayed(handler.obtainMessage(138, data), 250);
            } else if (event.equals("BACKUP_TOKEN")) {
                // Only logged while no device is connected; the dropbox timeout dialog is raised
                // only when TYPE is "0", ACCOUNT is empty and TOKEN is not empty.
                String type = packet.lookupValue("TYPE");
                String token = packet.lookupValue("TOKEN");
                String account = packet.lookupValue("ACCOUNT");
                String opuUid = packet.lookupValue("OPU_UID");
                if (!AppSession.isDeviceConnected()) {
                    Logger.log("Obtain BACKUP_TOKEN, type: " + type + ", opuId: " + opuUid
                            + ", account: " + account);
                }
                if ("0".equals(type) && (account == null || "".equals(account))
                        && token != null && !"".equals(token)) {
                    Logger.log("Check dropbox auth token expiration.");
                    NoticeData data = new NoticeData();
                    data.valueName = token;
                    handler.sendMessageDelayed(handler.obtainMessage(139, data), 250);
                }
            } else if (event.equals("REQUEST_ACTIVATION_ACK")) {
                if (!ActivationManager.getInstance().isNewCdaEnabled(appContext)) {
                    // CODE must be numeric, or parseInt throws and the packet is dropped by the
                    // catch at the end.
                    int code = Integer.parseInt(packet.lookupValue("CODE"));
                    handleActivationCode(code);
                }
            } else if (event.equals("ACTIVATION_ACK")) {
                if (ActivationManager.getInstance().isNewCdaEnabled(appContext)) {
                    return;
                }
                String code = packet.lookupValue("CODE");
                String opuUid = packet.lookupValue("OPU_UID");
                String report = packet.lookupValue("REPORT");
                // On 200, the added-devices toast is queued first (100 ms) and the guide only
                // after it (250 ms); the guide needs a REPORT starting with "2", which gives
                // GUIDE_TYPE 8 instead of 1.
                if (Integer.parseInt(code) == 200) {
                    handleAddDevices(packet);

                    if (report.startsWith("2")) {
                        NoticeData notice = new NoticeData();
                        notice.opuUid = opuUid;
                        notice.detail = report;

                        handler.sendMessageDelayed(handler.obtainMessage(130, notice), 250);
                    }
                }
            } else if (event.equalsIgnoreCase("EXCLUDE_ZWAVE_ACK")) {
                // Inclusion and exclusion acks share code 140; detail names the ack type and extra
                // carries the STATUS that showZWaveResult parses.
                String opuUid = packet.lookupValue("OPU_UID");
                String status = packet.lookupValue("STATUS");
                NoticeData notice = new NoticeData();
                notice.detail = "EXCLUDE_ZWAVE_ACK";
                notice.extra = status;
                notice.opuUid = opuUid;
                handler.sendMessageDelayed(handler.obtainMessage(140, notice), 250);
            } else if (event.equalsIgnoreCase("INCLUDE_ZWAVE_ACK")) {
                String opuUid = packet.lookupValue("OPU_UID");
                String status = packet.lookupValue("STATUS");
                NoticeData notice = new NoticeData();
                notice.detail = "INCLUDE_ZWAVE_ACK";
                notice.extra = status;
                notice.opuUid = opuUid;
                handler.sendMessageDelayed(handler.obtainMessage(140, notice), 250);
            } else if (event.equalsIgnoreCase("REQUEST_OPERATOR_PERMISSON")) {
                // The USER_UID value goes into detail and ACCOUNT into extra;
                // showOperatorPermission reads them back under those field names.
                String opuUid = packet.lookupValue("OPU_UID");
                String cid = packet.lookupValue("USER_UID");
                String authname = packet.lookupValue("ACCOUNT");
                String firstName = packet.lookupValue("FIRST_NAME");
                String lastName = packet.lookupValue("LAST_NAME");
                String opuname = packet.lookupValue("OPU_DISPLAY_NAME");
                NoticeData notice = new NoticeData();
                notice.opuUid = opuUid;
                notice.detail = cid;
                notice.extra = authname;
                notice.firstName = firstName;
                notice.lastName = lastName;
                notice.displayName = opuname;
                handler.sendMessageDelayed(handler.obtainMessage(142, notice), 250);
            } else if (event.equals("SUBSCRIBE_CALLCENTER")) {
                // ignored while CDA is enabled
                if (CdaRepositoryImpl.CdaPreferences.isPerforming(appContext)) {
                    return;
                }
                // SUBSCRIBE_CALLCENTER maps to code 143 and FILL_CALLCENTER to 144; both are also
                // dropped at show time unless the call-center service is enabled.
                NoticeData data = new NoticeData();
                data.opuUid = packet.lookupValue("OPU_UID");
                handler.sendMessageDelayed(handler.obtainMessage(143, data), 250);
            } else if (event.equals("FILL_CALLCENTER")) {
                // ignored while CDA is enabled
                if (CdaRepositoryImpl.CdaPreferences.isPerforming(appContext)) {
                    return;
                }
                NoticeData data = new NoticeData();
                data.opuUid = packet.lookupValue("OPU_UID");
                handler.sendMessageDelayed(handler.obtainMessage(144, data), 250);
            }
        } catch (Exception e) {
            // Catches only Exception; an Error thrown by a branch still reaches the caller.
            e.printStackTrace();
        }
    }

    // Example: an enabled OPU with ICM_ERROR "7" queues code 116, which stays silent unless the
    // code is 6402; ICM_ERROR "0", or a disabled or unknown OPU, is handled as an arm change
    // through handleArmOn.
    private void handleSetArmOffAck(Packet packet) {
        String opuUid = packet.lookupValue("OPU_UID");
        Device device = DeviceManager.getInstance().findOpuByUid(opuUid);
        String code = packet.lookupValue("ICM_ERROR");
        // An empty or missing ICM_ERROR also counts as a sensor error; only the exact string "0"
        // does not.
        boolean sensorError = (!FileUtils.hasText(code) || !code.equals("0"));
        boolean opuEnabled = (device != null ? device.isEnabled() : false);

        if (opuEnabled && sensorError) {
            String state = packet.lookupValue("BY");
            String opuName = packet.lookupValue("OPU_NAME");
            NoticeData data = new NoticeData();
            data.detail = code;
            data.extra = state;
            data.firstName = opuName;

            handler.sendMessageDelayed(handler.obtainMessage(116, data), 250);
        } else {
            // handleArmOn reads MODE from this packet, so the disarm result is shown with whatever
            // mode the ack carries.
            handleArmOn(packet);
        }
    }

    // Not cancelable, so it stays until OK is pressed; reached for code 6402 from both arm-on and
    // arm-off failures.
    private void showIncorrectPassword() {
        try {
            AlertDialog alertDialog = DragonUiHelper.createAlertDialog(activity, -1,
                    R.string.incorrect_password, R.string.ok, (dialog, which) -> {
                        dialog.dismiss();
                    });

            alertDialog.setCancelable(false);
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Must list the same managers as the constructor; any one left out would keep calling update
    // on an instance that release has already dropped.
    private void unregisterObservers() {
        UserManager.getInstance().deleteObserver(this);
        EventManager.getInstance().deleteObserver(this);
        ContactManager.getInstance().deleteObserver(this);
        DeviceManager.getInstance().deleteObserver(this);
        MessageSender.getInstance().getMediaManager().deleteObserver(this);
        SensorDataManager.getInstance().deleteObserver(this);
        WifiApManager.getInstance().deleteObserver(this);
        SensorMessageHandler.getInstance().deleteObserver(this);
        ShareListManager.getInstance().deleteObserver(this);
        MediaConfManager.getInstance().deleteObserver(this);
        ActivationManager.getInstance().deleteObserver(this);
    }

    // Shown when a share notice names the currently logged-in user instead of someone else.
    private void showSharingInProgress() {
        try {
            String message = activity.getString(R.string.sharing_in_progress);
            DragonUiHelper.createAlertDialog(activity, R.string.notice, message, R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Relink signs out of the backup integration first, then opens the backup screen; Close signs
    // out as well, so both buttons clear the expired link.
    private void showDropboxTimeout() {
        try {
            DragonUiHelper.createTwoButtonDialog(activity, R.string.notice,
                    R.string.dropbox_timeout_notice, R.string.relink, R.string.close,
                    (dialog, which) -> {
                        try {
                            DeviceCommandSender.getInstance().integrationSignout("0", "0");
                            activity.startActivity(new Intent(activity, OGManageBackupActivity.class));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, (dialog, which) -> {
                        // Logout when user cancel the auth of dropbox
                        DeviceCommandSender.getInstance().integrationSignout("0", "0");
                        dialog.dismiss();
                    }).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Builds the full profile that the accept dialog needs; Accept sends its short name, full name
    // and OPU id back through UserManager.
    private void showAddUserNotice(Packet packet) {
        String opuUid = packet.lookupValue("OPU_UID");
        String opuName = packet.lookupValue("OPU_NAME");
        String oFname = packet.lookupValue("OWNER_FIRST_NAME");
        String oLname = packet.lookupValue("OWNER_LAST_NAME");
        String fname = packet.lookupValue("FIRST_NAME");
        String lname = packet.lookupValue("LAST_NAME");
        UserProfile u = new UserProfile(opuUid, opuName, oFname, oLname, fname, lname);
        handler.sendMessageDelayed(handler.obtainMessage(101, u), 2000);
    }

    // ARM_OFF is sent as mode "0", so handleNoticeMessage shows the disarm text and plays the
    // disarm sound.
    private void handleArmOff(Packet packet) {
        String uid = packet.lookupValue("OPU_UID");
        String state = packet.lookupValue("BY");
        String opuName = packet.lookupValue("OPU_NAME");
        NoticeData data = new NoticeData();
        data.valueName = "ARM_OFF";
        data.detail = "0";
        data.extra = state;
        data.firstName = opuName;
        data.eventTime = uid;
        handler.sendMessageDelayed(handler.obtainMessage(113, data), 250);
    }

    // AGENT_UID goes into detail and SENSOR_UID into extra; showBatteryDialog looks up the sensor
    // by extra and acks with both.
    private void handleBatteryReminder(Packet packet) {
        String opuUid = packet.lookupValue("AGENT_UID");
        String duid = packet.lookupValue("SENSOR_UID");
        NoticeData data = new NoticeData();
        data.detail = opuUid;
        data.extra = duid;
        handler.sendMessageDelayed(handler.obtainMessage(126, data), 250);
    }

    // Only STATUS "1" produces a toast; TYPE "3" is ignored, TYPE "1" names the OPU by its
    // firmware string, and TYPE "2" names the camera by display name.
    private void handleConnectStatus(Packet packet) {
        String duid = packet.lookupValue("DUID");
        String type = packet.lookupValue("TYPE");
        String status = packet.lookupValue("STATUS");
        try {
            // A missing STATUS or TYPE throws here and is caught below, so no toast is sent.
            if (!status.equals("1")) {
                return;
            }
            if (type.equals("3")) {
                return;
            }
            String name = "";
            // If the uid is not found among known OPUs or cameras, nothing is posted. Other types
            // pass with an empty name.
            if (type.equals("1")) {
                Device device = DeviceManager.getInstance().findOpuByUid(duid);
                if (device == null) {
                    return;
                }
                name = device.getFirmware();
            }
            if (type.equals("2")) {
                IpcamInfo camInfo = DeviceManager.getInstance().findIpcamByUid(duid);
                if (camInfo == null) {
                    return;
                }
                name = camInfo.getDisplayName();
            }
            NoticeData data = new NoticeData();
            data.detail = name;
            data.extra = type;
            handler.sendMessageDelayed(handler.obtainMessage(131, data), 250);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Payload layout shared with handleArmOff and the success path of handleSetArmOnAck: detail
    // mode, extra BY, firstName OPU name, eventTime OPU uid.
    private void handleArmOn(Packet packet) {
        String uid = packet.lookupValue("OPU_UID");
        String mode = packet.lookupValue("MODE");
        String state = packet.lookupValue("BY");
        String opuName = packet.lookupValue("OPU_NAME");
        NoticeData data = new NoticeData();
        data.valueName = "ARM_ON";
        data.detail = mode;
        data.extra = state;
        data.firstName = opuName;
        data.eventTime = uid;
        handler.sendMessageDelayed(handler.obtainMessage(113, data), 250);
    }

    // Update opens the promotion website through DragonUiHelper; Later only closes. The dialog
    // cannot be cancelled by back or outside taps.
    private void showUpdateSoftware(NoticeData notice) {
        try {
            String message = String.format(activity.getString(R.string.update_software_ver), notice.detail);
            AlertDialog alertDialog = DragonUiHelper.createTwoButtonDialog(activity, R.string.update,
                    message, R.string.update, R.string.later,
                    (dialog, which) -> {
                        DragonUiHelper.showPromoteWebsite(activity);
                        dialog.dismiss();
                    }, (dialog, which) -> {
                        dialog.dismiss();
                    });

            alertDialog.setCancelable(false);
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The PHONE_NUM value is stored in the profile's photo slot; showAddUserExpireDialog later
    // passes it back to sendAddUser from there.
    private void showAddUserExpire(Packet packet) {
        String opuUid = packet.lookupValue("OPU_UID");
        String photo = packet.lookupValue("PHONE_NUM");
        String fname = packet.lookupValue("FIRST_NAME");
        String lname = packet.lookupValue("LAST_NAME");
        UserProfile u = new UserProfile(opuUid, "", "", "", fname, lname);
        u.setPhoto(photo);
        handler.sendMessageDelayed(handler.obtainMessage(112, u), 2000);
    }

    // An enabled OPU with a non-"0" ICM_ERROR becomes a 114 failure carrying the "sensors" value;
    // otherwise the result becomes a 113 arm change carrying ICM_ERROR in lastName.
    private void handleSetArmOnAck(Packet packet) {
        String opuUid = packet.lookupValue("OPU_UID");
        Device device = DeviceManager.getInstance().findOpuByUid(opuUid);
        String code = packet.lookupValue("ICM_ERROR");
        boolean opuEnabled = (device != null ? device.isEnabled() : false);

        // Because && short-circuits, ICM_ERROR is read only when the OPU is enabled.
        if (opuEnabled && !code.equals("0")) {
            String state = packet.lookupValue("BY");
            String opuName = packet.lookupValue("OPU_NAME");
            String value = packet.lookupValue("sensors");
            NoticeData data = new NoticeData();
            data.detail = code;
            data.extra = state;
            data.firstName = opuName;
            data.lastName = value;
            handler.sendMessageDelayed(handler.obtainMessage(114, data), 250);
        } else {
            // Putting ICM_ERROR in lastName is what lets handleNoticeMessage check it for 6303,
            // 6304 and 6420 before showing arm status.
            String mode = packet.lookupValue("MODE");
            String state = packet.lookupValue("BY");
            String opuName = packet.lookupValue("OPU_NAME");
            NoticeData data = new NoticeData();
            data.valueName = "SET_ARM_ON_ACK";
            data.detail = mode;
            data.extra = state;
            data.firstName = opuName;
            data.lastName = code;
            data.eventTime = opuUid;
            handler.sendMessageDelayed(handler.obtainMessage(113, data), 250);
        }

    }

    // Returns the screen last passed to setActivity, or null after release.
    public Activity getActivity() {
        return activity;
    }

    // Does nothing without an OPU uid, a known OPU, or a non-empty firmware string, which is used
    // as the name in the message.
    private void showSubscribeDialog(final String opuUid, final int messageResource, final int serviceId) {
        if (TextUtils.isEmpty(opuUid)) {
            return;
        }
        Device opu = DeviceManager.getInstance().findOpuByUid(opuUid);
        if (opu == null) {
            return;
        }
        String opuName = opu.getFirmware();
        if (TextUtils.isEmpty(opuName)) {
            return;
        }

        // One dialog per OPU: the key lets a repeated notice for the same OPU replace the older
        // dialog instead of stacking.
        final String key = "subscribe-" + opuUid;
        String message = String.format(appContext.getString(messageResource), opuName);
        // The old entry is removed from the map even if it is no longer showing, so the map keeps
        // only the newest dialog for this key.
        AlertDialog exist = dialogs.remove(key);
        if (exist != null && exist.isShowing()) {
            exist.dismiss();
        }
        AlertDialog alertDialog = DragonUiHelper.createTwoButtonDialog(activity, android.R.string.dialog_alert_title,
                message, R.string.go, R.string.later,
                (dialog, which) -> {
                    dialog.dismiss();
                    dialogs.remove(key);
                    // The URL is built from the OPU uid, the current session token and the service
                    // id chosen in the handler (10 or 31).
                    final String requestUrl = UrlUtils.buildRequestUrl(activity, opuUid, OGApplication.getInstance().getSessionManager().sessionToken, serviceId);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl));
                    if (activity != null && !activity.isFinishing())
                        activity.startActivityForResult(browserIntent, 1000);
                }, (dialog, which) -> {
                    dialog.dismiss();
                    dialogs.remove(key);
                });
        alertDialog.setCancelable(false);
        alertDialog.show();
        // Stored after show so that release can dismiss it; either button removes the key again.
        dialogs.put(key, alertDialog);
    }

    // LATEST_VERSION goes into detail, which is the value showUpdateSoftware puts into its
    // message; CURRENT_VERSION is carried in extra.
    private void handleUpgradeNotice(Packet packet) {
        String latestVersion = packet.lookupValue("LATEST_VERSION");
        String currentVersion = packet.lookupValue("CURRENT_VERSION");
        NoticeData data = new NoticeData();
        data.detail = latestVersion;
        data.extra = currentVersion;
        handler.sendMessageDelayed(handler.obtainMessage(124, data), 250);
    }

    // Called by screens as they come and go, and by release with null; the first call also creates
    // the singleton through getInstance.
    @SuppressWarnings("WeakerAccess")
    public static void setActivity(Activity m_act) {
        // Both writes go to the same singleton; the field ends up holding m_act.
        getInstance().activity = null;
        getInstance().activity = m_act;

        if (m_act != null) {
            // The application context outlives the activity, so later toasts and sounds do not
            // hold on to a finished screen.
            appContext = m_act.getApplicationContext();
            Logger.log(m_act.getClass().getName());
        } else {
            appContext = null;
        }
    }

    // Silently drops the toast when no activity has been attached.
    private void showToast(String value) {
        if (appContext == null) {
            return;
        }
        DragonUiHelper.showCustomToast(appContext, value, false);

    }

    // Untitled single-button dialog that cannot be cancelled, used for the dongle-detached and
    // check-armed messages.
    private void showMessageDialog(String message) {
        try {
            AlertDialog alertDialog = DragonUiHelper.createAlertDialog(activity, -1, message,
                    R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.setCancelable(false);
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The name order follows the locale: DragonUiHelper.isAsianLocale selects the combined form
    // used in user_remove_msg.
    private void showUserRemove(UserProfile u) {
        try {
            if (activity == null) {
                return;
            }
            String title = activity.getString(R.string.notice);
            boolean isAsian = DragonUiHelper.isAsianLocale(activity);
            String name = u.getCombinedName(isAsian);
            String message = String.format(activity.getString(R.string.user_remove_msg), name);
            showAlert(title, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Skipped if the screen is finishing, since showing a dialog on it would fail; the dialog
    // cannot be cancelled, so the user must accept or decline.
    private void showUserAccept(final UserProfile u) {
        try {
            if (activity == null || activity.isFinishing()) {
                return;
            }
            boolean isAsian = DragonUiHelper.isAsianLocale(activity);
            String name = u.getCombinedName(isAsian);
            String message = String.format(activity.getString(R.string.user_acept_msg), name);
            AlertDialog alertDialog = DragonUiHelper.createTwoButtonDialog(activity,
                    R.string.notice, message,
                    R.string.accept, R.string.decline,
                    (dialog, which) -> {
                        // Accepting sends the accept command, then opens the guide screen with
                        // GUIDE_TYPE 11 and ACTIVATION_TYPE 8, provided the activity is still
                        // alive.
                        UserManager.getInstance().sendAddUserAccept(u.getShortName(), u.getFullName(), u.getOpuId());
                        Intent intent = new Intent();
                        intent.setClass(appContext, OGGuideActivity.class);
                        intent.putExtra("GUIDE_TYPE", 11);
                        intent.putExtra("ACTIVATION_TYPE", 8);
                        if (activity != null && !activity.isFinishing()) {
                            activity.startActivity(intent);
                        }

                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    },
                    (dialog, which) -> {
                        // Declining goes through ManagementCommandSender with the same three
                        // profile values.
                        ManagementCommandSender.getInstance().addUserDeny(u.getShortName(), u.getFullName(), u.getOpuId());
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    });

            alertDialog.setCancelable(false);
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Alert labels are derived from the break notice's serial and joined with commas; the first
    // format argument is that joined list, followed by label, firmware and address.
    private void showUserEvent() {
        try {
            OpuDevice opu = EventManager.getInstance().getBreakNotice();
            if (activity == null) {
                return;
            }
            ArrayList<Integer> alertTypes = DragonUiHelper.getAlertTypeLabels(opu.getSerial());
            StringBuilder str = new StringBuilder();
            for (Integer resId : alertTypes) {
                if (str.length() > 0) {
                    str.append(",");
                }
                str.append(activity.getString((int) resId));
            }
            String message = String.format(activity.getString(R.string.user_event_msg), str.toString(), opu.getLabel(), opu.getFirmware(), opu.getAddress());
            DragonUiHelper.createAlertDialog(activity, R.string.app_name, message, R.string.close,
                    (dialog, which) -> dialog.dismiss()).show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    // Prompt is suppressed once the user has answered No, because that stores false under the
    // preference key and this check returns early.
    private void showNonWifiPrompt() {
        // display non-WiFi prompt
        if (activity == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        final String pref_key = "preferences_non_wifi_network_notification";
        // A missing preference defaults to true, so the prompt appears until the user turns it
        // off.
        if (!prefs.getBoolean(pref_key, true)) {
            return;
        }

        final SharedPreferences.Editor editor = prefs.edit();
        // Any earlier prompt is dismissed and dropped first, so repeated refreshView calls show
        // one dialog.
        if (nonWifiDialog != null) {
            try {
                if (nonWifiDialog.isShowing()) {
                    nonWifiDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            nonWifiDialog = null;
        }
        // Yes writes true and No writes false with apply, which stores the choice asynchronously.
        nonWifiDialog = DragonUiHelper.createTwoButtonDialog(activity, -1,
                R.string.non_wifi_network_notification_message, R.string.yes, R.string.no,
                (dialog, which) -> {
                    editor.putBoolean(pref_key, true);
                    editor.apply();
                },
                (dialog, which) -> {
                    editor.putBoolean(pref_key, false);
                    editor.apply();
                });
        // The dialog is still created for a finishing activity but not shown.
        if (!activity.isFinishing()) {
            nonWifiDialog.show();
        }
    }

    // Uses the last armed event from EventManager, filling in its state, note and zone, in that
    // order.
    private void showDismissEvent() {
        try {
            if (activity == null) {
                return;
            }

            OpuDevice info = EventManager.getInstance().getArmedEvent();
            showAlert(activity.getString(R.string.event),
                    String.format(activity.getString(R.string.dismiss_event_msg), info.getState(), info.getNote(), info.getZone()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Only the OPU uid and the user's names are needed for the deny message.
    private void showAddUserDeny(Packet packet) {
        String opuUid = packet.lookupValue("OPU_UID");
        String fname = packet.lookupValue("FIRST_NAME");
        String lname = packet.lookupValue("LAST_NAME");
        UserProfile u = new UserProfile(opuUid, "", "", "", fname, lname);
        handler.sendMessageDelayed(handler.obtainMessage(103, u), 2000);
    }

    // The system notice is always posted; when the app is in the background the connection is then
    // torn down and no dialog or sound follows.
    private void showEvent() {
        try {
            OpuDevice opuInfo = EventManager.getInstance().getLastEvent();
            Logger.log("isVisible:" + AppSession.isVisible() + " m_act:" + activity);
            DragonUiHelper.showEventNotice(appContext, opuInfo);

            if (!AppSession.isVisible()) {
                MessageSender.getInstance().tearDownConnection();
                return;
            }

            if (activity == null) {
                return;
            }

            String message;
            boolean viewPicture = false;
            int count;
            // The repeat count comes from the event's extra when it is numeric, else from
            // EventManager; example: extra "3" plays the sound three times.
            try {
                count = Integer.parseInt(opuInfo.getExtra());
            } catch (Exception e) {
                count = EventManager.getInstance().getRepeatTimes();
            }
            DragonUiHelper.playSoundByName(appContext, opuInfo.getModel(), count);
            String cn = activity.getClass().getName();

            // On either video screen the dialog has only Close, since the user is already looking
            // at the video; elsewhere it also offers View.
            if (OGVideoActivity.class.getName().equals(cn) || OGFlipMultiVideoActivity.class.getName().equals(cn)) {
                viewPicture = true;
            }
            ArrayList<Integer> titles = DragonUiHelper.getAlertTypeLabels(opuInfo.getSerial());
            StringBuilder str = new StringBuilder();
            for (Integer id : titles) {
                if (str.length() > 0) {
                    str.append(",");
                }
                str.append(activity.getString((int) id));
            }
            String valueName = opuInfo.getSerial();
            // Geofence entry and exit events add the category to the message, before label,
            // firmware and address; every other value uses the user_event_msg layout.
            switch (valueName) {
                case "GEOFENCE_DETECTED_ENTRY":
                case "GEOFENCE_DETECTED_EXIT":
                    message = String.format(activity.getString(R.string.geofence_event_notice_push_msg),
                            str.toString(), opuInfo.getCategory(), opuInfo.getLabel(), opuInfo.getFirmware(), opuInfo.getAddress());
                    break;

                default:
                    message = String.format(activity.getString(R.string.user_event_msg),
                            str.toString(), opuInfo.getLabel(), opuInfo.getFirmware(), opuInfo.getAddress());
                    break;
            }
            Logger.log("valueName = %s, msg = %s", valueName, message);

            if (viewPicture) {
                DragonUiHelper.createAlertDialog(activity, R.string.app_name, message,
                        R.string.close, (dialog, which) -> dialog.dismiss()).show();
            } else {
                // View stores the event's state, model and pendingCount 1 in the session manager,
                // then opens OGFamilyAppActivity with CLEAR_TOP and the event extras so the
                // existing screen is reused.
                android.content.DialogInterface.OnClickListener ok = (dialog, which) -> {
                    if (activity != null) {
                        OGApplication.getInstance().getSessionManager().pendingCount = 1;
                        OGApplication.getInstance().getSessionManager().userAddress = opuInfo.getState();
                        OGApplication.getInstance().getSessionManager().deviceId = opuInfo.getModel();
                        Intent i = new Intent(activity, OGFamilyAppActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("EVENT_NOTICE", 1);
                        i.putExtra("EVENT_ID", opuInfo.getState());
                        i.putExtra("OPU_UID", opuInfo.getModel());
                        i.putExtra("VALUENAME", opuInfo.getSerial());
                        logger.setLogLevel(0);
                        logger.debug("m_act:" + activity + " intent:" + i + " extra:" + i.getExtras());
                        activity.startActivity(i);
                    }
                    dialog.dismiss();
                };

                // Outside taps do not close it, so View or Close must be pressed.
                final Dialog dlg = DragonUiHelper.createTwoButtonDialog(activity, R.string.app_name, message, R.string.view, R.string.close, ok,
                        (dialog, which) -> dialog.dismiss());
                dlg.setCanceledOnTouchOutside(false);
                dlg.show();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // Uses the auth user from UserManager; a null activity or user is caught and nothing is shown.
    private void showRemoveAuth() {
        try {
            UserProfile u = UserManager.getInstance().getAuthUser();
            String validMessage = String.format(activity.getString(R.string.remove_auth_user), u.getShortName(), u.getFullName());
            AlertDialog alertDialog = DragonUiHelper.createAlertDialog(activity, R.string.notice, validMessage,
                    R.string.ok, (dialog, which) -> dialog.dismiss());

            alertDialog.setCancelable(false);
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The status string is parsed to an int and mapped to a string resource; a mapped id of 0
    // means no message is shown.
    private void showErrorCode(String code) {
        try {
            if (activity == null) {
                return;
            }
            int key = Integer.parseInt(code);
            // The result is assigned to an int; a map without an entry for the key is expected to
            // give 0 here.
            int id = DeviceResourceMaps.networkCodeMessages.get(key);
            if (id == 0) {
                return;
            }
            String validMessage = getErrorText(key, id);
            AlertDialog alertDialog = DragonUiHelper.createAlertDialog(activity, R.string.error,
                    validMessage, R.string.ok, (dialog, which) -> {
                        dialog.dismiss();
                    });

            alertDialog.setCancelable(false);
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Only key 3401 needs a formatted message, filled with the display name of the camera that
    // WifiApManager reports as the agent; every other key uses the resource text as it is.
    private String getErrorText(int key, int id) {
        String validMessage;
        if (key == 3401) {
            String opuUid = WifiApManager.getInstance().getAgentUid();
            IpcamInfo camInfo = DeviceManager.getInstance().findIpcamByUid(opuUid);
            validMessage = String.format(activity.getString(id), camInfo.getDisplayName());
        } else {
            validMessage = activity.getString(id);
        }
        return validMessage;
    }

    // Example: "abc" parses to no number, so key stays 0; unless 0 is in the maps, the raw text
    // "abc" becomes the dialog message.
    private void showNotice(String code) {
        try {
            if (activity == null) {
                return;
            }
            int key = 0;
            try {
                key = Integer.parseInt(code);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // With the newer activation flow, codes listed in cdaAlertCodes are not shown here.
            if (ActivationManager.getInstance().isNewCdaEnabled(appContext)
                    && DeviceResourceMaps.cdaAlertCodes.contains(key)) {
                return;
            }

            // Known codes are replaced by their resource text; unknown codes are shown as the raw
            // string.
            if (DeviceResourceMaps.cdaMessages.containsKey(key)) {
                int id = DeviceResourceMaps.cdaMessages.get(key);
                code = activity.getString(id);
            }
            AlertDialog alertDialog = DragonUiHelper.createAlertDialog(activity, R.string.notice,
                    code, R.string.ok, (dialog, which) -> {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    });

            alertDialog.setCancelable(false);
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Requires a non-empty hotline uid and its owner group; each device in the group supplies a
    // label, a number and a country flag at the same index.
    private void showHotlines() {
        if (activity == null) {
            return;
        }
        try {
            String contactUid = ContactManager.getInstance().getHotlineUid();
            if (contactUid == null) {
                return;
            } else if (contactUid.length() == 0) {
                return;
            }
            try {
                DeviceGroup dg = ContactManager.getInstance().findOwner(contactUid);
                if (dg != null) {
                    ArrayList<SensorDevice> list = dg.getDevices();
                    if (list != null) {
                        // Three parallel arrays keep the entries aligned, so the tapped index
                        // picks the matching number and flag.
                        CharSequence[] namez = new CharSequence[list.size()];
                        CharSequence[] phones = new CharSequence[list.size()];
                        CharSequence[] inCountrys = new CharSequence[list.size()];
                        int n = 0;
                        for (SensorDevice info : list) {
                            phones[n] = info.getSummary();
                            namez[n] = info.getDisplayLabel();
                            inCountrys[n] = info.getTitle();
                            n++;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                        builder.setTitle("Hotline List");
                        builder.setItems(namez, (dialog, which) -> {
                            String phone = phones[which].toString();
                            String isInCountry = inCountrys[which].toString();
                            // A flag of "0" dials the number as stored; any other value prefixes
                            // "+", e.g. "123" becomes "+123".
                            if (isInCountry.equals("0")) {
                                PhoneDialer.dial(phone, activity);
                            } else {
                                PhoneDialer.dial("+" + phone, activity);
                            }

                        }).show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The deny message is filled with the profile's short name and full name, in that order.
    private void showUserDeny(UserProfile u) {
        try {
            if (activity == null) {
                return;
            }
            showAlert(activity.getString(R.string.notice),
                    String.format(activity.getString(R.string.user_deny_msg_firstname_lastname), u.getShortName(), u.getFullName()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Skips a null label list or a missing or finishing screen; the labels string comes straight
    // from the DISPLAYNAME field.
    private void showLowBattery(String labels) {
        try {
            if (labels == null) {
                return;
            }
            if (activity == null) {
                return;
            }
            if (activity.isFinishing()) {
                return;
            }
            // Marks the pending state in the session manager as visible before the dialog is
            // shown.
            OGApplication.getInstance().getSessionManager().pendingVisible = true;
            String msg = String.format(activity.getString(R.string.low_battery_sensors), labels);
            DragonUiHelper.createAlertDialog(activity, R.string.notice, msg, R.string.ok, (dialog, which) -> {
                dialog.dismiss();
            }).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ENABLE "0" ends the share, so nothing is shown; when the USER_UID equals the current
    // username, the sharing-in-progress notice is shown instead of the view offer.
    private void showShareNotice(NoticeData data) {
        try {
            String msg;
            String en = data.valueName;
            String opuUid = data.opuUid;
            String cid = data.extra;
            String fname = data.firstName;
            String lname = data.lastName;
            String time = data.eventTime;
            if (en.equals("0")) {
                return;
            }
            if (cid.equals(OGApplication.getInstance().getSessionManager().currentUsername)) {
                showSharingInProgress();
                return;
            }
            // An Asian locale formats the name as last then first, any other as first then last;
            // the second argument is EVENT_TIME.
            boolean isAsian = DragonUiHelper.isAsianLocale(activity);
            if (isAsian) {
                msg = String.format(activity.getString(R.string.share_notice_message), lname + " " + fname, time);
            } else {
                msg = String.format(activity.getString(R.string.share_notice_message), fname + " " + lname, time);
            }
            String opuId = opuUid;
            String devId = cid;
            // View stores pendingCount 26 with the OPU and user uids in the session manager, then
            // opens OGFamilyAppActivity with CLEAR_TOP.
            DragonUiHelper.createTwoButtonDialog(activity, R.string.notice, msg,
                    R.string.view, R.string.cancel,
                    (dialog, which) -> {
                        OGApplication.getInstance().getSessionManager().pendingCount = 26;
                        OGApplication.getInstance().getSessionManager().userAddress = opuId;
                        OGApplication.getInstance().getSessionManager().deviceId = devId;
                        Intent i = new Intent(activity, OGFamilyAppActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(i);
                        dialog.dismiss();
                    },
                    (dialog, which) -> dialog.dismiss()).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The sensor is looked up by SENSOR_UID; if it is not found, the call on its display name
    // throws and the catch drops the dialog.
    private void showBatteryDialog(NoticeData notice) {
        try {
            if (activity == null) {
                return;
            }

            SensorInfo info = DeviceManager.getInstance().findSensor(notice.extra);
            String title = info.getDisplayName();
            String message = String.format(activity.getString(R.string.battery_reminder_msg), title);
            AlertDialog alertDialog = DragonUiHelper.createTwoButtonDialog(activity, -1, message,
                    R.string.yes, R.string.no,
                    (dialog, which) -> {
                        // Yes acks the reminder with AGENT_UID and SENSOR_UID, then opens the
                        // sensor edit screen with LINESTATE, duid, opuId and tid "3".
                        DeviceCommandSender.getInstance().sendBatteryReminderAck(notice.detail, notice.extra);
                        Intent intent = new Intent();
                        intent.setClass(activity, OGDeviceModifySensorActivity.class);
                        intent.putExtra("LINESTATE", info.getLineState());
                        intent.putExtra("duid", info.getSensorId());
                        intent.putExtra("opuId", notice.detail);
                        intent.putExtra("tid", "3");
                        activity.startActivity(intent);
                    },
                    (dialog, which) -> dialog.dismiss()
            );

            alertDialog.setCancelable(false);
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // An empty DISPLAYNAME posts nothing; otherwise the added-devices toast is queued 100 ms
    // later.
    private void handleAddDevices(Packet packet) {
        try {
            String msgValue = packet.lookupValue("DISPLAYNAME");
            if (FileUtils.isNullOrEmpty(msgValue)) {
                return;
            }
            handler.sendMessageDelayed(handler.obtainMessage(132, msgValue), 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Devices that are not covered by the service plan.
     */
    private void showCareDevices(NoticeData data) {
        // The device names arrive in one string, one name per line.
        try {
            String opuUid = data.opuUid;
            String devices = data.extra;   // names are separated with "\n"
            String[] names = devices.split("\n");
            ArrayList<String> nameList = new ArrayList<String>(Arrays.asList(names));
            // VersionComparator orders the names, and each one is written back followed by a
            // newline, so the list ends with a trailing newline.
            Collections.sort(nameList, new VersionComparator());

            StringBuilder deviceNames = new StringBuilder();
            for (String item : nameList) {
                deviceNames.append(item).append("\n");
            }
            String message = String.format(activity.getString(R.string.care_devices_out_of_plan), deviceNames.toString());
            DragonUiHelper.showNotice(activity, R.string.no_service_alert, message, opuUid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Stores "audio_on" in the default preferences: "1" gives true and any other value false; a
    // null value throws and is caught.
    private void savePushAudio(String value) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            SharedPreferences.Editor editor = prefs.edit();
            boolean on = (value.equals("1"));

            editor.putBoolean("audio_on", on);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the guide that matches the activation report.
     */
    private void showActivationGuide(NoticeData data) {
        // A report starting with "2" opens GUIDE_TYPE 8 with ACTIVATION_TYPE 2; a null or other
        // report opens GUIDE_TYPE 1 with ACTIVATION_TYPE 0. Both pass the OPU uid.
        try {
            if (activity == null) {
                return;
            }
            String status = data.detail;
            String opuUid = data.opuUid;
            if (status != null && status.startsWith("2")) {
                Intent intent = new Intent();
                intent.setClass(activity, OGGuideActivity.class);
                intent.putExtra("GUIDE_TYPE", 8);
                intent.putExtra("ACTIVATION_TYPE", 2);
                intent.putExtra("OPU_UID", opuUid);
                activity.startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.setClass(activity, OGGuideActivity.class);
                intent.putExtra("GUIDE_TYPE", 1);
                intent.putExtra("ACTIVATION_TYPE", 0);
                intent.putExtra("OPU_UID", opuUid);
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Reads from CONF_NOTICE fields: valueName holds CONF_ID, detail holds SUBJECT and extra holds
    // HOST.
    private void showConfNotice(NoticeData data) {
        try {
            String en = data.valueName;
            String opuUid = data.detail;
            String subject = data.extra;
            String hostCid = "";

            String msg;
            // The message is filled with the SUBJECT and HOST values, and an empty string as the
            // third argument.
            msg = String.format(activity.getString(R.string.conf_notice_message), opuUid, subject, hostCid);
            String optUid = en;
            String confName = opuUid;
            DragonUiHelper.createTwoButtonDialog(activity, R.string.notice, msg,
                    R.string.view, R.string.cancel,
                    (dialog, which) -> {
                        // View stores pendingCount 27, the CONF_ID value as userAddress and the
                        // SUBJECT value as deviceId, then opens OGFamilyAppActivity.
                        OGApplication.getInstance().getSessionManager().pendingCount = 27;
                        OGApplication.getInstance().getSessionManager().userAddress = optUid;
                        OGApplication.getInstance().getSessionManager().deviceId = confName;
                        Intent i = new Intent(activity, OGFamilyAppActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(i);
                        dialog.dismiss();
                    },
                    (dialog, which) -> dialog.dismiss()).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * According to the given CDA code to notify end-user.
     */
    private void showCdaCode(String code) {
        // Only 401 and 7421 produce a toast; "0" and every other code show nothing.
        if (code.equals(String.valueOf(401))) {
            showToast(activity.getString(R.string.cda_code_401));
        } else if (code.equals(String.valueOf(7421))) {
            showToast(activity.getString(R.string.cda_code_7421));
        } else if (code.equals("0")) {
            // nothing to show for code 0
        }
    }


    // The dialog is shown only on a live activity, but the sound is played whenever playSound is
    // true, with EventManager's repeat count.
    private void showDialogAndNotify(final String valueName, final AlertDialog ad, boolean playSound) {

        try {
            if (activity != null && !activity.isFinishing()) {
                ad.show();
            }
            if (playSound) {
                DragonUiHelper.playSoundByName(activity, valueName, EventManager.getInstance().getRepeatTimes());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // content is the title resource; -1 is passed for an untitled alert. The message text is taken
    // from detail.
    private void showErrorAlert(NoticeData noticeData, int content) {
        try {
            AlertDialog alertDialog = DragonUiHelper.createAlertDialog(activity, content,
                    noticeData.detail, R.string.ok, (dialog, which) -> {
                        dialog.dismiss();
                    });
            alertDialog.setCancelable(false);
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * display z-wave result
     */
    private void showZWaveResult(NoticeData notice) {
        // STATUS must be numeric or parseInt throws and no dialog is shown; 200 means success and
        // 404 and 7421 have their own texts.
        String type = notice.detail;
        String status = notice.extra;

        try {
            Logger.log(" showZWaveResultDialog() type:" + type + " status:" + status);
            int st = Integer.parseInt(status);
            int value;
            // Example: exclusion with 404 shows exclude_no_device; exclusion with 500 shows the
            // generic failure.
            if ("EXCLUDE_ZWAVE_ACK".equals(type)) {
                if (st == 200) {
                    value = R.string.exclude_zwave_sensor_success;
                } else {
                    if (st == 404) {
                        value = R.string.exclude_no_device;
                    } else if (st == 7421) {
                        value = R.string.cda_code_7421;
                    } else {
                        value = R.string.exclude_zwave_sensor_fail;
                    }
                }
                DragonUiHelper.createAlertDialog(activity, R.string.notice, value, R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            } else if ("INCLUDE_ZWAVE_ACK".equals(type)) {
                // Inclusion also maps 7426, which exclusion does not; 401 never gets here because
                // the handler sends it to the DSK dialog.
                if (st == 200) {
                    value = R.string.include_zwave_sensor_success;
                } else {
                    if (st == 7426) {
                        value = R.string.cda_code_7426;
                    } else if (st == 404) {
                        value = R.string.include_no_device;
                    } else if (st == 7421) {
                        value = R.string.cda_code_7421;
                    } else {
                        value = R.string.include_zwave_sensor_fail;
                    }
                }
                DragonUiHelper.createAlertDialog(activity, R.string.notice, value, R.string.ok,
                        (dialog, which) -> {
                            dialog.dismiss();
                        })
                        .show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Runs in the update path, so the dialog is moved onto the UI thread with runOnUiThread.
    private void handleActivationCode(final int code) {
        // ActivationManager decides first whether this code should be shown at all.
        if (ActivationManager.getInstance().shouldSkipErrorDialog(activity, code)) {
            return;
        }

        // A code that maps to 0 shows nothing; OK closes the dialog and also finishes the current
        // activity.
        activity.runOnUiThread(() -> {
            int errorMessageId = DeviceResourceMaps.errorMessages.get(code);
            if (errorMessageId == 0) {
                return;
            }
            DragonUiHelper.createAlertDialog(activity, R.string.notice, errorMessageId, R.string.ok,
                    (dialog, which) -> {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        if (activity != null && !activity.isFinishing()) {
                            activity.finish();
                        }
                    }).show();
        });
    }

    /**
     * remind auth users to update their account
     */
    private void showAddUserExpireDialog(UserProfile u) {
        // Renew resends the add-user request with the stored phone value, names, OPU id and role.
        try {
            if (activity == null) {
                return;
            }
            String message = String.format(activity.getString(R.string.add_user_expire_firstname_lastname), u.getShortName(), u.getFullName());
            DragonUiHelper.createTwoButtonDialog(activity, R.string.notice, message, R.string.renew, R.string.cancel,
                    (dialog, which) -> {
                        UserManager.getInstance().sendAddUser(u.getPhoto(), u.getShortName(), u.getFullName(), u.getOpuId(), u.getRole());
                        dialog.dismiss();
                    },
                    (dialog, which) -> {
                        dialog.dismiss();
                    }).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // name is the BY value, info the OPU name, and arm the mode string; the previous status dialog
    // is closed before anything is checked.
    private void showArmStatus(String name, String info, String arm) {
        try {
            if (activity == null) {
                return;
            }
            // close previous dialog
            if (infoDialog != null) {
                try {
                    infoDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                infoDialog = null;
            }

            // Without an OPU name no new dialog is shown, although the old one has already been
            // closed.
            if (FileUtils.isNullOrEmpty(info)) {
                // no OPU name
                return;
            }

            // The rule marker is not shown as a name, so the text without "by" is used.
            if ("HOME8_RULE".equals(name)) {
                name = "";
            }
            StringBuilder builder = new StringBuilder();
            // Only arm ("1") and stay ("2") list the sensors that failed; e.g. two failed names
            // give the close_window line and both names, each on its own line, before the status
            // text.
            if (arm.equals("2") || arm.equals("1")) {
                ArrayList<String> failedSensorNames = EventManager.getInstance().getFailedSensorNames();
                StringBuilder alertDoorAndWindowsClose = new StringBuilder(activity.getString(R.string.close_window)).append("\n");
                boolean failed = false;
                if (failedSensorNames != null) {
                    for (int i = 0; i < failedSensorNames.size(); i++) {
                        alertDoorAndWindowsClose.append(failedSensorNames.get(i)).append("\n");
                        failed = true;
                    }
                }
                // With no failed sensors the header line is dropped and the builder starts empty.
                builder = failed ? alertDoorAndWindowsClose : new StringBuilder();
            }

            // Each mode picks the "by" string when a name is present and the plain one otherwise;
            // any value other than "1" or "2" is treated as disarm.
            switch (arm) {
                case "2":
                    // stay mode
                    builder.append(FileUtils.isNullOrEmpty(name) ? String.format(activity.getString(R.string.stay_in_mode), info)
                            : String.format(activity.getString(R.string.stay_in_mode_by), info, name));
                    break;
                case "1":
                    // arm mode
                    builder.append(FileUtils.isNullOrEmpty(name) ? String.format(activity.getString(R.string.system_is_arm), info)
                            : String.format(activity.getString(R.string.system_is_arm_by), info, name));
                    break;
                default:
                    // disarm mode
                    builder.append(FileUtils.isNullOrEmpty(name) ? String.format(activity.getString(R.string.system_is_disarm), info)
                            : String.format(activity.getString(R.string.system_is_disarm_by), info, name));
                    break;
            }
            // Kept in infoDialog so the next call can dismiss it.
            infoDialog = DragonUiHelper.createAlertDialog(activity, R.string.notice, builder.toString(),
                    R.string.ok, (dialog, which) -> {
                        dialog.dismiss();
                    });
            infoDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Public entry for screens to show the non-WiFi prompt; it is posted to the activity's UI
    // thread and does nothing without an activity.
    public void refreshView() {
        if (activity != null) {
            activity.runOnUiThread(this::showNonWifiPrompt);
        }
    }

    // Sets the value showAlarmEvent compares with a notice's SENSOR_NAME to choose its delay.
    public void setSensorUid(String value) {
        sensorUid = value;
    }

    // Enabling starts a 60-second timer, unless one is already running; if no matching
    // LRG_INTERVAL arrives in time, onFinish shows a failure toast. Disabling cancels it.
    public void setLocatorInterval(boolean enabled, String opuUid) {
        if (enabled) {
            // A second enable while a timer runs is ignored, and the first uid is kept.
            if (locatorTimer != null) {
                return;
            }
            locatorOpuUid = opuUid;
            // Ticks every second but onTick does nothing; only the end of the 60 s matters.
            locatorTimer = new CountDownTimer(60000L, 1000L) {

                @Override
                public void onFinish() {
                    try {
                        SensorInfo sensorInfo = DeviceManager.getInstance().findSensor(locatorOpuUid);
                        String name = sensorInfo.getDisplayName();
                        showToast(String.format(appContext.getString(R.string.set_locator_interval_failed), name));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The state is cleared even if the toast fails, so a new request can start.
                    locatorTimer = null;
                    locatorOpuUid = null;
                }

                @Override
                public void onTick(long millisUntilFinished) {
                }
            };
            locatorTimer.start();
        } else {
            // Resetting both fields lets a later enable start a new timer.
            if (locatorTimer != null) {
                locatorTimer.cancel();
            }
            locatorTimer = null;
            locatorOpuUid = null;
        }
    }

    // Shows the plan-change notice for the OPU; a null uid shows nothing.
    private void showAuthNotAllowed(String opuUid) {
        if (opuUid != null) {
            try {
                DragonUiHelper.showResourceNotice(activity, R.string.service_plan_change,
                        R.string.not_allow_auth_user, opuUid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Plain titled alert with one OK button, used by several show methods and by the upgrade
    // prompt; nothing is shown without an activity.
    private void showAlert(String title, String message) {
        try {
            if (activity == null) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                    AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(activity.getText(R.string.ok), (dialog, which) -> dialog.dismiss()).create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Skipped on a missing or finishing screen; the request cannot be cancelled, so Accept grants
    // and Decline denies, each sending the OPU uid and the user uid.
    private void showOperatorPermission(final NoticeData data) {
        try {
            if (activity == null || activity.isFinishing()) {
                return;
            }
            final String opuUid = data.opuUid;
            final String cid = data.detail;
            final String authname = data.extra;
            final String firstName = data.firstName;
            final String lastName = data.lastName;
            final String opuname = data.displayName;
            // Example: first "A", last "B", account "x" gives "A B(x)".
            String name = firstName + " " + lastName + "(" + authname + ")";
            String message = String.format(activity.getResources().getString(R.string.operator_request_permission),
                    name, opuname);

            AlertDialog dialog = DragonUiHelper.createTwoButtonDialog(activity,
                    R.string.notice, message,
                    R.string.accept, R.string.decline,
                    (dialog1, which) -> {
                        ManagementCommandSender.getInstance().grantOperatorPermission(opuUid, cid);
                        if (dialog1 != null) {
                            dialog1.dismiss();
                        }
                    },
                    (dialog1, which) -> {
                        ManagementCommandSender.getInstance().denyOperatorPermission(opuUid, cid);
                        if (dialog1 != null) {
                            dialog1.dismiss();
                        }
                    }
            );

            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Public, and also reached from update; the CONTENT value is shown as an untitled error alert
    // through code 125.
    public void showMessageNotice(Packet packet) {
        String content = packet.lookupValue("CONTENT");
        NoticeData data = new NoticeData();
        data.detail = content;
        handler.sendMessageDelayed(handler.obtainMessage(125, data), 250);
    }

    // Builds one message per VALUENAME: either a text filled directly, or a resource in msgId that
    // is later filled with OPU_NAME and a formatted STANDARD_TIME. Some cases show their own
    // dialog and return; the rest share the push notice and the delayed alert at the end.
    private void showAlarmEvent(NoticeData notice) {
        try {
            String opuUid = notice.opuUid;
            String valueName = notice.valueName;
            // Stays null for cases that only set msgId, which is what the check after the switch
            // relies on.
            String message = null;
            int titleId = R.string.notice;
            int msgId = 0;
            boolean playSound = false;
            switch (valueName) {
                case "GARAGE_OPEN":
                    String name = notice.lastName;
                    // A missing SENSOR_NAME falls back to the garage opener string.
                    name = FileUtils.getStringOrDefault(name, appContext, R.string.garage_opener);
                    String by = notice.eventTime;
                    if (TextUtils.isEmpty(by)) {
                        by = activity.getString(R.string.local_action);
                    }
                    // An empty BY is replaced by the local-action text; a rule drops the "by"
                    // part.
                    if ("HOME8_RULE".equals(by)) {
                        message = String.format(activity.getString(R.string.is_pressed), name);
                    } else {
                        message = String.format(activity.getString(R.string.is_pressed_by_), name, by);
                    }
                    break;

                case "NOTCLOSEDSTATE":
                    msgId = R.string.garage_stil_open;
                    playSound = true;
                    break;

                case "DISPENSERERROR":
                    msgId = R.string.pill_dispenser_err;
                    break;

                case "TO_TAKE_PILL":
                    msgId = R.string.pill_taking_time_notice;
                    playSound = true;
                    break;

                case "PILL_TAKEN":
                    msgId = R.string.pill_has_been_taken_notice;
                    break;

                case "PILLBOX_SCHEDULE_UPDATE":
                    msgId = R.string.pillbox_schedule_update;
                    break;

                case "DONGLE433_FOUND":
                    msgId = R.string.dongle433_found;
                    break;

                case "DONGLE433_NOT_FOUND":
                    msgId = R.string.dongle433_not_found;
                    break;

                case "PILL_DISPENSER_NOTICE":
                    msgId = R.string.pill_dispenser_notice;
                    break;

                case "WATER_NORMAL": {
                    String date = DateUtils.formatMillisDateTime(notice.extra);
                    message = String.format(appContext.getString(R.string.event_notice_push_msg),
                            appContext.getResources().getString(R.string.water_leak_stopped), notice.lastName, notice.detail, date);
                    break;
                }
                case "LOCK":
                    // ALARMSTATE "1" means locked and anything else unlocked; a rule selects the
                    // strings without "by", and String.format ignores the surplus argument.
                    if (notice.firstName.equals("1")) {
                        // Locked

                        if ("HOME8_RULE".equals(notice.eventTime)) {
                            message = activity.getString(R.string.lockstate_notice_is_locked);
                        } else {
                            message = activity.getString(R.string.lockstate_notice_is_locked_by_);
                        }
                    } else {
                        // Unlocked
                        if ("HOME8_RULE".equals(notice.eventTime)) {
                            message = activity.getString(R.string.lockstate_notice_is_unlocked);
                        } else {
                            message = activity.getString(R.string.lockstate_notice_is_unlocked_by_);
                        }
                    }

                    // An empty BY is shown as the local action.
                    if (!notice.eventTime.isEmpty()) {
                        message = String.format(message, notice.lastName, notice.eventTime);
                    } else {
                        message = String.format(message, notice.lastName, activity.getString(R.string.local_action));
                    }
                    break;

                // A schedule or a rule gets the plain text, an empty BY the local text, and any
                // other BY the "by" text.
                case "SWITCH_ON":
                    if ("HOME8_SCHEDULE".equals(notice.eventTime)
                            || "HOME8_RULE".equals(notice.eventTime)) {
                        // turned on by a schedule or rule
                        message = String.format(activity.getString(R.string.switch_on), notice.lastName);
                    } else if (TextUtils.isEmpty(notice.eventTime)) {
                        // switched on by local action
                        message = String.format(activity.getString(R.string.switch_on_local), notice.lastName);
                    } else {
                        message = String.format(activity.getString(R.string.switch_on_by), notice.lastName, notice.eventTime);
                    }
                    break;

                case "SWITCH_OFF":
                    if ("HOME8_SCHEDULE".equals(notice.eventTime)
                            || "HOME8_RULE".equals(notice.eventTime)) {
                        // turned off by a schedule or rule
                        message = String.format(activity.getString(R.string.switch_off), notice.lastName);
                    } else if (TextUtils.isEmpty(notice.eventTime)) {
                        // switched off by local action
                        message = String.format(activity.getString(R.string.switch_off_local), notice.lastName);
                    } else {
                        message = String.format(activity.getString(R.string.switch_off_by), notice.lastName, notice.eventTime);
                    }
                    break;

                case "SOUND_DETECTED":
                    msgId = R.string.sound_detected_notice;
                    break;

                case "SMS_VOICECALL_LIMIT":
                    message = String.format(activity.getString(R.string.sms_voice_call_limit), notice.displayName);
                    break;

                case "ENABLE_SERVICE":
                    msgId = R.string.multi_location_service_subscribed;
                    break;

                case "DROPBOX_FULL":
                    msgId = R.string.dropbox_backup_error_log;
                    break;

                case "DIMMED":
                    message = String.format(activity.getString(R.string.dimmer_dimmed), notice.lastName, notice.eventTime); // dimmed
                    break;

                case "BRIGHT":
                    message = String.format(activity.getString(R.string.dimmer_brightening), notice.lastName, notice.eventTime); // brighted
                    break;

                case "CURTAIN_OPEN":
                    message = String.format(activity.getString(R.string.curtain_open), notice.lastName, notice.eventTime);
                    break;

                case "CURTAIN_CLOSE":
                    message = String.format(activity.getString(R.string.curtain_close), notice.lastName, notice.eventTime);
                    break;

                case "CURTAIN_STOP":
                    message = String.format(activity.getString(R.string.curtain_stop), notice.lastName, notice.eventTime);
                    break;

                case "REMOVE_LOCKSTATE":
                    msgId = R.string.lockstate_is_unlinked;
                    break;

                case "REMOVE_HONEYWELL":
                    msgId = R.string.honeywell_is_unlinked;
                    break;

                case "SMART_DETECTOR_OFFLINE":
                    message = String.format(activity.getString(R.string.care24_has_been_terminated_), notice.lastName, notice.detail);
                    break;

                // An empty BY is written back into the notice as the local-action text before
                // formatting; this case also plays a sound.
                case "DOORBELL":
                    String sensor = notice.lastName;
                    if (TextUtils.isEmpty(notice.eventTime)) {
                        notice.eventTime = activity.getString(R.string.local_action);
                    }
                    message = String.format(activity.getString(R.string.is_triggered_by_), sensor, notice.eventTime); // triggered by
                    playSound = true;
                    break;

                case "SUBSCRIBE_FULL_FUNCTION": {
                    message = String.format(Locale.getDefault(), activity.getString(R.string.message_care_package_no_premium_service), notice.detail, "");
                    titleId = R.string.service_plan;
                    break;
                }

                // Both plan cases post the push notice with the date, then show a subscribe dialog
                // without the date and return, skipping the shared dialog below.
                case "SUBSCRIBE_MULTI_LOC":
                case "SERVICE_CHANGED": {
                    if (valueName.equals("SUBSCRIBE_MULTI_LOC")) {
                        msgId = R.string.multi_location_service_terminated;
                    } else {
                        msgId = R.string.your_service_changed_please_subscribe_;
                    }
                    String date = DateUtils.formatMillisDateTime(notice.extra);

                    // The notice text gets the formatted STANDARD_TIME, while the dialog text
                    // below gets an empty string in that place.
                    DragonUiHelper.showPushNotice(appContext, String.format(activity.getString(msgId), notice.detail, date));

                    final int messageId = msgId;
                    // Subscribe opens the promotion dialog for this OPU; Later only closes.
                    String payload = String.format(activity.getString(messageId), notice.detail, "");
                    String opuId = notice.opuUid;
                    DragonUiHelper.createTwoButtonDialog(activity, R.string.service_plan, payload,
                            R.string.subscribe, R.string.later,
                            (dialog, which) -> {
                                dialog.dismiss();
                                DragonUiHelper.showPromoteDialog(activity, opuId, false);
                            },
                            (dialog, which) -> dialog.dismiss()).show();

                    return;
                }

                case "GEOFENCE_DETECTED_ENTRY": {
                    String date = DateUtils.formatMillisDateTime(notice.extra);
                    message = String.format(Locale.getDefault(), activity.getString(R.string.geofence_event_notice_push_msg),
                            appContext.getResources().getString(R.string.entry_detected), notice.geofenceName,
                            notice.lastName, notice.detail, date);
                    break;
                }

                case "GEOFENCE_DETECTED_EXIT": {
                    String date = DateUtils.formatMillisDateTime(notice.extra);
                    message = String.format(Locale.getDefault(), activity.getString(R.string.geofence_event_notice_push_msg),
                            appContext.getResources().getString(R.string.exit_detected), notice.geofenceName,
                            notice.lastName, notice.detail, date);
                    break;
                }

                case "UNCLOSED": {
                    String date = DateUtils.formatMillisDateTime(notice.extra);
                    message = String.format(Locale.getDefault(), activity.getString(R.string.notice_device_is_left_open),
                            notice.lastName, notice.detail, date);
                    break;
                }


                // Returns right after its own dialog: Calibration starts GPS calibration for the
                // sensor and shows a toast, Later cancels it; no push notice is posted.
                case "GPS_CALIBRATION": {
                    DragonUiHelper.createTwoButtonDialog(activity,
                            android.R.string.dialog_alert_title,
                            String.format(Locale.getDefault(), activity.getString(R.string.sensor_needs_calibrate_gps),
                                    notice.lastName),
                            R.string.calibration, R.string.later,
                            (dialog, which) -> {
                                DeviceCommandSender.getInstance().startGpsCalibration(notice.sensorUid);
                                Toast.makeText(activity, activity.getString(R.string.calibrating), Toast.LENGTH_LONG).show();
                            },
                            (dialog, which) -> DeviceCommandSender.getInstance().cancelGpsCalibration(notice.sensorUid)
                    ).show();
                    return;
                }

                case "TIME_TO_MEASURE_COMGO": {
                    message = String.format(activity.getString(R.string.time_to_use_bio_cardio_sensor_), notice.detail);
                    break;
                }

                case "MUTE_SIREN": {
                    message = String.format(activity.getString(R.string.siren_delay_is_changed_to_no_siren_), notice.detail);
                    break;
                }

                case "UNMUTE_SIREN": {
                    message = String.format(activity.getString(R.string.siren_delay_is_changed_to_immediate), notice.detail);
                    break;
                }

                // Roller and door messages depend on how SourceTypeResolver classifies BY; for
                // rollers, an unknown class shows nothing at all.
                case "OPEN_ROLLER": {
                    SourceTypeResolver.SourceType source = SourceTypeResolver.INSTANCE.resolve(notice.eventTime);
                    switch (source) {
                        case LOCAL_OR_OTHER:
                            message = String.format(activity.getString(R.string.roller_opened_by),
                                    notice.lastName, activity.getString(R.string.local_action));
                            break;

                        case MIVA_IFTTT:
                            message = String.format(activity.getString(R.string.roller_opened),
                                    notice.lastName);
                            break;

                        case USER:
                            message = String.format(activity.getString(R.string.roller_opened_by),
                                    notice.lastName, notice.eventTime);
                            break;

                        default:
                            return;
                    }
                    break;
                }

                case "CLOSE_ROLLER": {
                    SourceTypeResolver.SourceType source = SourceTypeResolver.INSTANCE.resolve(notice.eventTime);
                    switch (source) {
                        case LOCAL_OR_OTHER:
                            message = String.format(activity.getString(R.string.roller_closed_by),
                                    notice.lastName, activity.getString(R.string.local_action));
                            break;

                        case MIVA_IFTTT:
                            message = String.format(activity.getString(R.string.roller_closed),
                                    notice.lastName);
                            break;

                        case USER:
                            message = String.format(activity.getString(R.string.roller_closed_by),
                                    notice.lastName, notice.eventTime);
                            break;

                        default:
                            return;
                    }
                    break;
                }

                case "SKYMEWORK_TAKEOVER_BY_OPU": {
                    message = String.format(activity.getString(R.string.family_asyst_linked_by_other_opu), notice.detail);
                    break;
                }

                case "SKYMEWORK_TAKEOVER_BY_ACCOUNT": {
                    message = String.format(activity.getString(R.string.family_asyst_linked_by_other_account),
                            notice.detail);
                    break;
                }

                // Door cases use the "by" text only when BY is resolved as a user, and the plain
                // text for every other source.
                case "OPEN_DOOR_BY": {
                    SourceTypeResolver.SourceType source = SourceTypeResolver.INSTANCE.resolve(notice.eventTime);
                    if (source != SourceTypeResolver.SourceType.USER) {
                        message = String.format(activity.getString(R.string.door_opened),
                                notice.lastName);
                    } else {
                        message = String.format(activity.getString(R.string.door_opened_by),
                                notice.lastName, notice.eventTime);
                    }
                    break;
                }

                case "CLOSE_DOOR_BY": {
                    SourceTypeResolver.SourceType source = SourceTypeResolver.INSTANCE.resolve(notice.eventTime);
                    if (source != SourceTypeResolver.SourceType.USER) {
                        message = String.format(activity.getString(R.string.door_closed),
                                notice.lastName);
                    } else {
                        message = String.format(activity.getString(R.string.door_closed_by),
                                notice.lastName, notice.eventTime);
                    }
                    break;
                }

                case "STOP_DOOR_BY": {
                    SourceTypeResolver.SourceType source = SourceTypeResolver.INSTANCE.resolve(notice.eventTime);
                    if (source != SourceTypeResolver.SourceType.USER) {
                        message = String.format(activity.getString(R.string.door_stopped),
                                notice.lastName);
                    } else {
                        message = String.format(activity.getString(R.string.door_stopped_by),
                                notice.lastName, notice.eventTime);
                    }
                    break;
                }

                case "OPEN_DOOR_LOCAL": {
                    message = String.format(activity.getString(R.string.door_opened_by),
                            notice.lastName, activity.getString(R.string.local_action));
                    break;
                }

                case "CLOSE_DOOR_LOCAL": {
                    message = String.format(activity.getString(R.string.door_closed_by),
                            notice.lastName, activity.getString(R.string.local_action));
                    break;
                }

                case "TRIGGER_SCENE_BY": {
                    message = String.format(activity.getString(R.string.scene_triggered_by),
                            notice.lastName, notice.eventTime);
                    break;
                }

                case "TRIGGER_SCENE": {
                    message = String.format(activity.getString(R.string.scene_triggered),
                            notice.lastName);
                    break;
                }

                // Unknown values are only logged; nothing is shown.
                default:
                    Logger.log("Unknown identifier: %s", notice.valueName);
                    return;
            }
            // Example: PILL_TAKEN sets only msgId, so the text is filled with OPU_NAME and the
            // STANDARD_TIME formatted by DateUtils.
            if (message == null) {
                String date = DateUtils.formatMillisDateTime(notice.extra);
                message = String.format(activity.getString(msgId), notice.detail, date);
            }

            // The push notice is posted at once; the in-app dialog is created now but shown later
            // by showDialogAndNotify.
            DragonUiHelper.showPushNotice(appContext, message);
            final AlertDialog dialog = DragonUiHelper.createAlertDialog(activity, titleId,
                    message, R.string.ok, (dialog1, which) -> {
                        dialog1.dismiss();
                    });
            final String valueName0 = opuUid;
            boolean playSound2 = playSound;
            // When SENSOR_NAME equals the uid set by setSensorUid, the dialog waits
            // DragonUiHelper.delayMillis; otherwise it is posted with no delay.
            boolean sirenStart = (notice.lastName != null && notice.lastName.equals(sensorUid));
            // The OPU uid is passed as the sound name, together with the playSound flag chosen by
            // the case.
            handler.postDelayed(() -> showDialogAndNotify(valueName0, dialog, playSound2), sirenStart ? DragonUiHelper.delayMillis : 0L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Tracks one upgrade cycle: able-acks and notices store the count and status and ask for the
    // choice dialog; reports lead to the success or incomplete dialog. The suppressed flag stops
    // new prompts while a cycle is open.
    private class UpgradeController {
        /**
         * Set once the choice dialog logic has run; cleared by Later on the incomplete dialog and
         * by OK on the success dialog, after which new upgrade prompts are allowed again.
         */
        private boolean suppressed = false;
        private String upgradeNum;
        /**
         * "0" shows the three-button choice and "1" starts the upgrade at once; both are read in
         * showUpgradeChoice.
         */
        private String upgradeStatus = "0";

        /**
         * Ignored while suppressed; otherwise NUM and STATUS are saved and the choice is requested
         * with code 108.
         */
        private void onUpgradeAbleAck(Packet packet) {
            if (suppressed) {
                return;
            }
            upgradeNum = packet.lookupValue("NUM");
            upgradeStatus = packet.lookupValue("STATUS");

            Logger.log("on upgrade able ipd ack num = " + upgradeNum + ",status = " + upgradeStatus);
            handler.sendEmptyMessage(108);
        }

        /**
         * Updates only the expected count and keeps the earlier status, so the choice follows the
         * last able-ack's status.
         */
        private void onUpgradeNotice(Packet packet) {
            if (suppressed) {
                return;
            }
            upgradeNum = packet.lookupValue("NUM");
            handler.sendEmptyMessage(108);
        }

        /**
         * An upgrade started by another user shows the prompt; the current user's own processing
         * packet shows nothing.
         */
        private void onUpgradeProcessing(Packet packet) {
            String agentUid = packet.lookupValue("AGENT_UID");
            Logger.log("onUpgradeProcessing:: agentUid=" + agentUid + " type=" + packet.lookupValue("TYPE"));
            if (!OGApplication.getInstance().getSessionManager().isCurrentUser(agentUid))
                handler.sendEmptyMessage(119);
        }

        /**
         * Example: SUCCESS "3", FAILURE "0", OFFLINE "1" posts 110 (incomplete); FAILURE "0" and
         * OFFLINE "0" post 109 and log when SUCCESS differs from the saved NUM.
         */
        private void onUpgradeReport(Packet packet) {
            String succ = packet.lookupValue("SUCCESS");
            String failNum = packet.lookupValue("FAILURE");
            String offlineNum = packet.lookupValue("OFFLINE");
            Logger.log("--- onUpgradeReport succ=" + succ + " failNum=" + failNum + " offlineNum=" + offlineNum);
            // Both counts must parse as integers or the report is dropped by update's catch.
            if (Integer.parseInt(failNum) > 0 || Integer.parseInt(offlineNum) > 0)
                handler.sendEmptyMessage(110);
            else {
                handler.sendEmptyMessage(109);
                if (!succ.equals(upgradeNum)) {
                    Logger.log("Warning: expected success=" + upgradeNum + "actual success=" + succ);
                }
            }
        }

        private void showIncompleteUpgrade() {
            try {
                if (activity == null) {
                    return;
                }
                // list device names and versions
                ArrayList<String> nameArray = (ArrayList<String>) DeviceManager.getInstance().getIpdNames().clone();
                // The names list is cloned first, so sorting here does not reorder DeviceManager's
                // own list; names are sorted in natural order.
                Collections.sort(nameArray);
                String msg = activity.getString(R.string.upgrade_fllow_devices_incomplete);
                StringBuilder text = new StringBuilder();
                for (String name : nameArray) {
                    text.append(name).append("\n");
                }

                DragonUiHelper.createTwoButtonDialog(activity, R.string.upgrade_incomplete_title,
                        String.format(msg, text.toString()),
                        R.string.update, R.string.later,
                        (dialog, which) -> {
                            dialog.dismiss();
                            // Update requests the list with "1" and then tells the user the
                            // upgrade runs in the background.
                            DeviceCommandSender.getInstance().requestUpgradeIpdList("1");
                            if (activity != null) {
                                DragonUiHelper.createAlertDialog(activity, -1,
                                        activity.getString(R.string.upgrade_background),
                                        R.string.ok,
                                        (dialog1, which1) -> {
                                            dialog1.dismiss();
                                        })
                                        .show();
                            }
                        },
                        (dialog, which) -> {
                            dialog.dismiss();
                            // Only Later clears suppressed here, so the next upgrade notice can
                            // prompt again.
                            suppressed = false;
                        }
                ).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Shown when another user's upgrade is already in progress.
         */
        private void showUpgradePrompt() {
            try {
                String notice = activity.getString(R.string.notice);
                String message = activity.getString(R.string.upgrade_prompt_title);
                showAlert(notice, message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Asks whether the listed devices should be upgraded.
         */
        private void showUpgradeChoice() {

            // Sets suppressed after any status, including values other than "0" and "1" that show
            // nothing, so further able-acks and notices are ignored until the flag is cleared.
            try {
                if (activity == null) {
                    return;
                }
                // Names are sorted with VersionComparator here, while the incomplete dialog uses
                // natural order.
                if (upgradeStatus.equals("0")) {
                    ArrayList<String> nameArray = (ArrayList<String>) DeviceManager.getInstance().getIpdNames().clone();
                    Collections.sort(nameArray, new VersionComparator());
                    String msg = activity.getString(R.string.upgrade_fllow_devices);
                    StringBuilder text = new StringBuilder();
                    for (String name : nameArray) {
                        text.append(name).append("\n");
                    }
                    // The three buttons send "2" (do not remind), "0" (later) and "1" (now) to
                    // requestUpgradeIpdList; each also removes the map entry.
                    AlertDialog dialog = DragonUiHelper.createThreeButtonDialog(activity, R.string.upgrade_prompt_title,
                            String.format(msg, text.toString()), R.string.device_update_not_remind,
                            R.string.later, R.string.device_update_now,
                            (dialog13, which) -> {// No more reminder
                                dialogs.remove("IPD_UPGRADE_NOTICE");
                                dialog13.dismiss();
                                DeviceCommandSender.getInstance().requestUpgradeIpdList("2");
                            },
                            (dialog12, which) -> { // Update later
                                dialogs.remove("IPD_UPGRADE_NOTICE");
                                dialog12.dismiss();
                                DeviceCommandSender.getInstance().requestUpgradeIpdList("0");
                            },
                            (dialog1, which) -> {// Update now
                                dialogs.remove("IPD_UPGRADE_NOTICE");
                                dialog1.dismiss();
                                DeviceCommandSender.getInstance().requestUpgradeIpdList("1");
                                if (activity != null) {
                                    DragonUiHelper.createAlertDialog(activity, -1,
                                            activity.getString(R.string.upgrade_background),
                                            R.string.ok,
                                            (dialog11, which1) -> {
                                                dialog11.dismiss();
                                            })
                                            .show();
                                }
                            });
                    // Tracked under a fixed key so that release can dismiss it; a second call
                    // replaces the map entry.
                    dialogs.put("IPD_UPGRADE_NOTICE", dialog);
                    dialog.show();
                } else if (upgradeStatus.equals("1")) {
                    // Status "1" starts the upgrade without asking and only shows the background
                    // notice.
                    DeviceCommandSender.getInstance().requestUpgradeIpdList("1");
                    DragonUiHelper.createAlertDialog(activity, -1,
                            activity.getString(R.string.upgrade_background),
                            R.string.ok, (dialog, which) -> {
                                dialog.dismiss();
                            })
                            .show();
                }
                suppressed = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Not cancelable; OK clears suppressed so later upgrade notices are shown again.
         */
        private void showUpgradeSuccess() {
            try {
                if (activity == null) {
                    return;
                }
                AlertDialog dialog = DragonUiHelper.createAlertDialog(activity,
                        R.string.upgrade_success_title, R.string.upgrade_success_content, R.string.ok,
                        (dialog1, which) -> {
                            dialog1.dismiss();
                            suppressed = false;
                        });
                dialog.setCancelable(false);
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Untyped carrier between update and the handler; field meanings depend on the message code,
    // e.g. for PUSH_NOTICE detail holds OPU_NAME and eventTime holds BY, while for arm changes
    // detail holds the mode and eventTime the OPU uid.
    class NoticeData {
        public String valueName;
        public String opuUid;
        public String sensorUid;
        String detail;
        String extra;
        String firstName;
        String lastName;
        String eventTime;
        String displayName;
        String geofenceName;
    }
}
