/*
 * Picker for the start-after value. On resume, it checks the row matching the incoming START_AFTER
 * value. On back, it maps the checked row to its value through StartAfterOptions and returns it
 * with RESULT_OK.
 */
package com.ralvovo.dragon.automation;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.ui.SingleChoiceListFragment;
import com.ralvovo.model.StartAfterOptions;
import com.ralvovo.wwalarmdragon.R;

public class SmartPlugStartAfterActivity extends SingleChoiceListFragment {

	private ActionBar actionBar;

	@Override
	public void onBackRequested() {
        // getCheckedItemPosition gives the row index, and StartAfterOptions turns it back into the
        // stored value.
        String value = StartAfterOptions.getValueAt(getListView().getCheckedItemPosition());

        Intent data = new Intent();
        data.putExtra("START_AFTER", value);
        setResult(RESULT_OK, data);
        finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    	actionBar  = getActionBarView();
        
        actionBar.setTitle(getString(R.string.switch_off_after));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_single_choice,
				android.R.id.text1, StartAfterOptions.getLabels(this));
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
	protected void onResume() {
		super.onResume();
		// indexOfValue returns -1 when the value has no matching row; in that case nothing is
		// pre-checked.
		int index = StartAfterOptions.indexOfValue(getIntent().getStringExtra("START_AFTER"));
		if (index != -1) {
			getListView().setItemChecked(index, true);
		}
	}
}
