/*
 * Delivers a configuration command to a Wi-Fi device over UDP and reports progress to the caller's
 * Handler. startAddDevice chooses how to reach the device. It uses EspTouch discovery on a
 * background thread, TI SmartConfig mode sending at once, or the phone already joined to the
 * device's own network, whose DHCP gateway is taken as the device address. Once the device address
 * is known, each path ends in AddDeviceTask, which sends the encoded ConfigMessage from local port
 * 6166 to port 6167 and waits for replies. Status goes out as message what 1 via postStatus and
 * the add result as what 2, each carrying a Flag.
 */
package com.ralvovo.dragon.cda;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ralvovo.model.ConfigMessage;
import com.ralvovo.model.Flag;
import com.ralvovo.model.WifiDeviceInfo;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.utils.MathUtils;
import com.ralvovo.utils.WifiSwitcher;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchResult;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.TimeZone;

public class WifiDeviceActivator {

	private static final String TAG = "WifiDeviceActivator";

	// Destination port on the device
	private static final int PACKET_RECEIVE_PORT = 6167;
	// Local source port
	private static final int PACKET_SEND_PORT = 6166;

	private final Context context;

	private final Handler handler;

	private final WifiSwitcher wifiHelper;

	private boolean connectedToDevice = true;

	private WifiDeviceInfo deviceConfig;

	private EsptouchTask smartConfigClient;

	private boolean suppressFailure = false;

	/**
	 * False from just before the socket opens until AddDeviceTask finishes; read through isIdle.
	 */
	private boolean idle = true;

	private void notifyFindDeviceFailed() {
		postStatus(false, "查找设备失败");
	}

	private void notifyAddResult(boolean isSuccess) {
		Message message = handler.obtainMessage(2);
		message.obj = new Flag(isSuccess, "");
		handler.sendMessage(message);
	}

