/*
 * Builds activation-related request packets (activation, OPU replacement, package info, device
 * activation, Z-Wave product lists, DSK keys), sends them through AppSession and MessageSender,
 * and passes incoming activation replies to Observable observers. One lazily created instance
 * keeps two pieces of state. The first is the last requested activation type, which later decides
 * whether some error dialogs are skipped. The second is the current DSK dialog, which is dismissed
 * before a new one is built. Incoming packets reach handle(), which filters them by group name: an
 * ACTIVATION_STATUS that counts as 200 is forwarded after a 1.5 second delay, and every other
 * non-empty group is forwarded at once. Send failures are caught and printed, not thrown.
 */
package app.control;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.cda.OGActivateActivity;
import com.ralvovo.dragon.innovateCda.InnovateCdaActivity;
import com.ralvovo.dragon.innovateCda.model.LockBrand;
import com.ralvovo.wwalarmdragon.R;

import app.listener.CommandHandler;
import app.proto.command.CommandType;
import app.proto.command.ServiceCategory;
import app.proto.packet.Packet;
import util.log.Logger;

import java.util.Observable;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class ActivationManager extends Observable implements CommandHandler {
    /**
     * Assigned by getInstance on its first call and reused after that.
     */
    private static ActivationManager instance = null;
    private SharedPreferences preferences;
    /**
     * Stays -1 until sendActivationRequest runs, and then holds the last type passed in, even a
     * type that sent nothing; shouldSkipErrorDialog reads it.
     */
    private int activationType = -1;
    /**
     * The DSK dialog built most recently, kept so that dismissDialog can close it before another
     * one replaces it.
     */
    private AlertDialog dialog = null;

    public static ActivationManager getInstance() {
        if (instance == null) {
            instance = new ActivationManager();
        }
        return instance;
    }

    /**
     * Checks the identifiers each type needs before sending. Type 0 needs sn or uid. Type 16 needs
     * both sn and opuUid. Any other type needs sn or uid, plus opuUid. For example, type 2 with sn
     * "A" and a null opuUid only logs "No SN/Uid / OPU Uid" and sends nothing.
     */
    public void activate(int type, String sn, String uid, String opuUid) {
        if (type == 0) {
            if (sn != null || uid != null) {
                logMessage("Activating(OPU):sn=" + sn + " uid=" + uid);
                requestActivation(type, sn, uid, opuUid);
            } else {
                logMessage("No SN/Uid");
            }
        } else if (type == 16) {
            if (sn != null && opuUid != null) {
                requestActivation(type, sn, uid, opuUid);
            } else {
                logMessage("No SN / OPU Uid");
            }
        } else {
            if ((sn != null || uid != null) && opuUid != null) {
                logMessage("Activating(IPCam/Sensor) sn=" + sn + " uid=" + uid);
                requestActivation(type, sn, uid, opuUid);
            } else {
                logMessage("No SN/Uid / OPU Uid");
            }
        }
    }

    @Override
    public void handle(Packet message) {
        try {
            String groupName = message.getGroupName();
            if (groupName == null || groupName.length() == 0) {
                return;
            }
            Logger.log("onGroupCommandReceived() %s -- %s", groupName, message.toString());
            switch (groupName) {
                case "ACTIVATION_STATUS":
                    // A CODE that is missing or not numeric makes parseInt throw
                    // NumberFormatException, so it is treated as 200 and still forwarded. A
                    // numeric code other than exactly "200" is dropped: "500" returns without
                    // notifying, and so does "0200", because the comparison is on the string.
                    String code200 = String.valueOf(200);
                    String code = message.getValue("CODE");
                    try {
                        Integer.parseInt(code);
                    } catch (NumberFormatException e) {
                        code = code200;
                    }
                    if (code.equals(code200)) {
                        // notify observers after a short delay
                        scheduleGroupCommand(message);
                    }
                    return;
                case "INCLUDE_ZWAVE_ACK":
                case "EXCLUDE_ZWAVE_ACK":
                    // The Z-Wave include and exclude acks release the lock dialog shown while the
                    // operation ran, then fall through and are forwarded like every other group.
                    DragonUiHelper.releaseLockDialog();
                case "REQUEST_ACTIVATION_ACK":
                case "ACTIVATION_ACK":
                case "REPLACE_OPU_ACK":
                case "ACTIVATE_DEVICE_ACK":
                case "PACKAGE_INFO":
                case "ZWAVE_PRODUCTS":
                default:
                    notifyGroupCommand(message);
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates a new Timer for each message, so the notification runs on that timer's thread 1500
     * ms later and observers are called off the caller's thread. The task then cancels its timer
     * so the thread can end.
     */
    private void scheduleGroupCommand(final Packet message) {
        final Timer timer = new Timer();
        timer.
                schedule(new TimerTask() {
                    @Override
                    public void run() {
                        notifyGroupCommand(message);
                        timer.cancel();
                    }
                }, 1500L);
    }

    private void logMessage(String message) {
        System.out.println(message);
    }

    public void notifyGroupCommand(Packet message) {
        // java.util.Observable only notifies observers after setChanged, so without this line
        // notifyObservers would do nothing.
        setChanged();
        notifyObservers(message);
    }

    /**
     * Passes a null name, so the packet gets no NAME key.
     */
    public void requestActivation(int type, String sn, String uid, String opuUid) {

        sendActivationRequest(type, sn, uid, opuUid, null);
    }

    public void requestPackageInfo(String opuUid) {
        try {
            Packet packet = AppSession.createConnection(1L, ServiceCategory.MANAGEMENT, CommandType.ACTIVATION);
            // A null packet is turned into an exception that the catch below prints, so nothing is
            // sent and the caller is not told.
            if( packet == null ) {
                throw new NullPointerException();
            }
            Logger.log("send GET_PACKAGE_INFO --> opuId: %s", opuUid);

            packet.setGroupName("GET_PACKAGE_INFO");
            packet.addKeyValue("OPU_UID", opuUid);
            MessageSender.getInstance().sendMessage(packet);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The type is recorded before anything else, so a type with no branch here (for example 5)
     * still changes activationType. Types 0 to 4 send REQUEST_ACTIVATION, type 16 sends
     * REPLACE_OPU, type 18 starts a Z-Wave exclusion, and any other type sends nothing.
     */
    public void sendActivationRequest(int type, String sn, String uid, String opuUid, String name) {
        Logger.log("----- CDA sendRequestActivation type=%d sn=%s uid=%s opuUid=%s name=%s", type, sn, uid, opuUid, name);
        activationType = type;
        try {
            if (type == 0
                    || type == 1
                    || type == 2
                    || type == 3
                    || type == 4) {
                Packet packet = AppSession.createConnection(1L, ServiceCategory.MANAGEMENT, CommandType.ACTIVATION);
                if (packet == null) {
                    throw new NullPointerException();
                }
                packet.setGroupName("REQUEST_ACTIVATION");
                packet.addKeyValue("TYPE", String.valueOf(type));
                if (sn != null) {
                    packet.addKeyValue("SN", sn);
                }
                if (uid != null) {
                    packet.addKeyValue("UID", uid);
                }
                if (name != null) {
                    packet.addKeyValue("NAME", name);
                }
                // Types 1 to 4 name their OPU through OPU_UID. Type 0 sends the device's default
                // time-zone ID in TIME_ZONE instead, such as "Europe/Berlin".
                if (type == 1
                        || type == 2
                        || type == 3
                        || type == 4) {
                    packet.addKeyValue("OPU_UID", opuUid);
                } else {
                    TimeZone tz = TimeZone.getDefault();
                    logMessage("timezone id=" + tz.getID());
                    packet.addKeyValue("TIME_ZONE", tz.getID());
                }
                MessageSender.getInstance().sendMessage(packet);
            } else if (type == 16) {
                // replace a new OPU of one old OPU
                Packet packet = AppSession.createConnection(1L, ServiceCategory.MANAGEMENT, CommandType.ACTIVATION);
                if (packet == null) {
                    throw new NullPointerException();
                }
                packet.setGroupName("REPLACE_OPU");
                // For a replacement, opuUid names the old OPU and sn and uid name the new one. The
                // log below uses sn even when only uid was given.
                packet.addKeyValue("OLD_OPU_UID", opuUid);
                if (sn != null) {
                    packet.addKeyValue("NEW_OPU_SN", sn);
                }
                if (uid != null) {
                    packet.addKeyValue("NEW_OPU_UID", uid);
                }
                MessageSender.getInstance().sendMessage(packet);
                logMessage("send replace opu old(" + opuUid + ") with new(" + sn + ")");
            } else if (type == 18) {
                DeviceCommandSender.getInstance().excludeZwave(opuUid);
                // Passes 60000 to the lock dialog. handle() releases it when an INCLUDE_ZWAVE_ACK
                // or EXCLUDE_ZWAVE_ACK arrives.
                DragonUiHelper.showLockDialog(60 * 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates the DSK input view and closes any previous dialog before building the new one. The
     * OK button sends the typed text through setDskKey, which ignores empty text. Both buttons
     * close the dialog and then show the lock dialog, so the user waits even after cancelling.
     */
    private AlertDialog createDskDialog(Context context, String opuUid) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View dskView = inflater.inflate(R.layout.zwave_dsk_input, null);
        EditText dskText = (EditText) dskView.findViewById(R.id.zwave_dsk_edit_text);
        dismissDialog();
        dialog = DragonUiHelper.createTwoButtonDialog(context, R.string.include_zwave_enter_dsk_title, null,
                android.R.string.ok, android.R.string.cancel,
                (dialog, which) -> {
                    String dskKey = dskText.getText().toString();
                    getInstance().setDskKey(opuUid, dskKey);
                    dialog.dismiss();
                    DragonUiHelper.showLockDialog(60 * 1000);
                }, (dialog, which) -> {
                    dialog.dismiss();
                    DragonUiHelper.showLockDialog(60 * 1000);
                });
        dialog.setView(dskView);
        // The dialog cannot be cancelled, so the back key or an outside touch cannot close it; the
        // user has to press a button.
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Returns true when the last activation type was 4 and the code is 6200 or 401. Otherwise it
     * depends only on the activity: true for OGActivateActivity or InnovateCdaActivity. For
     * example, type 4 with code 500 on any other activity gives false.
     */
    public boolean shouldSkipErrorDialog(Activity activity, int errorCode) {
        Logger.log("check skip error dialog: %s %d", activity.getComponentName(), errorCode);
        if (activationType == 4 && (errorCode == 6200
                || errorCode == 401)) {
            return true;
        }
        return activity instanceof OGActivateActivity || activity instanceof InnovateCdaActivity;
    }

    public void activateDevice(String sn) {
        try {
            // Sends an ACTIVATE_DEVICE packet carrying only the serial number.
            Packet packet = AppSession.createConnection(1L, ServiceCategory.MANAGEMENT, CommandType.ACTIVATION);
            if (packet == null) {
                throw new NullPointerException();
            }
            Logger.log("send ACTIVATE_DEVICE --> sn: %s", sn);

            packet.setGroupName("ACTIVATE_DEVICE");
            packet.addKeyValue("SN", sn);
            MessageSender.getInstance().sendMessage(packet);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the default SharedPreferences from the first context it is given. The flag reads false
     * until enable_new_cda has been stored.
     */
    public boolean isNewCdaEnabled(Context context) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return preferences.getBoolean("enable_new_cda", false);
    }

    public void requestZwaveProducts(LockBrand brand) {
        // A null brand falls back to HOME8, so a BRAND value is always sent.
        String brandStr = brand == null ? LockBrand.HOME8.name() : brand.name();
        try {
            Packet packet = AppSession.createConnection(1L, ServiceCategory.MANAGEMENT, CommandType.ACTIVATION);
            if (packet == null) {
                throw new NullPointerException();
            }
            Logger.log("send GET_ZWAVE_PRODUCTS --> %s", brandStr);

            packet.setGroupName("GET_ZWAVE_PRODUCTS");
            packet.addKeyValue("BRAND", brandStr);
            MessageSender.getInstance().sendMessage(packet);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDskKey(String opuId, String key) {
        try {
            // The packet is created before the empty check. When opuId or key is empty, it is
            // dropped without being sent.
            Packet packet = AppSession.createConnection(1L, ServiceCategory.MANAGEMENT, CommandType.ACTIVATION);
            if (packet == null) {
                throw new NullPointerException();
            }
            if (TextUtils.isEmpty(opuId) || TextUtils.isEmpty(key)) {
                Logger.log("CANNOT send SET_DSK_KEY --> opuId: %s key: %s, IGNORED.", opuId, key);
                return;
            }
            Logger.log("Send SET_DSK_KEY --> opuId: %s key: %s", opuId, key);

            packet.setGroupName("SET_DSK_KEY");
            packet.addKeyValue("OPU_UID", opuId);
            packet.addKeyValue("KEY", key);
            MessageSender.getInstance().sendMessage(packet);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the field only when the dialog is showing; a dialog that is no longer showing stays
     * referenced until the next one replaces it.
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }
    
    /**
     * Builds a new DSK dialog, which closes any previous one, and shows it for the given OPU.
     */
    @SuppressLint("InflateParams")
    public void showDskDialog(Context context, String opuId) {
        createDskDialog(context, opuId).show();
    }
}
