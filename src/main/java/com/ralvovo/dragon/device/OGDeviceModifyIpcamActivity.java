/*
 * Shows and edits the settings of one camera device, named by the intent extras "tid", "duid",
 * "opuId" and "LINESTATE". onStart looks up the IpcamInfo in DeviceManager and wires click
 * listeners according to whether the line is active. When the session is logged in and the type is
 * "2", it sends a batch of queries through DeviceCommandSender and WifiApCommands. Replies come
 * back as Packet objects through Observer.update, which switches on the group name, filters by
 * device uid and pushes values into views with runOnUiThread. The recording text combines three
 * separate replies and is drawn only once all three ready flags are set, and onStop resets those
 * flags so the next start queries again.
 */
package com.ralvovo.dragon.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.AppBuildType;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.dragon.arm.OGArmActivity;
import com.ralvovo.dragon.adapter.arm.IpcamSettingsClickListener;
import com.ralvovo.model.Device;
import com.ralvovo.model.Item;
import com.ralvovo.model.IpcamInfo;
import com.ralvovo.utils.DeviceAccessPolicy;
import com.ralvovo.utils.DeviceResourceMaps;
import com.ralvovo.utils.MathUtils;
import com.ralvovo.utils.UrlUtils;
import com.ralvovo.wwalarmdragon.R;

import app.control.AppSession;
import app.control.DeviceCommandSender;
import app.control.DeviceManager;
import app.control.EventManager;
import app.control.WifiApCommands;
import app.control.WifiApManager;
import app.proto.packet.Packet;
import util.log.Logger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Implements Observer to receive packets, View.OnClickListener for the toggle buttons, and
 * DeviceInfo through the getters below. The non-toggle rows go to an IpcamSettingsClickListener
 * built with this activity.
 */
public class OGDeviceModifyIpcamActivity extends BaseActivity implements Observer, View.OnClickListener, DeviceInfo
{
	private ViewGroup wifiSignalLayout;
	private ImageView  wifiSignalImage;
	private View.OnClickListener clickListener;
	/**
	 * Created by onRemoveDevice. It is dismissed when the matching REMOVE_DEVICE packet arrives or
	 * in onDestroy.
	 */
	private ProgressDialog removeProgressDialog;

	private TextView deviceNameView;
	private ToggleButton broadcastModeButton;
	private ToggleButton liveStreamButton;
	private ToggleButton recordAudioButton;
	private ToggleButton autoNightVisionButton;
	
	private LinearLayout wifiNetworkLayout;
	private TextView wifiNetworkText;
	private TextView enableToAccessText;

	private LinearLayout soundDetectLayout;
	private TextView soundDetectText;
	/**
	 * Cached from the device's sensor level in showDeviceOptions and returned by
	 * getSoundSensitivity.
	 */
	private int soundDetectValue;

	private LinearLayout resolutionLayout;
	private TextView resolutionText;

	private LinearLayout ostSizeLayout;
	private TextView ostSizeText;

	private LinearLayout localStorageLayout;
	
	private LinearLayout motionSensitivityLayout;
	private TextView motionSensitivityText;
	private TextView continuousRecordValue;
	private ViewGroup continuousRecordLayout;
	private TextView continuousRecordProText;
	/**
	 * Cached from the device's PIR sensitivity in showDeviceOptions and returned by
	 * getMotionSensitivity.
	 */
	private int motionSensitivityValue;

	private LinearLayout impactSensitivityLayout;
	private TextView impactSensitivityText;

	private ViewGroup enableAccessLayout;

	private Button restartButton;
	/**
	 * Last "ENABLE" value from a RECORD_STATUS packet. sendRecordAudio reuses it so an audio
	 * change resends the current video flag.
	 */
	private String recordEnable;
	/**
	 * Decides whether a REMOVE_DEVICE packet shows the SD card reminder dialog before finishing or
	 * finishes at once.
	 */
	private boolean localRecording;
	private String continuousRecordingLabel;
	/**
	 * The single hint or remove dialog. Each new dialog dismisses the one still showing, so at
	 * most one is open through this field.
	 */
	private AlertDialog alertDialog;
	/**
	 * Installed on the rows and toggles by applyClickListeners while the device line is inactive.
	 */
	private View.OnClickListener offlineClickListener;
	private String deviceType;
	private String deviceUid;
	private String opuId;
	/**
	 * Updated by CONNECT_STATUS packets and written back into the intent. It is also returned
	 * through getLineState.
	 */
	private String lineState;
	/**
	 * Replaced in onStart and when a pending SERVICE_POLICY reload runs. Many methods read it and
	 * return early when it is null.
	 */
	private IpcamInfo device;
	private String deviceName;
	/**
	 * Last "RECORDING_TYPE" from RECORD_STATUS. "3" makes refreshRecordingText show the cloud
	 * label instead of the local one.
	 */
	private String recordingType;

