/*
 * Stand-in of the app's cloud server for tests and the start command: the server's whole state,
 * one small account and its home in memory. Plain fields the tests read and change; the server
 * answers every request from them and changes them on the app's requests.
 */
package com.ralvovo.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class Home {

	/** Device kinds as the protocol numbers them (TYPE of CONNECT_STATUS, RENAME_DEVICE...). */
	public static final String KIND_OPU = "1";
	public static final String KIND_CAMERA = "2";
	public static final String KIND_SENSOR = "3";

	/** Arm states of a gateway: the MODE values of ARM_ON/ARM_OFF. */
	public static final String DISARMED = "0";
	public static final String AWAY = "1";
	public static final String STAY = "2";

	public static class Account {
		public long uid;
		public String userName;
		public String password;
		public String countryCode = "1";
		public String phone;
		public String email;
		public String firstName;
		public String lastName;
		public boolean subscribe;
		public boolean emailVerified = true;
		/** Gateway uids this account may see (owner or shared user), and the operator ones. */
		public final List<Long> homes = new CopyOnWriteArrayList<>();
		public final List<Long> operatorOf = new CopyOnWriteArrayList<>();
		public String pushToken;
		/** The push mode of SET_PUSH_NOTIFICATION: "1" all, "2" events only, "0" none. */
		public String pushMode = "1";
		public boolean pushAudio = true;
		public int pushAudioRepeat = 1;
		public boolean sms;
		public String lastToken;
		/** The Dropbox link of the cloud backup (BACKUP_TOKEN TYPE 0): its access token and account. */
		public String backupToken = "", backupAccount = "";

		public String fullName() {
			return (firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName);
		}
	}

	/** What every device kind shares: a uid, a name, whether it is on line, and its settings. */
	public static class Node {
		public long uid;
		public String name;
		public boolean online = true;
		public boolean demo;
		/**
		 * Settings the app reads and writes, by the group name of their reply (DEVICE_CONFIG,
		 * SIREN_DELAY...), each a map of the reply's keys to values.
		 */
		public final Map<String, Map<String, String>> settings = new LinkedHashMap<>();

		public synchronized Map<String, String> settings(String group) {
			return settings.computeIfAbsent(group, k -> new LinkedHashMap<>());
		}

		public String setting(String group, String key, String fallback) {
			String v = settings(group).get(key);
			return v == null ? fallback : v;
		}
	}

	public static class Gateway extends Node {
		public String sn;
		public long ownerUid;
		public String timezone = "UTC";
		public String arm = DISARMED;
		public String typeId = "1";
		public String packageType = "1";
		/** MODE: "1" an ICM panel (icmIcon; it keeps its own stay zones, so no sleep-mode flags), "0" a plain gateway. */
		public String mode = "1";
		public String servicePlan = "US_BASIC";
		public String alertTone = "alarm";
		public String address = "";
		public String keyHex = "00112233445566778899AABBCCDDEEFF";
		public String ivHex = "FFEEDDCCBBAA99887766554433221100";
		public boolean zwave = true;
		public boolean hideSsid;
		public int armDelay = 30;
		public int sirenSeconds = 30;
		public boolean sirenIncludeEmergency = true;
		public int sirenDuration = 180;
		public int saveDays = 30;
		public String defaultMode = AWAY;
		public final List<Camera> cameras = new CopyOnWriteArrayList<>();
		public final List<Sensor> sensors = new CopyOnWriteArrayList<>();
	}

	public static class Camera extends Node {
		public String model = "4352";
		public String sn;
		/** The camera's abilities, by the names the app looks for in FUNCTION. */
		public String function = "audiosend,audioreceive,full-duplex,ptz,lightmode,wdr,pir,sound_detect,impact,ir,"
				+ "home-ap,continuous-recording,local-recording,motion_area,reboot_cam";
		public String enabledFunctions = "1,2,3";
		public String keyHex = "0123456789ABCDEF0123456789ABCDEF";
		public String ivHex = "FEDCBA9876543210FEDCBA9876543210";
		public boolean localRecording = true;
		public int gridOrder;
	}

	public static class Sensor extends Node {
		public String typeId;
		public String typeName;
		/** The sensor's short number on the gateway (SENSOR_ID). */
		public String sensorId;
		public String armState = "1";
		/** Last reported value (VALUE), e.g. "1" open / on, "0" closed / off. */
		public String value = "0";
		/** Power switch state (MODE) of a controllable device. */
		public boolean on;
		public String functionCode = "0";
		public String deviceUid = "";
		public long lastTrigger;
		public int level;
		public int battery = 100;
		/** Serial number (SN), e.g. the Bluetooth name of a health clip; none when null. */
		public String sn;
	}

	public static class Contact {
		public long id;
		public long opuUid;
		public String type = "1";
		public String firstName;
		public String lastName;
		public String withCountryCode = "1";
		public String phone;
		public String contact = "";
		public String description = "";
		public String notifyBy = "1";
	}

	/** A rule: when TRIGGER happens on the trigger device, ACTION is done on the action device. */
	public static class Rule {
		public long id;
		public long opuUid;
		public String status = "1";
		/** A trigger name of the app's rules (CONTACT_OPENED, MOTION, ARM...). */
		public String trigger;
		public String triggerDeviceType;
		public String triggerDeviceUid;
		public String triggerOptions = "";
		/** An action name of the app's rules (TURN_ON_SWITCH, ARM_STAY, SCENE...). */
		public String action;
		public String startAfter = "0";
		public String actionDeviceType;
		public String actionDeviceUid;
		public String index = "";
	}

	public static class Scene {
		public long id;
		public String name;
		/** Each step: DEVICE_TYPE, DEVICE_UID, INDEX, ACTION. */
		public final List<Map<String, String>> steps = new CopyOnWriteArrayList<>();
		public long lastTriggered;
	}

	/** An arm schedule of a gateway (OPU_SCHEDULES), or a device's control schedule. */
	public static class Schedule {
		public long opuUid;
		public long sensorUid;
		public String status = "1";
		public String repeatPattern = "0111110";
		public String time = "0800";
		public String ctrlType = "";
		public String ctrlValue = "";
		public String index = "0";
	}

	public static class Event {
		public long id;
		public long opuUid;
		public long deviceUid;
		public long time;
		public String valueName;
		public String sensorName;
		public boolean dismissed;
		public String vspStatus = "0";
		/** Camera uid to the JPEG snapshots it took for this event. */
		public final Map<Long, List<byte[]>> snapshots = new LinkedHashMap<>();
	}

	/** A line of a gateway's notice log: what happened (VALUENAME) to which device, by whom. */
	public static class Notice {
		public long id;
		public long opuUid;
		public long time;
		public String valueName;
		public String sensorName = "";
		public String by = "";
		public String eventId = "";
	}

	/** A person invited to a gateway (the USER_LIST of its owner): pending until accepted. */
	public static class Member {
		public long opuUid;
		/** The account's uid once the invitation is accepted, 0 before. */
		public long auid;
		public String phone;
		public String firstName;
		public String lastName;
		public String phoneType = "1";
		/** "1" accepted, "0" pending. */
		public String status = "0";
		public String enable = "1";
	}

	/** A light bridge found on a gateway, and its lights (index to state JSON). */
	public static class HueBridge {
		public long opuUid;
		public String mac;
		public final Map<String, String> lights = new LinkedHashMap<>();
	}

	/** One activity-tracker sample of a sensor (steps or motion). */
	public static class ActivityRecord {
		public long sensorUid;
		public long time;
		public boolean motion;
		public int value;
	}

	/** One health measurement (the health device's vitals). */
	public static class HealthRecord {
		public String measureId;
		public long sensorUid;
		public long time;
		public int hr;
		public int sys;
		public int dia;
		public int spo2;
		public final List<String> raw = new CopyOnWriteArrayList<>();
	}

	public static class WifiConfig {
		public long id;
		public long cameraUid;
		public String ssid;
		public String key;
		public boolean selected;
	}

	public static class LockCode {
		public long sensorUid;
		public String id;
		public String type = "1";
		public String code;
		public String name;
		public String scheduleId = "";
		public String guestEmail = "";
		public String startTime = "";
		public String endTime = "";
	}

	public static class Geofence {
		public long id;
		public long opuUid;
		public long sensorUid;
		public String name;
		public String address;
		public String lon;
		public String lat;
		public String radius;
		public String eventType;
	}

	public static class Conference {
		public long id;
		public String subject;
		public long hostUid;
		public final List<Long> members = new CopyOnWriteArrayList<>();
	}

	/** A pending sign-up or password reset: the phone, the code sent to it and its id. */
	public static class Verification {
		public long id;
		public String countryCode;
		public String phone;
		public String code;
		public boolean verified;
		public int attempts;
	}

	/** A device not yet activated: what ACTIVATE_DEVICE reports and what it becomes once it joins. */
	public static class Pending {
		public final String kind;
		public final String model;
		public final long uid;
		public final String name;
		public final String typeId;
		public final String typeName;
		/** For a camera or sensor: the gateway it joins (0: the account's first one). */
		public long gatewayUid;
		/** False while the device is not on the Internet yet (in set-up mode, waiting for its Wi-Fi). */
		public boolean online = true;
		/**
		 * What REQUEST_ACTIVATION answers while it is off line: null for the usual (7434 a gateway to get
		 * its Wi-Fi, 6201 a camera or sensor to be joined on its own AP), "6203" for a sensor set up by
		 * ESP-Touch.
		 */
		public String setupCode;
		/** The account whose set-up asked for it while it was off line; it joins that account on line. */
		public Account requestedBy;
		/** A Z-Wave device that joins by S2 security: its DSK, which the user types in (null: none asked). */
		public String dsk;
		/** The device type ACTIVATE_DEVICE reports (the app's product type, e.g. "10" a Wi-Fi smart sensor); null: kind. */
		public String deviceType;
		/** A place of its own the set-up named for it (SET_VIRTUAL_OPU_NAME): it joins a new virtual gateway so named. */
		public String virtualName;

		public Pending(String kind, String model, long uid, String name, String typeId, String typeName) {
			this.kind = kind;
			this.model = model;
			this.uid = uid;
			this.name = name;
			this.typeId = typeId;
			this.typeName = typeName;
		}
	}

	public final List<Account> accounts = new CopyOnWriteArrayList<>();
	/** Devices waiting for activation, by the serial number the app scans or types. */
	public final Map<String, Pending> unactivated = new LinkedHashMap<>();
	/** Z-Wave devices in range of the gateways, for INCLUDE_ZWAVE. */
	public final List<Pending> zwaveInRange = new CopyOnWriteArrayList<>();
	public final List<Gateway> gateways = new CopyOnWriteArrayList<>();
	public final List<Contact> contacts = new CopyOnWriteArrayList<>();
	public final List<Rule> rules = new CopyOnWriteArrayList<>();
	public final List<Scene> scenes = new CopyOnWriteArrayList<>();
	public final List<Schedule> armSchedules = new CopyOnWriteArrayList<>();
	public final List<Schedule> ctrlSchedules = new CopyOnWriteArrayList<>();
	public final List<Event> events = new CopyOnWriteArrayList<>();
	public final List<Member> members = new CopyOnWriteArrayList<>();
	public final List<HueBridge> hueBridges = new CopyOnWriteArrayList<>();
	/** Voice assistants (ALIAS_TYPE: ECHO, GOOGLE_ASSISTANT) linked to the accounts. */
	public final List<String> linkedAssistants = new CopyOnWriteArrayList<>(List.of("ECHO", "GOOGLE_ASSISTANT"));
	/** Light bridges a DISCOVER_HUE finds on the gateway's network (bridge MAC, not yet added). */
	public final List<String> discoverableBridges = new CopyOnWriteArrayList<>(List.of("00178801AABB"));
	/** Energy use of a smart plug, kWh per hour: sensor uid to (hour start ms, kWh). */
	public final Map<Long, Map<Long, Double>> energyLog = new LinkedHashMap<>();
	public final List<Notice> notices = new CopyOnWriteArrayList<>();
	public final List<ActivityRecord> activity = new CopyOnWriteArrayList<>();
	public final List<HealthRecord> health = new CopyOnWriteArrayList<>();
	public final List<WifiConfig> wifiConfigs = new CopyOnWriteArrayList<>();
	/** Access points a camera sees (SSID to signal level). */
	public final Map<String, Integer> visibleWifi = new LinkedHashMap<>();
	public final List<LockCode> lockCodes = new CopyOnWriteArrayList<>();
	/** The schedules a lock's user codes keep to (schedule id to name). */
	public final Map<String, String> lockSchedules = new LinkedHashMap<>();
	public final List<Geofence> geofences = new CopyOnWriteArrayList<>();
	public final List<Conference> conferences = new CopyOnWriteArrayList<>();
	public final List<Verification> verifications = new CopyOnWriteArrayList<>();
	/** Speed test reports the app sent (TEST_REPORT pairs). */
	public final List<Map<String, String>> speedReports = new CopyOnWriteArrayList<>();
	/** The accounts sharing their camera by insta-video (START_SHARE), by account uid. */
	public final List<Long> sharing = new CopyOnWriteArrayList<>();
	/** Texts of the latest announcement (Count 0 when null). */
	public String announcementTitle;
	public String announcementContent;
	public int announcementId;
	/**
	 * The web endpoint's config.jsp answer (key to URL); WebServer fills in the usual pages under
	 * its own address for the keys left out.
	 */
	public final Map<String, String> webConfig = new LinkedHashMap<>();
	/** Paths of the ad pictures the web endpoint lists (under its adDomain). */
	public final List<String> ads = new CopyOnWriteArrayList<>(List.of("/ads/1.png"));
	/** The software version below which CONNECT is refused with status 2 (none when null). */
	public String minimumVersion;

	private final AtomicLong ids = new AtomicLong(90000);

	public long nextId() {
		return ids.incrementAndGet();
	}

	/** An empty home; see {@link #demo(String)} for the usual one. */
	public Home() {
	}

	/**
	 * The demo home: user "demo" with the given password owns gateway "Home" with two cameras and
	 * a door, motion, plug, light, lock and siren; user "alice" shares it. A few contacts, rules,
	 * a scene, schedules, events, notices, activity and health records.
	 */
	public static Home demo(String password) {
		Home h = new Home();
		long now = System.currentTimeMillis();
		Account demo = h.addAccount(10001, "demo", password, "5550100", "demo@example.com", "Demo", "User");
		Account alice = h.addAccount(10002, "alice", "alice-pass1", "5550101", "alice@example.com", "Alice", "Smith");

		Gateway g = new Gateway();
		g.uid = 20001;
		g.name = "Home";
		g.sn = "001A2B3C4D5E";
		g.ownerUid = demo.uid;
		g.address = "1 Main Street";
		h.gateways.add(g);
		demo.homes.add(g.uid);
		alice.homes.add(g.uid);

		g.cameras.add(h.camera(30001, "Living Room", "CAM30001"));
		g.cameras.add(h.camera(30002, "Front Porch", "CAM30002"));
		g.sensors.add(h.sensor(40001, "Front Door", "5903", "Magnetic Sensor", "1"));
		g.sensors.add(h.sensor(40002, "Hallway", "5904", "PIR", "2"));
		Sensor plug = h.sensor(40003, "Lamp Plug", "5211", "Meter Switch", "3");
		plug.functionCode = "256";
		plug.on = true;
		plug.value = "1";
		g.sensors.add(plug);
		Sensor light = h.sensor(40004, "Ceiling Light", "5202", "Dimmer", "4");
		light.level = 80;
		g.sensors.add(light);
		g.sensors.add(h.sensor(40005, "Front Lock", "5600", "DoorLock", "5"));
		g.sensors.add(h.sensor(40006, "Siren", "5412", "Siren", "6"));

		Contact c = new Contact();
		c.id = 50001;
		c.opuUid = g.uid;
		c.firstName = "Bob";
		c.lastName = "Jones";
		c.phone = "5550199";
		c.description = "Neighbour";
		h.contacts.add(c);

		Rule r = new Rule();
		r.id = 60001;
		r.opuUid = g.uid;
		r.trigger = "CONTACT_OPENED";
		r.triggerDeviceType = KIND_SENSOR;
		r.triggerDeviceUid = "40001";
		r.action = "TURN_ON_SWITCH";
		r.actionDeviceType = KIND_SENSOR;
		r.actionDeviceUid = "40003";
		h.rules.add(r);

		Scene s = new Scene();
		s.id = 61001;
		s.name = "Good night";
		Map<String, String> step = new LinkedHashMap<>();
		step.put("DEVICE_TYPE", KIND_SENSOR);
		step.put("DEVICE_UID", "40003");
		step.put("INDEX", "1");
		step.put("ACTION", "TURN_OFF_SWITCH");
		s.steps.add(step);
		h.scenes.add(s);

		Schedule arm = new Schedule();
		arm.opuUid = g.uid;
		arm.time = "2300";
		arm.ctrlType = "ARM";
		arm.ctrlValue = STAY;
		h.armSchedules.add(arm);
		Schedule plugOn = new Schedule();
		plugOn.opuUid = g.uid;
		plugOn.sensorUid = plug.uid;
		plugOn.time = "1830";
		plugOn.ctrlType = "1";
		plugOn.ctrlValue = "1";
		h.ctrlSchedules.add(plugOn);

		h.addEvent(g, g.sensors.get(0), "OPEN", now - 3_600_000L);
		h.addEvent(g, g.sensors.get(1), "MOTION", now - 1_800_000L);
		Event withSnapshot = h.addEvent(g, g.sensors.get(0), "CLOSE", now - 600_000L);
		withSnapshot.snapshots.put(30002L, new ArrayList<>(List.of(Snapshots.jpeg(64, 48, 1), Snapshots.jpeg(64, 48, 2))));

		Notice n = new Notice();
		n.id = h.nextId();
		n.opuUid = g.uid;
		n.time = now - 7_200_000L;
		n.valueName = "ARM_ON_BY";
		n.sensorName = g.name;
		n.by = demo.fullName();
		h.notices.add(n);

		Member m = new Member();
		m.opuUid = g.uid;
		m.auid = alice.uid;
		m.phone = alice.phone;
		m.firstName = alice.firstName;
		m.lastName = alice.lastName;
		m.status = "1";
		h.members.add(m);

		Map<Long, Double> energy = new LinkedHashMap<>();
		long hour = now - now % 3_600_000L;
		for (int i = 24; i > 0; i--) {
			energy.put(hour - i * 3_600_000L, (i % 6) * 0.05);
		}
		h.energyLog.put(plug.uid, energy);

		for (int i = 0; i < 24; i++) {
			ActivityRecord a = new ActivityRecord();
			a.sensorUid = 40002;
			a.time = now - (24 - i) * 3_600_000L;
			a.motion = true;
			a.value = (i * 7) % 13;
			h.activity.add(a);
		}

		HealthRecord hr = new HealthRecord();
		hr.measureId = "1";
		hr.sensorUid = 40002;
		hr.time = now - 86_400_000L;
		hr.hr = 72;
		hr.sys = 120;
		hr.dia = 80;
		hr.spo2 = 98;
		h.health.add(hr);

		WifiConfig w = new WifiConfig();
		w.id = 1;
		w.cameraUid = 30001;
		w.ssid = "HomeNet";
		w.key = "homenet-key";
		w.selected = true;
		h.wifiConfigs.add(w);
		h.visibleWifi.put("HomeNet", 4);
		h.visibleWifi.put("Neighbour", 2);

		Sensor locator = h.sensor(40007, "Grandpa's Locator", "5114", "Locator", "7");
		locator.settings("LOCATION").put("LATITUDE", "40.7128");
		locator.settings("LOCATION").put("LONGITUDE", "-74.0060");
		locator.battery = 80;
		g.sensors.add(locator);
		Geofence fence = new Geofence();
		fence.id = 62001;
		fence.opuUid = g.uid;
		fence.sensorUid = locator.uid;
		fence.name = "Home";
		fence.address = g.address;
		fence.lat = "40.7128";
		fence.lon = "-74.0060";
		fence.radius = "200";
		fence.eventType = "1";
		h.geofences.add(fence);

		h.unactivated.put("SNCAM0003", new Pending(KIND_CAMERA, "IPC1200", 30003, "Garage Cam", null, null));
		h.unactivated.put("SNPIR0008", new Pending(KIND_SENSOR, "PIR_433", 40008, "Bedroom Motion", "5904", "PIR"));
		h.unactivated.put("SNOPU0002", new Pending(KIND_OPU, "OPU1120", 20002, "Cabin", null, null));
		h.zwaveInRange.add(new Pending(KIND_SENSOR, "ZWAVE_SWITCH", 40009, "Z-Wave Switch", "5211", "Switch"));

		// The product tour's gateway, seen by anonymous (VIEW_PUBLIC) sessions, its devices marked DEMO.
		Gateway tour = new Gateway();
		tour.uid = 20900;
		tour.name = "Tour Home";
		tour.sn = "001A2B3C4DFF";
		tour.demo = true;
		Camera tourCam = h.camera(30900, "Tour Camera", "CAM30900");
		tourCam.demo = true;
		tour.cameras.add(tourCam);
		Sensor tourDoor = h.sensor(40900, "Tour Door", "5903", "Magnetic Sensor", "1");
		tourDoor.demo = true;
		tour.sensors.add(tourDoor);
		h.gateways.add(tour);

		LockCode lc = new LockCode();
		lc.sensorUid = 40005;
		lc.id = "1";
		lc.code = "1234";
		lc.name = "Family";
		h.lockCodes.add(lc);
		h.lockSchedules.put("0", "Always");
		h.lockSchedules.put("1", "Weekdays");
		return h;
	}

	public Account addAccount(long uid, String userName, String password, String phone, String email,
			String first, String last) {
		Account a = new Account();
		a.uid = uid;
		a.userName = userName;
		a.password = password;
		a.phone = phone;
		a.email = email;
		a.firstName = first;
		a.lastName = last;
		accounts.add(a);
		return a;
	}

	public Camera camera(long uid, String name, String sn) {
		Camera c = new Camera();
		c.uid = uid;
		c.name = name;
		c.sn = sn;
		c.gridOrder = (int) (uid % 10);
		return c;
	}

	public Sensor sensor(long uid, String name, String typeId, String typeName, String sensorId) {
		Sensor s = new Sensor();
		s.uid = uid;
		s.name = name;
		s.typeId = typeId;
		s.typeName = typeName;
		s.sensorId = sensorId;
		return s;
	}

	/**
	 * A light behind a bridge as the gateway lists it: no type name, function code 256 (a device it
	 * controls), its index on the bridge as VALUE and the bridge's MAC.
	 */
	public Sensor light(long uid, String name, String sensorId, HueBridge bridge, String index) {
		Sensor s = sensor(uid, name, "0", "", sensorId);
		s.functionCode = "256";
		s.value = index;
		s.settings("HUE").put("BRIDGE_MAC", bridge.mac);
		return s;
	}

	public synchronized Event addEvent(Gateway g, Node device, String valueName, long time) {
		Event e = new Event();
		e.id = nextId();
		e.opuUid = g.uid;
		e.deviceUid = device.uid;
		e.sensorName = device.name;
		e.valueName = valueName;
		e.time = time;
		events.add(e);
		return e;
	}

	/**
	 * A waiting device joins the account: a gateway becomes the account's own, a camera or sensor
	 * joins its gateway (or the account's first one). Returns the gateway, or null when there is none.
	 */
	public synchronized Gateway activate(Pending p, Account a) {
		for (Map.Entry<String, Pending> e : new ArrayList<>(unactivated.entrySet())) {
			if (e.getValue() == p) {
				unactivated.remove(e.getKey());
			}
		}
		if (KIND_OPU.equals(p.kind)) {
			Gateway g = new Gateway();
			g.uid = p.uid;
			g.name = p.name;
			g.sn = "SN" + p.uid;
			g.ownerUid = a.uid;
			g.settings("MODEL").put("NAME", p.model);
			gateways.add(g);
			a.homes.add(g.uid);
			return g;
		}
		Gateway g = p.gatewayUid != 0 ? gateway(p.gatewayUid) : null;
		if (g == null && p.virtualName != null) {
			g = new Gateway();
			g.uid = nextId();
			g.name = p.virtualName;
			g.sn = "SN" + g.uid;
			g.ownerUid = a.uid;
			g.typeId = "99";
			gateways.add(g);
			a.homes.add(g.uid);
		}
		if (g == null) {
			List<Gateway> mine = gatewaysOf(a);
			g = mine.isEmpty() ? null : mine.get(0);
		}
		if (g == null) {
			return null;
		}
		Node n;
		if (KIND_CAMERA.equals(p.kind)) {
			Camera c = camera(p.uid, p.name, "SN" + p.uid);
			g.cameras.add(c);
			n = c;
		} else {
			Sensor s = sensor(p.uid, p.name, p.typeId, p.typeName, String.valueOf(g.sensors.size() + 1));
			g.sensors.add(s);
			n = s;
		}
		n.settings("MODEL").put("NAME", p.model);
		return g;
	}

	/** The account of anonymous (tour) sessions: it sees the gateways marked demo. */
	public synchronized Account guest() {
		Account g = account(GUEST_UID);
		if (g == null) {
			g = addAccount(GUEST_UID, "", null, null, null, "Guest", "");
		}
		for (Gateway gw : gateways) {
			if (gw.demo && !g.homes.contains(gw.uid)) {
				g.homes.add(gw.uid);
			}
		}
		return g;
	}

	public static final long GUEST_UID = 10000;

	// ---- look-ups ----

	/** The account a login name names: its user name, phone number or e-mail (case ignored). */
	public Account findLogin(String login) {
		if (login == null) {
			return null;
		}
		for (Account a : accounts) {
			if (a.uid == GUEST_UID) {
				continue;
			}
			// the phone with or without its country code (the app saves it with one after a password reset)
			if (login.equalsIgnoreCase(a.userName) || login.equals(a.phone) || login.equals(a.countryCode + a.phone)
					|| (a.email != null && login.equalsIgnoreCase(a.email))) {
				return a;
			}
		}
		return null;
	}

	public Account account(long uid) {
		for (Account a : accounts) {
			if (a.uid == uid) {
				return a;
			}
		}
		return null;
	}

	public Account findPhone(String phone) {
		for (Account a : accounts) {
			if (phone != null && phone.equals(a.phone)) {
				return a;
			}
		}
		return null;
	}

	public Gateway gateway(long uid) {
		for (Gateway g : gateways) {
			if (g.uid == uid) {
				return g;
			}
		}
		return null;
	}

	public Gateway gateway(String uid) {
		return gateway(parse(uid));
	}

	/** The gateways an account sees, in order. */
	public List<Gateway> gatewaysOf(Account a) {
		List<Gateway> list = new ArrayList<>();
		for (Gateway g : gateways) {
			if (a != null && (g.ownerUid == a.uid || a.homes.contains(g.uid))) {
				list.add(g);
			}
		}
		return list;
	}

	public Camera camera(String uid) {
		long id = parse(uid);
		for (Gateway g : gateways) {
			for (Camera c : g.cameras) {
				if (c.uid == id) {
					return c;
				}
			}
		}
		return null;
	}

	public Sensor sensor(String uid) {
		long id = parse(uid);
		for (Gateway g : gateways) {
			for (Sensor s : g.sensors) {
				if (s.uid == id) {
					return s;
				}
			}
		}
		return null;
	}

	/** The gateway that holds a camera or sensor (or is that uid). */
	public Gateway gatewayOf(String uid) {
		long id = parse(uid);
		for (Gateway g : gateways) {
			if (g.uid == id) {
				return g;
			}
			for (Camera c : g.cameras) {
				if (c.uid == id) {
					return g;
				}
			}
			for (Sensor s : g.sensors) {
				if (s.uid == id) {
					return g;
				}
			}
		}
		return null;
	}

	/** A gateway, camera or sensor by uid. */
	public Node node(String uid) {
		Gateway g = gateway(uid);
		if (g != null) {
			return g;
		}
		Camera c = camera(uid);
		return c != null ? c : sensor(uid);
	}

	public Event event(String id) {
		long n = parse(id);
		for (Event e : events) {
			if (e.id == n) {
				return e;
			}
		}
		return null;
	}

	static long parse(String s) {
		try {
			return s == null ? -1 : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
