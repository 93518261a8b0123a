/*
 * Lets the user pick the open-time reminder for a sensor from a single-choice list. The shown
 * labels come from reminder_time_display_list and the stored keys from reminder_time_key_list,
 * matched by index. The current key is read from the sensor's pair state to check the starting
 * row. Each new choice sends the key to the device and writes it back into the cached sensor, so
 * leaving needs no extra save step.
 */
package com.ralvovo.dragon.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.ralvovo.dragon.ui.SingleChoiceListFragment;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceCommandSender;
import app.control.DeviceManager;

public class OGReminderTimeSettingActivity extends SingleChoiceListFragment {


    private int selectedIndex;
    private String sensorUid;
    private String[] reminderKeys;

    /**
     * Searches the key list for the sensor's pair state, ignoring case, and returns its index. An
     * unknown sensor, an unmatched key or any exception gives row 0.
     */
    private int findSelectedIndex() {
        int index = 0;
        try {
            SensorInfo sensor = DeviceManager.getInstance().findSensor(sensorUid);
            if (sensor != null) {
                String key = sensor.getPairState();
                for (int i = 0; i < reminderKeys.length; i++) {
                    if (reminderKeys[i].equalsIgnoreCase(key)) {
                        index = i;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return index;
    }

    /**
     * Keys must be loaded before findSelectedIndex runs, because it searches them; a failure is
     * printed and leaves the defaults in place.
     */
    private void loadSettings() {
        try {
            reminderKeys = getResources().getStringArray(R.array.reminder_time_key_list);
            Intent intent = getIntent();
            if (intent != null) {
                intent.getStringExtra("OPU_UID");
                sensorUid = intent.getStringExtra("SENSOR_UID");
            }
            selectedIndex = findSelectedIndex();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the key for the chosen row and then updates the cached sensor so findSelectedIndex
     * returns the same row next time. If the sensor is not found, the exception is caught after
     * the command has already been sent.
     */
    private void saveReminderTime() {
        try {
            String key = reminderKeys[selectedIndex];
            DeviceCommandSender.getInstance().setSensorTimeReminder(sensorUid, key);
            DeviceManager.getInstance().findSensor(sensorUid).setPairState(key);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBackRequested() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadSettings();
        getActionBarView().setTitle(getString(R.string.open_time_reminder));
        getListView().setAdapter(new ArrayAdapter(this, R.layout.simple_list_item_single_choice, android.R.id.text1, getResources().getStringArray(R.array.reminder_time_display_list)));
        getListView().setItemChecked(selectedIndex, true);
        getExplanationText().setText(getString(R.string.open_time_reminder_hint));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
        // Taps outside the key list or on the row that is already chosen send nothing, so choosing
        // the same reminder again makes no duplicate request.
        if (position < 0 || position >= reminderKeys.length || position == selectedIndex) {
            return;
        }
        selectedIndex = position;
        saveReminderTime();
    }
}
