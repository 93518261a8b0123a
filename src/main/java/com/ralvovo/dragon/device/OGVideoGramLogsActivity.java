/*
 * Lets the user choose the log setting for the device named by OPU_UID, checks the option that
 * matches the device's note, and sends each new choice with setSaveDays. Keys from
 * video_gram_logs_key_list are paired by position with labels from video_gram_logs_display_list.
 * loadIntentData runs before the adapter is set, so selectedIndex is ready for the first check.
 */
package com.ralvovo.dragon.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.ralvovo.dragon.ui.SingleChoiceListFragment;
import com.ralvovo.model.Device;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceCommandSender;
import app.control.DeviceManager;

public class OGVideoGramLogsActivity extends SingleChoiceListFragment {
	private int selectedIndex;
	private String[] logKeys;
	private String opuUid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		loadIntentData();
		getActionBarView().setTitle(getString(R.string.logs));

		getListView().setAdapter(
				new ArrayAdapter<>(this, R.layout.simple_list_item_single_choice, android.R.id.text1,
						getResources().getStringArray(R.array.video_gram_logs_display_list)));
		getListView().setItemChecked(selectedIndex, true);	
		getExplanationText().setText(R.string.logs_msg);
	}

	@Override
	public void onBackRequested() {
		finish();
	}

	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
		if (position >= 0 && position < logKeys.length) {
			// Clicking the row that is already selected sends nothing.
			if (position == selectedIndex) {
				return;
			}
			
			// The key is sent and stored before selectedIndex moves, so a second click on the same
			// row does nothing.
			saveLogSetting(logKeys[position]);
			selectedIndex = position;
		}
	}
	
	/*
	 * Send the selected log key to the device and store it locally.
	 */
	private void saveLogSetting(String logKey) {
		DeviceCommandSender.getInstance().setSaveDays(opuUid, logKey);
		// Besides the command, the key is also stored in DeviceManager's record for the device.
		DeviceManager.getInstance().updateOpuSetting(opuUid, logKey);
	}

	/*
	 * look for selected index 
	 */
	private int findSelectedKeyIndex() {
		// The note is matched case-insensitively against the keys; an unknown device or no match
		// gives 0.
		Device opu = DeviceManager.getInstance().findOpuByUid(opuUid);
		if (opu != null) {
			String note = opu.getNote();
			for (int i = 0; i < logKeys.length; i++) {
				if (logKeys[i].equalsIgnoreCase(note)) {
					return i;
				}
			}
		}
		
		return 0;
	}
	
	private void loadIntentData() {
		// The keys must be loaded before findSelectedKeyIndex, which loops over them.
		logKeys = getResources().getStringArray(R.array.video_gram_logs_key_list);
		
		Intent intent = getIntent();
		if (intent != null) {
			opuUid = intent.getStringExtra("OPU_UID");
		}
		
		selectedIndex = findSelectedKeyIndex();
	}
}
