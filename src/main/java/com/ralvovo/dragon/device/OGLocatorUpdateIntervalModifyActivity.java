/*
 * Lets the user choose how often a locator sensor reports, using two parallel string arrays.
 * locator_interval_key_list holds the values that are sent and stored, and
 * locator_interval_display_list holds the labels shown at the same indexes. The current choice is
 * found by matching the sensor's stored alarm state against the keys. A new choice is sent to the
 * device and mirrored in the local sensor and the push handler.
 */
package com.ralvovo.dragon.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import app.control.DeviceManager;
import app.control.SensorCommandSender;
import com.ralvovo.dragon.PushNoticeHandler;
import com.ralvovo.dragon.ui.SingleChoiceListFragment;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.wwalarmdragon.R;

public class OGLocatorUpdateIntervalModifyActivity extends SingleChoiceListFragment {
    // Data
    private String opuUid, sensorUid;

    private int selectedIndex;
    private String[] intervalKeys;

    /**
     * The match ignores case; an unknown sensor, an unmatched value or any exception falls back to
     * index 0.
     */
    private int findCurrentIntervalIndex() {
        try {
            SensorInfo sensor = DeviceManager.getInstance().findSensor(sensorUid);
            if (sensor != null) {
                String interval = sensor.getAlarmState();

                for (int i = 0; i < intervalKeys.length; i++) {
                    if (intervalKeys[i].equalsIgnoreCase(interval)) return i;
                }
            }
        } catch (Exception ex) {}
        return 0;
    }

    private void loadIntervalData() {
        try {
            intervalKeys = getResources().getStringArray(R.array.locator_interval_key_list);
            Intent intent = getIntent();
            if (intent != null) {
                opuUid = intent.getStringExtra("OPU_UID");
                sensorUid = intent.getStringExtra("SENSOR_UID");
            }

            // This must run after intervalKeys and sensorUid are loaded, because the lookup reads
            // both.
            selectedIndex = findCurrentIntervalIndex();
        } catch (Exception ex) {}
    }

    private void applyInterval() {
        try {
            // The command goes out first. If findSensor returns null, the exception is swallowed
            // after sending and the push handler is not told.
            String interval = intervalKeys[selectedIndex];
            SensorCommandSender.getInstance().setLrgInterval(opuUid, sensorUid, interval);
            DeviceManager.getInstance().findSensor(sensorUid).setAlarmState(interval);
            PushNoticeHandler.getInstance().setLocatorInterval(true, sensorUid);
        } catch (Exception ex) {}
    }

    @Override
    public void onBackRequested() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadIntervalData();
        getActionBarView().setTitle(getString(com.ralvovo.wwalarmdragon.R.string.update_interval));

        getListView().setAdapter(new ArrayAdapter(this, R.layout.simple_list_item_single_choice, android.R.id.text1, getResources().getStringArray(com.ralvovo.wwalarmdragon.R.array.locator_interval_display_list)));
        getListView().setItemChecked(selectedIndex, true);
        getExplanationText().setText(getString(com.ralvovo.wwalarmdragon.R.string.no_delay_immediate_msg) + "\n\n" + getString(com.ralvovo.wwalarmdragon.R.string.no_delay_nosiren_msg));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
        // Clicking the already selected row, or an index outside the key list, sends nothing.
        if (position >= 0 && position < intervalKeys.length && position != selectedIndex) {
            selectedIndex = position;
            applyInterval();
        }
    }
}
