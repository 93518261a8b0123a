package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvovo.dragon.CloudTest;
import com.ralvovo.standin.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.ralvovo.dragon.OGApplication;
import com.ralvovo.dragon.OGFamilyAppActivity;
import com.ralvovo.dragon.PushNoticeHandler;
import com.ralvovo.wwalarmdragon.R;
import com.ralvovo.dragon.health.comgo.common.model.ComgoHrsInfo;
import com.ralvovo.dragon.health.comgo.common.model.ComgoRawInfo;
import com.ralvovo.model.ConferenceParticipant;
import com.ralvovo.model.HbrTestState;
import com.ralvovo.model.MediaConference;
import com.ralvovo.utils.CountryCodeHelper;
import com.ralvovo.utils.DateUtils;
import com.ralvovo.utils.DeviceAccessPolicy;
import com.ralvovo.utils.DeviceResourceMaps;
import com.ralvovo.utils.DomainConfig;
import com.ralvovo.utils.Validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.CopyOnWriteArrayList;

import app.proto.packet.Packet;

/**
 * The control layer's jobs after signing in: each drives the sender as its screen does and checks what the
 * manager holds and what the stand-in's state became.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlJobsTest extends CloudTest {

	@Test
	public void deviceRenameStatusAndSetting() {
		signedIn();
		DeviceManager devices = DeviceManager.getInstance();
		DeviceCommandSender.getInstance().renameDevice("Back Door", "3", "40001");
		await("the renamed sensor", () -> "Back Door".equals(devices.findSensor("40001").getName()), 5000);
		assertEquals("Back Door", server.getHome().sensor("40001").name);

		server.setOnline(30001, false);
		await("the camera off line", () -> !devices.findIpcamByUid("30001").isOnline(), 5000);

		DeviceCommandSender.getInstance().setSaveDays("20001", "7");
		await("the kept days", () -> "7".equals(devices.findOpuByUid("20001").getNote()), 5000);
		assertEquals("7", server.getHome().gateway(20001).setting("SAVE_DAYS", "DAYS", null));

		// CameraActionMenu: pan, then keep the position as the camera's home
		MessageSender.getInstance().moveCamera("30001", 2);
		MessageSender.getInstance().saveDefaultPosition("30001");
		await("the camera moved", () -> "10".equals(server.getHome().camera("30001").setting("PTZ", "HOME_TILT", null)), 5000);
	}

	@Test
	public void armEventsSnapshotsAndPushSettings() {
		signedIn();
		EventManager events = EventManager.getInstance();
		ApiClient.getInstance().setArmMode("20001", "2", null);
		await("armed stay", () -> "2".equals(DeviceManager.getInstance().findOpuByUid("20001").getStatusCode()), 5000);
		// the app takes the mode from SET_ARM_ON_ACK, which the server sends before it sets the gateway's mode
		await("stay at the server", () -> Home.STAY.equals(server.getHome().gateway(20001).arm), 5000);
		ApiClient.getInstance().disarm("20001", null);
		await("disarmed", () -> "0".equals(DeviceManager.getInstance().findOpuByUid("20001").getStatusCode()), 5000);

		List<Object> seen = observe(events);
		ApiClient.getInstance().requestEventList(20, 1, "20001", "-1");
		awaitGroup(seen, "OPU_EVENT_LIST");
		assertEquals(3, events.getEventGroup("20001").getEvents().size());
		Home.Event withSnapshot = server.getHome().events.get(2);
		String eventId = String.valueOf(withSnapshot.id);
		ApiClient.getInstance().requestSnapshot(eventId, "30002", 1, 1);
		awaitGroup(seen, "VIEW_SNAPSHOT_ACK");
		assertTrue(Arrays.equals(withSnapshot.snapshots.get(30002L).get(0), events.getJpeg(eventId, "30002")));

		events.sendPushAudio(false, 1);
		await("push audio off", () -> !server.getHome().findLogin(USER).pushAudio, 5000);
	}

	@Test
	public void plugSwitchEnergyAndLightBridge() {
		signIn();
		SensorDataManager sensors = SensorDataManager.getInstance();
		List<Object> seen = observe(sensors);
		sensors.sendControl("20001", "40003", "SWITCH", "0");
		awaitGroup(seen, "SENSORDATACTRL_ACK");
		assertEquals("0", sensors.getSensorData().getStatus());
		// the ack seen may answer the GET_SENSORDATACTRL the app sends for each control device as it reads the sign-in's
		// device list, before the server has handled this control
		await("the plug off at the server", () -> !server.getHome().sensor("40003").on, 5000);

		DeviceCommandSender.getInstance().getEnergyLog("40003");
		awaitGroup(seen, "ENERGY_LOG");
		assertEquals(24, sensors.getEnergyLogs("40003").size());

		DeviceCommandSender.getInstance().discoverHue("20001");
		await("the bridge found", () -> server.getHome().hueBridges.size() == 1, 5000);
		DeviceCommandSender.getInstance().getHueStatus("20001", "00178801AABB", "", "0");
		awaitGroup(seen, "HUE_STATUS");
	}

	@Test
	public void locatorPositionAndGeofence() {
		signIn();
		SensorMessageHandler locator = SensorMessageHandler.getInstance();
		List<Object> seen = observe(locator);
		SensorCommandSender.getInstance().requestLrgLocation("20001", "40007", "1");
		awaitGroup(seen, "LRG_LOCATION");
		assertEquals("40.7128", locator.getSensorLocation("40007").getSensorName());
		assertEquals("-74.0060", locator.getSensorLocation("40007").getSensorModel());

		SensorCommandSender.getInstance().sendGeofence("20001", "40007", "", "Park", "2 Park Ave", 40.75, -73.98, 300, "1");
		await("the geofence saved", () -> server.getHome().geofences.size() == 2, 5000);
		SensorCommandSender.getInstance().getGeofence("20001", "40007");
		awaitGroup(seen, "GEOFENCE");
	}

	@Test
	public void usersProfileAndContacts() {
		signIn();
		UserManager users = UserManager.getInstance();
		List<Object> seen = observe(users);
		ManagementCommandSender.getInstance().requestProfile();
		awaitGroup(seen, "PROFILE");
		assertEquals("demo@example.com", users.getProfile().getKey());

		users.sendAddUser("5550188", "Dan", "Brown", "20001", "1");
		await("the member added", () -> server.getHome().members.size() == 2, 5000);
		ManagementCommandSender.getInstance().requestUserList();
		awaitGroup(seen, "USER_LIST");
		assertEquals(2, users.getUsers().get(0).getAccounts().size());

		ContactManager contacts = ContactManager.getInstance();
		contacts.addContactIfAbsent("20001", "Carol", "White", "5550177", "", "0", "1", 0);
		await("the contact stored", () -> server.getHome().contacts.size() == 2, 5000);
		contacts.requestPhoneList("20001");
		await("the contact listed", () -> contacts.findOwner("20001") != null && contacts.findOwner("20001").getDevices().size() == 2, 5000);
	}

	@Test
	public void cameraWifiConfiguration() {
		signIn();
		WifiApManager wifi = WifiApManager.getInstance();
		List<Object> seen = observe(wifi);
		WifiApCommands.getInstance().requestWifiList("30001");
		awaitGroup(seen, "WIFI_LIST");
		assertEquals(2, wifi.getSignalList().size());
		WifiApCommands.getInstance().addWifiConfig("30001", "Guest", "guest-key", null);
		await("the network stored", () -> server.getHome().wifiConfigs.size() == 2, 5000);
		WifiApCommands.getInstance().requestWifiConfigList("30001");
		awaitGroup(seen, "WIFI_CONFIG_LIST");
		assertEquals(2, wifi.getConfigList().size());
		// the select's answer brings the camera's list again, with the new choice
		WifiApCommands.getInstance().selectWifiConfig("30001", wifi.getConfigList().get(1).getTitle(), "1");
		await("the list with Guest chosen", () -> wifi.getConfigList().size() == 2 && "1".equals(wifi.getConfigList().get(1).getCode()), 5000);
	}

	@Test
	public void meetingMembersAndShares() {
		signIn();
		ConferenceParticipant alice = new ConferenceParticipant();
		alice.setType("1");
		alice.setUid("10002");
		MediaConfManager.getInstance().setCurrentConf(new MediaConference("Family", new ArrayList<>(Arrays.asList(alice))));
		List<Object> seen = observe(MediaConfManager.getInstance());
		MediaConfCommandSender.getInstance().startMediaConf("Family", new ArrayList<>(Arrays.asList(alice)));
		awaitGroup(seen, "START_MEDIA_CONF_ACK");
		assertTrue(MediaConfManager.getInstance().isInProgress());
		assertEquals(1, server.getHome().conferences.size());
		List<Object> members = observe(MemberListManager.getInstance());
		MemberListManager.getInstance().requestList();
		awaitGroup(members, "GET_MLIST_ACK");
		assertEquals(1, MemberListManager.getInstance().getEntries().size());

		List<Object> shares = observe(ShareListManager.getInstance());
		ShareCommandSender.getInstance().startShare("20001");
		awaitGroup(shares, "SHARE_LIST");
		assertEquals(1, ShareListManager.getInstance().getShareList().size());
		assertTrue(server.getHome().sharing.contains(10001L));
	}

	/** Alice's meeting, joined and then joined again: its news, sent each time, lists each member once. */
	@Test
	public void aMeetingsNewsAgainListsEachMemberOnce() {
		signIn();
		Home.Conference plans = server.meet(10002, "Plans", 10001);
		await("the meeting's notice", () -> MediaConfManager.getInstance().getCurrentConf() != null
				&& String.valueOf(plans.id).equals(MediaConfManager.getInstance().getCurrentConf().getConfId()), 5000);
		List<Object> seen = observe(MediaConfManager.getInstance());
		for (int i = 1; i <= 2; i++) {
			long n = i;
			MediaConfCommandSender.getInstance().joinMediaConf(String.valueOf(plans.id));
			await("the meeting's news", () -> seen.stream().filter(o -> o instanceof Packet && "MEDIA_CONF_INFO".equals(((Packet) o).getGroupName())).count() >= n, 5000);
		}
		assertEquals(2, MediaConfManager.getInstance().getCurrentConf().getParticipants().size());
	}

	@Test
	public void activityNoticeLogRulesAndScenes() {
		signIn();
		long now = System.currentTimeMillis();
		List<Object> activity = observe(ActivityDataStore.INSTANCE);
		ActivityDataManager.getInstance().sendMotionActivityData("20001", "40002", now - 25 * 3_600_000L, now);
		awaitGroup(activity, "MOTION_ACTIVITY_DATA");
		assertEquals(24, ActivityDataStore.INSTANCE.getActivityRecords("40002").size());

		List<Object> notices = observe(NoticeLogManager.Companion.getInstance());
		NoticeLogManager.Companion.getInstance().requestNoticeLog("20001", 20, String.valueOf(now));
		awaitGroup(notices, "NOTICE_LOG");

		List<Object> rules = observe(RuleManager.getInstance());
		RuleManager.getInstance().requestRules();
		awaitGroup(rules, "RULES");
		RuleManager.getInstance().deleteRule("60001");
		await("the rule gone", () -> server.getHome().rules.isEmpty(), 5000);

		SceneManager.INSTANCE.triggerScene("61001");
		await("the scene ran", () -> !server.getHome().sensor("40003").on, 5000);
	}

	@Test
	public void healthMeasurementUpload() {
		signIn();
		ComgoDataManager health = ComgoDataManager.getInstance();
		List<Object> seen = observe(health);
		ComgoHrsInfo hrs = new ComgoHrsInfo("2024", "1", "2", "3", "4", "5", 75, 97, 118, 78, false);
		health.saveStep1Data("40002", hrs);
		awaitGroup(seen, "SAVE_COMGO_STEP1_DATA_ACK");
		String measureId = server.getHome().health.get(1).measureId;
		ComgoRawInfo[] raws = new ComgoRawInfo[1300];
		for (int i = 0; i < raws.length; i++)
			raws[i] = new ComgoRawInfo(Arrays.copyOf(new byte[] {(byte) i, (byte) (i >> 8)}, 20));
		health.reportComgoData(measureId, hrs, raws, null);
		awaitGroup(seen, "COMGO_ANALYSIS_RESULT");
		int entries = 0;
		for (String raw : server.getHome().health.get(1).raw)
			entries += raw.length() / raws[0].getUuidString().length();
		assertEquals(raws.length, entries);
	}

	@Test
	public void speedTestThroughTheRelay() {
		signIn();
		List<Object> states = observe(SpeedTestManager.getInstance());
		SpeedTestManager.getInstance().startTest("30001", false);
		await("the relay report", () -> states.stream().anyMatch(s -> ((HbrTestState) s).status == 16), 10000);
	}

	@Test
	public void webConfigurationAndAnnouncement() {
		server.getHome().announcementTitle = "Maintenance";
		server.getHome().announcementContent = "Service pauses at night";
		server.getHome().announcementId = 7;
		server.getHome().webConfig.put("faq", server.getWebUrl() + "/help");
		signIn();
		AppSession session = OGApplication.getInstance().getSessionManager();
		await("the announcement", () -> "Maintenance".equals(session.announcementTitle), 5000);
		// the fetcher's thread sets the text after the title
		await("the announcement's text", () -> "Service pauses at night".equals(session.announcementContent), 5000);
		await("the fetched FAQ address", () -> (server.getWebUrl() + "/help").equals(DomainConfig.getFaqUrl()), 5000);
	}

	@Test
	public void activationAndZwaveInclusionWithTheDskDialog() {
		OGFamilyAppActivity main = signIn();
		// OGActivateActivity: the scanned serial number, to join the gateway
		ActivationManager.getInstance().requestActivation(3, "SNPIR0008", null, "20001");
		await("the new sensor listed", () -> DeviceManager.getInstance().findSensor("40008") != null, 5000);
		assertNotNull(server.getHome().sensor("40008"));

		// the first-generation flow: a Z-Wave device joining by S2 asks for its DSK
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("enable_new_cda", false).commit();
		server.getHome().zwaveInRange.get(0).dsk = "34028-23669";
		PushNoticeHandler.setActivity(main);
		DeviceCommandSender.getInstance().includeZwave("20001", "0"); // AddDevicePopup
		await("the DSK dialog", () -> dskDialog() != null, 5000);
		AlertDialog dsk = dskDialog();
		((EditText) dsk.findViewById(R.id.zwave_dsk_edit_text)).setText("34028-23669");
		dsk.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await("the Z-Wave switch listed", () -> DeviceManager.getInstance().findSensor("40009") != null, 5000);
		assertEquals("34028-23669", server.getHome().gateway(20001).setting("ZWAVE", "DSK", null));
	}

	@Test
	public void helpersOtherPartsCall() {
		OGFamilyAppActivity main = signIn();
		// the camera's service policy (SERVICE_POLICY of its gateway), read by the video screens
		await("the camera's policy", () -> !DeviceAccessPolicy.INSTANCE.isUnavailable("30001"), 5000);
		assertTrue(DeviceAccessPolicy.INSTANCE.hasUnlimitedService("30001"));
		assertTrue(DeviceAccessPolicy.INSTANCE.isUnavailable("39999"));

		// phone numbers (sign-up, password reset, users): the country list and the national number
		CountryCodeHelper phones = CountryCodeHelper.getInstance();
		int us = phones.indexOfDisplayName(main, "US");
		assertEquals("1", phones.getPrefixes(main).get(us));
		assertEquals(phones.getIsoCodes(main).size(), phones.getDisplayNames(main).size());
		assertEquals("2015550123", phones.getNationalNumber("+12015550123", null));
		assertNull(phones.getNationalNumber("+1201", null));

		// the forms' rules
		assertTrue(Validator.isValidPassword("demo1234"));
		assertFalse(Validator.isValidPassword("demo123"));
		assertFalse(Validator.isValidPassword("demo 1234"));
		assertTrue(Validator.isValidName("Ann-Marie"));
		assertFalse(Validator.isValidName("-Ann"));
		assertTrue(Validator.isFourDigits("0123"));
		assertFalse(Validator.isFourDigits("123"));

		// the server's times (epoch ms) as the screens show them, and CDA codes as messages
		String shown = DateUtils.formatMillisDateTime("1700000000000");
		assertEquals(1700000000000L, DateUtils.parseDateTime(shown));
		assertEquals(R.string.cda_code_301, DeviceResourceMaps.errorMessages.get(301));
	}

	private static AlertDialog dskDialog() {
		for (android.app.Dialog d : ShadowAlertDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(R.id.zwave_dsk_edit_text) != null)
				return (AlertDialog) d;
		return null;
	}

	private static List<Object> observe(Observable o) {
		List<Object> seen = new CopyOnWriteArrayList<>();
		o.addObserver((x, arg) -> seen.add(arg));
		return seen;
	}

	private static void awaitGroup(List<Object> packets, String group) {
		await(group, () -> packets.stream().anyMatch(o -> o instanceof Packet && group.equals(((Packet) o).getGroupName())), 5000);
	}
}
