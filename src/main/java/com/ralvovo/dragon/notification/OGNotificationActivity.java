/*
 * Notification screen showing the push notification mode, the mobile audio alert status and a
 * non-Wi-Fi alert toggle kept in default SharedPreferences. Tapping the push row opens
 * OGNotificationSettingsActivity with request 1001 and the value from getPushToken. The returned
 * choice is shown and sent with a token through EventManager.sendPushToken. While started, the
 * activity observes EventManager: a SET_PUSH_NOTIFICATION packet only updates the displayed mode,
 * and SET_PUSH_AUDIO refreshes the audio status. When ProductTourManager.guardUserAdd returns
 * true, a tap on the toggle is flipped back and a tap on the push row does nothing.
 */
package com.ralvovo.dragon.notification;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.model.ProductTourManager;
import com.ralvovo.wwalarmdragon.R;

import app.control.EventManager;
import app.proto.packet.Packet;
import app.push.PushManager;

import java.util.Observable;
import java.util.Observer;

public class OGNotificationActivity extends BaseActivity implements Observer, OnClickListener {
	private TextView statusText;
	private TextView audioStatusText;
	private ToggleButton nonWifiToggle;

	class PushStatusClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
		    if (ProductTourManager.guardUserAdd(OGNotificationActivity.this)) {
		        // Here v is the push row layout, not a ToggleButton, so toggleView leaves it
		        // unchanged.
		        toggleView(v);
            } else {
                Intent intent = new Intent(OGNotificationActivity.this, OGNotificationSettingsActivity.class);
                // The value from getPushToken is passed as the current mode, which the settings
                // screen reads as "1", "2" or anything else.
                intent.putExtra("PUSH_NOTIFICATION_STATUS", EventManager.getInstance().getPushToken());
                startActivityForResult(intent, 1001);
            }
		}
	}
	
	
	private void toggleView(View v) {
		if (v instanceof ToggleButton) {
			ToggleButton toggle = (ToggleButton) v;
			// Reverses the state change the click has already applied, restoring the toggle's
			// previous value.
			toggle.setChecked(!toggle.isChecked());
		}
	}

	
	private void showAudioStatus() {
		String enabled;

		if (EventManager.getInstance().isPushAudioEnabled()) {
			enabled = getString(R.string.enabled);
		} else {
			enabled = getString(R.string.disabled);
		}

		audioStatusText.setText(enabled);
	}
	
	private void showNotificationStatus(final String value) {
		// Maps "1" to all, "2" to event, and any other value, including null, to disabled. Posting
		// to the UI thread lets onStart, update and onActivityResult all call this.
		runOnUiThread(() -> {
            String textDesc = getString(R.string.disabled);

            if ("1".equals(value)) {
                textDesc = getString(R.string.all);
            } else if ("2".equals(value)) {
                textDesc = getString(R.string.event);
            }

            statusText.setText(textDesc);
        });
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1001:
				// Result from the push notification settings screen
				try {
					// If data is null, this line throws, and the catch below only prints the stack
					// trace.
					String value = data.getStringExtra("PUSH_NOTIFICATION_STATUS");
					data.removeExtra("PUSH_NOTIFICATION_STATUS");
					// Passing true marks a user choice, so the value is also sent through
					// EventManager with a token.
					applyPushStatus(value, true);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
	    if (ProductTourManager.guardUserAdd(OGNotificationActivity.this)) {
	        toggleView(v);
        } else {
	        if (v.getId() == R.id.non_wifi_alert_toggle) {
                Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                // Saves the toggle's new state, which the click has already applied by this point.
                editor.putBoolean("preferences_non_wifi_network_notification", nonWifiToggle.isChecked());
                editor.apply();
            }
        }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_view);

		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setTitle(getString(R.string.notifications));
		actionBar.setOnActionBarListener(new FinishActivityListener(this));

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to true when the key has never been written, so the toggle starts on.
		boolean isLimited = pref.getBoolean("preferences_non_wifi_network_notification", true);

		nonWifiToggle = (ToggleButton) findViewById(R.id.non_wifi_alert_toggle);
		nonWifiToggle.setChecked(isLimited);
		nonWifiToggle.setOnClickListener(this);

		LinearLayout pushNotificationLayout = (LinearLayout) findViewById(R.id.push_notification_view);
		pushNotificationLayout.setOnClickListener(new PushStatusClickListener());
		statusText = (TextView) findViewById(R.id.notification_text);

		audioStatusText = (TextView) findViewById(R.id.audio_alerts_on_mobile_status_text_view);
		findViewById(R.id.audio_alerts_on_mobile_layout).setOnClickListener(v -> {
            // Request code 1002 has no case in onActivityResult; the audio status is shown again
            // by onStart when this screen returns.
            startActivityForResult(OGAlertOnMobileSettingsActivity.createIntent(OGNotificationActivity.this), 1002);
        });
		DragonUiHelper.setupTabBar(this, R.drawable.tab_notification);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered before the initial display so that later packets update the same views.
		EventManager.getInstance().addObserver(this);
		showNotificationStatus(EventManager.getInstance().getPushToken());
		showAudioStatus();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EventManager.getInstance().deleteObserver(this);
	}
	

	@Override
	public void update(final Observable observable, final Object data) {
		try {
			Packet packet = (Packet) data;
			// SET_PUSH_NOTIFICATION applies the mode with isSettingValue false, so it is displayed
			// but not sent back.
			if (packet.getGroupName().equals("SET_PUSH_NOTIFICATION")) {
				String value = packet.lookupValue("VALUE");
				runOnUiThread(() -> applyPushStatus(value, false));
			} else if (packet.getGroupName().equals("SET_PUSH_AUDIO")) {
				runOnUiThread(this::showAudioStatus);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void applyPushStatus(String value, boolean isSettingValue) {
		showNotificationStatus(value);

		if (isSettingValue) {
			// Prefers the stored FCM_TOKEN and asks PushManager only when that is empty. If both
			// are null or empty, nothing is sent and the token is only logged.
			String token = PreferenceManager.getDefaultSharedPreferences(this).getString("FCM_TOKEN", "");
			if (token.isEmpty()) {
				token = PushManager.getInstance().getToken(this);
			}

			if ((token == null) || token.isEmpty()) {
				Log.d(tag, "setPushNotification: [" + token + "]");
			} else {
				EventManager.getInstance().sendPushToken(value, token);
			}
		}
	}
}
