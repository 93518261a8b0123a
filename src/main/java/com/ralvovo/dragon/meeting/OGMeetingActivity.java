/*
 * Lists meeting actions: the first row starts a new meeting, and each later row joins one
 * conference from MediaConfManager's list. Choosing a row opens OGStartMeetingActivity with an
 * invitee flag and closes this screen. On resume, a pending join request or an empty meeting list
 * does the same.
 */
package com.ralvovo.dragon.meeting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.ralvovo.dragon.OGApplication;
import com.ralvovo.dragon.ui.MenuListActivity;
import com.ralvovo.model.IndexedText;
import com.ralvovo.model.MediaConference;
import com.ralvovo.wwalarmdragon.R;

import app.control.MediaConfCommandSender;
import app.control.MediaConfManager;

import java.util.ArrayList;

public class OGMeetingActivity extends MenuListActivity {
	
	/**
	 * Refreshed each time getMenuEntries builds the rows; row n (counting from 1) maps to element
	 * n-1.
	 */
	ArrayList<MediaConference> meetings;
	
	@Override
	public ArrayList<IndexedText> getMenuEntries() {
		meetings = MediaConfManager.getInstance().getConfList();
		
		ArrayList<IndexedText> mDataArrays = new ArrayList<IndexedText>();
		// Row 0 is always the start-new entry, which shifts every meeting down by one.
		mDataArrays.add(new IndexedText(R.drawable.meeting_start_new,getString(R.string.start_new_meeting)));
		for (MediaConference conf : meetings) {
			String name = String.format(getString(R.string.join_meeting), conf.getSubject());
			mDataArrays.add(new IndexedText(R.drawable.meeting_join, name));
		}
		return mDataArrays;
	}
	
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        getActionBarView().setTitle(getString(R.string.meeting));
    }
    
    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
    	if (position == 0) {
    		startMeetingActivity(false);
    	}
    	else if (position > 0 && position <= meetings.size()) {
    		MediaConference conf = meetings.get(position - 1);
    		if (conf != null) {
        		MediaConfCommandSender.getInstance().joinMediaConf(conf.getConfId());
        		startMeetingActivity(true);
    		}
    	}
    }
    
    private void startMeetingActivity(boolean isInvitee) {
		Intent intent = new Intent(this, OGStartMeetingActivity.class);
		intent.putExtra("extra_is_invitee", isInvitee);
		startActivity(intent);
    	// Finishing removes this list from the back stack, so leaving the meeting screen does not
    	// return here.
    	finish();
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		int pendingCmd = OGApplication.getInstance().getSessionManager().pendingCount;
		// The pending value is consumed by resetting it to 0, so a later resume does not act on it
		// again.
		OGApplication.getInstance().getSessionManager().pendingCount = 0;
		// 27 marks a pending request to join a meeting (the notice's View leaves CONF_ID and SUBJECT)
		if (pendingCmd == 27) {
			String confId = OGApplication.getInstance().getSessionManager().userAddress;
			String subject = OGApplication.getInstance().getSessionManager().deviceId;
    		MediaConfCommandSender.getInstance().joinMediaConf(confId);
    		startMeetingActivity(true);
		}
		else if (meetings.isEmpty()){
    		startMeetingActivity(false);
    	}
	}
}
