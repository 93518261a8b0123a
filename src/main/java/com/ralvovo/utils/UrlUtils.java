package com.ralvovo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.ralvovo.dragon.AppBuildType;
import com.ralvovo.dragon.OGApplication;
import com.ralvovo.model.Device;
import com.ralvovo.model.IpcamInfo;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.wwalarmdragon.R;

import app.control.MessageSender;
import app.control.DeviceManager;
import app.proto.packet.Packet;
import util.log.Logger;

import java.util.List;
import java.util.Locale;

public class UrlUtils {

	/**
	 * Only color builds get the from=app and bvn7 query, where bvn7 is the Base64 MAC of the
	 * device found by extra, or empty when no device or MAC is found.
	 */
	public static String buildUrl(Context context, String extra) {
		String url = DomainConfig.getShopUrl(context);
		if (AppBuildType.current.isColor()) {
			Device opu = DeviceManager.getInstance().findOpuByUid(extra);
			String mac = "";
			if (opu != null) {
				mac= opu.getMac();
				if (mac != null && !mac.isEmpty()) {
					mac = base64Encode(mac);
				}
			}
			url = String.format("%s?from=app&&bvn7=%s", url, mac);
		}
		return url;
	}
	
	/**
	 * Chinese needs the country as well, giving for example "zh_TW"; every other language returns
	 * just its code, such as "en".
	 */
	public static String getLocalesCode() {
		Locale locale = Locale.getDefault();
		String localeCode = locale.getLanguage();
		
		if (localeCode.equals("zh")) {
			localeCode = localeCode + "_" + locale.getCountry();
		}
		
		return localeCode;
	}

	/**
	 * Only the exact string "1" counts as enabled.
	 */
	public static boolean isEnabledFlag(String flag) {
		return flag != null && flag.equals("1");
	}
	
