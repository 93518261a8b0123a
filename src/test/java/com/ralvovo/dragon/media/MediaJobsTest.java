package com.ralvovo.dragon.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvovo.dragon.CloudTest;
import com.ralvovo.dragon.OGFamilyAppActivity;
import com.ralvovo.standin.Home;
import com.ralvovo.standin.MediaPeer;
import com.ralvovo.wwalarmdragon.R;

import com.ralvovo.dragon.service.StartMediaTimeoutCheckService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest extends CloudTest {

	/** Binding the live-view timeout service gets the binder the service gives, as Android would. */
	@Before
	public void bindableTimeoutService() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(app, StartMediaTimeoutCheckService.class);
		IBinder binder = Robolectric.buildService(StartMediaTimeoutCheckService.class, bind).create().get().onBind(bind);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, StartMediaTimeoutCheckService.class), binder);
	}

	/**
	 * Video tile, two cameras: the grid (four a page) streams both through the relay (P2P has no
	 * native client), a tap opens the live view of one; the pad moves the camera, the camera menu
	 * flips the picture, the siren item sounds the gateway's siren.
	 */
	@Test
	public void liveViewWithPtzAndCameraMenusFromTheVideoTile() {
		// a plan with a pause after each viewing: the live view counts down
		server.getHome().gateway(20001).settings("SERVICE_POLICY").put("LIVE_VIDEO_PAUSE", "60");
		OGFamilyAppActivity main = signIn();
		tile(main, R.string.video);
		OGFlipMultiVideoActivity grid = next(main, OGFlipMultiVideoActivity.class);
		await("frames in both cells of the grid", () -> frameOf(grid, "30001") != null && frameOf(grid, "30002") != null, 15000);
		MediaPeer.Bridge bridge = server.getMedia().bridgesOf("30001").get(0);
		assertTrue(bridge.registered && bridge.videoSent > 0);
		assertEquals("2", server.getRequests("START_MEDIA").get(server.getRequests("START_MEDIA").size() - 1).get("CID"));

		grid.getWindow().getDecorView().findViewWithTag("30001").performClick();
		OGVideoActivity live = next(grid, OGVideoActivity.class);
		await("frames on the live view", () -> frameOf(live, "30001") != null, 15000);
		assertEquals("the size the camera's config names", 1280, frameOf(live, "30001").getWidth());
		assertTrue("the plan's countdown runs", shown(live.findViewById(R.id.serviceTime)));

		// a tap on the picture brings the pad; holding "up" moves the camera until released
		View page = live.getWindow().getDecorView().findViewWithTag("30001");
		touch(page, MotionEvent.ACTION_DOWN);
		touch(page, MotionEvent.ACTION_UP);
		await("the pan/tilt pad", () -> shown(live.findViewById(R.id.tilt_up)), 3000);
		touch(live.findViewById(R.id.tilt_up), MotionEvent.ACTION_DOWN);
		await("the camera turning up", () -> Integer.parseInt(camera("30001").setting("PTZ", "TILT", "0")) > 0, 5000);
		touch(live.findViewById(R.id.tilt_up), MotionEvent.ACTION_UP);

		live.findViewById(R.id.setBtn).performClick();
		clickText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Flip camera view");
		await("the picture flipped", () -> "1".equals(camera("30001").setting("DEVICE_CONFIG", "MIRROR_V", "0")), 5000);

		barItem(live, 0);
		clickText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Turn on");
		await("the gateway's siren on", () -> server.getHome().sensor("40006").on, 5000);
	}

	private Home.Camera camera(String uid) {
		return server.getHome().camera(uid);
	}

	static void touch(View v, int action) {
		long now = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, v.getWidth() / 2f, v.getHeight() / 2f, 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Clicks the view that shows the text (or its nearest clickable parent). */
	static void clickText(View root, String text) {
		View v = findText(root, text);
		if (v == null) {
			throw new AssertionError("no \"" + text + "\" shown");
		}
		while (!v.isClickable() && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	static View findText(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The screen the app opened from the current one, which is paused and stopped as Android would. */
	static <T extends android.app.Activity> T next(android.app.Activity current, Class<T> expected) {
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(current);
		T opened = follow(expected, 5000);
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnStop(current);
		return opened;
	}

	/** The frame the camera's video view shows, or null. */
	static android.graphics.Bitmap frameOf(android.app.Activity screen, String camera) {
		View view = screen.getWindow().getDecorView().findViewWithTag(camera);
		if (view != null && !(view instanceof VideoTextureView)) {
			view = view.findViewById(R.id.video_image);
		}
		return view instanceof VideoTextureView ? ReflectionHelpers.getField(view, "bitmap") : null;
	}

}
