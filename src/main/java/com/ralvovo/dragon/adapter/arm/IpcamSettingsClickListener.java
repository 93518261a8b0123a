/*
 * Routes clicks on a camera's settings screen to the matching settings activity or confirmation
 * dialog, keyed by the clicked view's id. The open methods build an Intent from the shared
 * DeviceInfo and, where needed, from the IpcamInfo, opu Device or SensorInfo that DeviceManager
 * finds by uid, then start it on the stored Context. Restart and remove go through confirm dialogs
 * that call DeviceCommandSender, with getDeviceTypeName filling the message. onClick wraps the
 * dispatch in a catch that prints and drops any exception, so a failing handler leaves the screen
 * as it is.
 */
package com.ralvovo.dragon.adapter.arm;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.device.DeviceInfo;
import com.ralvovo.dragon.device.OGContinuousRecordingModifyActivity;
import com.ralvovo.dragon.device.OGDeviceSaveActivity;
import com.ralvovo.dragon.device.OGImpactSensitivityActivity;
import com.ralvovo.dragon.device.OGLocalStorageActivity;
import com.ralvovo.dragon.device.OGMotionSensitivityModifyActivity;
import com.ralvovo.dragon.device.OGOstSizeModifyActivity;
import com.ralvovo.dragon.device.OGResolutionModifyActivity;
import com.ralvovo.dragon.device.OGWifiApListActivity;
import com.ralvovo.dragon.device.SoundSensitivityActivity;
import com.ralvovo.model.Device;
import com.ralvovo.model.IpcamInfo;
import com.ralvovo.model.Item;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceCommandSender;
import app.control.DeviceManager;

import util.log.Logger;

public class IpcamSettingsClickListener implements View.OnClickListener {

    /**
     * Used both to start activities and to read strings for dialog messages.
     */
    private Context context;
    /**
     * Shared with the caller; openMotionSensitivity and openSoundSensitivity write its line state.
     */
    private DeviceInfo device;

    public IpcamSettingsClickListener(Context context, DeviceInfo device) {
        super();
        this.context = context;
        this.device = device;
    }

