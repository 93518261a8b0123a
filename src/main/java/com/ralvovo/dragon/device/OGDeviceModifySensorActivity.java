/*
 * Shows and edits the settings of one sensor, picked by the "tid", "duid" and "opuId" intent
 * extras. onCreate binds the views, looks up the SensorInfo in DeviceManager, shows the rows that
 * fit its type and asks for its wifi strength. It then observes DeviceManager, WifiApManager and
 * SensorDataManager, and also SensorMessageHandler once syncSensorState runs for tid "3". update()
 * sorts incoming packets by group name and posts every view change through runOnUiThread. onStart
 * syncs at once when logged in; otherwise it sets awaitingPolicy, so the first matching
 * SERVICE_POLICY packet does the sync later. Removal shows a progress dialog with a 30-second
 * timeout, which the REMOVE_DEVICE reply closes.
 */
package com.ralvovo.dragon.device;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.dragon.adapter.arm.SensorSettingsClickListener;
import com.ralvovo.dragon.arm.OGArmActivity;
import com.ralvovo.dragon.device.item.NestThermostatSensor;
import com.ralvovo.dragon.sensor.SensorRecord;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.utils.MathUtils;
import com.ralvovo.wwalarmdragon.R;

import app.control.AppSession;
import app.control.DeviceCommandSender;
import app.control.DeviceManager;
import app.control.SensorCommandSender;
import app.control.SensorDataManager;
import app.control.SensorMessageHandler;
import app.control.WifiApCommands;
import app.control.WifiApManager;

import app.proto.field.KeyValueItem;
import app.proto.packet.Packet;

import util.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Pattern;

/**
 * As a DeviceInfo it serves the current ids, name, line state and inactivity hours, and it is
 * handed twice to the SensorSettingsClickListener that handles every clickable row.
 */
public class OGDeviceModifySensorActivity extends BaseActivity implements Observer, CompoundButton.OnCheckedChangeListener, DeviceInfo {

    private ViewGroup wifiSignalLayout, deviceNameLayout, inactiveLayout, locatorIntervalLayout;
    private ViewGroup garageTileLayout, calibrationLayout, calibrationIntervalLayout, firmwareLayout, bcgInfoLayout;
    private ImageView wifiSignalImage;
    private View noWifiSignalLayout, lastUpdatedLogLayout;
    private TextView deviceNameText, inactiveHourText, reminderTimeText;
    private TextView locatorIntervalText, bsnFirmwareText, wlanFirmwareText;
    private TextView fileSystemText, bcgVersionText, runningModeText;
    private TextView calibrationParamsText, measurementDirectionText, calibrationText;
    private ToggleButton fallDetectToggle;
    private Button removeButton, restartButton;
    /**
     * lineState starts from the "LINESTATE" extra, and CONNECT_STATUS packets or setLineState can
     * replace it; deviceName stays null until onStart fills it.
     */
    private String deviceName, tid, opuId, duid, lineState;
    private SensorInfo device;
    /**
     * Read in onStart from DeviceManager.getSensorLevel; 0 shows as Away. getRecordingMode and
     * getPosition both return it.
     */
    private int inactiveHours;
    /**
     * True only after an onStart made while logged out, until a SERVICE_POLICY packet for this
     * opuId arrives.
     */
    private boolean awaitingPolicy;
    private ProgressDialog progressDialog;
    /**
     * At most one removal timeout runs, because startProgressTimeout cancels the old timer before
     * it starts a new one.
     */
    private CountDownTimer countDownTimer;

    /**
     * Lives as long as the activity, so the locator interval request goes out once per duid, even
     * though syncSensorState runs on every onStart.
     */
    private List<String> addedDuids = new ArrayList<>();

    /**
     * Can be called many times; it only dismisses a dialog that is showing.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * update() calls this off the UI thread, so the timer, the dialog and finish() are all handled
     * on the UI thread.
     */
    private void exitActivity() {
        runOnUiThread(() -> {
            cancelTimer();
            dismissProgressDialog();
            finish();
        });
    }

