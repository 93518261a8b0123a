/*
 * Lets the user pick participants and a subject for a new meeting. onCreate loads the candidates
 * (every IP camera plus one ShareCameraUser per account of each user profile), shows their
 * descriptions in a checkable list and adds a subject field above it. Tapping the check action
 * collects the checked rows, registers the meeting as MediaConfManager's current conference, sends
 * the start command and finishes with RESULT_OK. The back action finishes without a result.
 */
package com.ralvovo.dragon.meeting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionItem;
import com.ralvovo.dragon.ui.MultiChoiceListFragment;
import com.ralvovo.model.Account;
import com.ralvovo.model.ConferenceParticipant;
import com.ralvovo.model.IpcamInfo;
import com.ralvovo.model.MediaConference;
import com.ralvovo.model.ShareCameraUser;
import com.ralvovo.model.UserProfile;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceManager;
import app.control.MediaConfCommandSender;
import app.control.MediaConfManager;
import app.control.UserManager;

import java.util.ArrayList;

public class OGNewMeetingActivity extends MultiChoiceListFragment implements ActionBar.OnActionBarListener {
	private EditText subjectEdit;
	/**
	 * Candidate list in display order; row i of the list view is read back as element i when the
	 * selection is collected.
	 */
	public ArrayList<IpcamInfo> participants;

	/**
	 * Null entries are skipped when the labels are built.
	 */
	private String[] getParticipantNames() {
		ArrayList<String> names = new ArrayList<String>();
		for (IpcamInfo participant : participants) {
			if (participant == null) {
				continue;
			}
			names.add(participant.describeDevice());
		}
		String[] result = new String[names.size()];
		result = names.toArray(result);
		return result;
	}

	private ArrayList<IpcamInfo> loadParticipants() {
		// Cameras come first and users follow, so all user rows come after all camera rows.
		ArrayList<IpcamInfo> participants = DeviceManager.getInstance().getAllIpcams();
		for (UserProfile profile : UserManager.getInstance().getUsers()) {
			for (Account account : profile.getAccounts()) {
				// One entry per account, so a profile with two accounts appears twice, each with
				// its own user id.
				ShareCameraUser user = new ShareCameraUser(profile.getOpuId(), account.getUserId(), account.getFName(), account.getLName());
				participants.add(user);
			}
		}
		return participants;
	}
    
    /**
     * Each call rebuilds the list from the current checked state. The type is 1 for users and 0
     * for cameras, and the uid comes from getIpcamId for both kinds.
     */
    private ArrayList<ConferenceParticipant> collectSelectedParticipants() {
    	ArrayList<ConferenceParticipant> result = new ArrayList<ConferenceParticipant>();
    	for (int i = 0; i < participants.size(); ++i)
    	{
    		IpcamInfo participant = participants.get(i);
    		if (getListView().isItemChecked(i) && participant != null) {
    			ConferenceParticipant parti = new ConferenceParticipant();
    			if (participant instanceof ShareCameraUser) {
    				parti.setType("1");
    			}
    			else {
    				parti.setType("0");
    			}
    			parti.setUid(participant.getIpcamId());
    			result.add(parti);
    		}
    	}
    	return result;
    }
    
    private void createMeeting() {
    	String subject = subjectEdit.getText().toString();
    	// Nothing happens unless at least one row is checked and the subject has text, so the
    	// screen stays open for correction.
    	if (collectSelectedParticipants().size() > 0 && FileUtils.hasText(subject)) {
    		MediaConference conf = new MediaConference(subject, collectSelectedParticipants());
    		// The conference is stored locally before the start command is sent, so the caller's
    		// refresh on RESULT_OK reads it through getCurrentConf.
    		MediaConfManager.getInstance().setCurrentConf(conf);
    		MediaConfCommandSender.getInstance().startMediaConf(subject, collectSelectedParticipants());
    		setResult(RESULT_OK);
    		finish();
    	}
    }

	@Override
	public void onActionBarItemClick(int position) {
	   // Position -1 stands for the back control and is handled like a back request.
	   if (position == -1) {
			onBackRequested();
			return;
		}
		ActionItem item = getActionBarView().getItem(position);
		if (item.getPosition() == R.id.action_bar_check)
		{
			createMeeting();
		}
	}

	@Override
	public void onBackRequested() {
		finish();
	}
	
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        getActionBarView().setTitle(getString(R.string.new_meeting));
        getActionBarView().addItemOfType(ActionItem.ActionType.Check,R.id.action_bar_check);
        getActionBarView().setOnActionBarListener(this);
        // The header is added to the title area first; the subject field is looked up afterwards
        // because findViewById only finds it once it is attached.
        View header = LayoutInflater.from(this).inflate(R.layout.new_meeting_subject, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        getTitleLayout().addView(header, lp);
        subjectEdit = (EditText)findViewById(R.id.meeting_subject_edit);
    	// Participants must be loaded before the adapter is built, because the adapter takes their
    	// names as a fixed array.
    	participants = loadParticipants();
	    ArrayAdapter<String> mArrayAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_single_choice, android.R.id.text1, getParticipantNames());
	    getListView().setAdapter(mArrayAdapter);
    }
}
