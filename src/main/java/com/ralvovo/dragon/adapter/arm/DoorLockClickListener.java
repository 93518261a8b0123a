/*
 * Turns a tap on a door-lock row into a LOCK control command for one device under one opu: value
 * 255 when the row's toggle is checked, 0 when it is not.
 */
package com.ralvovo.dragon.adapter.arm;

import android.content.Context;
import android.view.View;
import android.widget.ToggleButton;

import app.control.SensorDataManager;

import com.ralvovo.wwalarmdragon.R;

public class DoorLockClickListener implements View.OnClickListener {

	private String deviceUid;
	private String opuUid;
	private boolean enabled = true;

	public DoorLockClickListener(Context context, String deviceUid, String opuUid, boolean enabled) {
		super();
		this.deviceUid = deviceUid;
		this.opuUid = opuUid;
		this.enabled = enabled;
	}

	@Override
	public void onClick(View v) {
		// Does nothing when either uid is missing or the listener was built disabled, so no
		// command is sent.
		if (opuUid == null || deviceUid == null || !enabled) {
			return;
		}
		ToggleButton togBtn = (ToggleButton) v.findViewById(R.id.doorLockerBtn);
		if (togBtn.isChecked()) {
			SensorDataManager.getInstance().sendControl(deviceUid, opuUid, "LOCK", "255");
		} else {
			SensorDataManager.getInstance().sendControl(deviceUid, opuUid, "LOCK", "0");
		}

	}
}
