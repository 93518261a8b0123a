/*
 * Lets the user choose the siren duration for the device named by the OPU_UID extra, and sends
 * each new choice at once. Values from siren_duration_value_list are paired by position with
 * labels from siren_duration_display_list. findDurationIndex checks the row that matches the
 * device's current interval, or the first row when none matches. The new interval is written into
 * the device object and sent through the same setSirenDelay command that the delay screen uses.
 */
package com.ralvovo.dragon.device;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.ralvovo.dragon.ui.SingleChoiceListFragment;
import com.ralvovo.model.Device;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceCommandSender;
import app.control.DeviceManager;

public class OGSirenDurationActivity extends SingleChoiceListFragment {
	private static final String TAG = OGSirenDurationActivity.class.getSimpleName();

	private Device opu;
	private int selectedIndex;
	private String[] durationValues;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Closes the screen when the extra is missing or empty, or when no device matches it.
		if (!loadOpuFromIntent()) {
            Log.d(TAG, "No extra data, exited.");
			finish();
            return;
		}
		
		getActionBarView().setTitle(getString(R.string.duration));

		durationValues = getResources().getStringArray(R.array.siren_duration_value_list);
		selectedIndex = findDurationIndex();

		getListView().setAdapter(
				new ArrayAdapter<>(this, R.layout.simple_list_item_single_choice, android.R.id.text1, this
						.getResources().getStringArray(R.array.siren_duration_display_list)));
		getListView().setItemChecked(selectedIndex, true);
		getExplanationText().setText("");
	}

	@Override
	public void onBackRequested() {
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		super.onItemClick(parent, view, position, id);
		// Clicking the row that is already selected sends nothing.
		if (position == selectedIndex) {
			return;
		}
		
		selectedIndex = position;
		if (position >= 0 && position < durationValues.length) {
			// The interval is set on the device object before it is passed to setSirenDelay, so
			// the command carries the new duration along with the object's other siren fields.
			opu.setInterval(durationValues[position]);
			DeviceCommandSender.getInstance().setSirenDelay(opu);
		}
	}
	
	/**
	 * Find the corresponding index in duration value list by the interval attached in
	 * Opu.
	 * @return The found matching index or 0 as default
	 */
	private int findDurationIndex() {
		Log.d(TAG, String.format("Opu %s's siren duration is %s.", opu.getAddress(), opu.getInterval()));
		String interval = opu.getInterval();
		for (int i = 0; i < durationValues.length; i++) {
			// Exact, case-sensitive match; e.g. an interval not in the value list leaves index 0.
			if (interval.equals(durationValues[i])) {
				return i;
			}
		}
		
		return 0;
	}
	
    /**
     * Returns true only when the extra is present and non-empty and DeviceManager knows the
     * device.
     */
    private boolean loadOpuFromIntent() {
        Intent intent = getIntent();
        String opuUid = intent.getStringExtra("OPU_UID");
        if (opuUid == null || opuUid.isEmpty()) {
            return false;
        }

        opu = DeviceManager.getInstance().findOpuByUid(opuUid);
        return opu != null;
    }
}