    /**
     * Does something only for tid "3". It registers with SensorMessageHandler before the null
     * check, so the observer is added even when no sensor was found. java.util.Observable skips
     * duplicate observers, so running again on each onStart adds nothing.
     */
    private void syncSensorState() {
        if (tid.equals("3")) {
            SensorMessageHandler.getInstance().addObserver(this);
            if (device == null) return;

            // The first matching type wins. Config sensors and fall detectors reply with
            // SENSOR_CONFIG, and bed sensors reply with SENSORDATAPARAM; update() handles both.
            if (device.isConfigSensor()) {
                DeviceCommandSender.getInstance().getSensorConfig(opuId, duid);
            } else if (device.isBedSensor()) {
                DeviceCommandSender.getInstance().getSensorDataParam(duid, opuId, null);
            } else if (device.isSmartFallDetector()) {
                DeviceCommandSender.getInstance().getSensorConfig(opuId, duid);
            } else if (device.isLocatorSensor(true)) {
                // Shows the interval code cached in the alarm state at once; a later LRG_INTERVAL
                // reply overwrites it.
                showLocatorInterval(device.getAlarmState());

                // request the locator interval once per sensor
                if (!addedDuids.contains(duid)) {
                    SensorCommandSender.getInstance().getLrgInterval(opuId, duid);
                    addedDuids.add(duid);
                }
            }

            // Hides the last-updated log row for these types. This can run from update(), so the
            // change is posted to the UI thread.
            if (device.isBedSensor() || device.isActuator() || device instanceof NestThermostatSensor || device.isCamera() || device.getTypeName().equals("Siren") || device.isGateway()) {
                runOnUiThread(() -> lastUpdatedLogLayout.setVisibility(View.GONE));
            }
        }
    }

    private void showCalibrationInterval() {
        calibrationIntervalLayout.setVisibility(View.VISIBLE);
        calibrationIntervalLayout.setEnabled(true);
    }

    /**
     * The row is always shown, but it is clickable, in the normal text colour, only while the
     * sensor's line state is active; otherwise it is disabled and greyed.
     */
    private void showCalibrationLayout() {
        calibrationLayout.setVisibility(View.VISIBLE);
        if (device.isLineStateActive()) {
            calibrationLayout.setEnabled(true);
            calibrationText.setTextColor(getResources().getColor(R.color.app_text));
        } else {
            calibrationLayout.setEnabled(false);
            calibrationText.setTextColor(getResources().getColor(R.color.light_gray));
        }
    }