    @Override
    public void onClick(View v) {
        try {
            // View ids not listed here fall through the switch and do nothing.
            switch (v.getId()) {
                case R.id.deviceNameLayout:
                    openDeviceName();
                    break;
                case R.id.motion_sensitivity_layout:
                    openMotionSensitivity();
                    break;
                case R.id.sound_detect_layout:
                    openSoundSensitivity();
                    break;
                case R.id.wifi_network_layout:
                    // Sets the shared static Item.verbose flag before the list opens. It becomes
                    // true only when getLineState() equals "0", and it stays set for any later reader.
                    Item.verbose = "0".equals(device.getLineState());
                    openWifiApList();
                    break;
                case R.id.impact_sensitivity_layout:
                    openImpactSensitivity();
                    break;
                case R.id.ipcam_continuerecord_layout:
                    openContinuousRecording();
                    break;
                case R.id.local_storage_layout:
                    openLocalStorage();
                    break;
                case R.id.ost_size_layout:
                    openOstSize();
                    break;
                case R.id.resolution_layout:
                    // Resolution can only be changed while the camera is online.
                    if ("1".equals(device.getLineState())) {
                        openResolution();
                    } else {
                        showOfflinePrompt();
                    }
                    break;
                case R.id.restartBtn:
                    showRestartDialog();
                    break;
                case R.id.removeBtn:
                    showRemoveDialog();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void openImpactSensitivity() {
        try {

            // The camera record supplies line state and display order; if none is found the getter
            // throws, the catch below prints it and no screen opens.
            IpcamInfo ipcamInfo = DeviceManager.getInstance().findIpcamByUid(device.getDeviceUid());
            Intent intent = OGImpactSensitivityActivity.createIntent(context, device.getDeviceUid(), ipcamInfo.getLineState(), ipcamInfo.getDisplayOrder());
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens only when both the opu and the camera are known and the camera has a non-empty IP
     * address; otherwise it logs and returns. The opu is looked up by getOpuId() and the
     * camera by getDeviceUid().
     */
    private void openContinuousRecording() {
        Device opu = DeviceManager.getInstance().findOpuByUid(device.getOpuId());
        IpcamInfo ipcamInfo = DeviceManager.getInstance().findIpcamByUid(device.getDeviceUid());
        if (opu == null) {
            Logger.log("opu info is null.");
            return;
        } else if (ipcamInfo == null || ipcamInfo.getIpAddress() == null || ipcamInfo.getIpAddress().isEmpty()) {
            Logger.log("ipcam info is null.");
            return;
        }
        // The checks above only gate opening; the new screen receives just the camera uid.
        Intent intent = new Intent(context, OGContinuousRecordingModifyActivity.class);
        intent.putExtra("IPCAM_UID", device.getDeviceUid());
        context.startActivity(intent);
        return;
    }

    private void openLocalStorage() {
        IpcamInfo ipcam = DeviceManager.getInstance().findIpcamByUid(device.getDeviceUid());
        if (ipcam != null) {
            Intent intent = new Intent(context, OGLocalStorageActivity.class);
            intent.putExtra("agentid", ipcam.getIpcamId());
            intent.putExtra("LINESTATE", ipcam.getLineState());
            // TYPE 1 marks a camera source with agentid from getIpcamId(); the opu listener opens
            // the same screen with TYPE 0, the opu address and getInterval() as LINESTATE. Nothing
            // opens if the camera is unknown.
            intent.putExtra("TYPE", 1);
            context.startActivity(intent);
        }
    }

    private void openWifiApList() {
        Intent intent = new Intent(context, OGWifiApListActivity.class);
        // The camera is passed under AGENT_UID, not IPCAM_UID as in the other camera screens.
        intent.putExtra("AGENT_UID", device.getDeviceUid());
        context.startActivity(intent);
    }

    private void openOstSize() {

        IpcamInfo ipcam = DeviceManager.getInstance().findIpcamByUid(device.getDeviceUid());
        Intent intent = new Intent(context, OGOstSizeModifyActivity.class);
        intent.putExtra("IPCAM_UID", device.getDeviceUid());
        // The current OST size is handed over as the camera record's getStatusText().
        intent.putExtra("OST_SIZE", ipcam.getStatusText());
        context.startActivity(intent);
        return;
    }

    private void openResolution() {
        Intent intent = new Intent(context, OGResolutionModifyActivity.class);
        // Reached from onClick only after the line state equalled "1", so this extra is "1" on
        // that path.
        intent.putExtra("LINESTATE", device.getLineState());
        intent.putExtra("IPCAM_UID", device.getDeviceUid());
        context.startActivity(intent);
    }

    private void openDeviceName() {
        // Same three extras as openDeviceName in the opu and sensor listeners: display name, type
        // id and uid.
        Intent intent = new Intent(context, OGDeviceSaveActivity.class);
        intent.putExtra("display", device.getDeviceName());
        intent.putExtra("tid", device.getDeviceTypeId());
        intent.putExtra("duid", device.getDeviceUid());
        context.startActivity(intent);
    }

    private void openMotionSensitivity() {
        try {

            Intent intent = new Intent(context, OGMotionSensitivityModifyActivity.class);
            intent.putExtra("SensitivityValue", device.getMotionSensitivity());

            IpcamInfo ipcam = DeviceManager.getInstance().findIpcamByUid(device.getDeviceUid());

            if (ipcam != null) {
                // Overwrites the line state on the shared DeviceInfo with the camera's line
                // state. The change outlives this screen.
                device.setLineState(ipcam.getLineState());
                // A substring test on the camera's function list; only cameras reporting
                // motion_area get the area flag and the getSelectedIndex() value.
                if (ipcam.getFunction().contains("motion_area")) {
                    intent.putExtra("EXTRA_KEY_HAS_MOTION_AREA", true);
                    intent.putExtra("EXTRA_KEY_MOTION_AREA_VALUE", ipcam.getSelectedIndex());
                }
            }
            // The sensor record is looked up by the camera's own uid.
            SensorInfo sensor = DeviceManager.getInstance().findSensorByDeviceId(device.getDeviceUid());
            // Without a sensor record, neither the human-detect nor the PIR extras are added.
            if (sensor != null) {
                intent.putExtra("EXTRA_KEY_HUMAN_DETECT_BASE_ON_OPU", sensor.isType221());
                // PIR extras appear only when hasPrimaryFlag() is true, with PirValue taken from
                // hasEnableFlag().
                if (sensor.hasPrimaryFlag()) {
                    intent.putExtra("HasPir", true);
                    intent.putExtra("PirValue", sensor.hasEnableFlag());
                }
            }
            // Read after the overwrite above, so a found camera's line state is what the screen
            // gets; otherwise DeviceInfo's own value is sent.
            intent.putExtra("LINESTATE", device.getLineState());
            intent.putExtra("IPCAM_UID", device.getDeviceUid());
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * SensitivityValue comes from getSoundSensitivity() here, but from getMotionSensitivity() in
     * openMotionSensitivity.
     */
    private void openSoundSensitivity() {
        try {
            Intent intent = new Intent(context, SoundSensitivityActivity.class);
            intent.putExtra("SensitivityValue", device.getSoundSensitivity());

            IpcamInfo ipcam = DeviceManager.getInstance().findIpcamByUid(device.getDeviceUid());
            if (ipcam != null) {
                // As in openMotionSensitivity, a found camera's line state replaces DeviceInfo's
                // before it is sent as LINESTATE.
                device.setLineState(ipcam.getLineState());
            }

            intent.putExtra("LINESTATE", device.getLineState());
            intent.putExtra("IPCAM_UID", device.getDeviceUid());
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showRestartDialog() {
        String deviceType = getDeviceTypeName();
        String contentText = context.getString(R.string.restart_device_message);
        // The type name fills both placeholders; an unknown type id gives an empty name, as
        // getDeviceTypeName shows.
        contentText = String.format(contentText, deviceType, deviceType);
        DragonUiHelper.createConfirmDialog(context, -1, contentText, R.string.restart, R.string.cancel, (dialog, which) -> {
            // Sends the restart for this uid and type id, then closes the dialog; nothing is sent
            // unless this button is tapped.
            DeviceCommandSender.getInstance().restartDevice(device.getDeviceUid(), device.getDeviceTypeId());
            dialog.dismiss();
        }).show();
    }

    private void showRemoveDialog() {
        String deviceType = getDeviceTypeName();
        String contentText = context.getString(R.string.remove_device_message);
        contentText = String.format(contentText, deviceType);
        // The dialog is closed before the local and remote removal steps run.
        DragonUiHelper.createConfirmDialog(context, -1, contentText, R.string.remove, R.string.cancel, (dialog, which) -> {
            if (dialog != null) {
                dialog.dismiss();
            }
            // removeDevice reads the uid and id after reset(), so reset() must leave
            // getDeviceUid() and getDeviceTypeId() intact.
            device.onRemoveDevice();
            DeviceCommandSender.getInstance().removeDevice(device.getDeviceUid(), device.getDeviceTypeId());
        }).show();
    }

    private void showOfflinePrompt() {
        // A single OK button that only dismisses; no resolution screen opens.
        DragonUiHelper.createAlertDialog(context, -1, context.getString(R.string.Resolution_offline_prompt), R.string.ok, (dialog, which) -> dialog.dismiss()).show();
    }

    /**
     * Maps type id "1", "2" and "3" to the opu, ipcam and sensor strings and anything else to an
     * empty string; for example "2" yields the ipcam string used in both restart placeholders.
     */
    private String getDeviceTypeName() {
        String deviceType = "";
        switch (device.getDeviceTypeId()) {
            case "1":
                deviceType = context.getString(R.string.opu);
                break;
            case "2":
                deviceType = context.getString(R.string.ipcam);
                break;
            case "3":
                deviceType = context.getString(R.string.sensor);
                break;
            default:
                break;
        }

        return deviceType;
    }

}
