/*
 * Lets the user switch a garage door opener's siren on or off from a single-choice list, where row
 * 1 means pair state "1" and row 0 means anything else. While the screen is started, sirenObserver
 * watches DeviceManager. A SERVICE_POLICY packet after a start without login refetches the sensor
 * and requests its alert setting. A SENSOR_ALERT_SETTING packet re-checks the row from the
 * sensor's pair state on the UI thread. Tapping a row stores the new state locally, sends it to
 * the device and shows the lock dialog.
 */
package com.ralvovo.dragon.automation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.dragon.ui.SingleChoiceListFragment;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.wwalarmdragon.R;

import app.proto.packet.Packet;
import app.control.AppSession;
import app.control.DeviceCommandSender;
import app.control.DeviceManager;

import util.log.Logger;

import java.util.Observer;

public class GarageOpenerSirenSettingActivity extends SingleChoiceListFragment {
    private SensorInfo sensor;
    /**
     * Row 1 when the pair state is "1"; row 0 for any other value, including null.
     */
    private Runnable selectionUpdater = new Runnable() {
        @Override
        public void run() {
            int index = 0;
            if ("1".equals(GarageOpenerSirenSettingActivity.this.sensor.getPairState())) {
                index = 1;
            }
            GarageOpenerSirenSettingActivity.this.getListView().setItemChecked(index, true);
        }
    };
    private Observer sirenObserver = (observable, data) -> {
        Packet p = (Packet) data;
        Logger.debug(p.toString());
        String key = p.getGroupName();
        switch (key) {
            case "SERVICE_POLICY":
                // onStart sets isResumed when the session was not logged in; clearing it here
                // sends the deferred request only once.
                if (isResumed) {
                    isResumed = false;
                    sensor = DeviceManager.getInstance().findSensor(sensor.getSensorId());
                    sendSirenSetting();
                    return;
                }
                return;
            case "SENSOR_ALERT_SETTING":
                scheduleSelectionRefresh();
            default:
                break;
        }
    };

    private void sendSirenSetting() {
        DeviceCommandSender.getInstance().getSensorAlertSetting(sensor.getExtraInfo(), sensor.getSensorId());
    }

    private void scheduleSelectionRefresh() {
        runOnUiThread(selectionUpdater);
    }

    @Override
    public void onBackRequested() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar ab = getActionBarView();
        ab.setTitle(getString(R.string.tone_siren));
        String[] several_mode_list = getResources().getStringArray(R.array.garage_door_opener_siren_setting_list);
        ListAdapter mSeveralModeAdapter = new ArrayAdapter(this, R.layout.simple_list_item_single_choice, android.R.id.text1, several_mode_list);
        getListView().setAdapter(mSeveralModeAdapter);
        ab.setOnActionBarListener(new FinishActivityListener(this));
        Intent intent = getIntent();
        String sensorId = intent.getStringExtra("SENSOR_UID");
        this.sensor = DeviceManager.getInstance().findSensor(sensorId);
        // For an unknown sensor the screen closes before the explanation text is set.
        if (this.sensor == null) {
            Logger.debug("Failed to obtain sensor info");
            finish();
            return;
        }
        getExplanationText().setText(getString(R.string.garage_opener_siren_settings_explain));
    }

    @Override
    public void onItemClick(AdapterView<?> list, View v, int position, long row) {
        super.onItemClick(list, v, position, row);
        // The local state is updated first, so a later selection refresh from this sensor object
        // matches the tap.
        this.sensor.setPairState(position == 1 ? "1" : "0");
        DeviceCommandSender.getInstance().setSensorSirenOn(this.sensor.getSensorId(), position == 1);
        DragonUiHelper.showLockDialog(300);
    }

    @Override
    protected void onStart() {
        super.onStart();
        DeviceManager.getInstance().addObserver(this.sirenObserver);
        // Without login, the request waits for the SERVICE_POLICY packet handled in sirenObserver.
        if (AppSession.isLoggedIn()) {
            sendSirenSetting();
        } else {
            this.isResumed = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        DeviceManager.getInstance().deleteObserver(this.sirenObserver);
    }
}
