/*
 * Stand-in of the app's cloud server for tests and the start command: the device requests of the
 * app's DeviceCommandSender, answered from the Home's gateways, cameras and sensors. IPDLIST (the
 * device list in the order DeviceManager parses it), renaming and removing, and the per-device
 * settings: each GET_x answers group x from the device's stored settings, each set request stores
 * its pairs there and answers (and pushes) the new settings.
 */
package com.ralvovo.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class DeviceReplies {

	/** A frame body is at most 65535 bytes; a list is cut (at gateway boundaries) well below it. */
	static final int MAX_BODY = 48_000;

	private final CloudServer server;
	private final Home home;

	DeviceReplies(CloudServer server) {
		this.server = server;
		this.home = server.getHome();
	}

	void register() {
		server.on("IPDLIST", this::ipdList);
		server.on("RENAME_DEVICE", this::rename);
		server.on("REMOVE_DEVICE", this::remove);

		// camera settings: DEVICE_CONFIG
		getter("GET_DEVICE_CONFIG", "DEVICE_CONFIG", "AGENT_UID");
		setter("SET_DEVICE_CONFIG", "DEVICE_CONFIG", "AGENT_UID", null);
		setter("SET_MOTION_CONFIG", "DEVICE_CONFIG", "AGENT_UID", null);
		setter("SET_IMAGE_PARAM", "DEVICE_CONFIG", "AGENT_UID",
				new String[] {"VERTICAL", "MIRROR_V", "HORIZONTAL", "MIRROR_H", "IMAGE_MODE", "LIGHT_MODE"});
		setter("SOUND_DETECTION", "DEVICE_CONFIG", "AGENT_UID", new String[] {"SENSITIVITY", "SOUND_DETECT"});
		getter("GET_PUBLIC_STATUS", "PUBLIC_STATUS", "AGENT_UID");
		setter("PUBLIC_STATUS", "PUBLIC_STATUS", "AGENT_UID", null);
		getter("GET_VIEWABLE_STATUS", "VIEWABLE_STATUS", "AGENT_UID");
		setter("VIEWABLE_STATUS", "VIEWABLE_STATUS", "AGENT_UID", null);
		getter("GET_WDR_LEVEL", "WDR_LEVEL", "AGENT_UID");
		setter("SET_WDR_LEVEL", "WDR_LEVEL", "AGENT_UID", null);
		getter("GET_RECORD_STATUS", "RECORD_STATUS", "AGENT_UID");
		setter("SET_RECORD_STATUS", "RECORD_STATUS", "AGENT_UID", null);
		getter("GET_CLOUD_RECORD_STATUS", "CLOUD_RECORD_STATUS", "DEVICE_UID");
		getter("GET_3G_STATUS", "3G_STATUS", "AGENT_UID");
		setter("3G_MODE_SETTING", "3G_STATUS", "AGENT_UID", new String[] {"VIDEO_STREAMING", "3G_MODE_SETTING"});
		getter("VIDEO_ABILITY_INFO", "VIDEO_ABILITY_INFO", "AGENT_UID");
		server.on("SET_TIME_ZONE", (link, req) -> {
			// a gateway's time zone is what the device list (IPDLIST TIMEZONE) reports
			Home.Gateway g = home.gateway(req.get("AGENT_UID"));
			if (g != null) {
				g.timezone = req.get("TIMEZONE", g.timezone);
			}
		});
		getter("GET_DISK_INFO", "GET_DISK_INFO_ACK", "AGENT_UID");
		server.on("VIDEO_CONFIG_SET", this::videoConfigSet);
		server.on("CLEAN_LOCAL_STORAGE", this::cleanLocalStorage);
		server.on("PTZ_CONTROL_SET", this::ptz);
		server.on("PTZ_POSITION_SET", this::ptz);
		server.on("IPD_SYSTEM_ACT", this::reboot);

		// gateway settings
		getter("GET_OPU_SETTING", "OPU_SETTING", "OPU_UID");
		server.on("OPU_SETTING", this::opuSetting);
		getter("GET_SAVE_DAYS", "SAVE_DAYS", "OPU_UID");
		setter("SET_SAVE_DAYS", "SAVE_DAYS", "OPU_UID", null);
		getter("GET_SIREN_DELAY", "SIREN_DELAY", "OPU_UID");
		setter("SET_SIREN_DELAY", "SIREN_DELAY", "OPU_UID", null);
		getter("GET_ARM_CONFIG", "ARM_CONFIG", "OPU_UID");
		setter("ARM_CONFIG", "ARM_CONFIG", "OPU_UID", null);
		getter("GET_OPU_SSID_SETTING", "OPU_SSID_SETTING", "OPU_UID");
		setter("SET_OPU_SSID_SETTING", "SET_OPU_SSID_SETTING_ACK", "OPU_UID", null);
		getter("GET_SERVICE_POLICY", "SERVICE_POLICY", "AGENT_UID");
		getter("GET_SKYMEWORK_LINK_STATUS", "SKYMEWORK_LINK_STATUS", "OPU_UID");
		setter("LINK_SKYMEWORK_ACCOUNT", "LINK_SKYMEWORK_ACCOUNT_ACK", "OPU_UID", null);
		setter("UNLINK_SKYMEWORK", "SKYMEWORK_LINK_STATUS", "OPU_UID", null);
		// cloud backup: the account's Dropbox link (TYPE 0) and each gateway's backup of its recordings
		server.on("GET_BACKUP_TOKEN", (link, req) -> link.send(backupToken(link.reply(req, "BACKUP_TOKEN"), link.account)));
		server.on("BACKUP_TOKEN", this::setBackupToken);
		server.on("REMOVE_BACKUP_TOKEN", this::setBackupToken);
		server.on("GET_BACKUP_STATUS", this::backupStatus);
		server.on("START_BACKUP", this::startBackup);
		server.on("STOP_BACKUP", this::startBackup);
		setter("REPORT_BLE_DEVICE", "REPORT_BLE_DEVICE_ACK", "OPU_UID", null);

		// sensor settings
		getter("GET_SENSOR_CONFIG", "SENSOR_CONFIG", "SENSOR_UID");
		setter("SET_SENSOR_CONFIG", "SENSOR_CONFIG", "SENSOR_UID", null);
		getter("GET_SENSOR_ALERT_SETTING", "SENSOR_ALERT_SETTING", "SENSOR_UID");
		setter("SENSOR_ALERT_SETTING", "SENSOR_ALERT_SETTING", "SENSOR_UID", null);
		getter("GET_LOCK_CONFIG", "LOCK_CONFIG", "SENSOR_UID");
		getter("GET_BED_SENSOR_SETTING", "BED_SENSOR_SETTING", "SENSOR_UID");
		setter("BED_SENSOR_SETTING", "BED_SENSOR_SETTING", "SENSOR_UID", null);
		getter("GET_SKYMEWORK_SENSOR_SETTING", "SKYMEWORK_SENSOR_SETTING", "SENSOR_UID");
		setter("SET_SKYMEWORK_SENSOR_SETTING", "SKYMEWORK_SENSOR_SETTING", "SENSOR_UID", null);

		// firmware upgrades
		server.on("UPGRADABLE_IPD_LIST", this::upgradableList);
		server.on("REQUEST_UPGRADE_IPD_LIST", this::requestUpgrade);
		// acknowledgements the app sends back: nothing to answer
		server.on("IPD_UPGRADE_REPORT_ACK", (l, r) -> { });
		server.on("BATTERY_REMINDER_ACK", (l, r) -> { });
		server.on("CONFIRM_ACTIVATION_ACK", (l, r) -> { });
	}

	// ---- the device list ----

	/** IPDLIST: per gateway its pairs, then each camera's, then each sensor's; END_MARK 1 on the last frame. */
	private void ipdList(CloudServer.Link link, Frame req) {
		List<List<String[]>> blocks = new ArrayList<>();
		for (Home.Gateway g : home.gatewaysOf(link.account)) {
			blocks.add(gatewayPairs(g));
		}
		List<Frame> frames = new ArrayList<>();
		Frame current = link.reply(req, "IPDLIST");
		int size = 0;
		for (List<String[]> block : blocks) {
			int blockSize = 0;
			for (String[] p : block) {
				blockSize += 2 + p[0].length() + p[1].length();
			}
			if (size > 0 && size + blockSize > MAX_BODY) {
				frames.add(current);
				current = link.reply(req, "IPDLIST");
				size = 0;
			}
			current.pairs.addAll(block);
			size += blockSize;
		}
		frames.add(current);
		for (int i = 0; i < frames.size(); i++) {
			frames.get(i).add("END_MARK", i == frames.size() - 1 ? "1" : "0");
			link.send(frames.get(i));
		}
	}

	List<String[]> gatewayPairs(Home.Gateway g) {
		Frame f = new Frame();
		f.add("OPU_UID", g.uid).add("OPU_SN", g.sn).add("OWNER_UID", g.ownerUid).add("DISPLAYNAME", g.name)
				.add("TIMEZONE", g.timezone).add("LINESTATE", g.online ? "1" : "0").add("ARM", g.arm)
				.add("TYPE_ID", g.typeId).add("PACKAGE_TYPE", g.packageType).add("MODE", g.mode)
				.add("SUPPORT_ZWAVE", g.zwave ? "1" : "0").add("ALERT_TONE", g.alertTone)
				.add("SUPPORT_HIDE_SSID", g.hideSsid ? "1" : "0").add("SERVICE_PLAN_CODE", g.servicePlan)
				.add("KEY", g.keyHex).add("IV", g.ivHex);
		if (g.demo) {
			f.add("DEMO", "1");
		}
		for (Home.Camera c : g.cameras) {
			f.add("IPCAM_UID", c.uid).add("DISPLAYNAME", c.name).add("DEVICE_CODE", c.model)
					.add("LINESTATE", c.online ? "1" : "0").add("FUNCTION", c.function)
					.add("ENABLE_FUNCTION", c.enabledFunctions).add("KEY", c.keyHex).add("IV", c.ivHex)
					.add("SN", c.sn).add("LOCAL_RECORDING", c.localRecording ? "1" : "0").add("GRID_ORDER", c.gridOrder);
			if (c.demo) {
				f.add("DEMO", "1");
			}
		}
		for (Home.Sensor s : g.sensors) {
			f.add("SENSOR_UID", s.uid).add("DISPLAYNAME", s.name).add("TYPE_ID", s.typeId)
					.add("FUNCTION_CODE", s.functionCode).add("TYPE_NAME", s.typeName).add("SENSOR_ID", s.sensorId)
					.add("LINESTATE", s.online ? "1" : "0").add("ARMSTATE", s.armState).add("VALUE", s.value)
					.add("MODE", s.on ? "1" : "0").add("DEVICE_UID", s.deviceUid);
			if (s.sn != null) {
				f.add("SN", s.sn);
			}
			if (s.lastTrigger > 0) {
				f.add("STANDARD_LAST_TRIGGER_TIME", s.lastTrigger);
			}
			if (s.settings.containsKey("HUE")) {
				f.add("BRIDGE_MAC", s.setting("HUE", "BRIDGE_MAC", "")); // a light behind a bridge (its VALUE: the light's index)
			}
			if (s.demo) {
				f.add("DEMO", "1");
			}
		}
		return f.pairs;
	}

	/** RENAME_DEVICE (DUID, TID 1/2/3, NAME): renamed in the state and pushed to the home. */
	private void rename(CloudServer.Link link, Frame req) {
		Home.Node node = home.node(req.get("DUID"));
		if (node == null) {
			link.send(link.reply(req, "ERROR").add("ERROR_CODE", "404"));
			return;
		}
		node.name = req.get("NAME", node.name);
		for (Home.Event e : home.events) {
			if (e.deviceUid == node.uid) {
				e.sensorName = node.name;
			}
		}
		server.pushToHome(home.gatewayOf(req.get("DUID")), new Frame(CloudServer.PUSH_TO_ONE, "RENAME_DEVICE")
				.add("TID", req.get("TID")).add("DUID", node.uid).add("NAME", node.name));
	}

	/**
	 * REMOVE_DEVICE (DUID, TID): a camera or sensor leaves its gateway; a gateway leaves the account. The
	 * accounts that saw it get the push and the new device list.
	 */
	private void remove(CloudServer.Link link, Frame req) {
		String uid = req.get("DUID");
		Home.Gateway g = home.gatewayOf(uid);
		boolean removed = false;
		if (g != null) {
			if (g.uid == Home.parse(uid)) {
				removed = link.account.homes.remove(Long.valueOf(g.uid));
				if (g.ownerUid == link.account.uid) {
					home.gateways.remove(g);
					removed = true;
				}
			} else {
				removed = g.cameras.removeIf(c -> c.uid == Home.parse(uid)) | g.sensors.removeIf(s -> s.uid == Home.parse(uid));
			}
		}
		Frame r = new Frame(CloudServer.PUSH_TO_ONE, "REMOVE_DEVICE").add("TID", req.get("TID")).add("DUID", uid)
				.add("STATUS", removed ? "0" : "1");
		if (g != null && removed) {
			server.pushToHome(g, r);
			link.push(r);
			// the accounts that see the gateway get the device list as it now is
			for (CloudServer.Link l : server.getLinks()) {
				if (l.account != null && (l == link || home.gatewaysOf(l.account).contains(g))) {
					Frame asked = new Frame(req.cmd, "IPDLIST");
					asked.from = l.account.uid;
					asked.to = req.to;
					asked.cos = req.cos;
					ipdList(l, asked);
				}
			}
		} else {
			link.push(r);
		}
	}

	// ---- settings ----

	/** GET request: answer group reply for the device named by idKey, from its stored settings. */
	void getter(String request, String reply, String idKey) {
		server.on(request, (link, req) -> {
			Home.Node node = home.node(req.get(idKey));
			Frame r = link.reply(req, reply).add(idKey, req.get(idKey));
			if (node != null) {
				for (Map.Entry<String, String> e : settingsOf(node, reply).entrySet()) {
					r.add(e.getKey(), e.getValue());
				}
			} else {
				r.add("STATUS", "404");
			}
			link.send(r);
		});
	}

	/**
	 * Set request: its pairs (renamed by the from/to pairs of rename) go into the device's
	 * settings of group reply, which is answered with the whole setting and pushed to the home.
	 */
	void setter(String request, String reply, String idKey, String[] rename) {
		server.on(request, (link, req) -> {
			String uid = req.get(idKey);
			Home.Node node = home.node(uid);
			if (node == null) {
				link.send(link.reply(req, reply).add(idKey, uid).add("STATUS", "404"));
				return;
			}
			Map<String, String> settings = settingsOf(node, reply);
			for (String[] p : req.pairs) {
				String key = p[0];
				if (key.equals(idKey) || key.equals("USER_UID") || key.equals("CLIENT_UID")) {
					continue;
				}
				if (rename != null) {
					for (int i = 0; i < rename.length; i += 2) {
						if (rename[i].equals(key)) {
							key = rename[i + 1];
						}
					}
				}
				settings.put(key, p[1]);
			}
			Frame r = new Frame(CloudServer.PUSH_TO_ONE, reply).add(idKey, uid);
			for (Map.Entry<String, String> e : settings.entrySet()) {
				r.add(e.getKey(), e.getValue());
			}
			server.pushToHome(home.gatewayOf(uid), r);
		});
	}

	/** A device's settings of one group, what is not set yet taken from the defaults a fresh device reports. */
	Map<String, String> settingsOf(Home.Node node, String group) {
		Map<String, String> s = node.settings(group);
		for (Map.Entry<String, String> e : defaults(node, group).entrySet()) {
			s.putIfAbsent(e.getKey(), e.getValue());
		}
		return s;
	}

	static Map<String, String> defaults(Home.Node node, String group) {
		Map<String, String> d = new LinkedHashMap<>();
		switch (group) {
			case "DEVICE_CONFIG":
				put(d, "HUMAN_DETECT", "1", "SOUND_DETECT", "2", "IMPACT_SENSITIVITY", "2", "LIGHT_MODE", "0",
						"SENSITIVITY", "3", "OST_SIZE", "1", "MIRROR_H", "0", "MIRROR_V", "0", "IR", "0", "MOTION_AREA", "0");
				break;
			case "PUBLIC_STATUS":
				put(d, "STATUS", "0");
				break;
			case "VIEWABLE_STATUS":
				put(d, "ENABLE", "1");
				break;
			case "WDR_LEVEL":
				put(d, "LEVEL", "1");
				break;
			case "RECORD_STATUS":
				put(d, "ENABLE", "1", "RECORDING_TYPE", "1", "ENABLE_AUDIO", "1");
				break;
			case "CLOUD_RECORD_STATUS":
				put(d, "ENABLE", "1", "DAYS", "7", "DUE_DATE",
						new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(System.currentTimeMillis() + 30L * 86_400_000L)));
				break;
			case "3G_STATUS":
				put(d, "STATUS", "0", "WORK_MODE", "0", "3G_MODE", "0", "3G_MODE_SETTING", "0");
				break;
			case "VIDEO_ABILITY_INFO":
				put(d, "SUPPORT_VGA", "1", "SUPPORT_QVGA", "1", "SUPPORT_QQVGA", "0", "SUPPORT_720P", "1",
						"SUPPORT_1080P", "1", "SUPPORT_Q720P", "0", "SUPPORT_QQ720P", "0", "SUPPORT_WVGA", "0", "SUPPORT_WQVGA", "0");
				break;
			case "VIDEO_CONFIG_INFO":
				// the keys VideoConfigParams reads (SIZE 4: 1280x720), the stream the media peer sends
				put(d, "INDEX", "1", "FORMAT", "MJPEG", "SIZE", "4", "QUALITY", "2", "FPS", "15");
				break;
			case "GET_DISK_INFO_ACK":
				// STATUS 200: a card is in (302 not usable, 404 none); sizes in MB
				put(d, "CLIENT_UID", "0", "STATUS", "200", "CAPACITY", "32768", "USED", "1024", "AVAILABLE", "31744");
				break;
			case "OPU_SETTING":
				Home.Gateway g = (Home.Gateway) node;
				put(d, "TONE", g.alertTone, "ADDRESS", g.address);
				break;
			case "SAVE_DAYS":
				put(d, "DAYS", String.valueOf(((Home.Gateway) node).saveDays));
				break;
			case "SIREN_DELAY":
				Home.Gateway s = (Home.Gateway) node;
				put(d, "SECONDS", String.valueOf(s.sirenSeconds), "INCLUDE_EMERGENCY", s.sirenIncludeEmergency ? "1" : "0",
						"DURATION", String.valueOf(s.sirenDuration));
				break;
			case "ARM_CONFIG":
				put(d, "DELAY", String.valueOf(((Home.Gateway) node).armDelay));
				break;
			case "OPU_SSID_SETTING":
				put(d, "HIDE", ((Home.Gateway) node).hideSsid ? "1" : "0");
				break;
			case "SERVICE_POLICY":
				// the plan's limits: AUTHORIZATION users, CONTACT emergency contacts, CRISIS_NUMBER local authority numbers;
				// live view: LIVE_VIDEO_PLAY seconds a viewing lasts, then LIVE_VIDEO_PAUSE seconds' pause (0: no limit)
				put(d, "AUTHORIZATION", "5", "CONTACT", "5", "LIVE_VIDEO_PLAY", "300", "LIVE_VIDEO_PAUSE", "0", "VIDEOGRAM", "1",
						"SR_ENABLE", "1", "P2P_ENABLE", "1", "BIZ_SERVICE", "1", "ADS_INTERVAL", "0", "FEATURE_PHONE", "0",
						"CRISIS_NUMBER", "1", "AD_PLAY", "0");
				break;
			case "SKYMEWORK_LINK_STATUS":
				put(d, "STATUS", "0");
				break;
			case "SENSOR_CONFIG":
				put(d, "ENABLE_CODE", "1");
				break;
			case "SENSOR_ALERT_SETTING":
				put(d, "TIME_REMINDER", "0", "SIREN_ON", "0");
				break;
			case "LOCK_CONFIG":
				// user-code slots, guest-code schedules, and whether it keeps a log of its locks
				put(d, "AUTO_LOCK", "0", "VOLUME", "1", "LOCK_COUNT", "10", "SCHEDULE_COUNT", "5", "SUPPORT_LOCK_LOG", "1");
				break;
			case "BED_SENSOR_SETTING":
				put(d, "HEART_RATE_LOWER_BOUND", "40", "HEART_RATE_UPPER_BOUND", "120");
				break;
			case "SKYMEWORK_SENSOR_SETTING":
				put(d, "STATUS", "200", "SETTING", "0");
				break;
			default:
				break;
		}
		return d;
	}

	private static void put(Map<String, String> m, String... kv) {
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
	}

	/** OPU_SETTING (OPU_UID, TONE, ADDRESS...): the alert tone and the address (sent in 255-byte parts). */
	private void opuSetting(CloudServer.Link link, Frame req) {
		Home.Gateway g = home.gateway(req.get("OPU_UID"));
		if (g == null) {
			return;
		}
		if (req.has("TONE")) {
			g.alertTone = req.get("TONE");
		}
		if (req.has("ADDRESS")) {
			g.address = String.join("", req.getAll("ADDRESS"));
		}
		Map<String, String> s = settingsOf(g, "OPU_SETTING");
		s.put("TONE", g.alertTone);
		s.put("ADDRESS", g.address);
		Frame r = new Frame(CloudServer.PUSH_TO_ONE, "OPU_SETTING").add("OPU_UID", g.uid).add("TONE", g.alertTone);
		for (int i = 0; i < g.address.length(); i += 200) {
			r.add("ADDRESS", g.address.substring(i, Math.min(g.address.length(), i + 200)));
		}
		server.pushToHome(g, r);
	}

	// ---- cloud backup ----

	private static Frame backupToken(Frame r, Home.Account a) {
		return r.add("TYPE", "0").add("TOKEN", a.backupToken).add("ACCOUNT", a.backupAccount).add("OPU_UID", "0");
	}

	/** BACKUP_TOKEN (TYPE 0, TOKEN, ACCOUNT) links the account's Dropbox; REMOVE_BACKUP_TOKEN unlinks it. */
	private void setBackupToken(CloudServer.Link link, Frame req) {
		boolean remove = "REMOVE_BACKUP_TOKEN".equals(req.group);
		link.account.backupToken = remove ? "" : req.get("TOKEN", "");
		link.account.backupAccount = remove ? "" : req.get("ACCOUNT", "");
		link.send(link.reply(req, req.group + "_ACK").add("TYPE", req.get("TYPE", "0")).add("STATUS", "0"));
		if (remove) {
			link.push(backupToken(new Frame(CloudServer.PUSH_TO_ONE, "BACKUP_TOKEN"), link.account));
		}
	}

	/** GET_BACKUP_STATUS (OPU_UID): what the gateway backs up (BACKUP_ENABLE_STATUS) and each camera's last backup. */
	private void backupStatus(CloudServer.Link link, Frame req) {
		Home.Gateway g = home.gateway(req.get("OPU_UID"));
		if (g == null) {
			link.send(link.reply(req, "BACKUP_ENABLE_STATUS").add("OPU_UID", req.get("OPU_UID")).add("STATUS", "0"));
			return;
		}
		Map<String, String> backup = g.settings("BACKUP");
		link.send(link.reply(req, "BACKUP_ENABLE_STATUS").add("OPU_UID", g.uid).add("STATUS", backup.getOrDefault("BACKUP_TYPE", "0")));
		if (!"0".equals(backup.getOrDefault("BACKUP_TYPE", "0"))) {
			for (Home.Camera c : g.cameras) {
				link.send(link.reply(req, "BACKUP_STATUS").add("OPU_UID", g.uid).add("AGENT_UID", c.uid).add("STATUS", "0")
						.add("STANDARD_TIME", backup.getOrDefault("TIME", "0")));
			}
		}
	}

	/**
	 * START_BACKUP (OPU_UID, TOKEN, BACKUP_TYPE 1 all recordings / 2 event recordings) with the
	 * account's linked token starts the gateway's backup; another token is refused (8324: sign in
	 * again). STOP_BACKUP turns it off.
	 */
	private void startBackup(CloudServer.Link link, Frame req) {
		Home.Gateway g = home.gateway(req.get("OPU_UID"));
		if (g == null) {
			return;
		}
		Map<String, String> backup = g.settings("BACKUP");
		boolean stop = "STOP_BACKUP".equals(req.group);
		boolean linked = !link.account.backupToken.isEmpty() && link.account.backupToken.equals(req.get("TOKEN"));
		if (stop) {
			backup.put("BACKUP_TYPE", "0");
		} else if (linked) {
			backup.put("BACKUP_TYPE", req.get("BACKUP_TYPE", "1"));
			backup.put("TIME", String.valueOf(System.currentTimeMillis()));
		}
		if (!stop) {
			link.send(link.reply(req, "START_BACKUP_ACK").add("OPU_UID", g.uid).add("AGENT_UID", g.uid)
					.add("STATUS", linked ? "2" : "8324").add("STANDARD_TIME", backup.getOrDefault("TIME", "0")));
		}
		server.pushToHome(g, new Frame(CloudServer.PUSH_TO_ONE, "BACKUP_ENABLE_STATUS").add("OPU_UID", g.uid)
				.add("STATUS", backup.getOrDefault("BACKUP_TYPE", "0")));
	}

	/** VIDEO_CONFIG_SET (INDEX, SIZE, QUALITY), sent to the camera itself (to = camera uid). */
	private void videoConfigSet(CloudServer.Link link, Frame req) {
		Home.Camera c = home.camera(String.valueOf(req.to));
		if (c == null) {
			return;
		}
		Map<String, String> s = settingsOf(c, "VIDEO_CONFIG_INFO");
		for (String[] p : req.pairs) {
			s.put(p[0], p[1]);
		}
		Frame r = new Frame(CloudServer.PUSH_TO_ONE, "VIDEO_CONFIG_INFO").add("AGENT_UID", c.uid);
		for (Map.Entry<String, String> e : s.entrySet()) {
			r.add(e.getKey(), e.getValue());
		}
		link.push(r);
	}

	private void cleanLocalStorage(CloudServer.Link link, Frame req) {
		Home.Camera c = home.camera(req.get("AGENT_UID"));
		if (c != null) {
			Map<String, String> disk = settingsOf(c, "GET_DISK_INFO_ACK");
			disk.put("USED", "0");
			disk.put("AVAILABLE", disk.get("CAPACITY"));
		}
		link.send(link.reply(req, "CLEAN_LOCAL_STORAGE_ACK").add("AGENT_UID", req.get("AGENT_UID"))
				.add("STATUS", c != null ? "200" : "404"));
	}

	/**
	 * PTZ_CONTROL_SET / PTZ_POSITION_SET, sent to a camera or gateway: the camera turns. ACTION
	 * 2 up, 3 down, 4 left, 5 right by STEPSIZE (TILT, PAN); 1 and 6 back to the stored default
	 * position; PTZ_POSITION_SET stores the present one as the default (HOME_PAN, HOME_TILT).
	 */
	private void ptz(CloudServer.Link link, Frame req) {
		Home.Node node = home.node(String.valueOf(req.to));
		if (node != null) {
			Map<String, String> ptz = node.settings("PTZ");
			int pan = Integer.parseInt(ptz.getOrDefault("PAN", "0"));
			int tilt = Integer.parseInt(ptz.getOrDefault("TILT", "0"));
			int step = Integer.parseInt(req.get("STEPSIZE", "10"));
			if ("PTZ_POSITION_SET".equals(req.group)) {
				ptz.put("HOME_PAN", String.valueOf(pan));
				ptz.put("HOME_TILT", String.valueOf(tilt));
			} else {
				switch (req.get("ACTION", "")) {
					case "2": tilt += step; break;
					case "3": tilt -= step; break;
					case "4": pan -= step; break;
					case "5": pan += step; break;
					case "1":
					case "6":
						pan = Integer.parseInt(ptz.getOrDefault("HOME_PAN", "0"));
						tilt = Integer.parseInt(ptz.getOrDefault("HOME_TILT", "0"));
						break;
					default:
						break;
				}
				ptz.put("PAN", String.valueOf(pan));
				ptz.put("TILT", String.valueOf(tilt));
			}
		}
		link.send(link.reply(req, "PTZ_CONTROL_ACK").add("INDEX", req.get("INDEX", "0"))
				.add("STATUS", node != null ? "0" : "404"));
	}

	/** IPD_SYSTEM_ACT REBOOT: the device goes off line and comes back (CONNECT_STATUS pushes). */
	private void reboot(CloudServer.Link link, Frame req) {
		String uid = req.has("AGENT_UID") && !req.get("AGENT_UID").isEmpty() ? req.get("AGENT_UID") : req.get("SENSOR_UID");
		Home.Node node = home.node(uid);
		if (node == null) {
			return;
		}
		String kind = node instanceof Home.Camera ? Home.KIND_CAMERA : node instanceof Home.Sensor ? Home.KIND_SENSOR : Home.KIND_OPU;
		Home.Gateway g = home.gatewayOf(uid);
		node.online = false;
		server.pushToHome(g, connectStatus(node, kind));
		node.online = true;
		server.pushToHome(g, connectStatus(node, kind));
	}

	static Frame connectStatus(Home.Node node, String kind) {
		return new Frame(CloudServer.PUSH_TO_ONE, "CONNECT_STATUS").add("DUID", node.uid).add("TYPE", kind)
				.add("STATUS", node.online ? "1" : "0");
	}

	/** The devices whose firmware can be upgraded: every camera whose FIRMWARE setting is not the latest. */
	private void upgradableList(CloudServer.Link link, Frame req) {
		Frame r = link.reply(req, "UPGRADABLE_IPD_ACK");
		List<String[]> items = new ArrayList<>();
		for (Home.Gateway g : home.gatewaysOf(link.account)) {
			for (Home.Camera c : g.cameras) {
				if (!"latest".equals(c.setting("FIRMWARE", "VERSION", "old"))) {
					items.add(new String[] {g.name, String.valueOf(c.uid), c.name});
				}
			}
		}
		r.add("NUM", items.size()).add("STATUS", "0").add("TYPE", req.get("TYPE", "0"));
		for (String[] i : items) {
			r.add("OPU_NAME", i[0]).add("UID", i[1]).add("DEVICE_NAME", i[2]);
		}
		link.send(r);
	}

	/**
	 * REQUEST_UPGRADE_IPD_LIST TYPE 1 (now): every listed camera on line is upgraded; the report follows as a push,
	 * naming the devices left behind. TYPE 0 (later) and 2 (no more reminders) are only acknowledged.
	 */
	private void requestUpgrade(CloudServer.Link link, Frame req) {
		link.send(link.reply(req, "REQUEST_UPGRADE_IPD_LIST_ACK").add("STATUS", "0"));
		if (!"1".equals(req.get("TYPE", "1"))) {
			return;
		}
		Frame report = new Frame(CloudServer.PUSH_TO_ONE, "IPD_UPGRADE_REPORT");
		int ok = 0, offline = 0;
		List<String[]> names = new ArrayList<>();
		for (Home.Gateway g : home.gatewaysOf(link.account)) {
			for (Home.Camera c : g.cameras) {
				if (!"latest".equals(c.setting("FIRMWARE", "VERSION", "old"))) {
					if (c.online) {
						c.settings("FIRMWARE").put("VERSION", "latest");
						ok++;
					} else {
						offline++;
						names.add(new String[] {g.name, c.name});
					}
				}
			}
		}
		report.add("SUCCESS", ok).add("FAILURE", 0).add("OFFLINE", offline);
		for (String[] n : names) {
			report.add("OPU_NAME", n[0]).add("DEVICE_NAME", n[1]);
		}
		link.push(report);
	}
}
