/*
 * Lets the user pick a backup setting from a single-choice list and hands it back to the caller.
 * The incoming BACKUP_RECORDINGS string selects the initial row, each click updates backupValue,
 * and going back returns it with RESULT_OK.
 */
package com.ralvovo.dragon.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.ui.SingleChoiceListFragment;
import com.ralvovo.wwalarmdragon.R;

public class OGBackUpActivity extends SingleChoiceListFragment {
	
	private String backupValue;
	
	/**
	 * Row 0 is "1" and row 1 is "2"; any other value, including null or "0", checks row 2.
	 */
	private void selectBackupItem() {
		if ("1".equals(backupValue)) {
			getListView().setItemChecked(0, true);
		} else if ("2".equals(backupValue)) {
			getListView().setItemChecked(1, true);
		} else {
			getListView().setItemChecked(2, true);
		}
	}

	/**
	 * Returns the value even if nothing was clicked, so the caller then gets back what it sent.
	 */
	@Override
	public void onBackRequested() {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("BACKUP_RECORDINGS", backupValue);
	    setResult(RESULT_OK, resultIntent);
	    finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		
		if (getIntent() != null) {
			backupValue = getIntent().getStringExtra("BACKUP_RECORDINGS");
		}
		
		getActionBarView().setTitle(getString(R.string.backup));
		ActionBar.OnActionBarListener mActionBarListener = new ActionBar.OnActionBarListener() {

		    @Override
		    public void onActionBarItemClick(int itemId) {
		        // Item id -1 is handled as back.
		        if (itemId == -1) {
		            onBackRequested();
		        }
		    }
		};
		
		getActionBarView().setOnActionBarListener(mActionBarListener);
		
		getListView().setAdapter(new ArrayAdapter(this,
				R.layout.simple_list_item_single_choice, android.R.id.text1,
				this.getResources().getStringArray(R.array.backup_value_list)));

		selectBackupItem();
		getExplanationText().setText(getString(R.string.backup_desc));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		super.onItemClick(parent, view, pos, id);
		// Inverse of selectBackupItem: row 2 stores "0".
		switch (pos) {
		case 0:
			backupValue = "1";
			break;
		case 1:
			backupValue = "2";
			break;
		case 2:
			backupValue = "0";
			break;
		}
		
	}

}
