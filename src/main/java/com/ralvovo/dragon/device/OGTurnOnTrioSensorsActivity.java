/*
 * Lets the user switch two options of one sensor on or off in a multi-choice list, and saves them
 * only when the action bar's check item is pressed. readIntent sets the bit masks and ids.
 * restoreSensorChecks turns the count value of the sensor UID into row checks, and
 * buildSensorBitmask folds the checked rows back into a number that is sent with setSensorConfig.
 * Row i belongs to sensorMasks[i].
 */
package com.ralvovo.dragon.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionItem;
import com.ralvovo.dragon.ui.MultiChoiceListFragment;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.utils.UrlUtils;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceCommandSender;
import app.control.DeviceManager;

public class OGTurnOnTrioSensorsActivity extends MultiChoiceListFragment implements
		ActionBar.OnActionBarListener {
	private String opuUid, sensorUid;
	private int[] sensorMasks;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run first: it fills sensorMasks and sensorUid, which restoreSensorChecks reads.
		readIntent();
		getActionBarView().setTitle(getString(R.string.turn_on_sensors));
		getActionBarView().addItemOfType(ActionItem.ActionType.Check, R.id.action_bar_check);
		getActionBarView().setOnActionBarListener(this);
		getListView().setAdapter(new ArrayAdapter<>(
				this, R.layout.simple_list_item_single_choice, android.R.id.text1,
				getResources().getStringArray(R.array.turn_on_trio_sensors_display_list)));
		restoreSensorChecks();
		getExplanationText().setText(R.string.wifi_trio_sensor_message);
	}

	@Override
	public void onActionBarItemClick(int itemId) {
		// Item id -1 is handled as the back action.
		if (itemId == -1) {
			onBackRequested();
		} else if (getActionBarView().getItem(itemId).getPosition() == R.id.action_bar_check) {
			// Changes are saved only through the check item; going back discards them.
			saveSensors();
			finish();
		}
	}
	
	@Override
	public void onBackRequested() {
		finish();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		super.onItemClick(parent, view, position, id);
	}
	
	/*
	 * Commit the sensor settings.
	 */
	private void saveSensors() {
		SensorInfo sensor = DeviceManager.getInstance().findSensor(sensorUid);
		String enableCode = buildSensorBitmask();
		// When DeviceManager does not know the sensor, nothing is stored or sent.
		if (sensor != null) {
			sensor.setEnableCode(enableCode);
			DeviceCommandSender.getInstance().setSensorConfig(opuUid, sensorUid, enableCode);
		}
	}
	
	/*
	 * Restore the checks from the bits in sensorUid.
	 */
	private void restoreSensorChecks() {
		// Each row is checked when its mask bit is set in the value; e.g. 3 checks both rows and 2
		// checks only the second.
		int wifiValue = UrlUtils.getCountValue(sensorUid);
		for (int i = 0; i < sensorMasks.length; i++) {
			boolean isOn = (sensorMasks[i] & wifiValue) != 0;
			getListView().setItemChecked(i, isOn);
		}
	}
	
	private void readIntent() {
		// Bit 1 belongs to row 0 and bit 2 to row 1.
		sensorMasks = new int[] { 1, 2 };
		Intent intent = getIntent();
		if (intent != null) {
			opuUid = intent.getStringExtra("OPU_UID");
			sensorUid = intent.getStringExtra("SENSOR_UID");
		}
	}
	
	private String buildSensorBitmask() {
		// Checked rows are OR'ed together: only the first checked gives "1", both give "3", none
		// gives "0".
		short result = 0;
		for (int i = 0; i < sensorMasks.length; i++) {
			if (getListView().isItemChecked(i)) {
				result |= sensorMasks[i];
			}
		}
		
		return String.valueOf(result);
	}
}
