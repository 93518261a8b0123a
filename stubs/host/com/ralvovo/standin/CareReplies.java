/*
 * Stand-in of the app's cloud server for tests and the start command: the remaining request
 * groups, answered from the Home. Health device (ComgoDataManager, ReportTask: measurements,
 * history, the analysis of an uploaded measurement), pill-taken status, the locator and its
 * geofences (SensorCommandSender), video meetings and their member list (MediaConfCommandSender,
 * MemberListManager), lock codes and logs, device update logs, recording file indexes, and
 * device activation (ActivationManager, the CDA flow) from the devices waiting in Home.
 */
package com.ralvovo.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class CareReplies {

	private final CloudServer server;
	private final Home home;

	CareReplies(CloudServer server) {
		this.server = server;
		this.home = server.getHome();
	}

	void register() {
		server.on("SAVE_COMGO_STEP1_DATA", this::saveMeasurement);
		server.on("REPORT_COMGO_DATA", this::reportRaw);
		server.on("GET_COMGO_HISTORY", this::history);
		server.on("GET_COMGO_HISTORY_DETAIL", this::historyDetail);
		server.on("GET_PILLTAKEN_STATUS", this::pillTaken);

		server.on("LRG_GET_LOCATION", this::location);
		server.on("GET_SENSOR_LOCATION", this::sensorLocation);
		server.on("LRG_GET_INTERVAL", this::interval);
		server.on("GET_GPS_INTERVAL", this::interval);
		server.on("LRG_SET_INTERVAL", this::setInterval);
		server.on("GET_GEOFENCE", this::geofences);
		server.on("GEOFENCE", this::saveGeofence);
		server.on("REMOVE_GEOFENCE", this::removeGeofence);
		server.on("GPS_CALIBRATION", (l, r) -> calibration(r, "1"));
		server.on("CANCEL_GPS_CALIBRATION", (l, r) -> calibration(r, "0"));

		server.on("START_MEDIA_CONF", this::startConference);
		server.on("JOIN_MEDIA_CONF", this::joinConference);
		server.on("EXIT_MEDIA_CONF", this::exitConference);
		server.on("GET_MLIST", this::memberList);

		server.on("GET_LOCK_CODE_LIST", this::lockCodes);
		server.on("GET_LOCK_CODE", this::lockCode);
		server.on("SAVE_LOCK_CODE", this::saveLockCode);
		server.on("DEL_LOCK_CODES", this::deleteLockCodes);
		server.on("GET_LOCK_LOG", this::lockLog);
		server.on("GET_UPDATE_LOG", this::updateLog);
		server.on("GET_FILE_INDEX", this::fileIndex);
		server.on("GET_BED_SENSOR_DATA", this::bedSensorData);
		server.on("SWITCH_CAMERA", (l, r) -> toggle(r, "LENS"));
		server.on("TOGGLE_FLASH_LIGHT", (l, r) -> toggle(r, "FLASH"));

		server.on("ACTIVATE_DEVICE", this::activateDevice);
		server.on("REQUEST_ACTIVATION", this::requestActivation);
		server.on("GET_PACKAGE_INFO", this::packageInfo);
		server.on("GET_ZWAVE_PRODUCTS", this::zwaveProducts);
		server.on("INCLUDE_ZWAVE", this::includeZwave);
		server.on("EXCLUDE_ZWAVE", this::excludeZwave);
		server.on("SET_DSK_KEY", this::setDskKey);
		server.on("REPLACE_OPU", this::replaceOpu);
		server.on("SET_VIRTUAL_OPU_NAME", this::virtualOpuName);
	}

	private Frame push(String group) {
		return new Frame(CloudServer.PUSH_TO_ONE, group);
	}

	// ---- health device ----

	private Home.HealthRecord record(String measureId) {
		for (Home.HealthRecord r : home.health) {
			if (r.measureId.equals(measureId)) {
				return r;
			}
		}
		return null;
	}

	/** SAVE_COMGO_STEP1_DATA (SENSOR_UID, HR, SYS, DIA, SPO2): a new measurement; the ACK names its MEASURE_ID. */
	private void saveMeasurement(CloudServer.Link link, Frame req) {
		Home.HealthRecord r = new Home.HealthRecord();
		r.measureId = String.valueOf(home.nextId());
		r.sensorUid = Home.parse(req.get("SENSOR_UID"));
		r.time = System.currentTimeMillis();
		r.hr = (int) Home.parse(req.get("HR", "0"));
		r.sys = (int) Home.parse(req.get("SYS", "0"));
		r.dia = (int) Home.parse(req.get("DIA", "0"));
		r.spo2 = (int) Home.parse(req.get("SPO2", "0"));
		home.health.add(r);
		link.send(link.reply(req, "SAVE_COMGO_STEP1_DATA_ACK").add("SENSOR_UID", req.get("SENSOR_UID")).add("MEASURE_ID", r.measureId));
	}

	/** REPORT_COMGO_DATA parts (MEASURE_ID, vitals, RAW..., END): on END "1" the analysis comes back. */
	private void reportRaw(CloudServer.Link link, Frame req) {
		Home.HealthRecord r = record(req.get("MEASURE_ID", ""));
		if (r == null) {
			link.send(link.reply(req, "COMGO_ANALYSIS_RESULT").add("MESSAGE", "unknown measurement"));
			return;
		}
		r.raw.addAll(req.getAll("RAW"));
		if ("1".equals(req.get("END"))) {
			Frame a = link.reply(req, "COMGO_ANALYSIS_RESULT").add("MEASURE_ID", r.measureId);
			analysis(a, r);
			link.send(a.add("MESSAGE", ""));
		}
	}

	/** The analysis of a measurement, worked out from its vitals and the amount of raw data. */
	private static Frame analysis(Frame f, Home.HealthRecord r) {
		int score = Math.max(0, Math.min(100, 100 - Math.abs(r.hr - 70) / 2 - Math.abs(r.sys - 120) / 3
				- Math.abs(r.dia - 80) / 3 - Math.max(0, 97 - r.spo2) * 4));
		int arrhythmia = r.raw.size() > 0 && r.hr > 100 ? 1 : 0;
		return f.add("SCORE", score).add("APG_LEVEL", 1 + score / 25).add("APG_EXT", score >= 75 ? "A" : score >= 50 ? "B" : "C")
				.add("MTIRED", r.hr > 90 ? 2 : 1).add("BLOODCONCENTRATION", r.sys > 140 ? 2 : 1)
				.add("BLOODAGE", 20 + (r.sys - 90) / 2).add("HRV_NLF", String.format(Locale.ROOT, "%.1f", 40 + r.hr * 0.1))
				.add("HRV_NHF", String.format(Locale.ROOT, "%.1f", 60 - r.hr * 0.1)).add("ARRHYTHMIA", arrhythmia);
	}

	/** GET_COMGO_HISTORY (SENSOR_UID, START_TIMESTAMP, END_TIMESTAMP, either order): MEASURE_ID, MEASURE_TIMESTAMP, HR, SYS, DIA, SPO2 each. */
	private void history(CloudServer.Link link, Frame req) {
		long sensor = Home.parse(req.get("SENSOR_UID"));
		long start = req.has("START_TIMESTAMP") ? Home.parse(req.get("START_TIMESTAMP")) : 0;
		long end = req.has("END_TIMESTAMP") && Home.parse(req.get("END_TIMESTAMP")) > 0 ? Home.parse(req.get("END_TIMESTAMP")) : Long.MAX_VALUE;
		// The history screens ask from the newest time back (START after END): the range between the two.
		long from = Math.min(start, end), to = Math.max(start, end);
		Frame f = link.reply(req, "COMGO_HISTORY").add("SENSOR_UID", sensor);
		List<Home.HealthRecord> list = new ArrayList<>(home.health);
		list.sort(Comparator.comparingLong((Home.HealthRecord r) -> r.time).reversed());
		for (Home.HealthRecord r : list) {
			if (r.sensorUid == sensor && r.time >= from && r.time <= to) {
				f.add("MEASURE_ID", r.measureId).add("MEASURE_TIMESTAMP", r.time).add("HR", r.hr).add("SYS", r.sys)
						.add("DIA", r.dia).add("SPO2", r.spo2);
			}
		}
		link.send(f);
	}

	/** GET_COMGO_HISTORY_DETAIL (SENSOR_UID, MEASURE_ID): the vitals, the analysis and the raw data (ECG) in parts. */
	private void historyDetail(CloudServer.Link link, Frame req) {
		Home.HealthRecord r = record(req.get("MEASURE_ID", ""));
		if (r == null) {
			link.send(link.reply(req, "COMGO_HISTORY_DETAIL").add("MEASURE_ID", req.get("MEASURE_ID")).add("END", "1"));
			return;
		}
		String ecg = String.join("", r.raw);
		int parts = Math.max(1, (ecg.length() + 9_999) / 10_000);
		for (int p = 0; p < parts; p++) {
			Frame f = link.reply(req, "COMGO_HISTORY_DETAIL").add("SENSOR_UID", r.sensorUid).add("MEASURE_ID", r.measureId)
					.add("MEASURE_TIMESTAMP", r.time).add("HR", r.hr).add("SYS", r.sys).add("DIA", r.dia).add("SPO2", r.spo2);
			analysis(f, r);
			String part = ecg.substring(Math.min(ecg.length(), p * 10_000), Math.min(ecg.length(), (p + 1) * 10_000));
			for (int i = 0; i < part.length(); i += 250) {
				f.add("ECG", part.substring(i, Math.min(part.length(), i + 250)));
			}
			link.send(f.add("END", p == parts - 1 ? "1" : "0"));
		}
	}

	/** GET_PILLTAKEN_STATUS (OPU_UID): per pill device its last taken time and status. */
	private void pillTaken(CloudServer.Link link, Frame req) {
		Home.Gateway g = home.gateway(req.get("OPU_UID"));
		Frame f = link.reply(req, "PILLTAKEN_STATUS").add("OPU_UID", req.get("OPU_UID"));
		if (g != null) {
			for (Home.Sensor s : g.sensors) {
				if (s.typeName.toLowerCase().contains("pill")) {
					f.add("SENSOR_UID", s.uid).add("STANDARD_DATETIME", s.setting("PILLTAKEN", "TIME", String.valueOf(s.lastTrigger)))
							.add("STATUS", s.setting("PILLTAKEN", "STATUS", "0"));
				}
			}
		}
		link.send(f);
	}

	// ---- locator ----

	private Frame locationFrame(Frame f, Home.Sensor s, String opuUid) {
		Map<String, String> loc = s.settings("LOCATION");
		f.add("OPU_UID", opuUid).add("SENSOR_UID", s.uid);
		for (String k : new String[] {"LATITUDE", "LONGITUDE", "ALTITUDE", "DISTANCE", "CELLID", "LAC", "MNC", "MCC",
				"SIGNALSTRENGTH", "ACTION", "ALERT", "GSMTIME", "GPSTIME", "V", "SMS_V"}) {
			f.add(k, loc.getOrDefault(k, k.endsWith("TIME") ? String.valueOf(System.currentTimeMillis()) : "0"));
		}
		return f.add("BATTERY", s.battery);
	}

	/** LRG_GET_LOCATION (OPU_UID, SENSOR_UID, DELAY): the locator's last fix, pushed as LRG_LOCATION. */
	private void location(CloudServer.Link link, Frame req) {
		Home.Sensor s = home.sensor(req.get("SENSOR_UID"));
		if (s != null) {
			link.push(locationFrame(push("LRG_LOCATION"), s, req.get("OPU_UID")));
		}
	}

	private void sensorLocation(CloudServer.Link link, Frame req) {
		Home.Sensor s = home.sensor(req.get("SENSOR_UID"));
		Home.Gateway g = home.gatewayOf(req.get("SENSOR_UID"));
		if (s != null) {
			link.send(locationFrame(link.reply(req, "SENSOR_LOCATION"), s, g != null ? String.valueOf(g.uid) : ""));
		}
	}

	private void interval(CloudServer.Link link, Frame req) {
		Home.Sensor s = home.sensor(req.get("SENSOR_UID"));
		// GET_GPS_INTERVAL (a GPS sensor's calibration interval) is answered as GPS_INTERVAL
		link.send(link.reply(req, "GET_GPS_INTERVAL".equals(req.group) ? "GPS_INTERVAL" : "LRG_INTERVAL").add("OPU_UID", req.get("OPU_UID")).add("SENSOR_UID", req.get("SENSOR_UID"))
				.add("INTERVAL", s != null ? s.setting("LOCATION", "INTERVAL", "600") : "0"));
	}

	private void setInterval(CloudServer.Link link, Frame req) {
		Home.Sensor s = home.sensor(req.get("SENSOR_UID"));
		if (s != null) {
			s.settings("LOCATION").put("INTERVAL", req.get("INTERVAL"));
		}
		interval(link, req);
	}

	private void calibration(Frame req, String on) {
		Home.Sensor s = home.sensor(req.get("SENSOR_UID"));
		if (s != null) {
			s.settings("LOCATION").put("CALIBRATING", on);
		}
	}

	private Frame geofence(Frame f, Home.Geofence g) {
		return f.add("OPU_UID", g.opuUid).add("SENSOR_UID", g.sensorUid).add("GEOFENCE_ID", g.id).add("NAME", g.name)
				.add("ADDRESS", g.address).add("LONG", g.lon).add("LAT", g.lat).add("RADIUS", g.radius)
				.add("EVENT_TYPE", g.eventType);
	}

	/** GET_GEOFENCE (OPU_UID, SENSOR_UID): the locator's fences, each from GEOFENCE_ID on. */
	private void geofences(CloudServer.Link link, Frame req) {
		Frame f = link.reply(req, "GEOFENCE");
		for (Home.Geofence g : home.geofences) {
			if (String.valueOf(g.sensorUid).equals(req.get("SENSOR_UID"))) {
				geofence(f, g);
			}
		}
		if (f.pairs.isEmpty()) {
			f.add("OPU_UID", req.get("OPU_UID")).add("SENSOR_UID", req.get("SENSOR_UID"));
		}
		link.send(f);
	}

	/** GEOFENCE (OPU_UID, SENSOR_UID, GEOFENCE_ID "0"/empty for a new one, NAME, ADDRESS, LONG, LAT, RADIUS, EVENT_TYPE). */
	private void saveGeofence(CloudServer.Link link, Frame req) {
		Home.Geofence g = null;
		for (Home.Geofence x : home.geofences) {
			if (String.valueOf(x.id).equals(req.get("GEOFENCE_ID"))) {
				g = x;
			}
		}
		if (g == null) {
			g = new Home.Geofence();
			g.id = home.nextId();
			home.geofences.add(g);
		}
		g.opuUid = Home.parse(req.get("OPU_UID"));
		g.sensorUid = Home.parse(req.get("SENSOR_UID"));
		g.name = req.get("NAME", g.name);
		g.address = req.get("ADDRESS", g.address);
		g.lon = req.get("LONG", g.lon);
		g.lat = req.get("LAT", g.lat);
		g.radius = req.get("RADIUS", g.radius);
		g.eventType = req.get("EVENT_TYPE", g.eventType);
		link.send(geofence(link.reply(req, "GEOFENCE"), g));
	}

	private void removeGeofence(CloudServer.Link link, Frame req) {
		boolean removed = home.geofences.removeIf(x -> String.valueOf(x.id).equals(req.get("GEOFENCE_ID")));
		link.send(link.reply(req, "REMOVE_GEOFENCE_ACK").add("OPU_UID", req.get("OPU_UID"))
				.add("GEOFENCE_ID", req.get("GEOFENCE_ID")).add("STATUS", removed ? "0" : "1"));
	}

	// ---- meetings ----

	private Frame conferenceFrame(Frame f, Home.Conference c) {
		f.add("CONF_ID", c.id).add("SUBJECT", c.subject).add("HOST", c.hostUid);
		for (Long m : c.members) {
			if (m != c.hostUid) {
				f.add("TYPE", "0").add("UID", m).add("IS_JOINED", "1");
			}
		}
		return f;
	}

	private Home.Conference conference(String id) {
		for (Home.Conference c : home.conferences) {
			if (String.valueOf(c.id).equals(id)) {
				return c;
			}
		}
		return null;
	}

	/** START_MEDIA_CONF (SUBJECT, TYPE/UID per invited): a meeting hosted by the caller; the invited are told (CONF_NOTICE). */
	private void startConference(CloudServer.Link link, Frame req) {
		Home.Conference c = host(link.account, req.get("SUBJECT", ""), req.getAll("UID"));
		link.send(link.reply(req, "START_MEDIA_CONF_ACK").add("CONF_ID", c.id).add("STATUS", "0"));
	}

	/**
	 * A meeting hosted by a user; the invited (UID pairs) are told, the host's own sessions are not
	 * (CONF_NOTICE ends its "in progress").
	 */
	Home.Conference host(Home.Account host, String subject, List<String> uids) {
		Home.Conference c = new Home.Conference();
		c.id = home.nextId();
		c.subject = subject;
		c.hostUid = host.uid;
		c.members.add(c.hostUid);
		home.conferences.add(c);
		for (String uid : uids) {
			Home.Account invited = home.account(Home.parse(uid));
			if (invited != null && invited != host) {
				server.pushToAccount(invited, push("CONF_NOTICE").add("CONF_ID", c.id).add("SUBJECT", c.subject).add("HOST", c.hostUid));
			}
		}
		return c;
	}

	private void joinConference(CloudServer.Link link, Frame req) {
		Home.Conference c = conference(req.get("CONF_ID"));
		if (c == null) {
			link.send(link.reply(req, "MEDIA_CONF_INFO").add("CONF_ID", req.get("CONF_ID")).add("STATUS", "404"));
			return;
		}
		if (!c.members.contains(link.account.uid)) {
			c.members.add(link.account.uid);
		}
		tellMembers(c);
	}

	private void exitConference(CloudServer.Link link, Frame req) {
		Home.Conference c = conference(req.get("CONF_ID"));
		if (c == null) {
			return;
		}
		c.members.remove(Long.valueOf(link.account.uid));
		if (c.hostUid == link.account.uid || c.members.isEmpty()) {
			home.conferences.remove(c);
			c.members.add(link.account.uid);
			for (Long m : new ArrayList<>(c.members)) {
				Home.Account a = home.account(m);
				if (a != null) {
					server.pushToAccount(a, push("MEDIA_CONF_LIST"));
				}
			}
			return;
		}
		tellMembers(c);
	}

	private void tellMembers(Home.Conference c) {
		for (Long m : c.members) {
			Home.Account a = home.account(m);
			if (a != null) {
				server.pushToAccount(a, conferenceFrame(push("MEDIA_CONF_INFO"), c));
			}
		}
	}

	/** GET_MLIST: the media relay's address, then each meeting the caller is in (MID first). */
	private void memberList(CloudServer.Link link, Frame req) {
		Frame f = link.reply(req, "GET_MLIST_ACK").add("NT_SERVER_IP", server.getRelay().getHost())
				.add("NT_SERVER_PORT", server.getRelay().getPort());
		for (Home.Conference c : home.conferences) {
			if (c.members.contains(link.account.uid)) {
				Home.Account host = home.account(c.hostUid);
				f.add("MID", c.id).add("SUBJECT", c.subject).add("HOST", c.hostUid)
						.add("DISPLAYNAME", host != null ? host.fullName().trim() : "").add("STARTTIME", c.id)
						.add("STATUS", "1").add("TEMPNAME", "m" + c.id).add("TEMPPWD", Long.toHexString(c.id * 7919));
			}
		}
		link.send(f);
	}

	// ---- locks and logs ----

	/**
	 * GET_LOCK_CODE_LIST (SENSOR_UID, TYPE): per code TYPE, NAME, LOCK_CODE_ID, CODE, SCHEDULE_ID;
	 * then per schedule a user code can keep to SCHEDULE_MENU_ID, SCHEDULE_MENU_NAME.
	 */
	private void lockCodes(CloudServer.Link link, Frame req) {
		Frame f = link.reply(req, "LOCK_CODE_LIST").add("SENSOR_UID", req.get("SENSOR_UID"));
		for (Home.LockCode c : home.lockCodes) {
			if (String.valueOf(c.sensorUid).equals(req.get("SENSOR_UID"))
					&& (!req.has("TYPE") || req.get("TYPE").isEmpty() || c.type.equals(req.get("TYPE")))) {
				f.add("TYPE", c.type).add("NAME", c.name).add("LOCK_CODE_ID", c.id).add("CODE", c.code).add("SCHEDULE_ID", c.scheduleId);
			}
		}
		for (Map.Entry<String, String> s : home.lockSchedules.entrySet()) {
			f.add("SCHEDULE_MENU_ID", s.getKey()).add("SCHEDULE_MENU_NAME", s.getValue());
		}
		link.send(f);
	}

	private Home.LockCode findCode(String sensorUid, String id) {
		for (Home.LockCode c : home.lockCodes) {
			if (String.valueOf(c.sensorUid).equals(sensorUid) && c.id.equals(id)) {
				return c;
			}
		}
		return null;
	}

	private void lockCode(CloudServer.Link link, Frame req) {
		Home.LockCode c = findCode(req.get("SENSOR_UID"), req.get("LOCK_CODE_ID", ""));
		Frame f = link.reply(req, "LOCK_CODE").add("SENSOR_UID", req.get("SENSOR_UID")).add("LOCK_CODE_ID", req.get("LOCK_CODE_ID"));
		if (c != null) {
			f.add("TYPE", c.type).add("CODE", c.code).add("NAME", c.name).add("SCHEDULE_ID", c.scheduleId)
					.add("GUEST_EMAIL", c.guestEmail).add("START_TIME", c.startTime).add("END_TIME", c.endTime);
		}
		link.send(f);
	}

	/** SAVE_LOCK_CODE: a new or changed code; a code another user of the lock has is refused (422). */
	private void saveLockCode(CloudServer.Link link, Frame req) {
		String sensor = req.get("SENSOR_UID");
		String id = req.get("LOCK_CODE_ID", "");
		Frame ack = link.reply(req, "SAVE_LOCK_CODE_ACK").add("SENSOR_UID", sensor);
		for (Home.LockCode c : home.lockCodes) {
			if (String.valueOf(c.sensorUid).equals(sensor) && !c.id.equals(id) && c.code.equals(req.get("CODE"))) {
				link.send(ack.add("LOCK_CODE_ID", id).add("STATUS", "422").add("ERROR", "This code is already in use"));
				return;
			}
		}
		Home.LockCode c = findCode(sensor, id);
		if (c == null) {
			c = new Home.LockCode();
			c.sensorUid = Home.parse(sensor);
			int next = 1;
			for (Home.LockCode x : home.lockCodes) {
				if (x.sensorUid == c.sensorUid) {
					next = Math.max(next, (int) Home.parse(x.id) + 1);
				}
			}
			c.id = String.valueOf(next);
			home.lockCodes.add(c);
		}
		c.type = req.get("TYPE", c.type);
		c.code = req.get("CODE", c.code);
		c.name = req.get("NAME", c.name);
		c.scheduleId = req.get("SCHEDULE_ID", c.scheduleId);
		c.guestEmail = req.get("GUEST_EMAIL", c.guestEmail);
		c.startTime = req.get("START_TIME", c.startTime);
		c.endTime = req.get("END_TIME", c.endTime);
		link.send(ack.add("LOCK_CODE_ID", c.id).add("STATUS", "200"));
	}

	private void deleteLockCodes(CloudServer.Link link, Frame req) {
		String sensor = req.get("SENSOR_UID");
		List<String> ids = req.getAll("LOCK_CODE_ID");
		home.lockCodes.removeIf(c -> String.valueOf(c.sensorUid).equals(sensor) && ids.contains(c.id));
		Frame ack = link.reply(req, "DEL_LOCK_CODES_ACK").add("SENSOR_UID", sensor);
		for (String id : ids) {
			ack.add("LOCK_CODE_ID", id);
		}
		link.send(ack.add("STATUS", "200"));
	}

	/** LOCK_LOG: the lock's locks and unlocks (its events), each LOG_ID, STANDARD_TIME, USER_ID, EVENT_TYPE, USER_CODE. */
	private void lockLog(CloudServer.Link link, Frame req) {
		long sensor = Home.parse(req.get("SENSOR_UID"));
		Frame f = link.reply(req, "LOCK_LOG").add("SENSOR_UID", sensor);
		for (Home.Event e : home.events) {
			if (e.deviceUid == sensor) {
				f.add("LOG_ID", e.id).add("STANDARD_TIME", e.time).add("USER_ID", "0").add("EVENT_TYPE", e.valueName)
						.add("USER_CODE", "");
			}
		}
		link.send(f);
	}

	/**
	 * GET_UPDATE_LOG (SENSOR_UID, STANDARD_TIME, COUNT): the times the device reported before that
	 * time, newest first (the app pages back from now, each page from the oldest time it got).
	 */
	private void updateLog(CloudServer.Link link, Frame req) {
		long sensor = Home.parse(req.get("SENSOR_UID"));
		long before = Home.parse(req.get("STANDARD_TIME", String.valueOf(Long.MAX_VALUE)));
		int count = (int) Math.max(1, Home.parse(req.get("COUNT", "30")));
		List<Long> times = new ArrayList<>();
		for (Home.Event e : home.events) {
			if (e.deviceUid == sensor && e.time < before) {
				times.add(e.time);
			}
		}
		times.sort(java.util.Comparator.reverseOrder());
		Frame f = link.reply(req, "UPDATE_LOG").add("SENSOR_UID", sensor);
		for (Long t : times.subList(0, Math.min(count, times.size()))) {
			f.add("STANDARD_TIME", t);
		}
		link.send(f);
	}

	/**
	 * GET_FILE_INDEX (AGENT_UID, STANDARD_START_TIME, STANDARD_END_TIME): the camera's recordings
	 * in that range, one per event of its gateway (a minute around the event), ENDS closing each.
	 */
	private void fileIndex(CloudServer.Link link, Frame req) {
		Home.Camera c = home.camera(req.get("AGENT_UID"));
		Home.Gateway g = home.gatewayOf(req.get("AGENT_UID"));
		long from = Home.parse(req.get("STANDARD_START_TIME", "0"));
		long to = Home.parse(req.get("STANDARD_END_TIME", String.valueOf(Long.MAX_VALUE)));
		Frame f = link.reply(req, "FILE_INDEX").add("AGENT_UID", req.get("AGENT_UID")).add("STATUS", c != null ? "0" : "404");
		if (c != null && g != null) {
			int index = 0;
			for (Home.Event e : home.events) {
				if (e.opuUid == g.uid && e.time >= from && e.time <= to) {
					f.add("STANDARD_START_TIME", e.time - 10_000).add("STANDARD_END_TIME", e.time + 50_000).add("INDEX", index++)
							.add("DEVICE_UID", e.deviceUid).add("EVENT_FLAG", "1").add("EVENT_ID", e.id)
							.add("VALUENAME", e.valueName).add("ENDS", "1");
				}
			}
		}
		link.send(f);
	}

	/** SWITCH_CAMERA / TOGGLE_FLASH_LIGHT (AGENT_UID): the phone camera's lens or light flips. */
	private void toggle(Frame req, String what) {
		Home.Camera c = home.camera(req.get("AGENT_UID"));
		if (c != null) {
			Map<String, String> agent = c.settings("AGENT");
			agent.put(what, "1".equals(agent.get(what)) ? "0" : "1");
		}
	}

	/**
	 * GET_BED_SENSOR_DATA (OPU_UID, SENSOR_UID, STANDARD_TIME, DURATION hours or COUNT): the
	 * sensor's samples before that time, newest first (the screens page back from now), each
	 * STANDARD_TIME with its heart rate HR, breathing RR, heart-rate variability HRV, stroke
	 * volume SV, signal strength and status.
	 */
	private void bedSensorData(CloudServer.Link link, Frame req) {
		long sensor = Home.parse(req.get("SENSOR_UID"));
		long before = Home.parse(req.get("STANDARD_TIME", String.valueOf(Long.MAX_VALUE)));
		long since = req.has("DURATION") ? before - Home.parse(req.get("DURATION")) * 3_600_000L : Long.MIN_VALUE;
		int count = req.has("COUNT") ? (int) Home.parse(req.get("COUNT")) : Integer.MAX_VALUE;
		List<Home.ActivityRecord> samples = new ArrayList<>();
		for (Home.ActivityRecord a : home.activity) {
			if (a.sensorUid == sensor && a.time < before && a.time >= since) {
				samples.add(a);
			}
		}
		samples.sort((x, y) -> Long.compare(y.time, x.time));
		Frame f = link.reply(req, "BED_SENSOR_DATA").add("OPU_UID", req.get("OPU_UID")).add("SENSOR_UID", sensor);
		for (Home.ActivityRecord a : samples.subList(0, Math.min(count, samples.size()))) {
			f.add("STANDARD_TIME", a.time).add("HR", 55 + a.value).add("RR", 12 + a.value % 6).add("HRV", 40 + 2 * a.value)
					.add("SV", 20 + a.value).add("SIGNAL_STRENGTH", 3).add("STATUS", 0);
		}
		link.send(f);
	}

	// ---- activation ----

	/** ACTIVATE_DEVICE (SN): a device waiting in Home.unactivated; its model, type and uid come back. */
	private void activateDevice(CloudServer.Link link, Frame req) {
		Home.Pending p = home.unactivated.get(req.get("SN", ""));
		Frame f = link.reply(req, "ACTIVATE_DEVICE_ACK");
		if (p == null) {
			link.send(f.add("STATUS", "404").add("DEVICE_MODEL", "UNDEFINED").add("DEVICE_TYPE", "0"));
			return;
		}
		link.activation = p;
		link.send(f.add("STATUS", "200").add("DEVICE_MODEL", p.model).add("DEVICE_TYPE", p.deviceType != null ? p.deviceType : p.kind)
				.add("DEVICE_UID", p.uid));
	}

	/**
	 * REQUEST_ACTIVATION (TYPE, SN or UID, OPU_UID): the device named by SN (or by ACTIVATE_DEVICE
	 * before) joins the account: a gateway of its own, or the gateway OPU_UID names (else the first)
	 * for a camera or sensor. REQUEST_ACTIVATION_ACK CODE 200 (taken), then ACTIVATION_ACK CODE 200
	 * and ADD_DEVICES (the app asks for the list again).
	 */
	private void requestActivation(CloudServer.Link link, Frame req) {
		Home.Pending p = req.has("SN") ? home.unactivated.get(req.get("SN")) : null;
		if (p == null && req.has("UID")) {
			for (Home.Pending x : home.unactivated.values()) {
				if (String.valueOf(x.uid).equals(req.get("UID"))) {
					p = x;
				}
			}
		}
		if (p == null) {
			p = link.activation;
		}
		if (p == null) {
			// a serial no device has (the set-up guide's code 301), or nothing named at all
			link.send(link.reply(req, "REQUEST_ACTIVATION_ACK").add("CODE", req.has("SN") ? "301" : "404").add("REPORT", "no device to activate"));
			return;
		}
		if (!Home.KIND_OPU.equals(p.kind) && home.gateway(req.get("OPU_UID")) != null) {
			p.gatewayUid = Home.parse(req.get("OPU_UID"));
		}
		if (!p.online) {
			// not on the Internet yet: a gateway is to get its Wi-Fi (7434), a Wi-Fi camera or sensor is
			// to be joined on its own AP (6201); it joins this account once on line (deviceOnline)
			p.requestedBy = link.account;
			link.send(link.reply(req, "REQUEST_ACTIVATION_ACK").add("CODE", p.setupCode != null ? p.setupCode : Home.KIND_OPU.equals(p.kind) ? "7434" : "6201").add("REPORT", ""));
			return;
		}
		link.send(link.reply(req, "REQUEST_ACTIVATION_ACK").add("CODE", "200").add("REPORT", ""));
		Home.Gateway target = home.activate(p, link.account);
		link.activation = null;
		if (target == null) {
			link.push(push("ACTIVATION_ACK").add("CODE", "500").add("REPORT", ""));
			return;
		}
		link.push(push("ACTIVATION_ACK").add("CODE", "200").add("OPU_UID", target.uid).add("REPORT", "")
				.add("SERVICE_PLAN_CODE", target.servicePlan));
		server.pushToHome(target, push("ADD_DEVICES").add("OPU_UID", target.uid));
	}

	/** GET_PACKAGE_INFO (OPU_UID): the gateway's model and uid, then its cameras' and sensors'. */
	private void packageInfo(CloudServer.Link link, Frame req) {
		Home.Gateway g = home.gateway(req.get("OPU_UID"));
		Frame f = link.reply(req, "PACKAGE_INFO");
		if (g != null) {
			f.add("OPU_MODEL", g.setting("MODEL", "NAME", "OPU1120")).add("OPU_UID", g.uid);
			for (Home.Camera c : g.cameras) {
				f.add("IPCAM_MODEL", c.setting("MODEL", "NAME", "IPC1200")).add("IPCAM_UID", c.uid);
			}
			for (Home.Sensor s : g.sensors) {
				f.add("SENSOR_MODEL", s.setting("MODEL", "NAME", "CONTACT_433")).add("SENSOR_UID", s.uid);
			}
		}
		link.send(f);
	}

	/** GET_ZWAVE_PRODUCTS (BRAND): the Z-Wave models the gateway can include. */
	private void zwaveProducts(CloudServer.Link link, Frame req) {
		Frame f = link.reply(req, "ZWAVE_PRODUCTS").add("BRAND", req.get("BRAND"));
		for (Home.Pending p : home.zwaveInRange) {
			f.add("PRODUCT_MODEL", p.model);
		}
		link.send(f);
	}

	/**
	 * INCLUDE_ZWAVE (OPU_UID): the first Z-Wave device in range joins the gateway; one that joins by
	 * S2 security (a DSK) waits for SET_DSK_KEY (STATUS 401, the app asks the user for the DSK).
	 */
	private void includeZwave(CloudServer.Link link, Frame req) {
		Home.Gateway g = home.gateway(req.get("OPU_UID"));
		Home.Pending p = home.zwaveInRange.isEmpty() ? null : home.zwaveInRange.get(0);
		if (g == null || p == null) {
			link.send(link.reply(req, "INCLUDE_ZWAVE_ACK").add("OPU_UID", req.get("OPU_UID")).add("STATUS", "408"));
			return;
		}
		if (p.dsk != null) {
			g.settings("ZWAVE").put("AWAITING_DSK", String.valueOf(p.uid));
			link.send(link.reply(req, "INCLUDE_ZWAVE_ACK").add("OPU_UID", g.uid).add("STATUS", "401"));
			return;
		}
		include(link, g, p, req);
	}

	private void include(CloudServer.Link link, Home.Gateway g, Home.Pending p, Frame req) {
		home.zwaveInRange.remove(p);
		p.gatewayUid = g.uid;
		home.activate(p, link.account);
		link.send(link.reply(req, "INCLUDE_ZWAVE_ACK").add("OPU_UID", g.uid).add("STATUS", "200"));
		server.pushToHome(g, push("ADD_DEVICES").add("OPU_UID", g.uid));
	}

	/** SET_DSK_KEY (OPU_UID, KEY): the device waiting for its DSK joins when the key is its own. */
	private void setDskKey(CloudServer.Link link, Frame req) {
		Home.Gateway g = home.gateway(req.get("OPU_UID"));
		if (g == null) {
			return;
		}
		g.settings("ZWAVE").put("DSK", req.get("KEY"));
		String awaiting = g.settings("ZWAVE").remove("AWAITING_DSK");
		for (Home.Pending p : home.zwaveInRange) {
			if (String.valueOf(p.uid).equals(awaiting)) {
				if (p.dsk.equals(req.get("KEY"))) {
					include(link, g, p, req);
				} else {
					link.send(link.reply(req, "INCLUDE_ZWAVE_ACK").add("OPU_UID", g.uid).add("STATUS", "500"));
				}
				return;
			}
		}
	}

	/**
	 * EXCLUDE_ZWAVE (OPU_UID): the gateway's last Z-Wave device leaves it (and is in range again); with none,
	 * a device in range is reset (it belonged to no network of this home).
	 */
	private void excludeZwave(CloudServer.Link link, Frame req) {
		Home.Gateway g = home.gateway(req.get("OPU_UID"));
		Home.Sensor gone = null;
		if (g != null) {
			for (Home.Sensor s : g.sensors) {
				if (s.setting("MODEL", "NAME", "").startsWith("ZWAVE")) {
					gone = s;
				}
			}
		}
		if (gone == null && g != null && !home.zwaveInRange.isEmpty()) {
			link.send(link.reply(req, "EXCLUDE_ZWAVE_ACK").add("STATUS", "200"));
			return;
		}
		if (gone == null) {
			link.send(link.reply(req, "EXCLUDE_ZWAVE_ACK").add("STATUS", "404"));
			return;
		}
		g.sensors.remove(gone);
		Home.Pending p = new Home.Pending(Home.KIND_SENSOR, gone.setting("MODEL", "NAME", ""), gone.uid, gone.name, gone.typeId, gone.typeName);
		home.zwaveInRange.add(p);
		link.send(link.reply(req, "EXCLUDE_ZWAVE_ACK").add("STATUS", "200"));
		server.pushToHome(g, push("ADD_DEVICES").add("OPU_UID", g.uid));
	}

	/**
	 * REPLACE_OPU (OLD_OPU_UID, NEW_OPU_SN: the new gateway's serial, or NEW_OPU_UID): the new gateway
	 * joins the account and takes the old one's cameras and sensors; REPLACE_OPU_ACK CODE 200 with its
	 * DISPLAYNAME, or CODE 302 (no such new gateway) / 404 (no such old one).
	 */
	private void replaceOpu(CloudServer.Link link, Frame req) {
		Home.Gateway old = home.gateway(req.get("OLD_OPU_UID"));
		Home.Pending p = req.has("NEW_OPU_SN") ? home.unactivated.get(req.get("NEW_OPU_SN")) : null;
		Home.Gateway fresh = null;
		if (old != null && p != null && Home.KIND_OPU.equals(p.kind)) {
			fresh = home.activate(p, link.account);
		} else if (old != null && req.has("NEW_OPU_UID")) {
			fresh = home.gateway(req.get("NEW_OPU_UID"));
		}
		if (old == null || fresh == null || old == fresh) {
			link.send(link.reply(req, "REPLACE_OPU_ACK").add("OLD_OPU_UID", req.get("OLD_OPU_UID"))
					.add("CODE", old == null ? "404" : "302").add("STATUS", "404"));
			return;
		}
		fresh.cameras.addAll(old.cameras);
		fresh.sensors.addAll(old.sensors);
		home.gateways.remove(old);
		link.send(link.reply(req, "REPLACE_OPU_ACK").add("OLD_OPU_UID", old.uid).add("OPU_UID", fresh.uid)
				.add("DISPLAYNAME", fresh.name).add("CODE", "200").add("STATUS", "200"));
		server.pushToHome(fresh, push("ADD_DEVICES").add("OPU_UID", fresh.uid));
	}

	/** SET_VIRTUAL_OPU_NAME (TYPE, DEVICE_UID, NAME): a device without a gateway names its own place (now, or once set up). */
	private void virtualOpuName(CloudServer.Link link, Frame req) {
		Home.Gateway g = home.gatewayOf(req.get("DEVICE_UID"));
		if (g == null) {
			// not set up yet: the place it is to get once on line
			for (Home.Pending p : home.unactivated.values()) {
				if (String.valueOf(p.uid).equals(req.get("DEVICE_UID"))) {
					p.virtualName = req.get("NAME");
				}
			}
		}
		if (g != null) {
			g.name = req.get("NAME", g.name);
			server.pushToHome(g, push("RENAME_DEVICE").add("TID", Home.KIND_OPU).add("DUID", g.uid).add("NAME", g.name));
		}
	}
}
