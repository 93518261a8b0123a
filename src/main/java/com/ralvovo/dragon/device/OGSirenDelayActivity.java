/*
 * Lets the user pick the siren delay for the device named by the OPU_UID extra, and sends each new
 * choice to the device at once. Values come from siren_delay_value_list and labels from
 * siren_delay_display_list, paired by position. The last option is stored as the second-to-last
 * value with rate "0", and every other option as its own value with rate "1". findDelayIndex
 * reverses this mapping to check the current setting when the screen opens.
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

public class OGSirenDelayActivity extends SingleChoiceListFragment {
	private static final String TAG = OGSirenDelayActivity.class.getSimpleName();

	private Device opu;
	private int selectedIndex;
	private String[] delayValues;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Closes the screen when the extra is missing or empty, or when no device matches it.
		if (!loadOpuFromIntent()) {
            Log.d(TAG, "No extra data, exited.");
			finish();
            return;
		}

		getActionBarView().setTitle(getString(R.string.delay));

		delayValues = this.getResources().getStringArray(R.array.siren_delay_value_list);
		selectedIndex = findDelayIndex();

		getListView().setAdapter(
				new ArrayAdapter<>(this, R.layout.simple_list_item_single_choice, android.R.id.text1, this
						.getResources().getStringArray(R.array.siren_delay_display_list)));
		getListView().setItemChecked(selectedIndex, true);
		getExplanationText().setText(
				getString(R.string.no_delay_immediate_msg) + "\n\n"
						+ getString(R.string.no_delay_no_siren_incl_emergency_msg) + "\n\n"
						+ getString(R.string.no_delay_no_siren_excl_emergency_msg) + "\n\n");
	}

	@Override
	public void onBackRequested() {
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		super.onItemClick(parent, view, position, id);
		if (position == selectedIndex) {
			return;
		}

		selectedIndex = position;
		if (position >= 0 && position < delayValues.length) {
			String delay = delayValues[selectedIndex];
            String rate;
			// The last option is sent as the second-to-last value with rate "0"; e.g. values [a,
			// b, c] with c picked send pill b and rate 0. The test compares strings, so an earlier
			// entry equal to the last value would take this path too.
			if (delay.equals(delayValues[delayValues.length - 1])) {
				delay = delayValues[delayValues.length - 2];
				rate = "0";
			} else {
                rate = "1";
            }

			// The pill and rate are written to the device object before it is passed to
			// setSirenDelay.
			opu.setPillAndRate(delay, rate);
			DeviceCommandSender.getInstance().setSirenDelay(opu);
		}
	}

    /**
     * Returns true only when the extra is present and non-empty and DeviceManager knows the
     * device; after that, opu is non-null for the rest of the activity.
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

	/**
	 * Find the corresponding index in delay value list by the pillId attached in
	 * Opu.
	 * 
	 * @return The found matching index or 0 as default
	 */
	private int findDelayIndex() {
		Log.d(TAG, String.format("Opu %s's siren delay is %s.", opu.getAddress(), opu.getPillId()));
		String pillId = opu.getPillId();
		for (int i = 0; i < delayValues.length; i++) {
			if (pillId.equals(delayValues[i])) {
				// A pillId of "-1" with rate "0" maps to the option after the matching one.
				return (pillId.equals("-1") && opu.getRate().equals("0")) ? (i + 1) : i;
			}
		}

		// When no value matches, the first row is checked.
		return 0;
	}
}