    /**
     * The answer comes back as an AD_WIFI_INFO packet, which update() turns into a signal icon. A
     * missing sensor, or one without wifi, shows the no-signal row right away.
     */
    private void updateWifiStatus() {
        if (device != null && device.supportsWifi()) { // ask for the wifi signal strength
            WifiApCommands.getInstance().requestSensorWifi(opuId, duid);
        } else {
            noWifiSignalLayout.setVisibility(View.VISIBLE);
            wifiSignalLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs for 30,000 ms with 1,000 ms ticks that do nothing. On finish it only dismisses the
     * dialog and leaves the screen open.
     */
    private void startProgressTimeout() {
        cancelTimer();
        countDownTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onFinish() {
                dismissProgressDialog();
            }

            @Override
            public void onTick(long millisUntilFinished) {

            }
        }.start();
    }

    /**
     * Only the first matching branch runs. For example, a bed sensor that also reports
     * isNotRemovable takes the earlier branch and never shows its firmware rows. A null device
     * leaves only the name text set.
     */
    private void bindSensorViews() {
        deviceNameText.setText(deviceName);

        if (device == null)
            return;

        if (device.isInactivitySensor()) {
            inactiveLayout.setVisibility(View.VISIBLE);
        } else if (device.isLocatorSensor(true)) {
            locatorIntervalLayout.setVisibility(View.VISIBLE);
        } else if (device.isSmartFallDetector()) {
            findViewById(R.id.sensor_detail_switch_layout1).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.sensor_detail_switch_label1)).setText(R.string.fall_detection);
            ((TextView) findViewById(R.id.sensor_detail_switch_detail_msg1)).setText(R.string.function_fall_detection);
            fallDetectToggle.setOnClickListener(v -> {
                // 8224 sets the fall detection bit (0x2000) on top of 32
                String pvalue = String.valueOf(fallDetectToggle.isChecked() ? 8224 : 32);
                // Stores the code on the local SensorInfo before sending it. A later SENSOR_CONFIG
                // reply sets the toggle again from what the sensor reports.
                device.setEnableCode(pvalue);
                DeviceCommandSender.getInstance().setSensorConfig(opuId, duid, String.valueOf(pvalue));
                DragonUiHelper.showMessageDialog(this, -1, fallDetectToggle.isChecked() ? getString(R.string.fall_detect_turn_on) : getString(R.string.fall_detect_turn_off));
            });
        } else if (device.isGarageDoorTiltSensor()) {
            garageTileLayout.setVisibility(View.VISIBLE);
        } else if (device.isWifiTrioSensor()) {
            findViewById(R.id.turn_on_trio_sensors_layout).setVisibility(View.VISIBLE);
        } else if (device.isNotRemovable() || device.isSystemDevice()) {
            removeButton.setVisibility(View.GONE);
        } else if (device.isBedSensor()) {
            removeButton.setVisibility(View.GONE);
            restartButton.setVisibility(View.VISIBLE);
            firmwareLayout.setVisibility(View.VISIBLE);
            bcgInfoLayout.setVisibility(View.VISIBLE);
            showCalibrationLayout();
            // Fills the firmware rows from SensorDataManager's cache, with both flags forced true.
            // A null result shows "-" placeholders until a SENSORDATAPARAM reply arrives.
            showSensorInfo(true, true, SensorDataManager.getInstance().getFirmwareInfo(duid));
        } else if (device instanceof NestThermostatSensor) {
            findViewById(R.id.deviceViewArrow).setVisibility(View.GONE);
            // Without the arrow and the click listener, the name row can't open the rename flow
            // for this type.
            deviceNameLayout.setOnClickListener(null);
        } else if (device.supportsCalibration(true)) {
            showCalibrationLayout();
            showCalibrationInterval();
        }
    }

    /**
     * keyList and valueList are parallel arrays: the id matching keyList[i] shows valueList[i]. An
     * empty id or no match leaves the text as it is, and any exception, such as an index past
     * valueList, is printed and dropped.
     */
    private void showLocatorInterval(final String locatorIntervalId) {
        runOnUiThread(() -> {
            try {
                if (FileUtils.hasText(locatorIntervalId)) {
                    String[] keyList = getResources().getStringArray(R.array.locator_interval_key_list);
                    String[] valueList = getResources().getStringArray(R.array.locator_interval_display_list);
                    for (int i = 0; i < keyList.length; i++) {
                        if (locatorIntervalId.equals(keyList[i])) {
                            locatorIntervalText.setText(valueList[i]);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public int getRecordingMode() {
        return inactiveHours;
    }

    @Override
    public String getOpuId() {
        return opuId;
    }

    @Override
    public String getDeviceTypeId() {
        return tid;
    }

    @Override
    public void setLineState(String lineState) {
        this.lineState = lineState;
    }

    /**
     * Dismissing first and then showing again restarts the dialog cleanly. The timeout restarts
     * too, so each removal attempt gets a full 30 seconds.
     */
    public void showRemovingProgress() {
        runOnUiThread(() -> {
            dismissProgressDialog();
            progressDialog.show();
            startProgressTimeout();
        });
    }

    /**
     * Clearing the reference lets the next startProgressTimeout start from no timer.
     */
    public void cancelTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        countDownTimer = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 2 is handled: OK opens OGArmActivity with the CDASuccess extra set,
        // cancel closes this screen, and any other result is ignored.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, OGArmActivity.class);
            intent.putExtra("com.ralvovo.dragon.arm.OGArmActivity.CDASuccess", true);
            startActivity(intent);
        } else if (requestCode == 2 && resultCode == RESULT_CANCELED) {
            finish();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_device_sensor);
        SensorSettingsClickListener sensorSettingsClickListener = new SensorSettingsClickListener(this, this);

        ActionBar actionBar = findViewById(R.id.action_bar);
        FinishActivityListener listener = new FinishActivityListener(this);
        actionBar.setOnActionBarListener(listener);
        actionBar.setTitle(getString(R.string.edit_sensor));

        // Created once and reused for every removal. It can't be cancelled by the user, so only
        // the timeout, an ERROR or REMOVE_DEVICE packet, or leaving the screen closes it.
        progressDialog = new ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        progressDialog.setTitle("");
        progressDialog.setMessage(getString(R.string.removing));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);

        // Must run before bindSensorViews and updateWifiStatus, which use the bound views.
        bindViews(sensorSettingsClickListener);

        Intent data = getIntent();
        tid = data.getStringExtra("tid");
        duid = data.getStringExtra("duid");
        opuId = data.getStringExtra("opuId");
        lineState = data.getStringExtra("LINESTATE");

        // May be null when DeviceManager doesn't know the duid; the methods that follow check for
        // that.
        device = DeviceManager.getInstance().findSensor(duid);
        bindSensorViews();
        updateWifiStatus();

        // Removed in onDestroy, not in onStop, so these packets keep arriving while the screen is
        // stopped.
        DeviceManager.getInstance().addObserver(this);
        WifiApManager.getInstance().addObserver(this);
        SensorDataManager.getInstance().addObserver(this);
    }

    @Override
    protected void onDestroy() {
        cancelTimer();
        dismissProgressDialog();
        DeviceManager.getInstance().deleteObserver(this);
        WifiApManager.getInstance().deleteObserver(this);
        SensorDataManager.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    /**
     * Runs on every return to the screen. It rereads the level, the name and the pair state, so
     * changes made elsewhere show up here. For example, a level of 3 shows the available_hours
     * plural for 3.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (inactiveHourText != null) {
            inactiveHours = DeviceManager.getInstance().getSensorLevel(duid);
            if (inactiveHours == 0) {
                inactiveHourText.setText(getString(R.string.away));
            } else {
                inactiveHourText.setText(getResources().getQuantityString(R.plurals.available_hours, inactiveHours, inactiveHours));
            }
        }

        deviceName = DeviceManager.getInstance().getDisplayValue(tid, duid);

        // Stays empty when no sensor was found; getRepeatLabel turns the pair state into the
        // reminder text.
        String reportLevel = "";
        if (device != null) {
            reportLevel = device.getPairState();
        }

        deviceNameText.setText(deviceName);
        reminderTimeText.setText(DragonUiHelper.getRepeatLabel(this, reportLevel));

        if (AppSession.isLoggedIn()) {
            syncSensorState();
        } else {
            awaitingPolicy = true;
        }
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
            // Mirrors the tid "3" registration in syncSensorState. A RuntimeException here,
            // including a NullPointerException from a missing tid extra, is printed and not
            // rethrown.
            if (tid.equals("3")) {
                SensorMessageHandler.getInstance().deleteObserver(this);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public String getDeviceUid() {
        return duid;
    }

    /**
     * Every packet group is handled in its own branch, which returns. A non-Packet argument, or
     * any exception in a branch, is caught and printed. Unknown groups are ignored.
     */
    @Override
    public void update(Observable observable, Object o) {
        try {
            Packet packet = (Packet) o;
            String packageName = packet.getGroupName();
            if (packageName.equals("SERVICE_POLICY")) {
                String agentUid = packet.lookupValue("AGENT_UID");
                // Only the first policy packet for this opuId after a logged-out onStart counts.
                // The sensor and its name are looked up again before the sync so that the requests
                // use current data.
                if (opuId.equals(agentUid) && awaitingPolicy) {
                    awaitingPolicy = false;
                    device = DeviceManager.getInstance().findSensor(duid);
                    deviceName = DeviceManager.getInstance().getDisplayValue(tid, duid);
                    syncSensorState();

                    runOnUiThread(() -> deviceNameText.setText(deviceName));
                }

                return;
            } else if (packageName.equals("RENAME_DEVICE")) {
                String newName;
                // newName holds the packet's DUID and is only compared with this screen's duid;
                // the new name itself comes from NAME.
                newName = packet.lookupValue("DUID");
                if (newName.equals(duid)) {
                    deviceName = packet.lookupValue("NAME");
                    runOnUiThread(() -> deviceNameText.setText(deviceName));
                }
                return;
            } else if (packageName.equals("REMOVE_DEVICE")) {
                // A missing or non-numeric CODE leaves errorCode at 0, which falls through to
                // exitActivity. The dialog is dismissed here, but the timer keeps running until
                // exitActivity cancels it.
                int errorCode = 0;
                try {
                    int resultCode = Integer.parseInt(packet.lookupValue("CODE"));
                    errorCode = resultCode;
                } catch (Exception e) {
                }
                try {
                    dismissProgressDialog();
                    // The screen stays open. If none of the SENSOR_UID entries resolves to a known
                    // sensor, no dialog appears at all.
                    if (errorCode == 7601 || errorCode == 7602) { // other sensors depend on this one, list them in a dialog
                        try {
                            // collect the names of the dependent sensors
                            final ArrayList<String> removeNameList = new ArrayList<String>();
                            List<KeyValueItem> list = packet.getKeyValues().getItems();
                            for (KeyValueItem item : list) {
                                DeviceManager deviceMgr = DeviceManager.getInstance();
                                if ("SENSOR_UID".equals(item.getKey())) {
                                    SensorInfo sensor = deviceMgr.findSensor(item.getValue());
                                    if (sensor != null) {
                                        removeNameList.add(sensor.getDisplayName());
                                    }
                                }
                            }

                            if (!removeNameList.isEmpty()) {
                                showRemoveSensorsDialog(removeNameList, errorCode);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        exitActivity();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            } else if (packageName.equals("CONNECT_STATUS")) {
                String d_uid = packet.lookupValue("DUID");

                if (d_uid.equals(duid)) {
                    String linkState = packet.lookupValue("STATUS");
                    lineState = linkState;
                    // Writing the status back into the intent keeps the "LINESTATE" extra in step
                    // with the field, for code that reads getIntent() later.
                    getIntent().putExtra("LINESTATE", linkState);
                }
                return;
            } else if (packageName.equals("LRG_INTERVAL")) {
                String sensordUid = packet.lookupValue("SENSOR_UID");
                String interValIndex = packet.lookupValue("INTERVAL");
                if (sensordUid.equals(duid)) {
                    showLocatorInterval(interValIndex);
                }
                return;
            } else if (packageName.equals("ERROR")) {
                // Any ERROR packet stops the removal wait, even when it isn't about this sensor.
                cancelTimer();
                dismissProgressDialog();
                return;
            } else if (packageName.endsWith("AD_WIFI_INFO")) {
                // The packet is matched to the sensor by ADSN, not by duid, and only while the
                // line is active. The group name is tested with endsWith, so any group name ending
                // in AD_WIFI_INFO matches.
                String adsn = packet.lookupValue("ADSN");
                packet.lookupValue("SSID");
                String strength = packet.lookupValue("STRENGTH");
                String REGEX = "[0-9]+";
                Pattern pattern = Pattern.compile(REGEX);
                if (device != null && device.getAdsn().equals(adsn) && device.isLineStateActive()) {
                    // Only all-digit strengths pass. For example, "65" updates the icon, while
                    // "-65" or an empty value leaves it unchanged.
                    if (pattern.matcher(strength).matches()) {
                        updateWifiSignal(strength);
                    }
                }
                return;
            } else if (packageName.equals("SENSORDATAPARAM")) {
                handleSensorData(packet);
                return;
            } else if (packageName.equals("SENSOR_CONFIG")) {
                String sensordUid = packet.lookupValue("SENSOR_UID");
                String enableCode = packet.lookupValue("ENABLE_CODE");
                if (duid.equals(sensordUid) && enableCode != null) {
                    if (!enableCode.isEmpty()) {
                        // For example, "8224" & 0x2000 = 8192, so the toggle is checked, and "32"
                        // & 0x2000 = 0, so it is unchecked. A non-numeric code throws
                        // NumberFormatException, which the outer catch handles.
                        if (device.isSmartFallDetector()) {
                            // bit 0x2000 of the enable code is the fall detection flag
                            boolean isFallDetectChecked = (Integer.valueOf(enableCode) & 0x2000) != 0;
                            runOnUiThread(() -> fallDetectToggle.setChecked(isFallDetectChecked));
                        }
                    }
                }
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    @Override
    public int getMotionSensitivity() {
        return 0;
    }

    @Override
    public int getSoundSensitivity() {
        return 0;
    }

    /**
     * The inactive-period row to check: 0 is Away, n is n hours.
     */
    @Override
    public int getPosition() {
        return inactiveHours;
    }

    @Override
    public void onRemoveDevice() {
        showRemovingProgress();
    }

    @Override
    public String getLineState() {
        return lineState;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindViews(SensorSettingsClickListener sensorSettingsClickListener) {
        noWifiSignalLayout = findViewById(R.id.no_wifi_signal_layout);
        wifiSignalLayout = findViewById(R.id.wifiSignalLayout);
        wifiSignalImage = findViewById(R.id.wifiSignalImg);
        deviceNameText = findViewById(R.id.deviceName);

        deviceNameLayout = findViewById(R.id.deviceNameLayout);
        deviceNameLayout.setOnClickListener(sensorSettingsClickListener);

        inactiveLayout = findViewById(R.id.inactiveLayout);
        inactiveHourText = inactiveLayout.findViewById(R.id.inactive_hour);
        inactiveLayout.setOnClickListener(sensorSettingsClickListener);

        removeButton = findViewById(R.id.removeBtn);
        removeButton.setOnClickListener(sensorSettingsClickListener);

        restartButton = findViewById(R.id.restart_btn);
        restartButton.setOnClickListener(sensorSettingsClickListener);

        locatorIntervalLayout = findViewById(R.id.locator_update_interval_layout);
        locatorIntervalLayout.setOnClickListener(sensorSettingsClickListener);

        locatorIntervalText = findViewById(R.id.locator_update_interval_value);

        // Kept only as a local; bindSensorViews finds this layout again by its id.
        LinearLayout turnOnTrioSensorsLayout = findViewById(R.id.turn_on_trio_sensors_layout);
        turnOnTrioSensorsLayout.setOnClickListener(sensorSettingsClickListener);

        garageTileLayout = findViewById(R.id.layout_garage_tile);
        garageTileLayout.setOnClickListener(sensorSettingsClickListener);

        reminderTimeText = findViewById(R.id.reminder_time);

        lastUpdatedLogLayout = findViewById(R.id.layout_last_updated_log);
        lastUpdatedLogLayout.setOnClickListener(sensorSettingsClickListener);

        calibrationLayout = findViewById(R.id.layout_calibration);
        calibrationLayout.setOnClickListener(sensorSettingsClickListener);

        calibrationIntervalLayout = findViewById(R.id.layout_calibration_interval);
        calibrationIntervalLayout.setOnClickListener(sensorSettingsClickListener);

        calibrationText = findViewById(R.id.tv_calibration);

        firmwareLayout = findViewById(R.id.layout_firmware);
        bcgInfoLayout = findViewById(R.id.layout_bcg_infor);

        bsnFirmwareText = findViewById(R.id.bsn_firmware_ver);
        wlanFirmwareText = findViewById(R.id.wlan_firmware_ver);
        fileSystemText = findViewById(R.id.file_system_ver);
        bcgVersionText = findViewById(R.id.bcg_version);
        runningModeText = findViewById(R.id.running_mode);
        calibrationParamsText = findViewById(R.id.calibration_parameters);
        measurementDirectionText = findViewById(R.id.measurement_direction);

        fallDetectToggle = findViewById(R.id.sensor_detail_switch_toogle1);

        // Hides the keyboard on any touch of the parent layout. Returning false leaves the touch
        // unconsumed, so child views still get their events.
        findViewById(R.id.change_device_parent_layout).setOnTouchListener((v, event) -> {
            hideKeyboard(v);
            return false;
        });
    }

    /**
     * Joins the names with ", ", so ["Door", "Window"] becomes "Door, Window". The error code is
     * formatted into the remove_the_sensors_first_ prefix, and the list follows it in the message.
     */
    private void showRemoveSensorsDialog(ArrayList<String> removeNameList, int errorCode) {
        if (removeNameList == null || removeNameList.isEmpty())
            return;

        runOnUiThread(() -> {
            String removingSensors = "";
            for (int i = 0; i < removeNameList.size(); i++) {
                if (i == 0) {
                    removingSensors = removeNameList.get(i);
                } else {
                    removingSensors = String.format("%s, %s", removingSensors, removeNameList.get(i));
                }
            }
            String msgPrefix = String.format(getString(R.string.remove_the_sensors_first_), String.valueOf(errorCode));
            AlertDialog.Builder builder = new AlertDialog.Builder(OGDeviceModifySensorActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            builder.setTitle(android.R.string.dialog_alert_title).setMessage(msgPrefix + removingSensors).setPositiveButton(android.R.string.ok, (dialog, which) -> {
                if (dialog != null)
                    dialog.dismiss();
            }).show();
        });
    }

    /**
     * update() has already checked that strength is all digits. MathUtils.calculateSignalLevel
     * receives the icon count, and its result is used directly as the index into
     * WIFI_SIGNAL_ICONS.
     */
    private void updateWifiSignal(String strength) {
        runOnUiThread(() -> {
            noWifiSignalLayout.setVisibility(View.GONE);
            wifiSignalLayout.setVisibility(View.VISIBLE);
            //update wifi signal icon
            int signalStrength = Integer.valueOf(strength);
            int wifiLevel = MathUtils.calculateSignalLevel(signalStrength, WifiApManager.WIFI_SIGNAL_ICONS.length);
            Logger.debug(" updateWifiLayout()  signalStrength:" + signalStrength + " wifiLevel:" + wifiLevel);
            wifiSignalImage.setImageResource(WifiApManager.WIFI_SIGNAL_ICONS[wifiLevel]);
        });
    }

    /**
     * Values arrive as PARAMNAME/PARAMVALUE pairs, and each PARAMVALUE goes to the field named by
     * the latest PARAMNAME. For example, PARAMNAME "fw_ver" then PARAMVALUE "1.2" sets the BSN
     * firmware to "1.2" and sets hasFirmware. A PARAMVALUE before any name matches no case and is
     * dropped. Only "fw_ver" sets hasFirmware and only "mode" sets hasBcgInfo.
     */
    private void handleSensorData(Packet packet) {
        List<KeyValueItem> list = packet.getKeyValues().getItems();
        String paramName = "";
        boolean hasFirmware = false;
        boolean hasBcgInfo = false;
        SensorRecord sensorRecord = new SensorRecord();
        for (KeyValueItem item : list) {
            Logger.info(" SENSORDATAPARAM key:" + item.getKey() + " value:" + item.getValue());
            if (item.getKey().equals("PARAMNAME")) {
                paramName = item.getValue();
            } else if (item.getKey().equals("PARAMVALUE")) {
                switch (paramName) {
                    case "fw_ver":
                        sensorRecord.setBsnFirmwareVersion(item.getValue());
                        hasFirmware = true;
                        break;
                    case "fs_ver":
                        sensorRecord.setFileSystemVersion(item.getValue());
                        break;
                    case "wlan_ver":
                        sensorRecord.setWlanFirmwareVersion(item.getValue());
                        break;
                    case "version":
                        sensorRecord.setBcgVersion(item.getValue());
                        break;
                    case "dir":
                        sensorRecord.setMeasurementDirection(item.getValue());
                        break;
                    case "mode":
                        sensorRecord.setRunningMode(item.getValue());
                        hasBcgInfo = true;
                        break;
                    case "pars":
                        sensorRecord.setCalibrationParameters(item.getValue());
                        break;
                    default:
                        break;
                }
            }
        }
        showSensorInfo(hasFirmware, hasBcgInfo, sensorRecord);
    }

    /**
     * Each group of rows is written only when its flag is set and every field in it is non-null; a
     * partial group leaves the earlier text. The direction value is an index into
     * direction_value_list, so "1" shows the second entry. A null record shows "-" in all seven
     * rows.
     */
    private void showSensorInfo(boolean hasFirmware, boolean hasBcgInfo, SensorRecord sensorRecord) {
        runOnUiThread(() -> {
            if (sensorRecord != null) {
                if (hasFirmware && sensorRecord.getBsnFirmwareVersion() != null && sensorRecord.getFileSystemVersion() != null && sensorRecord.getWlanFirmwareVersion() != null) {
                    bsnFirmwareText.setText(String.format("%s:%s", getString(R.string.bsn_firmware_version), sensorRecord.getBsnFirmwareVersion()));
                    fileSystemText.setText(String.format("%s:%s", getString(R.string.file_system_version), sensorRecord.getFileSystemVersion()));
                    wlanFirmwareText.setText(String.format("%s:%s", getString(R.string.wlan_firmware_version), sensorRecord.getWlanFirmwareVersion()));
                }
                String[] direction_value_list = getResources().getStringArray(R.array.direction_value_list);
                if (hasBcgInfo && sensorRecord.getBcgVersion() != null && sensorRecord.getRunningMode() != null && sensorRecord.getCalibrationParameters() != null && sensorRecord.getMeasurementDirection() != null) {
                    bcgVersionText.setText(String.format("%s:%s", getString(R.string.bcg_version), sensorRecord.getBcgVersion()));
                    runningModeText.setText(String.format("%s:%s", getString(R.string.running_mode), sensorRecord.getRunningMode()));
                    calibrationParamsText.setText(String.format("%s:%s", getString(R.string.calibration_parameters), sensorRecord.getCalibrationParameters()));
                    measurementDirectionText.setText(String.format("%s:%s", getString(R.string.measurement_direction), direction_value_list[Integer.valueOf(sensorRecord.getMeasurementDirection())]));
                }
            } else {
                bsnFirmwareText.setText(String.format("%s:-", getString(R.string.bsn_firmware_version)));
                fileSystemText.setText(String.format("%s:-", getString(R.string.file_system_version)));
                wlanFirmwareText.setText(String.format("%s:-", getString(R.string.wlan_firmware_version)));
                bcgVersionText.setText(String.format("%s:-", getString(R.string.bcg_version)));
                runningModeText.setText(String.format("%s:-", getString(R.string.running_mode)));
                calibrationParamsText.setText(String.format("%s:-", getString(R.string.calibration_parameters)));
                measurementDirectionText.setText(String.format("%s:-", getString(R.string.measurement_direction)));
            }

        });
    }
}
