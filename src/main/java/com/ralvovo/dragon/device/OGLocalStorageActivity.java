/*
 * Shows an agent's local storage status, capacity, used space and free space, and lets the user
 * erase the storage. onResume registers with EventManager and requests disk info for the "agentid"
 * extra. update() fills the fields from GET_DISK_INFO_ACK and requests them again after a
 * successful CLEAN_LOCAL_STORAGE_ACK, and onPause unregisters. Text values are kept in fields and
 * pushed to the views on the UI thread.
 */
package com.ralvovo.dragon.device;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;

import app.control.DeviceCommandSender;
import app.control.EventManager;
import app.proto.packet.Packet;
import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.wwalarmdragon.R;

import java.text.DecimalFormat;
import java.util.Observable;
import java.util.Observer;

/**
 * This is to manage local storage activity
 * 
 */
public class OGLocalStorageActivity extends BaseActivity implements Observer{
	
	private TextView localStorageView, capacityView, usedSpaceView, freeSpaceView;
	private Button eraseButton;
	/**
	 * These values are read from the intent in onResume. lineState "1" allows erasing, and
	 * deviceType 1 names an ipcam in the offline message while any other value names an opu.
	 */
	private String agentId, lineState;
	private int deviceType;
	private String localStorageStatus, capacityText, usedSpaceText, freeSpaceText;

	private void eraseStorage() {
		DeviceCommandSender.getInstance().cleanLocalStorage(agentId);
	}

	private void requestDiskInfo() {
		DeviceCommandSender.getInstance().getLocalStorageStatus(agentId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.ralvovo.wwalarmdragon.R.layout.local_storage);
		localStorageView = (TextView) this.findViewById(com.ralvovo.wwalarmdragon.R.id.local_storage);
		capacityView = (TextView) this.findViewById(com.ralvovo.wwalarmdragon.R.id.capacity);
		usedSpaceView = (TextView) this.findViewById(com.ralvovo.wwalarmdragon.R.id.used_space);
		freeSpaceView = (TextView) this.findViewById(com.ralvovo.wwalarmdragon.R.id.free_space);

		ActionBar control = (ActionBar) findViewById(R.id.action_bar);
		control.setOnActionBarListener(new FinishActivityListener(this));
		control.setTitle(getString(com.ralvovo.wwalarmdragon.R.string.local_storage));
		
		//erase_btn
		eraseButton = ((Button)findViewById(R.id.erase_btn));
		eraseButton.setOnClickListener((v) -> {
			// An online device gets a confirm dialog before the erase command is sent; otherwise a
			// notice names the device type and nothing is sent.
			if(lineState.equals("1")){
				DragonUiHelper.createTwoButtonDialog(this, R.string.notice, getString(com.ralvovo.wwalarmdragon.R.string.erase_all_data_message), R.string.erase, R.string.cancel,
						(dialog, which) -> {
							eraseStorage();
							dialog.dismiss();
						}, (dialog, which) -> {
							dialog.dismiss();
						}).show();
			} else {
				String deviceTypeName ;
				if (deviceType == 1) {
					deviceTypeName = getString(R.string.ipcam);
				} else 
					deviceTypeName = getString(R.string.opu);
				String txt = String.format(getString(com.ralvovo.wwalarmdragon.R.string.erase_all_data_offline), deviceTypeName);
				DragonUiHelper.showMessageDialog(this, com.ralvovo.wwalarmdragon.R.string.notice, txt);
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		EventManager.getInstance().deleteObserver(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();  
		// Registering here and unregistering in onPause limits packet handling to while the screen
		// is in the foreground; the extras are also reread on each resume.
		EventManager.getInstance().addObserver(this);
			
		Intent intent = getIntent();
		agentId = intent.getStringExtra("agentid");
		deviceType = intent.getIntExtra("TYPE", 0);
		lineState = intent.getStringExtra("LINESTATE");
		if(agentId != null) {
			requestDiskInfo();
		}
	}
	
	@Override
	public void update(Observable observable, Object data) {
		try {
			Packet pk = (Packet) data;
			String groupName = pk.getGroupName();
			onStorageEvent(pk);
			if(groupName.equals("CLEAN_LOCAL_STORAGE_ACK")){
				String uid = pk.lookupValue("AGENT_UID");
				String statusCode = pk.lookupValue("STATUS");
				// Only a 200 status for this agent triggers a refresh, so the shown sizes update
				// after an erase.
				if(uid.equals(agentId) && Integer.parseInt(statusCode) == 200){
					requestDiskInfo();
				}
			} else if(groupName.equals("GET_DISK_INFO_ACK")){
				String uid = pk.lookupValue("AGENT_UID");
				String statusCode = pk.lookupValue("STATUS");
				// Packets for other agents are ignored.
				if(uid.equals(agentId)){
					boolean eraseEnabled = false;
						// 200 and 301 both count as available with sizes. 302 and 404 blank the
						// sizes with "-" and keep erase disabled. Any other code enables erase but
						// leaves the previous status and size texts as they were.
						switch (Integer.parseInt(statusCode)) {
							case 200:
								localStorageStatus = getResources().getString(com.ralvovo.wwalarmdragon.R.string.local_storage_available);
								setDiskInfo(pk);
								eraseEnabled = true;
								break;
							case 301:
								localStorageStatus = getResources().getString(com.ralvovo.wwalarmdragon.R.string.local_storage_available);
								setDiskInfo(pk);
								eraseEnabled = true;
								break;
							case 302:
								localStorageStatus = getResources().getString(R.string.local_storage_notavailable);
								freeSpaceText = "-";
								usedSpaceText = "-";
								capacityText = "-";
								break;
							case 404: {
								localStorageStatus = getResources().getString(R.string.none);
								freeSpaceText = "-";
								usedSpaceText = "-";
								capacityText = "-";
								break;
							}
							default:
								eraseEnabled = true;
								break;
						}
					final boolean enableButton = eraseEnabled;
					runOnUiThread(() -> {
						eraseButton.setEnabled(enableButton);
						localStorageView.setText(localStorageStatus);
						capacityView.setText(capacityText);
						usedSpaceView.setText(usedSpaceText);
						freeSpaceView.setText(freeSpaceText);
					});
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Picks the largest 1024-based unit not above the size. For 524288000 bytes, log1024 is about
	 * 2.89, so group 2 gives "500 MB"; 1610612736 bytes gives "1.5 GB". Zero or negative sizes
	 * give "0" with no unit.
	 */
	private String formatSize(long size) {
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}

	private void setDiskInfo(Packet pk) {
		capacityText = getDiskValue(pk, "CAPACITY");
		usedSpaceText = getDiskValue(pk, "USED");
		freeSpaceText = getDiskValue(pk, "AVAILABLE");
	}

	// values are reported in MB
	private String getDiskValue(Packet pk, String key) {
		String _val = pk.lookupValue(key);
		// Only non-empty digit strings are accepted, so a minus sign or decimal point gives "-". A
		// value of "1536" becomes 1536*1024*1024 bytes and formats as "1.5 GB".
		if (_val != null && _val.length() > 0  && TextUtils.isDigitsOnly(_val)) {
			long val = Long.parseLong(_val);
			val = val * 1024 * 1024;
			return formatSize(val);
		} else {
			return "-";
		}
	}

	private void onStorageEvent(Packet pk) {

    }
}
