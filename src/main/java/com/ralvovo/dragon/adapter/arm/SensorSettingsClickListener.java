/*
 * Routes clicks on a sensor's settings screen to sensor settings activities, a GPS calibration
 * confirmation, or restart and remove dialogs, keyed by view id. Handlers pass the sensor uid and,
 * for most screens, its opu id from the shared DeviceInfo; calibration and removal also consult
 * the SensorInfo that DeviceManager.findSensor returns. Removal may put a notice dialog before
 * removeSensor sends the command. The dispatch sits in a catch that prints and drops exceptions.
 */
package com.ralvovo.dragon.adapter.arm;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.device.DeviceInfo;
import com.ralvovo.dragon.device.OGCalibrationActivity;
import com.ralvovo.dragon.device.OGCalibrationIntervalActivity;
import com.ralvovo.dragon.device.OGDeviceSaveActivity;
import com.ralvovo.dragon.device.OGInactivePeriodModifyActivity;
import com.ralvovo.dragon.device.OGLastUpdatedLogActivity;
import com.ralvovo.dragon.device.OGLocatorUpdateIntervalModifyActivity;
import com.ralvovo.dragon.device.OGReminderTimeSettingActivity;
import com.ralvovo.dragon.device.OGTurnOnTrioSensorsActivity;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceCommandSender;
import app.control.DeviceManager;

public class SensorSettingsClickListener implements View.OnClickListener {

    private Activity activity;
    /**
     * Shared DeviceInfo; getDeviceUid() serves as the sensor uid and getOpuId() as its opu in the
     * extras.
     */
    private DeviceInfo device;

