package com.ralvovo.dragon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.ralvovo.wwalarmdragon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main screen after sign-in: tiles, drawer, gateway pager, announcements, tour mode, sign out. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends CloudTest {

	/** Signs in, waits for the gateway on the pager and lets the first-start intro go by. */
	private OGFamilyAppActivity home() {
		OGFamilyAppActivity main = signIn();
		await("the gateway on the pager", () -> StartAndSignInTest.findText(main.getWindow().getDecorView(), "Home"), 15000);
		follow(OGNewReleaseIntro.class, 5000);
		return main;
	}

	private static String nextScreen() {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName().replace("com.ralvovo.dragon.", "") : next.getAction();
	}

	static android.app.AlertDialog dialogTitled(String title) {
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			if (d instanceof android.app.AlertDialog && d.isShowing() && title.contentEquals(shadowOf((android.app.AlertDialog) d).getTitle()))
				return (android.app.AlertDialog) d;
		return null;
	}

	static android.app.AlertDialog dialogSaying(String message) {
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			if (d instanceof android.app.AlertDialog && d.isShowing() && message.contentEquals(shadowOf((android.app.AlertDialog) d).getMessage()))
				return (android.app.AlertDialog) d;
		return null;
	}

	static void press(android.app.AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void tilesOpenTheirScreens() {
		OGFamilyAppActivity main = home();
		ViewGroup grid = main.findViewById(R.id.grid_view);
		android.widget.ListAdapter tiles = ((android.widget.AbsListView) grid).getAdapter();
		List<String> opened = new ArrayList<>();
		for (int i = 0; i < tiles.getCount(); i++) {
			View tile = tiles.getView(i, null, grid);
			String title = ((TextView) tile.findViewById(R.id.grid_item_title)).getText().toString();
			tile.findViewById(R.id.grid_item_layout).performClick();
			opened.add(title + ">" + nextScreen());
		}
		assertEquals(Arrays.asList("Video>media.OGFlipMultiVideoActivity", "Video gram>StorageTabActivity",
				"Automation>automation.OGAutomationActivity", "Energy>temperature.OGTemperatureActivity",
				"Health>dispenser.OGHealthActivity", "Scene>scene.SceneActivity", "Gps>locator.OGLRGLocatorActivity",
				"Users>account.OGUsersActivity", "Insta video>instavideo.OGInstaVideoActivity",
				"Meeting>meeting.OGMeetingActivity", "Demo>null", "Activity>activitytracker.OGActivityTrackerActivity"), opened);
	}

	@Test
	public void sideButtonOpensTheDrawerAndItsItemsOpenTheirScreens() {
		OGFamilyAppActivity main = home();
		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		ListView list = main.findViewById(R.id.left_drawer);
		main.findViewById(R.id.sidebar_toggle_layout).performClick();
		await("the drawer open", () -> { drawer.computeScroll(); return drawer.isDrawerOpen(list); }, 3000);
		List<String> opened = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			list.performItemClick(null, i, i);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			opened.add(nextScreen());
		}
		assertEquals(Arrays.asList(Intent.ACTION_VIEW, null, "innovateCda.InnovateCdaActivity", "device.OGDeviceListActivity",
				"account.OGUsersActivity", "account.OGMyProfileActivity", "historylog.OGHistoryLogActivity",
				"notification.OGNotificationActivity", "VoiceControl.OGVoiceControlActivity", "device.OGDropboxActivity",
				"integration.echo.EchoActivity", "rules.view.RuleListActivity", "OGNetworkTestActivity", "OGNetworkLogActivity",
				"OGDeviceUpdateActivity", "OGAboutActivity"), opened);
		// the professional monitoring item shows the gateway choice of the monitoring subscription
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof com.ralvovo.dragon.ui.OpuSelectionDialogFragment);
	}

	@Test
	public void pagerShowsEachGatewayAndItsArmAndEmergencyButtonsOpenTheirScreens() {
		com.ralvovo.standin.Home.Gateway cabin = new com.ralvovo.standin.Home.Gateway();
		cabin.uid = 20002;
		cabin.name = "Cabin";
		cabin.sn = "001A2B3C4D5F";
		cabin.ownerUid = 10001;
		server.getHome().gateways.add(cabin);
		server.getHome().account(10001).homes.add(cabin.uid);
		OGFamilyAppActivity main = home();
		androidx.viewpager.widget.ViewPager pager = main.findViewById(R.id.viewpager);
		await("both gateways on the pager", () -> pager.getAdapter().getCount() == 2, 5000);
		assertTrue(shown(main.findViewById(R.id.controlsPageIndicator)));
		pager.setCurrentItem(1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		await("the second gateway", () -> StartAndSignInTest.findText(main.getWindow().getDecorView(), "Cabin"), 3000);
		main.findViewById(R.id.arm_flayout).performClick();
		assertEquals("arm.OGArmActivity", nextScreen());
		main.findViewById(R.id.emerg_flayout).performClick();
		assertEquals("OGEmergencyActivity", nextScreen());
	}

	@Test
	public void announcementFromTheWebEndpointShowsUntilNoRemind() {
		server.getHome().announcementTitle = "Service window";
		server.getHome().announcementContent = "The server restarts tonight.";
		server.getHome().announcementId = 7;
		OGFamilyAppActivity main = home();
		await("the announcement", () -> dialogTitled("Service window") != null, 5000);
		android.app.AlertDialog dialog = dialogTitled("Service window");
		assertEquals("The server restarts tonight.", shadowOf(dialog).getMessage().toString());
		press(dialog, android.content.DialogInterface.BUTTON_POSITIVE);
		// saved under the address it came from
		assertEquals(com.ralvovo.utils.UrlUtils.getAfterAnnouncementUrl(main) + "#7", android.preference.PreferenceManager
				.getDefaultSharedPreferences(main).getString("USER_ANNOUNCEMENT_ID", ""));
		// the same announcement is not shown again
		assertFalse(dialog.isShowing());
		bringUp(OGFamilyAppActivity.class, null);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertNull(dialogTitled("Service window"));
	}

	@Test
	public void demoTileSwitchesToTourModeAndItsButtonSignsOut() {
		OGFamilyAppActivity main = home();
		// the Demo tile lies in the grid's fourth row, below the three that fit on screen
		tile(main, R.string.demo);
		press(dialogSaying(main.getString(R.string.you_are_about_to_switch_to_free_tour_mode_)), android.content.DialogInterface.BUTTON_POSITIVE);
		assertTrue(com.ralvovo.model.ProductTourManager.isTourActive());
		OGFamilyAppActivity tour = follow(OGFamilyAppActivity.class, 5000);
		await("the tour gateway", () -> StartAndSignInTest.findText(tour.getWindow().getDecorView(), "Tour Home"), 15000);
		assertTrue(dialogSaying(tour.getString(R.string.tour_welcome)) != null);
		View exit = tour.findViewById(R.id.public_access_button);
		assertTrue(shown(exit));
		assertFalse(StartAndSignInTest.findText(tour.getWindow().getDecorView(), "Demo"));
		exit.performClick();
		OGLoginActivity login = follow(OGLoginActivity.class, 5000);
		assertFalse(com.ralvovo.model.ProductTourManager.isTourActive());
		assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(login).getBoolean("signout", false));
		assertTrue(login.isFinishing() || shown(login.findViewById(R.id.loginBtn)));
	}

	@Test
	public void signOutFromTheProfileReturnsToLoginWithoutSigningIn() {
		OGFamilyAppActivity main = home();
		ListView list = main.findViewById(R.id.left_drawer);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((com.ralvovo.model.DrawerItem) list.getAdapter().getItem(i)).type == 5)
				list.performItemClick(null, i, i);
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		com.ralvovo.dragon.account.OGMyProfileActivity profile = follow(com.ralvovo.dragon.account.OGMyProfileActivity.class, 3000);
		profile.findViewById(R.id.signOut).performClick();
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(profile).getResultCode());
		shadowOf(main).receiveResult(opened, android.app.Activity.RESULT_OK, null);
		Intent login = null;
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
			login = i;
		assertEquals(OGLoginActivity.class.getName(), login.getComponent().getClassName());
		assertFalse(login.getBooleanExtra("AutoSignIn", true));
		assertTrue(main.isFinishing());
	}

	/** A tap on a phone notification opens the main screen with the push's IDENTIFIER; the main screen opens its screen. */
	@Test
	public void notificationIdentifiersOpenTheirScreens() {
		home();
		String[][] links = { { "ARM_OFF_BY", "arm.OGArmActivity" }, { "SET_ARMSTAY_ON_ACK", "arm.OGArmActivity" },
				{ "IPD_UPGRADE_NOTICE", "OGDeviceUpdateActivity" }, { "CDA_NOTICE", "automation.OGAutomationActivity" },
				{ "SHARE_NOTICE", "instavideo.OGInstaVideoActivity" }, { "CONF_NOTICE", "meeting.OGMeetingActivity" },
				{ "EVENT_NOTICE", "media.OGFlipMultiVideoActivity" }, { "OPU_OFFLINE_REMINDER", null } };
		for (String[] link : links) {
			Intent tap = new Intent(RuntimeEnvironment.getApplication(), OGFamilyAppActivity.class)
					.putExtra("IDENTIFIER", link[0]).putExtra("OPU_UID", "20001");
			OGFamilyAppActivity main = bringUp(OGFamilyAppActivity.class, tap);
			assertEquals(link[0], link[1], nextScreen());
			assertNull(main.getIntent().getStringExtra("IDENTIFIER"));
		}
	}
}
