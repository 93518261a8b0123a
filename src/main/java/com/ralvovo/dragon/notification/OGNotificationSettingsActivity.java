/*
 * Single-choice list for the push notification mode, mapping rows 0, 1 and 2 to the values "1",
 * "2" and "0". The starting value comes from the PUSH_NOTIFICATION_STATUS extra. On back, the
 * current value is returned in the same extra with RESULT_OK.
 */
package com.ralvovo.dragon.notification;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.ui.SingleChoiceListFragment;
import com.ralvovo.wwalarmdragon.R;

public class OGNotificationSettingsActivity extends SingleChoiceListFragment {
	/**
	 * Null when the extra is absent and no row has been clicked, in which case null is what
	 * onBackRequested returns.
	 */
	private String selectedValue;
	
	private void selectCurrentItem() {
		if ("1".equals(selectedValue)) {
			this.getListView().setItemChecked(0, true);			
		} else if ("2".equals(selectedValue)) {
			this.getListView().setItemChecked(1, true);
		} else {
			// Any value other than "1" or "2", including null, checks the third row, which
			// onItemClick maps to "0".
			this.getListView().setItemChecked(2, true);
		}
	}

	@Override
	public void onBackRequested() {
		Intent intent = new Intent();
		intent.putExtra("PUSH_NOTIFICATION_STATUS", selectedValue);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getIntent() != null) {
			selectedValue = getIntent().getStringExtra("PUSH_NOTIFICATION_STATUS");
		}
		
		this.getActionBarView().setTitle(getString(R.string.push_notification));
		ActionBar.OnActionBarListener listener = itemId -> {
            // Only item id -1 ends the screen, and it does so through onBackRequested so that the
            // result is set.
            if (itemId == -1) {
                onBackRequested();
            }
        };
		this.getActionBarView().setOnActionBarListener(listener);
			
		ListAdapter listAdapter = new ArrayAdapter<CharSequence>(this,
				R.layout.simple_list_item_single_choice,
				android.R.id.text1,
				this.getResources().getStringArray(R.array.notification_value_list));
		this.getListView().setAdapter(listAdapter);
		selectCurrentItem();
		
		getExplanationText().setText(getString(R.string.notification_desc));
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		super.onItemClick(parent, view, position, id);
		
		switch (position) {
		case 0:
			selectedValue = "1";
			break;
			
		case 1:
			selectedValue = "2";
			break;
			
		case 2:
			selectedValue = "0";			
			break;
			
		default:
			// do nothing
			break;
		}
	}
}
