package com.ralvovo.dragon.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ralvovo.dragon.StorageTabActivity;
import com.ralvovo.dragon.device.ScreenTest;
import com.ralvovo.model.RectangleFenceView;
import com.ralvovo.standin.Frame;
import com.ralvovo.standin.Home;
import com.ralvovo.utils.CsvCacheUtils;
import com.ralvovo.wwalarmdragon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The videogram tile's tabs: the event feed, the search, replay and an event's detail. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabScreens.RealTabHost.class, TabScreens.RealTabSpec.class, TabScreens.RealActivityGroup.class, TabScreens.RealTabActivity.class, TabScreens.EmbeddedActivities.class})
public class EventScreensTest extends ScreenTest {

	/** Signs in and opens the videogram tile's tabs. */
	private StorageTabActivity videogram() {
		tile(home(), R.string.video_gram);
		return follow(StorageTabActivity.class, 3000);
	}

	/** The event list of the pager's first page. */
	private static RecyclerView list(ViewPager pager) {
		return pager.findViewWithTag(0).findViewById(R.id.eventRecyclerView);
	}

	@Test
	public void eventFeedPagesDeletesAndSharesItsCsv() throws Exception {
		Home home = server.getHome();
		long now = System.currentTimeMillis();
		for (int i = 1; i <= 30; i++)
			home.addEvent(home.gateway(20001), home.sensor("40002"), "MOTION", now - 7_200_000L - i * 60_000L);
		int total = (int) home.events.stream().filter(e -> e.opuUid == 20001).count();
		OGEventActivity feed = (OGEventActivity) videogram().getCurrentActivity();
		ViewPager pager = feed.findViewById(R.id.eventPager);
		await("the gateway's page", () -> pager.getChildCount() > 0, 3000);
		RecyclerView events = list(pager);
		await("the first page", () -> events.getAdapter().getItemCount() == 30, 5000);
		events.scrollToPosition(29);
		await("the next page as the list scrolls down", () -> events.getAdapter().getItemCount() == total, 5000);
		events.scrollToPosition(0);

		// edit mode: the pages are built again with their check boxes
		barItem(feed, 0);
		await("the feed in edit mode", () -> list(pager).findViewHolderForAdapterPosition(0) != null
				&& shown(list(pager).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.eventCheckBox)), 3000);
		list(pager).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.eventCheckBox).performClick();
		pager.findViewWithTag(0).findViewById(R.id.delEventBtn).performClick();
		confirm();
		await("one event fewer at the server", () -> home.events.stream().filter(e -> e.opuUid == 20001).count() == total - 1, 3000);
		await("and in the feed", () -> list(pager).getAdapter().getItemCount() == 30, 5000);

		barItem(feed, 1);
		Intent chooser = startedAction(Intent.ACTION_CHOOSER, 5000);
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri csv = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.ralvovo.wwalarmdragon.provider", csv.getAuthority());
		String text = new String(Files.readAllBytes(CsvCacheUtils.getCsvFile(feed, csv.getLastPathSegment()).toPath()), StandardCharsets.UTF_8);
		assertTrue(text.startsWith("Date and Time, Event Types, Devices, Event ID"));
		assertEquals(total, text.trim().split("\n").length); // the header and each event left
	}

	@Test
	public void eventSearchFindsASensorsEventsOfTheDayPagesAndDeletesOne() {
		Home home = server.getHome();
		long now = System.currentTimeMillis();
		for (int i = 0; i < 38; i++)
			home.addEvent(home.gateway(20001), home.sensor("40001"), "OPEN", now - i);
		StorageTabActivity tabs = videogram();
		tabs.getTabHost().setCurrentTab(1);
		OGStorageSearchActivity search = (OGStorageSearchActivity) tabs.getCurrentActivity();
		assertEquals("Home", ((TextView) search.findViewById(R.id.opuText)).getText().toString());
		search.findViewById(R.id.sensor_view).performClick();
		ListView sensors = search.findViewById(R.id.sensorListView);
		assertTrue(shown(sensors));
		for (int i = 0; i < sensors.getAdapter().getCount(); i++)
			if ("Front Door".equals(((com.ralvovo.model.DeviceInfo) sensors.getAdapter().getItem(i)).getType()))
				row(sensors, i);
		barItem(search, 0);
		OGQueryEventActivity found = follow(OGQueryEventActivity.class, 3000);
		ListView events = found.findViewById(R.id.eventQueryListView);
		long doorToday = home.events.stream().filter(e -> e.deviceUid == 40001 && e.time >= startOfToday()).count();
		await("the first page of the door's events of the day", () -> events.getAdapter() != null && events.getAdapter().getCount() == 30, 3000);
		// scrolled to the end: the list asks for the rest
		events.setSelection(29);
		await("the last row in view", () -> events.getLastVisiblePosition() == 29, 3000);
		shadowOf(events).getOnScrollListener().onScrollStateChanged(events, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		await("all the door's events of the day", () -> events.getAdapter().getCount() == doorToday, 3000);
		assertTrue(server.getRequests("GET_OPU_EVENT_LIST").stream().anyMatch(q -> q.has("STANDARD_STARTS") && q.getAll("SENSOR_UID").equals(java.util.List.of("40001"))));

		barItem(found, 0);
		assertTrue(shown(found.findViewById(R.id.deleteLayout)));
		row(events, 0);
		found.findViewById(R.id.delQueryEventBtn).performClick();
		confirm();
		await("the event gone at the server", () -> home.events.stream().filter(e -> e.deviceUid == 40001 && e.time >= startOfToday()).count() == doorToday - 1, 3000);
	}

	@Test
	public void aFeedEventOpensItsReplayMarkedReadAndPlaysARecording() {
		Home home = server.getHome();
		StorageTabActivity tabs = videogram();
		OGEventActivity feed = (OGEventActivity) tabs.getCurrentActivity();
		ViewPager pager = feed.findViewById(R.id.eventPager);
		await("the feed", () -> pager.findViewWithTag(0) != null && list(pager).getAdapter().getItemCount() > 0, 3000);
		idle(300);
		Home.Event newest = home.events.stream().filter(e -> e.opuUid == 20001).max(java.util.Comparator.comparingLong(e -> e.time)).get();
		list(pager).findViewHolderForAdapterPosition(0).itemView.performClick();

		OGReplayActivity replay = (OGReplayActivity) tabs.getCurrentActivity();
		assertEquals("Home", ((TextView) replay.findViewById(com.ralvovo.wwalarmdragon.R.id.gd_action_bar_title)).getText().toString());
		await("the event marked read", () -> newest.dismissed, 3000);
		ViewPager cameras = replay.findViewById(R.id.controlsPager);
		await("a page per camera", () -> cameras.getAdapter() != null && cameras.getChildCount() == 2, 3000);
		RectangleFenceView timeline = cameras.getChildAt(0).findViewById(R.id.replay_timeline);
		await("the camera's recordings on its time line", () -> timeline.getBoundaryPoint(0) != null, 3000);
		android.graphics.Point bar = timeline.getBoundaryPoint(0);
		timeline.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.x + 1, bar.y + 1, 0));
		Frame play = awaitRequest("START_FILE_MEDIA");
		assertEquals("30001", play.get("IPCAM_UID"));
	}

	private static long startOfToday() {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.set(java.util.Calendar.HOUR_OF_DAY, 0);
		c.set(java.util.Calendar.MINUTE, 0);
		c.set(java.util.Calendar.SECOND, 0);
		c.set(java.util.Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
}
