/*
 * Lists every time zone ID the runtime knows, checks the one passed as TIMEZONE, and after the
 * user confirms a new choice sends it to the device named by OPU_UID and updates that device's
 * label. A click alone does not change the saved zone. confirmTimezoneChange first checks the
 * saved zone again, and only the dialog's confirm button replaces timezone, saves it and checks
 * the new row.
 */
package com.ralvovo.dragon.device;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.ui.SingleChoiceListFragment;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceCommandSender;
import app.control.DeviceManager;

import java.util.TimeZone;

public class OGTimezoneSelectActivity extends SingleChoiceListFragment {
	private String[] timezoneIds;
	private String opuUid, timezone = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBarView().setTitle(getString(R.string.time_zone));

		// The IDs serve both as list labels and as the values that are sent.
		timezoneIds = TimeZone.getAvailableIDs();
		getListView().setAdapter(
				new ArrayAdapter<>(this, R.layout.simple_list_item_single_choice, android.R.id.text1,
						timezoneIds));
		
		Intent intent = getIntent();
		if (intent != null) {
			opuUid = intent.getStringExtra("OPU_UID");
			timezone = intent.getStringExtra("TIMEZONE");
			// If the TIMEZONE extra is absent, equals on null throws inside selectTimezone and is
			// caught, so no row is checked.
			selectTimezone(timezone);
		}
	}

	@Override
	public void onBackRequested() {
		finish();
	}
	
	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
		if (position >= 0 && position < timezoneIds.length) {
			confirmTimezoneChange(position);
		}
	}
	
	/*
	 * select timezone by 'timezone'
	 */
	private void selectTimezone(String timezone) {
		try {
			for (int i = 0; i < timezoneIds.length; i++) {
				// Exact match; setSelection also scrolls the matching row into view.
				if (timezone.equals(timezoneIds[i])) {
					getListView().setItemChecked(i, true);
					getListView().setSelection(i);
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * save 'timezone' to the opu
	 */
	private void saveTimezone() {
		try {
			DeviceCommandSender.getInstance().setTimeZone(opuUid, timezone);
			// The zone string is stored as the device's label through updateOpuLabel.
			DeviceManager.getInstance().updateOpuLabel(opuUid, timezone);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * confirm timezone changes on position
	 */
	private void confirmTimezoneChange(final int position) {
		// Puts the check back on the saved zone before asking, so the list shows the old zone
		// unless the user confirms.
		selectTimezone(timezone);
		DragonUiHelper.createConfirmDialog(OGTimezoneSelectActivity.this, 
				R.string.notice, R.string.change_time_zone, R.string.change, R.string.cancel,
				new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// position is captured from the click, so the zone chosen is the one from that
				// tap.
				timezone = timezoneIds[position];
				saveTimezone();
				selectTimezone(timezone);
			}
		}).show();
	}
}
