/*
 * Routes clicks on an opu's settings screen to settings activities, the replace-opu guide, a
 * service plan dialog, or restart and remove confirmations, keyed by view id. Handlers read uids
 * from the shared DeviceInfo; some pass getDeviceUid() and others getOpuId() as the opu key, and
 * several look up the opu Device through DeviceManager. The whole dispatch sits in a catch that
 * prints and drops exceptions.
 */
package com.ralvovo.dragon.adapter.arm;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.arm.OGArmDelaySettingActivity;
import com.ralvovo.dragon.cda.OGGuideActivity;
import com.ralvovo.dragon.device.DeviceInfo;
import com.ralvovo.dragon.device.OGDeviceSaveActivity;
import com.ralvovo.dragon.device.OGLocalStorageActivity;
import com.ralvovo.dragon.device.OGManageIntegrationActivity;
import com.ralvovo.dragon.device.OGOpuAddressActivity;
import com.ralvovo.dragon.device.OGSirenSettingsActivity;
import com.ralvovo.dragon.device.OGTimezoneSelectActivity;
import com.ralvovo.dragon.device.OGVideoGramLogsActivity;
import com.ralvovo.model.Device;
import com.ralvovo.utils.DeviceAccessPolicy;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceCommandSender;
import app.control.DeviceManager;

public class OpuSettingsClickListener implements View.OnClickListener {

	/**
	 * An Activity rather than a plain Context because openReplaceOpuGuide needs
	 * startActivityForResult.
	 */
	private Activity context;
	private DeviceInfo device;
	
