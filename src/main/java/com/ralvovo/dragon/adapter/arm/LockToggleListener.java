/*
 * Sends a lock or unlock command for one item of one device each time a toggle button is clicked,
 * using the button's new checked state.
 */
package com.ralvovo.dragon.adapter.arm;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ToggleButton;

import app.control.SensorDataManager;

public class LockToggleListener implements View.OnClickListener {
	private String deviceId;
	private String itemId;
	private boolean lockEnabled = true;

	public LockToggleListener(Context context, String deviceId, String itemId, boolean appLockEnabled) {
		this.deviceId = deviceId;
		this.itemId = itemId;
		this.lockEnabled = appLockEnabled;
		Handler handler = new Handler();
	}

	@Override
	public void onClick(View v) {
		// Nothing is sent unless both ids are set and the lock flag passed at construction was
		// true; the view is assumed to be a ToggleButton, and checked sends "1" while unchecked
		// sends "0".
		if (itemId != null && deviceId != null && lockEnabled) {
			ToggleButton button = (ToggleButton) v;
			SensorDataManager.getInstance().sendControl(deviceId, itemId, "LOCK", button.isChecked() ? "1" : "0");
		}
	}
}
