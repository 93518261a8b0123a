/*
 * Stand-in of the app's cloud server for tests and the start command: arming and events, the
 * requests of the app's ApiClient and EventManager, answered from the Home. An arm request changes
 * the gateway's arm state, is acknowledged and the new state is pushed (ARM_ON / ARM_OFF) to every
 * session of the home; a triggered sensor makes an event that is pushed as EVENT_NOTICE.
 */
package com.ralvovo.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class EventReplies {

	/** The size of one VIEW_SNAPSHOT_ACK image chunk. */
	static final int SNAPSHOT_CHUNK = 8 * 1024;

	private final CloudServer server;
	private final Home home;

	EventReplies(CloudServer server) {
		this.server = server;
		this.home = server.getHome();
	}

	void register() {
		server.on("SET_ARM_ON", this::armOn);
		server.on("SET_ARM_OFF", this::armOff);
		server.on("GET_OPU_EVENT_LIST", this::eventList);
		server.on("DEL_EVENT", this::deleteEvents);
		server.on("EVENT_DISMISS", this::dismiss);
		server.on("GET_SNAPSHOT_LIST", this::snapshotList);
		server.on("VIEW_SNAPSHOT", this::viewSnapshot);
		server.on("EXPORT_EVENT_LOG", this::exportLog);
		server.on("GET_SLEEP_PROFILE", this::sleepProfile);
		server.on("SAVE_SLEEP_PROFILE", this::saveSleepProfile);
		server.on("SET_INACTIVE_PERIOD", this::inactivePeriod);
		server.on("SIREN_CONTROL", this::siren);
		server.on("SET_PUSH_NOTIFICATION", this::pushNotification);
		server.on("SET_PUSH_AUDIO", this::pushAudio);
		server.on("GET_OPU_SCHEDULES", this::armSchedules);
		server.on("OPU_SCHEDULES", this::saveArmSchedules);
	}

	// ---- arming ----

	/**
	 * SET_ARM_ON (OPU_UID, MODE 1 away / 2 stay, PASSWORD): an open door or window refuses an away
	 * arm (STATUS "...///:412///:name"); a gateway with a passcode refuses a wrong one (6402).
	 */
	private void armOn(CloudServer.Link link, Frame req) {
		Home.Gateway g = home.gateway(req.get("OPU_UID"));
		if (g == null) {
			return;
		}
		String mode = req.get("MODE", Home.AWAY);
		Frame ack = link.reply(req, "SET_ARM_ON_ACK").add("OPU_UID", g.uid);
		String refusal = passcodeRefusal(g, req);
		if (refusal == null && Home.AWAY.equals(mode)) {
			for (Home.Sensor s : g.sensors) {
				if ("Magnetic Sensor".equalsIgnoreCase(s.typeName) && "1".equals(s.value)) {
					refusal = "open///:412///:" + s.name;
					break;
				}
			}
		}
		if (refusal != null) {
			link.send(ack.add("STATUS", refusal).add("MODE", g.arm).add("BY", link.account.fullName().trim()));
			return;
		}
		link.send(ack.add("STATUS", "ok///:200").add("MODE", mode).add("BY", link.account.fullName().trim()));
		setArm(g, mode, link.account.fullName().trim());
	}

	/** SET_ARM_OFF (OPU_UID, PASSWORD): disarmed, acknowledged and pushed as ARM_OFF. */
	private void armOff(CloudServer.Link link, Frame req) {
		Home.Gateway g = home.gateway(req.get("OPU_UID"));
		if (g == null) {
			return;
		}
		Frame ack = link.reply(req, "SET_ARM_OFF_ACK").add("OPU_UID", g.uid);
		String refusal = passcodeRefusal(g, req);
		if (refusal != null) {
			link.send(ack.add("STATUS", refusal).add("MODE", g.arm));
			return;
		}
		link.send(ack.add("STATUS", "ok///:200").add("MODE", Home.DISARMED));
		setArm(g, Home.DISARMED, link.account.fullName().trim());
	}

	/**
	 * The gateway's arm state changes: noted under the names the app's history reads (ARM_ON, ARMSTAY_ON
	 * or ARM_OFF, _BY with an actor), pushed to the home as ARM_ON (MODE 1/2) or ARM_OFF, and the rules
	 * triggered by arming or disarming (ARM, ARM_STAY, DISARM) run.
	 */
	void setArm(Home.Gateway g, String mode, String by) {
		g.arm = mode;
		String what = Home.DISARMED.equals(mode) ? "DISARM" : Home.STAY.equals(mode) ? "ARM_STAY" : "ARM";
		notice(g, (Home.DISARMED.equals(mode) ? "ARM_OFF" : Home.STAY.equals(mode) ? "ARMSTAY_ON" : "ARM_ON") + (by == null || by.isEmpty() ? "" : "_BY"), g.name, by);
		server.pushToHome(g, new Frame(CloudServer.PUSH_TO_ONE, Home.DISARMED.equals(mode) ? "ARM_OFF" : "ARM_ON")
				.add("OUID", g.uid).add("MODE", mode).add("OPU_NAME", g.name).add("BY", by));
		server.automation().runRules(String.valueOf(g.uid), what);
	}

	private static String passcodeRefusal(Home.Gateway g, Frame req) {
		String passcode = g.setting("ARM", "PASSCODE", null);
		if (passcode != null && !passcode.equals(req.get("PASSWORD"))) {
			return "wrong passcode///:6402";
		}
		return null;
	}

	void notice(Home.Gateway g, String valueName, String sensorName, String by) {
		Home.Notice n = new Home.Notice();
		n.id = home.nextId();
		n.opuUid = g.uid;
		n.time = System.currentTimeMillis();
		n.valueName = valueName;
		n.sensorName = sensorName;
		n.by = by;
		home.notices.add(n);
	}

	/**
	 * A sensor of the home is triggered (tests and the start command call it): its value changes,
	 * an event is stored, and the home gets DEVICE_STATUS and EVENT_NOTICE pushes.
	 */
	Home.Event trigger(Home.Sensor s, String valueName, String value) {
		Home.Gateway g = home.gatewayOf(String.valueOf(s.uid));
		s.value = value;
		s.lastTrigger = System.currentTimeMillis();
		Home.Event e = home.addEvent(g, s, valueName, s.lastTrigger);
		server.pushToHome(g, new Frame(CloudServer.PUSH_TO_ONE, "DEVICE_STATUS").add("TYPE", Home.KIND_SENSOR)
				.add("DEVICE_UID", s.uid).add("VALUE", value));
		server.pushToHome(g, eventNotice(g, s, e));
		notice(g, valueName, s.name, "");
		home.notices.get(home.notices.size() - 1).eventId = String.valueOf(e.id);
		String v = valueName.toUpperCase();
		// the gateway's own value names: DOORSTATE 1 an opening, 0 a closing; PIRSTATE motion
		if (v.contains("OPEN") || "DOORSTATE".equals(v) && !"0".equals(value)) {
			server.automation().runRules(String.valueOf(s.uid), "OPEN", "CONTACT_OPENED", "EVENT");
		} else if (v.contains("CLOSE") || "DOORSTATE".equals(v)) {
			server.automation().runRules(String.valueOf(s.uid), "CONTACT_CLOSED", "EVENT");
		} else if (v.contains("MOTION") || "PIRSTATE".equals(v)) {
			server.automation().runRules(String.valueOf(s.uid), "MOTION", "EVENT");
		} else {
			server.automation().runRules(String.valueOf(s.uid), v, "EVENT");
		}
		if (!Home.DISARMED.equals(g.arm)) {
			// an alarm: the home gets the gateway's hotlines (its emergency contacts) to call
			Frame hotlines = new Frame(CloudServer.PUSH_TO_ONE, "HOTLINE_LIST").add("OWNER", g.name)
					.add("OPU_UID", g.uid);
			for (Home.Contact c : home.contacts) {
				if (c.opuUid == g.uid) {
					hotlines.add("CONTACT_ID", c.id).add("CONTACT_FIRST_NAME", c.firstName).add("CONTACT_LAST_NAME", c.lastName)
							.add("PHONE_NUM", c.phone).add("WITH_COUNTRY_CODE", c.withCountryCode);
				}
			}
			server.pushToHome(g, hotlines);
		}
		return e;
	}

	static Frame eventNotice(Home.Gateway g, Home.Sensor s, Home.Event e) {
		return new Frame(CloudServer.PUSH_TO_ONE, "EVENT_NOTICE").add("MESSAGEID", e.id).add("OPU_UID", g.uid)
				.add("OPU_NAME", g.name).add("ADSN", s.sensorId).add("EVENT_ID", e.id)
				.add("STANDARD_EVENT_TIME", e.time).add("VALUENAME", e.valueName).add("SENSOR_NAME", s.name)
				.add("REPEAT", "1");
	}

	// ---- events ----

	/**
	 * GET_OPU_EVENT_LIST (OPU_UID, COUNT, SECTION page from 1, DEVICE_UID "-1" or uids, SENSOR_UID
	 * uids, STANDARD_STARTS/ENDS): the page of the matching events, newest first.
	 */
	private void eventList(CloudServer.Link link, Frame req) {
		Home.Gateway g = home.gateway(req.get("OPU_UID"));
		if (g == null) {
			return;
		}
		Set<Long> devices = new HashSet<>();
		for (String uid : req.getAll("DEVICE_UID")) {
			if (!"-1".equals(uid)) {
				devices.add(Home.parse(uid));
			}
		}
		for (String uid : req.getAll("SENSOR_UID")) {
			devices.add(Home.parse(uid));
		}
		long from = req.has("STANDARD_STARTS") ? Home.parse(req.get("STANDARD_STARTS")) : Long.MIN_VALUE;
		long to = req.has("STANDARD_ENDS") ? Home.parse(req.get("STANDARD_ENDS")) : Long.MAX_VALUE;
		List<Home.Event> matching = new ArrayList<>();
		for (Home.Event e : home.events) {
			if (e.opuUid == g.uid && (devices.isEmpty() || devices.contains(e.deviceUid)) && e.time >= from && e.time <= to) {
				matching.add(e);
			}
		}
		matching.sort(Comparator.comparingLong((Home.Event e) -> e.time).reversed());
		int count = Math.max(1, (int) Home.parse(req.get("COUNT", "30")));
		int page = Math.max(1, (int) Home.parse(req.get("SECTION", "1")));
		Frame r = link.reply(req, "OPU_EVENT_LIST").add("OPU_UID", g.uid).add("OPU_NAME", g.name)
				.add("TOTAL", matching.size()).add("SECTION", page + "," + (page + 1)); // this page, the next
		if (req.has("STANDARD_STARTS") && req.has("STANDARD_ENDS")) {
			r.add("STANDARD_STARTS", req.get("STANDARD_STARTS")).add("STANDARD_ENDS", req.get("STANDARD_ENDS"));
		}
		for (int i = (page - 1) * count; i < Math.min(matching.size(), page * count); i++) {
			Home.Event e = matching.get(i);
			Home.Sensor s = home.sensor(String.valueOf(e.deviceUid));
			r.add("EVENT_ID", e.id).add("STANDARD_EVENT_TIME", e.time).add("VALUENAME", e.valueName)
					.add("SENSOR_NAME", e.sensorName).add("DISMISSED_STATUS", e.dismissed ? "1" : "0")
					.add("VSP_STATUS", e.vspStatus).add("SENSOR_ID", s != null ? s.sensorId : "");
		}
		link.send(r);
	}

	/** DEL_EVENT (OPU_UID, DEL_ALL, EVENT_ID...): the events go; DEL_EVENT_ACK names them and who. */
	private void deleteEvents(CloudServer.Link link, Frame req) {
		long opu = Home.parse(req.get("OPU_UID"));
		boolean all = "1".equals(req.get("DEL_ALL"));
		Set<String> ids = new HashSet<>(req.getAll("EVENT_ID"));
		List<Home.Event> gone = new ArrayList<>();
		for (Home.Event e : home.events) {
			if (e.opuUid == opu && (all || ids.contains(String.valueOf(e.id)))) {
				gone.add(e);
			}
		}
		home.events.removeAll(gone);
		int left = 0;
		for (Home.Event e : home.events) {
			if (e.opuUid == opu) {
				left++;
			}
		}
		Frame r = link.reply(req, "DEL_EVENT_ACK").add("OPU_UID", opu).add("DEL_ALL", all ? "1" : "0")
				.add("FIRST_NAME", link.account.firstName).add("LAST_NAME", link.account.lastName).add("TOTAL", left);
		for (Home.Event e : gone) {
			r.add("EVENT_ID", e.id);
		}
		link.send(r);
	}

	/** EVENT_DISMISS (OPU_UID, EVENT_ID): the event is marked read; the home is told. */
	private void dismiss(CloudServer.Link link, Frame req) {
		Home.Event e = home.event(req.get("EVENT_ID"));
		if (e == null) {
			return;
		}
		e.dismissed = true;
		server.pushToHome(home.gateway(e.opuUid), new Frame(CloudServer.PUSH_TO_ONE, "EVENT_DISMISS")
				.add("OPU_UID", e.opuUid).add("EVENT_ID", e.id).add("DISMISSED_STATUS", "1"));
	}

	/** GET_SNAPSHOT_LIST (EVENT_ID, DUID...): per camera its name, whether it has snapshots, how many. */
	private void snapshotList(CloudServer.Link link, Frame req) {
		Home.Event e = home.event(req.get("EVENT_ID"));
		Frame r = link.reply(req, "SNAPSHOT_LIST").add("EVENT_ID", req.get("EVENT_ID"));
		if (e != null) {
			List<String> asked = req.getAll("DUID");
			Home.Gateway g = home.gateway(e.opuUid);
			for (Home.Camera c : g.cameras) {
				if (!asked.isEmpty() && !asked.contains(String.valueOf(c.uid))) {
					continue;
				}
				List<byte[]> shots = e.snapshots.get(c.uid);
				int n = shots == null ? 0 : shots.size();
				r.add("DUID", c.uid).add("NAME", c.name).add("SNAPSHOT_STATUS", n > 0 ? "1" : "0")
						.add("RECORDING_STATUS", "0").add("TOTAL", n);
			}
		}
		link.send(r);
	}

	/**
	 * VIEW_SNAPSHOT (EVENT_ID, DUID, INDEX from 1, COUNT): each image in VIEW_SNAPSHOT_ACK chunks,
	 * its bytes right after DATA_LEN; END_MARK "1" on an image's last chunk.
	 */
	private void viewSnapshot(CloudServer.Link link, Frame req) {
		Home.Event e = home.event(req.get("EVENT_ID"));
		long camera = Home.parse(req.get("DUID"));
		List<byte[]> shots = e == null ? null : e.snapshots.get(camera);
		if (shots == null || shots.isEmpty()) {
			Frame r = link.reply(req, "VIEW_SNAPSHOT_ACK").add("EVENT_ID", req.get("EVENT_ID")).add("DUID", camera)
					.add("TOTAL", 0).add("END_MARK", "1").add("DATA_LEN", 0);
			r.raw = new byte[0];
			r.rawAfterKey = "DATA_LEN";
			link.send(r);
			return;
		}
		Home.Gateway g = home.gateway(e.opuUid);
		int index = Math.max(1, (int) Home.parse(req.get("INDEX", "1")));
		int count = Math.max(1, (int) Home.parse(req.get("COUNT", "1")));
		for (int i = index; i < index + count && i <= shots.size(); i++) {
			byte[] jpeg = shots.get(i - 1);
			int chunks = Math.max(1, (jpeg.length + SNAPSHOT_CHUNK - 1) / SNAPSHOT_CHUNK);
			for (int c = 0; c < chunks; c++) {
				byte[] part = java.util.Arrays.copyOfRange(jpeg, c * SNAPSHOT_CHUNK, Math.min(jpeg.length, (c + 1) * SNAPSHOT_CHUNK));
				Frame r = link.reply(req, "VIEW_SNAPSHOT_ACK").add("EVENT_ID", e.id).add("DUID", camera)
						.add("OUID", g.uid).add("OPU_NAME", g.name).add("VALUENAME", e.valueName)
						.add("STANDARD_DATETIME", e.time).add("TOTAL", shots.size()).add("SECTION", i)
						.add("END_MARK", c == chunks - 1 ? "1" : "0").add("DATA_LEN", part.length);
				r.raw = part;
				r.rawAfterKey = "DATA_LEN";
				link.send(r);
			}
		}
	}

	/** EXPORT_EVENT_LOG (OPU_UID): every event, oldest first, in parts; END "1" on the last. */
	private void exportLog(CloudServer.Link link, Frame req) {
		Home.Gateway g = home.gateway(req.get("OPU_UID"));
		List<Home.Event> list = new ArrayList<>();
		for (Home.Event e : home.events) {
			if (g != null && e.opuUid == g.uid) {
				list.add(e);
			}
		}
		list.sort(Comparator.comparingLong(e -> e.time));
		int perPart = 100;
		int parts = Math.max(1, (list.size() + perPart - 1) / perPart);
		for (int p = 0; p < parts; p++) {
			Frame r = link.reply(req, "EXPORT_EVENT_LOG_ACK").add("OPU_UID", req.get("OPU_UID"));
			for (int i = p * perPart; i < Math.min(list.size(), (p + 1) * perPart); i++) {
				Home.Event e = list.get(i);
				r.add("STANDARD_EVENT_TIME", e.time).add("SENSOR_NAME", e.sensorName).add("VALUENAME", e.valueName)
						.add("EVENT_ID", e.id);
			}
			link.send(r.add("END", p == parts - 1 ? "1" : "0"));
		}
	}

	// ---- sleep profiles, inactivity, siren ----

	/** SLEEP_PROFILE: per sensor STATUS, ADSN, STATUS_CODE, ENABLE_CODE, then its UID. */
	private void sleepProfile(CloudServer.Link link, Frame req) {
		Home.Gateway g = home.gateway(req.get("OPU_UID"));
		if (g == null) {
			return;
		}
		link.send(sleepProfileFrame(link.reply(req, "SLEEP_PROFILE"), g));
	}

	private Frame sleepProfileFrame(Frame r, Home.Gateway g) {
		r.add("OPU_UID", g.uid);
		for (Home.Sensor s : g.sensors) {
			Map<String, String> p = s.settings("SLEEP_PROFILE");
			r.add("STATUS", p.getOrDefault("STATUS", "1")).add("ADSN", p.getOrDefault("ADSN", s.sensorId))
					.add("STATUS_CODE", p.getOrDefault("STATUS_CODE", s.functionCode))
					.add("ENABLE_CODE", p.getOrDefault("ENABLE_CODE", s.functionCode)).add("UID", s.uid);
		}
		return r;
	}

	/** SAVE_SLEEP_PROFILE (OPU_UID, then STATUS/ADSN/STATUS_CODE before each UID): stored and sent back. */
	private void saveSleepProfile(CloudServer.Link link, Frame req) {
		Home.Gateway g = home.gateway(req.get("OPU_UID"));
		if (g == null) {
			return;
		}
		String status = null, adsn = null, code = null;
		for (String[] p : req.pairs) {
			switch (p[0]) {
				case "STATUS":
					status = p[1];
					break;
				case "ADSN":
					adsn = p[1];
					break;
				case "STATUS_CODE":
					code = p[1];
					break;
				case "UID":
					Home.Sensor s = home.sensor(p[1]);
					if (s != null) {
						Map<String, String> profile = s.settings("SLEEP_PROFILE");
						profile.put("STATUS", status);
						profile.put("ADSN", adsn);
						profile.put("STATUS_CODE", code);
					}
					break;
				default:
					break;
			}
		}
		server.pushToHome(g, sleepProfileFrame(new Frame(CloudServer.PUSH_TO_ONE, "SLEEP_PROFILE"), g));
	}

	/** SET_INACTIVE_PERIOD (OPU_UID, SENSOR_UID, PERIOD). */
	private void inactivePeriod(CloudServer.Link link, Frame req) {
		Home.Sensor s = home.sensor(req.get("SENSOR_UID"));
		if (s != null) {
			s.settings("INACTIVE_PERIOD").put("PERIOD", req.get("PERIOD"));
		}
		link.send(link.reply(req, "GET_INACTIVE_PERIOD_ACK").add("OPU_UID", req.get("OPU_UID"))
				.add("SENSOR_UID", req.get("SENSOR_UID")).add("PERIOD", req.get("PERIOD")));
	}

	/** SIREN_CONTROL (DEVICE_UID a siren or a gateway, VALUE 1 on / 0 off). */
	private void siren(CloudServer.Link link, Frame req) {
		String uid = req.get("DEVICE_UID");
		Home.Gateway g = home.gatewayOf(uid);
		if (g == null) {
			return;
		}
		String value = req.get("VALUE", "0");
		for (Home.Sensor s : g.sensors) {
			if (s.typeName.toLowerCase().contains("siren") && (g.uid == Home.parse(uid) || s.uid == Home.parse(uid))) {
				s.value = value;
				s.on = "1".equals(value);
				server.pushToHome(g, new Frame(CloudServer.PUSH_TO_ONE, "DEVICE_STATUS").add("TYPE", Home.KIND_SENSOR)
						.add("DEVICE_UID", s.uid).add("VALUE", value));
			}
		}
	}

	/** SET_PUSH_NOTIFICATION (VALUE, TOKEN, APP_ID): echoed with the stored value. */
	private void pushNotification(CloudServer.Link link, Frame req) {
		link.account.pushMode = req.get("VALUE", "0");
		if (req.has("TOKEN")) {
			link.account.pushToken = req.get("TOKEN");
		}
		link.send(link.reply(req, "SET_PUSH_NOTIFICATION").add("VALUE", link.account.pushMode));
	}

	/** SET_PUSH_AUDIO (VALUE, REPEAT): echoed with the stored values. */
	private void pushAudio(CloudServer.Link link, Frame req) {
		link.account.pushAudio = "1".equals(req.get("VALUE"));
		link.account.pushAudioRepeat = (int) Math.max(1, Home.parse(req.get("REPEAT", "1")));
		link.send(link.reply(req, "SET_PUSH_AUDIO").add("VALUE", link.account.pushAudio ? "1" : "0")
				.add("REPEAT", link.account.pushAudioRepeat));
	}

	// ---- arm schedules ----

	/** GET_OPU_SCHEDULES (OPU_UID): OPU_SCHEDULES with the schedule's STATUS and REPEAT_PATTERN, then a TIME and MODE per time. */
	private void armSchedules(CloudServer.Link link, Frame req) {
		link.send(armScheduleFrame(link.reply(req, "OPU_SCHEDULES"), Home.parse(req.get("OPU_UID"))));
	}

	private Frame armScheduleFrame(Frame r, long opu) {
		r.add("OPU_UID", opu);
		boolean first = true;
		for (Home.Schedule s : home.armSchedules) {
			if (s.opuUid == opu) {
				if (first) {
					r.add("STATUS", s.status).add("REPEAT_PATTERN", s.repeatPattern);
					first = false;
				}
				if (!s.time.isEmpty()) {
					r.add("TIME", s.time).add("MODE", s.ctrlValue);
				}
			}
		}
		return r;
	}

	/** OPU_SCHEDULES (OPU_UID, STATUS, REPEAT_PATTERN, then TIME and MODE pairs): the gateway's schedule is replaced. */
	private void saveArmSchedules(CloudServer.Link link, Frame req) {
		long opu = Home.parse(req.get("OPU_UID"));
		home.armSchedules.removeIf(s -> s.opuUid == opu);
		List<String> times = req.getAll("TIME");
		List<String> modes = req.getAll("MODE");
		for (int i = 0; i < Math.max(1, times.size()); i++) {
			Home.Schedule s = new Home.Schedule();
			s.opuUid = opu;
			s.status = req.get("STATUS", "1");
			s.repeatPattern = req.get("REPEAT_PATTERN", s.repeatPattern);
			s.time = i < times.size() ? times.get(i) : "";
			s.ctrlType = "ARM";
			s.ctrlValue = i < modes.size() ? modes.get(i) : Home.DISARMED;
			home.armSchedules.add(s);
		}
		server.pushToHome(home.gateway(opu), armScheduleFrame(new Frame(CloudServer.PUSH_TO_ONE, "OPU_SCHEDULES"), opu));
	}
}