    /**
     * Returns the sensor's enable code as an int, or 0 when the sensor is missing or the code is
     * not numeric.
     */
    public static int getCountValue(String uid) {
        int count = 0;
        try {
            SensorInfo sensor = DeviceManager.getInstance().findSensor(uid);
            if (sensor != null) {
                count = Integer.valueOf(sensor.getEnableCode());
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Maps the one-based "1", "2", "3" to "0", "1", "2"; anything else gives "".
     */
    public static String convertIndex(String index) {
    	if (index.equals("1")) {
    		return String.valueOf(0);
    	} else if (index.equals("2")) {
    		return String.valueOf(1);
    	} else if (index.equals("3")) {
    		return String.valueOf(2);
    	} else {
    		return "";
    	}
    }
    
    public static String booleanToFlag(boolean flag) {
		return flag ? "1" : "0";
	}
    
    public static String getAppDirName() {
		return AppBuildType.current.getAppDirName();
	}
    
    /**
     * Case-insensitive lookup in alert_tone_key_list; empty ids or ids with no match give 0, the
     * first entry.
     */
    public static int findAlertToneIndex(Context context, String toneId) {
		int index = 0;
		
		if (FileUtils.hasText(toneId)) {
			String[] keyList = context.getResources().getStringArray(R.array.alert_tone_key_list);
			for (int i = 0; i < keyList.length; i++) {
				if (keyList[i].equalsIgnoreCase(toneId)) {
					index = i;
					break;
				}
			}
		}
		
		return index;
	}
    
    /**
     * The subscribe host depends on whether the device's extra is "1", and phone parameters follow
     * it. accessType 1, 10, 20 or 30 adds "&type=<n>", 31 adds "&type=30&mode=edit", and any other
     * value adds no type.
     */
    public static String buildRequestUrl(Context context, String uid, String title, int accessType) {
    	Device opu = DeviceManager.getInstance().findOpuByUid(uid);
		
		String hostUrl = DomainConfig.getSubscribeUrl(context, opu != null && opu.getExtra().equals("1"));
		String urlString = hostUrl + buildPhoneParams(uid, title);
		
		switch (accessType) {
		case 1:
		case 10:
		case 20:
		case 30:
			urlString = urlString + "&type=" + accessType;
			break;
		case 31:
			urlString = urlString + "&type=30&mode=edit";
			break;
		}
		return urlString;
    }

    public static void logPacket(Packet packet) {
        if (packet == null) {
            return;
        }
        Logger.log("%s -> %s", packet.getName(), packet.toString());
    }
    
    /**
     * Uses the SIM country ISO in uppercase unless the phone is CDMA or the ISO is blank, in which
     * case the build's default country is used. The ISO's index in one list picks the dialing
     * prefix at the same index in the other, with "1" when it is not found.
     */
    private static String getCountryCode(Context context) {
    	TelephonyManager tMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String iso = tMgr.getSimCountryIso();
		int phoneType = tMgr.getPhoneType();
		String countryCode;
		
		if (phoneType != TelephonyManager.PHONE_TYPE_CDMA && FileUtils.hasText(iso))
		{
			countryCode = iso.toUpperCase();
		}
		else
		{
			countryCode = AppBuildType.current.getDefaultCountry();
		}
		
		List<String> isoCode = CountryCodeHelper.getInstance().getIsoCodes(context);
		List<String> prefixes = CountryCodeHelper.getInstance().getPrefixes(context);
		
		int index = isoCode.indexOf(countryCode);
		if (0 <= index && index < prefixes.size())
		{
			return prefixes.get(index);
		}
		
		return "1";
    }
    
    /**
     * Returns "" without a device uid or primary address. bvn7 is the device MAC or, failing that,
     * the ipcam stream URL; title is passed as token without encoding.
     */
    private static String buildPhoneParams(String deviceUid, String title) {
    	if (deviceUid == null || deviceUid.isEmpty()) {
			return "";
		}
    	
    	String phoneAddress = MessageSender.getInstance().getPrimaryAddress();
		if (phoneAddress == null) {
			return "";
		}
		
		String bvn7 = "";
		
		Device opu = DeviceManager.getInstance().findOpuByUid(deviceUid);
		if (opu != null) {
			bvn7 = opu.getMac();
		} else {
			IpcamInfo ipcam = DeviceManager.getInstance().findIpcamByUid(deviceUid);
			if (ipcam != null) {
				bvn7 = ipcam.getStreamUrl();
			}
		}
		
		String base64RgPhone = base64Encode(phoneAddress);
		// The getters may return null, so bvn7 is encoded only when present.
		String base64Bvn7 = bvn7 != null ? base64Encode(bvn7) : "";
		
		return String.format("&rgphone=%s&bvn7=%s&token=%s", base64RgPhone, base64Bvn7, title);
    }
    
    /**
     * app_id always comes first; each flag appends its own parameter, and the country code and
     * session username are looked up only when asked for.
     */
    private static String buildQueryParams(Context context, boolean addLocales, boolean addCountry, boolean addAccessId) {
    	String appId = getAppId();
    	StringBuilder sb = new StringBuilder();
    	sb.append("app_id=");
    	sb.append(appId);
    	if (addLocales) {
    		sb.append("&request_locale=");
    	}
    	if (addCountry) {
    		sb.append("&countrycode=");
        	sb.append(getCountryCode(context));
    	}
    	if (addAccessId) {
    		sb.append("&user_uid=");
        	sb.append(OGApplication.getInstance().getSessionManager().currentUsername);
    	}
    	
    	return sb.toString();
    }
    
    private static String base64Encode(String data) {
    	// Base64.DEFAULT ends its output with a newline, which trim removes before the value goes
    	// into a URL.
    	return Base64.encodeToString(data.getBytes(), Base64.DEFAULT).trim();
    }
    
    public static String getServerHost() {
		return DomainConfig.getFaqUrl();
	}
    
    public static String getFallbackHost() {
    	return DomainConfig.getCareFaqUrl();
	}
    
    public static String getConfigUrl(Context context) {
    	return getPreferredBaseUrl(context) + "/config.jsp";
    }

	public static String getAfterAnnouncementUrl(Context context) {
		String url = getPreferredBaseUrl(context) + "/getAfterAnnouncement.action";
		// Only app_id and user_uid are added to this request.
		return url + "?" + buildQueryParams(context, false, false, true);
	}

	public static String getApiUrl() {
    	return withHttpsScheme(RelengProperties.getInstance().getApiHost());
	}

    public static String getAppId() {
    	return AppBuildType.current.getAppId();
    }

	/**
	 * care selects the care variant of the privacy URL; the two methods after this one choose
	 * between terms and FAQ URLs the same way.
	 */
	public static String getServiceUrl(boolean care) {
		if (care)
			return DomainConfig.getCarePrivacyUrl();
		else
			return DomainConfig.getPrivacyUrl();
	}

	public static String getEndpoint(boolean care) {
		if (care)
			return DomainConfig.getCareTermsUrl();
		else
			return DomainConfig.getTermsUrl();
	}

	public static String getCommandUrl(boolean care) {
		if (care)
			return DomainConfig.getCareFaqUrl();
		else
			return DomainConfig.getFaqUrl();
	}
    
    /**
     * "&token=" is appended directly, so the endpoint must already carry a query string.
     */
    public static String buildTokenUrl(boolean care, String params) {
    	String endPoint = null;
    	
    	if (care) {
    		endPoint = DomainConfig.getCareContactUrl();
    	} else {
    		endPoint = DomainConfig.getContactUrl();
    	}
    	
    	return endPoint + String.format("&token=%s", params);
    }
    
    /**
     * Production always uses the configured web host; other builds read an override from default
     * shared preferences, falling back to that same host.
     */
    private static String getPreferredBaseUrl(Context context) {
    	String defaultHost = withHttpsScheme(RelengProperties.getInstance().getWebHost().trim());
    	if (RelengProperties.getInstance().isProduction())
    		return defaultHost;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return withHttpsScheme(prefs.getString("c4miweb", defaultHost));
    }
    
    public static String withHttpsScheme(String url) {
    	if (!url.startsWith("https://") && !url.startsWith("http://"))
			url = "https://" + url;
		return url;
	}
}