    public SensorSettingsClickListener(Activity activity, DeviceInfo device) {
        super();
        this.activity = activity;
        this.device = device;
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.deviceNameLayout:
                    openDeviceName();
                    break;
                case R.id.inactiveLayout:
                    openInactivePeriod();
                    break;
                case R.id.restart_btn:
                    showRestartDialog();
                    break;
                case R.id.layout_calibration:
                    // Picks the calibration path: no sensor record or a bed sensor opens the
                    // calibration screen; otherwise a panic sensor (isPanicSensor(true)) gets the
                    // GPS confirm dialog, and any other sensor gets nothing.
                    SensorInfo sensorInfo = DeviceManager.getInstance().findSensor(device.getDeviceUid());
                    if (sensorInfo == null || sensorInfo.isBedSensor()) {
                        openCalibration();
                    } else {
                        if (sensorInfo.isPanicSensor(true)) {
                            showCalibrationDialog(device.getDeviceUid());
                        }
                    }
                    break;
                case R.id.layout_calibration_interval:
                    openCalibrationInterval();
                    break;
                case R.id.layout_garage_tile:
                    openReminderTimeSetting();
                    break;
                case R.id.locator_update_interval_layout:
                    openLocatorUpdateInterval();
                    break;
                case R.id.layout_last_updated_log:
                    openLastUpdatedLog();
                    break;
                case R.id.turn_on_trio_sensors_layout:
                    openTurnOnTrioSensors();
                    break;
                case R.id.removeBtn:
                    showRemoveDialog();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void openCalibration() {
        // Passes the sensor uid and opu id to the activity's own start helper.
        OGCalibrationActivity.start(activity, device.getDeviceUid(), device.getOpuId());
    }

    private void openInactivePeriod() {
        Intent intent = new Intent(activity, OGInactivePeriodModifyActivity.class);
        // Besides both uids, the screen gets DeviceInfo's position.
        intent.putExtra("Position", device.getPosition());
        intent.putExtra("SENSOR_UID", device.getDeviceUid());
        intent.putExtra("OPU_UID", device.getOpuId());
        activity.startActivity(intent);
    }

    private void openLastUpdatedLog() {
        try {
            // Launch errors are printed here rather than reaching onClick's catch.
            OGLastUpdatedLogActivity.Launcher.start(activity, device.getDeviceUid());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openLocatorUpdateInterval() {
        try {
            // Only the exact string "OFFLINE" blocks the screen with an alert that just dismisses;
            // any other line state opens it with the sensor and opu uids.
            if (device.getLineState().equals("OFFLINE")) {
                DragonUiHelper.createAlertDialog(activity, -1, R.string.sensor_offline, R.string.close, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            } else {
                Intent intent = new Intent(activity, OGLocatorUpdateIntervalModifyActivity.class);
                intent.putExtra("SENSOR_UID", device.getDeviceUid());
                intent.putExtra("OPU_UID", device.getOpuId());
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openReminderTimeSetting() {
        try {
            // Same offline gate as openLocatorUpdateInterval, leading to the reminder time screen.
            if (device.getLineState().equals("OFFLINE")) {
                DragonUiHelper.createAlertDialog(activity, -1, R.string.sensor_offline, R.string.close, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            } else {
                Intent intent = new Intent(activity, OGReminderTimeSettingActivity.class);
                intent.putExtra("SENSOR_UID", device.getDeviceUid());
                intent.putExtra("OPU_UID", device.getOpuId());
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openCalibrationInterval() {
        Intent intent = new Intent(activity, OGCalibrationIntervalActivity.class);
        intent.putExtra("OPU_UID", device.getOpuId());
        intent.putExtra("SENSOR_UID", device.getDeviceUid());
        activity.startActivity(intent);
    }

    private void openTurnOnTrioSensors() {
        Intent intent = new Intent(activity, OGTurnOnTrioSensorsActivity.class);
        intent.putExtra("OPU_UID", device.getOpuId());
        intent.putExtra("SENSOR_UID", device.getDeviceUid());
        activity.startActivity(intent);
    }

    private void openDeviceName() {
        Intent intent = new Intent(activity, OGDeviceSaveActivity.class);
        intent.putExtra("display", device.getDeviceName());
        intent.putExtra("tid", device.getDeviceTypeId());
        intent.putExtra("duid", device.getDeviceUid());
        activity.startActivity(intent);
    }

    private void showCalibrationDialog(final String deviceId) {
        // Uses the platform's alert title. Confirming sends startGpsCalibration for this uid and
        // shows a long toast; the command goes out only on the confirm button.
        DragonUiHelper.createConfirmDialog(activity, android.R.string.dialog_alert_title, R.string.are_you_sure_to_calibrate_gps, R.string.calibration, R.string.cancel, (dialog, which) -> {
            DeviceCommandSender.getInstance().startGpsCalibration(deviceId);
            Toast.makeText(activity, activity.getString(R.string.calibrating), Toast.LENGTH_LONG).show();
        }).show();
    }

    private void showRestartDialog() {
        String deviceType = getDeviceTypeName();
        String contentText = activity.getString(R.string.restart_device_message);
        contentText = String.format(contentText, deviceType, deviceType);
        // Same restart flow as the camera listener but with yes and no labels; the message names
        // the type from getDeviceTypeName.
        DragonUiHelper.createConfirmDialog(activity, -1, contentText, R.string.yes, R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                DeviceCommandSender.getInstance().restartDevice(device.getDeviceUid(), device.getDeviceTypeId());
                dialog.dismiss();
            }
        }).show();
    }

    private void showRemoveDialog() {
        String deviceType = getDeviceTypeName();
        String contentText = activity.getString(R.string.remove_device_message);
        contentText = String.format(contentText, deviceType);
        // Exceptions while building or showing the dialog are printed here.
        try {
            DragonUiHelper.createConfirmDialog(activity, -1, contentText, R.string.remove, R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Closes the confirm dialog before deciding whether a notice is needed.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    device.onRemoveDevice();
                    // Looked up after onRemoveDevice() has run, so the decision uses the sensor
                    // record as it stands at that point.
                    SensorInfo sensor = DeviceManager.getInstance().findSensor(device.getDeviceUid());
                    // Example: a sensor with a known type id and an active line state gets the
                    // Z-Wave hint first, and removeSensor runs only when OK is tapped; a missing
                    // record or any other case removes at once.
                    if (sensor != null && sensor.isKnownTypeId() && sensor.isLineStateActive()) {
                        DragonUiHelper.createAlertDialog(activity, R.string.notice, R.string.remove_zwave_sensor_simple_hint, R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                removeSensor();
                            }
                        }).show();
                    } else {
                        removeSensor();
                    }
                }
            }).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The one place that sends the remove command, reached from both branches of the remove
     * dialog.
     */
    private void removeSensor() {
        DeviceCommandSender.getInstance().removeDevice(device.getDeviceUid(), device.getDeviceTypeId());
    }

    private String getDeviceTypeName() {
        // Same id mapping as in the camera listener: "1" opu, "2" ipcam, "3" sensor, anything else
        // an empty name in the message.
        String deviceType = "";
        switch (device.getDeviceTypeId()) {
            case "1":
                deviceType = activity.getString(R.string.opu);
                break;
            case "2":
                deviceType = activity.getString(R.string.ipcam);
                break;
            case "3":
                deviceType = activity.getString(R.string.sensor);
                break;
            default:
                break;
        }
        return deviceType;
    }

}
