/*
 * Single-choice list for picking an OPU's arm delay. The display strings and the value strings are
 * two parallel resource arrays indexed by row. onStart() checks the row whose value equals the
 * device's current rank. Each tap sends the tapped row's value to the device at once through
 * DeviceCommandSender, with no separate save step.
 */
package com.ralvovo.dragon.arm;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.ralvovo.dragon.ui.SingleChoiceListFragment;
import com.ralvovo.model.Device;
import com.ralvovo.wwalarmdragon.R;

import app.control.AppSession;
import app.control.DeviceCommandSender;
import app.control.DeviceManager;

public class OGArmDelaySettingActivity extends SingleChoiceListFragment {

    private String opuUid;
    private Device opu;
    private int selectedIndex;
    private String[] delayValues;

    @Override
    public void onBackRequested() {
        finish();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBarView().setTitle(getString(R.string.arm));
        getListView().setAdapter(new ArrayAdapter<>(this, R.layout.simple_list_item_single_choice, android.R.id.text1, getResources().getStringArray(R.array.arm_delay_config_display_list)));

        // getExtras() is called on the intent directly, so a launch with no extras at all throws
        // here.
        opuUid = getIntent().getExtras().getString("OPU_UID");
        if (opuUid == null) {
            finish();
        }
        opu = DeviceManager.getInstance().findOpuByUid(opuUid);
        // Must have the same order and length as the display list, because a row index selects the
        // value sent to the device.
        delayValues = getResources().getStringArray(R.array.arm_delay_config_value_list);
        getExplanationText().setText(getString(R.string.arm_delay_config_description));
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        super.onItemClick(adapterView, view, i, l);

        selectedIndex = i;
        // Sends the setting on every tap, even when the same row is tapped again.
        DeviceCommandSender.getInstance().setArmConfig(opuUid, delayValues[selectedIndex]);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (AppSession.isLoggedIn()) {
            if (opu != null) {
                // The last value equal to the rank wins. If none matches, or when logged out,
                // selectedIndex keeps its previous value, 0 on first start.
                for (int j = 0; j < delayValues.length; j++) {
                    if (delayValues[j].equals(opu.getRank())) {
                        selectedIndex = j;
                    }
                }
            }
        }
        getListView().setItemChecked(selectedIndex, true);
    }
}