	// for query optimization
	private Set<String> ipdRequested = new HashSet<>();
	/**
	 * Each set holds uids already queried, and the matching request method skips its command once
	 * the uid is present. Only policyRequested is cleared, in onStop, so the stream, config and
	 * ipd queries go out once per activity instance while the record and cloud queries repeat on
	 * every start.
	 */
	private Set<String> streamRequested = new HashSet<>();
	private Set<String> configRequested = new HashSet<>();
	private Set<String> policyRequested = new HashSet<>();
	/**
	 * Set by an IPDLIST packet. The next VIDEO_CONFIG_INFO for this device then requests video
	 * ability info and clears the flag.
	 */
	private boolean refreshPending = false;
	/**
	 * diskInfoReady, recordingLabelReady and cloudRecordReady are set by three different replies,
	 * and refreshRecordingText writes nothing until all are true.
	 */
	private boolean diskInfoReady;
	private boolean recordingLabelReady;
	private boolean cloudRecordReady;
	/**
	 * Set from the disk info status, true only for code 200. It is read only after diskInfoReady
	 * is set.
	 */
	private boolean sdcardAvailable = true;
	private View recordAudioLayout;

	/**
	 * Sends video and audio flags together. The video flag is "1" only when the last ENABLE was
	 * "1", the audio flag comes from the toggle, and recordingType is resent unchanged. Both the
	 * CONTINUERECORD and RECORDAUDIO clicks go through here.
	 */
	private void sendRecordAudio(String ipcamUid)
	{
		String recordVideoStatus = recordEnable.equals("1") ? "1" : "0";

		boolean isChecked = recordAudioButton.isChecked();

		String recordAudioStatus =  isChecked ? "1" : "0";
		
		DeviceCommandSender.getInstance().setRecordStatus(
				ipcamUid, 
				recordVideoStatus, 
				recordAudioStatus,
				recordingType);
	}

	/**
	 * Parses STATUS as an integer: "200" marks the SD card available and any other number, for
	 * example "500", marks it unavailable. A non-numeric value throws, and update's catch absorbs
	 * it.
	 */
	private void onDiskInfoAck(String status)
	{
		IpcamInfo device = DeviceManager.getInstance().findIpcamByUid(deviceUid);

		int errcode = Integer.parseInt(status);
		if (errcode == 200) {
			sdcardAvailable = true;
		} else {
			sdcardAvailable = false;
		}

		// Stores the result on the shared IpcamInfo before the UI step, so other readers of
		// DeviceManager see it too.
		device.setRecordingEnabled(sdcardAvailable);
		runOnUiThread(() -> {
			diskInfoReady = true;
			refreshRecordingText();
		});
	}

