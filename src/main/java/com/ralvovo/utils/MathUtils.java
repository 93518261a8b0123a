package com.ralvovo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Network helpers (connection type, Wi-Fi SSID and addresses) and the Wi-Fi signal level used to
 * pick a signal icon.
 */
public class MathUtils {

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	private static WifiManager wifiManager(Context context) {
		return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/** ConnectivityManager type of the active network (TYPE_WIFI, TYPE_MOBILE...), -1 when none. */
	public static int getNetworkType(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() ? info.getType() : -1;
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isWifiReady(Context context) {
		return getNetworkType(context) == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isNotOnWifi(Context context) {
		return !isWifiReady(context);
	}

	public static boolean canProceed(Context context) {
		return isWifiReady(context);
	}

	/** Connected, but not over Wi-Fi (mobile data). */
	public static boolean isNonWifiNetwork(Context context) {
		return isNetworkAvailable(context) && !isWifiReady(context);
	}

	/** SSID of the Wi-Fi the phone is on, without quotes; null when not on Wi-Fi. */
	public static String getWifiSsid(Context context) {
		if (!isWifiReady(context)) {
			return null;
		}
		WifiManager wm = wifiManager(context);
		WifiInfo info = wm == null ? null : wm.getConnectionInfo();
		if (info == null || info.getSSID() == null) {
			return null;
		}
		String ssid = info.getSSID();
		if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	public static boolean isWifiConnectedTo(Context context, String ssid) {
		return ssid != null && ssid.equals(getWifiSsid(context));
	}

	public static boolean isSameSsid(Context context, String ssid) {
		return isWifiConnectedTo(context, ssid);
	}

	/** The router SSID a Wi-Fi device is set up on: the Wi-Fi the phone is on. */
	public static String getWifiAddress(Context context) {
		return getWifiSsid(context);
	}

	public static String getSensorAddress(Context context) {
		return getWifiSsid(context);
	}

	/** The Wi-Fi gateway's address, as dotted text. */
	public static String getGatewayAddress(Context context) {
		WifiManager wm = wifiManager(context);
		return wm == null || wm.getDhcpInfo() == null ? null : intToIp(wm.getDhcpInfo().gateway);
	}

	/** An IPv4 address as DhcpInfo holds it (first octet in the low byte): 0x0100A8C0 → 192.168.0.1. */
	public static String intToIp(int ip) {
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}

	public static String getCarrierName(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null ? "" : tm.getNetworkOperatorName();
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** The icon index 0..numLevels-1 for a signal level (0 none to 4 full): the level, clamped. */
	public static int calculateSignalLevel(int strength, int numLevels) {
		return Math.max(0, Math.min(numLevels - 1, strength));
	}

	public static int clampIndex(int strength, int numLevels) {
		return calculateSignalLevel(strength, numLevels);
	}

	public static int wrapIndex(int strength, int numLevels) {
		return calculateSignalLevel(strength, numLevels);
	}
}
