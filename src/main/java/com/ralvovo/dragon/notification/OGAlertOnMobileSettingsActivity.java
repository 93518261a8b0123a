/*
 * Settings screen for audio alerts on mobile. A toggle turns push audio on or off through
 * EventManager, and a row shows the repeat count and opens the repeat-count screen. Views are
 * refreshed from EventManager in onStart when the session is logged in. Otherwise isResumed is
 * set, and the DeviceManager observer, registered from onStart to onStop, refreshes once when a
 * SERVICE_POLICY packet arrives. The updatingToggle flag keeps programmatic toggle changes from
 * being handled as user actions.
 */
package com.ralvovo.dragon.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.model.ProductTourManager;
import com.ralvovo.wwalarmdragon.R;

import app.control.AppSession;
import app.control.DeviceManager;
import app.control.EventManager;
import app.proto.packet.Packet;

import java.util.Observer;

public class OGAlertOnMobileSettingsActivity extends BaseActivity {

	private ViewGroup repeatLayout;
	private ToggleButton alertToggle;
	private TextView repeatTimesView;
	/**
	 * True only while refreshRepeatViews sets the toggle, so the change listener returns early
	 * instead of resending the setting.
	 */
	private boolean updatingToggle;
	
	

	public static Intent createIntent(Context context) {
		return new Intent(context, OGAlertOnMobileSettingsActivity.class);
	}
	
	private void refreshRepeatViews() {
		String timesStatus;
		
		// Any count other than 2 or 3, including 0 or a negative one, falls through to the
		// one-time label; for example, 5 shows one_time.
		switch (EventManager.getInstance().getRepeatTimes()) {
		case 2:
			timesStatus = getString(R.string.two_times);
			break;
			
		case 3:
			timesStatus = getString(R.string.three_times);
			break;
			
		case 1:
		default:
			timesStatus = getString(R.string.one_time);
			break;
		}
		
		repeatTimesView.setText(timesStatus);
		updatingToggle = true;
		alertToggle.setChecked(EventManager.getInstance().isPushAudioEnabled());
		updatingToggle = false;
		// The row is enabled from the toggle after it has been set, so it follows
		// isPushAudioEnabled.
		repeatLayout.setEnabled(alertToggle.isChecked());
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alert_on_mobile_settings);

		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setTitle(getString(R.string.event_mobile));
		actionBar.setOnActionBarListener(new FinishActivityListener(this));
		
		repeatLayout = (ViewGroup) findViewById(R.id.repeat_layout);
		alertToggle = (ToggleButton) findViewById(R.id.enable_alert_on_mobile_toggle_button);
		repeatTimesView = (TextView) findViewById(R.id.alert_repeat_times_text_view);
		
		alertToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
		    if (updatingToggle) {
		        return;
		    }
		    // When guardUserAdd returns true, the user's change is undone by setting the opposite
		    // state. Otherwise the row follows the new state, the setting is sent and a lock
		    // dialog is shown with the argument 300.
		    if (ProductTourManager.guardUserAdd(OGAlertOnMobileSettingsActivity.this)) {
                buttonView.setChecked(!isChecked);
            } else {
                repeatLayout.setEnabled(isChecked);
                EventManager.getInstance().setPushAudioWithRepeat(isChecked);
                DragonUiHelper.showLockDialog(300);
            }
		});

		repeatLayout.setOnClickListener(v -> {
            // Passes the current repeat count so the next screen can preselect its row.
            Intent intent = OGRepeatTimesSettingsActivity.createIntent(OGAlertOnMobileSettingsActivity.this, EventManager.getInstance().getRepeatTimes());
            startActivity(intent);
        });
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered before the login check so that a SERVICE_POLICY packet arriving later can run
		// the deferred refresh.
		DeviceManager.getInstance().addObserver(observer);
		
		if (AppSession.isLoggedIn()) {
			refreshRepeatViews();
		} else {
			// Marks a refresh as pending until the observer sees the service policy packet.
			isResumed = true;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		DeviceManager.getInstance().deleteObserver(observer);
	}
	
	private Observer observer = (observable, data) -> {
        // Every notification is cast to Packet. isResumed is cleared before posting, so only the
        // first SERVICE_POLICY packet after onStart refreshes, and runOnUiThread puts the view
        // updates on the UI thread whichever thread notifies.
        if ("SERVICE_POLICY".equals(((Packet)data).getGroupName()) && isResumed) {
            isResumed = false;
            runOnUiThread(() -> refreshRepeatViews());
        }
    };
}
