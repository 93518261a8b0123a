package com.ralvovo.dragon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableLink;
import com.ralvovo.dragon.data.VideogramStore;
import com.ralvovo.dragon.listener.SnapshotListener;
import com.ralvovo.dragon.util.DataKey;
import com.ralvovo.dragon.wearable.service.WearDataLayerListenerService;
import com.ralvovo.dragon.widget.LayerId;
import com.ralvovo.dragon.widget.LayerRegion;
import com.ralvovo.dragon.widget.LayerView;
import com.ralvovo.dragon.widget.MenuItem2;
import com.ralvovo.dragon.widget.MenuState;
import com.ralvovo.wwalarmdragon.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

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
	private View screen;
	private final List<String> toWatch = new ArrayList<>();

	/** Signs the phone in, pairs the watch, starts the phone's listener and the watch app; waits for its home. */
	private DragonWearActivity openWatch() {
		org.robolectric.shadows.ShadowLog.stream = System.out;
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
				toWatch.add(m.getPath()); System.out.println("DBG got " + m.getRequestId() + " " + m.getPath());
				if (m.getPath().equals("GEM_HELLO_LOGINED"))
					loggedIn[0] = m.getRequestId();
			}
			return loggedIn[0] > helloBack[0] && layer() == LayerId.HOME;
		}, 25000);
		// the link hands messages over on the main looper
		shadowOf(Looper.getMainLooper()).idle();
		return watch.get();
	}

	void dbgAwait(String what, java.util.function.BooleanSupplier c, long ms) {
		try { await(what, c, ms); } catch (AssertionError e) { dbgFail(what); throw e; }
	}
	void dbgFail(String what) {
		{
 {			System.out.println("DBG FAIL " + what + " layer=" + layer() + " toWatch=" + toWatch);
			for (MessageEvent m : WearableLink.get().takeMessagesToWatch()) System.out.println("DBG toWatch " + m.getRequestId() + " " + m.getPath() + " " + (m.getData() == null ? "" : new String(m.getData())).substring(0, Math.min(200, m.getData() == null ? 0 : m.getData().length)));
			for (MessageEvent m : WearableLink.get().takeMessagesToPhone()) System.out.println("DBG toPhone " + m.getRequestId() + " " + m.getPath() + " " + (m.getData() == null ? "" : new String(m.getData())));
			System.out.println("DBG act finishing=" + watch.get().isFinishing() + " destroyed=" + watch.get().isDestroyed() + " attached=" + screen.isAttachedToWindow() + " decorVis=" + screen.getVisibility() + " shown=" + screen.isShown());
			dumpAll(screen, "");
		}
	}}
	static void dumpAll(View v, String ind) {
		if (v == null || ind.length() > 12) return;
		String extra = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
		System.out.println("DBG ALL " + ind + v.getClass().getSimpleName() + " vis=" + v.getVisibility() + extra);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dumpAll(((ViewGroup) v).getChildAt(i), ind + "  ");
	}
	static void dump(View v, String ind) {
		if (v == null || !v.isShown()) return;
		String extra = v instanceof MenuItem2 ? " id=" + ((MenuItem2) v).getItemId() + " state=" + ((MenuItem2) v).getState() + " act=" + v.isActivated() : v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
		System.out.println("DBG DUMP " + ind + v.getClass().getSimpleName() + extra);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
	}

	@After
	public void closeWatch() throws InterruptedException {
		if (watch != null) {
			// the watch says bye and the phone ends its watch session
			watch.pause().stop().destroy();
			shadowOf(Looper.getMainLooper()).idle();
			phone.destroy();
			// the phone starts its watch session again no sooner than 2 s after it ended
			Thread.sleep(2100);
		}
		WearableLink.get().reset();
	}

	/** Waits until the phone has sent the watch what a section shows. */
	private void awaitSent(String path) {
		await(path + " on the watch", () -> {
			for (MessageEvent m : WearableLink.get().takeMessagesToWatch())
				{ toWatch.add(m.getPath()); System.out.println("DBG got " + m.getRequestId() + " " + m.getPath()); }
			return toWatch.contains(path);
		}, 10000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private LayerId layer() {
		LayerView view = find(screen, LayerView.class, v -> true);
		return view != null && view.isShown() ? view.getShownLayer() : null;
	}

	private MenuItem2 item(Object id) {
		return find(screen, MenuItem2.class, m -> id.equals(m.getItemId()) && m.isShown());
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

	private static String text(MenuItem2 item, LayerRegion region) {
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
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		activity.findViewById(R.id.armButtonArmed).performClick();
		// the gateway asks for its passcode on the phone
		await("the passcode on the phone", () -> ShadowAlertDialog.getLatestAlertDialog() != before, 10000);
		AlertDialog passcode = ShadowAlertDialog.getLatestAlertDialog();
		find(passcode.getWindow().getDecorView(), EditText.class, v -> true).setText("1234");
		passcode.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await("the gateway armed", () -> "1".equals(server.getHome().gateway("20001").arm), 10000);
		await("armed on the watch", () -> activity.findViewById(R.id.armButtonArmed).isPressed(), 10000);
		assertFalse(activity.findViewById(R.id.armButtonDisarmed).isPressed());
		assertEquals(MenuState.MENU_ARMED, find(screen, MenuItem2.class, m -> m.getItemId() == LayerId.ARM).getState());
		assertTrue(server.getRequestNames().contains("SET_ARM_ON"));
	}

	@Test
	public void automationFromTheWatch() {
		openWatch();
		awaitSent("AUTO_STATUS");
		item(LayerId.AUTO).performClick();
		dbgAwait("the devices of the gateway", () -> layer() == LayerId.AUTO && item("40003") != null, 15000);
		MenuItem2 plug = item("40003");
		assertEquals("Lamp Plug", text(plug, LayerRegion.center));
		assertEquals("On", text(plug, LayerRegion.right));
		assertTrue(plug.isActivated());
		plug.performClick();
		await("the plug switched off", () -> !server.getHome().sensor("40003").on, 10000);
		assertEquals("0", server.getHome().sensor("40003").value);
	}

	@Test
	public void videogramsOnTheWatch() {
		openWatch();
		awaitSent("VIDEOGRAM_STATUS");
		item(LayerId.VIDEOGRAM).performClick();
		await("the recorded events", () -> layer() == LayerId.VIDEOGRAM && item("90003") != null, 15000);
		assertNotNull(item("90001"));
		item("90003").performClick();
		await("the event's detail", () -> layer() == LayerId.VIDEOGRAM_DETAIL, 10000);
		// the snapshot of the camera that took one comes from the phone as a data item
		dbgAwait("the snapshot", () -> item("30002") != null && item("30002").isActivated(), 20000);
		ImageView snapshot = (ImageView) item("30002").getRegion(LayerRegion.center).getChildAt(0);
		assertTrue(snapshot.getDrawable() instanceof BitmapDrawable);
		assertEquals(64, ((BitmapDrawable) snapshot.getDrawable()).getBitmap().getWidth());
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
}
