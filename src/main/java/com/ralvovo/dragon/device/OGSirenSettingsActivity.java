/*
 * Shows the current siren delay and duration of one device, and opens OGSirenDelayActivity or
 * OGSirenDurationActivity to change them. On each start it registers with DeviceManager and
 * requests the siren settings. When no one is logged in, it marks the request as pending and sends
 * it when a SERVICE_POLICY packet for this device arrives. A SIREN_DELAY reply for this device is
 * turned from raw values into display text through parallel resource arrays, and the text is
 * written to the two views on the UI thread.
 */
package com.ralvovo.dragon.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.wwalarmdragon.R;

import app.control.AppSession;
import app.control.DeviceCommandSender;
import app.control.DeviceManager;
import app.proto.packet.Packet;

import java.util.Observable;
import java.util.Observer;

public class OGSirenSettingsActivity extends BaseActivity implements Observer {
	private String opuId;
	private TextView delayText, durationText;
	private String[] delaySummaries;
	private String[] delayValues;
	private String[] durationDisplays;
	private String[] durationValues;
	/**
	 * Set when onStart could not send the request because no one is logged in; update clears it
	 * once the request has been sent.
	 */
	private boolean settingsPending;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.siren_settings_layout);

		// The id arrives as EXTRA_OPU_ID but is passed to the child screens as OPU_UID.
		opuId = getIntent().getStringExtra("EXTRA_OPU_ID");
		if (opuId == null) {
			logDebug("Need extra data opu id");
			finish();
		}

		delayText = (TextView) findViewById(R.id.siren_delay_content_text);
		durationText = (TextView) findViewById(R.id.siren_duration_content_text);
		
		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setTitle(getResources().getString(R.string.siren_delay));
		actionBar.setOnActionBarListener(new FinishActivityListener(this));
		
		ViewGroup delayItemLayout = (ViewGroup) findViewById(R.id.siren_delay_item_layout);
		ViewGroup durationItemLayout = (ViewGroup) findViewById(R.id.siren_duration_item_layout);
		delayItemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OGSirenSettingsActivity.this, OGSirenDelayActivity.class);
				intent.putExtra("OPU_UID", opuId);
				startActivity(intent);
			}
		});
		
		durationItemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OGSirenSettingsActivity.this, OGSirenDurationActivity.class);
				intent.putExtra("OPU_UID", opuId);
				startActivity(intent);
			}
		});

		// Arrays are paired by index: delaySummaries[i] describes delayValues[i] and
		// durationDisplays[i] describes durationValues[i]. The delay values come from the same
		// resource that OGSirenDelayActivity sends from.
		delaySummaries = this.getResources().getStringArray(R.array.siren_delay_summary_list);
		delayValues = this.getResources().getStringArray(R.array.siren_delay_value_list);
		durationDisplays = this.getResources().getStringArray(R.array.siren_duration_display_list);
		durationValues = this.getResources().getStringArray(R.array.siren_duration_value_list);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();

		DeviceManager.getInstance().addObserver(this);
		// Settings are requested again on every start, so the texts refresh after returning from a
		// child screen.
		if (AppSession.isLoggedIn()) {
			requestSirenDelay();
		} else {
			settingsPending = true;
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		DeviceManager.getInstance().deleteObserver(this);
	}
	
	@Override
	public void update(Observable observable, Object data) {
		Packet packet = (Packet) data;
		String header = packet.getGroupName();
		if (header.equals("SERVICE_POLICY")) {
			String agentUid = packet.lookupValue("AGENT_UID");
			// Only the first SERVICE_POLICY for this device after a deferred start sends the
			// request; later ones find the flag already cleared.
			if (opuId.equals(agentUid) && settingsPending) {
				settingsPending = false;
				requestSirenDelay();
			}
		} else if (header.equals("SIREN_DELAY")) {
			String opuUid = packet.lookupValue("OPU_UID");
			// Replies about other devices are ignored.
			if (!opuUid.equals(opuId)) {
				return;
			}

			showSirenFromPacket(packet);
		}
	}

	/*
	 * Request the current Siren Delay setting of the device so the UI can be
	 * refreshed when the reply arrives.
	 */
	private void requestSirenDelay() {
		DeviceCommandSender.getInstance().getSirenDelay(opuId);
	}

	private void showSirenFromPacket(Packet packet) {
		if (packet == null) {
			return;
		}

		// SECONDS is read as the delay value and DURATION as the duration value.
		showSirenValues(packet.lookupValue("SECONDS"), packet.lookupValue("DURATION"));
	}
	
	private void updateTexts(final String delayText, final String durationText) {
		// Observer callbacks may arrive off the UI thread, and runOnUiThread moves the view
		// updates onto it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				OGSirenSettingsActivity.this.delayText.setText(delayText);
				OGSirenSettingsActivity.this.durationText.setText(durationText);
			}
		});
	}
	
	private void showSirenValues(String delaySec, String duration) {
		String delaySummary = "";
		String durationDisplay = "";
		
		// The loops do not stop at a match, so if a value appears twice the last match wins; a
		// value not in the list leaves its text empty.
		for (int i = 0; i < delayValues.length; i++) {
			if (delaySec.equals(delayValues[i])) {
				delaySummary = delaySummaries[i];
			}
		}
		
		for (int i = 0; i < durationValues.length; i++) {
			if (duration.equals(durationValues[i])) {
				durationDisplay = durationDisplays[i];
			}
		}
		
		updateTexts(delaySummary, durationDisplay);
	}
}
