/*
 * Shows one smart plug's schedule and rule state and, for non-legacy plug types, its electrical
 * readings. onCreate reads the agent and sensor uids from the intent and finishes the screen if
 * the devices cannot be found. onStart registers with both managers and shows a progress dialog.
 * When logged in, it also runs a background load that sends query commands, copies cached values
 * into the string fields and posts a redraw. Replies that arrive through update overwrite those
 * fields and redraw again, and the dialog closes once two replies are counted. Taps open the
 * schedule, rule or energy log screens for the same uids.
 */
package com.ralvovo.dragon.automation;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.model.Device;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.model.SmartPlugInfo;
import com.ralvovo.model.SmartPlugRule;
import com.ralvovo.model.SmartPlugSchedule;
import com.ralvovo.wwalarmdragon.R;

import app.control.AppSession;
import app.control.DeviceCommandSender;
import app.control.DeviceManager;
import app.control.SensorDataManager;
import util.log.Logger;
import app.proto.field.KeyValueItem;
import app.proto.packet.Packet;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 智能插座界面
 **/
public class SmartPlugActivity extends BaseActivity implements Observer {
    /**
     * Empty until onCreate reads them from the intent; every command and lookup in this class uses
     * these two uids.
     */
    private String opuUid = "";
    private String sensorUid = "";
    /**
     * "1" means enabled and any other non-empty value means disabled, while "" means unknown and
     * leaves the status text blank.
     */
    private String scheduleEnabled = "";
    private String ruleEnabled = "";
    /**
     * Readings shown with their units; each stays "--" until a cached meter value or a
     * SENSORDATAPARAM reply replaces it.
     */
    private String volts = "--";
    private String current = "--";
    private String frequency = "--";
    private String power = "--";
    private String powerFactor = "--";
    private String energy = "--";
    private String sensorTypeId = "";

    private TextView scheduleStatusText, ruleStatusText;
    private TextView voltsText, currentText, frequencyText, powerText, powerFactorText, energyText;
    private View statusLayout;

    // Responses received since onStart; the progress dialog is dismissed after the second one.
    private int loadCount = 0;

