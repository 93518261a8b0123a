/*
 * Keeps the app's in-memory model of devices and updates it from incoming Packets, then passes
 * those packets on to java.util.Observable observers. The model is a list of top-level "opu"
 * Device entries, each holding IpcamInfo cameras and SensorInfo sensors. handle() maps a packet's
 * group name to a MessageName and runs the matching parser, which looks up its target with
 * findOpuByUid, findIpcamByUid or findSensor and writes fields into it. It then calls
 * notifyMessage, either at once or after a delay through scheduleMessage. An IPDLIST packet
 * rebuilds the whole list on a single background thread, possibly across several packets, and
 * ipdListBuilding makes list readers see an empty list until the round ends. Scans of opuList
 * synchronize on lock, while policy, lock-user, timer, upgrade and assistant data live in separate
 * fields.
 */
package app.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.listener.CommandHandler;
import util.log.Logger;
import app.proto.command.ExtraKeys;
import app.proto.command.MessageName;
import app.proto.field.KeyValueCollection;
import app.proto.field.KeyValueItem;
import app.proto.packet.Packet;

import com.nestlabs.sdk.Thermostat;
import com.ralvovo.dragon.OGApplication;
import com.ralvovo.dragon.lock.UserCodeItem;
import com.ralvovo.model.CameraConfig;
import com.ralvovo.model.Device;
import com.ralvovo.model.IpcamInfo;
import com.ralvovo.model.MediaConference;
import com.ralvovo.model.NamePair;
import com.ralvovo.model.NetworkDiagnostics;
import com.ralvovo.model.PlaybackTimer;
import com.ralvovo.model.ProductTourManager;
import com.ralvovo.model.SensorData;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.model.SiteTree;
import com.ralvovo.model.SubscriptionInfo;
import com.ralvovo.utils.DateUtils;
import com.ralvovo.utils.DeviceStorage;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.utils.HexUtils;
import com.ralvovo.utils.MediaUtils;
import com.ralvovo.utils.UrlUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeviceManager extends Observable implements CommandHandler {
	/**
	 * Single shared instance, created lazily by getInstance.
	 */
	public static DeviceManager instance;
	public static String logTag;
	private SiteTree assistantConfig;
	/**
	 * True while updateAssistantConfig rebuilds assistantConfig; getAssistantConfig returns null
	 * meanwhile.
	 */
	private boolean assistantBusy;
	/**
	 * Service policies from SERVICE_POLICY packets, at most one per device name compared without
	 * case (see indexOfPolicy); getPolicyList returns this same list.
	 */
	private ArrayList<CameraConfig> policyList = new ArrayList<CameraConfig>();
	/**
	 * Serializes rebuilds of assistantConfig; kept separate from echoLock so a rebuild for one
	 * assistant does not wait on the other.
	 */
	private final Object assistantLock;
	private SiteTree echoConfig;
	private boolean echoBusy;
	private final Object echoLock;
	/**
	 * Upgrade entries, filled by UPGRADABLE_IPD_ACK and replaced by IPD_UPGRADE_REPORT;
	 * getIpdUpgradeItems hands out this same list.
	 */
	private ArrayList<NamePair> ipdUpgradeItems = new ArrayList<NamePair>();
	/**
	 * Lock users per sensor uid, written by handleLockUserList; each reply replaces the sensor's
	 * previous list.
	 */
	private Map<String, ArrayList<UserCodeItem>> lockUsersMap = new ConcurrentHashMap<String, ArrayList<UserCodeItem>>();
	/**
	 * Device tree built from IPDLIST or loaded from storage. Null until one of those runs;
	 * clearCache empties it in place rather than nulling it.
	 */
	private ArrayList<com.ralvovo.model.Device> opuList;
	/**
	 * Guards opuList, the scans over its OPUs, cameras and sensors, and the start of an IPDLIST
	 * round.
	 */
	private final Object lock = new Object();
	private Map<String, String> extraValues = new ConcurrentHashMap<String, String>();
	/**
	 * True from the first IPDLIST packet of a round until that round ends; getOpuList and
	 * getFilteredOpus return empty lists meanwhile.
	 */
	private boolean ipdListBuilding = false;
	private ArrayList<Thermostat> thermostats = new ArrayList<Thermostat>();
	/**
	 * Playback timers keyed by camera uid, created on demand by getTimerValue, toggleTimer and
	 * getTimerState.
	 */
	private Map<String, PlaybackTimer> playTimers = new ConcurrentHashMap<String, PlaybackTimer>();
	/**
	 * One worker thread, so IPDLIST packets are parsed one at a time, in the order handle()
	 * received them, off the caller's thread.
	 */
	private final ExecutorService ipdListExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Private so the instance comes only from getInstance; both busy flags start false so
	 * assistant trees are readable as soon as they are built.
	 */
	private DeviceManager() {
		echoLock = new Object();
		assistantLock = new Object();
		echoBusy = false;
		assistantBusy = false;
	}

	/**
	 * Applies a DEVICE_STATUS update. TYPE "2" stores ENABLE_FUNCTION on the camera via
	 * setSectionName, and TYPE "3" stores VALUE on the sensor; other types and unknown uids are
	 * ignored. A packet without TYPE makes the string switch throw NullPointerException, which
	 * handle() catches.
	 */
	private void handleDeviceStatus(Packet pack) {
		if (pack != null) {
			if (pack.getGroupName().equals("DEVICE_STATUS")) {
				Logger.log("parseDeviceStatus: %s", pack.toString());
				KeyValueCollection kvl = pack.getKeyValues();
				String type = kvl.getValue("TYPE");
				String uid = kvl.getValue("DEVICE_UID");
				switch (type) {
				case "2":
					IpcamInfo camera = findIpcamByUid(uid);
					if (camera != null) {
						String enabledFunctions = kvl.getValue("ENABLE_FUNCTION");
						camera.setSectionName(enabledFunctions);
					}
					break;
				case "3":
					SensorInfo sensor = findSensor(uid);
					if (sensor != null) {
						String value = kvl.getValue("VALUE");
						sensor.setValue(value);
					}
					break;
				}
			}
		}
	}

	@Deprecated
	private void handleWsInfo(Packet pack) {
		String websiteDomain = pack.lookupValue("DOMAIN");
		if (FileUtils.hasText(websiteDomain) && !websiteDomain.startsWith("http")) {
			websiteDomain = "https://" + websiteDomain;
		}
		Logger.log("WS_INFO domain=%s", websiteDomain);
	}

	/**
	 * Gathers repeated NAME, LOCK_CODE_ID, TYPE and CODE keys into parallel lists and pairs them
	 * by position, so the n-th name goes with the n-th id, type and code. Example: NAME a, b;
	 * LOCK_CODE_ID 1, 2; TYPE 0, 1; CODE x, y gives two items, (a, 1, 0, x) and (b, 2, 1, y). Only
	 * reached through handleLockCodeList, which has already found a sensor for the packet's
	 * SENSOR_UID.
	 */
	private void handleLockUserList(Packet pack) {
		ArrayList<UserCodeItem> userList = new ArrayList<UserCodeItem>();
		userList.clear();
		String sensorUid = null;
		int numOfUser = 0;
		int type = 0;
		ArrayList<String> userNames = new ArrayList<String>();
		ArrayList<String> lockCodeIds = new ArrayList<String>();
		ArrayList<String> userTypes = new ArrayList<String>();
		ArrayList<String> validateNums = new ArrayList<String>();
		Iterator<KeyValueItem> iterator = pack.getKeyValues().getPairs().iterator();
		while (iterator.hasNext()) {
			KeyValueItem pair = iterator.next();
			String key = pair.getKey();
			String value = pair.getValue();
			Logger.log(" parseUserList() GET_LOCK_CODE_LIST_ACK key:" + key + " value:" + value);
			if ("SENSOR_UID".equals(key)) {
				sensorUid = value;
			} else if ("TYPE".equals(key)) {
				userTypes.add(value);
			} else if ("NAME".equals(key)) {
				userNames.add(value);
			} else if ("LOCK_CODE_ID".equals(key)) {
				lockCodeIds.add(value);
			} else if ("CODE".equals(key)) {
				validateNums.add(value);
			}
		}
		// Names, ids, types and codes must come in equal numbers, and every TYPE must be an integer
		// string.
		if (sizesMatch(userNames, lockCodeIds) && sizesMatch(userNames, userTypes) && sizesMatch(userNames, validateNums)) {
			numOfUser = userNames.size();
			for (type = 0; type < numOfUser; type++) {
				userList.add(new UserCodeItem(sensorUid, Integer.valueOf(userTypes.get(type)).intValue(), userNames.get(type), lockCodeIds.get(type), validateNums.get(type)));
			}
		} else {
			Logger.log("Return user number doesn't match.");
		}
		// Stored even when the counts differ, so a mismatched reply leaves the sensor with an
		// empty list instead of its old users.
		this.lockUsersMap.put(sensorUid, userList);
	}

	/**
	 * Applies a CONNECT_STATUS line state to the entry with uid DUID, chosen by TYPE: "1" the OPU
	 * via setSchedule, "2" the camera, "3" the sensor. When CONF_ID names a conference that
	 * MediaConfManager lists while one is in progress, the device's media is restarted. Any
	 * exception is printed and swallowed, so handle() still refreshes and notifies.
	 */
	private void handleConnectStatus(Packet pack) {
		try {
			Logger.log(pack.toString()); 
			String confId = pack.lookupValue("CONF_ID");
			String deviceUid = pack.lookupValue("DUID");
			String deviceType = pack.lookupValue("TYPE");
			String linestate = pack.lookupValue("STATUS");
			String reconnect = pack.lookupValue("CDA_RECONNECT");
			String triggerTime = pack.lookupValue("STANDARD_LAST_TRIGGER_TIME");
			triggerTime = DateUtils.formatMillisDateTime(triggerTime);
			com.ralvovo.model.Device opu;
			if ("1".equals(deviceType)) {
				opu = findOpuByUid(deviceUid);
				if (opu != null) {
					opu.setSchedule(linestate);
				}
			} else if ("2".equals(deviceType)) {
				IpcamInfo camera = findIpcamByUid(deviceUid);
				if (camera != null) {
					camera.setLineState(linestate);
				}
			} else if ("3".equals(deviceType)) {
				SensorInfo sensor = findSensor(deviceUid);
				if (sensor != null) {
					sensor.setLineState(linestate);
					// The trigger time replaces the raw value only when FileUtils.hasText accepts
					// the formatted text, so a packet without a usable time keeps the older value.
					if (FileUtils.hasText(triggerTime)) {
						sensor.setRawValue(triggerTime);
					}
				}
			}
			if (confId != null) {
				MediaConference conf = new MediaConference(confId);
				ArrayList<MediaConference> confList = MediaConfManager.getInstance().getConfList();
				boolean confIdStarted = MediaConfManager.getInstance().isInProgress();
				// A fresh MediaConference built from confId is compared against the list entries,
				// so this relies on MediaConference equality.
				if (confList.contains(conf) && confIdStarted) {
					Logger.log("Got CONNECT_STATUS and start ShareCamera streaming for duid:%s", deviceUid);
					MediaUtils.restartMedia(deviceUid, false);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Copies DEVICE_CONFIG keys onto the camera named by AGENT_UID, one setter per key, skipping
	 * values FileUtils.hasText rejects. Unknown keys are ignored, and an unknown camera ends the
	 * method. SOUND_DETECT, IMPACT_SENSITIVITY, SENSITIVITY and MOTION_AREA go through
	 * Integer.parseInt, so a non-numeric value throws and later keys are not applied. Example:
	 * LIGHT_MODE 2, SOUND_DETECT x, MIRROR_H 1 stores the light mode and stops before MIRROR_H.
	 */
	private void handleDeviceConfig(Packet packet) {
		try {
			Logger.log("DEVICE_CONFIG: %s", packet.toString());
			String cameraUid = packet.lookupValue("AGENT_UID");
			IpcamInfo camera = findIpcamByUid(cameraUid);
			if (camera == null) {
				return;
			}
			List<KeyValueItem> items = packet.getKeyValues().getPairs();
			for (KeyValueItem item : items) {
				String key = item.getKey();
				String value = item.getValue();
				switch (key) {
				case "HUMAN_DETECT":
					if (FileUtils.hasText(value)) {
						camera.setFirmwareVersion(value);
					}
					break;
				case "SOUND_DETECT":
					if (FileUtils.hasText(value)) {
						camera.setSensorLevel(Integer.parseInt(value));
					}
					break;
				case "IMPACT_SENSITIVITY":
					if (FileUtils.hasText(value)) {
						camera.setDisplayOrder(Integer.parseInt(value));
					}
					break;
				case "LIGHT_MODE":
					if (FileUtils.hasText(value)) {
						camera.setLightMode(value);
					}
					break;
				case "SENSITIVITY":
					if (FileUtils.hasText(value)) {
						camera.setPirSensitivity(Integer.parseInt(value));
					}
					break;
				case "OST_SIZE":
					if (FileUtils.hasText(value)) {
						camera.setStatusText(value);
					}
					break;
				case "MIRROR_H":
					if (FileUtils.hasText(value)) {
						camera.setMirrorH(value);
					}
					break;
				case "MIRROR_V":
					if (FileUtils.hasText(value)) {
						camera.setMirrorV(value);
					}
					break;
				case "IR":
					if (FileUtils.hasText(value)) {
						camera.setStreamType(value);
					}
					break;
				case "MOTION_AREA":
					if (FileUtils.hasText(value)) {
						camera.setSelectedIndex(Integer.parseInt(value));
					}
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the camera's function string from capability flags, in a fixed order,
	 * comma-separated. Each key passed by UrlUtils.isEnabledFlag adds its word, and PTZCONTROL
	 * adds "ptz" for "1" or "pan" for "2". Example: with SUPPORT_VIDEO_TX and WDR passing the
	 * check and PTZCONTROL "2", the result is "videosend,pan,wdr". The string replaces the
	 * camera's whole function value, so a capability absent from the report is dropped; if
	 * AGENT_UID matches no camera, the string is discarded.
	 */
	private void handleMediaFuncReport(Packet packet) {
		try {
			String func = packet.lookupValue("SUPPORT_VIDEO_TX");
			StringBuilder funcBuilder = new StringBuilder();
			if (UrlUtils.isEnabledFlag(func)) {
				funcBuilder.append("videosend");
			}
			func = packet.lookupValue("SUPPORT_VIDEO_RX");
			if (UrlUtils.isEnabledFlag(func)) {
				// The length check puts commas only between words, never first; each branch below
				// repeats it.
				if (funcBuilder.length() > 0) {
					funcBuilder.append(",");
				}
				funcBuilder.append("videoreceive");
			}
			func = packet.lookupValue("SUPPORT_AUDIO_TX");
			if (UrlUtils.isEnabledFlag(func)) {
				if (funcBuilder.length() > 0) {
					funcBuilder.append(",");
				}
				funcBuilder.append("audiosend");
			}
			func = packet.lookupValue("SUPPORT_AUDIO_RX");
			if (UrlUtils.isEnabledFlag(func)) {
				if (funcBuilder.length() > 0) {
					funcBuilder.append(",");
				}
				funcBuilder.append("audioreceive");
			}
			func = packet.lookupValue("PTZCONTROL");
			// PTZCONTROL is matched by exact value rather than by isEnabledFlag; values other than
			// "1" and "2" add nothing.
			if (func != null && !"".equals(func)) {
				if ("1".equals(func)) {
					if (funcBuilder.length() > 0) {
						funcBuilder.append(",");
					}
					funcBuilder.append("ptz");
				} else if ("2".equals(func)) {
					if (funcBuilder.length() > 0) {
						funcBuilder.append(",");
					}
					funcBuilder.append("pan");
				}
			}
			func = packet.lookupValue("IMAGE_MIRROR");
			if (UrlUtils.isEnabledFlag(func)) {
				if (funcBuilder.length() > 0) {
					funcBuilder.append(",");
				}
				funcBuilder.append("mirror");
			}
			func = packet.lookupValue("IMAGE_LIGHT_MODE");
			if (UrlUtils.isEnabledFlag(func)) {
				if (funcBuilder.length() > 0) {
					funcBuilder.append(",");
				}
				funcBuilder.append("lightmode");
			}
			func = packet.lookupValue("MOTION_DETECT");
			if (UrlUtils.isEnabledFlag(func)) {
				if (funcBuilder.length() > 0) {
					funcBuilder.append(",");
				}
				funcBuilder.append("pir");
			}
			func = packet.lookupValue("FULL_DUPLEX");
			if (UrlUtils.isEnabledFlag(func)) {
				if (funcBuilder.length() > 0) {
					funcBuilder.append(",");
				}
				funcBuilder.append("full-duplex");
			}
			func = packet.lookupValue("HOME_AP");
			if (UrlUtils.isEnabledFlag(func)) {
				if (funcBuilder.length() > 0) {
					funcBuilder.append(",");
				}
				funcBuilder.append("home-ap");
			}
			func = packet.lookupValue("LOCAL_RECORDING");
			if (UrlUtils.isEnabledFlag(func)) {
				if (funcBuilder.length() > 0) {
					funcBuilder.append(",");
				}
				funcBuilder.append("local-recording");
			}
			func = packet.lookupValue("CONTINUOUS_RECORDING");
			if (UrlUtils.isEnabledFlag(func)) {
				if (funcBuilder.length() > 0) {
					funcBuilder.append(",");
				}
				funcBuilder.append("continuous-recording");
			}
			func = packet.lookupValue("OPENER");
			if (UrlUtils.isEnabledFlag(func)) {
				if (funcBuilder.length() > 0) {
					funcBuilder.append(",");
				}
				funcBuilder.append("OPENER");
			}
			func = packet.lookupValue("WDR");
			if (UrlUtils.isEnabledFlag(func)) {
				if (funcBuilder.length() > 0) {
					funcBuilder.append(",");
				}
				funcBuilder.append("wdr");
			}
			func = packet.lookupValue("ICE_P2P");
			if (UrlUtils.isEnabledFlag(func)) {
				if (funcBuilder.length() > 0) {
					funcBuilder.append(",");
				}
				funcBuilder.append("ice-p2p");
			}
			func = packet.lookupValue("SOUND_DETECT");
			if (UrlUtils.isEnabledFlag(func)) {
				if (funcBuilder.length() > 0) {
					funcBuilder.append(",");
				}
				funcBuilder.append("sound_detect");
			}
			func = packet.lookupValue("IMPACT");
			if (UrlUtils.isEnabledFlag(func)) {
				if (funcBuilder.length() > 0) {
					funcBuilder.append(",");
				}
				funcBuilder.append("impact");
			}
			func = packet.lookupValue("SWITCH_CAM");
			if (UrlUtils.isEnabledFlag(func)) {
				if (funcBuilder.length() > 0) {
					funcBuilder.append(",");
				}
				funcBuilder.append("switch_cam");
			}
			func = packet.lookupValue("REBOOT_CAM");
			if (UrlUtils.isEnabledFlag(func)) {
				if (funcBuilder.length() > 0) {
					funcBuilder.append(",");
				}
				funcBuilder.append("reboot_cam");
			}
			func = packet.lookupValue("IR");
			if (UrlUtils.isEnabledFlag(func)) {
				if (funcBuilder.length() > 0) {
					funcBuilder.append(",");
				}
				funcBuilder.append("ir");
			}
			func = packet.lookupValue("MOTION_AREA");
			if (UrlUtils.isEnabledFlag(func)) {
				if (funcBuilder.length() > 0) {
					funcBuilder.append(",");
				}
				funcBuilder.append("motion_area");
			}
			String cameraUid = packet.lookupValue("AGENT_UID");
			IpcamInfo cam = findIpcamByUid(cameraUid);
			if (cam == null) {
				return;
			}
			Logger.log("MEDIA_FUNC_REPORT %s", funcBuilder.toString());
			cam.setFunction(funcBuilder.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores TONE via setSerial, and every ADDRESS value via setComment, on the OPU named by
	 * OPU_UID. The ADDRESS values are joined with no separator, so two pairs "ab" and "cd" store
	 * "abcd".
	 */
	private void handleOpuSetting(Packet pack) {
		try {
			List<KeyValueItem> pairs = pack.getKeyValues().getPairs();
			String opuUid = pack.lookupValue("OPU_UID");
			String tone = pack.lookupValue("TONE");
			StringBuilder address = new StringBuilder();
			for (KeyValueItem pair : pairs) {
				String key = pair.getKey();
				if (key.equals("ADDRESS")) {
					address.append(pair.getValue());
				}
			}
			Logger.log((new StringBuilder()).append("buildOpuSetting opuUid: ").append(opuUid).append(" tone: ").append(tone).append(" address: ").append(address).toString());
			com.ralvovo.model.Device opu = getInstance().findOpuByUid(opuUid);
			if (opu != null) {
				opu.setSerial(tone);
				opu.setComment(address.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passes TID, DUID and NAME straight to applyDeviceUpdate, which picks the OPU, camera or
	 * sensor by TID "1", "2" or "3".
	 */
	private void handleDeviceRename(Packet packet) {
		String type = packet.lookupValue("TID");
		String uid = packet.lookupValue("DUID");
		String newName = packet.lookupValue("NAME");
		applyDeviceUpdate(type, uid, newName);
	}

	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static DeviceManager getInstance() {
		if (instance == null) {
			instance = new DeviceManager();
		}
		return instance;
	}

	/**
	 * Rebuilds ipdUpgradeItems from an UPGRADABLE_IPD_ACK. Each DEVICE_NAME_KEY pair adds a
	 * NamePair of the latest UID and "OPU_NAME: name", so UID and OPU_NAME must come before the
	 * name they label. Example: OPU_NAME Hub, UID 12, then a device name Cam adds (12, "Hub:
	 * Cam"). NUM, STATUS and TYPE are only logged.
	 */
	private void handleUpgradableIpdAck(Packet messageIn) {
		try {
			ipdUpgradeItems.clear();
			String len = "";
			String status = "";
			String type = "";
			String opuName = "";
			String uid = "";
			for (Iterator<KeyValueItem> iterator = messageIn.getKeyValues().getPairs().iterator(); iterator.hasNext();) {
				KeyValueItem pair = iterator.next();
				String key = pair.getKey();
				String value = pair.getValue();
				Logger.log("buildUpgradeAbleIpdAck() key/value:" + key + "/" + value);
				if (key.equals("NUM")) {
					len = value;
				} else if (key.equals("STATUS")) {
					status = value;
				} else if (key.equals("TYPE")) {
					type = value;
				} else if (key.equals("OPU_NAME")) {
					opuName = value;
				} else if (key.equals("UID")) {
					uid = value;
				} else if (key.equals(ExtraKeys.DEVICE_NAME_KEY)) {
					String deviceName = opuName + ": " + value;
					ipdUpgradeItems.add(new NamePair(uid, deviceName));
				}
			}
			Logger.log((new StringBuilder()).append(" upgradable_ipd_ack:").append(len).append(" status:").append(status).append(" list:").append(ipdUpgradeItems).append(" type:").append(type).toString());
			// Observers hear about the ack two seconds later, and only when at least one item was
			// found.
			if (ipdUpgradeItems.size() > 0) {
				scheduleMessage(messageIn, 2000L);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces ipdUpgradeItems with report entries whose first element is null and second is
	 * "OPU_NAME: name". It then logs SUCCESS, FAILURE and OFFLINE and sends the acknowledgement
	 * through DeviceCommandSender. There is no try here, so a failure reaches handle()'s catch and
	 * the delayed notify there is skipped.
	 */
	private void handleIpdUpgradeReport(Packet packet) {
		ipdUpgradeItems.clear();
		String success = "";
		String fail = "";
		String offline = "";
		String opuName = "";
		for (KeyValueItem pair : packet.getKeyValues().getPairs()) {
			String key = pair.getKey();
			String value = pair.getValue();
			if (key.equals("SUCCESS")) {
				success = value;
			} else if (key.equals("FAILURE")) {
				fail = value;
			} else if (key.equals("OFFLINE")) {
				offline = value;
			} else if (key.equals("OPU_NAME")) {
				opuName = value;
			} else if (key.equals(ExtraKeys.DEVICE_NAME_KEY)) {
				String deviceName = opuName + ": " + value;
				ipdUpgradeItems.add(new NamePair(null, deviceName));
			}
		}
		Logger.log((new StringBuilder()).append(" ipd_upgrade_report success:").append(success).append(" fail:").append(fail).append(" offline:").append(offline).toString());
		DeviceCommandSender.getInstance().sendIpdUpgradeReportAck();
	}

	/**
	 * Walks the pairs in order, first mapping each key to an action number and then acting on it,
	 * so AGENT_UID selects the camera for the flags after it. Flags before AGENT_UID, or after an
	 * unknown uid, are dropped. Each flag is true only for the exact value "1" and sets the one
	 * boolean its action number leads to.
	 */
	private void handleVideoAbilityInfo(Packet pack) {
		try {
			List<KeyValueItem> pairs = pack.getKeyValues().getPairs();
			IpcamInfo camera = null;
			for (KeyValueItem pair : pairs) {
				String key = pair.getKey();
				String value = pair.getValue();
				Logger.log((new StringBuilder()).append("VIDEO_ABILITY_INFO key/value=").append(key).append("/").append(value).toString());
				int action = -1;
				switch (key) {
				case "AGENT_UID":
					action = 0;
					break;
				case "SUPPORT_VGA":
					action = 1;
					break;
				case "SUPPORT_QVGA":
					action = 2;
					break;
				case "SUPPORT_QQVGA":
					action = 3;
					break;
				case "SUPPORT_720P":
					action = 4;
					break;
				case "SUPPORT_1080P":
					action = 5;
					break;
				case "SUPPORT_Q720P":
					action = 6;
					break;
				case "SUPPORT_QQ720P":
					action = 7;
					break;
				case "SUPPORT_WVGA":
					action = 8;
					break;
				case "SUPPORT_WQVGA":
					action = 9;
					break;
				}
				switch (action) {
				case 0:
					camera = findIpcamByUid(value);
					break;
				case 1:
					if (camera != null) {
						camera.setAlarmEnabled(value.equals("1"));
					}
					break;
				case 2:
					if (camera != null) {
						camera.setPersonDetect(value.equals("1"));
					}
					break;
				case 3:
					if (camera != null) {
						camera.setSmartDetect(value.equals("1"));
					}
					break;
				case 4:
					if (camera != null) {
						camera.setLineCross(value.equals("1"));
					}
					break;
				case 5:
					if (camera != null) {
						camera.setTamper(value.equals("1"));
					}
					break;
				case 6:
					if (camera != null) {
						camera.setIntrusion(value.equals("1"));
					}
					break;
				case 7:
					if (camera != null) {
						camera.setLoitering(value.equals("1"));
					}
					break;
				case 8:
					if (camera != null) {
						camera.setMotionAlarm(value.equals("1"));
					}
					break;
				case 9:
					if (camera != null) {
						camera.setSceneChange(value.equals("1"));
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores SIZE as the camera's record mode, or "8-" when the camera's isLegacyModel accepts
	 * SIZE and QUALITY is "1". The packet is then passed to the media manager and to the file
	 * media manager, each only while that manager reports not ready, so a manager that reports
	 * ready stops receiving these packets.
	 */
	private void handleVideoConfigInfo(Packet packet) {
		try {
			String cameraUid = packet.lookupValue("AGENT_UID");
			String recordMode = packet.lookupValue("SIZE");
			IpcamInfo cam = getInstance().findIpcamByUid(cameraUid);
			if (cam != null) {
				if (cam.isLegacyModel(recordMode) && "1".equals(packet.lookupValue("QUALITY"))) {
					recordMode = "8-";
				}
				cam.setRecordMode(recordMode);
			}
			if (!MessageSender.getInstance().getMediaManager().isVideoReady()) {
				Logger.log("buildVideoConfigInfo video");
				MessageSender.getInstance().getMediaManager().handleVideoConfigInfo(packet);
			}
			if (!MessageSender.getInstance().getFileMediaManager().isStorageReady()) {
				Logger.log("buildVideoConfigInfo storage");
				MessageSender.getInstance().getFileMediaManager().handleVideoConfigInfo(packet);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The talk manager gets every AUDIO_CONFIG_INFO packet; the file media manager gets it only
	 * while isStorageReady is false.
	 */
	private void handleAudioConfigInfo(Packet packet) {
		try {
			MessageSender.getInstance().getTalkManager().handleAudioConfigInfo(packet);
			if (!MessageSender.getInstance().getFileMediaManager().isStorageReady()) {
				Logger.log("buildAudioConfigInfo storage");
				MessageSender.getInstance().getFileMediaManager().handleAudioConfigInfo(packet);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * LEVEL goes through Integer.parseInt into setRetryCount; a missing or non-numeric level
	 * throws, is caught here, and leaves the camera unchanged.
	 */
	private void handleWdrLevel(Packet packet) {
		try {
			String cameraUid = packet.lookupValue("AGENT_UID");
			String level = packet.lookupValue("LEVEL");
			IpcamInfo cam = getInstance().findIpcamByUid(cameraUid);
			Logger.log((new StringBuilder()).append("wdr_level uid:").append(cameraUid).append(" level:").append(level).toString());
			if (cam != null) {
				cam.setRetryCount(Integer.parseInt(level));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The camera is marked ready only when STATUS is exactly "1"; a missing STATUS throws on
	 * equals and is caught here.
	 */
	private void handlePublicStatus(Packet packet) {
		try {
			String cameraUid = packet.lookupValue("AGENT_UID");
			String status = packet.lookupValue("STATUS");
			IpcamInfo cam = getInstance().findIpcamByUid(cameraUid);
			Logger.log("public_status uid:" + cameraUid + " status:" + status);
			if (cam != null) {
				cam.setReady(status.equals("1"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ENABLE "1" passes true to onFlagSkipped; any other value passes false.
	 */
	private void handleViewableAccess(Packet packet) {
		try {
			String cameraUid = packet.lookupValue("AGENT_UID");
			String access = packet.lookupValue("ENABLE");
			IpcamInfo cam = getInstance().findIpcamByUid(cameraUid);
			Logger.log((new StringBuilder()).append("viewable_access uid:").append(cameraUid).append(" enable:").append(access).toString());
			if (cam != null) {
				cam.onFlagSkipped(access.equals("1"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Flattens the cameras of every OPU, in order, into a new list under lock. The list is new,
	 * but it holds the same IpcamInfo objects, so changes made to them show in the tree.
	 */
	public ArrayList<IpcamInfo> getAllIpcams() {
		ArrayList<IpcamInfo> camera = new ArrayList<IpcamInfo>();
		IpcamInfo entry;
		synchronized (lock) {
			if (this.opuList != null) {
				for (Iterator<com.ralvovo.model.Device> iterator = this.opuList.iterator(); iterator.hasNext();) {
					com.ralvovo.model.Device opu = iterator.next();
					for (Iterator<IpcamInfo> cameraIterator = opu.getEntries().iterator(); cameraIterator.hasNext();) {
						entry = cameraIterator.next();
						camera.add(entry);
					}
				}
			}
		}
		return camera;
	}

	/**
	 * The list stored by the last lock-code reply for this sensor uid, or null if none arrived
	 * since the last clearCache.
	 */
	public ArrayList<UserCodeItem> getLockUsers(String uuid) {
		return this.lockUsersMap.get(uuid);
	}

	/**
	 * Empties thermostats, then removes the sensors with type id "21052" from each OPU whose owner
	 * passes isCurrentUser. Runs without lock, and opuList must already be set.
	 */
	public void refreshAbilityFlags() {
		thermostats.clear();
		for (com.ralvovo.model.Device opt : opuList) {
			if (!OGApplication.getInstance().getSessionManager().isCurrentUser(opt.getModel())) {
				continue;
			}
			for (SensorInfo sensor : opt.getDevices()) {
				if (sensor.getTypeId().equals("21052")) {
					opt.removeDevice(sensor.getSensorId());
				}
			}
		}
	}

	/**
	 * Values live in a ConcurrentHashMap, which rejects null keys and values; clearCache empties
	 * it together with the device list.
	 */
	public void putExtra(String key, String value) {
		this.extraValues.put(key, value);
	}

	/**
	 * Notifies observers 1.5 seconds later on a timer thread instead of on the caller's thread.
	 */
	private void notifyDelayed(Packet packet) {
		scheduleMessage(packet, 1500L);
	}

	/**
	 * ARM_CONFIG: DELAY is stored unparsed through setRank on the OPU named by OPU_UID.
	 */
	private void handleArmDelayConfig(Packet packet) {
		try {
			String opuUid = packet.lookupValue("OPU_UID");
			String delay = packet.lookupValue("DELAY");
			Logger.log((new StringBuilder()).append("buildArmDelayConfig opuUid:").append(opuUid).append(" delay:").append(delay).toString());
			com.ralvovo.model.Device device = findOpuByUid(opuUid);
			if (device != null) {
				device.setRank(delay);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a shallow copy made by ArrayList.clone, so callers can iterate without the lock
	 * while the Device objects stay shared. During an IPDLIST round it returns an empty list
	 * instead. If no list was ever loaded, the clone call throws, and null is returned.
	 */
	public ArrayList<com.ralvovo.model.Device> getOpuList() {
		synchronized (this.lock) {
			if (ipdListBuilding) {
				Logger.log("IPDLIST is building now, return empty opu list");
				return new ArrayList<com.ralvovo.model.Device>();
			}
			try {
				return (ArrayList<com.ralvovo.model.Device>) opuList.clone();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * Saves the tree through DeviceStorage under the user name stored as "uname" in the default
	 * SharedPreferences. The save holds lock so the list cannot change mid-write; loadOpuList
	 * reads a tree back by user name.
	 */
	private void persistOpuList() {
		OGApplication app = OGApplication.getInstance();
		Context context = app.getAppContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String username = prefs.getString("uname", "");
		DeviceStorage storage = DeviceStorage.from(context);
		synchronized (lock) {
			storage.save(username, opuList);
		}
	}

	public ArrayList<CameraConfig> getPolicyList() {
		return this.policyList;
	}

	/**
	 * Collects the second element of each upgrade item, such as "Hub: Cam", in list order. The add
	 * sits in the loop's update clause, so it runs after each next().
	 */
	public ArrayList<String> getIpdNames() {
		ArrayList<String> nameList = new ArrayList<String>();
		NamePair pair;
		for (Iterator<NamePair> iterator = ipdUpgradeItems.iterator(); iterator.hasNext(); nameList.add(pair.getSecond())) {
			pair = iterator.next();
		}
		return nameList;
	}

	/**
	 * Only ENABLE_CODE is stored; OPU_UID is read but the sensor is found by SENSOR_UID alone.
	 */
	private void handleSensorConfig(Packet packet) {
		try {
			String opuUid = packet.lookupValue("OPU_UID");
			String sensorUid = packet.lookupValue("SENSOR_UID");
			String enableCode = packet.lookupValue("ENABLE_CODE");
			Logger.log((new StringBuilder()).append("SENSOR_CONFIG sensorUid=").append(sensorUid).append(" enableCode=").append(enableCode).toString());
			SensorInfo sensor = findSensor(sensorUid);
			if (sensor != null) {
				sensor.setEnableCode(enableCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The live list, cleared and refilled by the next upgrade ack or report.
	 */
	public ArrayList<NamePair> getIpdUpgradeItems() {
		return this.ipdUpgradeItems;
	}

	/**
	 * Builds a CameraConfig from the SERVICE_POLICY fields and either inserts it or replaces the
	 * entry with the same device name, ignoring case. FEATURE_PHONE becomes "-1" when
	 * FileUtils.isNullOrEmpty accepts it. AppSession.bizServiceEnabled ends up true exactly when
	 * some stored policy has night mode enabled. A new policy with night mode sets it at once; one
	 * without night mode clears it only after a scan finds no other.
	 */
	private void handleServicePolicy(Packet packet) {
		try {
			String cameraUid = packet.lookupValue("AGENT_UID");
			String authorization = packet.lookupValue("AUTHORIZATION");
			String phoneNumber = packet.lookupValue("CONTACT");
			String liveVideoPlay = packet.lookupValue("LIVE_VIDEO_PLAY");
			String liveVideoPause = packet.lookupValue("LIVE_VIDEO_PAUSE");
			String videoGram = packet.lookupValue("VIDEOGRAM");
			String srEnable = packet.lookupValue("SR_ENABLE");
			String p2pEnable = packet.lookupValue("P2P_ENABLE");
			String bizService = packet.lookupValue("BIZ_SERVICE");
			String adsInterval = packet.lookupValue("ADS_INTERVAL");
			String featurePhone = packet.lookupValue("FEATURE_PHONE");
			String crisisNumber = packet.lookupValue("CRISIS_NUMBER");
			String adPlay = packet.lookupValue("AD_PLAY");
			Logger.log("opuId = %s, AD_PLAY = %s, ADS_INTERVAL = %s", cameraUid, adPlay, adsInterval);
			NetworkDiagnostics.getInstance().endSp();
			if (FileUtils.isNullOrEmpty(featurePhone)) {
				featurePhone = "-1";
			}
			CameraConfig policy = new CameraConfig(cameraUid, authorization, phoneNumber, liveVideoPlay, liveVideoPause, videoGram, srEnable, p2pEnable, bizService, adsInterval, featurePhone, crisisNumber, adPlay);
			System.out.println(policy.toString());
			int entry = indexOfPolicy(policyList, policy);
			if (entry < 0) {
				policyList.add(policy);
			} else {
				policyList.set(entry, policy);
			}
			if (policy.isNightModeEnabled()) {
				AppSession.bizServiceEnabled = true;
			} else {
				boolean anyNightMode = false;
				for (CameraConfig sp : policyList) {
					if (sp.isNightModeEnabled()) {
						anyNightMode = true;
						break;
					}
				}
				if (!anyNightMode) {
					AppSession.bizServiceEnabled = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first policy whose device name equals the argument exactly, with case, or null.
	 */
	public CameraConfig findPolicy(String cameraName) {
		for (CameraConfig sp : policyList) {
			if (sp.getDeviceName().equals(cameraName)) {
				return sp;
			}
		}
		return null;
	}

	/**
	 * Drops every playback timer; the next timer call for a camera creates a fresh one.
	 */
	public synchronized void clearTimers() {
		if (this.playTimers != null) {
			this.playTimers.clear();
		}
	}

	/**
	 * Keeps the OPUs whose owner passes isCurrentUser, in list order. Returns null both when no
	 * list is loaded and when no OPU qualifies, because the result list is created only at the
	 * first match.
	 */
	public ArrayList<com.ralvovo.model.Device> getOnlineOpus() {
		synchronized (this.lock) {
			if (this.opuList != null) {
				ArrayList<com.ralvovo.model.Device> onlineList = null;
				try {
					for (com.ralvovo.model.Device opt : opuList) {
						if (!OGApplication.getInstance().getSessionManager().isCurrentUser(opt.getModel())) {
							continue;
						}
						if (onlineList == null) {
							onlineList = new ArrayList<com.ralvovo.model.Device>();
						}
						onlineList.add(opt);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return onlineList;
			} else {
				return null;
			}
		}
	}

	/**
	 * Reduces all OPUs to one code: -1 for no list or an empty one, and 0 when no OPU hasSchedule.
	 * It gives 1 when every OPU has a schedule and is connected, and 2 when, after those cases, no
	 * OPU is connected or offline. 3 covers everything else. Example: one connected, one offline
	 * and one without a schedule gives counts 1, 1, 1 of 3; no earlier rule matches, so 3. One OPU
	 * without a schedule plus one scheduled but neither connected nor offline gives 2.
	 */
	public int getOpuListState() {
		synchronized (lock) {
			int total = 0;
			int doNothingCount = 0;
			int flagDisconnect = 0;
			int reconnectAttempts = 0;
			int flagSchedule = 0;
			try {
				if (opuList == null) {
					return -1;
				}
				total = opuList.size();
				com.ralvovo.model.Device opt;
				for (Iterator<com.ralvovo.model.Device> iterator = opuList.iterator(); iterator.hasNext(); ) {
					opt = iterator.next();
					if (opt.hasSchedule()) {
						if (opt.isConnected()) {
							doNothingCount++;
						} else if (opt.isOffline()) {
							flagDisconnect++;
						} else {
							flagSchedule++;
						}
					} else {
						reconnectAttempts++;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (total < 1) {
				return -1;
			} else if (reconnectAttempts == total) {
				return 0;
			} else if (doNothingCount == total) {
				return 1;
			} else if (flagSchedule == total || (doNothingCount == 0 && flagDisconnect == 0)) {
				return 2;
			} else {
				return 3;
			}
		}
	}
 
	/**
	 * Returns a new list of the same Device objects: empty while IPDLIST is still building, null
	 * when no list was ever loaded, otherwise all OPUs or the tour subset.
	 */
	public ArrayList<com.ralvovo.model.Device> getFilteredOpus() {
		synchronized (lock) {
			if (!this.ipdListBuilding) {
				int opuIndex = 0;
				if (this.opuList == null) {
					return null;
				}
				ArrayList<com.ralvovo.model.Device> opuListCopy;
				// In product tour mode, OPUs with address "0" are left out
				if (ProductTourManager.isTourActive()) {
					opuListCopy = new ArrayList<>();
					for (; opuIndex < opuList.size(); opuIndex++) {
						if(!opuList.get(opuIndex).getAddress().equals("0")){
							opuListCopy.add(opuList.get(opuIndex));
						}
					}
					return opuListCopy;
				}
				return new ArrayList<>(opuList);
			} else {
				Logger.log("IPDLIST is building now, return empty opu list");
				return new ArrayList<com.ralvovo.model.Device>(1);
			}
		}
	}

	/**
	 * Scans OPUs and their cameras in order and returns the OPU holding the first camera with this
	 * id; null when there is none or on any error.
	 */
	public Device findOpuByIpcamUid(String cameraUid) {
		synchronized (this.lock) {
			if (this.opuList != null) {
				com.ralvovo.model.Device opt;
				try {
					for (int i = 0; i < this.opuList.size(); i++) {
						opt = this.opuList.get(i);
						ArrayList<IpcamInfo> entries = opt.getEntries();
						if (entries != null) { 
							for (IpcamInfo camera : entries) {
								if (camera.getIpcamId() != null && camera.getIpcamId().equals(cameraUid)) {
									return opt;
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Null or empty uids return null at once, without the lock. Otherwise the first sensor with an
	 * equal sensor id, in OPU order, is returned.
	 */
	public SensorInfo findSensor(String sensorUid) {
		if (sensorUid == null || sensorUid.isEmpty()) {
			return null;
		}
		synchronized (this.lock) {
			if (this.opuList == null) {
				return null;
			}
			com.ralvovo.model.Device opt;
			try {
				for (int i = 0; i < this.opuList.size(); i++) {
					opt = this.opuList.get(i);
					ArrayList<SensorInfo> sensors = opt.getDevices();
					for (SensorInfo sensor : sensors) {
						if (sensor.getSensorId() != null && sensor.getSensorId().equals(sensorUid)) {
							return sensor;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	/**
	 * The same scan as findSensor, but on getLinkedUid; only non-null linked uids are compared, so
	 * a null argument matches nothing.
	 */
	public SensorInfo findSensorByLinkedUid(String linkedUid) {
		synchronized (this.lock) {
			if (this.opuList == null) {
				return null;
			}
			try {
				for (int i = 0; i < this.opuList.size(); i++) {
					for (SensorInfo sensor : this.opuList.get(i).getDevices()) {
						if (sensor.getLinkedUid() != null && sensor.getLinkedUid().equals(linkedUid)) {
							return sensor;
						}
					}
				}
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * Handles two groups. For RECORD_STATUS on camera AGENT_UID, ENABLE "1" goes to onFlagIgnored,
	 * RECORDING_TYPE to setIpAddress, and ENABLE_AUDIO "1" to setOnline. CLOUD_RECORD_STATUS finds
	 * the camera by DEVICE_UID instead. It then replaces the camera's DetectionConfig with enabled
	 * from ENABLE, mode from DAYS and region from DUE_DATE.
	 */
	private void handleRecordStatus(Packet packet) {
		try {
			String key = packet.getGroupName();
			String cameraUid = packet.lookupValue("AGENT_UID");
			String value = packet.lookupValue("ENABLE");
			String recordingType = "";
			String option = "";
			IpcamInfo cam = null;
			boolean opuStatus = false;
			switch (key) {
			case "RECORD_STATUS":
				recordingType = packet.lookupValue("RECORDING_TYPE");
				opuStatus = "1".equals(value);
				cam = getInstance().findIpcamByUid(cameraUid);
				if (cam != null) {
					cam.onFlagIgnored(opuStatus);
					cam.setIpAddress(recordingType);
					option = packet.lookupValue("ENABLE_AUDIO");
					opuStatus = "1".equals(option);
					cam.setOnline(opuStatus);
				}
				break;
			case "CLOUD_RECORD_STATUS":
				String deviceUid = packet.lookupValue("DEVICE_UID");
				String days = packet.lookupValue("DAYS");
				String dueDate = packet.lookupValue("DUE_DATE");
				cam = getInstance().findIpcamByUid(deviceUid);
				if (cam != null) {
					IpcamInfo.DetectionConfig cloudRecord = new IpcamInfo.DetectionConfig();
					opuStatus = "1".equals(value);
					cloudRecord.enabled = opuStatus;
					cloudRecord.mode = days;
					cloudRecord.region = dueDate;
					cam.setDetectionConfig(cloudRecord);
				} else {
					Logger.log("CLOUD_RECORD_STATUS cannot find ipcam");
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Type "1" returns the OPU's getFirmware value, which handleIpdList fills from DISPLAYNAME;
	 * "2" and "3" return the camera's or sensor's display name. A null type, an unknown type or an
	 * unknown uid gives "".
	 */
	public String getDisplayValue(String type, String uid) {
		if (type == null) {
			return "";
		}
		if (type.equals("1")) {
			com.ralvovo.model.Device opt = findOpuByUid(uid);
			if (opt != null) {
				return opt.getFirmware();
			}
		} else if (type.equals("2")) {
			IpcamInfo cam = findIpcamByUid(uid);
			if (cam != null) {
				return cam.getDisplayName();
			}
		} else if (type.equals("3")) {
			SensorInfo sensor = findSensor(uid);
			if (sensor != null) {
				return sensor.getDisplayName();
			}
		}
		return "";
	}

	/**
	 * Creates and caches a PlaybackTimer from the camera's opu id on first use, then returns its
	 * remaining time. The camera must be known, because its getOpuId is read without a null check.
	 */
	public long getTimerValue(String uuid) {
		PlaybackTimer timer = playTimers.get(uuid);
		if (timer == null) {
			IpcamInfo camera = findIpcamByUid(uuid);
			timer = new PlaybackTimer(camera.getOpuId());
			playTimers.put(uuid, timer);
		}
		return timer.getRemaining();
	}

	/**
	 * Starts or stops the camera's timer, creating one the same way if needed, and stores it so
	 * later reads see the same object.
	 */
	public void toggleTimer(String uuid, boolean running) {
		PlaybackTimer timer = playTimers.get(uuid);
		if (timer == null) {
			IpcamInfo cam = findIpcamByUid(uuid);
			timer = new PlaybackTimer(cam.getOpuId());
		}
		if (running) {
			timer.start();
		} else {
			timer.stop();
		}
		playTimers.put(uuid, timer);
	}

	/**
	 * Uses the same on-demand creation as getTimerValue, then returns the timer's state code.
	 */
	public int getTimerState(String uuid) {
		PlaybackTimer timer = playTimers.get(uuid);
		if (timer == null) {
			IpcamInfo camera = findIpcamByUid(uuid);
			timer = new PlaybackTimer(camera.getOpuId());
			playTimers.put(uuid, timer);
		}
		return timer.getStateCode();
	}

	/**
	 * Changes only an existing timer; without one the call does nothing, and getPlayState keeps
	 * reporting PLAYING.
	 */
	public void setPlayState(String uuid, PlaybackTimer.PlaybackState state) {
		PlaybackTimer timer = playTimers.get(uuid);
		if (timer != null) {
			timer.setState(state);
		}
	}

	/**
	 * Finds the OPU whose address equals the event's message id, then the sensor with the event's
	 * sensor uid inside it, and hands the event to that sensor. The search stops at the first OPU
	 * with that address, even when the sensor is not there.
	 */
	void applyEvent(SensorData evt) {
		String cdaId = evt.getMessageId();
		String sensorUid = evt.getSensorUid();
		synchronized (this.lock) {
			if (this.opuList == null) {
				return;
			}
			try {
				for (Iterator<com.ralvovo.model.Device> iterator = this.opuList.iterator(); iterator.hasNext();) {
					com.ralvovo.model.Device opt = iterator.next();
					if (opt.getAddress().equals(cdaId)) {
						for (Iterator<SensorInfo> sensorIterator = opt.getDevices().iterator(); sensorIterator.hasNext();) {
							SensorInfo sensor = sensorIterator.next();
							if (sensor.getSensorId() != null && sensor.getSensorId().equals(sensorUid)) {
								sensor.applySensorData(evt);
								return;
							}
						}
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Linear search by device name ignoring case, returning -1 when absent; "Cam1" and "cam1"
	 * share one slot.
	 */
	private int indexOfPolicy(ArrayList<CameraConfig> list, CameraConfig policy) {
		for (int i = 0, size = list.size(); i < size; i++) {
			if (list.get(i).getDeviceName().equalsIgnoreCase(policy.getDeviceName())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Clears only the persisted data; the in-memory tree stays as it is.
	 */
	public void clearStoredData(Context context) {
		DeviceStorage.from(context).clear();
	}

	/**
	 * STATUS and WORK_MODE are applied only when non-empty, while 3G_MODE and 3G_MODE_SETTING are
	 * applied whenever present, even when empty.
	 */
	private void handle3GStatus(Packet packet) {
		try {
			String cdaUid = packet.lookupValue("AGENT_UID");
			String chipStatus = packet.lookupValue("STATUS");
			String workMode = packet.lookupValue("WORK_MODE");
			String threeGMode = packet.lookupValue("3G_MODE");
			String threeGSetting = packet.lookupValue("3G_MODE_SETTING");
			System.out.println((new StringBuilder()).append("C4miDeviceMgr::build3GStatus() opu=").append(cdaUid).append(" status=").append(chipStatus).append(" workMode=").append(workMode).append(" 3gMode=").append(threeGMode).append(" 3gSetting=").append(threeGSetting).toString());
			com.ralvovo.model.Device opu = findOpuByUid(cdaUid);
			if (opu != null) {
				if (chipStatus != null && chipStatus.length() > 0) {
					opu.setLabel(chipStatus);
				}
				if (workMode != null && workMode.length() > 0) {
					opu.setPending(workMode);
				}
				if (threeGMode != null) {
					opu.setMode(threeGMode);
				}
				if (threeGSetting != null) {
					opu.setDayCode(threeGSetting);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses lock users only when SENSOR_UID names a known sensor whose type name is exactly
	 * "DoorLock"; other packets reach observers unparsed.
	 */
	private void handleLockCodeList(Packet packet) {
		SensorInfo sensor = findSensor(packet.lookupValue("SENSOR_UID"));
		if (sensor == null) {
			return;
		}
		if ("DoorLock".equals(sensor.getTypeName())) {
			handleLockUserList(packet);
		}
	}

	/**
	 * Holds lock while findOpuByUid takes it again; Java monitors are reentrant, so the nesting is
	 * allowed. The label goes to setName, the field handleIpdList fills from TIMEZONE.
	 */
	public void updateOpuLabel(String opuUid, String label) {
		synchronized (this.lock) {
			if (this.opuList == null) {
				return;
			}
			try {
				com.ralvovo.model.Device opt = findOpuByUid(opuUid);
				if (opt != null) {
					opt.setName(label);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes setNote, the same field handleSaveDays fills from DAYS, so whichever write comes
	 * later wins.
	 */
	public void updateOpuSetting(String opuUid, String setting) {
		synchronized (this.lock) {
			if (this.opuList == null) {
				return;
			}
			try {
				com.ralvovo.model.Device opt = findOpuByUid(opuUid);
				if (opt != null) {
					opt.setNote(setting);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Null, empty and "0" return null without scanning, so "0" never matches a camera. Otherwise
	 * the first camera with an equal id, in OPU order, is returned, and cameras with null ids are
	 * skipped.
	 */
	public IpcamInfo findIpcamByUid(String ipcamUid) {
		if (ipcamUid == null || ipcamUid.equals("0") || ipcamUid.isEmpty()) {
			return null;
		}
		synchronized (this.lock) {
			if (this.opuList != null) {
				IpcamInfo cam;
				try {
					for (int i = 0; i < this.opuList.size(); i++) {
						ArrayList<IpcamInfo> cameras = this.opuList.get(i).getEntries();
						if (cameras != null) {
							for (Iterator<IpcamInfo> iterator = cameras.iterator(); iterator.hasNext();) {
								cam = iterator.next();
								if (cam.getIpcamId() != null && cam.getIpcamId().equals(ipcamUid)) {
									return cam;
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Dispatches one packet by group name. Null or empty names are ignored, and a name
	 * MessageName.parse rejects becomes UNKNOWN and lands in the default log branch. Most branches
	 * update the model first and then call notifyMessage, so observers see the new state. Some
	 * groups go through notifyDelayed instead, reaching observers 1.5 seconds later on a timer
	 * thread. Every exception ends in the outer catch, so one bad packet does not stop later ones.
	 */
	@Override
	public void handle(Packet packet) {
		try {
			String eventType = packet.getGroupName();
			if (eventType == null) {
				return;
			}
			if (eventType.length() == 0) {
				return;
			}
			MessageName msgType = MessageName.UNKNOWN;
			try {
				msgType = MessageName.parse(eventType);
			} catch (Exception ex) {
				msgType = MessageName.UNKNOWN;
			}
			// A Java enum constant cannot begin with a digit, so this group name cannot match a
			// constant by name and is mapped to OPU_3G_STATUS by hand.
			if (eventType.equals("3G_STATUS")) {
				msgType = MessageName.OPU_3G_STATUS;
			}
			switch (msgType) {
			case ADD_DEVICES:
				// Observers are told after the delay, and a fresh device list is requested at
				// once.
				notifyDelayed(packet);
				DeviceCommandSender.getInstance().getIpdList();
				break;

			case AUDIO_CONFIG_INFO:
				handleAudioConfigInfo(packet);
				break;

			case AUTH_TOKEN_STATUS:
				notifyMessage(packet);
				break;

			case BACKUP_ENABLE_STATUS:
			case BACKUP_STATUS:
			case START_BACKUP_ACK:
				notifyMessage(packet);
				break;

			case BATTERY_REMINDER:
				notifyDelayed(packet);
				break;

			case CONNECT_STATUS:
				handleConnectStatus(packet);
				// Dependent managers refresh from the updated entry before observers are told.
				SensorDataManager.getInstance().refreshAgents();
				ComgoDataManager.getInstance().refreshDevices();
				notifyDelayed(packet);
				break;

			case CLOUD_RECORD_STATUS:
			case RECORD_STATUS:
				handleRecordStatus(packet);
				notifyMessage(packet);
				break;

			case DEVICE_CONFIG:
				handleDeviceConfig(packet);
				notifyMessage(packet);
				break;

			case DEVICE_STATUS:
				handleDeviceStatus(packet);
				notifyMessage(packet);
				break;

			case ERROR:
				String errorCode = packet.lookupValue("ERROR_CODE");
				System.out.println("ErrorCode = " + errorCode);
				notifyMessage(packet);
				break;

			case IPD_UPGRADE_NOTICE:
				String upgradeNum = packet.lookupValue("NUM");
				Logger.log("IPD_UPGRADE_NOTICE num=%s", upgradeNum);
				// NUM must be an integer; a missing or non-numeric value throws into the outer
				// catch and nothing is notified. Only counts above zero are announced.
				int upgradeCount = Integer.parseInt(upgradeNum);
				if (upgradeCount > 0) {
					notifyDelayed(packet);
				}
				break;

			case IPD_UPGRADE_PROCESSING:
				Logger.log("IPD_UPGRADE_PROCESSING ");
				notifyDelayed(packet);
				break;

			case IPD_UPGRADE_REPORT:
				handleIpdUpgradeReport(packet);
				notifyDelayed(packet);
				break;

			case IPDLIST:
				NetworkDiagnostics.getInstance().endIpdList();
				// Parsing runs on the single-thread executor. The rest of this runnable continues
				// only after the last packet of a round, when ipdListBuilding has gone false.
				// Other managers then reload from the new tree and observers are told. Unless a
				// product tour is active, each OPU then gets a service policy request and a bridge
				// list request.
				ipdListExecutor.execute(new Runnable() {
					@Override
					public void run() {
						handleIpdList(packet);
						if (DeviceManager.this.ipdListBuilding)
							return;
						SensorDataManager.getInstance().refreshAgents();
						ControlDeviceManager.getInstance().reloadSensors();
						ComgoDataManager.getInstance().refreshDevices();
						SensorMessageHandler.getInstance().reloadGroups();
						ActivityDataStore.INSTANCE.reloadActivityMap();
						notifyMessage(packet);
						if (!ProductTourManager.isTourActive()) {
							synchronized (lock) {
								if (opuList != null) {
									for (com.ralvovo.model.Device opt : opuList) {
										ContactCommands.getInstance().requestServicePolicy(opt.getAddress());
										DeviceCommandSender.getInstance().getHueBridgeList(opt.getAddress());
									}
								}
							}
						}
						// These two checks run only when no tour is active and pendingVisible is
						// false. notifyLowBattery sets pendingVisible, so later rounds skip both
						// while that flag stays set.
						if (!ProductTourManager.isTourActive() && !OGApplication.getInstance().getSessionManager().pendingVisible) {
							notifyLowBattery();
							notifyNeedServicePlan();
						}
					}
				});

				break;

			case LOCK_CODE_LIST:
				handleLockCodeList(packet);
				notifyMessage(packet);
				break;

			case MEDIA_FUNC_REPORT:
				handleMediaFuncReport(packet);
				notifyMessage(packet);
				break;

			case MESSAGE:
				notifyDelayed(packet);
				break;

			case UPGRADE_NOTICE:
				notifyDelayed(packet);
				break;

			case OPU_3G_STATUS:
				handle3GStatus(packet);
				notifyMessage(packet);
				break;

			case OPU_SETTING:
				handleOpuSetting(packet);
				notifyMessage(packet);
				break;

			case ARM_CONFIG:
				handleArmDelayConfig(packet);
				notifyMessage(packet);
				break;

			case PUBLIC_STATUS:
				handlePublicStatus(packet);
				notifyMessage(packet);
				break;

			case REMOVE_DEVICE:
				notifyMessage(packet);
				break;

			case RENAME_DEVICE:
				handleDeviceRename(packet);
				notifyDelayed(packet);
				break;

			case SAVE_DAYS:
				handleSaveDays(packet);
				notifyMessage(packet);
				break;

			case SENSOR_ALERT_SETTING:
				handleSensorAlertSetting(packet);
				notifyMessage(packet);
				break;

			case SENSOR_CONFIG:
				handleSensorConfig(packet);
				notifyMessage(packet);
				break;

			case SERVICE_POLICY:
				handleServicePolicy(packet);
				notifyMessage(packet);
				break;

			case SIREN_DELAY:
				handleSirenSettings(packet);
				notifyMessage(packet);
				break;

			// No notify here; the handler itself schedules one, two seconds later and only when
			// items were found.
			case UPGRADABLE_IPD_ACK:
				handleUpgradableIpdAck(packet);
				break;

			case REQUEST_UPGRADE_IPD_LIST_ACK:
				Logger.log("REQUEST_UPGRADE_IPD_LIST_ACK");
				break;

			case VIDEO_ABILITY_INFO:
				handleVideoAbilityInfo(packet);
				notifyMessage(packet);
				break;

			case VIDEO_CONFIG_INFO:
				handleVideoConfigInfo(packet);
				notifyMessage(packet);
				break;

			case VIEWABLE_STATUS:
				handleViewableAccess(packet);
				notifyMessage(packet);
				break;

			case WDR_LEVEL:
				handleWdrLevel(packet);
				notifyMessage(packet);
				break;

			// Only logged; observers are not told.
			case WS_INFO:
				handleWsInfo(packet);
				break;

			// These groups change no state here and go straight to observers.
			case BACKUP_TOKEN_ACK:
			case DEL_LOCK_CODES_ACK:
			case DEVICE_ALIAS:
			case LOCK_CODE:
			case UPDATE_DEVICE_ALIAS_ACK:
			case SET_OPU_SSID_SETTING_ACK:
			case BACKUP_TOKEN:
			case UPDATE_LOG:
			case LOCK_CONFIG:
			case PTZ_CONTROL_ACK:
			case BED_SENSOR_SETTING:
			case BED_SENSOR_DATA:
			case REPORT_BLE_DEVICE_ACK:
			case LINK_SKYMEWORK_ACCOUNT_ACK:
			case SKYMEWORK_SENSOR_SETTING:
			case OPU_SSID_SETTING:
			case SKYMEWORK_LINK_STATUS:
			case LOCK_LOG:
			case REMOVE_BACKUP_TOKEN_ACK:
			case SAVE_LOCK_CODE_ACK:
				notifyMessage(packet);
				break;

			// Accepted and ignored, so they do not reach the unknown-command log.
			case TEST_SENSORDATA:
				break;

			case IPD_UPGRADE_PROGRESS:
				break;

			default:
				Logger.log("Unknown command: %s", packet.toString());
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
 
	/**
	 * Matches on getPowerState, which handleIpdList fills from a sensor's DEVICE_UID key. Null OPU
	 * entries are skipped, and the first match is returned.
	 */
	public SensorInfo findSensorByDeviceId(String deviceId) {
		if (deviceId == null) {
			return null;
		}
		synchronized (lock) {
			if (opuList != null) {
				SensorInfo sensor;
				for (com.ralvovo.model.Device opt : opuList) {
					if (opt == null) {
						continue;
					}
					for (Iterator<SensorInfo> sensorIterator = opt.getDevices().iterator(); sensorIterator.hasNext();) {
						sensor = sensorIterator.next();
						if (!deviceId.equals(sensor.getPowerState())) {
							continue;
						}
						return sensor;
					}
				}
			} else {
				return null;
			}
		}
		return null;
	}

	/**
	 * Null when the key was never put or the cache has been cleared since.
	 */
	public String getExtra(String key) {
		return this.extraValues.get(key);
	}

	/**
	 * 0 both without a list and with an empty one.
	 */
	public int getOpuCount() {
		synchronized (lock) {
			if (opuList != null) {
				return opuList.size();
			}
		}
		return 0;
	}

	/**
	 * setChanged must come first, because Observable.notifyObservers does nothing unless the
	 * changed flag is set. Observers then run on the calling thread, which may be the caller of
	 * handle, the IPDLIST worker or a Timer thread.
	 */
	public void notifyMessage(final Packet message) {
		setChanged();
		notifyObservers(message);
	}

	/**
	 * Cameras without a timer report PLAYING.
	 */
	public PlaybackTimer.PlaybackState getPlayState(String uuid) {
		PlaybackTimer timer = playTimers.get(uuid);
		if (timer != null) {
			return timer.getState();
		}
		return PlaybackTimer.PlaybackState.PLAYING;
	}

	/**
	 * Announces a synthetic IPDLIST_CACHE packet, only when the tree has at least one OPU.
	 * Observers run while lock is held: being reentrant, the lookup methods still work on this
	 * thread, but other threads wait until the observers return.
	 */
	void saveCache() {
		synchronized (lock) {
			if (opuList == null || opuList.size() <= 0)
				return;
			Packet pack = new Packet();
			pack.setGroupName("IPDLIST_CACHE");
			notifyMessage(pack);
		}
	}

	/**
	 * Looks the uid up among camera stream URLs and then sensor locations, OPU by OPU, and returns
	 * the display name; handleIpdList fills both fields from SN. A null or empty uid gives "",
	 * while an unknown uid or an error gives null.
	 */
	public String getNameByUid(String asiUid) {
		if (asiUid == null || asiUid.isEmpty()) {
			return "";
		}
		synchronized (lock) {
			try {
				if (opuList != null) {
					for (int i = 0; i < opuList.size(); i++) {
						com.ralvovo.model.Device opt = opuList.get(i);
						ArrayList<IpcamInfo> cameras = opt.getEntries();
						if (cameras != null) {
							for (Iterator<IpcamInfo> iterator = cameras.iterator(); iterator.hasNext();) {
								IpcamInfo camera = iterator.next();
								String streamUrl = camera.getStreamUrl();
								if (streamUrl != null && streamUrl.equals(asiUid)) {
									return camera.getDisplayName();
								}
							}
						}
						ArrayList<SensorInfo> sensors = opt.getDevices();
						if (sensors != null) {
							for (SensorInfo sensor : sensors) {
								String sensorUid = sensor.getLocation();
								if (sensorUid != null && sensorUid.equals(asiUid)) {
									return sensor.getDisplayName();
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	/**
	 * Renames the first sensor with this id in each OPU; the break leaves only the inner loop, so
	 * every OPU is still searched.
	 */
	private void updateSensorName(String uuid, String value) {
		synchronized (lock) {
			if (opuList != null) {
				SensorInfo sensor;
				try {
					for (Iterator<com.ralvovo.model.Device> iterator = opuList.iterator(); iterator.hasNext(); ) {
						com.ralvovo.model.Device opt = iterator.next();
						ArrayList<SensorInfo> sensors = opt.getDevices();
						for (Iterator<SensorInfo> sensorIterator = sensors.iterator(); sensorIterator.hasNext(); ) {
							sensor = sensorIterator.next();
							if (sensor.getSensorId() != null && sensor.getSensorId().equals(uuid)) {
								sensor.setDisplayName(value);
								break;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Lists each sensor in the current user's OPUs whose line state is "2", as "OPU getFirmware
	 * value: sensor name" lines. Sensors where isSirenLike holds and neither isWifiSiren nor
	 * isBatterySiren does are left out. Example: an OPU named Home with a sensor Door gives "Home:
	 * Door\n". If any sensor is listed, a LOCALGEN_LOW_BATTERY packet carries the text after the
	 * usual delay; pendingVisible is set either way.
	 */
	private void notifyLowBattery() {
		StringBuilder batteryStatus = new StringBuilder();
		boolean lowList = false;
		try {
			synchronized (lock) {
				if (opuList != null) {
					for (com.ralvovo.model.Device opt : opuList) {
						if (!OGApplication.getInstance().getSessionManager().isCurrentUser(opt.getModel())) {
							continue;
						}
						for (SensorInfo sensor : opt.getDevices()) {
							String powerStatus = sensor.getLineState();
							if (powerStatus.equals("2")) {
								if (!sensor.isSirenLike() || sensor.isWifiSiren() || sensor.isBatterySiren()) {
									batteryStatus.append(opt.getFirmware()).append(": ").append(sensor.getDisplayName()).append("\n");
									lowList = true;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (lowList) {
			Packet pack = new Packet();
			pack.setGroupName("LOCALGEN_LOW_BATTERY");
			pack.addKeyValue("DISPLAYNAME", batteryStatus.toString());
			notifyDelayed(pack);
		}
		OGApplication.getInstance().getSessionManager().pendingVisible = true;
	}

	/**
	 * Runs the same scan for line state "4" on sensors without the secondary flag. OPU_UID carries
	 * the address of the first OPU with such a sensor, even when sensors from several OPUs are
	 * listed. Unlike notifyLowBattery, it leaves pendingVisible alone.
	 */
	private void notifyNeedServicePlan() {
		StringBuilder needServicePlan = new StringBuilder();
		boolean needServicePlanFlag = false;
		String opuUid = null;
		try {
			synchronized (lock) {
				if (opuList != null) {
					for (com.ralvovo.model.Device opt : opuList) {
						if (!OGApplication.getInstance().getSessionManager().isCurrentUser(opt.getModel())) {
							continue;
						}
						for (SensorInfo sensor : opt.getDevices()) {
							String powerStatus = sensor.getLineState();
							if (powerStatus.equals("4") && !sensor.hasSecondaryFlag()) {
								needServicePlan.append(opt.getFirmware()).append(": ").append(sensor.getDisplayName()).append("\n");
								needServicePlanFlag = true;
								if (opuUid == null) opuUid = opt.getAddress();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (needServicePlanFlag) {
			Packet pack = new Packet();
			pack.setGroupName("LOCALGEN_NEED_SERVICEPLAN_TO_WORK");
			pack.addKeyValue("OPU_UID", opuUid);
			pack.addKeyValue("DISPLAYNAME", needServicePlan.toString());
			notifyDelayed(pack);
		}

	}

	/**
	 * Replaces the tree with the one DeviceStorage holds for this user name. clearCache first
	 * empties the old list in place, along with the extra and lock-user maps; copies already
	 * returned by getOpuList keep their entries.
	 */
	void loadOpuList(Context context, String username) {
		synchronized (lock) {
			clearCache();
			DeviceStorage storage = DeviceStorage.from(context);
			this.opuList = storage.load(username);
		}
	}

	/**
	 * DAYS is stored through setNote, the same field updateOpuSetting writes.
	 */
	private void handleSaveDays(Packet pack) {
		try {
			String opuUid = pack.lookupValue("OPU_UID");
			String days = pack.lookupValue("DAYS");
			Logger.log((new StringBuilder()).append("buildSaveDays opuUid:").append(opuUid).append(" days:").append(days).toString());
			com.ralvovo.model.Device opu = findOpuByUid(opuUid);
			if (opu != null) {
				opu.setNote(days);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same two-step key walk as handleVideoAbilityInfo, with SENSOR_UID selecting the
	 * sensor for the keys after it. TIME_REMINDER and SIREN_ON both write setPairState, so
	 * whichever comes later wins. SIREN_ON is ignored when isGarageDoorTiltSensor is true.
	 */
	private void handleSensorAlertSetting(Packet packet) {
		try {
			List<KeyValueItem> pairs = packet.getKeyValues().getPairs();
			SensorInfo sensor = null;
			for (KeyValueItem pair : pairs) {
				String key = pair.getKey();
				String value = pair.getValue();
				int action = -1;
				switch (key) {
				case "SENSOR_UID":
					action = 0;
					break;
				case "TIME_REMINDER":
					action = 1;
					break;
				case "SIREN_ON":
					action = 2;
					break;
				}
				switch (action) {
				case 0:
					sensor = findSensor(value);
					break;
				case 1:
					if (sensor != null) {
						sensor.setPairState(value);
					}
					break;
				case 2:
					if (sensor != null && !sensor.isGarageDoorTiltSensor()) {
						sensor.setPairState(value);
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empties the OPU list without nulling it, so later lookups find nothing instead of a missing
	 * list. Policies, timers and upgrade items are kept.
	 */
	public void clearCache() {
		synchronized (lock) {
			if (opuList != null) {
				opuList.clear();
			}
		}
		if (this.extraValues != null) {
			this.extraValues.clear();
		}
		if (this.lockUsersMap.size() > 0) {
			this.lockUsersMap.clear();
		}
	}

	/**
	 * Returns the last tree built for "ECHO" or "GOOGLE_ASSISTANT". Any other id, a call before
	 * the first build, or a call during a rebuild gives null.
	 */
	public SiteTree getAssistantConfig(String assistantId) {
		switch (assistantId) {
		case "ECHO":
			return echoBusy ? null : echoConfig;
		case "GOOGLE_ASSISTANT":
			return assistantBusy ? null : assistantConfig;
		}
		return null;
	}

	/**
	 * Parses the sensor's getFirmwareVersion, which handleIpdList fills from PERIOD, as an int. A
	 * missing sensor or unparsable value gives 0, and negatives are clamped to 0: "7" gives 7,
	 * "-3" gives 0, "abc" gives 0.
	 */
	public int getSensorLevel(String sensorUid) {
		int level = 0;
		SensorInfo sensor = findSensor(sensorUid);
		if (sensor != null) {
			try {
				level = Integer.valueOf(sensor.getFirmwareVersion());
			} catch (Exception e) {
				level = 0;
			}
		}
		return Math.max(level, 0);
	}

	/**
	 * SECONDS and INCLUDE_EMERGENCY go together to setPillAndRate, and DURATION goes to
	 * setInterval, all as raw strings.
	 */
	private void handleSirenSettings(Packet pack) {
		try {
			String opuUid = pack.lookupValue("OPU_UID");
			String seconds = pack.lookupValue("SECONDS");
			String includeEmergency = pack.lookupValue("INCLUDE_EMERGENCY");
			String duration = pack.lookupValue("DURATION");
			Logger.log(String.format("buildSirenSettings opu: %s, seconds: %s, " + "include emergency: %s, duration: %s", opuUid, seconds, includeEmergency, duration));
			com.ralvovo.model.Device opt = findOpuByUid(opuUid);
			if (opt != null) {
				opt.setPillAndRate(seconds, includeEmergency);
				opt.setInterval(duration);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares only the list lengths; contents are not checked.
	 */
	private boolean sizesMatch(ArrayList<String> names, ArrayList<String> ids) {
		if (names.size() != ids.size()) {
			return false;
		}
		return true;
	}

	/**
	 * Parses one IPDLIST packet into the tree. The first packet of a round replaces opuList with a
	 * new empty list and sets ipdListBuilding; later packets append to it. OPU_UID, IPCAM_UID and
	 * SENSOR_UID each open a new entry, and the keys after them apply to that entry. The round
	 * ends on END_MARK "1", on a packet with no END_MARK, or on an exception. Synchronized on this
	 * as well as on lock, like clearTimers.
	 */
	private synchronized void handleIpdList(Packet packet) {
		try {
			IpcamInfo camera;
			SensorInfo sensor;
			synchronized (this.lock) {
				if (!this.ipdListBuilding) {
					clearCache();
					opuList = new ArrayList<com.ralvovo.model.Device>();
					ProductTourManager.clearTourData();
					ipdListBuilding = true;
				}
			}
			List<KeyValueItem> pairs = packet.getKeyValues().getPairs();
			// detected names the kind of entry the next keys belong to: 0 the OPU, 1 its latest
			// camera, 2 its latest sensor. opt, camera and sensor are local to one packet, so keys
			// before a packet's first OPU_UID have no OPU to land on.
			int detected = 0;
			boolean sawEndMark = false;
			com.ralvovo.model.Device opt = null;
			camera = null;
			sensor = null;
			boolean isCurrentUserOpu = false;
			for (KeyValueItem pair : pairs) {
				String key = pair.getKey();
				String value = pair.getValue();
				MessageName keyType = MessageName.UNKNOWN;
				try {
					keyType = MessageName.parse(key);
				} catch (Exception ex) {
					keyType = MessageName.UNKNOWN;
				}
				// Key material is not written to the log
				boolean isSecret = keyType == MessageName.KEY || keyType == MessageName.IV;
				Logger.log((new StringBuilder()).append("IPDLIST key/value=").append(key).append("/").append(isSecret ? "***" : value).toString());
				switch (keyType) {
				case OPU_UID:
					opt = new com.ralvovo.model.Device();
					opt.setAddress(value);
					synchronized (this.lock) {
						if (this.opuList != null) {
							this.opuList.add(opt);
						}
					}
					// A new OPU resets detected, so keys such as DISPLAYNAME go to the OPU until a
					// camera or sensor uid appears.
					detected = 0;
					break;
				case OPU_SN:
					if (detected == 0 && opt != null) {
						opt.setMac(value);
					}
					break;
				case OWNER_UID:
					if (opt != null) {
						opt.setModel(value);
						// OWNER_UID applies to the current OPU whatever the detected state. It
						// sets isCurrentUserOpu, which later IPCAM_UID keys use to request public
						// status only for the current user's OPUs, so it must come before them.
						isCurrentUserOpu = OGApplication.getInstance().getSessionManager().isCurrentUser(value);
					}
					break;
				// Example: OPU_UID A, DISPLAYNAME Home, IPCAM_UID C, DISPLAYNAME Porch stores Home
				// on the OPU (via setFirmware) and Porch on the camera.
				case DISPLAYNAME:
					if (detected == 0 && opt != null) {
						opt.setFirmware(value);
					} else if (detected == 1 && camera != null) {
						camera.setDisplayName(value);
					} else if (detected == 2 && sensor != null) {
						sensor.setDisplayName(value);
					}
					break;
				case TIMEZONE:
					if (detected == 0 && opt != null) {
						opt.setName(value);
					}
					break;
				case DEVICE_CODE:
					if (detected == 1 && camera != null) {
						camera.setProductModel(value);
					}
					break;
				case LINESTATE:
					if (detected == 0 && opt != null) {
						opt.setSchedule(value);
					} else if (detected == 1 && camera != null) {
						camera.setLineState(value);
					} else if (detected == 2 && sensor != null) {
						sensor.setLineState(value);
					}
					break;
				case CDA_STATUS:
					if (detected == 0 && opt != null) {
						opt.checkValue(value);
					} else if (detected == 1 && camera != null) {
						camera.setCdaStatus(value);
					} else if (detected == 2 && sensor != null) {
						sensor.checkString(value);
					}
					break;
				case PLAN_STATUS:
					if (detected == 0 && opt != null) {
						opt.setSettingsData(value);
					} else if (detected == 1 && camera != null) {
						camera.addExtraInfo(value);
					} else if (detected == 2 && sensor != null) {
						sensor.addPendingValue(value);
					}
					break;
				case ARM:
					if (opt != null) {
						opt.setStatusCode(value);
					}
					break;
				case IPCAM_UID:
					// The camera copies its OPU's name and address when created, so the OPU's
					// DISPLAYNAME must come first for it to be copied. Its config is requested at
					// once, even when no OPU has been seen in this packet.
					camera = new IpcamInfo();
					camera.setIpcamId(value);
					if (opt != null) {
						opt.addEntry(camera);
						camera.setOpuName(opt.getFirmware());
						camera.setOpuId(opt.getAddress());
					}
					DeviceCommandSender.getInstance().getDeviceConfig(value);
					if (isCurrentUserOpu) {
						DeviceCommandSender.getInstance().getPublicStatus(value);
					}
					detected = 1;
					break;

				// A demo camera or sensor also marks its parent OPU as demo, and each demo entry
				// is registered with ProductTourManager.
				case DEMO:
					if (detected == 0 && opt != null) {
						opt.setDemo("1".equals(value));
						if (opt.isDemo()) {
							ProductTourManager.registerDemoOpu(opt);
						}
					} else if (detected == 1 && camera != null) {
						camera.setDemo("1".equals(value));
						if (camera.isDemo()) {
							opt.setDemo(true);
							ProductTourManager.registerDemoIpcam(camera);
						}
					} else if (detected == 2 && sensor != null) {
						sensor.setDemo("1".equals(value));
						if (sensor.isDemo()) {
							opt.setDemo(true);
							ProductTourManager.registerDemoSensor(sensor);
						}
					}
					break;

				case FUNCTION:
					if (detected == 1 && camera != null) {
						camera.setFunction(value);
					}
					break;

				// KEY and IV are hex strings decoded to bytes, for a camera or an OPU; under a
				// sensor they are ignored.
				case KEY:
					if (detected == 1 && camera != null) {
						camera.setKey(HexUtils.hexToBytes(value));
					} else if (detected == 0 && opt != null) {
						opt.setRawBytes(HexUtils.hexToBytes(value));
					}
					break;

				case IV:
					if (detected == 1 && camera != null) {
						camera.setIv(HexUtils.hexToBytes(value));
					} else if (detected == 0 && opt != null) {
						opt.setPayload(HexUtils.hexToBytes(value));
					}
					break;

				case LOCAL_RECORDING:
					if (detected == 1 && camera != null) {
						camera.setLocalRecord(UrlUtils.isEnabledFlag(value));
					}
					break;

				// Each sensor keeps its OPU's address via setExtraInfo.
				case SENSOR_UID:
					sensor = new SensorInfo();
					sensor.setSensorId(value);
					if (opt != null) {
						opt.addDevice(sensor);
						sensor.setExtraInfo(opt.getAddress());
					}
					detected = 2;
					break;

				case FUNCTION_CODE:
					if (detected == 2 && sensor != null) {
						sensor.setFunctionCode(value);
					}
					break;

				case ARMSTATE:
					if (detected == 2 && sensor != null) {
						sensor.handleUpdate(value);
					}
					break;

				// The type name decides which follow-up request is sent for the sensor; the first
				// test that matches wins, and other types get no request. TYPE_NAME must come
				// after its SENSOR_UID.
				case TYPE_NAME:
					if (detected == 2 && sensor != null) {
						sensor.setTypeName(value);
						if (opt != null) {
							if (sensor.isControlDevice()) {
								DeviceCommandSender.getInstance().getSensorDataCtrl(opt.getAddress(), sensor.getSensorId());
							} else if (sensor.isWifiTrioSensor()) {
								DeviceCommandSender.getInstance().getSensorConfig(opt.getAddress(), sensor.getSensorId());
							} else if (sensor.isPillDevice()) {
								DeviceCommandSender.getInstance().getPillTakenStatus(opt.getAddress());
								DeviceCommandSender.getInstance().getCtrlSchedule(opt.getAddress(), sensor.getSensorId());
							} else if (sensor.isGarageDoorTiltSensor() || sensor.isWifiGarageOpener()) {
								DeviceCommandSender.getInstance().getSensorAlertSetting(opt.getAddress(), sensor.getSensorId());
							}
						}
					}
					break;

				case TYPE_ID:
					if (detected == 0 && opt != null) {
						opt.setTypeCode(value);
					} else if (detected == 2 && sensor != null) {
						sensor.setTypeId(value);
					}
					break;

				case PACKAGE_TYPE:
					if (detected == 0 && opt != null) {
						opt.setPackageType(value);
					}
					break;

				case SENSOR_ID:
					if (detected == 2 && sensor != null) {
						sensor.setContactId(value);
					}
					break;

				case SN:
					if (detected == 1 && camera != null) {
						camera.setStreamUrl(value);
					} else if (detected == 2 && sensor != null) {
						sensor.setLocation(value);
					}
					break;

				case PERIOD:
					if (detected == 2 && sensor != null) {
						sensor.setFirmwareVersion(value);
					}
					break;

				case STANDARD_LAST_TRIGGER_TIME:
					if (detected == 2 && sensor != null) {
						value = DateUtils.formatMillisDateTime(value);
						sensor.setRawValue(value);
					}
					break;

				case VALUE:
					if (detected == 2 && sensor != null) {
						sensor.setValue(value);
					}
					break;

				// MODE "1" enables the OPU or reports power on for the sensor; under a camera it
				// is ignored.
				case MODE:
					if (detected == 0 && opt != null) {
						opt.setEnabled(value.equals("1"));
					}
					if (detected == 2 && sensor != null) {
						sensor.onPowerChange(value.equals("1"));
					}
					break;

				case DEVICE_UID:
					if (detected == 2 && sensor != null) {
						sensor.setPowerState(value);
					}
					break;

				// An END_MARK other than "1" keeps the round open, so the next IPDLIST packet
				// appends to the same list. Any END_MARK at all stops the fallback after the loop
				// from closing the round.
				case END_MARK:
					if ("1".equals(value)) {
						this.ipdListBuilding = false;
					}
					sawEndMark = true;
					break;

				case SUPPORT_ZWAVE:
					if (detected == 0 && opt != null) {
						opt.setHidden(value.equals("1"));
					}
					break;

				case ALERT_TONE:
					if (detected == 0 && opt != null) {
						opt.setSerial(value);
					}
					break;

				case SUPPORT_HIDE_SSID:
					if (detected == 0 && opt != null) {
						opt.setAlarmOn(value.equals("1"));
					}
					break;

				case BRIDGE_MAC:
					if (detected == 2 && sensor != null) {
						sensor.setDisplayText(value);
					}
					break;

				case SERVICE_PLAN_CODE:
					// The region is chosen by prefix: each region whose name starts the value is
					// applied in enum order, so when two names match, the later constant wins.
					// Empty values leave the region unchanged.
					if (detected != 0 || opt == null || TextUtils.isEmpty(value)) { break; }
					for (SubscriptionInfo.Region region : SubscriptionInfo.Region.values()) {
						if (value.startsWith(region.name())) {
							opt.getSettings().setRegion(region);
						}
					}
					break;

				case CAL_PRACTICE_END_TIME:
					if (detected != 0 || opt == null) { break; }
					// A non-numeric end time is ignored, keeping the old value.
					try {
						opt.getSettings().setCalPracticeEndTime(Long.parseLong(value));
					} catch (Exception ignored) {}
					break;

				case NEED_CALL_INFO:
					if (detected != 0 || opt == null) { break; }
					if ("1".equals(value)) {
						opt.getSettings().setNeedCallInfo(true);
					} else {
						opt.getSettings().setNeedCallInfo(false);
					}
					break;

				case GRID_ORDER:
					if (detected == 1 && camera != null) {
						camera.setGirdOrder(value);
					}
					break;

				case ENABLE_FUNCTION:
					if (detected == 1 && camera != null) {
						camera.setSectionName(value);
					}
					break;
				default:
					break;
				}
			}
			// A packet without END_MARK is treated as a complete list on its own.
			if (!sawEndMark) {
				this.ipdListBuilding = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// An exception closes the round, so the partly built tree becomes visible and is saved
			// below.
			this.ipdListBuilding = false;
		}
		// Runs only once the round is complete: every OPU is asked for its settings, and the tree
		// is written to storage.
		if (!this.ipdListBuilding) {
			synchronized (this.lock) {
				for (com.ralvovo.model.Device opt : opuList) {
					DeviceCommandSender.getInstance().getOpuSetting(opt.getAddress());
				}
			}
			persistOpuList();
		}
	}

	/**
	 * Renames an entry by type. "1" stores the name on the OPU via setFirmware and copies it to
	 * each camera's OPU name, "2" renames the camera and its linked sensor, and "3" renames a
	 * sensor. A null type throws in the switch and is caught; other types do nothing.
	 */
	public void applyDeviceUpdate(String type, String uid, String value) {
		try {
			switch (type) {
			case "1":
				com.ralvovo.model.Device opt = findOpuByUid(uid);
				if (opt != null) {
					opt.setFirmware(value);
					for (IpcamInfo camera : opt.getEntries()) {
						camera.setOpuName(value);
					}
				}
				break;
			case "2":
				updateIpcamName(uid, value);
				break;
			case "3":
				updateSensorName(uid, value);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Renames the camera with this id in each OPU, and in the same OPU the first sensor whose
	 * getPowerState is not "0" and equals that id. handleIpdList fills getPowerState from a
	 * sensor's DEVICE_UID. The sensor iterator is made once per OPU, so at most one sensor per OPU
	 * is renamed.
	 */
	private void updateIpcamName(String asiUid, String deviceName) {
		synchronized (this.lock) {
			if (this.opuList != null) {
				com.ralvovo.model.Device opt;
				try {
					for (Iterator<com.ralvovo.model.Device> iterator = this.opuList.iterator(); iterator.hasNext();) {
						ArrayList<IpcamInfo> cameras;
						opt = iterator.next();
						cameras = opt.getEntries();
						ArrayList<SensorInfo> sensors = opt.getDevices();
						Iterator<SensorInfo> sensorIterator = sensors.iterator();
						if (cameras != null) {
							for (IpcamInfo camera : cameras) {
								if (camera.getIpcamId() == null || !camera.getIpcamId().equals(asiUid)) {
									continue;
								}
								camera.setDisplayName(deviceName);
								for (; sensorIterator.hasNext(); ) {
									SensorInfo sensor = sensorIterator.next();
									if (!sensor.getPowerState().equals("0") && camera.getIpcamId().equals(sensor.getPowerState())) {
										sensor.setDisplayName(deviceName);
										break;
									}
								}
								break;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Each call starts its own Timer thread, which delivers the packet once after delay
	 * milliseconds. The timer is cancelled in finally, so its thread ends even when an observer
	 * throws.
	 */
	private void scheduleMessage(final Packet packet, long delay) {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				try {
					notifyMessage(packet);
				} finally {
					timer.cancel();
				}
			}
		}, delay);
	}

	/**
	 * Returns the camera's getOpuId value, which handleIpdList sets to the address of the OPU
	 * holding it, or null for an unknown camera.
	 */
	public String getIpcamName(String asiUid) {
		IpcamInfo camera = findIpcamByUid(asiUid);
		if (camera != null) {
			return camera.getOpuId();
		}
		return null;
	}

	/** The camera with this uid, or else the sensor with it (null when neither is known). */
	public Object findDeviceByUid(String uid) {
		IpcamInfo camera = findIpcamByUid(uid);
		return camera != null ? camera : findSensor(uid);
	}

	/**
	 * Same result as findOpuByUid.
	 */
	public Device getDevice(String opuUid) {
		return findOpuByUid(opuUid);
	}

	/**
	 * Matches OPU addresses exactly. Null and empty uids return null without taking the lock.
	 */
	public Device findOpuByUid(String opuUid) {
		if (opuUid == null) {
			return null;
		}
		if (opuUid.isEmpty()) {
			return null;
		}
		synchronized (this.lock) {
			if (this.opuList != null) {
				com.ralvovo.model.Device opt;
				try {
					for (int i = 0; i < this.opuList.size(); i++) {
						opt = this.opuList.get(i);
						if (opt.getAddress().equals(opuUid)) {
							return opt;
						}
					}
					return null;
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			} else {
				return null;
			}
		}
	}

	/**
	 * Rebuilds the SiteTree for "ECHO" or "GOOGLE_ASSISTANT" from a flat key list; other ids are
	 * ignored. OPU_UID starts a room context and SENSOR_UID a device context, and DISPLAYNAME and
	 * LINESTATE go to the current one. Each ALIAS then adds a room or device from the latest
	 * values. Example: OPU_UID A, DISPLAYNAME Home, ALIAS Hall adds room (A, Home, Hall, "1").
	 * Line states start at "1" and nothing is reset between entries, so a sensor without its own
	 * TYPE_ID or LINESTATE inherits the previous one.
	 */
	public void updateAssistantConfig(String assistantId, Packet packet) {
		if (assistantId == null || assistantId.isEmpty() || !("ECHO".equals(assistantId) || "GOOGLE_ASSISTANT".equals(assistantId))) {
			return;
		}
		boolean isEcho = "ECHO".equals(assistantId);
		synchronized (isEcho ? echoLock : assistantLock) {
			try {
				// Readers get null while the tree is rebuilt
				if (isEcho) {
					echoBusy = true;
				} else {
					assistantBusy = true;
				}
				SiteTree tree = new SiteTree();
				String opuLineState = "1";
				String sensorLineState = "1";
				String opuName = null;
				String opuUid = null;
				String sensorUid = null;
				String sensorName = null;
				String typeId = null;
				String typeName = null;
				boolean inSensor = false;
				for (KeyValueItem pair : packet.getKeyValues().getPairs()) {
					String key = pair.getKey();
					String value = pair.getValue();
					switch (key) {
					case "OPU_UID":
						opuUid = value;
						inSensor = false;
						break;
					case "DISPLAYNAME":
						if (inSensor) {
							sensorName = value;
						} else {
							opuName = value;
						}
						break;
					case "ALIAS":
						if (inSensor) {
							tree.addDevice(opuUid, sensorUid, sensorName, typeId, typeName, value, sensorLineState);
						} else {
							tree.addRoom(opuUid, opuName, value, opuLineState);
						}
						break;
					case "SENSOR_UID":
						sensorUid = value;
						inSensor = true;
						break;
					case "LINESTATE":
						if (inSensor) {
							sensorLineState = value;
						} else {
							opuLineState = value;
						}
						break;
					case "TYPE_ID":
						typeId = value;
						break;
					case "TYPE_NAME":
						typeName = value;
						break;
					default:
						break;
					}
				}
				tree.logTree();
				// The new tree replaces the old one only when parsing finished. On an exception
				// the previous tree stays, and the finally block still clears the busy flag.
				if (isEcho) {
					echoConfig = tree;
				} else {
					assistantConfig = tree;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (isEcho) {
					echoBusy = false;
				} else {
					assistantBusy = false;
				}
			}
		}
	}

}
