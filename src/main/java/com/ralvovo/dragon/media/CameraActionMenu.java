/*
 * Shows a quick-action popup of camera settings for one device and reacts to the chosen item. A
 * click either toggles a "0"/"1" image setting, opens a panel on the video activity, or sends a
 * move, switch or flash command. A toggle updates the cached IpcamInfo through applySetting and
 * then sends all image values to the device together. show looks the camera up by deviceId each
 * time it runs, and the chained setters only decide which items it adds. The three mode strings
 * are static, so they are shared across menus; show reloads them from the camera before a toggle
 * uses them.
 */
package com.ralvovo.dragon.media;

import android.app.Activity;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.ui.QuickActionItem;
import com.ralvovo.dragon.ui.QuickActionPopup;
import com.ralvovo.model.ProductTourManager;
import com.ralvovo.model.IpcamInfo;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceCommandSender;
import app.control.MessageSender;
import app.control.DeviceManager;

/**
 * Builds the camera settings popup and handles its clicks. The action id of each item added in
 * show must match a case in onItemClick. The setters only decide which items show adds.
 */
public class CameraActionMenu
		implements QuickActionPopup.ItemClickListener {
	
	/**
	 * Besides gating items in show, this flag and goDefaultPosEnabled choose the move command that
	 * item 3 sends.
	 */
	private boolean setDefaultPosEnabled = false;
	private boolean goDefaultPosEnabled = false;
	private boolean doorSwitchEnabled = false;
	private boolean wdrEnabled = false;
	private boolean motionEnabled = false;
	private boolean soundEnabled = false;
	private boolean impactEnabled = false;
	private boolean switchCameraEnabled = false;
	private boolean autoNightVisionEnabled = false;
	private Activity activity;
	private String deviceId = "";
	// "0"/"1" setting values, shared by all menus
	private static String mirrorMode = "0";
	private static String lightMode = "1";
	private static String nightVisionMode = "1";
	
	public CameraActionMenu(Activity activity) {
		this.activity = activity;
	}
	
	public CameraActionMenu setDeviceId(String deviceId) {
		this.deviceId = deviceId;
		return this;
	}
	
	public CameraActionMenu setImpactDetection(boolean impactEnabled) {
		this.impactEnabled = impactEnabled;
		return this;
	}
	
	public CameraActionMenu setDoorSwitch(boolean doorSwitchEnabled) {
		this.doorSwitchEnabled = doorSwitchEnabled;
		return this;
	}
	
	public CameraActionMenu setMotionDetection(boolean motionEnabled) {
		this.motionEnabled = motionEnabled;
		return this;
	}
	
	public CameraActionMenu setGoDefaultPos(boolean goDefaultPosEnabled) {
		this.goDefaultPosEnabled = goDefaultPosEnabled;
		return this;
	}
	
	public CameraActionMenu setSetDefaultPos(boolean setDefaultPosEnabled) {
		this.setDefaultPosEnabled = setDefaultPosEnabled;
		return this;
	}
	
	public CameraActionMenu setSoundDetection(boolean soundEnabled) {
		this.soundEnabled = soundEnabled;
		return this;
	}
	
	public CameraActionMenu setSwitchCamera(boolean switchCameraEnabled) {
		this.switchCameraEnabled = switchCameraEnabled;
		return this;
	}
	
	public CameraActionMenu setWdr(boolean wdrEnabled) {
		this.wdrEnabled = wdrEnabled;
		return this;
	}

	public CameraActionMenu setAutoNightVision(boolean autoNightVisionEnabled) {
		this.autoNightVisionEnabled = autoNightVisionEnabled;
		return this;
	}
	
	public void show() {
		
		// The camera is looked up again on every show. When it is not found, only the items that
		// need no camera data are added.
		IpcamInfo ipcam = DeviceManager.getInstance().findIpcamByUid(deviceId);
		boolean isScamera = ipcam != null && ipcam.isSCamera();
		final QuickActionPopup popup = new QuickActionPopup(activity, 1);
		
		// For a camera that is not an S camera, all three static modes are reloaded from this
		// camera. A later toggle therefore starts from its current values rather than from another
		// menu's values.
		if (!isScamera && ipcam != null) {
			mirrorMode = ipcam.getMirrorMode();
			lightMode = ipcam.getLightMode();
			nightVisionMode = ipcam.getAutoNightVision();
			QuickActionItem flip = new QuickActionItem(0, activity.getString(R.string.flip_camera_view));
			flip.setSummary("flip_camera");
			popup.addItem(flip);
		}
		
		if (doorSwitchEnabled && ipcam != null) {
			lightMode = ipcam.getLightMode();
			QuickActionItem item = null;
			// The label offers the opposite of the current light mode: "1" offers outdoor, and
			// case 1 then flips the mode to "0".
			if (lightMode.equals("1")) {
				item = new QuickActionItem(1, activity.getString(R.string.switch_to_out_door));
				item.setSummary("out_door");
				popup.addItem(item);
			} else {
				item = new QuickActionItem(1, activity.getString(R.string.switch_to_in_door));
				item.setSummary("in_door");
				popup.addItem(item);
			}
		}
		
		// Setting a default position also adds the item that goes to it. If goDefaultPosEnabled is
		// true as well, an item with id 3 appears twice.
		if (setDefaultPosEnabled) {
			QuickActionItem item = new QuickActionItem(2, activity.getString(R.string.set_default_pos));
			item.setSummary("set_default_pos");
			popup.addItem(item);
			QuickActionItem itemE = new QuickActionItem(3, activity.getString(R.string.go_default_pos));
			itemE.setSummary("go_default_pos");
			popup.addItem(itemE);
		}
		
		if (goDefaultPosEnabled) {
			QuickActionItem itemE = new QuickActionItem(3, activity.getString(R.string.go_default_pos));
			itemE.setSummary("go_default_pos");
			popup.addItem(itemE);
		}
		
		if (wdrEnabled) {
			QuickActionItem adv = new QuickActionItem(4, activity.getString(R.string.adjust_wdr));
			adv.setSummary("wdr");
			popup.addItem(adv);
		}

		// Comparing with "1".equals(nightVisionMode) tolerates a null value. A null value or
		// anything other than "1" offers enabling.
		if (autoNightVisionEnabled && ipcam != null) {
			nightVisionMode = ipcam.getAutoNightVision();
			QuickActionItem item = null;
			if ("1".equals(nightVisionMode)) {
				item = new QuickActionItem(11, activity.getString(R.string.disable_auto_night_vision));
				item.setSummary("IR");
				popup.addItem(item);
			} else {
				item = new QuickActionItem(11, activity.getString(R.string.enable_auto_night_vision));
				item.setSummary("IR");
				popup.addItem(item);
			}
		}

		if (motionEnabled) {
			QuickActionItem adv = new QuickActionItem(5, activity.getString(R.string.motion_detection));
			adv.setSummary("motion_detection");
			popup.addItem(adv);
		}
		
		if (soundEnabled) {
			QuickActionItem adv = new QuickActionItem(7, activity.getString(R.string.sound_detection));
			adv.setSummary("SOUND_DETECTION");
			popup.addItem(adv);
		}
		
		// The flash item is added only for S cameras, which never get the flip item.
		if (isScamera) {
			QuickActionItem flip = new QuickActionItem(10, activity.getString(R.string.toggle_flash));
			flip.setSummary("FLASH_ON");
			popup.addItem(flip);
		}
		
		if (impactEnabled) {
			QuickActionItem impact = new QuickActionItem(8, activity.getString(R.string.impact_detection));
			impact.setSummary("IMPACT");
			popup.addItem(impact);
		}
		
		if (switchCameraEnabled) {
			QuickActionItem camera = new QuickActionItem(9, activity.getString(R.string.switch_camera));
			camera.setSummary("SWITCH_CAM");
			popup.addItem(camera);
		}
		
		// The resolution item is added for every camera, and it always comes last.
		QuickActionItem video = new QuickActionItem(6, activity.getString(R.string.resolution));
		video.setSummary("live_video_resolution");
		popup.addItem(video);
		
		popup.showAt(activity.findViewById(R.id.setBtn));
		popup.setItemClickListener(this);
	}
	
	/**
	 * Changes only the cached IpcamInfo. Callers send the device command themselves, and nothing
	 * is changed if the camera is no longer known. MIRROR writes both the mirror value and the
	 * flip value.
	 */
	private void applySetting(SettingType type, String settingValue) {
		IpcamInfo ipcam = DeviceManager.getInstance().findIpcamByUid(deviceId);
		if (ipcam == null) {
			return;
		}
		
		switch (type) {
			case MIRROR:
				ipcam.setMirrorMode(settingValue);
				ipcam.setFlipMode(settingValue);
				break;
			case LIGHT_MODE:
				ipcam.setLightMode(settingValue);
				break;
			case AUTO_NIGHT_VISION:
				ipcam.setAutoNightVision(settingValue);
				break;
		}
	}
	
	public enum SettingType {
		MIRROR,
		LIGHT_MODE,
		AUTO_NIGHT_VISION,
	}
	
	@Override
	public void onItemClick(QuickActionPopup source, int pos, int actionId) {
		
		// Clicks do nothing while ProductTourManager says they should be ignored.
		if (ProductTourManager.shouldIgnore(activity)) {
			return;
		}
		
		switch (actionId) {
			case 0: {
				// A mirror value of "1" becomes "0", and any other value becomes "1".
				mirrorMode = (mirrorMode.equals("1") ? "0" : "1");
				applySetting(SettingType.MIRROR, mirrorMode);
				// mirrorMode fills both the second and the third argument, matching applySetting,
				// which sets mirror and flip to the same value. The light and night vision values
				// are this camera's own, read by show when it added the flip item.
				DeviceCommandSender.getInstance().setImageParam(deviceId, mirrorMode, mirrorMode, lightMode, nightVisionMode);
				break;
			}
			case 1: {
				lightMode = (lightMode.equals("1") ? "0" : "1");
				applySetting(SettingType.LIGHT_MODE, lightMode);
				DeviceCommandSender.getInstance().setImageParam(deviceId, mirrorMode, mirrorMode, lightMode, nightVisionMode);
				break;
			}
			case 2: {
				// The default position is saved only when the user confirms the dialog with OK.
				DragonUiHelper.createConfirmDialog(activity, R.string.notice, R.string.is_set_default_pos, R.string.ok, R.string.cancel,
						(dialog, which) -> {
							MessageSender.getInstance().saveDefaultPosition(deviceId);
							dialog.dismiss();
						}).show();
				break;
			}
			case 3: {
				// The two move codes are sent exactly as given here. The code used depends on
				// which default-position flag added the item.
				if (setDefaultPosEnabled) {
					MessageSender.getInstance().moveCamera(deviceId, 6);
				} else if (goDefaultPosEnabled){
					MessageSender.getInstance().moveCamera(deviceId, 1);
				}
				break;
			}
			case 4: {
				// Cases 4 to 8 only open a panel when the host activity is an OGVideoActivity;
				// otherwise the click has no effect.
				if (activity instanceof OGVideoActivity) {
					((OGVideoActivity) activity).setWdrPanel(true);
				}
				break;
			}
			case 5: {
				if (activity instanceof OGVideoActivity) {
					((OGVideoActivity) activity).setSensitivityPanel(true);
				}
				break;
			}
			case 6: {
				if (activity instanceof OGVideoActivity) {
					((OGVideoActivity) activity).setResolutionPanel(true);
				}
				break;
			}
			case 7: {
				if (activity instanceof OGVideoActivity) {
					((OGVideoActivity) activity).setSoundPanel(true);
				}
				break;
			}
			case 8: {
				if (activity instanceof OGVideoActivity) {
					((OGVideoActivity) activity).setImpactPanel(true);
				}
				break;
			}
			case 9: {
				DeviceCommandSender.getInstance().switchCamera(deviceId);
				break;
			}
			case 10: {
				DeviceCommandSender.getInstance().toggleFlashLight(deviceId);
				break;
			}
			case 11: {
				// A value of "1" becomes "0", and null or any other value becomes "1", which
				// matches the label show chose.
				nightVisionMode = (!"1".equals(nightVisionMode) ? "1" : "0");
				applySetting(SettingType.AUTO_NIGHT_VISION, nightVisionMode);
				DeviceCommandSender.getInstance().setImageParam(deviceId, mirrorMode, mirrorMode, lightMode, nightVisionMode);
				break;
			}
		}
	}
}