    /**
     * A single worker thread runs overlapping startLoad calls one after another rather than at the
     * same time.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Pauses 200 ms before sending. An interrupt only cuts the pause short, and the
                // load still runs.
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }

            DeviceCommandSender.getInstance().getCtrlSchedule(opuUid, sensorUid);
            DeviceCommandSender.getInstance().getCtrlLinkage(sensorUid);

            // Readings are queried only for non-legacy types, matching updateStatusViews, which
            // shows the reading layout only for them.
            if (!sensor.isLegacyTypeId()) {
                DeviceCommandSender.getInstance().querySensorDataParam(opuUid, sensorUid);
                DeviceCommandSender.getInstance().getEnergyLog(sensorUid);
            }

            // The fields are filled from whatever the manager holds at this moment; replies
            // handled in update overwrite them later.
            final SmartPlugSchedule smartSchedule = SensorDataManager.getInstance().getSchedule(sensorUid);
            final SmartPlugRule smartRule = SensorDataManager.getInstance().getLinkage(sensorUid);
            final SmartPlugInfo smartPlug = SensorDataManager.getInstance().getEnergyMeter(sensorUid);

            // Fill in data
            if (smartSchedule != null) {
                scheduleEnabled = smartSchedule.getStatus();
            }

            if (smartRule != null) {
                ruleEnabled = smartRule.getStatus();
            }

            // A null meter leaves the "--" defaults, or earlier values, in place.
            if (smartPlug != null) {
                volts = smartPlug.getStatusText();
                current = smartPlug.getLastSeen();
                frequency = smartPlug.getPowerState();
                power = smartPlug.getStartDelay();
                powerFactor = smartPlug.getMode();
                energy = smartPlug.getVersion();
            }

            // The title and views are changed on the UI thread, since this runnable runs on the
            // executor's thread.
            runOnUiThread(() -> {
                updateTitle();
                updateStatusViews();
            });
        }
    };

    private Device opuDevice;
    private SensorInfo sensor;
    private ProgressDialog progressDialog;
    private ActionBar actionBar;

    /**
     * Starting from 0, the first reply makes the count 1. The second makes it 2 and dismisses the
     * dialog, and later replies find the dialog already hidden.
     */
    private void countReply() {
        loadCount++;
        if (loadCount >= 2 && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void startLoad() {
        executor.execute(loadRunnable);
    }

    private void updateTitle() {
        if (sensor != null && sensor.getDisplayName() != null) {
            actionBar.setTitle(sensor.getDisplayName());
        }
    }

    private void updateStatusViews() {
        // new Handler() binds to the calling thread's looper. Every caller reaches this through
        // runOnUiThread, so the work runs on the main thread.
        new Handler().post(() -> {
            // For example, "" gives an empty text, "1" gives the enabled string, and "0" or any
            // other value gives the disabled string.
            String scheduleStatus = scheduleEnabled.equals("") ? "" : scheduleEnabled.equals("1") ? getString(R.string.enabled) : getString(R.string.disabled);
            String ruleStatus = ruleEnabled.equals("") ? "" : ruleEnabled.equals("1") ? getString(R.string.enabled) : getString(R.string.disabled);
            scheduleStatusText.setText(scheduleStatus);
            ruleStatusText.setText(ruleStatus);

            if (sensor != null && !sensor.isLegacyTypeId()) {
                statusLayout.setVisibility(View.VISIBLE);

                voltsText.setText(String.format("%s %s", volts, getResources().getString(R.string.smart_plug_volts_unit)));
                currentText.setText(String.format("%s %s", current, getResources().getString(R.string.smart_plug_current_unit)));
                frequencyText.setText(String.format("%s %s", frequency, getResources().getString(R.string.smart_plug_frequency_unit)));
                powerText.setText(String.format("%s %s", power, getResources().getString(R.string.smart_plug_power_unit)));
                // The power factor is shown without a unit.
                powerFactorText.setText(powerFactor);
                energyText.setText(String.format("%s %s", energy, getResources().getString(R.string.smart_plug_energy_unit)));
            } else {
                statusLayout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smart_plug_page);

        actionBar = findViewById(R.id.action_bar);

        statusLayout = findViewById(R.id.smartplugStatusLayout);
        // Hidden until updateStatusViews confirms a non-legacy sensor.
        statusLayout.setVisibility(View.GONE);

        scheduleStatusText = (TextView) findViewById(R.id.smartplugscheduleEnabledText);
        ruleStatusText = (TextView) findViewById(R.id.smartplugruleEnabledText);

        voltsText = (TextView) findViewById(R.id.smartplugvoltsTextView);
        currentText = (TextView) findViewById(R.id.smartplugcurrentTextView);
        frequencyText = (TextView) findViewById(R.id.smartplugfrequencyTextView);
        powerText = (TextView) findViewById(R.id.smartplugpowerTextView);
        powerFactorText = (TextView) findViewById(R.id.smartplugpowerfactorTextView);
        energyText = (TextView) findViewById(R.id.smartplugenergyTextView);

        actionBar.setOnActionBarListener(itemIndex -> {
            // Index -1 closes the screen; other indexes are ignored.
            if (itemIndex == -1) {
                finish();
            }
        });

        // progress dialog
        progressDialog = new ProgressDialog(this, 5);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        // Cancelling the wait dialog closes the screen.
        progressDialog.setOnCancelListener(dialog -> finish());

        Intent intent = getIntent();
        opuUid = intent.getStringExtra("OPU_UID");
        sensorUid = intent.getStringExtra("SENSOR_UID");

        // A missing or empty uid in the intent ends the screen.
        if (opuUid == null || sensorUid == null || opuUid.isEmpty() || sensorUid.isEmpty()) {
            Logger.info("opu: %s, sensor: %s. intent data insufficient, finished.", opuUid, sensorUid);
            finish();
        }

        opuDevice = DeviceManager.getInstance().findOpuByUid(opuUid);
        sensor = DeviceManager.getInstance().findSensor(sensorUid);

        // The return stops setup here, so sensorTypeId and the note request are skipped for
        // devices that cannot be found.
        if (opuDevice == null || sensor == null) {
            Logger.info("opu: %s, sensor: %s. intent data error, finished.", opuDevice, sensor);
            finish();
            return;
        }

        sensorTypeId = sensor.getTypeId();
        String note = opuDevice.getNote();
        // An empty note on the agent triggers a request for it. The note is later passed to the
        // energy log screen as show_days.
        if (note == null || note.isEmpty()) {
            DeviceCommandSender.getInstance().getSaveDays(opuUid);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        SensorDataManager.getInstance().addObserver(this);
        DeviceManager.getInstance().addObserver(this);

        // The dialog is not shown if onCreate has already called finish.
        if (!isFinishing() && !progressDialog.isShowing()) {
            progressDialog.show();
        }
        if (AppSession.isLoggedIn()) {
            startLoad();
        } else {
            // When logged out, the load waits until update receives SERVICE_POLICY.
            isResumed = true;
        }
        // The count restarts on each onStart, so the dialog shown above needs two new replies
        // before it closes.
        loadCount = 0;
    }

    @Override
    public void onStop() {
        super.onStop();
        SensorDataManager.getInstance().deleteObserver(this);
        DeviceManager.getInstance().deleteObserver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the worker thread from taking new loads; a load that is already queued still runs.
        executor.shutdown();
    }

    public void onTouchClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.smartplugscheduleView:
                // The cached schedule is passed as it is and may be null if none has been
                // received.
                final SmartPlugSchedule scheduleInfo = SensorDataManager.getInstance().getSchedule(sensorUid);
                intent = new Intent(this, SmartPlugScheduleSettingActivity.class);
                intent.putExtra("EXTRA_OPU_UID_KEY", opuUid);
                intent.putExtra("EXTRA_SENSOR_UID_KEY", sensorUid);
                intent.putExtra("EXTRA_SCHEDULE_INFO_KEY", scheduleInfo);
                intent.putExtra("EXTRA_SENSOR_TYPE_ID", sensorTypeId);
                startActivity(intent);
                break;

            case R.id.smartplugruleView: {
                intent = new Intent(this, SmartPlugRuleSettingActivity.class);
                intent.putExtra("SENSOR_UID", sensorUid);
                intent.putExtra("TYPE_ID", sensorTypeId);
                startActivity(intent);
                break;
            }

            case R.id.smartplugenergyView:
                intent = new Intent(this, EnergyLogActivity.class);
                intent.putExtra("sensor_name", sensor.getDisplayName());
                intent.putExtra("sensor_id", sensorUid);
                intent.putExtra("show_days", opuDevice.getNote());
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        try {
            Packet packet = (Packet) data;
            String gn = packet.getGroupName();
            // Three reply groups count toward closing the dialog. SERVICE_POLICY starts the load
            // that onStart deferred, and any other group is ignored.
            switch (gn) {
                case "CTRL_SCHEDULE":
                    countReply();
                    handleScheduleUpdate(packet);
                    break;
                case "CTRL_LINKAGE":
                    countReply();
                    handleRuleUpdate(packet);
                    break;
                case "SENSORDATAPARAM":
                    countReply();
                    handleParamUpdate(packet);
                    break;

                case "SERVICE_POLICY":
                    isResumed = false;
                    startLoad();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleRuleUpdate(Packet packet) {
        // Packets for other sensors are ignored. They are still counted by countReply
        // before this check.
        if (!packet.lookupValue("SENSOR_UID").equals(this.sensorUid)) {
            return;
        }
        final String value = packet.lookupValue("ENABLE");
        ruleEnabled = value;
        runOnUiThread(this::updateStatusViews);
    }

    private void handleScheduleUpdate(Packet packet) {
        // Uses the same sensor filter as handleRuleUpdate.
        if (!packet.lookupValue("SENSOR_UID").equals(this.sensorUid)) {
            return;
        }
        final String value = packet.lookupValue("ENABLE");
        scheduleEnabled = value;
        runOnUiThread(this::updateStatusViews);
    }

    private void handleParamUpdate(Packet packet) {
        // Reads the items as pairs, where a PARAMNAME item sets the key used by the next
        // PARAMVALUE item. For example, PARAMNAME=volts followed by PARAMVALUE=230 sets volts to
        // "230". Values for unknown names are logged and dropped.
        List<KeyValueItem> items = packet.getKeyValues().getItems();
        String key = "";
        String value = "";
        for (KeyValueItem item : items) {
            String tempKey = item.getKey();
            String tempValue = item.getValue();
            if (tempKey.equals("PARAMNAME")) {
                key = tempValue;
            } else if (tempKey.equals("PARAMVALUE")) {
                value = tempValue;
                Logger.debug(" key/value:" + key + "/" + value);
                if (key.equals("volts")) {
                    volts = value;
                }
                if (key.equals("current")) {
                    current = value;
                }
                if (key.equals("freq")) {
                    frequency = value;
                }
                if (key.equals("power")) {
                    power = value;
                }
                if (key.equals("power_factor")) {
                    powerFactor = value;
                }
                if (key.equals("energy")) {
                    energy = value;
                }

            }
        }
        // The views are redrawn once, after all the pairs have been applied.
        runOnUiThread(this::updateStatusViews);
    }
}
