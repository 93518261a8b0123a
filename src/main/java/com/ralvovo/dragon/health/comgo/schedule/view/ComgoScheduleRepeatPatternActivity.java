/*
 * Lets the user choose which of seven days a schedule repeats on, using a checkable list built
 * from a string array resource. The caller passes the current pattern as the "REPEAT_PATTERN"
 * extra, and onResume checks the matching rows. Pressing the action bar's back item turns the
 * checks back into a pattern, returns it with RESULT_OK and closes the screen.
 */
package com.ralvovo.dragon.health.comgo.schedule.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.ui.MultiChoiceListFragment;
import com.ralvovo.wwalarmdragon.R;

public class ComgoScheduleRepeatPatternActivity extends MultiChoiceListFragment{
	private ActionBar actionBar;
	private String repeatPattern;

	// Builds a seven-character "1"/"0" pattern from the checked rows and returns it to the caller.
	@Override
	public void onBackRequested(){
		 try {
			 // Reset first, so the characters append to an empty string rather than to the pattern
			 // read in onResume.
			 repeatPattern = "";
		        // Only the first seven rows are read; for example, rows 0 and 2 checked gives
		        // "1010000".
		        for (int i = 0; i < 7; i++) {
			        boolean isChecked = getListView().isItemChecked(i);
			        repeatPattern+=(isChecked?"1":"0"); 
		        }
		        
		        Intent intent = new Intent();
		        intent.putExtra("REPEAT_PATTERN", repeatPattern);
         		setResult(Activity.RESULT_OK, intent);
         		finish();        

	        }catch(Exception e){
	        	// On failure the trace is printed and the screen stays open without setting a
	        	// result.
	        	e.printStackTrace();
	        }

	}
	
	@Override
	 protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        actionBar=getActionBarView();
	        actionBar.setTitle(getString(R.string.repeat));
	        String[] array = this.getResources().getStringArray(R.array.arm_schedule_repeat_pattern_list);
		    ArrayAdapter<String> adapter = new ArrayAdapter<String>(
		        this,
		        R.layout.simple_list_item_single_choice,
		        android.R.id.text1,
		        array);
		    getListView().setAdapter(adapter);
		    ActionBar.OnActionBarListener l = new ActionBar.OnActionBarListener () {
				@Override
				public void onActionBarItemClick(int position) {
					// Only position -1 returns the pattern; clicks on other action bar items do
					// nothing.
					if (position==-1){
						onBackRequested();
					}
					
				}
			};
			actionBar.setOnActionBarListener(l);

	 }  
	
	@Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        super.onItemClick(parent, v, position, id);
	}

	@Override
    protected void onPause() {
        super.onPause();
        
	}

	@Override
        protected void onResume() {
            super.onResume();
            
            try{
            	
            	// A missing extra gives null here, so the length call throws and is caught below,
            	// leaving every row unchecked.
            	repeatPattern = getIntent().getStringExtra("REPEAT_PATTERN");
            	for (int i=0;i<repeatPattern.length();i++){
            		// Character i sets row i: "1" checks it and any other character unchecks it.
            		getListView().setItemChecked (i,String.valueOf(repeatPattern.charAt(i)).equals("1"));
            	}
    			
            }catch(Exception e){
            	e.printStackTrace();
            }

        }
}
