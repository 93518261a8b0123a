/*
 * Runs a network speed test against one device picked from a list and shows ping, download and
 * upload results as they arrive. onStart registers the activity as an observer of SpeedTestManager
 * and fills the list from DeviceManager, and onTestClicked starts the test and begins a one-second
 * timeout poll. Each state pushed to update() is wrapped in a Message for ResultHandler, which
 * calls showTestResult so views are changed on the handler's looper thread. onStop unregisters,
 * cancels the poll and stops every test, so a test never keeps reporting to a hidden screen.
 */
package com.ralvovo.dragon;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.dragon.adapter.CheckableTextAdapter;
import com.ralvovo.model.Device;
import com.ralvovo.model.HbrTestState;
import com.ralvovo.model.IpcamInfo;
import com.ralvovo.model.ShareStatus;
import com.ralvovo.model.ProductTourManager;
import com.ralvovo.utils.RelengProperties;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceManager;
import app.control.SpeedTestManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OGNetworkTestActivity extends BaseActivity implements Observer {

	private LinearLayout networkTestLayout;
	private ListView agentListView;
	private Button testButton;
	private CheckableTextAdapter deviceAdapter;
	private TextView pingResultText;
	private TextView downloadResultText;
	private TextView uploadResultText;
	private TextView waitText;
	private TextView noDevicesText;
	private LinearLayout resultLayout;
	/**
	 * Receives status messages from update(); onStart points it at the current activity through
	 * setActivity.
	 */
	private ResultHandler resultHandler;
	/**
	 * Plain handler used only to schedule timeoutChecker.
	 */
	private Handler handler;
	/**
	 * Read from the release properties in onCreate; when true, the raw diagnostic status strings
	 * in showTestResult are not shown.
	 */
	private boolean isReady = false;
	/**
	 * Wall-clock start of the current test in milliseconds, set in onTestClicked and measured by
	 * timeoutChecker.
	 */
	private long testStartTime = 0;
	private int defaultTextColor;
	/**
	 * Last enabled row the user checked; -1 means none yet. The click listener uses it to restore
	 * the check when a disabled row is tapped.
	 */
	private int selectedPosition = -1;

	// Ends the session after one minute unless the test has completed
	private Runnable timeoutChecker = new Runnable() {
		public void run() {
			long now = System.currentTimeMillis();
			long diff = now - testStartTime;
			Long seconds = diff / 1000L;
			// Integer division truncates: 59,999 ms gives 59 s and 0 minutes, so polling
			// continues; 60,000 ms gives 1 minute and times out unless the completed text is
			// shown.
			long minutes = seconds / 60;
			
			if (minutes >= 1 && !waitText.getText().equals(getResources().getString(R.string.test_completed))) {
				showTestTimeout();
			} else {
				// Re-arms itself every second; only onStop and onTestClicked remove it.
				handler.postDelayed(this, 1000);
			}
		}
	};
	
	/**
	 * Flattens each filtered device into one row followed by one row per entry. Device rows are
	 * flagged visible, entry rows not, and onTestClicked reads that flag as isLocal. For example,
	 * devices A with two entries and B with none give four rows: A, A's two entries, then B.
	 */
	private ArrayList<ShareStatus> buildDeviceRows() {
		ArrayList<ShareStatus> deviceShare = new ArrayList<ShareStatus>();
		
		try{
			ArrayList<Device> opus = DeviceManager.getInstance().getFilteredOpus();
			Device opu;
			ShareStatus status;
			ArrayList<IpcamInfo> ipcams;
			IpcamInfo ipcam;
			ShareStatus ipcamStatus;
			for (int i = 0; i < opus.size(); i++) {
				opu = opus.get(i);
				status = new ShareStatus();
				status.setVisible(true);
				status.setTitle(opu.getAddress());
				status.setDescription(opu.getFirmware());
				// Virtual devices start pre-selected; a row is enabled only when the device has a
				// schedule.
				status.setSelected(Device.Category.VIRTUAL == opu.getCategory());
				status.setEnabled(opu.hasSchedule());
				deviceShare.add(status);
				ipcams = opu.getEntries();
				for ( int j = 0; j < ipcams.size(); j++ ) {
					ipcam = ipcams.get(j);
					ipcamStatus = new ShareStatus();
					ipcamStatus.setVisible(false);
					ipcamStatus.setTitle(ipcam.getIpcamId());
					ipcamStatus.setDescription(ipcam.getDisplayName());
					// An entry row is enabled only while its line is active.
					ipcamStatus.setEnabled(ipcam.isLineActive());
					deviceShare.add(ipcamStatus);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return deviceShare;
	}
	
	/**
	 * Restores the controls exactly as completion does but shows the timeout text; the running
	 * test itself is not stopped here.
	 */
	private void showTestTimeout() {
		waitText.setText(R.string.test_session_timeout);
		testButton.setEnabled(true);
		testButton.setTextColor(Color.WHITE);
		deviceAdapter.setEnabled(true);
	}
	
	/**
	 * Static and holding only a weak reference, so queued messages do not keep a finished activity
	 * alive.
	 */
	private static class ResultHandler extends Handler {

		private WeakReference<OGNetworkTestActivity> activityRef;
		
		ResultHandler(OGNetworkTestActivity activity) {
			this.activityRef = new WeakReference<OGNetworkTestActivity>(activity);
		}
		
		/**
		 * Drops the old reference and targets the given activity; onStart calls this with the
		 * current instance.
		 */
		public void setActivity(OGNetworkTestActivity activity) {
			this.activityRef.clear();
			this.activityRef = new WeakReference<OGNetworkTestActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			HbrTestState status = (HbrTestState) msg.obj;
			OGNetworkTestActivity activity = activityRef.get();
			if (null != activity) {
				activity.showTestResult(status);
			}
		}

	}

	@SuppressLint("SetTextI18n")
	public void showTestResult(HbrTestState result) {
		try {
			int status = result.status;
			switch (status) {
			case 1:
				waitText.setText(R.string.gathering_info);
				break;
			case 2:
				if(!isReady) {
					waitText.setText("START_TEST_ACK");
				}
				break;
			case 4:
			case 5:
				pingResultText.setText(result.msgPing);
				String pingTimeStr = result.msgPing;
				// Takes the first run of digits: "ping 1234 ms" gives 1234, which is above 1000
				// and gets the highlight color; text with no digits leaves 0 and the default
				// color.
				Pattern pingPattern = Pattern.compile("[0-9]+");
				Matcher pingMatcher = pingPattern.matcher(pingTimeStr);
				int pingTime = 0;
				if (pingMatcher.find()) {
					pingTime = Float.valueOf(pingMatcher.group(0)).intValue();
				}
				if(pingTime > 1000) {
					pingResultText.setTextColor(0xffEF4748);
				} else {
					pingResultText.setTextColor(defaultTextColor);
				}
				break;
			case 10:
			case 11:
				downloadResultText.setText(result.msgDown);
				String downTimeStr = result.msgDown;
				// This pattern needs at least two digits, so "512.5" gives 512 and the default
				// color, while "120.7" gives 120 and "9" does not match and stays 0; both are
				// below 240 and get the highlight color.
				Pattern downPattern = Pattern.compile("[0-9]+\\.?[0-9]+");
				Matcher downMatcher = downPattern.matcher(downTimeStr);
				int downTime = 0;
				if (downMatcher.find()) {
					downTime = Float.valueOf(downMatcher.group(0)).intValue();
				}
				if(downTime < 240) {
					downloadResultText.setTextColor(0xffEF4748);
				} else {
					downloadResultText.setTextColor(defaultTextColor);
				}
				break;
			case 13:
			case 14:
				// Upload uses the same extraction and the same 240 threshold as download.
				uploadResultText.setText(result.msgUp);
				String upTimeStr = result.msgUp;
				Pattern upPattern = Pattern.compile("[0-9]+\\.?[0-9]+");
				Matcher upMatcher = upPattern.matcher(upTimeStr);
				int upTime = 0;
				if (upMatcher.find()) {
					upTime = Float.valueOf(upMatcher.group(0)).intValue();
				}
				if(upTime < 240) {
					uploadResultText.setTextColor(0xffEF4748);
				} else {
					uploadResultText.setTextColor(defaultTextColor);
				}
				break;
			case 16:
				if(!isReady) {
					waitText.setText("hbr done one " + result.hbrAddr);
				}
				// Sends the report for the tested address before the screen is marked complete.
				SpeedTestManager.getInstance().sendTestReport(OGNetworkTestActivity.this, result.hbrAddr);
				// timeoutChecker looks for exactly this text; once it is set, the one-minute
				// timeout no longer fires.
				waitText.setText(R.string.test_completed);
				testButton.setEnabled(true);
				testButton.setTextColor(Color.WHITE);
				deviceAdapter.setEnabled(true);
				break;
			// Finishes like code 16 but sends no report.
			case 17:
				waitText.setText(R.string.test_completed);
				testButton.setEnabled(true);
				testButton.setTextColor(Color.WHITE);
				deviceAdapter.setEnabled(true);
				break;
			case 6:
				if(!isReady) {
					waitText.setText("hbr connecting " + result.hbrAddr);
				}
				break;
			case 7:
				if(!isReady) {
					waitText.setText("hbr connected " + result.hbrAddr);
				}
				break;
			case 8:
				if(!isReady) {
					waitText.setText("hbr registering " + result.hbrAddr);
				}
				break;
			case 9:
				if(!isReady) {
					waitText.setText("hbr registered " + result.hbrAddr);
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Binds the views by id; every id below must exist in the network_test layout or the later
		// casts and calls fail.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.network_test);

		ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
		actionBar.setTitle(getString(R.string.network_speed_test));
		actionBar.setOnActionBarListener(new FinishActivityListener(this));
		networkTestLayout = (LinearLayout)findViewById(R.id.networkTestLinearLayout);
		agentListView = (ListView) findViewById(R.id.agentListView);
		AgentItemClickListener agentItemClickListener = new AgentItemClickListener();
		agentListView.setOnItemClickListener(agentItemClickListener);
		testButton = (Button) findViewById(R.id.test_button);
		pingResultText = (TextView) findViewById(R.id.ping_result_text);
		downloadResultText = (TextView) findViewById(R.id.download_result_text);
		uploadResultText = (TextView) findViewById(R.id.upload_result_text);
		waitText = (TextView) findViewById(R.id.wait_text);
		resultLayout = (LinearLayout) findViewById(R.id.result_layout);
		noDevicesText = (TextView) findViewById(R.id.no_devices);

		// Created here, so its messages run on the looper of the thread executing onCreate.
		resultHandler = new ResultHandler(this);

		isReady = RelengProperties.getInstance().isProduction();

		handler = new Handler();

		// Captured before any result recolors the text, so values inside the threshold can return
		// to the original color.
		defaultTextColor = pingResultText.getCurrentTextColor();
	}
	
	@Override
	protected void onStart() {
		// Rebuilds the list and clears the previous results on every start, so returning to the
		// screen shows fresh device state.
		super.onStart();
		
		// Paired with deleteObserver in onStop; without it update() would never be called.
		SpeedTestManager.getInstance().addObserver(this);

		ArrayList<Device> devices = DeviceManager.getInstance().getFilteredOpus();
		if( null == devices || devices.isEmpty() ) {
			networkTestLayout.setVisibility(View.GONE);
			noDevicesText.setText(getString(R.string.no_device_available));
			noDevicesText.setVisibility(View.VISIBLE);
		} else {
			ArrayList<ShareStatus> availableDevices = buildDeviceRows();
			// Can be empty even when devices exist, because buildDeviceRows stops on an
			// exception.
			if ( availableDevices.size() > 0 ) {
				networkTestLayout.setVisibility(View.VISIBLE);
				noDevicesText.setVisibility(View.GONE);
				deviceAdapter = new CheckableTextAdapter(this, availableDevices);
				agentListView.setAdapter(deviceAdapter);
				resultHandler.setActivity(this);

				testButton.setEnabled(true);
				waitText.setText("");
				pingResultText.setText("");
				downloadResultText.setText("");
				uploadResultText.setText("");
				// INVISIBLE rather than GONE keeps the result area's space in the layout until a
				// test starts.
				resultLayout.setVisibility(View.INVISIBLE);
				deviceAdapter.setEnabled(true);
			} else {
				networkTestLayout.setVisibility(View.GONE);
				noDevicesText.setText(getString(R.string.no_online_devices));
				noDevicesText.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Unregisters first so no late state is posted while the test is being stopped.
		SpeedTestManager.getInstance().deleteObserver(this);
		handler.removeCallbacks(timeoutChecker);
		SpeedTestManager.getInstance().stopAll();
	}

	/**
	 * Stops early if the guard rejects the action. It clears the old results, rejects an
	 * out-of-range or absent selection with a toast, locks the controls, and starts the test using
	 * the row title and its visible flag.
	 */
	public void onTestClicked(View v) {
		if (ProductTourManager.guardAccountEdit(this)) return;
		
		try {
			int agentIndex = agentListView.getCheckedItemPosition();

			waitText.setText("");
			pingResultText.setText("");
			downloadResultText.setText("");
			uploadResultText.setText("");
			if(agentIndex < 0 || agentIndex >= deviceAdapter.getCount()) {
				Toast.makeText(this, getString(R.string.please_select_one), Toast.LENGTH_SHORT).show();
				return;
			}
			ShareStatus dev = (ShareStatus)deviceAdapter.getItem(agentIndex);
			testButton.setEnabled(false);
			deviceAdapter.setEnabled(false);
			testButton.setTextColor(getResources().getColorStateList(R.color.light_gray));
			resultLayout.setVisibility(View.VISIBLE);
			// True for device rows and false for entry rows, as set in buildDeviceRows.
			boolean isLocal = dev.isVisible();
			SpeedTestManager.getInstance().startTest(dev.getTitle(), isLocal);
			// Removed before re-posting so repeated clicks never run two timeout pollers.
			handler.removeCallbacks(timeoutChecker);
			testStartTime = System.currentTimeMillis();
			handler.postDelayed(timeoutChecker, 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps a disabled row from holding the check. An enabled row is recorded and checked; a
	 * disabled row restores the last enabled choice, or unchecks itself when there was none.
	 */
	private class AgentItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (null != view) {
				if (view.isEnabled()) {
					selectedPosition = position;
					agentListView.setItemChecked(position, true);
				} else if ( selectedPosition >= 0 ) {
					agentListView.setItemChecked(selectedPosition, true);
				} else {
					agentListView.setItemChecked(position, false);
				}
			}
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		try {
			HbrTestState currentStatus = (HbrTestState) data;			
			Message msg = resultHandler.obtainMessage(currentStatus.status, currentStatus);
			resultHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
