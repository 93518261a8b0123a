package com.ralvovo.dragon.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvovo.dragon.StorageTabActivity;
import com.ralvovo.dragon.event.OGReplayActivity;
import com.ralvovo.dragon.event.TabScreens;
import com.ralvovo.dragon.media.OGFlipMultiVideoActivity;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.ralvovo.dragon.media.OGVideoActivity;
import com.ralvovo.standin.Frame;
import com.ralvovo.standin.Home;
import com.ralvovo.wwalarmdragon.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The camera grid, the live pager with the plan's time and the controls over live video. */
@RunWith(RobolectricTestRunner.class)
public class VideoAdaptersTest extends ScreenTest {

	@Before
	public void bindableTimeoutService() {
		bindTimeoutService();
	}

	private static boolean framed(android.app.Activity screen, String camera) {
		View v = screen.getWindow().getDecorView().findViewWithTag(camera);
		return v != null && ReflectionHelpers.getField(v.findViewById(R.id.video_image), "bitmap") != null;
	}

	@Test
	public void gridKeepsFourCellsAndThePagerAPagePerCamera() {
		server.getHome().camera("30002").online = false;
		OGFlipMultiVideoActivity grid = tile(R.string.video, OGFlipMultiVideoActivity.class);
		await("the living room streaming", () -> grid.getWindow().getDecorView().findViewWithTag("30001") != null, 10000);
		GridView cells = find(grid.getWindow().getDecorView(), GridView.class, v -> true);
		assertEquals(4, cells.getAdapter().getCount());
		assertEquals(2, all(cells, R.id.no_video_cell).size());
		assertTrue(shown(row(text(grid, "Home:Front Porch")).findViewById(R.id.offlineText)));
		for (Frame start : server.getRequests("START_MEDIA"))
			assertEquals("30001", start.get("AGENT_UID"));

		grid.getWindow().getDecorView().findViewWithTag("30001").performClick();
		OGVideoActivity live = next(grid, OGVideoActivity.class);
		androidx.viewpager.widget.ViewPager pager = live.findViewById(R.id.single_video_view_pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertNull(pager.findViewWithTag("30002"));
		assertTrue(text(live, live.getString(R.string.video_camera_offline)) != null);
		await("frames on the live page", () -> framed(live, "30001"), 15000);

		pager.setCurrentItem(1);
		await("the next camera's title as the grid has it", () -> "Home:Front Porch".contentEquals(
				((TextView) live.findViewById(R.id.gd_action_bar_title)).getText()), 3000);
	}

	/** One camera: the Video tile opens its live view directly. */
	private OGVideoActivity liveView() {
		server.getHome().gateway(20001).cameras.removeIf(c -> c.uid == 30002);
		OGVideoActivity live = tile(R.string.video, OGVideoActivity.class);
		await("frames on the live page", () -> framed(live, "30001"), 15000);
		return live;
	}

	@Test
	public void liveViewRunsForThePlansTimeThenPausesAndOffersReload() {
		server.getHome().gateway(20001).settings("SERVICE_POLICY").put("LIVE_VIDEO_PLAY", "3");
		server.getHome().gateway(20001).settings("SERVICE_POLICY").put("LIVE_VIDEO_PAUSE", "60");
		OGVideoActivity live = liveView();
		TextView left = live.findViewById(R.id.serviceTime);
		await("the plan's countdown", () -> left.getText().length() > 0, 3000);
		assertTrue(left.getText().toString(), left.getText().toString().matches("00:0[0-3]"));
		View page = live.getWindow().getDecorView().findViewWithTag("30001");
		// the camera falls silent before the time is up: no frame still on its way restarts the play time as the pause begins
		server.getMedia().bridgesOf("30001").forEach(b -> b.closed = true);
		server.clearRequests();
		await("the plan's time up", () -> shown(page.findViewById(R.id.subscribe_button)), 6000);
		assertEquals("30001", sent("STOP_MEDIA").get("AGENT_UID"));
		await("the pause counting down", () -> left.getText().toString().startsWith("00:5"), 3000);
		page.findViewById(R.id.subscribe_button).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		await("the reload offered", () -> shown(page.findViewById(R.id.reload_button)), 3000);
		assertFalse(shown(page.findViewById(R.id.subscribe_button)));
		server.clearRequests();
		page.findViewById(R.id.reload_button).performClick();
		assertEquals("30001", sent("START_MEDIA").get("AGENT_UID"));
	}

	/** The live view opened alone watches its media's start: a camera whose media never comes is stopped after 40 s, reload offered. */
	@Test
	public void liveViewOpenedAloneStopsAStreamThatDoesNotStartAndOffersReload() {
		// the one camera: its uplink is down, never seen before in this process
		server.getHome().gateway(20001).cameras.clear();
		server.getHome().gateway(20001).cameras.add(server.getHome().camera(30072, "Garage", "CAM30072"));
		server.getMedia().stalled.add("30072");
		OGVideoActivity live = tile(R.string.video, OGVideoActivity.class);
		await("the bridge registered", () -> server.getMedia().bridgesOf("30072").stream().anyMatch(b -> b.registered), 10000);
		View page = live.getWindow().getDecorView().findViewWithTag("30072");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
		await("the stalled stream stopped, reload offered", () -> !com.ralvovo.utils.MediaUtils.isTaskRunning("30072")
				&& shown(page.findViewById(R.id.reload_button)), 5000);
	}

	@Test
	public void switchesOverLiveVideoControlTheGatewaysReachableDevices() {
		Home.Sensor porch = server.getHome().sensor(40030, "Porch Light", "5213", "Switch", "30");
		porch.on = true;
		porch.value = "1";
		server.getHome().gateway(20001).sensors.add(porch);
		OGVideoActivity live = liveView();
		live.findViewById(R.id.switchBtn).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView rows = popup.getContentView().findViewById(R.id.switchList);
		assertEquals(3, rows.getAdapter().getCount());
		// the gateway's Z-Wave plug is not a network device: its row is greyed and its switch off limits
		assertFalse(rows.getAdapter().getView(0, null, rows).findViewById(R.id.switchBtn1).isEnabled());
		View light = rows.getAdapter().getView(2, null, rows);
		assertEquals("Porch Light", ((TextView) light.findViewById(R.id.switchText)).getText().toString());
		ToggleButton on = light.findViewById(R.id.switchBtn1);
		assertTrue(on.isEnabled() && on.isChecked());
		on.performClick();
		Frame off = sent("SENSORDATACTRL");
		assertEquals("40030", off.get("SENSOR_UID"));
		await("the porch light off", () -> !porch.on, 5000);
		popup.getContentView().findViewById(R.id.popupCancel).performClick();
		assertFalse(popup.isShowing());
	}

	@Test
	@org.robolectric.annotation.Config(shadows = {TabScreens.RealTabHost.class, TabScreens.RealTabSpec.class, TabScreens.RealActivityGroup.class,
			TabScreens.RealTabActivity.class, TabScreens.EmbeddedActivities.class})
	public void replayPickersMoveTheCamerasWindow() {
		StorageTabActivity tabs = tile(R.string.video_gram, StorageTabActivity.class);
		androidx.viewpager.widget.ViewPager events = tabs.getCurrentActivity().findViewById(R.id.eventPager);
		await("the feed", () -> events.findViewWithTag(0) != null
				&& ((RecyclerView) events.findViewWithTag(0).findViewById(R.id.eventRecyclerView)).findViewHolderForAdapterPosition(0) != null, 5000);
		((RecyclerView) events.findViewWithTag(0).findViewById(R.id.eventRecyclerView)).findViewHolderForAdapterPosition(0).itemView.performClick();
		OGReplayActivity replay = (OGReplayActivity) tabs.getCurrentActivity();
		androidx.viewpager.widget.ViewPager cameras = replay.findViewById(R.id.controlsPager);
		await("the first camera's page", () -> cameras.getChildCount() > 0, 5000);
		server.clearRequests();
		TextView range = cameras.getChildAt(0).findViewById(R.id.replay_range);
		range.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog date = (DatePickerDialog) replay.getSupportFragmentManager().findFragmentByTag("DatePickerDialog");
		java.util.Calendar yesterday = java.util.Calendar.getInstance();
		yesterday.add(java.util.Calendar.DAY_OF_MONTH, -1);
		date.getOnDateSetListener().onDateSet(date, yesterday.get(java.util.Calendar.YEAR), yesterday.get(java.util.Calendar.MONTH),
				yesterday.get(java.util.Calendar.DAY_OF_MONTH));
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog time = (TimePickerDialog) replay.getSupportFragmentManager().findFragmentByTag("TimePickerDialog");
		time.getOnTimeSetListener().onTimeSet(time, 8, 30, 0);

		java.util.Calendar anchor = (java.util.Calendar) yesterday.clone();
		anchor.set(java.util.Calendar.HOUR_OF_DAY, 8);
		anchor.set(java.util.Calendar.MINUTE, 30);
		anchor.set(java.util.Calendar.SECOND, 0);
		anchor.set(java.util.Calendar.MILLISECOND, 0);
		// the page asked for its first window's recordings as it opened (and again while they had not come): such a request can
		// reach the server after the clear; none follows the picked window's
		String end = String.valueOf(anchor.getTimeInMillis());
		await("the picked window asked for", () -> {
			java.util.List<Frame> asked = server.getRequests("GET_FILE_INDEX");
			return !asked.isEmpty() && end.equals(asked.get(asked.size() - 1).get("STANDARD_END_TIME"));
		}, 5000);
		Frame window = sent("GET_FILE_INDEX");
		assertEquals(end, window.get("STANDARD_END_TIME"));
		assertEquals(String.valueOf(anchor.getTimeInMillis() - 3 * 3600_000L), window.get("STANDARD_START_TIME"));
		assertTrue(range.getText().toString(), range.getText().toString().contains("08:30"));
	}
}