	public class AddDeviceTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void[] params) {
			Log.d(TAG, "Sending add device command to " + deviceConfig.getIp() + " with server "
					+ deviceConfig.getServerHost());

			ConfigMessage cmd = new ConfigMessage();
			cmd.encode(deviceConfig);

			DatagramSocket sock = null;
			try {

				byte[] cmdBytes = cmd.toBytes();
				FileUtils.hexDumpAll(cmdBytes);

				InetAddress svrAddr = InetAddress.getByName(deviceConfig.getIp());

				DatagramPacket out = new DatagramPacket(cmdBytes, cmdBytes.length, svrAddr,
						PACKET_RECEIVE_PORT);

				idle = false;

				sock = new DatagramSocket(PACKET_SEND_PORT);
				// TI SmartConfig mode allows 3 seconds per receive, other modes 8.
				if(deviceConfig.isTISmartConfigMode()) sock.setSoTimeout(3000); //3 seconds
				else sock.setSoTimeout(8000); //8 seconds
				
				sock.send(out);

				byte[] resultBytes = new byte[1024];
				DatagramPacket in = new DatagramPacket(resultBytes, resultBytes.length);
				
				int max_try_loop = 1;
				if(deviceConfig.isTISmartConfigMode()) max_try_loop = 3;
				
				// TI mode expects three replies, others one. A receive that times out throws into
				// the catch below, so every expected reply must arrive for success. Replies share
				// one buffer.
				for(int i=0; i<max_try_loop; i++){
					sock.receive(in);
					byte[] data = in.getData();
					FileUtils.hexDump(data, in.getLength());
				}
				
				if (in.getLength() >= 0) {
					notifyAddResult(true);
				} else {
					notifyAddResult(false);
				}

				sock.close();
				// Off the device network, success is posted by SwitchBackListener once the switch
				// back finishes or times out, and here only if the switch cannot start.
				if (connectedToDevice) {
					postStatus(true, "Add device successful");
				} else if (!wifiHelper.switchToOriginalNetwork(new SwitchBackListener(), 30000)) {
					postStatus(true, "Add device successful (But switch back error)");
				}
				return null;
			} catch (Exception e) {
				e.printStackTrace();

				if (sock != null) {
					sock.close();
				}

				// With suppressFailure set, a failed send posts no status message at all.
				if (!suppressFailure) {
					postStatus(false, "Failed to send command to device");
				}

				if (!connectedToDevice) {
					wifiHelper.switchToOriginalNetwork(null, 0);
				}
			} finally {
				// Runs on success and failure alike, so isIdle turns true again either way.
				idle = true;
			}

			return null;
		}

	}

	private class SwitchBackListener implements WifiSwitcher.SwitchCallback {

		@Override
		public void onConnected(String ssid) {
			Log.d(TAG, "WifiSwitchBackListner onConnected");
			postStatus(true, "Add device successful");
		}

		@Override
		public void onTimeout() {
			Log.d(TAG, "WifiSwitchBackListner onTimeout");
			postStatus(true, "Add device successful (But switch back timeout. you may need to switch WiFi network manually)");
		}
	}

	WifiDeviceActivator(Context context, Handler handler, WifiSwitcher wifiHelper) {
		this.context = context;
		this.handler = handler;
		this.wifiHelper = wifiHelper;
	}

	public boolean startAddDevice(WifiDeviceInfo deviceConfig) {
		connectedToDevice = true;
		this.deviceConfig = deviceConfig;

		if (this.deviceConfig.isEspTouch()) {

			// new Handler() binds to the calling thread's Looper, so startAddDevice must run on a
			// Looper thread, normally the UI thread, for the posted runnables to run there.
			final Handler uiHandler = new Handler();
			final String ssid = wifiHelper.getCurrentBssid();
			final boolean isSsidHiden = wifiHelper.isSsidHidden();

			smartConfigClient = new EsptouchTask(deviceConfig.getRouterSsid(), ssid, deviceConfig.getRouterKey() , isSsidHiden, context);
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Blocks this worker thread until EsptouchTask returns one result; only the
					// first entry is inspected.
					final IEsptouchResult result = smartConfigClient.executeForResults(1).get(0);
					if (result != null && result.getInetAddress() != null) {
						// Waits 6000 ms after discovery before sending the command.
						uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								onDeviceFound(result);								
							}
						},6000);
					} else {
						uiHandler.post(new Runnable() {

							@Override
							public void run() {
								notifyFindDeviceFailed();
							}

						});
					}
				}
			}, "esptouch").start();
			return true;
		} else if(this.deviceConfig.isTISmartConfigMode()) {
			// The phone's default time-zone ID, for example "Asia/Tokyo", is stored on the config
			// before sending.
			this.deviceConfig.setTimeZone(TimeZone.getDefault().getID());
			new AddDeviceTask().execute();
			return true;
		} else if (this.deviceConfig.getDevSsid().equals(wifiHelper.getCurrentSsid())) {
			this.deviceConfig.setTimeZone(TimeZone.getDefault().getID());

			String devIp = MathUtils.intToIp(wifiHelper.getDhcpInfo().gateway);
			Log.d(TAG, "Device ip is " + devIp);

			this.deviceConfig.setIp(devIp);
			new AddDeviceTask().execute();
			return true;
		} else {
			Log.i(TAG, "Not connected to device");
		}
		// False means nothing was started and no status message will follow.
		return false;
	}

	private void onDeviceFound(IEsptouchResult result) {
		deviceConfig.setIp(result.getInetAddress().getHostAddress());
		new AddDeviceTask().execute();
	}

	public void postStatus(boolean success, String reason) {
		Message message = handler.obtainMessage(1);
		message.obj = new Flag(success, reason);
		handler.sendMessage(message);
	}

	public void setSuppressFailure(boolean enable) {
		suppressFailure = enable;
	}

	public boolean isIdle() {
		return idle;
	}
}
