/*
 * Stand-in of the app's cloud server for tests and the start command: the home's people and
 * automation, answered from the Home. Users and profile (UserManager, ManagementCommandSender),
 * emergency contacts (ContactManager), rules (RuleManager) and scenes (SceneManager), device
 * control, schedules, linkage, energy and light bridges (SensorDataManager), the notice log,
 * activity records, camera Wi-Fi (WifiApManager), insta-video shares and the speed test's control
 * messages. A rule runs when its trigger happens (a sensor event or an arm change), a scene when
 * it is triggered; what they change is pushed to the home.
 */
package com.ralvovo.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class HomeReplies {

	private final CloudServer server;
	private final Home home;

	HomeReplies(CloudServer server) {
		this.server = server;
		this.home = server.getHome();
	}

	void register() {
		server.on("USER_LIST", this::userList);
		server.on("ADD_USER", this::addUser);
		server.on("ADD_USER_ACCEPT", this::acceptUser);
		server.on("ADD_USER_DENY", this::denyUser);
		server.on("RENAME_USER", this::renameUser);
		server.on("REMOVE_USER", this::removeUser);
		server.on("GET_PROFILE", (l, r) -> l.send(profile(l.reply(r, "PROFILE"), l.account)));
		server.on("SAVE_PROFILE", this::saveProfile);
		server.on("GET_AUTH_TOKEN_STATUS", this::authTokenStatus);
		server.on("GRANT_OPERATOR_PERMISSON", (l, r) -> operator(r, true));
		server.on("DENY_OPERATOR_PERMISSON", (l, r) -> operator(r, false));

		server.on("GET_PHONE_LIST", this::phoneList);
		server.on("ADD_CONTACT", this::addContact);
		server.on("REMOVE_CONTACT", this::removeContact);
		server.on("RENAME_CONTACT", this::renameContact);

		server.on("GET_RULES", (l, r) -> l.send(rules(l.reply(r, "RULES"), l.account)));
		server.on("SAVE_RULE", this::saveRule);
		server.on("DELETE_RULE", this::deleteRule);
		server.on("GET_SCENE", (l, r) -> l.send(scenes(l.reply(r, "SCENES"))));
		server.on("SAVE_SCENE", this::saveScene);
		server.on("REMOVE_SCENE", this::removeScene);
		server.on("TRIGGER_SCENE", this::triggerScene);

		server.on("SENSORDATACTRL", this::control);
		server.on("GET_SENSORDATACTRL", this::controlState);
		server.on("SENSORDATAPARAM", this::sensorParams);
		server.on("GET_ENERGY_LOG", this::energyLog);
		server.on("GET_CTRL_SCHEDULE", (l, r) -> l.send(schedule(l.reply(r, "CTRL_SCHEDULE"), r.get("OPU_UID"), r.get("SENSOR_UID"))));
		server.on("CTRL_SCHEDULE", this::saveSchedule);
		server.on("GET_CTRL_LINKAGE", this::linkage);
		server.on("CTRL_LINKAGE", this::saveLinkage);
		server.on("GET_HUE_BRIDGE_LIST", (l, r) -> l.send(bridges(l.reply(r, "HUE_BRIDGE_LIST"), r.get("OPU_UID"))));
		server.on("DISCOVER_HUE", this::discoverHue);
		server.on("REMOVE_HUE_BRIDGE", this::removeBridge);
		server.on("GET_HUE_STATUS", this::hueStatus);
		server.on("CONTROL_HUE", this::controlHue);

		server.on("GET_DEVICE_ALIAS", (l, r) -> l.send(aliases(l.reply(r, "DEVICE_ALIAS"), l.account, r.get("ALIAS_TYPE"))));
		server.on("UPDATE_DEVICE_ALIAS", this::updateAlias);

		server.on("GET_NOTICE_LOG", this::noticeLog);
		server.on("GET_ACTIVITY_DATA", this::activityData);
		server.on("GET_MOTION_ACTIVITY_DATA", this::motionActivity);

		server.on("GET_WIFI_LIST", this::wifiList);
		server.on("GET_WIFI_CONFIG_LIST", (l, r) -> l.send(wifiConfigs(l.reply(r, "WIFI_CONFIG_LIST"), r.get("AGENT_UID"))));
		server.on("WIFI_CONFIG_ADD", this::addWifi);
		server.on("WIFI_CONFIG_SELECT", this::selectWifi);
		server.on("WIFI_CONFIG_REM", this::removeWifi);
		server.on("WIFI_CONFIG_INFO", this::wifiInfo);
		server.on("GET_AD_WIFI_INFO", this::sensorWifi);

		server.on("START_SHARE", (l, r) -> share(l, r, true));
		server.on("STOP_SHARE", (l, r) -> share(l, r, false));

		server.on("START_TEST", this::startTest);
		server.on("TEST_PING", this::testPing);
		server.on("TEST_REPORT", this::testReport);
	}

	private Frame push(String group) {
		return new Frame(CloudServer.PUSH_TO_ONE, group);
	}

	// ---- users ----

	/** USER_LIST: per gateway of the account its OPU_UID and name, then each member. */
	private void userList(CloudServer.Link link, Frame req) {
		Frame r = link.reply(req, "USER_LIST");
		for (Home.Gateway g : home.gatewaysOf(link.account)) {
			r.add("OPU_UID", g.uid).add("DISPLAYNAME", g.name);
			for (Home.Member m : home.members) {
				if (m.opuUid == g.uid) {
					r.add("AUID", m.auid == 0 ? "" : String.valueOf(m.auid)).add("FIRST_NAME", m.firstName)
							.add("LAST_NAME", m.lastName).add("PHONE_NUM", m.phone).add("STATUS", m.status)
							.add("PHONE_TYPE", m.phoneType).add("ENABLE", m.enable);
				}
			}
		}
		link.send(r);
	}

	/** ADD_USER: a pending member; the invited account (by phone) gets ADD_USER_NOTICE. */
	private void addUser(CloudServer.Link link, Frame req) {
		Home.Gateway g = home.gateway(req.get("OPU_UID"));
		if (g == null) {
			return;
		}
		Home.Member m = new Home.Member();
		m.opuUid = g.uid;
		m.phone = req.get("PHONE_NUM");
		m.firstName = req.get("FIRST_NAME", "");
		m.lastName = req.get("LAST_NAME", "");
		m.phoneType = req.get("PHONE_TYPE", "1");
		home.members.add(m);
		link.send(link.reply(req, "ADD_USER").add("OPU_UID", g.uid).add("PHONE_NUM", m.phone)
				.add("FIRST_NAME", m.firstName).add("LAST_NAME", m.lastName).add("PHONE_TYPE", m.phoneType));
		Home.Account invited = home.findPhone(m.phone);
		if (invited != null) {
			server.pushToAccount(invited, push("ADD_USER_NOTICE").add("OPU_UID", g.uid).add("DISPLAYNAME", g.name)
					.add("FIRST_NAME", link.account.firstName).add("LAST_NAME", link.account.lastName)
					.add("PHONE_NUM", link.account.phone));
		}
	}

	private Home.Member invitation(Home.Account a, long opu) {
		for (Home.Member m : home.members) {
			if (m.opuUid == opu && a.phone != null && a.phone.equals(m.phone)) {
				return m;
			}
		}
		return null;
	}

	/** ADD_USER_ACCEPT from the invited account: it joins the gateway; the owner is told. */
	private void acceptUser(CloudServer.Link link, Frame req) {
		Home.Gateway g = home.gateway(req.get("OPU_UID"));
		Home.Member m = g == null ? null : invitation(link.account, g.uid);
		if (m == null) {
			return;
		}
		m.status = "1";
		m.auid = link.account.uid;
		if (!link.account.homes.contains(g.uid)) {
			link.account.homes.add(g.uid);
		}
		Home.Account owner = home.account(g.ownerUid);
		if (owner != null) {
			server.pushToAccount(owner, push("ADD_USER_ACCEPT_NOTICE").add("OPU_UID", g.uid).add("PHONE_NUM", m.phone)
					.add("FIRST_NAME", m.firstName).add("LAST_NAME", m.lastName).add("AUID", m.auid));
		}
		link.push(push("ADD_DEVICES").add("OPU_UID", g.uid));
	}

	private void denyUser(CloudServer.Link link, Frame req) {
		Home.Gateway g = home.gateway(req.get("OPU_UID"));
		Home.Member m = g == null ? null : invitation(link.account, g.uid);
		if (m == null) {
			return;
		}
		home.members.remove(m);
		Home.Account owner = home.account(g.ownerUid);
		if (owner != null) {
			server.pushToAccount(owner, push("ADD_USER_DENY_NOTICE").add("OPU_UID", g.uid).add("PHONE_NUM", m.phone)
					.add("FIRST_NAME", m.firstName).add("LAST_NAME", m.lastName));
		}
	}

	private void renameUser(CloudServer.Link link, Frame req) {
		long opu = Home.parse(req.get("OPU_UID"));
		for (Home.Member m : home.members) {
			if (m.opuUid == opu && m.phone != null && m.phone.equals(req.get("PHONE_NUM"))) {
				m.firstName = req.get("FIRST_NAME", m.firstName);
				m.lastName = req.get("LAST_NAME", m.lastName);
				m.phoneType = req.get("PHONE_TYPE", m.phoneType);
			}
		}
		link.send(link.reply(req, "RENAME_USER").add("OPU_UID", opu).add("PHONE_NUM", req.get("PHONE_NUM"))
				.add("FIRST_NAME", req.get("FIRST_NAME")).add("LAST_NAME", req.get("LAST_NAME")));
	}

	/** REMOVE_USER (OPU_UID, AUID or PHONE_NUM): the member goes; the removed account is told. */
	private void removeUser(CloudServer.Link link, Frame req) {
		Home.Gateway g = home.gateway(req.get("OPU_UID"));
		if (g == null) {
			return;
		}
		String auid = req.get("AUID", "");
		Home.Member gone = null;
		for (Home.Member m : home.members) {
			if (m.opuUid == g.uid && ((!auid.isEmpty() && String.valueOf(m.auid).equals(auid))
					|| (m.phone != null && m.phone.equals(req.get("PHONE_NUM"))))) {
				gone = m;
				break;
			}
		}
		if (gone == null) {
			return;
		}
		home.members.remove(gone);
		link.send(link.reply(req, "REMOVE_USER").add("OPU_UID", g.uid).add("AUID", gone.auid == 0 ? "" : gone.auid)
				.add("PHONE_NUM", gone.phone));
		Home.Account removed = home.account(gone.auid);
		if (removed != null) {
			removed.homes.remove(Long.valueOf(g.uid));
			Home.Account owner = home.account(g.ownerUid);
			server.pushToAccount(removed, push("REMOVE_AUTH_NOTICE").add("OPU_UID", g.uid)
					.add("AUTH_FIRST_NAME", owner != null ? owner.firstName : "")
					.add("AUTH_LAST_NAME", owner != null ? owner.lastName : ""));
		}
	}

	private Frame profile(Frame r, Home.Account a) {
		return r.add("EMAIL", a.email == null ? "" : a.email).add("FIRST_NAME", a.firstName).add("LAST_NAME", a.lastName)
				.add("SUBSCRIBE", a.subscribe ? "1" : "0").add("EMAIL_STATUS", a.emailVerified ? "1" : "0");
	}

	/** SAVE_PROFILE (EMAIL, names, PASSWORD, SUBSCRIBE): a new e-mail is unverified until confirmed. */
	private void saveProfile(CloudServer.Link link, Frame req) {
		Home.Account a = link.account;
		String email = req.get("EMAIL", a.email);
		if (email != null && !email.equals(a.email)) {
			a.emailVerified = false;
		}
		a.email = email;
		a.firstName = req.get("FIRST_NAME", a.firstName);
		a.lastName = req.get("LAST_NAME", a.lastName);
		String pwd = req.get("PASSWORD");
		if (pwd != null && !pwd.isEmpty()) {
			a.password = pwd;
		}
		a.subscribe = "1".equals(req.get("SUBSCRIBE"));
		link.send(profile(link.reply(req, "PROFILE"), a));
	}

	/** GET_AUTH_TOKEN_STATUS (OPU_UID, USER_UID, TYPE): whether the gateway holds a backup token of that type. */
	private void authTokenStatus(CloudServer.Link link, Frame req) {
		Home.Gateway g = home.gateway(req.get("OPU_UID"));
		boolean has = g != null && g.settings("BACKUP_TOKEN_ACK").containsKey("TOKEN");
		link.send(link.reply(req, "AUTH_TOKEN_STATUS").add("OPU_UID", req.get("OPU_UID")).add("TYPE", req.get("TYPE"))
				.add("STATUS", has ? "1" : "0"));
	}

	private void operator(Frame req, boolean grant) {
		Home.Account a = home.account(Home.parse(req.get("USER_UID")));
		long opu = Home.parse(req.get("OPU_UID"));
		if (a != null) {
			a.operatorOf.remove(Long.valueOf(opu));
			if (grant) {
				a.operatorOf.add(opu);
			}
		}
	}

	// ---- emergency contacts ----

	private void phoneList(CloudServer.Link link, Frame req) {
		Home.Gateway g = home.gateway(req.get("OPU_UID"));
		if (g == null) {
			return;
		}
		Home.Account owner = home.account(g.ownerUid);
		Frame r = link.reply(req, "PHONE_LIST").add("OWNER", owner != null ? owner.fullName().trim() : "")
				.add("OPU_UID", g.uid);
		for (Home.Contact c : home.contacts) {
			if (c.opuUid == g.uid) {
				r.add("CONTACT_ID", c.id).add("CONTACT_FIRST_NAME", c.firstName).add("CONTACT_LAST_NAME", c.lastName)
						.add("PHONE_NUM", c.phone).add("WITH_COUNTRY_CODE", c.withCountryCode)
						.add("DESCRIPTION", c.description).add("IS_VALID", "1").add("TYPE", c.type)
						.add("NOTIFY_BY", c.notifyBy).add("ENABLE", "1");
			}
		}
		link.send(r);
	}

	private void addContact(CloudServer.Link link, Frame req) {
		Home.Gateway g = home.gateway(req.get("OPU_UID"));
		if (g == null) {
			return;
		}
		Home.Contact c = new Home.Contact();
		c.id = home.nextId();
		c.opuUid = g.uid;
		fillContact(c, req);
		home.contacts.add(c);
		server.pushToHome(g, push("ADD_CONTACT").add("OUID", g.uid).add("TYPE", c.type)
				.add("CONTACT_FIRST_NAME", c.firstName).add("CONTACT_LAST_NAME", c.lastName).add("CONTACT_ID", c.id)
				.add("PHONE_NUM", c.phone).add("WITH_COUNTRY_CODE", c.withCountryCode).add("DESCRIPTION", c.description)
				.add("NOTIFY_BY", c.notifyBy));
	}

	private static void fillContact(Home.Contact c, Frame req) {
		c.type = req.get("TYPE", c.type);
		c.firstName = req.get("CONTACT_FIRST_NAME", c.firstName);
		c.lastName = req.get("CONTACT_LAST_NAME", c.lastName);
		c.withCountryCode = req.get("WITH_COUNTRY_CODE", c.withCountryCode);
		c.phone = req.get("PHONE_NUM", c.phone);
		c.contact = req.get("CONTACT", c.contact);
		c.description = req.get("DESCRIPTION", c.description);
		c.notifyBy = req.get("NOTIFY_BY", c.notifyBy);
	}

	private Home.Contact contact(String id) {
		for (Home.Contact c : home.contacts) {
			if (String.valueOf(c.id).equals(id)) {
				return c;
			}
		}
		return null;
	}

	private void removeContact(CloudServer.Link link, Frame req) {
		Home.Contact c = contact(req.get("CONTACT_ID"));
		if (c == null) {
			return;
		}
		home.contacts.remove(c);
		server.pushToHome(home.gateway(c.opuUid), push("REMOVE_CONTACT").add("OUID", c.opuUid).add("CONTACT_ID", c.id));
	}

	private void renameContact(CloudServer.Link link, Frame req) {
		Home.Contact c = contact(req.get("CONTACT_ID"));
		if (c == null) {
			return;
		}
		fillContact(c, req);
		server.pushToHome(home.gateway(c.opuUid), push("RENAME_CONTACT").add("OPU_UID", c.opuUid).add("CONTACT_ID", c.id)
				.add("CONTACT_FIRST_NAME", c.firstName).add("CONTACT_LAST_NAME", c.lastName).add("PHONE_NUM", c.phone)
				.add("DESCRIPTION", c.description));
	}

	// ---- rules ----

	private boolean visible(Home.Account a, String deviceUid) {
		Home.Gateway g = home.gatewayOf(deviceUid);
		return g == null || home.gatewaysOf(a).contains(g);
	}

	/** RULES: each rule's pairs, RULE_ID first (the app starts a rule at each RULE_ID). */
	private Frame rules(Frame r, Home.Account a) {
		for (Home.Rule rule : home.rules) {
			if (!visible(a, rule.triggerDeviceUid)) {
				continue;
			}
			r.add("RULE_ID", rule.id).add("STATUS", rule.status).add("TRIGGER", rule.trigger)
					.add("TRIGGER_DEVICE_TYPE", rule.triggerDeviceType).add("TRIGGER_DEVICE_UID", rule.triggerDeviceUid)
					.add("TRIGGER_OPTIONS", rule.triggerOptions).add("ACTION", rule.action)
					.add("START_AFTER", rule.startAfter).add("ACTION_DEVICE_TYPE", rule.actionDeviceType)
					.add("ACTION_DEVICE_UID", rule.actionDeviceUid).add("INDEX", rule.index);
		}
		return r;
	}

	/** SAVE_RULE: RULE_ID "0" or unknown makes a new rule; SAVE_RULE_ACK, then the new RULES. */
	private void saveRule(CloudServer.Link link, Frame req) {
		Home.Rule rule = null;
		for (Home.Rule x : home.rules) {
			if (String.valueOf(x.id).equals(req.get("RULE_ID"))) {
				rule = x;
			}
		}
		if (rule == null) {
			rule = new Home.Rule();
			rule.id = home.nextId();
			home.rules.add(rule);
		}
		rule.status = req.get("STATUS", rule.status);
		rule.trigger = req.get("TRIGGER", rule.trigger);
		rule.triggerDeviceType = req.get("TRIGGER_DEVICE_TYPE", rule.triggerDeviceType);
		rule.triggerDeviceUid = req.get("TRIGGER_DEVICE_UID", rule.triggerDeviceUid);
		rule.triggerOptions = req.get("TRIGGER_OPTIONS", "");
		rule.action = req.get("ACTION", rule.action);
		rule.startAfter = req.get("START_AFTER", "0");
		rule.actionDeviceType = req.get("ACTION_DEVICE_TYPE", rule.actionDeviceType);
		rule.actionDeviceUid = req.get("ACTION_DEVICE_UID", rule.actionDeviceUid);
		rule.index = req.get("INDEX", "");
		Home.Gateway g = home.gatewayOf(rule.triggerDeviceUid);
		rule.opuUid = g != null ? g.uid : 0;
		link.send(link.reply(req, "SAVE_RULE_ACK").add("RULE_ID", rule.id).add("STATUS", "0"));
		link.push(rules(push("RULES"), link.account));
	}

	private void deleteRule(CloudServer.Link link, Frame req) {
		String id = req.get("RULE_ID");
		boolean removed = home.rules.removeIf(x -> String.valueOf(x.id).equals(id));
		link.send(link.reply(req, "DELETE_RULE_ACK").add("RULE_ID", id).add("STATUS", removed ? "0" : "1"));
	}

	/**
	 * What follows a change: every enabled rule whose trigger is this (trigger name on that
	 * device) runs its action.
	 */
	void runRules(String deviceUid, String... triggers) {
		for (Home.Rule rule : home.rules) {
			if (!"1".equals(rule.status) || !String.valueOf(deviceUid).equals(rule.triggerDeviceUid)) {
				continue;
			}
			for (String t : triggers) {
				if (t.equals(rule.trigger)) {
					act(rule.action, rule.actionDeviceType, rule.actionDeviceUid, rule.index, "Rule");
				}
			}
		}
	}

	/** Does one action of a rule or scene step on a gateway, sensor or scene; the change is pushed. */
	void act(String action, String deviceType, String deviceUid, String index, String by) {
		if (action == null) {
			return;
		}
		switch (action) {
			case "ARM":
			case "ARM_STAY":
			case "DISARM": {
				Home.Gateway g = home.gateway(deviceUid);
				if (g != null) {
					server.events().setArm(g, "DISARM".equals(action) ? Home.DISARMED : "ARM".equals(action) ? Home.AWAY : Home.STAY, by);
				}
				break;
			}
			case "SCENE":
				for (Home.Scene s : home.scenes) {
					if (String.valueOf(s.id).equals(deviceUid)) {
						runScene(s, by);
					}
				}
				break;
			case "TURN_ON_SWITCH":
			case "TURN_ON_HUE":
			case "OPEN":
			case "OPEN_DOOR":
			case "LOCK":
				setSensor(deviceUid, index, action.contains("LOCK") ? "LOCK" : "SWITCH", "255");
				notice(deviceUid, action.contains("LOCK") ? "LOCK" : "SWITCH_ON", "1", by);
				break;
			case "TURN_OFF_SWITCH":
			case "TURN_OFF_HUE":
			case "CLOSE":
			case "CLOSE_DOOR":
			case "UNLOCK":
				setSensor(deviceUid, index, action.contains("LOCK") ? "LOCK" : "SWITCH", "0");
				notice(deviceUid, action.contains("LOCK") ? "LOCK" : "SWITCH_OFF", "0", by);
				break;
			case "PRESS_OPENER":
				setSensor(deviceUid, index, "TOGGLE", "1");
				break;
			case "STOP_DOOR": {
				Home.Sensor door = home.sensor(deviceUid);
				if (door != null) {
					door.settings("CTRL").put("STOP", "1");
				}
				break;
			}
			case "TURN_ON_CAMERA":
			case "TURN_OFF_CAMERA": {
				Home.Camera c = home.camera(deviceUid);
				if (c != null) {
					c.settings("RECORD_STATUS").put("ENABLE", "TURN_ON_CAMERA".equals(action) ? "1" : "0");
				}
				break;
			}
			default:
				break;
		}
	}

	/** A rule or scene switched or locked a device: the home gets a PUSH_NOTICE (BY HOME8_RULE for a rule). */
	private void notice(String sensorUid, String valueName, String state, String by) {
		Home.Sensor s = home.sensor(sensorUid);
		Home.Gateway g = home.gatewayOf(sensorUid);
		if (s == null || g == null) {
			return;
		}
		server.pushToHome(g, push("PUSH_NOTICE").add("OPU_UID", g.uid).add("OPU_NAME", g.name).add("VALUENAME", valueName)
				.add("SENSOR_UID", s.uid).add("SENSOR_NAME", s.name).add("ALARMSTATE", state)
				.add("STANDARD_TIME", System.currentTimeMillis()).add("BY", "Rule".equals(by) ? "HOME8_RULE" : by));
	}

	/** Sets a sensor's control value (SWITCH/LOCK/GPIO... 255 on, 0 off, or a level) and pushes DEVICE_STATUS. */
	void setSensor(String sensorUid, String index, String ctrlType, String ctrlValue) {
		Home.Sensor s = home.sensor(sensorUid);
		if (s == null) {
			return;
		}
		s.settings("CTRL").put(ctrlType, ctrlValue);
		if (!"TOGGLE".equals(ctrlType)) {
			s.value = ctrlValue;
			s.on = !"0".equals(ctrlValue);
		} else {
			s.on = !s.on;
			s.value = s.on ? "255" : "0";
		}
		try {
			s.level = Integer.parseInt(ctrlValue);
		} catch (NumberFormatException ignored) {
		}
		server.pushToHome(home.gatewayOf(sensorUid), push("DEVICE_STATUS").add("TYPE", Home.KIND_SENSOR)
				.add("DEVICE_UID", s.uid).add("VALUE", s.value));
	}

	// ---- scenes ----

	/** SCENES: per scene SCENE_ID and NAME, then per step DEVICE_TYPE, DEVICE_UID, INDEX and ACTION last. */
	private Frame scenes(Frame r) {
		for (Home.Scene s : home.scenes) {
			r.add("SCENE_ID", s.id).add("NAME", s.name);
			for (Map<String, String> step : s.steps) {
				r.add("DEVICE_TYPE", step.get("DEVICE_TYPE")).add("DEVICE_UID", step.get("DEVICE_UID"))
						.add("INDEX", step.get("INDEX")).add("ACTION", step.get("ACTION"));
			}
		}
		return r;
	}

	private Home.Scene scene(String id) {
		for (Home.Scene s : home.scenes) {
			if (String.valueOf(s.id).equals(id)) {
				return s;
			}
		}
		return null;
	}

	private void saveScene(CloudServer.Link link, Frame req) {
		Home.Scene s = scene(req.get("SCENE_ID"));
		if (s == null) {
			s = new Home.Scene();
			s.id = home.nextId();
			home.scenes.add(s);
		}
		s.name = req.get("NAME", s.name);
		s.steps.clear();
		Map<String, String> step = new LinkedHashMap<>();
		for (String[] p : req.pairs) {
			if (p[0].equals("DEVICE_TYPE") || p[0].equals("DEVICE_UID") || p[0].equals("INDEX")) {
				step.put(p[0], p[1]);
			} else if (p[0].equals("ACTION")) {
				step.put("ACTION", p[1]);
				s.steps.add(step);
				step = new LinkedHashMap<>();
			}
		}
		link.send(link.reply(req, "SAVE_SCENE_ACK").add("SCENE_ID", s.id).add("STATUS", "200"));
		link.push(scenes(push("SCENES")));
	}

	private void removeScene(CloudServer.Link link, Frame req) {
		String id = req.get("SCENE_ID");
		boolean removed = home.scenes.removeIf(s -> String.valueOf(s.id).equals(id));
		link.send(link.reply(req, "REMOVE_SCENE_ACK").add("SCENE_ID", id).add("STATUS", removed ? "200" : "404"));
		link.push(scenes(push("SCENES")));
	}

	private void triggerScene(CloudServer.Link link, Frame req) {
		Home.Scene s = scene(req.get("SCENE_ID"));
		if (s != null) {
			runScene(s, link.account.fullName().trim());
		}
		link.send(link.reply(req, "TRIGGER_SCENE_ACK").add("SCENE_ID", req.get("SCENE_ID")).add("STATUS", s != null ? "200" : "404"));
	}

	void runScene(Home.Scene s, String by) {
		s.lastTriggered = System.currentTimeMillis();
		for (Map<String, String> step : s.steps) {
			act(step.get("ACTION"), step.get("DEVICE_TYPE"), step.get("DEVICE_UID"), step.get("INDEX"), by);
		}
	}

	// ---- device control ----

	/**
	 * SENSORDATACTRL (MESSAGEID, OPU_UID, SENSOR_UID, INDEX, CTRLTYPE/CTRLVALUE pairs): the sensor
	 * takes the values; SENSORDATACTRL_ACK (STATUS 0) and a DEVICE_STATUS push follow.
	 */
	private void control(CloudServer.Link link, Frame req) {
		Home.Sensor s = home.sensor(req.get("SENSOR_UID"));
		List<String> types = req.getAll("CTRLTYPE");
		List<String> values = req.getAll("CTRLVALUE");
		Frame ack = link.reply(req, "SENSORDATACTRL_ACK").add("MESSAGEID", req.get("MESSAGEID", "0"))
				.add("OPU_UID", req.get("OPU_UID")).add("SENSOR_UID", req.get("SENSOR_UID")).add("INDEX", req.get("INDEX", "1"));
		if (s == null || !s.online) {
			link.send(ack.add("CTRLTYPE", types.isEmpty() ? "" : types.get(0)).add("STATUS", s == null ? "404" : "503"));
			return;
		}
		if ("BedSensor".equalsIgnoreCase(s.typeName) && !types.isEmpty() && !values.isEmpty()) {
			bedControl(link, ack, s, types.get(0), values.get(0));
			return;
		}
		for (int i = 0; i < types.size() && i < values.size(); i++) {
			setSensor(String.valueOf(s.uid), req.get("INDEX"), types.get(i), values.get(i));
			ack.add("CTRLTYPE", types.get(i)).add("CTRLVALUE", "TOGGLE".equals(types.get(i)) ? s.value : values.get(i));
		}
		link.send(ack.add("STATUS", "0"));
		runRules(String.valueOf(s.uid), s.on ? "OPEN_DOOR" : "CLOSE_DOOR");
	}

	/**
	 * A bed sensor's controls: BED_CALIBRATION 0 measures the empty bed, 1 the occupied bed (each
	 * done by the time the app asks after its countdown: CALI status 0, phase 1 then 2);
	 * CHANGE_DIRECTION NORMAL/INVERTED turns its measurement direction (dir 1/0). The ack's STATUS
	 * is the sensor's JSON answer.
	 */
	private void bedControl(CloudServer.Link link, Frame ack, Home.Sensor s, String type, String value) {
		Map<String, String> bed = s.settings("BED");
		if ("BED_CALIBRATION".equals(type)) {
			bed.put("STATUS", "0");
			bed.put("PHASE", "0".equals(value) ? "1" : "2");
		} else if ("CHANGE_DIRECTION".equals(type)) {
			bed.put("DIR", "NORMAL".equals(value) ? "1" : "0");
		}
		link.send(ack.add("CTRLTYPE", type).add("CTRLVALUE", value).add("STATUS", "{\"errno\": 0}"));
	}

	/** GET_SENSORDATACTRL: the sensor's current control values, marked FROM_SERVER. */
	private void controlState(CloudServer.Link link, Frame req) {
		Home.Sensor s = home.sensor(req.get("SENSOR_UID"));
		Frame r = link.reply(req, "SENSORDATACTRL_ACK").add("MESSAGEID", "0").add("OPU_UID", req.get("OPU_UID"))
				.add("SENSOR_UID", req.get("SENSOR_UID")).add("INDEX", "1").add("FROM_SERVER", "1");
		if (s == null) {
			link.send(r.add("STATUS", "404"));
			return;
		}
		Map<String, String> ctrl = s.settings("CTRL");
		if (ctrl.isEmpty() && "Thermostat".equalsIgnoreCase(s.typeName)) {
			// what a thermostat reports: the room's degrees, its set points, mode, fan and humidity
			ctrl.put("DEGREE", "72");
			ctrl.put("COOL_DEGREE", "78");
			ctrl.put("HEAT_DEGREE", "66");
			ctrl.put("MODE", "AUTO");
			ctrl.put("FAN", "FAN AUTO");
			ctrl.put("HUMIDITY", "45");
			ctrl.put("ALLOW_AUTO", "1");
			ctrl.put("TEMPERATURE_UNIT", "F");
		}
		if (ctrl.isEmpty() && !s.settings.containsKey("HUE")) { // a light's state is its bridge's (HUE_STATUS)
			r.add("CTRLTYPE", "SWITCH").add("CTRLVALUE", s.on ? "255" : "0");
		}
		for (Map.Entry<String, String> e : ctrl.entrySet()) {
			r.add("CTRLTYPE", e.getKey()).add("CTRLVALUE", e.getValue());
		}
		link.send(r.add("STATUS", "0"));
	}

	/**
	 * SENSORDATAPARAM (AGENT_UID, SENSOR_UID): a smart plug's meter (volts, current, freq, power,
	 * power_factor, energy: the power is 0 while it is off) or another sensor's firmware values.
	 */
	private void sensorParams(CloudServer.Link link, Frame req) {
		Home.Sensor s = home.sensor(req.get("SENSOR_UID"));
		Frame r = link.reply(req, "SENSORDATAPARAM").add("MESSAGEID", req.get("MESSAGEID", "0"))
				.add("AGENT_UID", req.get("AGENT_UID")).add("SENSOR_UID", req.get("SENSOR_UID"));
		if (s != null) {
			if (s.typeName.toLowerCase().contains("switch")) {
				double watts = s.on ? Double.parseDouble(s.setting("METER", "LOAD_WATTS", "12.5")) : 0;
				double energy = 0;
				for (double kwh : home.energyLog.getOrDefault(s.uid, Map.of()).values()) {
					energy += kwh;
				}
				param(r, "volts", "120.0");
				param(r, "current", String.format(java.util.Locale.ROOT, "%.3f", watts / 120.0));
				param(r, "freq", "60.0");
				param(r, "power", String.format(java.util.Locale.ROOT, "%.1f", watts));
				param(r, "power_factor", "0.98");
				param(r, "energy", String.format(java.util.Locale.ROOT, "%.2f", energy));
			} else if ("CALI".equals(req.get("QUERY_TYPE"))) {
				// a bed sensor's calibration: status -2 never calibrated, 0 done (phase 1 empty bed, 2 both)
				param(r, "status", s.setting("BED", "STATUS", "-2"));
				param(r, "phase", s.setting("BED", "PHASE", "0"));
				param(r, "step", "0");
			} else {
				param(r, "fw_ver", s.setting("FIRMWARE", "VERSION", "1.0.0"));
				param(r, "fs_ver", "1.0");
				param(r, "wlan_ver", "1.0");
				param(r, "mode", "0");
				param(r, "pars", "0");
				param(r, "dir", s.setting("BED", "DIR", "0"));
				param(r, "version", "1");
			}
		}
		link.send(r);
	}

	private static void param(Frame r, String name, String value) {
		r.add("PARAMNAME", name).add("PARAMVALUE", value);
	}

	/** ENERGY_LOG: the plug's hourly use, ENERGY then STANDARD_TIMESTAMP per hour. */
	private void energyLog(CloudServer.Link link, Frame req) {
		Home.Sensor s = home.sensor(req.get("SENSOR_UID"));
		Frame r = link.reply(req, "ENERGY_LOG").add("SENSOR_UID", req.get("SENSOR_UID"));
		if (s != null) {
			for (Map.Entry<Long, Double> e : home.energyLog.getOrDefault(s.uid, Map.of()).entrySet()) {
				r.add("ENERGY", String.format(java.util.Locale.ROOT, "%.2f", e.getValue())).add("STANDARD_TIMESTAMP", e.getKey());
			}
		}
		link.send(r);
	}

	/** CTRL_SCHEDULE: OPU_UID, SENSOR_UID, ADSN, REPEAT_PATTERN, ENABLE, then per time TIME, INDEX, CTRLTYPE, CTRLVALUE. */
	private Frame schedule(Frame r, String opuUid, String sensorUid) {
		Home.Sensor s = home.sensor(sensorUid);
		r.add("OPU_UID", opuUid).add("SENSOR_UID", sensorUid).add("ADSN", s != null ? s.sensorId : "");
		List<Home.Schedule> list = new ArrayList<>();
		for (Home.Schedule x : home.ctrlSchedules) {
			if (String.valueOf(x.sensorUid).equals(sensorUid)) {
				list.add(x);
			}
		}
		list.sort(Comparator.comparing(x -> x.time));
		r.add("REPEAT_PATTERN", list.isEmpty() ? "0000000" : list.get(0).repeatPattern)
				.add("ENABLE", list.isEmpty() ? "0" : list.get(0).status);
		for (Home.Schedule x : list) {
			r.add("TIME", x.time).add("INDEX", x.index).add("CTRLTYPE", x.ctrlType).add("CTRLVALUE", x.ctrlValue);
		}
		return r;
	}

	/** CTRL_SCHEDULE (OPU_UID, SENSOR_UID, REPEAT_PATTERN, ENABLE, TIME with its INDEX/CTRLTYPE/CTRLVALUE...): replaced. */
	private void saveSchedule(CloudServer.Link link, Frame req) {
		String sensorUid = req.get("SENSOR_UID");
		long uid = Home.parse(sensorUid);
		home.ctrlSchedules.removeIf(x -> x.sensorUid == uid);
		String repeat = req.get("REPEAT_PATTERN", "0000000");
		String enable = req.get("ENABLE", "1");
		Home.Schedule current = null;
		for (String[] p : req.pairs) {
			switch (p[0]) {
				case "TIME":
					current = new Home.Schedule();
					current.opuUid = Home.parse(req.get("OPU_UID"));
					current.sensorUid = uid;
					current.repeatPattern = repeat;
					current.status = enable;
					current.time = p[1];
					home.ctrlSchedules.add(current);
					break;
				case "INDEX":
					if (current != null) {
						current.index = p[1];
					}
					break;
				case "CTRLTYPE":
					if (current != null) {
						current.ctrlType = p[1];
					}
					break;
				case "CTRLVALUE":
					if (current != null) {
						current.ctrlValue = p[1];
					}
					break;
				default:
					break;
			}
		}
		if (current == null) {
			// a pattern or enable change only: keep one entry to carry them
			Home.Schedule x = new Home.Schedule();
			x.opuUid = Home.parse(req.get("OPU_UID"));
			x.sensorUid = uid;
			x.repeatPattern = repeat;
			x.status = enable;
			x.time = "";
			if (req.has("ADSN")) {
				home.ctrlSchedules.add(x);
			}
		}
		server.pushToHome(home.gatewayOf(sensorUid), schedule(push("CTRL_SCHEDULE"), req.get("OPU_UID"), sensorUid));
	}

	private void linkage(CloudServer.Link link, Frame req) {
		Home.Sensor s = home.sensor(req.get("SENSOR_UID"));
		Frame r = link.reply(req, "CTRL_LINKAGE").add("SENSOR_UID", req.get("SENSOR_UID"));
		if (s != null) {
			for (Map.Entry<String, String> e : s.settings("CTRL_LINKAGE").entrySet()) {
				r.add(e.getKey(), e.getValue());
			}
		}
		link.send(r);
	}

	/** CTRL_LINKAGE (THAT_UID the configured sensor, REPEAT_PATTERN, ENABLE, INDEX, START_AFTER...): stored. */
	private void saveLinkage(CloudServer.Link link, Frame req) {
		String uid = req.get("THAT_UID", req.get("SENSOR_UID"));
		Home.Sensor s = home.sensor(uid);
		if (s == null) {
			return;
		}
		Map<String, String> l = s.settings("CTRL_LINKAGE");
		l.clear();
		for (String[] p : req.pairs) {
			l.put(p[0], p[1]);
		}
		Frame r = push("CTRL_LINKAGE").add("SENSOR_UID", uid);
		for (Map.Entry<String, String> e : l.entrySet()) {
			r.add(e.getKey(), e.getValue());
		}
		server.pushToHome(home.gatewayOf(uid), r);
	}

	// ---- light bridges ----

	private Frame bridges(Frame r, String opuUid) {
		r.add("OPU_UID", opuUid);
		for (Home.HueBridge b : home.hueBridges) {
			if (String.valueOf(b.opuUid).equals(opuUid)) {
				r.add("BRIDGE_MAC", b.mac);
			}
		}
		return r;
	}

	/** DISCOVER_HUE (CLIENT_UID, OPU_UID): the bridges on the gateway's network are added, with one light each. */
	private void discoverHue(CloudServer.Link link, Frame req) {
		long opu = Home.parse(req.get("OPU_UID"));
		int found = 0;
		for (String mac : home.discoverableBridges) {
			boolean known = false;
			for (Home.HueBridge b : home.hueBridges) {
				known |= b.mac.equals(mac) && b.opuUid == opu;
			}
			if (!known) {
				Home.HueBridge b = new Home.HueBridge();
				b.opuUid = opu;
				b.mac = mac;
				b.lights.put("1", "{\"state\":{\"on\":false,\"bri\":254,\"hue\":0,\"sat\":0,\"reachable\":true},\"name\":\"Hue light 1\"}");
				home.hueBridges.add(b);
				found++;
			}
		}
		link.send(link.reply(req, "DISCOVER_HUE_ACK").add("OPU_UID", opu).add("STATUS", "0").add("NUM", found));
		link.push(bridges(push("HUE_BRIDGE_LIST"), String.valueOf(opu)));
	}

	private void removeBridge(CloudServer.Link link, Frame req) {
		long opu = Home.parse(req.get("OPU_UID"));
		home.hueBridges.removeIf(b -> b.opuUid == opu && b.mac.equals(req.get("BRIDGE_MAC")));
		link.send(link.reply(req, "REMOVE_HUE_BRIDGE_ACK").add("OPU_UID", opu).add("BRIDGE_MAC", req.get("BRIDGE_MAC")));
	}

	private Home.HueBridge bridge(String mac) {
		for (Home.HueBridge b : home.hueBridges) {
			if (b.mac.equals(mac)) {
				return b;
			}
		}
		return null;
	}

	/** GET_HUE_STATUS (BRIDGE_MAC, INDEX; 0 = all lights as one JSON object by index). */
	private void hueStatus(CloudServer.Link link, Frame req) {
		link.send(hueStatusFrame(link.reply(req, "HUE_STATUS"), req));
	}

	private Frame hueStatusFrame(Frame r, Frame req) {
		Home.HueBridge b = bridge(req.get("BRIDGE_MAC"));
		String index = req.get("INDEX", "0");
		r.add("OPU_UID", req.get("OPU_UID")).add("SENSOR_UID", req.get("SENSOR_UID")).add("BRIDGE_MAC", req.get("BRIDGE_MAC"))
				.add("INDEX", index).add("STATUS", b != null ? "0" : "404");
		if (b == null) {
			return r;
		}
		String text;
		if ("0".equals(index)) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<String, String> e : b.lights.entrySet()) {
				sb.append(sb.length() > 1 ? "," : "").append('"').append(e.getKey()).append("\":")
						.append(org.json.simple.JSONValue.toJSONString(e.getValue()));
			}
			text = sb.append('}').toString();
		} else {
			text = b.lights.getOrDefault(index, "");
		}
		for (int i = 0; i < text.length(); i += 200) {
			r.add("MESSAGE", text.substring(i, Math.min(text.length(), i + 200)));
		}
		return r;
	}

	/** CONTROL_HUE (BRIDGE_MAC, INDEX, MESSAGE parts: the new state as JSON): applied, acknowledged, pushed. */
	private void controlHue(CloudServer.Link link, Frame req) {
		Home.HueBridge b = bridge(req.get("BRIDGE_MAC"));
		String index = req.get("INDEX", "1");
		String change = String.join("", req.getAll("MESSAGE"));
		boolean ok = b != null && b.lights.containsKey(index);
		if (ok) {
			b.lights.put(index, mergeState(b.lights.get(index), change));
		}
		link.send(link.reply(req, "CONTROL_HUE_ACK").add("STATUS", ok ? "0" : "404"));
		if (ok) {
			server.pushToHome(home.gateway(b.opuUid), hueStatusFrame(push("HUE_STATUS"), req));
		}
	}

	/** The light's JSON with the "state" members of the change put over its own. */
	@SuppressWarnings("unchecked")
	static String mergeState(String light, String change) {
		try {
			org.json.simple.JSONObject l = (org.json.simple.JSONObject) org.json.simple.JSONValue.parse(light);
			Object c = org.json.simple.JSONValue.parse(change);
			if (l == null || !(c instanceof org.json.simple.JSONObject)) {
				return light;
			}
			org.json.simple.JSONObject cj = (org.json.simple.JSONObject) c;
			Object changedState = cj.containsKey("state") ? cj.get("state") : cj;
			org.json.simple.JSONObject state = (org.json.simple.JSONObject) l.get("state");
			if (state == null) {
				state = new org.json.simple.JSONObject();
				l.put("state", state);
			}
			state.putAll((Map<Object, Object>) changedState);
			return l.toJSONString();
		} catch (RuntimeException e) {
			return light;
		}
	}

	// ---- voice-assistant names ----

	/**
	 * DEVICE_ALIAS (ALIAS_TYPE, ENABLE: the assistant is linked to the account), then per gateway
	 * OPU_UID, DISPLAYNAME, LINESTATE, ALIAS and per device an assistant can name SENSOR_UID,
	 * DISPLAYNAME, TYPE_ID, TYPE_NAME, LINESTATE, ALIAS (each group ends with its ALIAS).
	 */
	private Frame aliases(Frame r, Home.Account a, String type) {
		r.add("ALIAS_TYPE", type).add("ENABLE", home.linkedAssistants.contains(type) ? "1" : "0");
		for (Home.Gateway g : home.gatewaysOf(a)) {
			r.add("OPU_UID", g.uid).add("DISPLAYNAME", g.name).add("LINESTATE", g.online ? "1" : "0")
					.add("ALIAS", g.setting("DEVICE_ALIAS", type, ""));
			for (Home.Sensor s : g.sensors) {
				if (List.of("Switch", "Meter Switch", "DoorLock", "Wifi Garage Opener").contains(s.typeName)) {
					r.add("SENSOR_UID", s.uid).add("DISPLAYNAME", s.name).add("TYPE_ID", s.typeId).add("TYPE_NAME", s.typeName)
							.add("LINESTATE", s.online ? "1" : "0").add("ALIAS", s.setting("DEVICE_ALIAS", type, ""));
				}
			}
		}
		return r;
	}

	/** UPDATE_DEVICE_ALIAS (ALIAS_TYPE, OPU_UID or SENSOR_UID, ALIAS): the device's name for that assistant. */
	private void updateAlias(CloudServer.Link link, Frame req) {
		Home.Node n = home.node(req.has("OPU_UID") ? req.get("OPU_UID") : req.get("SENSOR_UID"));
		if (n != null) {
			n.settings("DEVICE_ALIAS").put(req.get("ALIAS_TYPE"), req.get("ALIAS", ""));
		}
		link.send(link.reply(req, "UPDATE_DEVICE_ALIAS_ACK").add("STATUS", n != null ? "0" : "404"));
	}

	// ---- notices, activity ----

	/** GET_NOTICE_LOG (OPU_UID, MAX, STANDARD_TIMESTAMP cursor: older than it, 0 = newest). */
	private void noticeLog(CloudServer.Link link, Frame req) {
		long opu = Home.parse(req.get("OPU_UID"));
		long before = Home.parse(req.get("STANDARD_TIMESTAMP", "0"));
		int max = (int) Math.max(1, Home.parse(req.get("MAX", "30")));
		List<Home.Notice> list = new ArrayList<>();
		int total = 0;
		for (Home.Notice n : home.notices) {
			if (n.opuUid == opu) {
				total++;
				if (before <= 0 || n.time < before) {
					list.add(n);
				}
			}
		}
		list.sort(Comparator.comparingLong((Home.Notice n) -> n.time).reversed());
		List<Home.Notice> page = list.subList(0, Math.min(max, list.size()));
		long cursor = page.isEmpty() ? before : page.get(page.size() - 1).time;
		Frame r = link.reply(req, "NOTICE_LOG").add("OPU_UID", opu).add("TOTAL", total).add("STANDARD_TIMESTAMP", cursor);
		for (Home.Notice n : page) {
			r.add("STANDARD_DATETIME", n.time).add("VALUENAME", n.valueName).add("SENSOR_NAME", n.sensorName)
					.add("BY", n.by).add("EVENT_ID", n.eventId);
		}
		link.send(r);
	}

	/**
	 * GET_ACTIVITY_DATA (OPU_UID, SENSOR_UID, START_TIME, then END_TIME for a range or COUNT for that
	 * many records back from START_TIME): the alarm states, newest first, ENDS "1" on the last part.
	 */
	private void activityData(CloudServer.Link link, Frame req) {
		List<Home.ActivityRecord> list = activityRecords(req, "START_TIME", "END_TIME", false);
		int perPart = 200;
		int parts = Math.max(1, (list.size() + perPart - 1) / perPart);
		for (int p = 0; p < parts; p++) {
			Frame r = link.reply(req, "ACTIVITY_DATA").add("OPU_UID", req.get("OPU_UID"));
			for (int i = p * perPart; i < Math.min(list.size(), (p + 1) * perPart); i++) {
				Home.ActivityRecord a = list.get(i);
				r.add("SENSOR_UID", a.sensorUid).add("STANDARD_DATETIME", a.time).add("ALARMSTATE", a.value > 6 ? "1" : "0");
			}
			link.send(r.add("ENDS", p == parts - 1 ? "1" : "0"));
		}
	}

	/** A sensor's records in [start, end] when the request names an end, else the COUNT at or before start. */
	private List<Home.ActivityRecord> activityRecords(Frame req, String startKey, String endKey, boolean motionOnly) {
		long sensor = Home.parse(req.get("SENSOR_UID"));
		long start = Home.parse(req.get(startKey, "0"));
		long end = req.has(endKey) ? Home.parse(req.get(endKey)) : -1;
		int count = req.has("COUNT") ? (int) Home.parse(req.get("COUNT")) : Integer.MAX_VALUE;
		List<Home.ActivityRecord> list = new ArrayList<>();
		for (Home.ActivityRecord a : home.activity) {
			if (a.sensorUid == sensor && (!motionOnly || a.motion) && (end >= 0 ? a.time >= start && a.time <= end : a.time <= start)) {
				list.add(a);
			}
		}
		list.sort(Comparator.comparingLong((Home.ActivityRecord a) -> a.time).reversed());
		return list.subList(0, Math.min(count, list.size()));
	}

	/** GET_MOTION_ACTIVITY_DATA (OPU_UID, SENSOR_UID, QUERY_START_TIME, QUERY_END_TIME or COUNT): per hour STARTTIME, ENDTIME and the motion COUNT. */
	private void motionActivity(CloudServer.Link link, Frame req) {
		Frame r = link.reply(req, "MOTION_ACTIVITY_DATA").add("OPU_UID", req.get("OPU_UID")).add("SENSOR_UID", req.get("SENSOR_UID"));
		for (Home.ActivityRecord a : activityRecords(req, "QUERY_START_TIME", "QUERY_END_TIME", true)) {
			r.add("STARTTIME", a.time).add("ENDTIME", a.time + 3_600_000L).add("COUNT", a.value);
		}
		link.send(r);
	}

	// ---- camera Wi-Fi ----

	private void wifiList(CloudServer.Link link, Frame req) {
		Frame r = link.reply(req, "WIFI_LIST").add("AGENT_UID", req.get("AGENT_UID"));
		for (Map.Entry<String, Integer> e : home.visibleWifi.entrySet()) {
			r.add("SSID", e.getKey()).add("STRENGTH", e.getValue());
		}
		link.send(r);
	}

	private Frame wifiConfigs(Frame r, String cameraUid) {
		r.add("AGENT_UID", cameraUid);
		for (Home.WifiConfig w : home.wifiConfigs) {
			if (String.valueOf(w.cameraUid).equals(cameraUid)) {
				r.add("SSID", w.ssid).add("STATUS", home.visibleWifi.containsKey(w.ssid) ? "1" : "0")
						.add("SELECTED", w.selected ? "1" : "0").add("CONFIG_ID", w.id);
			}
		}
		return r;
	}

	/** WIFI_CONFIG_ADD (AGENT_UID, SSID, KEY, CONFIG_ID; OPU_UID and TIMEZONE when a camera joins a gateway). */
	private void addWifi(CloudServer.Link link, Frame req) {
		long camera = Home.parse(req.get("AGENT_UID"));
		Home.WifiConfig w = null;
		for (Home.WifiConfig x : home.wifiConfigs) {
			if (x.cameraUid == camera && (String.valueOf(x.id).equals(req.get("CONFIG_ID")) || x.ssid.equals(req.get("SSID")))) {
				w = x;
			}
		}
		if (w == null) {
			w = new Home.WifiConfig();
			w.id = home.nextId();
			w.cameraUid = camera;
			home.wifiConfigs.add(w);
		}
		w.ssid = req.get("SSID", w.ssid);
		w.key = req.get("KEY", w.key);
		link.send(link.reply(req, "WIFI_CONFIG_ADD_ACK").add("AGENT_UID", camera).add("CONFIG_ID", w.id).add("STATUS", "0"));
	}

	private void selectWifi(CloudServer.Link link, Frame req) {
		long camera = Home.parse(req.get("AGENT_UID"));
		boolean select = !"0".equals(req.get("SELECTED", "1"));
		for (Home.WifiConfig w : home.wifiConfigs) {
			if (w.cameraUid == camera) {
				w.selected = select && String.valueOf(w.id).equals(req.get("CONFIG_ID"));
			}
		}
		link.send(link.reply(req, "WIFI_CONFIG_SELECT_ACK").add("AGENT_UID", camera).add("CONFIG_ID", req.get("CONFIG_ID"))
				.add("STATUS", "0"));
	}

	private void removeWifi(CloudServer.Link link, Frame req) {
		boolean removed = home.wifiConfigs.removeIf(w -> String.valueOf(w.id).equals(req.get("CONFIG_ID")));
		link.send(link.reply(req, "WIFI_CONFIG_REM_ACK").add("CONFIG_ID", req.get("CONFIG_ID")).add("STATUS", removed ? "0" : "1"));
	}

	/** WIFI_CONFIG_INFO (AGENT_UID): the network the camera uses now and its signal. */
	private void wifiInfo(CloudServer.Link link, Frame req) {
		long camera = Home.parse(req.get("AGENT_UID"));
		Frame r = link.reply(req, "WIFI_CONFIG_INFO").add("AGENT_UID", camera);
		for (Home.WifiConfig w : home.wifiConfigs) {
			if (w.cameraUid == camera && w.selected) {
				r.add("SSID", w.ssid).add("CONFIG_ID", w.id).add("WIFI_STRENGTH", home.visibleWifi.getOrDefault(w.ssid, 0));
			}
		}
		link.send(r);
	}

	private void sensorWifi(CloudServer.Link link, Frame req) {
		Home.Sensor s = home.sensor(req.get("SENSOR_UID"));
		link.send(link.reply(req, "AD_WIFI_INFO").add("OPU_UID", req.get("OPU_UID")).add("SENSOR_UID", req.get("SENSOR_UID"))
				.add("SSID", s != null ? s.setting("WIFI", "SSID", "HomeNet") : "")
				.add("STRENGTH", s != null ? s.setting("WIFI", "STRENGTH", "3") : "0"));
	}

	// ---- insta-video shares ----

	/** START_SHARE / STOP_SHARE (OPU_UID): the sharer list changes; the home gets SHARE_NOTICE and SHARE_LIST. */
	private void share(CloudServer.Link link, Frame req, boolean start) {
		Home.Gateway g = home.gateway(req.get("OPU_UID"));
		if (g != null) {
			share(link.account, g, start);
		}
	}

	/**
	 * A user starts or stops sharing a phone camera with a home: the home hears SHARE_NOTICE
	 * (ENABLE 1 / 0, since EVENT_TIME) and the list of who shares (SHARE_LIST).
	 */
	void share(Home.Account a, Home.Gateway g, boolean start) {
		if (start) {
			if (!home.sharing.contains(a.uid)) {
				home.sharing.add(a.uid);
			}
		} else {
			home.sharing.remove(Long.valueOf(a.uid));
		}
		server.pushToHome(g, push("SHARE_NOTICE").add("OPU_UID", g.uid).add("USER_UID", a.uid)
				.add("FIRST_NAME", a.firstName).add("LAST_NAME", a.lastName).add("ENABLE", start ? "1" : "0")
				.add("EVENT_TIME", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(new java.util.Date())));
		Frame list = push("SHARE_LIST").add("OPU_UID", g.uid);
		for (Long uid : home.sharing) {
			Home.Account s = home.account(uid);
			if (s != null && home.gatewaysOf(s).contains(g)) {
				list.add("USER_UID", s.uid).add("FIRST_NAME", s.firstName).add("LAST_NAME", s.lastName);
			}
		}
		server.pushToHome(g, list);
	}

	// ---- speed test (the relay end is RelayServer) ----

	/** START_TEST (AGENT_UID, TYPE): a test id and the relay to use (HBR_IP, HBR_PORT). */
	private void startTest(CloudServer.Link link, Frame req) {
		int id = (int) (home.nextId() % 1_000_000);
		RelayServer relay = server.getRelay();
		relay.newTest(id, req.get("AGENT_UID"), req.get("TYPE", "2"), link);
		link.send(link.reply(req, "START_TEST_ACK").add("AGENT_UID", req.get("AGENT_UID")).add("TYPE", req.get("TYPE", "2"))
				.add("TEST_ID", id).add("HBR_IP", relay.getHost()).add("HBR_PORT", relay.getPort()));
	}

	/** TEST_PING: sent back as it came (the app times the round trip by its own TIMESTAMP). */
	private void testPing(CloudServer.Link link, Frame req) {
		Frame r = link.reply(req, "TEST_PING");
		r.pairs.addAll(req.pairs);
		link.send(r);
	}

	private void testReport(CloudServer.Link link, Frame req) {
		Map<String, String> report = new LinkedHashMap<>();
		for (String[] p : req.pairs) {
			report.put(p[0], p[1]);
		}
		home.speedReports.add(report);
	}
}
