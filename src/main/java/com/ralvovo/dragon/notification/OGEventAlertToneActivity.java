/*
 * Lets the user pick an alert tone for the device at AppSession.selectedPage in DeviceManager's
 * filtered list. Picking a different row stores the tone key on the Device through setSerial and
 * sends it with setOpuSetting, then previews the tone through an AsyncPlayer; picking the current
 * row only previews it. While resumed, the activity observes EventManager and moves the checked
 * row when an ALERT_TONE packet arrives. onPause stops observing and stops playback.
 */
package com.ralvovo.dragon.notification;

import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.ui.SingleChoiceListFragment;
import com.ralvovo.model.Device;
import com.ralvovo.utils.UrlUtils;
import com.ralvovo.wwalarmdragon.R;

import app.control.AppSession;
import app.control.DeviceCommandSender;
import app.control.DeviceManager;
import app.control.EventManager;
import app.proto.packet.Packet;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class OGEventAlertToneActivity extends SingleChoiceListFragment implements Observer {
	private static final String TAG = OGEventAlertToneActivity.class.getSimpleName();
	
	private AsyncPlayer player;
	/**
	 * Row index of the checked tone, compared against clicks and packets so an unchanged tone is
	 * neither saved nor re-checked.
	 */
	private int selectedToneIndex;
	private Device opuInfo;
	
	private void stopPlayer() {
		if (player != null) {
			player.stop();
		}
	}
	
	private void playTone(int rawResId) {
		if (player == null) {
			// Created on the first preview and reused afterwards; before that, stopPlayer does
			// nothing.
			player = new AsyncPlayer(TAG);
		}
		
		player.stop();
		// Builds an android.resource URI for the raw resource in this package. Passing false for
		// looping plays it once on the music stream.
		String url = "android.resource://" + getPackageName() + "/" + rawResId;
		player.play(this, Uri.parse(url), false, AudioManager.STREAM_MUSIC);
	}
	
	private void saveTone(String zoneName) {
		// The tone key is written into the device's serial field before the whole Device is sent.
		opuInfo.setSerial(zoneName);
		DeviceCommandSender.getInstance().setOpuSetting(opuInfo);
	}
	
	private void selectTone(String key) {
		final int index = UrlUtils.findAlertToneIndex(OGEventAlertToneActivity.this, key);
		// The index is computed on the calling thread, and only the list change is posted to the
		// UI thread, since this runs from update.
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				if (index != selectedToneIndex) {
					getListView().setItemChecked(index, true);
					selectedToneIndex = index;
				}
			}
		});
	}
	
	@Override
	public void onBackRequested() {
		finish();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.getActionBarView().setTitle(getString(R.string.notification_event_alert_tone));
		ListAdapter listAdapter = new ArrayAdapter<CharSequence>(this,
				R.layout.simple_list_item_single_choice,
				android.R.id.text1,
				this.getResources().getStringArray(R.array.alert_tone_display_list));
		this.getListView().setAdapter(listAdapter);
		
		// The device is chosen by AppSession.selectedPage from the filtered list.
		ArrayList<Device> opus = DeviceManager.getInstance().getFilteredOpus();
		// Falls back to null when the list is null or the index is past its end, for example
		// selectedPage 2 with two devices.
		opuInfo = opus != null && AppSession.selectedPage < opus.size() ? opus.get(AppSession.selectedPage) : null;
		if (opuInfo == null) {
			Log.e(TAG, "OpuInfo is null.");
			// Returns right after finish so the list is not checked against a missing device.
			finish();
			return;
		}
		
		selectedToneIndex = UrlUtils.findAlertToneIndex(this, opuInfo.getSerial());
		getListView().setItemChecked(selectedToneIndex, true);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		super.onItemClick(parent, view, position, id);
		
		// The clicked position indexes this key array, so a row past its end is ignored without
		// saving or playing.
		String[] keyList = getResources().getStringArray(R.array.alert_tone_key_list);
		
		if (position >= 0 && position < keyList.length) {
			if (position != selectedToneIndex) {
				saveTone(keyList[position]);
				selectedToneIndex = position;
			}
			
			// The preview plays even when the row was already selected.
			playTone(DragonUiHelper.getRawResId(this, keyList[position]));			
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		EventManager.getInstance().deleteObserver(this);
		stopPlayer();
	}


	@Override
	protected void onResume() {
		super.onResume();
		
		EventManager.getInstance().addObserver(this);
	}


	@Override
	public void update(final Observable observable, final Object data) {
		final Packet packet = (Packet) data;
		
		if (packet.getGroupName().equals("ALERT_TONE")) {
			selectTone(packet.lookupValue("TONE"));
		}
	}
}