	/**
	 * The value is an index into the ost_size_value_list string array, so "2" picks the third
	 * entry. A non-numeric or out-of-range value is caught and the text stays as it was.
	 */
	private void updateOstSize(final String value)
	{
		runOnUiThread(() -> {
			try {
					String[] ostSizeList = getResources().getStringArray(R.array.ost_size_value_list);
					ostSizeText.setText(ostSizeList[Integer.valueOf(value)]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
	}

	private void updatePublicStatus(final String status)
	{
		runOnUiThread(() -> {
			try {
					// Only "1" checks the toggle; any other string unchecks it. runOnUiThread
					// keeps the view change on the UI thread whatever thread update ran on.
					broadcastModeButton.setChecked(status.equals("1"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
	}

	private void updateRecordAudio(final String status)
	{
		runOnUiThread(() -> {
			try {
					recordAudioButton.setChecked(status.equals("1"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
	}

	/**
	 * The cached name belongs to the current WifiApManager agent. It is shown only when that agent
	 * is this device, so another camera's network name is never written here.
	 */
	private void updateWifiName(final String name)
	{
		String ipcamId = deviceUid;
		String wifiAgentUid = WifiApManager.getInstance().getAgentUid();
		if (!ipcamId.equals(wifiAgentUid)) return;
		runOnUiThread(() -> wifiNetworkText.setText(name));
	}

	/**
	 * With status "1", type "0" maps to intelligent, "1" to constant and "2" to disabled. A status
	 * other than "1" always gives disabled. Other types, such as "3", leave the previous label,
	 * which refreshRecordingText replaces with the cloud text in that case.
	 */
	private void updateContinuousRecording(final String status, final String recordingType)
	{
		runOnUiThread(() -> {
				try {
					if ("1".equals(status)) {
						switch (recordingType) {
							case "0":
								continuousRecordingLabel = getString(R.string.continuous_recording_intelligent);
								break;
							case "1":
								continuousRecordingLabel = getString(R.string.continuous_recording_constant);
								break;
							case "2":
								continuousRecordingLabel = getString(R.string.disabled);
								break;
						}
					} else {
						continuousRecordingLabel = getString(R.string.disabled);
					}
					// Marks the label ready even when no case matched, so the recording text can
					// still be drawn for type "3".
					recordingLabelReady = true;
					refreshRecordingText();
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
	}

	private void updateWifiSignal(final String ssid, final String mSignal)
	{
		runOnUiThread(() -> {
						// A valid strength reply replaces the no-signal placeholder with the
						// signal row.
						findViewById(R.id.no_wifi_signal_layout).setVisibility(View.GONE);
						wifiSignalLayout.setVisibility(View.VISIBLE);

						// MathUtils.clampIndex bounds the parsed strength by the icon array length
						// before it indexes the array.
						int iSignal = MathUtils.clampIndex(Integer.valueOf(mSignal), WifiApManager.WIFI_SIGNAL_ICONS.length);
						wifiSignalImage.setImageResource(WifiApManager.WIFI_SIGNAL_ICONS[iSignal]);

						// display network name
						wifiNetworkText.setText(ssid);
					});
	}

	/**
	 * Name and visibility work runs on the UI thread. The network queries run on the calling
	 * thread and only for type "2".
	 */
	private void loadDeviceInfo()
	{
		runOnUiThread(() -> {
				deviceName = DeviceManager.getInstance().getDisplayValue(deviceType, deviceUid);
				deviceNameView.setText(deviceName);
				hideOptionalViews();
			});

		if ("2".equals(deviceType)) {
			requestDeviceData();
		}
	}

	private void requestDeviceData()
	{
		// The WifiApManager observer is registered before any query is sent, so the WiFi replies
		// those queries produce reach update.
		registerWifiObserver();
		requestIpdInfo();
		requestStreamInfo();
		requestCameraConfig();
		requestPolicyInfo();
		requestDeviceStatus();
		requestSignalStrength();
		DeviceCommandSender.getInstance().getVideoAbilityInfo(deviceUid, "0");
	}

	/**
	 * Returns the id of the first config entry whose code UrlUtils.isEnabledFlag accepts, or ""
	 * when none does.
	 */
	private String getConnectedWifiName()
	{
		List<Item> configList = WifiApManager.getInstance().getConfigList();
		for (Item wifiConfig : configList) {
			if (UrlUtils.isEnabledFlag(wifiConfig.getCode())) {
				return wifiConfig.getId();
			}
		}
		return "";
	}

	private void registerWifiObserver() {
		if ("2".equals(deviceType)) {
			WifiApManager.getInstance().addObserver(this);
			// Shows the cached network name before clearLists empties the config list, then
			// requests a fresh list. Reversing these steps would always read an empty list. The
			// observer is removed in onStop.
			updateWifiName(getConnectedWifiName());
			WifiApManager.getInstance().clearLists();
			WifiApCommands.getInstance().requestWifiConfigList(deviceUid);
		}
	}

	private void requestDeviceStatus()
	{
		if ("2".equals(deviceType)) {
			DeviceCommandSender.getInstance().getLocalStorageStatus(deviceUid);
		}
	}

	/**
	 * Returns early when the device is not yet known. Otherwise it queries when this uid has not
	 * been queried since the last onStop, and also whenever the device has no IP address yet, so
	 * such a device is queried again on each call.
	 */
	private void requestPolicyInfo()
	{
		if ("2".equals(deviceType)) {
			IpcamInfo device = this.device;
			if (device == null) {
				return;
			}
			String ip = device.getIpAddress();
			if (!policyRequested.contains(deviceUid) || ip == null || ip.isEmpty()) {
				DeviceCommandSender.getInstance().getRecordStatus(deviceUid);
				DeviceCommandSender.getInstance().getCloudRecordStatus(deviceUid);
				policyRequested.add(deviceUid);
			}
		}
	}

	private void requestCameraConfig()
	{
		if ("2".equals(deviceType)) {
			if (!configRequested.contains(deviceUid)) {
				DeviceCommandSender.getInstance().getViewableStatus(deviceUid);
				configRequested.add(deviceUid);
			}
		}
	}

	/**
	 * Only the OK button is offered, and cancelling by back or outside touch is disabled, so the
	 * hint closes only through OK.
	 */
	private void showHintDialog(int labelId)
	{
		if (alertDialog != null && alertDialog.isShowing())
		{
			alertDialog.dismiss();
		}

		DialogInterface.OnClickListener actionListener = (dialog, which) -> dialog.dismiss();

		alertDialog = DragonUiHelper.createAlertDialog(this, -1, labelId, R.string.ok, actionListener);

		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	private void requestStreamInfo()
	{
		if ("2".equals(deviceType)) {
			if (!streamRequested.contains(deviceUid)) {
				DeviceCommandSender.getInstance().getPublicStatus(deviceUid);
				streamRequested.add(deviceUid);
			}
		}
	}

	/**
	 * Not deduplicated. The WiFi config info is requested on every call unless the known device is
	 * an S camera model.
	 */
	private void requestSignalStrength()
	{
		if ("2".equals(deviceType)) {
			IpcamInfo device = this.device;
			if (device == null || !device.isScameraModel()) {
				WifiApCommands.getInstance().requestWifiConfigInfo(deviceUid);
			}
		}
	}

	private void requestIpdInfo()
	{
		if ("2".equals(deviceType)) {
			if (!ipdRequested.contains(deviceUid)) {
				DeviceCommandSender.getInstance().getVideoConfigInfo(deviceUid);
				ipdRequested.add(deviceUid);
			}
		}
	}

	/**
	 * Example: all flags true, type "1", no SD card gives the no_sdcard text instead of the
	 * constant label. Type "3" formats the cloud label with the detection mode name, or "?" when
	 * that name is null or empty.
	 */
	private void refreshRecordingText()
	{
		if (cloudRecordReady && recordingLabelReady && diskInfoReady) {
			if ("3".equals(recordingType)) {
				String cloudName = device.getDetectionConfig().mode;
				if (cloudName == null || cloudName.isEmpty()) {
					cloudName = "?";
				}
				final String labelText = String.format(Locale.getDefault(),
						getString(R.string.continuous_recording_cloud_x_short), cloudName);
				continuousRecordValue.setText(labelText);
			} else {
				if (!sdcardAvailable) {
					continuousRecordValue.setText(getString(R.string.no_sdcard));
				} else {
					continuousRecordValue.setText(continuousRecordingLabel);
				}
			}
		}
	}

	/**
	 * Called from onStart and after every packet, so the listeners follow the device's current
	 * line state. Only the eight controls below are switched. The continuous recording, local
	 * storage and name rows keep the listener set in onCreate.
	 */
	private void applyClickListeners()
	{
		if ((deviceUid==null)||(device == null))
		{
			return;
		}

		//hide the restart button for S camera
		if(device.isScameraModel()){
			String function = device.getFunction();
			if((function == null) ||(!function.contains("reboot_cam"))){
				restartButton.setVisibility(View.GONE);
			}
		}

		if (device.isLineActive())
		{
			broadcastModeButton.setOnClickListener(this);
			liveStreamButton.setOnClickListener(this);
			motionSensitivityLayout.setOnClickListener(clickListener);
			soundDetectLayout.setOnClickListener(clickListener);
			impactSensitivityLayout.setOnClickListener(clickListener);
			resolutionLayout.setOnClickListener(clickListener);
			ostSizeLayout.setOnClickListener(clickListener);
			wifiNetworkLayout.setOnClickListener(clickListener);
		}else{ //If device is offline, user can't click all
			broadcastModeButton.setOnClickListener(offlineClickListener);
			liveStreamButton.setOnClickListener(offlineClickListener);
			motionSensitivityLayout.setOnClickListener(offlineClickListener);
			soundDetectLayout.setOnClickListener(offlineClickListener);
			impactSensitivityLayout.setOnClickListener(offlineClickListener);
			resolutionLayout.setOnClickListener(offlineClickListener);
			ostSizeLayout.setOnClickListener(offlineClickListener);
			wifiNetworkLayout.setOnClickListener(offlineClickListener);
		}
	}

	/**
	 * Everything optional is first set to GONE, and showDeviceOptions then re-shows what the
	 * current function list allows, so a capability that disappears also hides its row. View calls
	 * require the UI thread.
	 */
	private void hideOptionalViews()
	{
		motionSensitivityLayout.setVisibility(View.GONE);
		resolutionLayout.setVisibility(View.GONE);
		wifiNetworkLayout.setVisibility(View.GONE);
		continuousRecordLayout.setVisibility(View.GONE);
		continuousRecordProText.setVisibility(View.GONE);
		impactSensitivityLayout.setVisibility(View.GONE);
		showDeviceOptions();
	}

	/**
	 * Used from packet callbacks, which may run off the UI thread.
	 */
	private void hideOptionalViewsOnUiThread()
	{
		runOnUiThread(this::hideOptionalViews);
	}

	/**
	 * The function string is split on commas and matched by whole entry, so "home-ap,ir" yields
	 * exactly those two entries. The rows under the agent check are updated only when the device
	 * has an opu id.
	 */
	private void showDeviceOptions()
	{
		resolutionLayout.setVisibility(View.VISIBLE);
		enableAccessLayout.setVisibility(View.VISIBLE);
		enableToAccessText.setVisibility(View.VISIBLE);
		IpcamInfo device = this.device;
		if (device != null) {
			String availableFunctions = device.getFunction();
			if (availableFunctions == null) availableFunctions = "";
			List<String> functions = Arrays.asList(availableFunctions.split(","));
			String agentUid = device.getOpuId();			
			if (agentUid != null) {
				Device agent = DeviceManager.getInstance().findOpuByUid(agentUid);
				// The WiFi network row needs all of these: the "home-ap" entry, a known agent
				// whose home AP is not disabled, and a device that is not an S camera.
				if (functions.contains("home-ap")) {
					if (agent != null ) {
						if (!agent.isHomeApDisabled()) {
							//Never show this for s-Camera
							if (!device.isScameraModel())
							{
								wifiNetworkLayout.setVisibility(View.VISIBLE);
							}
						}
					}
				}
				if (functions.contains("continuous-recording")) {
					continuousRecordLayout.setVisibility(View.VISIBLE);
					continuousRecordProText.setVisibility(View.VISIBLE);
				}
				if(!functions.contains("audiosend")){
					recordAudioLayout.setVisibility(View.GONE);
					findViewById(R.id.ipcam_record_audio_desc_view).setVisibility(View.GONE);
				}
				updateResolutionText(device);
				String ostSizeStr = device.getStatusText();
				// An empty status text hides the OST size row. Otherwise the text is passed on as
				// the index into the size array.
				if (ostSizeStr.isEmpty()) {
					ostSizeLayout.setVisibility(View.GONE);
				} else {
					ostSizeLayout.setVisibility(View.VISIBLE);
					updateOstSize(ostSizeStr);
				}
			}

			updateLocalRecording(device);
			
			if (device.isSoundDetect()) {
				soundDetectLayout.setVisibility(View.VISIBLE);
				soundDetectValue = device.getSensorLevel();
				// A level of 0 shows an empty text, and any other level shows the percentage
				// string, for example 40 formats as R.string.percentage with 40.
				soundDetectText.setText(soundDetectValue == 0 ? "" : getString(R.string.percentage, soundDetectValue));
			} else {
				soundDetectLayout.setVisibility(View.GONE);
			}

			if (device.isPirFunction())
			{
				motionSensitivityLayout.setVisibility(View.VISIBLE);
				motionSensitivityValue = device.getPirSensitivity();
				motionSensitivityText.setText(motionSensitivityValue == 0 ? "" : getString(R.string.percentage, motionSensitivityValue));
			} else {
				motionSensitivityLayout.setVisibility(View.GONE);
			}

			if (device.isImpactFunction()) {
				impactSensitivityLayout.setVisibility(View.VISIBLE);
				// The impact sensitivity value is read from getDisplayOrder on the device.
				int impactSensitivity = device.getDisplayOrder();
				impactSensitivityText.setText(impactSensitivity == 0 ? "" : getString(R.string.percentage, impactSensitivity));
			} else {
				impactSensitivityLayout.setVisibility(View.GONE);
			}

			if (functions.contains("ir")) {
				findViewById(R.id.auto_night_vision_layout).setVisibility(View.VISIBLE);
				findViewById(R.id.auto_night_vision_description).setVisibility(View.VISIBLE);
				// The night vision toggle is checked only when the stream type is "1".
				autoNightVisionButton.setChecked("1".equals(device.getStreamType()));
			}
		}
	}

	@Override
	public String getOpuId()
	{
		return opuId;
	}

	@Override
	public String getDeviceTypeId()
	{
		return deviceType;
	}

	@Override
	public int getSoundSensitivity()
	{
		return soundDetectValue;
	}

	@Override
	public void setLineState(String name)
	{
		lineState = name;
	}

	/**
	 * Only request code 2 is handled. RESULT_OK opens OGArmActivity with a boolean extra set to
	 * true, RESULT_CANCELED finishes this screen, and other results are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 2)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				Intent arm = new Intent(this, OGArmActivity.class);
				arm.putExtra("com.ralvovo.dragon.arm.OGArmActivity.CDASuccess", true);
				startActivity(arm);
			}
			else if (resultCode == Activity.RESULT_CANCELED)
			{
				finish();
			}
		}
	}

	@Override
	public int getRecordingMode()
	{
		return 0;
	}

	@Override
	public String getDeviceName()
	{
		return deviceName;
	}

	@Override
	public String getDeviceUid()
	{
		return deviceUid;
	}

	/**
	 * Acts only for type "2", which the code marks as IPCAM, and dispatches on the view's tag. A
	 * ToggleButton has already flipped its state when this runs, so isChecked is the new value.
	 * Any exception, such as a failed cast, is caught and logged.
	 */
	@Override
	public void onClick(View view)
	{
		try {
			if ("2".equals(deviceType)) { // IPCAM
				ToggleButton buttonView =(ToggleButton) view;

				boolean isCheck = buttonView.isChecked();

				String type = (String) view.getTag();
				switch (type) {
				case "BORADCAST":
					//service request
					DeviceCommandSender.getInstance().setPublicStatus(deviceUid, isCheck ? "1" : "0");
					if (isCheck){
						showHintDialog(R.string.ipcam_broadcast_now);
					}
					if(device != null){
						device.setReady(isCheck);
					}
					break;
				case "LIVESTREAM":
					DeviceCommandSender.getInstance().setViewableStatus(deviceUid, isCheck ? "1" : "0");
					if (isCheck) {
					showHintDialog(R.string.ipcam_turnon_notice);
					} else {
					showHintDialog(R.string.ipcam_turnoff_notice);
					}
					break;
				case "CONTINUERECORD":
					// Check for subscribed here
					Device agent = DeviceManager.getInstance().findOpuByUid(opuId);
					boolean isAgentSubscribed = DeviceAccessPolicy.INSTANCE.isOpuPushEnabled(agent);
					if(!isAgentSubscribed){
						continuousRecordValue.setText(getString(R.string.disabled));
						DragonUiHelper.showSubscribeNotice(this, R.string.in_plan_to_view_event, agent.getAddress());
						break;
					}

					if (isCheck) {
						showHintDialog(R.string.ipcam_continuerecord_on);
					}
					sendRecordAudio(deviceUid);
					break;
				case "RECORDAUDIO":
					if (recordAudioButton.isChecked()) {
						showHintDialog(R.string.ipcam_record_audio_on_hint);
					} else {
						showHintDialog(R.string.ipcam_record_audio_off_hint);
					}

					sendRecordAudio(deviceUid);
					break;
				case "AUTO_NIGHT_VISION":
					// The new stream type is set on the device first, so setImageParam sends it
					// together with the device's current mirror and light settings.
					device.setStreamType(isCheck?"1" : "0");
					DeviceCommandSender.getInstance().setImageParam(deviceUid
						,device.getMirrorV(),device.getMirrorH(),
						device.getLightMode(),device.getStreamType());
					break;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Only finds views and sets default listeners and states. Device lookup and queries wait for
	 * onStart. The observers registered here are removed in onDestroy, and the intent extras are
	 * read last because every handler that uses them runs later.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_device_ipcam);

		clickListener = new IpcamSettingsClickListener(this, this);

		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setOnActionBarListener(new FinishActivityListener(this));
		actionBar.setTitle(getString(R.string.edit_ipcam));

		wifiSignalLayout = (ViewGroup) findViewById(R.id.wifi_signal_layout);
		wifiSignalImage = (ImageView) findViewById(R.id.wifi_signal_img);

		deviceNameView = (TextView) findViewById(R.id.deviceName);
		ViewGroup deviceName = (ViewGroup) findViewById(R.id.deviceNameLayout);
		deviceName.setOnClickListener(clickListener);

		enableToAccessText = (TextView) findViewById(R.id.ipcam_enable_to_access);

		//restart ipcam
		restartButton = (Button) findViewById(R.id.restartBtn);
		restartButton.setOnClickListener(clickListener);

		//remove ipcam
		Button removeButton = (Button) findViewById(R.id.removeBtn);
		removeButton.setOnClickListener(clickListener);

		//broadcast mode
		ViewGroup broadcastLayout = (ViewGroup) findViewById(R.id.ipcam_broadcast_layout);
		broadcastModeButton = (ToggleButton) findViewById(R.id.ipcambroadcastmodebtn);
		broadcastModeButton.setTag("BORADCAST");
		broadcastModeButton.setChecked(false);
		broadcastModeButton.setOnClickListener(this);
		// Build configuration can hide the broadcast row and its text. The toggle is still wired
		// either way.
		if(!AppBuildType.SignUpConfig.isBroadcastEnabled())
		{
			broadcastLayout.setVisibility(View.GONE);
			((TextView)findViewById(R.id.ipcam_broadcast_text)).setVisibility(View.GONE);
		}
		//live stream
		enableAccessLayout = (ViewGroup) findViewById(R.id.ipcam_enableAccess_layout);
		liveStreamButton = (ToggleButton) findViewById(R.id.ipcamenablemodebtn);
		liveStreamButton.setTag("LIVESTREAM");
		// Starts checked until a VIEWABLE_STATUS reply sets the real state.
		liveStreamButton.setChecked(true);
		liveStreamButton.setOnClickListener(this);

		//continuous record
		continuousRecordLayout = (ViewGroup) findViewById(R.id.ipcam_continuerecord_layout);
		continuousRecordLayout.setOnClickListener(clickListener);
		continuousRecordValue = (TextView) findViewById(R.id.continuous_recording_value);
		continuousRecordProText = (TextView) findViewById(R.id.ipcam_continue_record_pro);

		motionSensitivityLayout = (LinearLayout) findViewById(R.id.motion_sensitivity_layout);
		motionSensitivityLayout.setOnClickListener(clickListener);
                
		motionSensitivityText = (TextView) findViewById(R.id.motion_sensitivity_value);
		motionSensitivityText.setVisibility(View.VISIBLE);

		soundDetectLayout = (LinearLayout) findViewById(R.id.sound_detect_layout);
		soundDetectLayout.setOnClickListener(clickListener);
		soundDetectText = (TextView) findViewById(R.id.sound_detect_sensitivity);

		impactSensitivityLayout = (LinearLayout) findViewById(R.id.impact_sensitivity_layout);
		impactSensitivityLayout.setOnClickListener(clickListener);
		impactSensitivityText = (TextView) findViewById(R.id.impact_sensitivity_value);

		resolutionLayout = (LinearLayout) findViewById(R.id.resolution_layout);
		resolutionLayout.setOnClickListener(clickListener);
		resolutionText = (TextView) findViewById(R.id.resolution_value);
		
		ostSizeLayout = (LinearLayout) findViewById(R.id.ost_size_layout);
		ostSizeLayout.setOnClickListener(clickListener);
		ostSizeText = (TextView) findViewById(R.id.ost_size_value);
		
		wifiNetworkLayout = (LinearLayout) findViewById(R.id.wifi_network_layout);
		wifiNetworkLayout.setOnClickListener(clickListener);
		wifiNetworkText = (TextView) findViewById(R.id.wifi_network_name);
		
		localStorageLayout = (LinearLayout) findViewById(R.id.local_storage_layout);
		localStorageLayout.setOnClickListener(clickListener);

		View parentLayout = findViewById(R.id.change_device_parent_layout);
		// Hides the soft keyboard on any touch and returns false, so the touch still reaches the
		// views beneath.
		parentLayout.setOnTouchListener((v, event) -> {
			hideKeyboard(v);
			return false;
		});

		// The toggle has already flipped when this runs, so flipping it back keeps the display on
		// the state the device actually has, while the dialog explains why.
		offlineClickListener = view -> {
			//show dialog
			showHintDialog(R.string.Resolution_offline_prompt);
			if (view instanceof ToggleButton) {
				ToggleButton buttonView =(ToggleButton) view;
				//Reverse the toggle buttons' states
				buttonView.setChecked(!buttonView.isChecked());
			}
		};

		recordAudioLayout = findViewById(R.id.ipcam_record_audio_layout);
		recordAudioButton = (ToggleButton) findViewById(R.id.ipcam_record_audio_btn);
		recordAudioButton.setTag("RECORDAUDIO");
		recordAudioButton.setChecked(false);
		recordAudioButton.setOnClickListener(this);
		//auto night vision
		autoNightVisionButton = (ToggleButton)findViewById(R.id.auto_night_vision_button);
		autoNightVisionButton.setTag("AUTO_NIGHT_VISION");
		autoNightVisionButton.setOnClickListener(this);
		
		DeviceManager.getInstance().addObserver(this);
		EventManager.getInstance().addObserver(this);
		Intent intent = getIntent();
		deviceType = intent.getStringExtra("tid");
		deviceUid = intent.getStringExtra("duid");
		opuId = intent.getStringExtra("opuId");
		lineState = intent.getStringExtra("LINESTATE");
	}

	/**
	 * Open dialogs are dismissed before the window goes away so none is left attached to a
	 * finished activity.
	 */
	@Override
	protected void onDestroy()
	{
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		if (removeProgressDialog != null && removeProgressDialog.isShowing()) {
			removeProgressDialog.dismiss();
		}
		super.onDestroy();
		DeviceManager.getInstance().deleteObserver(this);
		EventManager.getInstance().deleteObserver(this);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The device is looked up again on every start, because the cached IpcamInfo may have
		// changed while the screen was stopped.
		device = DeviceManager.getInstance().findIpcamByUid(deviceUid);
		applyClickListeners();
		if(AppSession.isLoggedIn()) {
			loadDeviceInfo();
		} else {
			// isResumed, declared outside this class, defers loading until a SERVICE_POLICY packet
			// arrives. update then reloads the device and calls loadDeviceInfo.
			isResumed = true;
		}
	}

	@Override
	public void onStop()
	{
		try {
			super.onStop();
			// Clearing the ready flags keeps a restart from drawing the recording text out of
			// replies from an earlier visit. Clearing policyRequested makes the record and cloud
			// status queries go out again.
			diskInfoReady = false;
			recordingLabelReady = false;
			cloudRecordReady = false;
			if ("2".equals(deviceType)) {
				WifiApManager.getInstance().deleteObserver(this);
			}
			if (policyRequested != null) {
				policyRequested.clear();
			}
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Most cases compare the packet's AGENT_UID with deviceUid. CLOUD_RECORD_STATUS uses
	 * DEVICE_UID, and SERVICE_POLICY goes through isCurrentDevice. Every packet ends with
	 * applyClickListeners, and any exception from a bad packet is caught and logged.
	 */
	@Override
	public void update(Observable observable, Object data)
	{
		try {
			Packet packet = (Packet) data;
			String message = packet.getGroupName();
			String agentUid = packet.lookupValue("AGENT_UID");
			switch (message) {
				case "SERVICE_POLICY" :
					// A deferred start takes priority: it reloads the device and runs the full
					// load with queries. Otherwise only the visibility of the optional rows is
					// recomputed.
					if (isCurrentDevice(packet.lookupValue("AGENT_UID"))||isResumed==true) {
						if (isResumed == true) {
							isResumed = false;
							device = DeviceManager.getInstance().findIpcamByUid(deviceUid);
							loadDeviceInfo();
						} else {
							hideOptionalViewsOnUiThread();
						}
					}
					break;
				case "RENAME_DEVICE" :
					if (packet.lookupValue("DUID").equals(deviceUid)) {
						deviceName = packet.lookupValue("NAME");
						runOnUiThread(() -> deviceNameView.setText(deviceName));
					}
					break;
				case "REMOVE_DEVICE" :
					if (packet.lookupValue("DUID").equals(deviceUid)) {
						runOnUiThread(() -> {
									if (removeProgressDialog != null && removeProgressDialog.isShowing()) {
										removeProgressDialog.dismiss();
									}
									if (localRecording) {
										showRemoveDeviceDialog(
												(dialog, which) -> {
											dialog.dismiss();
											finish();
										});
									} else {
										finish();
									}
								});
					}
					break;
				case "CONNECT_STATUS" :
					if (packet.lookupValue("DUID").equals(deviceUid)) {
						// Written back into the intent extra as well, so later getIntent reads see
						// the latest state.
						lineState = packet.lookupValue("STATUS");
						Intent intent = getIntent();
						intent.putExtra("LINESTATE",lineState);
					}
					break;
				case "MEDIA_FUNC_REPORT" :
					if (deviceType.equals("2")) //IPCAM
					{	
						if (agentUid.equals(deviceUid)) {
							hideOptionalViewsOnUiThread();
						}
					}
					break;
				case "VIDEO_CONFIG_INFO" :
					if (agentUid.equals(deviceUid)) {
						IpcamInfo device = DeviceManager.getInstance().findIpcamByUid(agentUid);
						updateResolutionText(device);
						// Video ability info is requested only for the VIDEO_CONFIG_INFO that
						// follows an IPDLIST.
						if (refreshPending) {
							DeviceCommandSender.getInstance().getVideoAbilityInfo(deviceUid, "0");
							refreshPending = false;
						}
					}
					break;
				case "PUBLIC_STATUS" :
					if (agentUid.equals(deviceUid)) {
						String status = packet.lookupValue("STATUS");
						updatePublicStatus(status);
					}
					break;
				case "VIEWABLE_STATUS" :
					if (agentUid.equals(deviceUid)) {
						String status = packet.lookupValue("ENABLE");
						updateViewable(status);
					}
					break;
				case "RECORD_STATUS" :
					if (agentUid.equals(deviceUid)) {
						updateRecordStatus(packet);
					}
					break;
				case "CLOUD_RECORD_STATUS"  :
					Logger.log(packet.toString());
					String cloudDeviceUid = packet.lookupValue("DEVICE_UID");
					if (deviceUid.equals(cloudDeviceUid)) {
						cloudRecordReady = true;
						runOnUiThread(this::refreshRecordingText);
					}
					break;
				case "IPDLIST" :
					// Not filtered by uid. Any IPDLIST re-queries this device's video config and
					// arms refreshPending.
					if (deviceUid != null) {
						DeviceCommandSender.getInstance().getVideoConfigInfo(deviceUid);
						refreshPending = true;
					}
					break;
				case "GET_DISK_INFO_ACK" :
					agentUid = packet.lookupValue("AGENT_UID");
					String status = packet.lookupValue("STATUS");
					if (agentUid.equals(deviceUid)) {
						onDiskInfoAck(status);
					}
					break;
				case "WIFI_CONFIG_INFO" :
					if (deviceUid.equals(packet.lookupValue("AGENT_UID"))) {
						String wifiNetworkName = packet.lookupValue("SSID");
						String mSignal = packet.lookupValue("WIFI_STRENGTH");
						// Only all-digit strengths pass, so "60" is drawn and "-60" or "" is
						// skipped before updateWifiSignal parses it. The line must also be active.
						Pattern p = Pattern.compile("[0-9]+");  
						Logger.log("WIFI_CONFIG_INFO ssid:" + wifiNetworkName + " strength:" + mSignal);
						if (device.isLineActive() && p.matcher(mSignal).matches()) {
							updateWifiSignal(wifiNetworkName, mSignal);
						}
					}
					break;
			}
			applyClickListeners();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Replaces any removal dialog already showing with an indeterminate, cancelable one. It is
	 * dismissed by the matching REMOVE_DEVICE packet or by onDestroy.
	 */
	@Override
	public void onRemoveDevice()
	{
		if (removeProgressDialog != null && removeProgressDialog.isShowing())
		{
			removeProgressDialog.dismiss();
		}

		removeProgressDialog = new ProgressDialog(this, 5);
		removeProgressDialog.setIndeterminate(true);
		removeProgressDialog.setCancelable(true);
		removeProgressDialog.setMessage(getString(R.string.removing));
		removeProgressDialog.show();
	}

	@Override
	public int getPosition()
	{
		return 0;
	}

	@Override
	public String getLineState()
	{
		return lineState;
	}

	@Override
	public int getMotionSensitivity()
	{
		return motionSensitivityValue;
	}

	private void updateViewable(final String status)
	{
		runOnUiThread(() -> {
					try {
							liveStreamButton.setChecked(status.equals("1"));
						} catch (Exception e) {
							e.printStackTrace();
						}
					});
	}

	/**
	 * resolutionLabels maps the device's record mode to a string resource. A mode with no entry
	 * leaves the current text unchanged.
	 */
	private void updateResolutionText(final IpcamInfo device)
	{
		if (device == null) return;
		runOnUiThread(() -> {
				Integer value = DeviceResourceMaps.resolutionLabels.get(device.getRecordMode());
				if (value != null)
				{
					resolutionText.setText(getString(value));
				}
			});
	}

	/**
	 * Resets the flag on each call and then uses a substring check on the whole function string,
	 * unlike the entry match in showDeviceOptions. The storage row is made visible here but never
	 * hidden.
	 */
	private void updateLocalRecording(final IpcamInfo device)
	{
		localRecording = false;
		if (device != null && device.getFunction()!=null && device.getFunction().contains("local-recording")) {
			localRecording = true;
			localStorageLayout.setVisibility(View.VISIBLE);
		} 
	}

	/**
	 * True when the uid is this device and the type is "1", or when the uid equals opuId. For a
	 * type "2" device, only the opu id matches.
	 */
	private boolean isCurrentDevice(final String uid)
	{
		return (deviceType.equals("1") && deviceUid.equals(uid)) || opuId.equals(uid);
	}

	private void updateRecordStatus(final Packet packet)
	{
		// Both values are kept in fields before the label update, so sendRecordAudio and
		// refreshRecordingText reuse them later.
		recordEnable = packet.lookupValue("ENABLE");
		recordingType = packet.lookupValue("RECORDING_TYPE");
		updateContinuousRecording(recordEnable, recordingType);
		updateRecordAudio(packet.lookupValue("ENABLE_AUDIO"));
	}
	/**
	 * Shown before finishing when the removed device had local recording. The caller's listener
	 * dismisses it and finishes the activity.
	 */
	private void showRemoveDeviceDialog(DialogInterface.OnClickListener listener)
	{
		if (alertDialog != null && alertDialog.isShowing())
		{
			alertDialog.dismiss();
		}
		alertDialog = DragonUiHelper.createAlertDialog(this, -1, R.string.remove_device_remind_sd_message, R.string.ok, listener);
		alertDialog.setCancelable(false);
		alertDialog.show();
	}
}