	public OpuSettingsClickListener(Activity context, DeviceInfo device) {
		super();
		this.context = context;
		this.device = device;
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.deviceNameLayout:
				openDeviceName();
				break;
			case R.id.timeZoneLayout:
				openTimeZone();
				break;
			case R.id.armConfigLayout:
				openArmDelaySetting();
				break;
			case R.id.replaceNewOpuBtn:
				openReplaceOpuGuide();
				break;
			case R.id.addressLayout:
				openOpuAddress();
				break;
			case R.id.mngBackupLayout:
				openBackup();
				break;
			case R.id.mng_intg_hw_layout:
				openManageIntegration();
				break;
			case R.id.local_storage_layout:
				openLocalStorage();
				break;
			case R.id.removeBtn:
				showRemoveDialog();
				break;
			case R.id.restartBtn:
				showRestartDialog();
				break;
			case R.id.videoGramLayout:
				openVideoGram();
				break;
			case R.id.sirenSettingsLayout:
				openSirenSettings();
				break;
			case R.id.servicePlanDetail:
				showPromoteDialog();
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void openBackup() {
		try {
			// Looked up by the device uid; an unknown opu ends the method silently.
			Device opu = DeviceManager.getInstance().findOpuByUid(device.getDeviceUid());
			if (opu == null) {
				return;
			}
			// Without push access, a subscribe notice carrying the opu address is shown instead
			// and no screen opens.
			if (!DeviceAccessPolicy.INSTANCE.isOpuPushEnabled(opu)) {
				DragonUiHelper.showSubscribeNotice(context, R.string.in_plan_to_backup, opu.getAddress());
				return;
			}
			// The activity class is resolved by name at run time; if it cannot be loaded, the
			// exception is printed by the catch below and nothing opens.
			Class<?> cls = Class.forName("com.ralvovo.dragon.device.OGManageBackupActivity");
			Intent intent = new Intent(context, cls);
			intent.putExtra("OPU_UID", device.getDeviceUid());
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * OPU_UID here comes from getOpuId(), while openTimeZone and openVideoGram pass
	 * getDeviceUid().
	 */
	private void openArmDelaySetting() {
		Intent intent = new Intent(context, OGArmDelaySettingActivity.class);
		intent.putExtra("OPU_UID", device.getOpuId());
		context.startActivity(intent);
	}

	private void openReplaceOpuGuide() {
		Intent intent = new Intent();
		intent.setClass(context, OGGuideActivity.class);
		intent.putExtra("GUIDE_TYPE", 3);
		intent.putExtra("ACTIVATION_TYPE", 16);
		intent.putExtra("OPU_ID", device.getDeviceUid());
		// Started for a result with request code 2, so the hosting Activity's onActivityResult
		// receives the outcome; the opu goes along as the device uid under OPU_ID.
		context.startActivityForResult(intent, 2);
	}

	private void openTimeZone() {
		Intent intent = new Intent(context, OGTimezoneSelectActivity.class);
		intent.putExtra("OPU_UID", device.getDeviceUid());
		Device opu = DeviceManager.getInstance().findOpuByUid(device.getDeviceUid());
		if (opu != null) {
			// TIMEZONE comes from the opu's getName() and is left out when the opu is unknown; the
			// screen opens either way.
			intent.putExtra("TIMEZONE", opu.getName());
		}
		context.startActivity(intent);
	}

	private void openOpuAddress() {
		Intent intent = new Intent(context, OGOpuAddressActivity.class);
		// Keyed by getOpuId(), like the arm delay, integration and siren screens.
		intent.putExtra("OPU_UID", device.getOpuId());
		context.startActivity(intent);
	}

	private void openLocalStorage() {
		// Nothing opens if the opu is unknown; otherwise agentid is the opu address, LINESTATE is
		// getInterval() and TYPE 0 marks an opu source.
		Device opu = DeviceManager.getInstance().findOpuByUid(device.getDeviceUid());
		if (opu != null) {
			Intent intent = new Intent(context, OGLocalStorageActivity.class);
			intent.putExtra("agentid", opu.getAddress());
			intent.putExtra("LINESTATE", opu.getInterval());
			intent.putExtra("TYPE", 0);
			context.startActivity(intent);
		}
	}

	private void openManageIntegration() {
		Intent intent = new Intent(context, OGManageIntegrationActivity.class);
		intent.putExtra("opuId", device.getOpuId());
		context.startActivity(intent);
	}

	private void openDeviceName() {
		Intent intent = new Intent(context, OGDeviceSaveActivity.class);
		intent.putExtra("display", device.getDeviceName());
		intent.putExtra("tid", device.getDeviceTypeId());
		intent.putExtra("duid", device.getDeviceUid());
		context.startActivity(intent);
	}

	private void openVideoGram() {
		Intent logsActivityIntent = new Intent(context, OGVideoGramLogsActivity.class);
		logsActivityIntent.putExtra("OPU_UID", device.getDeviceUid());
		context.startActivity(logsActivityIntent);
	}

    private void showPromoteDialog() {
    	// Passes the device uid and false to the shared promote dialog.
    	DragonUiHelper.showPromoteDialog(context, device.getDeviceUid(), false); 
	}

	private void openSirenSettings() {
		Intent intent = new Intent(context, OGSirenSettingsActivity.class);
		intent.putExtra("EXTRA_OPU_ID", device.getOpuId());
		context.startActivity(intent);
	}

	private void showRestartDialog() {
		// The type name is always the opu string, whatever getDeviceTypeId() returns.
		String deviceType = context.getString(R.string.opu);
		String contentText = context.getString(R.string.restart_device_message);
		contentText = String.format(contentText, deviceType, deviceType);
		// Nothing is sent until the restart button is tapped; the command then goes out before the
		// dialog closes.
		DragonUiHelper.createConfirmDialog(context, -1, contentText, R.string.restart, R.string.cancel, (dialog, which) -> {
			DeviceCommandSender.getInstance().restartDevice(device.getDeviceUid(), device.getDeviceTypeId());
			dialog.dismiss();
		}).show();
	}

	private void showRemoveDialog() {
		// The remove message has one placeholder, filled with the opu string.
		String deviceType = context.getString(R.string.opu);
		String contentText = context.getString(R.string.remove_device_message);
		contentText = String.format(contentText, deviceType);
		DragonUiHelper.createConfirmDialog(context, -1, contentText, R.string.remove, R.string.cancel, (dialog, which) -> {
			if (dialog != null) {
				dialog.dismiss();
			}
			// Local removal state is updated through onRemoveDevice() before the remove command is
			// sent.
			device.onRemoveDevice();
			DeviceCommandSender.getInstance().removeDevice(device.getDeviceUid(), device.getDeviceTypeId());
		}).show();
	}

}
