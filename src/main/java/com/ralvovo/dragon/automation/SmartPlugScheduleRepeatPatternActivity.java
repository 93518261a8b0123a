/*
 * Repeat-day picker that shows seven multi-choice rows, pre-checked from the REPEAT_PATTERN extra
 * on each resume. On back, it encodes the checked rows as a seven-character string of "1" and "0"
 * and returns it with RESULT_OK.
 */
package com.ralvovo.dragon.automation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.ui.MultiChoiceListFragment;
import com.ralvovo.wwalarmdragon.R;

public class SmartPlugScheduleRepeatPatternActivity extends
		MultiChoiceListFragment {

	private ActionBar actionBar;
	private String repeatPattern;

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		
		super.onItemClick(l, v, position, id);
	}

	@Override
	public void onBackRequested() {
		try {
			// Row i becomes character i; for example, rows 1 to 5 checked gives "0111110".
			repeatPattern = "";
			for (int i = 0; i < 7; i++) {
				boolean a = getListView().isItemChecked(i);
				repeatPattern = repeatPattern + (a ? "1" : "0");
			}

			Intent data = new Intent();
			data.putExtra("REPEAT_PATTERN", repeatPattern);
            setResult(RESULT_OK, data);
            finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	actionBar  = getActionBarView();
        
        actionBar.setTitle(getString(R.string.repeat));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.simple_list_item_single_choice, android.R.id.text1,
				getResources().getStringArray(
						R.array.arm_schedule_repeat_pattern_list));
		getListView().setAdapter(adapter);
		
        ActionBar.OnActionBarListener actionListener = new ActionBar.OnActionBarListener() {
			@Override
			public void onActionBarItemClick(int whichItem) {
				if (whichItem == -1)
					onBackRequested();
			}
		};
		
        actionBar.setOnActionBarListener(actionListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// A missing extra throws inside the try block, leaving all rows unchecked; otherwise
			// each resume reapplies the incoming pattern.
			repeatPattern = getIntent().getStringExtra("REPEAT_PATTERN");
			for (int i = 0; i < repeatPattern.length(); i++) {
				boolean a = String.valueOf(repeatPattern.charAt(i)).equals("1");
				getListView().setItemChecked(i, a);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
