/*
 * Single-choice list for how many times a mobile alert repeats, where row n stands for n + 1
 * repeats. The caller passes the current count through createIntent. Each click stores the chosen
 * count in EventManager, resends the push audio setting, and shows a lock dialog that a Handler
 * releases 300 ms later.
 */
package com.ralvovo.dragon.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.ui.SingleChoiceListFragment;
import com.ralvovo.wwalarmdragon.R;

import app.control.EventManager;

public class OGRepeatTimesSettingsActivity extends SingleChoiceListFragment {
	public static Intent createIntent(Context context, int repeatTimes) {
		Intent intent = new Intent(context, OGRepeatTimesSettingsActivity.class);
		intent.putExtra("KEY_ARGUMENT_TIMES", repeatTimes);
		return intent;
	}

	@Override
	public void onBackRequested() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getActionBarView().setTitle(getString(R.string.repeat));
		ActionBar.OnActionBarListener listener = itemId -> {
            if (itemId == -1) {
                onBackRequested();
            }
        };
		this.getActionBarView().setOnActionBarListener(listener);
			
		ListAdapter listAdapter = new ArrayAdapter<CharSequence>(this,
				R.layout.simple_list_item_single_choice,
				android.R.id.text1,
				this.getResources().getStringArray(R.array.repeat_times_value_list));
		
		getListView().setAdapter(listAdapter);
		getExplanationText().setText("");
		
		try {
			// The count defaults to 1 when the extra is absent; a count outside 1 to the row count
			// leaves selectedIndex unchanged.
			int times = getIntent().getIntExtra("KEY_ARGUMENT_TIMES", 1);
			
			// For example, with three rows a count of 3 gives index 2.
			if ((times > 0) && (times <= getListView().getAdapter().getCount())) {
				selectedIndex = times - 1;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			selectedIndex = 0;
		} finally {
			// Runs on both paths, so a row is checked using whatever selectedIndex holds.
			getListView().setItemChecked(selectedIndex, true);
		}
	}

	// Saves the selected repeat count and re-sends the audio push setting.
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		super.onItemClick(parent, view, position, id);
		// Uses selectedIndex rather than position, so the saved count follows whatever
		// super.onItemClick left in it; for example, index 1 saves 2.
		EventManager.getInstance().setRepeatTimes(selectedIndex + 1);
		EventManager.getInstance().resendPushAudio();
		
		DragonUiHelper.showLockDialog(300);
		
    	Handler handler = new Handler();
    	
    	// The Handler is created on the UI thread, so the release runs there after the same 300
    	// passed to showLockDialog.
    	handler.postDelayed(DragonUiHelper::releaseLockDialog, 300L);
	}
    
}
