/*
 * Shows the user's filtered device list as pages in a view pager with a page indicator, and keeps
 * that list current by observing the device, user and sensor-data managers between onStart and
 * onStop. update() dispatches each incoming packet by its group name. Some packets reload the list
 * and schedule a 200 ms debounced refresh on the handler, and others refresh only the ipcam or
 * sensor section of the adapter for one log tag on the UI thread. Status requests go out on start
 * when logged in; otherwise they are deferred until an IPDLIST packet arrives. The selected page
 * is kept in AppSession and mirrored into DeviceManager.logTag, which CONNECT_STATUS packets use
 * to pick the device to refresh.
 */
package com.ralvovo.dragon.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.OGFamilyAppActivity;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionItem;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.dragon.adapter.DeviceGroupPagerAdapter;
import com.ralvovo.dragon.arm.OGArmActivity;
import com.ralvovo.dragon.device.sensorsetting.SensorSettingService;
import com.ralvovo.dragon.device.sensorsetting.SensorSettingServiceImpl;
import com.ralvovo.dragon.ui.AddDevicePopup;
import com.ralvovo.dragon.ui.CirclePageIndicator;
import com.ralvovo.dragon.ui.DragCheckViewPager;
import com.ralvovo.model.Device;
import com.ralvovo.model.ProductTourManager;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.wwalarmdragon.R;

import app.control.ActivationManager;
import app.control.AppSession;
import app.control.DeviceCommandSender;
import app.control.DeviceManager;
import app.control.SensorDataManager;
import app.control.UserManager;
import app.proto.packet.Packet;

