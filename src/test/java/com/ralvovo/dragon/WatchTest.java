package com.ralvovo.dragon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableLink;
import com.ralvovo.dragon.data.VideogramStore;
import com.ralvovo.dragon.listener.SnapshotListener;
import com.ralvovo.dragon.util.DataKey;
import com.ralvovo.dragon.wear.state.WearableCore;
import com.ralvovo.dragon.wearable.service.DragonListenerService;
import com.ralvovo.dragon.wearable.service.NetworkNotificationService;
import com.ralvovo.dragon.wearable.service.WearDataLayerListenerService;
import com.ralvovo.dragon.widget.LayerId;
import com.ralvovo.dragon.widget.LayerRegion;
import com.ralvovo.dragon.widget.LayerView;
import com.ralvovo.dragon.widget.WatchMenuItem;
import com.ralvovo.dragon.widget.MenuState;
import com.ralvovo.standin.Snapshots;
import com.ralvovo.wwalarmdragon.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * The watch app (DragonWearActivity) on the paired-watch link, served by the phone's WearableCore
 * (started by WearDataLayerListenerService) signed in to the stand-in cloud server.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchTest extends CloudTest {
	private ActivityController<DragonWearActivity> watch;
	private ServiceController<WearDataLayerListenerService> phone;
	private ServiceController<DragonListenerService> watchService;
	private View screen;
	private final List<String> toWatch = new ArrayList<>();

	/** A new process: no watch session left from an earlier test (the phone's WearableCore is a singleton). */
	@Before
	@After
	public void endWatchSession() throws Exception {
		if (watch != null) {
			// the watch says bye and the phone ends its watch session
			watch.pause().stop().destroy();
			shadowOf(Looper.getMainLooper()).idle();
			phone.destroy();
			watch = null;
		}
		if (watchService != null) {
			watchService.destroy();
			watchService = null;
		}
		if (WearableCore.getInstance() != null)
			WearableCore.getInstance().shutdown(null, null);
		// a new process (the watch app has its own): no phone-side core left in the message broker either
		for (Field core : new Field[] { WearableCore.class.getDeclaredField("instance"),
				WearDataLayerListenerService.class.getDeclaredField("wearCore"),
				com.ralvovo.dragon.util.MessageBroker.class.getDeclaredField("instance") }) {
			core.setAccessible(true);
			core.set(null, null);
		}
		WearableLink.get().reset();
	}

	/** Signs the phone in, pairs the watch, starts the phone's listener and the watch app; waits for its home. */
	private DragonWearActivity openWatch() {
		signIn();
		WearableLink.get().pairNode("watch", "Watch");
		phone = Robolectric.buildService(WearDataLayerListenerService.class).create();
		watch = Robolectric.buildActivity(DragonWearActivity.class).setup();
		screen = watch.get().getWindow().getDecorView();
		// ready once the phone has answered the watch's hello-back (sent when its screen is built) with its
		// signed-in notice, which brings the watch to its home
		int[] helloBack = {Integer.MAX_VALUE}, loggedIn = {-1};
		await("the watch's home", () -> {
			for (MessageEvent m : WearableLink.get().takeMessagesToPhone())
				if (m.getPath().equals("GEM_HELLOBACK"))
					helloBack[0] = Math.min(helloBack[0], m.getRequestId());
			for (MessageEvent m : WearableLink.get().takeMessagesToWatch()) {
				toWatch.add(m.getPath());
				if (m.getPath().equals("GEM_HELLO_LOGINED"))
					loggedIn[0] = m.getRequestId();
			}
			return loggedIn[0] > helloBack[0] && layer() == LayerId.HOME;
		}, 25000);
		// the link hands messages over on the main looper
		shadowOf(Looper.getMainLooper()).idle();
		return watch.get();
	}

	/** Waits until the phone has sent the watch what a section shows. */
	private void awaitSent(String path) {
		await(path + " on the watch", () -> {
			for (MessageEvent m : WearableLink.get().takeMessagesToWatch())
				toWatch.add(m.getPath());
			return toWatch.contains(path);
		}, 10000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private LayerId layer() {
		LayerView view = find(screen, LayerView.class, v -> true);
		return view != null && view.isShown() ? view.getShownLayer() : null;
	}

	private WatchMenuItem item(Object id) {
		return find(screen, WatchMenuItem.class, m -> id.equals(m.getItemId()) && m.isShown());
	}

	private static <T extends View> T find(View view, Class<T> type, Predicate<T> test) {
		if (type.isInstance(view) && test.test(type.cast(view)))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type, test);
				if (found != null)
					return found;
			}
		return null;
	}

	private static String text(WatchMenuItem item, LayerRegion region) {
		return String.valueOf(((TextView) item.getRegion(region).getChildAt(0)).getText());
	}

	@Test
	public void armFromTheWatch() {
		DragonWearActivity activity = openWatch();
		awaitSent("ARM_BUTTON");
		await("the gateway's arm state", () -> item(LayerId.ARM).getState() == MenuState.MENU_DISARMED, 10000);
		item(LayerId.ARM).performClick();
		// one gateway: its arm screen opens at once
		await("the arm screen", () -> layer() == LayerId.ARM, 10000);
		assertEquals("Home", ((TextView) activity.findViewById(R.id.wear_arm_title)).getText().toString());
		await("the arm buttons", () -> activity.findViewById(R.id.armButtonArmed).hasOnClickListeners(), 10000);
		activity.findViewById(R.id.armButtonArmed).performClick();
		// the gateway asks for its passcode on the phone (the non-WiFi reminder, on its own timer, may open over it)
		AlertDialog passcode = dialogSaying(activity.getString(R.string.pass_code), 10000);
		find(passcode.getWindow().getDecorView(), EditText.class, v -> true).setText("1234");
		passcode.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await("the gateway armed", () -> "1".equals(server.getHome().gateway("20001").arm), 10000);
		await("armed on the watch", () -> activity.findViewById(R.id.armButtonArmed).isPressed(), 10000);
		assertFalse(activity.findViewById(R.id.armButtonDisarmed).isPressed());
		assertEquals(MenuState.MENU_ARMED, find(screen, WatchMenuItem.class, m -> m.getItemId() == LayerId.ARM).getState());
		assertTrue(server.getRequestNames().contains("SET_ARM_ON"));
	}

	@Test
	public void eventNoticeGoesToTheWatch() {
		openWatch();
		watchService = Robolectric.buildService(DragonListenerService.class).create();
		NotificationManager notices = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// motion in the hallway (no rule follows it with a notice of its own)
		server.trigger(40002, "MOTION", "1");
		// the phone puts the notice on the link, the watch's listener shows it
		await("the notice on the watch", () -> shadowOf(notices).getNotification(1) != null, 10000);
		Notification notice = shadowOf(notices).getNotification(1);
		assertTrue(String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("Hallway"));
		assertEquals("EVENT_NOTICE", WearableLink.get().getDataMap(DataKey.NOTIFY_BOTH_PATH.getValue())
				.getDataMap(DataKey.NOTIFY_BUNDLE.getValue()).getString("IDENTIFIER"));
		// the watch app is open: the notice's View action opens the event there
		List<NotificationCompat.Action> actions = new NotificationCompat.WearableExtender(notice).getActions();
		assertEquals(1, actions.size());
		try {
			actions.get(0).getActionIntent().send();
		} catch (PendingIntent.CanceledException e) {
			throw new AssertionError(e);
		}
		await("the event on the watch", () -> layer() == LayerId.VIDEOGRAM_DETAIL, 10000);
	}

	@Test
	public void thePhoneComingAndGoingIsNoticedOnTheWatch() {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		watchService = Robolectric.buildService(DragonListenerService.class).create();
		for (boolean online : new boolean[] { true, false }) {
			if (online)
				WearableLink.get().pairNode("watch", "Watch");
			else
				WearableLink.get().unpairNode("watch");
			// the watch's listener hands the change to its network notifier
			Intent started = shadowOf(app).getNextStartedService();
			assertEquals(NetworkNotificationService.class.getName(), started.getComponent().getClassName());
			Robolectric.buildService(NetworkNotificationService.class, started).create().startCommand(0, 1);
			assertEquals(app.getString(online ? R.string.watch_phone_online : R.string.watch_phone_offline),
					String.valueOf(shadowOf(notices).getNotification(2).extras.getCharSequence(Notification.EXTRA_TEXT)));
		}
	}

	@Test
	public void automationFromTheWatch() {
		openWatch();
		awaitSent("AUTO_STATUS");
		item(LayerId.AUTO).performClick();
		await("the devices of the gateway", () -> layer() == LayerId.AUTO && item("40003") != null, 15000);
		WatchMenuItem plug = item("40003");
		assertEquals("Lamp Plug", text(plug, LayerRegion.center));
		assertEquals("On", text(plug, LayerRegion.right));
		assertTrue(plug.isActivated());
		plug.performClick();
		await("the plug switched off", () -> !server.getHome().sensor("40003").on, 10000);
		assertEquals("0", server.getHome().sensor("40003").value);
	}

	@Test
	public void videogramsOnTheWatch() {
		// both cameras took a snapshot of the door closing (a camera without one is asked again every 2 s:
		// when asked first it keeps the other's from ever being asked, see the notes)
		server.getHome().event("90003").snapshots.put(30001L, new ArrayList<>(List.of(Snapshots.jpeg(32, 24, 1))));
		openWatch();
		awaitSent("VIDEOGRAM_STATUS");
		item(LayerId.VIDEOGRAM).performClick();
		// each event's row is made by an AsyncTask of its own, newest first: the oldest one's comes after the newest one's
		await("the recorded events", () -> layer() == LayerId.VIDEOGRAM && item("90003") != null && item("90001") != null, 15000);
		item("90003").performClick();
		await("the event's detail", () -> layer() == LayerId.VIDEOGRAM_DETAIL, 10000);
		// each camera's snapshot comes from the phone as a data item
		await("the snapshots", () -> item("30001") != null && item("30001").isActivated()
				&& item("30002") != null && item("30002").isActivated(), 20000);
		for (String[] camera : new String[][] { { "30001", "32" }, { "30002", "64" } }) {
			ImageView snapshot = (ImageView) item(camera[0]).getRegion(LayerRegion.center).getChildAt(0);
			assertEquals(Integer.parseInt(camera[1]), ((BitmapDrawable) snapshot.getDrawable()).getBitmap().getWidth());
		}
		assertTrue(server.getRequestNames().containsAll(List.of("GET_SNAPSHOT_LIST", "VIEW_SNAPSHOT")));
	}

	@Test
	public void videogramStoreAsksEachMissingSnapshotOnceAndKeepsTheEventPendingUntilAllAreIn() throws Exception {
		List<String> asked = new ArrayList<>(), ready = new ArrayList<>(), canceled = new ArrayList<>();
		VideogramStore store = new VideogramStore(RuntimeEnvironment.getApplication(), "5550100");
		store.setListener(new SnapshotListener() {
			@Override
			public void onSnapshotUpdate(String videogramId, String ipcamId, String time, boolean isReady) {
				(isReady ? ready : asked).add(videogramId + "-" + ipcamId + "-" + time);
			}

			@Override
			public void onSnapshotRequested(String videogramId, DataKey what) {
			}

			@Override
			public void onSnapshotCanceled(String videogramId, DataKey what) {
				canceled.add(videogramId);
			}
		});
		// not listed yet: waited for in the next list
		store.requestEvent("e1");
		assertEquals(List.of("e1"), store.getPendingEventIds());
		store.updateDevices("{\"o1\":{\"VIDEOGRAM_BUTTON_OFFLINE\":false,\"e1\":{\"VIDEOGRAM_EVENT_ID\":\"e1\","
				+ "\"VIDEOGRAM_EVENT_IPCAM_ID\":{\"c1\":[\"Front\",\"77\"],\"c2\":[\"Back\"]}}},\"o2\":{\"e2\":{}}}");
		assertEquals(List.of("e1-c1-77", "e1-c2-"), asked);
		store.prepareEvent("e1");
		assertEquals(2, asked.size());
		assertEquals("e1", store.getEvent("e1").optString("VIDEOGRAM_EVENT_ID"));
		assertNotNull(store.getEvent("e2"));
		assertNull(store.getEvent("e3"));

		store.store("5550100", "e1", "c1", "77", new byte[]{1, 2});
		assertEquals(List.of("e1"), store.getPendingEventIds());
		store.store("5550100", "e1", "c2", "", new byte[]{3});
		assertTrue(store.getPendingEventIds().isEmpty());
		assertEquals(List.of("e1-c1-77", "e1-c2-"), ready);
		// kept as files under the user: back after a restart
		VideogramStore later = new VideogramStore(RuntimeEnvironment.getApplication(), "5550100");
		later.updateDevices("{\"o1\":{\"e1\":{\"VIDEOGRAM_EVENT_IPCAM_ID\":{\"c1\":[\"Front\",\"77\"]}}}}");
		assertEquals(2, later.getSnapshot("e1", "c1").length);
		assertTrue(later.getVideogramIds().contains("e1-c1-77.jpeg"));

		store.requestEvent("e9");
		store.clear();
		assertEquals(List.of("e9"), canceled);
		assertNull(store.getEvent("e1"));
		assertFalse(store.getPendingEventIds().contains("e9"));
	}

	/** The watch pairs while the phone's listener runs: the watch shows the phone's connection. */
	@Test
	public void thePhonesConnectionIsShownOnTheWatchWhenItPairs() {
		signIn();
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		watchService = Robolectric.buildService(DragonListenerService.class).create();
		ServiceController<WearDataLayerListenerService> phoneService = Robolectric.buildService(WearDataLayerListenerService.class).create();
		// the phone's listener hears of the watch on a thread of Play services and puts its settings and connection on the link
		new Thread(() -> WearableLink.get().pairNode("watch", "Watch")).start();
		await("the phone's connection on the watch", () -> WearableLink.get().getDataMap("/connectionData") != null
				&& shadowOf(notices).getNotification(2) != null, 10000);
		String connection = String.valueOf(shadowOf(notices).getNotification(2).extras.getCharSequence(Notification.EXTRA_TEXT));
		assertFalse(connection, connection.equals(app.getString(R.string.watch_phone_online)));
		phoneService.destroy();
	}
}
