/*
 * Runs a device activation screen. It gets a serial from a barcode scan, from manual entry or from
 * a WiFi scan for a fixed SSID, sends it through ActivationManager, and reacts to the
 * acknowledgement packets that manager hands to its observers. The int field state decides what is
 * shown: handlers set it and call refreshState, which maps it to one show method that posts its
 * view work to the UI thread. The activating and scanning flags block back navigation, onStart's
 * automatic start and onStop's cleanup, and a 180 s countdown turns a stalled activation into a
 * timeout error. The screen ends by setting a result intent with Type, OPU_UID and Result.
 */
package com.ralvovo.dragon.cda;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.control.ActivationManager;
import app.control.AppSession;
import app.proto.packet.Packet;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.OGApplication;
import com.ralvovo.model.PermissionHelper;
import com.ralvovo.smartconfig.HotspotSyncTask;
import com.ralvovo.utils.DeviceResourceMaps;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.utils.MathUtils;
import com.ralvovo.wwalarmdragon.R;
import com.ralvovo.zxing.client.android.CaptureActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class OGActivateActivity extends BaseActivity implements Observer {

	/**
	 * Handles the activate button, choosing by activationType and state: type 0 starts a fresh
	 * WiFi scan, types 1 and 16 in SHOW_RETRY resend the last serial, and types 1, 2, 3 and 16 in
	 * SHOW_OPEN reopen the barcode scanner; any other pairing does nothing.
	 */
	class ActivateClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (activationType == 0)
				startApScan();
			else if ( (state == SHOW_RETRY) && 
					  ((activationType == 1) || (activationType == 16)) ) {
				// State is switched before the request so the spinner and countdown are showing
				// before any acknowledgement reaches update.
				state = SHOW_ACTIVATING;
				refreshState();
				activating = true;
				activationManager.requestActivation(activationType, scanResult, null, opuUid);
			} else
				if ( (state == SHOW_OPEN) && 
						(activationType == 16 || activationType == 1 ||
									activationType == 2 || activationType == 3) ) {
					// openScanner may only start a camera permission request and return;
					// refreshState then redraws the open state either way.
					openScanner();
					refreshState();
				}
		}
	}

	/**
	 * Receives scan-complete broadcasts during a WiFi scan started by startApScan and acts on how
	 * many access points carry the fixed SSID. Matches add up in bssidList across rescans, because
	 * only startApScan clears the list.
	 */
	class ScanResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				List<ScanResult> scanResults = wifiManager.getScanResults();
				for (ScanResult n : scanResults) {
					// equals makes the SSID match exact and case-sensitive.
					if (n.SSID.equals("PELLENOR_C4MI"))
						bssidList.add(n.BSSID);
				}
				for (String bssid : bssidList)
					logDebug("opu bssid="+bssid);
				logDebug("OPU(PELLENOR_C4MI) count="+bssidList.size());

				if (bssidList.size()==0) {
					// scanCount counts empty results: the first sets it to 1 and rescans after 1
					// s, the second sets 2 and rescans, the third sets 3 and falls back to the
					// guide, so at most three scans run.
					scanCount++;
					// if scan failed, try again in 1 sec until three times
					if(scanCount < 3) {
						logDebug("schedule next scan (count="+scanCount+")");
						// The task runs on the Timer's background thread, and its broadcast comes
						// back into onReceive; the null check covers unregisterScanReceiver having
						// cleared wifiManager in the meantime.
						refreshTask = new TimerTask() {

							public void run() {
								if (wifiManager!=null)
									wifiManager.startScan();
							}
						};
						timer.schedule(refreshTask, (long)(1000));
					} else {
						// Scanning ends before the fallback, so back navigation is allowed again
						// and a later onStop can unregister.
						scanning = false;
						unregisterScanReceiver();
						state = SHOW_OPEN;
						refreshState();
						openGuideActivity();
					}
				} else if (bssidList.size()==1) {
					// succeeded, start activation
					scanning = false;
					unregisterScanReceiver();
					activating = true;
					// The single matching BSSID is sent in the serial position, and the outcome
					// arrives later through update.
					activationManager.requestActivation(activationType, bssidList.get(0), null, opuUid);
				} else {
					// more than one match
					scanning = false;
					unregisterScanReceiver();
					state = SHOW_OPEN;
					refreshState();
					openGuideActivity();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Shared by rescans and delayed finishes, and cancelled in onDestroy, after which a Timer
	 * accepts no new tasks.
	 */
	private Timer timer = new Timer();
	private ImageView cloudImage;
	private ImageView warningImage;
	private LinearLayout spinnerLayout;
	private Button activateButton;
	private TextView activateText;
	private TextView resetWarningText;
	private TimerTask refreshTask;
	/**
	 * opuUid comes from the starting intent and is replaced by any non-empty OPU_UID in an
	 * incoming packet; it is sent with each request and returned in every result intent.
	 */
	private String opuUid,reactivateUid;
	/**
	 * Lets onStart open the scanner or start the AP scan only the first time, not on each return
	 * from a child screen.
	 */
	private boolean firstStart;
	/**
	 * CODE of the latest packet; the error and retry screens pick their text from it.
	 */
	private int lastCode;
	private WifiManager wifiManager;
	private ScanResultReceiver scanReceiver;
	private ArrayList<String> bssidList = new ArrayList<String>();
	/**
	 * True from startApScan until the receiver settles on zero, one or several matches.
	 */
	private boolean scanning = false;
	/**
	 * True from a request until a final acknowledgement or the countdown ends; while set, back is
	 * refused and onStart does not restart a flow.
	 */
	private boolean activating = false;
	/**
	 * Set by REQUEST_ACTIVATION_ACK 7422 so that a later ACTIVATION_ACK 200 finishes at once with
	 * result 3 instead of after a delay.
	 */
	private boolean awaitingFinish = false;
	private ActivationManager activationManager;
	/**
	 * activationType selects the flow: 0 WiFi scan, 1, 2, 3 and 16 barcode, 17 reactivation
	 * through reactivateType and reactivateUid; a missing extra gives -1, which matches none.
	 */
	private int activationType,reactivateType;
	/**
	 * Holds one SHOW_ value; written from the UI thread, the Timer thread and the observer
	 * callback, and read by applyState.
	 */
	private int state;
	private int scanCount;
	/**
	 * Non-null only while a countdown runs; startActivating starts a new one only when it is null.
	 */
	private CountDownTimer timeoutTimer;
	private SmartConfigTask smartConfigTask;
	private String scanResult;// scanned barcode or entered serial number

	/**
	 * applyState maps each value to a view or action except SHOW_LOGIN_REDIRECT, which only
	 * showErrorState reads to choose its text.
	 */
	static final int SHOW_OPEN = 0;
	static final int SHOW_ACTIVATING = 1;
	static final int SHOW_SUCCESS = 2;
	static final int SHOW_RETRY = 3;
	static final int SHOW_DISPLAYNAME_RETRY = 4;
	static final int SHOW_TIMEOUT = 5;
	static final int SHOW_WIRELESS_INFO = 6;
	static final int SHOW_REACTIVATE = 7;
	static final int SHOW_6200 = 8;
	static final int SHOW_LOGIN_REDIRECT = 9;
	static final int SHOW_SYSTEM_ACTIVATING = 10;

	/**
	 * Passed to PermissionHelper and compared in onRequestPermissionsResult to choose which
	 * message goes back.
	 */
	private static final int RC_CAMERA_PERMISSION = 5566;
	private static final int RC_LOCATION_PERMISSION = 5568;

	private AlertDialog errorDialog;

	/**
	 * Filled only when a request starts, so onRequestPermissionsResult passes the same text the
	 * request used.
	 */
	private String cameraPermissionMessage = "";
	private String[] cameraPermissions = new String[] { Manifest.permission.CAMERA };
	private String locationPermissionMessage = "";
	private String[] locationPermissions = new String[] { Manifest.permission.ACCESS_COARSE_LOCATION };

	/**
	 * Only a successful connection changes state; on failure the screen stays as it was.
	 */
	SmartConfigTask.ResultListener smartConfigCallback = new SmartConfigTask.ResultListener() {
		@Override
		public void onResult(boolean connected) {
			if (connected) {
				state = SHOW_SYSTEM_ACTIVATING;
				refreshState();
			}
		}
	};

	/**
	 * Skips when no SmartConfig task was ever created or it holds no inner task.
	 */
	private void stopSmartConfig() {
		if (smartConfigTask != null && smartConfigTask.getSmartConfigTask() != null) {
			smartConfigTask.getSmartConfigTask().stop();
		}
	}

	/**
	 * Returns true when the camera is already granted; otherwise it starts a request and returns
	 * false so the caller stops, and the answer later reopens the scanner or falls back to manual
	 * serial entry.
	 */
	private boolean ensureCameraPermission() {
		if (!PermissionHelper.getInstance().hasPermissions(this, cameraPermissions)) {
			cameraPermissionMessage = getString(R.string.need_permission_camera);
			PermissionHelper.getInstance().requestPermissions(this, RC_CAMERA_PERMISSION, cameraPermissions,
					cameraPermissionMessage, new PermissionHelper.Callback() {
						@Override
						public void onGranted() {
							openScanner();
						}
						@Override
						public void onDenied() {
							openSubActivate();
						}
					});
			return false;
		}
		return true;
	}

	/**
	 * Returns true when location is granted; otherwise it requests it and returns false, and a
	 * grant reruns startApScan while a denial opens the guide.
	 */
	private boolean ensureLocationPermission() {
		if (!PermissionHelper.getInstance().hasPermissions(this, locationPermissions)) {
			locationPermissionMessage = getString(R.string.need_permission_location_get_wifi_ap);
			PermissionHelper.getInstance().requestPermissions(this, RC_LOCATION_PERMISSION, locationPermissions,
					locationPermissionMessage, new PermissionHelper.Callback() {
						@Override
						public void onGranted() {
							startApScan();
						}
						@Override
						public void onDenied() {
							openGuideActivity();
						}
					});
			return false;
		}
		return true;
	}

	/**
	 * Chooses the route by connectivity: connected WiFi scans for the device, mobile data alone
	 * opens the guide, and no network, or no ConnectivityManager, only shows a toast.
	 */
	private void startApScan() {
		if (!ensureLocationPermission()) {
			return;
		}

		ConnectivityManager manager;
		NetworkInfo wifiNetwork, dataNetwork;
		manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		if (manager != null) {
			wifiNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			dataNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		} else {
			wifiNetwork = null;
			dataNetwork = null;
		}

		// check WiFi connection first
		if ((wifiNetwork != null) && (wifiNetwork.isConnected())) {
			// start scanning
			bssidList.clear();
			// The receiver is registered and the counters reset before startScan, so the first
			// result broadcast finds them ready.
			wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			scanReceiver = new ScanResultReceiver();
			registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			scanning = true;
			scanCount = 0;
			wifiManager.startScan();
			state = SHOW_ACTIVATING;
			refreshState();
		} else if ((dataNetwork != null) && (dataNetwork.isConnected()))
			// open guide activity
			openGuideActivity();
		else
			// neither WiFi nor data network is connected
			DragonUiHelper.showShortToast(this, "No network connectivity", false);
	}

	/**
	 * Uses request code 1 like the scanner, so its result goes through the scan branch of
	 * onActivityResult.
	 */
	private void openGuideActivity() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					Intent intent = new Intent();
					intent.setClass(OGActivateActivity.this, OGGuideActivity.class);
					intent.putExtra("ACTIVATION_TYPE", activationType);
					intent.putExtra("GUIDE_TYPE", 2);
					startActivityForResult(intent, 1);
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Click handler for the two cancel views; clicks from any other id are ignored.
	 */
	public void onCancelClick(View view) {
		switch (view.getId()) {
			case R.id.cda_cancel:
			case R.id.relative_layout_cda_cancel:
				this.finish();
				break;
		}
	}

	private void openScanner() {
		if (!ensureCameraPermission()) {
			return;
		}

		try {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						Intent intent = new Intent(OGActivateActivity.this, CaptureActivity.class);
						intent.putExtra("ACTIVATION_TYPE", activationType);
						// onActivityResult treats result code 1 from this screen as a scanner
						// timeout and opens manual entry.
						intent.putExtra("timeout", "30000");
						startActivityForResult(intent, 1);
					} catch (Exception e) {
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void openSubActivate() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					Intent intent = new Intent();
					intent.setClass(OGActivateActivity.this, OGSubActivateActivity.class);
					intent.putExtra("ACTIVATION_TYPE", activationType);
					startActivityForResult(intent, 2);
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Most state views call this, so leaving SHOW_ACTIVATING stops the spinner and cancels the
	 * countdown.
	 */
	private void showIdleState() {
		cloudImage.setImageResource(R.drawable.cda_activate_now_cloud);
		spinnerLayout.setVisibility(View.GONE);
		cancelTimeoutTimer();
	}

	private void showError401() {
		showMessage(R.string.cda_code_401);
	}

	/**
	 * Setup asks for the password of the current WiFi SSID, or says to use WiFi when not on it;
	 * Cancel shows the 401 message, whose OK closes the screen.
	 */
	private void showSetupWirelessDialog() {
		DragonUiHelper.createTwoButtonDialog(this, R.string.notice,
				R.string.set_up_wireless_opu, R.string.setup, R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Let's start SmartConfig
						if (MathUtils.isNotOnWifi(OGActivateActivity.this))
							showUseWifiMessage();
						else {
							String ssid = MathUtils.getWifiSsid(OGActivateActivity.this);
							showPasswordDialog(ssid);
						}
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						showError401();
					}
				}).show();
	}

	private void showSetupWirelessDialogAsync() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showSetupWirelessDialog();
			}
		});
	}

	/**
	 * Public entry for the SmartConfig success path; it stops the spinner and countdown first
	 * because SmartConfig showed them.
	 */
	public void showSystemActivatingMessage() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showIdleState();
				showSystemActivating();
			}
		});
	}

	private void showSystemActivating() {
		showMessage(R.string.system_is_activating);
	}

	private void showUseWifiMessage() {
		showMessage(R.string.use_wifi_connection);
	}

	/**
	 * Shared by showMessage, so OK on any plain message closes this screen.
	 */
	DialogInterface.OnClickListener finishClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			finish();
		}
	};

	private void cancelTimeoutTimer() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}

	/**
	 * Clearing wifiManager also turns a pending rescan task into a no-op; exceptions from
	 * unregistering are only logged.
	 */
	private void unregisterScanReceiver() {
		try {
			if (scanReceiver != null)
				unregisterReceiver(scanReceiver);
			scanReceiver = null;
			wifiManager = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the failed state and an error dialog. Text comes from state for a timeout or login
	 * redirect, otherwise from lastCode with overrides per activationType; code 6200 changes only
	 * the title.
	 */
	public void showErrorState() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					resetWarningText.setVisibility(View.GONE);
					warningImage.setVisibility(View.GONE);
					activateButton.setVisibility(View.VISIBLE);
					showIdleState();
					activateText.setVisibility(View.GONE);
					cloudImage.setVisibility(View.VISIBLE);

					int title = R.string.notice;
					if (lastCode == 6200) {
						title = R.string.app_name;
					}

					String msgStr;
					Log.e("ACTIVATE","################## lastCode="+lastCode);
					if (state == SHOW_TIMEOUT)
						msgStr = getString(R.string.cda_timeout);
					else if (state == SHOW_LOGIN_REDIRECT)
						msgStr = getString(R.string.cda_interrupted);
					else {
						// Looks lastCode up in DeviceResourceMaps.errorMessages; the checks below
						// replace that text for codes 301, 302, 303 and 501 in certain flows.
						Integer errorCodeResInt = DeviceResourceMaps.errorMessages.get(lastCode);
						Log.e("ACTIVATE","################## errorCodeResInt="+errorCodeResInt);
						msgStr = getString(errorCodeResInt.intValue());
						if (activationType == 1) {
							if (lastCode == 301)
								msgStr = getString(R.string.cda_code_sameas302_301);
							else if (lastCode == 302)
								msgStr = getString(R.string.cda_code_302);
							else if (lastCode == 303)
								msgStr = getString(R.string.cda_code_sameas302_303);
						}
						if (activationType == 0) {
							if (lastCode == 301)
								msgStr = getString(R.string.cda_code_301);
							else if (lastCode == 302)
								msgStr = getString(R.string.cda_code_302);
						}
						if (lastCode == 501) {
							if (activationType == 1)
								msgStr = getString(R.string.cda_code_ipcam_501);
							else if (activationType == 16)
								msgStr = getString(R.string.cda_code_replace_501);
						}
						Log.e("ACTIVATE","################## msg="+msgStr);
					}

					// Codes 7435 to 7438 go through showNotice with the device uid instead of the
					// closing error dialog.
					if (lastCode == 7435 || lastCode == 7436 || lastCode == 7437 || lastCode == 7438) {
						DragonUiHelper.showNotice(OGActivateActivity.this, title, msgStr, opuUid, true);
					} else {
						// An earlier error dialog is dismissed so only one is on screen.
						if ((errorDialog != null) && (errorDialog.isShowing()))
							errorDialog.dismiss();
						errorDialog = DragonUiHelper.createAlertDialog(OGActivateActivity.this, title, msgStr, R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// The WiFi scan flow stays open after OK so the user can scan
								// again with the button; the other flows close.
								if (activationType != 0)
									finish();
							}
						});
						errorDialog.setCancelable(false);
						errorDialog.show();
					}
				} catch (Exception e) {
				}
			}
		});
	}

	public void showOpenState() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					resetWarningText.setVisibility(View.GONE);
					warningImage.setVisibility(View.GONE);
					activateButton.setVisibility(View.VISIBLE);
					showIdleState();
					activateText.setVisibility(View.GONE);
					cloudImage.setVisibility(View.VISIBLE);
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Shows the warning text chosen by activationType and lastCode next to the button; a code with
	 * no match leaves the text from the last retry.
	 */
	public void showRetryState() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (activationType == 0) {
						if (lastCode == 413)
							resetWarningText.setText(R.string.cda_code_413);
						else if (lastCode == 410)
							resetWarningText.setText(R.string.cda_code_410);
						else if (lastCode == 308)
							resetWarningText.setText(R.string.cda_code_308);
						else if (lastCode == 412)
							resetWarningText.setText(R.string.cda_code_412);
					} else if (activationType == 16) {
						if (lastCode == 303)
							resetWarningText.setText(R.string.cda_replace_code_303);
						else if (lastCode == 304)
							resetWarningText.setText(R.string.cda_replace_code_304);
						else if (lastCode == 305)
							resetWarningText.setText(R.string.cda_replace_code_305);
						else if (lastCode == 306)
							resetWarningText.setText(R.string.cda_replace_code_306);
					} else if (activationType == 1) {
						if (lastCode == 412)
							resetWarningText.setText(R.string.cda_code_412);
						else if (lastCode == 306)
							resetWarningText.setText(R.string.cda_code_306);
						else if (lastCode == 415)
							resetWarningText.setText(R.string.cda_code_415);
						else if (lastCode == 7426)
							resetWarningText.setText(R.string.cda_code_7426);
					} else if (activationType == 2) {
						if (lastCode == 415)
							resetWarningText.setText(R.string.cda_code_415);
						else if (lastCode == 7426)
							resetWarningText.setText(R.string.cda_code_7426);
					}
					resetWarningText.setVisibility(View.VISIBLE);
					warningImage.setVisibility(View.VISIBLE);
					activateButton.setVisibility(View.VISIBLE);
					showIdleState();
					activateText.setVisibility(View.GONE);
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Runs on the calling thread, so callers use it from dialog clicks or posted runnables;
	 * skipped once the screen is finishing.
	 */
	private void showMessage(int msgId) {
		if (isFinishing())
			return;

		AlertDialog alert = DragonUiHelper.createAlertDialog(this, R.string.notice,
				msgId, R.string.ok, finishClickListener);
		alert.show();
	}

	public void showActivateSuccess() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					resetWarningText.setVisibility(View.GONE);
					warningImage.setVisibility(View.GONE);
					activateButton.setVisibility(View.GONE);
					showIdleState();
					// Type 17 is the reactivation flow started in onStart.
					if (activationType == 17)
						activateText.setText(R.string.reactivate_success);
					else
						activateText.setText(R.string.activate_success);
					activateText.setVisibility(View.VISIBLE);
					cloudImage.setVisibility(View.VISIBLE);
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Counts second times 1000 ms, so 180 gives 180000 ms; ticks are ignored and only onFinish
	 * turns the run into SHOW_TIMEOUT.
	 */
	private void startCountdown(int second) {
		timeoutTimer = new CountDownTimer(second * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				activating = false;
				state = SHOW_TIMEOUT;
				refreshState();
			}
		};
		timeoutTimer.start();
	}
	// ---------------------------------------------------------------------------
	// Lifecycles
	// ---------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activate);

		activateButton = (Button) findViewById(R.id.activateBtn);
		activateButton.setPaintFlags(activateButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		activateButton.setOnClickListener(new ActivateClickListener());

		spinnerLayout = (LinearLayout) findViewById(R.id.activating_spinner_layout);

		activateText = (TextView) findViewById(R.id.activateText);
		resetWarningText = (TextView) findViewById(R.id.resetWarningText);
		cloudImage = (ImageView) findViewById(R.id.cloudImg);
		warningImage = (ImageView) findViewById(R.id.warningImg);

		activationManager = ActivationManager.getInstance();

		Intent intent = getIntent();
		opuUid = intent.getStringExtra("OPU_UID");
		// -1 when the extra is absent, which matches none of the flows in onStart.
		activationType = intent.getIntExtra("ACTIVATION_TYPE", -1);
		reactivateType = intent.getIntExtra("ReactivateType", -1);
		reactivateUid = intent.getStringExtra("ReactivateUid");

		firstStart = true;
		state = SHOW_OPEN;

		// Keeps the display on so the screen stays visible through activations that can last the
		// full 180 s.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		logDebug("ActivateActivity::onCreate()");
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer drops pending rescans and delayed finishes, and the receiver and
		// SmartConfig are stopped with it.
		super.onDestroy();
		logDebug("ActivateActivity::onDestroy()");
		showIdleState();
		timer.cancel();
		unregisterScanReceiver();
		stopSmartConfig();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The camera message is the default; only the location request code switches it.
		String message = cameraPermissionMessage;
		if (requestCode == RC_LOCATION_PERMISSION) {
			message = locationPermissionMessage;
		}
		PermissionHelper.getInstance().handleResult(this, requestCode, permissions, grantResults, message, false);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Registered each start and removed in onStop, so acknowledgements published while the
		// screen is stopped are not delivered here.
		ActivationManager.getInstance().addObserver(this);

		// A visible spinner after the session ended means an activation was cut off, so the
		// interrupted error is shown instead.
		if (!AppSession.isLoggedIn() && spinnerLayout.getVisibility() == View.VISIBLE) {
			state = SHOW_LOGIN_REDIRECT;
			showErrorState();
		} else if (!activating && !scanning) {
			if ((activationType == 16) || (activationType == 1) ||
					(activationType == 2) || (activationType == 3)) {
				if (firstStart) {
					openScanner();
					firstStart = false;
				}
				refreshState();
			} else if (activationType == 17) {
				state = SHOW_ACTIVATING;
				refreshState();
				activating = true;
				// Reactivation sends no serial, only reactivateUid with reactivateType.
				activationManager.requestActivation(reactivateType, null, reactivateUid, opuUid);
			} else if (activationType == 0) {
				refreshState();

				if (firstStart) {
					startApScan();
					firstStart = false;
				}
			} else {
				refreshState();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		ActivationManager.getInstance().deleteObserver(this);

		try {
			// The receiver is kept while scanning so a scan that completes in the background is
			// still handled.
			if (!scanning)
				unregisterScanReceiver();
			if (!scanning && !activating)
				showIdleState();
		} catch (Exception e) {
		}
	}

	// ---------------------------------------------------------------------------
	// Observer interface
	// ---------------------------------------------------------------------------

	@Override
	public void update(Observable observable, Object data) {
		try {
			// Called on whatever thread ActivationManager notifies from; only fields change here,
			// and the view refresh is posted to the UI thread at the end.
			if (!(data instanceof Packet))
				return;

			final Packet p = (Packet) data;
			final String displayName = p.lookupValue("DISPLAYNAME");
			String groupName = p.getGroupName();
			// A CODE that is not a number makes parseInt throw, so the catch drops the packet
			// before lastCode or state change.
			int code = Integer.parseInt(p.lookupValue("CODE"));
			lastCode = code;
			String uid = p.lookupValue("OPU_UID");
			// An empty OPU_UID keeps the uid already known.
			if (!uid.equals(""))
				opuUid = uid;

			if (groupName.equalsIgnoreCase("ACTIVATION_ACK")) {
				final String report = p.lookupValue("REPORT");
				switch (code) {
				// On success the finish waits 500 ms so the success view can be seen: a REPORT
				// starting with 2 finishes with no result set, anything else returns result 0.
				case 200:
					activating = false;
					state = SHOW_SUCCESS;
					// let user see message before finish
					if (awaitingFinish) {
						awaitingFinish = false;
						finishWithResultCode(3);
					} else {
						refreshTask = new TimerTask() {
							@Override
							public void run() {
								if ((report != null) && (report.startsWith("2")))
									finish();
								else
									finishWithResult(0);
							}
						};
					timer.schedule(refreshTask, (long)(500));
					}
					// Stop SmartConfig
					stopSmartConfig();
					break;
				case 306:
					activating = false;
					state = SHOW_RETRY;
					break;
				case 7311:
					activating = false;
					state = SHOW_REACTIVATE;
					break;
				default:
					activating = false;
					state = SHOW_DISPLAYNAME_RETRY;
					break;
				}
			} else if (groupName.equalsIgnoreCase("REQUEST_ACTIVATION_ACK")) {
				awaitingFinish = false;
				switch (code) {
				// Request accepted: state stays SHOW_ACTIVATING and the countdown keeps running
				// until ACTIVATION_ACK arrives.
				case 200: // Success
					break;
				case 308:
				case 410:
					activating = false;
					state = SHOW_RETRY;
					break;
				case 412:
				case 413:
					activating = false;
					state = SHOW_RETRY;
					break;
				case 7422:
					// activating stays true because activation continues after the wireless
					// notice.
					activating = true;
					awaitingFinish = true;
					state = SHOW_WIRELESS_INFO;
					break;
				case 7434:
					// State is left unchanged, so the refresh below redraws the current view while
					// the setup dialog appears.
					showSetupWirelessDialogAsync();
					break;
				case 6200:
					activating = false;
					state = SHOW_6200;
					break;
				default:
					activating = false;
					state = SHOW_DISPLAYNAME_RETRY;
					break;
				}
			} else if (groupName.equalsIgnoreCase("REPLACE_OPU_ACK")) {
				// OPU replacement
				switch (code) {
				// 100 is ignored and the activation keeps waiting.
				case 100:
					break;
				case 200: // Success
					activating = false;
					state = SHOW_SUCCESS;
					// let user see message before finish
					refreshTask = new TimerTask() {
						@Override
						public void run() {
							finishWithResult(0);
							// The toast is posted after the finish is requested and is skipped
							// when the packet had no display name.
							showFormattedMessage(R.string.replace_opu_ok, displayName);
						}
					};
					timer.schedule(refreshTask, (long)(500));
					break;
				case 7431:
					activating = false;
					state = SHOW_DISPLAYNAME_RETRY;
					break;
				case 300:
				case 301:
				case 302:
					activating = false;
					state = SHOW_DISPLAYNAME_RETRY;
					break;
				default:
					activating = false;
					state = SHOW_RETRY;
					break;
				}
			}

			// Runs for every packet, including other group names, redrawing whatever state now
			// holds.
			runOnUiThread(new Runnable() {
				public void run() {
					refreshState();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Handle scan intent
		logDebug("ActivateActivity::onActivityResult() requestCode=" + requestCode);
		// Code 1 comes from both the scanner and the guide screen.
		if (requestCode == 1) {
			// Handle scan intent
			if (resultCode == Activity.RESULT_OK) {
				String scanFormat = intent.getStringExtra("SCAN_RESULT_FORMAT");
				// Handle successful scan
				scanResult = intent.getStringExtra("SCAN_RESULT");
				logDebug("scanResult=" + scanResult + " scanFormat=" + scanFormat);
				// new scanning, clear pending warning screen
				state = SHOW_ACTIVATING;
				refreshState();
				activating = true;
				activationManager.requestActivation(activationType, scanResult, null, opuUid);
			} else if (resultCode == 1) {
				// barcode timeout, open input manually dialog
				logDebug("BarCode Scanner Timeout");
				openSubActivate();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// Handle cancel
				logDebug("BarCode Scanner Cancelled");
				// Cancel closes this screen whatever the activation type.
				if ( (activationType != 16) && (activationType != 1) &&
						(activationType != 2) && (activationType != 3) )
					finish();
				else
					finish();
			}
		} else if (requestCode == 2) {
			// Code 2 is manual serial entry, which returns the serial in the SerialNumber extra.
			if (resultCode == Activity.RESULT_OK) {
				scanResult = intent.getStringExtra("SerialNumber");
				// new scanning, clear pending warning screen
				state = SHOW_ACTIVATING;
				refreshState();
				activating = true;
				activationManager.requestActivation(activationType, scanResult, null, opuUid);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// A cancel carrying Rescan true goes back to the scanner; the null check covers a
				// cancel that returns no intent.
				if ((intent != null) && (intent.getBooleanExtra("Rescan", false)))
					openScanner();
				else {
					if ( (activationType != 16) && (activationType != 1) &&
							(activationType != 2) && (activationType != 3) )
						finish();
					else
						finish();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back is refused while a scan or request is in progress so their callbacks keep a live
		// screen.
		if (!activating && !scanning) {
			if (!isFinishing())
				super.onBackPressed();
		} else {
			DragonUiHelper.showShortToast(this, getString(R.string.please_wait), false);
		}
	}

	/**
	 * Can be called from the Timer, observer or UI thread, because each branch of applyState posts
	 * its view work with runOnUiThread.
	 */
	public void refreshState() {
		// Entering SHOW_ACTIVATING starts the 180 s timeout countdown once.
		applyState(true);
	}

	/**
	 * countDown false lets the SmartConfig path show the spinner without the 180 s countdown, as
	 * SmartConfig gets its own 180 parameter.
	 */
	public void applyState(boolean countDown) {
		if (state == SHOW_OPEN) {
			showOpenState();
		} else if (state == SHOW_ACTIVATING) {
			showActivating(countDown);
		} else if (state == SHOW_SUCCESS) {
			showActivateSuccess();
		} else if (state == SHOW_6200) {
			showCode6200Dialog();
		} else if (state == SHOW_RETRY) {
			showRetryState();
		} else if ((state == SHOW_DISPLAYNAME_RETRY) || (state == SHOW_TIMEOUT)) {
			showErrorState();
		} else if (state == SHOW_WIRELESS_INFO) {
			showCode7422Dialog();
		} else if (state == SHOW_REACTIVATE)
			finishWithResultCode(2);
		else if (state == SHOW_SYSTEM_ACTIVATING)
			showSystemActivatingMessage();
	}

	/**
	 * Stops the spinner, then after OK returns Result 5 with the type and uid.
	 */
	public void showCode6200Dialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					showIdleState();
					AlertDialog alertDialog = DragonUiHelper.createAlertDialog(OGActivateActivity.this, R.string.notice,
							R.string.cda_code_6200, R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent data = new Intent();
							data.putExtra("Type", activationType);
							data.putExtra("OPU_UID", opuUid);
							data.putExtra("Result", 5);
							setResult(Activity.RESULT_OK, data);
							finish();
						}
					});
					alertDialog.setCancelable(false);
					alertDialog.show();
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Informational only: it does not call showIdleState, so the spinner and countdown keep
	 * running while awaitingFinish waits for ACTIVATION_ACK.
	 */
	public void showCode7422Dialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					AlertDialog alertDialog = DragonUiHelper.createAlertDialog(OGActivateActivity.this, R.string.notice,
							R.string.cda_code_7422, R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alertDialog.setCancelable(false);
					alertDialog.show();
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Posted to the UI thread because the delayed Timer tasks call it; Result 0 is used for both
	 * success paths.
	 */
	private void finishWithResult(final int result) {
		Log.i("ACTIVATE", " OGActi:finishWithResult=" + result);
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					Intent data = new Intent();
					data.putExtra("Type", activationType);
					data.putExtra("OPU_UID", opuUid);
					data.putExtra("Result", result);
					setResult(Activity.RESULT_OK, data);
					finish();
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Same extras as finishWithResult; used with 2 for SHOW_REACTIVATE and 3 for the finish after
	 * 7422.
	 */
	private void finishWithResultCode(final int result) {
		Log.i("ACTIVATE", "----- OGActi::finishZwave resultValue=" + result);
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					Intent data = new Intent();
					data.putExtra("Type", activationType);
					data.putExtra("OPU_UID", opuUid);
					data.putExtra("Result", result);
					setResult(Activity.RESULT_OK, data);
					finish();
				} catch (Exception e) {
				}
			}
		});
	}

	// For passing formatted string to message
	private void showFormattedMessage(final int msgId, final String param) {
		// The display name comes from the packet, and nothing is shown when
		// FileUtils.isNullOrEmpty accepts it.
		if (FileUtils.isNullOrEmpty(param))
			return;
		runOnUiThread(new Runnable() {
			public void run() {
				String msgFormat = getString(msgId);
				String msgText = String.format(msgFormat, param);
				DragonUiHelper.showShortToast(OGActivateActivity.this, msgText, false);
			}
		});
	}

	/**
	 * Puts up the spinner view; countDown is passed on to startActivating unchanged.
	 */
	public void showActivating(final boolean countDown) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					resetWarningText.setVisibility(View.GONE);
					warningImage.setVisibility(View.GONE);
					startActivating(countDown);
					activateButton.setVisibility(View.GONE);
					activateText.setVisibility(View.GONE);
					cloudImage.setVisibility(View.VISIBLE);
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * The timeoutTimer check keeps repeated refreshes in SHOW_ACTIVATING from restarting the 180 s
	 * countdown.
	 */
	private void startActivating(boolean countDown) {
		cloudImage.setImageResource(R.drawable.cda_activating_cloud);
		spinnerLayout.setVisibility(View.VISIBLE);
		if (countDown && timeoutTimer == null)
			startCountdown(180);
	}

	@SuppressLint("StringFormatInvalid")
	private void showPasswordDialog(final String ssid) {
		String msg = String.format(getString(R.string.enter_ssid_password), ssid);
		LayoutInflater factory = getLayoutInflater();
		final View view = factory.inflate(R.layout.ssid_password_input, null);
		final EditText passwordInput = (EditText) view.findViewById(R.id.ssid_password);
		AlertDialog alertDialog = DragonUiHelper.createTwoButtonDialog(this, R.string.password_required,
				msg, R.string.join, R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Start SmartConfig
				HotspotSyncTask smartConfigParams
						= new HotspotSyncTask(ssid,
						passwordInput.getText().toString(),
						OGApplication.getInstance().getSessionManager().currentUsername,
						MathUtils.getDeviceId(OGActivateActivity.this),
						180);
				smartConfigTask = new SmartConfigTask(OGActivateActivity.this, smartConfigCallback);
				smartConfigTask.execute(new HotspotSyncTask[] { smartConfigParams });
				state = SHOW_ACTIVATING;
				applyState(false);
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				showError401();
			}
		});
		// The password field's view is attached after the dialog is built and before it is shown.
		alertDialog.setView(view);
		alertDialog.show();
	}
}