import util.log.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class DeviceListFragment extends Fragment implements Observer {

	/**
	 * Told of the empty state only by notifyEmptyState; it may be null, in which case nothing is
	 * notified.
	 */
	DeviceStateListener listener;

	/**
	 * Set when onStart finds the user logged out, and cleared by the first IPDLIST packet, which
	 * then sends the deferred status requests once.
	 */
	private boolean pendingUpdate = false;

	/**
	 * Replaced whole with a fresh getFilteredOpus() result on reload, but the adapter sees the new
	 * list only when refreshRunnable runs, so the pager can lag it by up to 200 ms.
	 */
	private ArrayList<Device> deviceList;
	private DeviceGroupPagerAdapter adapter;

	private DragCheckViewPager viewPager;
	private CirclePageIndicator pageIndicator;

	private ActionBar actionBar;
	private AddDevicePopup popupMenu;

	/**
	 * Set only in onStart's same-size branch, so it can keep an earlier value or stay null; it is
	 * handed to AddDevicePopup.
	 */
	private Device selectedDevice;

	/**
	 * Started in onStart and stopped in onStop; requestDeviceStatus uses it to fetch sensor
	 * status.
	 */
	private SensorSettingService loader = new SensorSettingServiceImpl();

	RefreshHandler handler = new RefreshHandler(DeviceListFragment.this);

	/**
	 * Holds the fragment only weakly, so a queued message does not keep a destroyed fragment
	 * alive. It runs refreshRunnable and what 1, the delayed empty-state check.
	 */
	private static class RefreshHandler extends Handler {

		private final WeakReference<DeviceListFragment> fragmentRef;

        RefreshHandler(DeviceListFragment fragment) {
			fragmentRef = new WeakReference<DeviceListFragment>(fragment);
		}

		@Override
		public void handleMessage(Message message) {
			DeviceListFragment fragment = fragmentRef.get();
			// The fragment has been collected, so the message is dropped.
			if (fragment == null) {
				return;
			}
			switch (message.what) {
			case 1:
				fragment.notifyEmptyState();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Activity activity = getActivity();
		deviceList = DeviceManager.getInstance().getFilteredOpus();
		adapter = new DeviceGroupPagerAdapter(activity, this.deviceList);

		viewPager = (DragCheckViewPager) activity.findViewById(R.id.devicePager);
		viewPager.setAdapter(this.adapter);
		pageIndicator = (CirclePageIndicator) activity.findViewById(R.id.devicePageIndicator);
		pageIndicator.setViewPager(viewPager);
		// Page selection is observed through the indicator, which records the page and the log
		// tag.
		pageIndicator.setOnPageChangeListener(new PageChangeListener());

		setupActionBar();
		updateEmptyView();


		DragonUiHelper.setupTabBar(activity, R.drawable.tab_device);
	}

	/**
	 * Pushes deviceList into the adapter and restores the saved page. Any exception is printed and
	 * swallowed, so a failed refresh leaves the old pages on screen.
	 */
	Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				adapter.setDevices(deviceList);
				adapter.notifyDataSetChanged();
				// AppSession.selectedPage is used as a page index for both the pager and the
				// indicator, so they stay on the same page.
				viewPager.setCurrentItem(AppSession.selectedPage);
				pageIndicator.setCurrentItem(AppSession.selectedPage);
				pageIndicator.invalidate();
				// This also re-arms the delayed empty-state message.
				updateEmptyView();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			Logger.log("onActivityResult() requestCode=%d resultCode=%d this:%s", requestCode, resultCode, this);

			// Code 2 opens the arm screen with a success flag. Code 1 picks a dialog from
			// CDAResult; a missing extra defaults to 3, the z-wave success message, and unlisted
			// results such as 1 show no dialog.
			if (requestCode == 2) {
				if (resultCode == Activity.RESULT_OK) {
					Intent intent = new Intent(getActivity(), OGArmActivity.class);
					intent.putExtra("com.ralvovo.dragon.arm.OGArmActivity.CDASuccess", true);
					startActivity(intent);
				}
			} else if (requestCode == 1) {
				if (resultCode == Activity.RESULT_OK) {
					int result = data.getIntExtra("CDAResult", 3);
					String dialogMessage = null;
					switch (result) {
					case 2:
						dialogMessage = getString(R.string.cda_code_7311);
						break;
					case 3:
						dialogMessage = getString(R.string.zwave_cda_success_msg);
						break;
					case 4:
						dialogMessage = getString(R.string.s3g_dongle_enabled_successful);
						break;
					}
	
					if (dialogMessage != null) {
						AlertDialog dialog = DragonUiHelper.createAlertDialog(getActivity(), -1, dialogMessage, R.string.ok,
								new DialogInterface.OnClickListener() {
	
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						dialog.setCancelable(false);
						dialog.show();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.opu_list, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The three observers registered here are removed in onStop, so packets arrive only while
		// the fragment is started.
		loader.start();
		DeviceManager.getInstance().addObserver(this);
		UserManager.getInstance().addObserver(this);
		SensorDataManager.getInstance().addObserver(this);

		if (AppSession.isLoggedIn()) {
			requestDeviceStatus();
		} else {
			pendingUpdate = true;
		}

		ArrayList<Device> devices = DeviceManager.getInstance().getFilteredOpus();
		// Fast path: the lists are the same size and the pager is still on the saved page, so only
		// the current device is compared. If its address, entry count and device count match, just
		// its status and settings are refreshed; otherwise the list is swapped and a full refresh
		// is scheduled.
		if (deviceList != null && devices != null && deviceList.size() == devices.size() && AppSession.selectedPage == viewPager.getCurrentItem()) {
			try {
				int pos = viewPager.getCurrentItem();
				selectedDevice = deviceList.get(pos);
				Device selected = devices.get(pos);
				if (selectedDevice.getAddress().equals(selected.getAddress()) && selectedDevice.getEntryCount() == selected.getEntryCount()
						&& selectedDevice.getDeviceCount() == selected.getDeviceCount()) {
					updateDeviceStatus(selectedDevice.getAddress());
					updateDeviceSetting(selectedDevice.getAddress());
				} else {
					deviceList = devices;
					selectedDevice = deviceList.get(pos);
					scheduleRefresh();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			deviceList = devices;
			scheduleRefresh();
		}

		// A popup left open from before the stop is closed.
		if (popupMenu != null) {
			popupMenu.dismiss();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		loader.stop();
		DeviceManager.getInstance().deleteObserver(this);
		UserManager.getInstance().deleteObserver(this);
		SensorDataManager.getInstance().deleteObserver(this);
	}

	@Override
	public void update(Observable observable, Object data) {
		try {
			// A notification whose data is not a Packet, or is null, throws here and is caught at
			// the end, so it is ignored.
			Packet packet = (Packet) data;
			String type = packet.getGroupName();
			Logger.log(packet.toString());

			switch (type) {
			case "3G_STATUS":
				deviceList = DeviceManager.getInstance().getFilteredOpus();
				scheduleRefresh();
				break;
			case "IPDLIST":
				deviceList = DeviceManager.getInstance().getFilteredOpus();
				scheduleRefresh();

				if (pendingUpdate) {
					pendingUpdate = false;
					requestDeviceStatus();
				}
				break;
			case "REMOVE_DEVICE":
				deviceList = DeviceManager.getInstance().getFilteredOpus();
				// When TID is "1", logTag is cleared so that CONNECT_STATUS no longer targets the
				// removed device.
				if (packet.lookupValue("TID").equals("1")) {
					DeviceManager.logTag = null;
				}
				scheduleRefresh();
				break;
			case "RENAME_DEVICE": {
				handleTidMessage(packet);
				break;
			}
			// The list is left untouched here; only a new IPD list is requested.
			case "REMOVE_USER":
				DeviceCommandSender.getInstance().getIpdList();
				break;
			case "CONNECT_STATUS":
				String connectType = packet.lookupValue("TYPE");
				// TYPE "1" reloads the list, "2" refreshes the ipcam section and "3" the sensor
				// section for the current logTag. Any other value maps to -1 and is ignored.
				int connectResult = getConnectResult(connectType);
				switch (connectResult) {
				case 0:
					deviceList = DeviceManager.getInstance().getFilteredOpus();
					scheduleRefresh();
					break;
				case 1:
					updateDeviceStatus(DeviceManager.logTag);
					break;
				case 2:
					updateDeviceSetting(DeviceManager.logTag);
					break;
				}
				break;
			// The sensor section is refreshed by OPU_UID, and then the same packet is handled as
			// DEVICE_STATUS.
			case "HUE_STATUS":
				updateDeviceSetting(packet.lookupValue("OPU_UID"));
				// falls through to the device status handling
			case "DEVICE_STATUS":
				String deviceUid = packet.lookupValue("DEVICE_UID");
				// TYPE "2" refreshes the ipcam section by the camera's name, and "3" refreshes the
				// sensor section by the sensor's extra info. Other types, and unknown UIDs, do
				// nothing.
				type = packet.lookupValue("TYPE");
				switch (type) {
				case "2":
					String ipcamName = DeviceManager.getInstance().getIpcamName(deviceUid);
					if (ipcamName != null) {
						updateDeviceStatus(ipcamName);
					}
					break;
				case "3":
					SensorInfo sensor = DeviceManager.getInstance().findSensor(deviceUid);
					if (sensor != null) {
						updateDeviceSetting(sensor.getExtraInfo());
					}
					break;
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The adapter is touched on the UI thread, because observer callbacks may arrive on another
	 * thread.
	 */
	private void updateDeviceStatus(final String logTag) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.refreshIpcamList(logTag);
			}
		});
	}
	
	private int getConnectResult(String connectType) {
		int result;
		switch (connectType) {
		case "1":
			result = 0;
			break;
		case "2":
			result = 1;
			break;
		case "3":
			result = 2;
			break;
		default:
			result = -1;
			break;
		}
		return result;
	}

	/**
	 * Nothing is sent while the list is null. Each fetched sensor refreshes its sensor section,
	 * and every device gets four requests keyed by its address.
	 */
	private void requestDeviceStatus() {
		if (deviceList != null) {
			loader.fetchSensorStatus(sensor -> updateDeviceSetting(sensor.getExtraInfo()));
			DeviceCommandSender commandSender;
			String opuUid;
			for (Device device : deviceList) {
				opuUid = device.getAddress();
				commandSender = DeviceCommandSender.getInstance();
				commandSender.getSirenDelay(opuUid);
				commandSender.getSaveDays(opuUid);
				commandSender.getArmConfig(opuUid);
				commandSender.get3gStatus(opuUid);
			}
		}
	}

	private void setupActionBar() {
		actionBar = (ActionBar) getActivity().findViewById(R.id.action_bar);
		actionBar.setTitle(getString(R.string.set_device));

		// With new CDA enabled, the bar only closes the activity; otherwise an Add item opens the
		// add-device popup, and position -1 returns to the family app.
		if (ActivationManager.getInstance().isNewCdaEnabled(getActivity())) {
			actionBar.setOnActionBarListener(new FinishActivityListener(getActivity()));
		} else {
			actionBar.addItemOfType(ActionItem.ActionType.Add, R.id.action_bar_add);
			ActionBar.OnActionBarListener listener = new ActionBar.OnActionBarListener() {
				@Override
				public void onActionBarItemClick(int position) {
					if (position == -1) {
						returnToFamilyApp();
						return;
					}
					ActionItem item = actionBar.getItem(position);
					if (item == null) {
						return;
					}

					if (item.getPosition() == R.id.action_bar_add) {
						// The popup is suppressed when guardShare returns true.
						if (ProductTourManager.guardShare(getActivity())) {
							return;
						}

						popupMenu = new AddDevicePopup(DeviceListFragment.this, selectedDevice);
						popupMenu.show(getString(R.string.opu), item.getView());
					}
				}
			};
			actionBar.setOnActionBarListener(listener);
		}
	}

	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(final int position) {
			// The page is saved before the lookup so that refreshRunnable can restore it. An
			// out-of-range position clears logTag, while an empty list leaves logTag unchanged.
			AppSession.setSelectedPage(position);
			try {
				if (deviceList.size() > 0) {
					Device device = deviceList.get(position);
					if (device != null) {
						DeviceManager.logTag = device.getAddress();
					}
				}
			} catch (Exception e) {
				DeviceManager.logTag = null;
			}
		}

	}

	/**
	 * Removing the pending runnable before posting debounces refreshes. For example, IPDLIST at 0
	 * ms and 3G_STATUS at 50 ms give one refresh at about 250 ms.
	 */
	private void scheduleRefresh() {
		handler.removeCallbacks(refreshRunnable);
		handler.postDelayed(refreshRunnable, 200);
	}

	/**
	 * The name label is found by its DUID tag; if that page's view does not exist, nothing
	 * changes.
	 */
	private void setDeviceName(final String DUID, final String Name) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView view = (TextView) viewPager.findViewWithTag(DUID);
				if (view != null) {
					view.setText(Name);
				}
			}
		});
	}

	private void notifyEmptyState() {
		if (adapter.getCount() == 0 && listener != null) {
			listener.onEmptyStateChanged(false, true);
		}
	}

	private void updateEmptyView() {
		try {
			TextView noDeviceText = (TextView) getActivity().findViewById(R.id.noDevicesText);
			RelativeLayout hasDeviceLayout = (RelativeLayout) getActivity().findViewById(R.id.hasDevicesLayout);

			Logger.log("checkIfEmpty() opu count is %s", adapter.getCount());

			if (adapter.getCount() == 0) {
				noDeviceText.setVisibility(View.VISIBLE);
				hasDeviceLayout.setVisibility(View.INVISIBLE);
			} else {
				noDeviceText.setVisibility(View.INVISIBLE);
				hasDeviceLayout.setVisibility(View.VISIBLE);
			}

			if (!ActivationManager.getInstance().isNewCdaEnabled(getActivity())) {
				handler.removeMessages(1);
				// Any pending message is removed first, so repeated calls give one empty-state
				// notification 800 ms after the last one.
				handler.sendEmptyMessageDelayed(1, 800);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * TID "1" renames the label in place, "2" or "3" re-fetches the list, and other values are
	 * ignored.
	 */
	private void handleTidMessage(Packet packet) {
		String tid = packet.lookupValue("TID");
		if (tid.equals("1")) {
			setDeviceName(packet.lookupValue("DUID"), packet.lookupValue("NAME"));
		} else if (tid.equalsIgnoreCase("3") || tid.equals("2")) {
			DeviceCommandSender.getInstance().getIpdList();
		}
	}

	private void updateDeviceSetting(final String logTag) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.refreshSensorList(logTag);
			}
		});
	}



	public void setListener(DeviceStateListener listener) {
		this.listener = listener;
	}

	private void returnToFamilyApp() {
		Intent intent = new Intent(getActivity(), OGFamilyAppActivity.class);
		// CLEAR_TOP brings an existing family-app activity forward, and this activity is finished.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		getActivity().finish();
	}

}
