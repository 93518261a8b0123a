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

import com.ralvovo.dragon.meeting.OGMeetingActivity;
import com.ralvovo.dragon.meeting.OGNewMeetingActivity;
import com.ralvovo.dragon.meeting.OGStartMeetingActivity;
import com.ralvovo.dragon.service.StartMediaTimeoutCheckService;

import app.control.MessageSender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAudioTrack;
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
		await("the plan's countdown", () -> shown(live.findViewById(R.id.serviceTime)), 5000);
		await("the ad server's picture at the foot", () -> ReflectionHelpers.getField(ReflectionHelpers.getField(live, "adObserver"), "adView") != null
				&& shown(ReflectionHelpers.getField(ReflectionHelpers.getField(live, "adObserver"), "adView")), 5000);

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

	/**
	 * A plan that allows two seconds of live view at a time: when they run out the media stops and
	 * the plan's offer shows in place of the picture.
	 */
	@Test
	public void thePlansViewingTimeEndsTheLiveView() {
		server.getHome().gateway(20001).cameras.removeIf(c -> c.uid == 30002);
		server.getHome().gateway(20001).settings("SERVICE_POLICY").put("LIVE_VIDEO_PLAY", "2");
		server.getHome().gateway(20001).settings("SERVICE_POLICY").put("LIVE_VIDEO_PAUSE", "60");
		OGFamilyAppActivity main = signedIn();
		tile(main, R.string.video);
		OGVideoActivity live = next(main, OGVideoActivity.class);
		await("frames on the live view", () -> frameOf(live, "30001") != null, 15000);
		await("the viewing time over: the plan's offer", () -> shown(live.findViewById(R.id.subscribe_button)), 6000);
		await("the media stopped", () -> server.getRequests("STOP_MEDIA").stream().anyMatch(f -> "30001".equals(f.get("AGENT_UID")))
				&& server.getMedia().bridgesOf("30001").isEmpty(), 3000);
	}

	/**
	 * Five cameras: the grid shows four a page and streams those; turning to the second page stops
	 * them and streams the fifth.
	 */
	@Test
	public void cameraGridFourAPage() {
		Home home = server.getHome();
		for (long uid = 30003; uid <= 30005; uid++) {
			Home.Camera room = home.camera(uid, "Room " + uid, "CAM" + uid);
			room.settings("VIDEO_CONFIG_INFO").put("SIZE", "3"); // 160x120: the grid decodes each cell's frames on the UI thread
			home.gateway(20001).cameras.add(room);
		}
		OGFamilyAppActivity main = signIn();
		tile(main, R.string.video);
		OGFlipMultiVideoActivity grid = next(main, OGFlipMultiVideoActivity.class);
		await("frames in the first page's four cells", () -> frameOf(grid, "30001") != null && frameOf(grid, "30004") != null, 15000);
		assertEquals(2, ((androidx.viewpager.widget.ViewPager) grid.findViewById(R.id.flipViewPager)).getAdapter().getCount());
		assertTrue(server.getMedia().bridgesOf("30005").isEmpty());

		((androidx.viewpager.widget.ViewPager) grid.findViewById(R.id.flipViewPager)).setCurrentItem(1);
		await("frames of the fifth camera", () -> frameOf(grid, "30005") != null, 15000);
		await("the first page's media stopped", () -> server.getMedia().bridgesOf("30001").isEmpty()
				&& server.getMedia().bridgesOf("30004").isEmpty(), 5000);
	}

	/**
	 * Ads follow the plan of the camera's gateway: the cabin's (a pause after each viewing) shows
	 * the ad under its grid page and its live view, the home's (unlimited) hides it.
	 */
	@Test
	public void adsOnlyOnALimitedPlan() {
		Home home = server.getHome();
		for (long uid = 30003; uid <= 30004; uid++) {
			home.gateway(20001).cameras.add(home.camera(uid, "Room " + uid, "CAM" + uid));
		}
		home.gateway(20001).cameras.forEach(c -> c.online = false); // only the cabin's camera streams
		Home.Gateway cabin = new Home.Gateway();
		cabin.uid = 20002;
		cabin.name = "Cabin";
		cabin.ownerUid = 10001;
		cabin.cameras.add(home.camera(30005, "Driveway", "CAM30005"));
		cabin.settings("SERVICE_POLICY").put("LIVE_VIDEO_PAUSE", "60");
		home.gateways.add(cabin);
		home.account(10001).homes.add(cabin.uid);
		OGFamilyAppActivity main = signIn();
		tile(main, R.string.video);
		OGFlipMultiVideoActivity grid = next(main, OGFlipMultiVideoActivity.class);
		androidx.viewpager.widget.ViewPager pages = grid.findViewById(R.id.flipViewPager);
		await("frames of the cabin's camera", () -> {
			pages.setCurrentItem(1);
			return frameOf(grid, "30005") != null;
		}, 15000);
		await("the ad under the cabin's page", () -> adShown(grid, "adLifecycleObserver"), 5000);
		pages.setCurrentItem(0);
		await("no ad under the home's page", () -> !adShown(grid, "adLifecycleObserver"), 5000);

		pages.setCurrentItem(1);
		grid.getWindow().getDecorView().findViewWithTag("30005").performClick();
		OGVideoActivity live = next(grid, OGVideoActivity.class);
		await("the ad under the cabin's camera", () -> adShown(live, "adObserver"), 5000);
		androidx.viewpager.widget.ViewPager cameras = live.findViewById(R.id.single_video_view_pager);
		cameras.setCurrentItem(cameras.getCurrentItem() - 1);
		await("no ad under the home's camera", () -> !adShown(live, "adObserver"), 5000);
	}

	private static boolean adShown(android.app.Activity screen, String observer) {
		return shown(ReflectionHelpers.getField(ReflectionHelpers.getField(screen, observer), "adView"));
	}

	/**
	 * The media messages of a live view: the camera's VIDEO/AUDIO_CONFIG_INFO reach the managers,
	 * the stream's quality goes back (MEDIA_QTY_FBACK on its bridge), and when the camera drops
	 * off line MEDIA_ERROR 302 stops the media and the screen says so.
	 */
	@Test
	public void liveMediaMessagesReachTheScreen() {
		server.getHome().gateway(20001).cameras.removeIf(c -> c.uid == 30002);
		OGFamilyAppActivity main = signedIn();
		tile(main, R.string.video);
		OGVideoActivity live = next(main, OGVideoActivity.class);
		await("frames on the live view", () -> frameOf(live, "30001") != null, 15000);
		MediaPeer.Bridge bridge = server.getMedia().bridgesOf("30001").get(0);
		assertEquals(15, MessageSender.getInstance().getMediaManager().getFrameRate("30001", 26));
		await("the stream's quality reported", () -> !bridge.quality.isEmpty(), 10000);
		assertEquals(String.valueOf(bridge.id), bridge.quality.get(0).get("BRIDGE_UID"));

		server.setOnline(30001, false);
		await("the media stopped", () -> server.getRequests("STOP_MEDIA").stream().anyMatch(f -> "30001".equals(f.get("AGENT_UID"))), 5000);
		await("the camera shown off line", () -> shown(findText(live.getWindow().getDecorView(), live.getString(R.string.video_camera_offline))), 5000);
		assertEquals(live.getString(R.string.hbr_agent_offline), ShadowToast.getTextOfLatestToast());
		assertTrue(bridge.closed);
	}

	/**
	 * One camera: the Video tile opens its live view. The speaker button of a full-duplex camera
	 * listens (the camera's G.711 played) and talks (START_TALK; the microphone's tone reaches the
	 * camera); off again, the camera is free to talk to (TALK_STATUS 1).
	 */
	@Test
	public void listenAndTalkToTheCamera() {
		server.getHome().gateway(20001).cameras.removeIf(c -> c.uid == 30002);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
		microphoneHearsATone();
		int[] played = new int[1];
		ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> played[0] += data.length;
		ShadowAudioTrack.addAudioDataListener(speaker);
		try {
			OGFamilyAppActivity main = signedIn();
			tile(main, R.string.video);
			OGVideoActivity live = next(main, OGVideoActivity.class);
			await("frames on the live view", () -> frameOf(live, "30001") != null, 15000);

			android.widget.ToggleButton speakerButton = live.findViewById(R.id.audioBtn);
			assertTrue(shown(speakerButton) && !shown(live.findViewById(R.id.micBtn)));
			speakerButton.performClick();
			await("the camera's sound played", () -> played[0] > 8000, 10000);
			await("the microphone heard at the camera", () -> loud(server.getMedia().talkAudio("30001")), 10000);
			assertTrue(server.getMedia().bridgesOf("30001").stream().anyMatch(b -> b.talking));

			speakerButton.performClick();
			await("talk over", () -> !server.getRequests("STOP_TALK").isEmpty(), 5000);
			await("the camera free to talk to", () -> server.getMedia().bridgesOf("30001").stream().noneMatch(b -> b.talking), 5000);
		} finally {
			ShadowAudioTrack.removeAudioDataListener(speaker);
			ShadowAudioRecord.clearSource();
		}
	}

	/**
	 * While alice talks to the camera its talk is taken: the speaker and microphone are off and the
	 * screen says so; when she stops they are on again.
	 */
	@Test
	public void aCameraAnotherUserTalksToIsTaken() {
		server.getHome().gateway(20001).cameras.removeIf(c -> c.uid == 30002);
		OGFamilyAppActivity main = signedIn();
		tile(main, R.string.video);
		OGVideoActivity live = next(main, OGVideoActivity.class);
		await("frames on the live view", () -> frameOf(live, "30001") != null, 15000);
		View speaker = live.findViewById(R.id.audioBtn);
		assertTrue(speaker.isEnabled());

		server.talk(10002, 30001, true);
		await("the speaker off while alice talks", () -> !speaker.isEnabled() && !live.findViewById(R.id.micBtn).isEnabled(), 5000);
		assertEquals(live.getString(R.string.audio_channel_is_occupied), ((TextView) live.findViewById(R.id.audio_status_text)).getText().toString());
		server.talk(10002, 30001, false);
		await("the speaker on again", speaker::isEnabled, 5000);
	}

	/**
	 * A motion at home, the notice's View opens the live view of the one camera; Record on, then
	 * off: the clip is encoded (the phone's H.264/AAC encoders) into an MP4 file, the media scan
	 * offers to share it, and Share hands the file to the share sheet.
	 */
	@Test
	@Config(shadows = MediaScanner.class)
	public void recordAClipAndShareIt() throws Exception {
		server.getHome().gateway(20001).cameras.removeIf(c -> c.uid == 30002);
		android.app.Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		android.content.pm.ConfigurationInfo gles2 = new android.content.pm.ConfigurationInfo();
		gles2.reqGlEsVersion = 0x20000;
		shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
		int[] encoded = new int[1];
		ShadowMediaCodec.CodecConfig.Codec encoder = (in, out) -> {
			// a stand-in for the phone's encoder: a few bytes a frame
			encoded[0]++;
			while (in.hasRemaining() && out.remaining() > 0 && out.position() < 64) {
				out.put(in.get());
			}
		};
		ShadowMediaCodec.addEncoder(android.media.MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1280 * 720 * 3 / 2, 1024, encoder));
		ShadowMediaCodec.addEncoder(android.media.MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 1024, encoder));
		try {
			OGFamilyAppActivity main = signedIn();
			server.trigger(40002, "MOTION", "1");
			await("the event's notice", () -> dialogWith(main.getString(R.string.view)) != null, 10000);
			while (shadowOf(app).getNextStartedActivity() != null) {
				// what the main screen opened before (its release notes) is left aside
			}
			dialogWith(main.getString(R.string.view)).performClick();
			OGFamilyAppActivity again = next(main, OGFamilyAppActivity.class);
			OGVideoActivity live = next(again, OGVideoActivity.class);
			await("frames on the live view", () -> frameOf(live, "30001") != null, 15000);

			live.findViewById(R.id.recordBtn).performClick();
			await("a few frames recorded", () -> encoded[0] > 10, 15000);
			live.findViewById(R.id.recordBtn).performClick();
			live.onVideoFrame(frameOf(live, "30001"), Long.MAX_VALUE / 2000000); // a frame the decoder handed over as Record went off
			await("the share question", () -> dialogWith(live.getString(R.string.share)) != null, 10000);
			dialogWith(live.getString(R.string.share)).performClick();
			Intent[] started = new Intent[1];
			await("the share sheet", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, 3000);
			Intent chooser = started[0];
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals("video/mp4", send.getType());
			java.io.File clip = new java.io.File(MediaScanner.scanned.get(send.getParcelableExtra(Intent.EXTRA_STREAM)));
			assertTrue(clip.getName().endsWith(".mp4"));
			await("the clip written", () -> clip.length() > 0, 5000);
		} finally {
			ShadowMediaCodec.clearCodecs();
		}
	}

	/** The positive button with this text of a dialog on screen, or null. */
	static android.widget.Button dialogWith(String button) {
		for (android.app.Dialog d : ShadowAlertDialog.getShownDialogs()) {
			if (d instanceof android.app.AlertDialog && d.isShowing()) {
				android.widget.Button b = ((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE);
				if (b != null && button.contentEquals(b.getText())) {
					return b;
				}
			}
		}
		return null;
	}

	/** The phone's media scanner: a file that exists gets a content URI, told to the caller. */
	@Implements(android.media.MediaScannerConnection.class)
	public static class MediaScanner {
		static final java.util.Map<android.net.Uri, String> scanned = new java.util.concurrent.ConcurrentHashMap<>();

		@Implementation
		protected static void scanFile(android.content.Context context, String[] paths, String[] mimeTypes,
				android.media.MediaScannerConnection.OnScanCompletedListener callback) {
			for (String path : paths) {
				android.net.Uri uri = new java.io.File(path).exists()
						? android.net.Uri.parse("content://media/external/video/media/" + (scanned.size() + 1)) : null;
				if (uri != null) {
					scanned.put(uri, path);
				}
				if (callback != null) {
					callback.onScanCompleted(path, uri);
				}
			}
		}
	}

	/**
	 * Alice shares her phone's camera with the home: the Insta video tile lists her share, which
	 * plays her stream; when she stops sharing the screen says so and closes.
	 */
	@Test
	public void viewASharedVideo() {
		OGFamilyAppActivity main = signIn();
		// the home's list of sharers, not an entry an earlier share left in the app's list
		java.util.List<Object> told = new java.util.concurrent.CopyOnWriteArrayList<>();
		java.util.Observer listen = (o, packet) -> told.add(((app.proto.packet.Packet) packet).getGroupName());
		app.control.ShareListManager.getInstance().addObserver(listen);
		server.share(10002, 20001, true);
		await("alice's share known", () -> told.contains("SHARE_LIST"), 5000);
		app.control.ShareListManager.getInstance().deleteObserver(listen);
		tile(main, R.string.insta_video);
		com.ralvovo.dragon.instavideo.OGInstaVideoActivity list = next(main, com.ralvovo.dragon.instavideo.OGInstaVideoActivity.class);
		android.widget.ListView rows = list.findViewById(R.id.menu_list);
		rows.performItemClick(null, 1, rows.getAdapter().getItemId(1));
		com.ralvovo.dragon.instavideo.OGSingleInstaVideoActivity shared = next(list, com.ralvovo.dragon.instavideo.OGSingleInstaVideoActivity.class);
		await("alice's video", () -> frameOf(shared, "10002") != null, 15000);

		server.share(10002, 20001, false);
		await("the sharing's end told", () -> dialogWith(shared.getString(R.string.ok)) != null, 5000);
		dialogWith(shared.getString(R.string.ok)).performClick();
		await("the shared video closed", shared::isFinishing, 5000);
	}

	/**
	 * Insta video tile with nothing shared: the share screen; Share picks the home, and when alice
	 * asks to view it the phone's camera is encoded (H.264) and sent to her through the relay, with
	 * the phone's microphone in the audio her START_MEDIA names.
	 */
	@Test
	public void shareMyPhoneCamera() {
		app.control.ShareListManager.getInstance().getShareList().clear(); // a new process: nothing shared with it yet
		android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
		back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
		org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
		ShadowMediaCodec.addEncoder(android.media.MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(640 * 480 * 3 / 2, 4096,
				(in, out) -> {
					while (in.hasRemaining() && out.remaining() > 0 && out.position() < 512) {
						out.put(in.get());
					}
				}));
		microphoneHearsATone();
		try {
			OGFamilyAppActivity main = signedIn();
			tile(main, R.string.insta_video);
			com.ralvovo.dragon.instavideo.OGInstaVideoActivity list = next(main, com.ralvovo.dragon.instavideo.OGInstaVideoActivity.class);
			com.ralvovo.dragon.instavideo.OGShareInstaVideoActivity share = next(list, com.ralvovo.dragon.instavideo.OGShareInstaVideoActivity.class);
			share.findViewById(R.id.share_button).performClick();
			clickText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Home");
			await("sharing with the home", () -> server.getHome().sharing.contains(10001L), 5000);

			MediaPeer.Bridge toAlice = server.viewShare(10002, 10001);
			await("the phone's camera on", () -> ReflectionHelpers.getField(ReflectionHelpers.getField(share, "mediaRecorder"), "camera") != null
					&& ((net.majorkernelpanic.streaming.Session) ReflectionHelpers.getField(share, "mediaRecorder")).isStreaming(), 10000);
			android.hardware.Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(share, "mediaRecorder"), "camera");
			byte[] frame = new byte[640 * 480 * 3 / 2];
			await("the phone's video at alice's end", () -> {
				shadowOf(camera).invokePreviewCallback(frame); // the camera's next picture
				return toAlice.received(100) > 0;
			}, 10000);
			await("the phone's microphone at alice's end", () -> loud(toAlice.talkPcm()), 10000);
		} finally {
			ShadowMediaCodec.clearCodecs();
			org.robolectric.shadows.ShadowCamera.clearCameraInfo();
			ShadowAudioRecord.clearSource();
		}
	}

	/**
	 * Videogram tile: the feed's newest event opens its replay; a tap on a recording of the camera's
	 * time line plays it through the file-media link (START_FILE_MEDIA, the relay), its frames drawn.
	 */
	@Test
	@Config(shadows = {com.ralvovo.dragon.event.TabScreens.RealTabHost.class, com.ralvovo.dragon.event.TabScreens.RealTabSpec.class,
			com.ralvovo.dragon.event.TabScreens.RealActivityGroup.class, com.ralvovo.dragon.event.TabScreens.RealTabActivity.class,
			com.ralvovo.dragon.event.TabScreens.EmbeddedActivities.class})
	public void playARecordedEvent() {
		OGFamilyAppActivity main = signedIn();
		tile(main, R.string.video_gram);
		com.ralvovo.dragon.StorageTabActivity tabs = follow(com.ralvovo.dragon.StorageTabActivity.class, 3000);
		androidx.viewpager.widget.ViewPager feed = tabs.getCurrentActivity().findViewById(R.id.eventPager);
		await("the feed", () -> feed.findViewWithTag(0) != null
				&& ((androidx.recyclerview.widget.RecyclerView) feed.findViewWithTag(0).findViewById(R.id.eventRecyclerView)).findViewHolderForAdapterPosition(0) != null, 3000);
		((androidx.recyclerview.widget.RecyclerView) feed.findViewWithTag(0).findViewById(R.id.eventRecyclerView)).findViewHolderForAdapterPosition(0).itemView.performClick();

		androidx.viewpager.widget.ViewPager cameras = tabs.getCurrentActivity().findViewById(R.id.controlsPager);
		await("the camera's recordings on its time line", () -> cameras.getChildCount() > 0
				&& ((com.ralvovo.model.RectangleFenceView) cameras.getChildAt(0).findViewById(R.id.replay_timeline)).getBoundaryPoint(0) != null, 3000);
		View page = cameras.getChildAt(0);
		android.graphics.Point bar = ((com.ralvovo.model.RectangleFenceView) page.findViewById(R.id.replay_timeline)).getBoundaryPoint(0);
		page.findViewById(R.id.replay_timeline).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.x + 1, bar.y + 1, 0));
		await("the recording's frames drawn", () -> ((android.widget.ImageView) page.findViewById(R.id.replay_frame)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable, 10000);
		assertTrue(server.getMedia().bridgesOf("30001").stream().anyMatch(b -> b.kind == MediaPeer.Kind.FILE && b.videoSent > 0));
		assertTrue(!shown(page.findViewById(R.id.replay_loading)));
	}

	/** Recordings played one after another: each one's audio track keeps a chunk queued as soon as it is made. */
	@Test
	public void recordedAudioKeepsTheFirstChunk() {
		app.proto.packet.PacketHeader chunk = new app.proto.packet.PacketHeader();
		chunk.setPayload(new byte[] {1, 2, 3, 4});
		for (int i = 0; i < 3; i++) {
			StreamingAudioTrack track = new StreamingAudioTrack(1000, 8000);
			track.queueChunk(chunk);
			await("the chunk in the track's buffer", () -> track.getWritePosition() == 4, 3000);
			track.destroy();
		}
	}

	/** A one-second recording (16000 bytes at 8 kHz) fits its audio track whole, its last byte too. */
	@Test
	public void recordedAudioKeepsItsTail() {
		app.proto.packet.PacketHeader chunk = new app.proto.packet.PacketHeader();
		byte[] second = new byte[16000];
		second[15999] = 7;
		chunk.setPayload(second);
		StreamingAudioTrack track = new StreamingAudioTrack(1000, 8000);
		track.queueChunk(chunk);
		await("the chunk in the track's buffer", () -> track.getWritePosition() == 16000, 3000);
		assertTrue(track.getBuffer().length >= 16000 && track.getBuffer()[15999] == 7);
		track.destroy();
	}

	/** Recordings played one after another: each one's audio track, once destroyed, leaves no playback thread behind. */
	@Test
	public void recordedAudioLeavesNoThreadOnceDone() {
		long before = scheduledPoolThreads();
		for (int i = 0; i < 3; i++) {
			StreamingAudioTrack track = new StreamingAudioTrack(1000, 8000);
			track.play();
			track.destroy();
		}
		await("the tracks' threads ended", () -> scheduledPoolThreads() <= before, 3000);
	}

	private static long scheduledPoolThreads() {
		return Thread.getAllStackTraces().values().stream().filter(stack -> java.util.Arrays.stream(stack)
				.anyMatch(f -> f.getClassName().startsWith("java.util.concurrent.ScheduledThreadPoolExecutor"))).count();
	}

	/**
	 * Meeting tile, no meeting on: the meeting screen; its conference button picks a camera and a
	 * subject, the meeting starts at the server and the screen shows it; Home leaves it, ending it.
	 */
	@Test
	public void startAMeetingAndLeaveIt() {
		OGStartMeetingActivity meeting = meetingScreen(signedIn());
		meeting.findViewById(R.id.conference_button).performClick();
		OGNewMeetingActivity invite = next(meeting, OGNewMeetingActivity.class);
		android.widget.ListView rows = invite.getListView();
		rows.performItemClick(null, 0, rows.getAdapter().getItemId(0));
		((android.widget.EditText) invite.findViewById(R.id.meeting_subject_edit)).setText("Supper");
		barItem(invite, 0);
		await("the meeting at the server", () -> server.getHome().conferences.stream().anyMatch(c -> "Supper".equals(c.subject) && c.hostUid == 10001), 5000);
		await("its id known", () -> app.control.MediaConfManager.getInstance().getCurrentConf().getConfId() != null, 5000);
		returnTo(meeting, invite);
		assertEquals("Supper", ((TextView) meeting.findViewById(R.id.gd_action_bar_title)).getText().toString());

		meeting.findViewById(R.id.home_button).performClick();
		await("the meeting over", () -> server.getHome().conferences.isEmpty(), 5000);
		assertTrue(meeting.isFinishing());
	}

	/** The meeting tile's screen for a new meeting, no meeting on. */
	private OGStartMeetingActivity meetingScreen(OGFamilyAppActivity main) {
		tile(main, R.string.meeting);
		OGMeetingActivity menu = next(main, OGMeetingActivity.class);
		if (!menu.isFinishing()) {
			// meetings the app knows of (from an earlier session) are listed: the first row starts a new one
			((android.widget.ListView) menu.findViewById(R.id.menu_list)).performItemClick(null, 0, 0);
		}
		return next(menu, OGStartMeetingActivity.class);
	}

	/** Alice's meeting: a tap on its phone notification opens the meetings, which join it (JOIN_MEDIA_CONF) and show it. */
	@Test
	public void joinAMeetingFromItsNotification() {
		signIn();
		Home.Conference alices = server.meet(10002, "Plans", 10001);
		await("the meeting's notice", () -> app.control.MediaConfManager.getInstance().getCurrentConf() != null
				&& "Plans".equals(app.control.MediaConfManager.getInstance().getCurrentConf().getSubject()), 5000);
		OGFamilyAppActivity main = bringUp(OGFamilyAppActivity.class, new Intent(RuntimeEnvironment.getApplication(), OGFamilyAppActivity.class)
				.putExtra("IDENTIFIER", "CONF_NOTICE").putExtra("CONF_ID", String.valueOf(alices.id)).putExtra("SUBJECT", "Plans"));
		OGMeetingActivity menu = next(main, OGMeetingActivity.class);
		OGStartMeetingActivity meeting = next(menu, OGStartMeetingActivity.class);
		await("joined at the server", () -> alices.members.contains(10001L), 5000);
		assertEquals("Plans", ((TextView) meeting.findViewById(R.id.gd_action_bar_title)).getText().toString());
	}

	/** The phone's microphone hears a 500 Hz tone (8 kHz, in real time). */
	private static void microphoneHearsATone() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int at;

			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				for (int i = 0; i < sizeInShorts; i++, at++) {
					audioData[offsetInShorts + i] = (short) (6000 * Math.sin(2 * Math.PI * 500 * at / 8000.0));
				}
				android.os.SystemClock.sleep(sizeInShorts / 8);
				return sizeInShorts;
			}
		});
	}

	/** 16-bit PCM with samples well above silence. */
	private static boolean loud(byte[] pcm) {
		int peak = 0;
		for (int i = 0; i + 1 < pcm.length; i += 2) {
			peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
		}
		return pcm.length > 3200 && peak > 3000;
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
	private <T extends android.app.Activity> T next(android.app.Activity current, Class<T> expected) {
		android.app.Instrumentation android = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
		android.callActivityOnPause(current);
		T opened = follow(expected, 5000);
		android.callActivityOnStop(current);
		screens.add(current);
		screens.add(opened);
		return opened;
	}

	private final java.util.List<android.app.Activity> screens = new java.util.ArrayList<>();

	/** The screens of a test close (the top one paused and stopped first), so none listens to the media of the next. */
	@After
	public void closeScreens() {
		android.app.Instrumentation android = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
		if (!screens.isEmpty()) {
			android.callActivityOnPause(screens.get(screens.size() - 1));
			android.callActivityOnStop(screens.get(screens.size() - 1));
		}
		for (android.app.Activity screen : new java.util.LinkedHashSet<>(screens)) {
			android.callActivityOnDestroy(screen);
		}
	}

	/** The frame the camera's video view shows, or null. */
	static android.graphics.Bitmap frameOf(android.app.Activity screen, String camera) {
		View view = screen.getWindow().getDecorView().findViewWithTag(camera);
		if (view != null && !(view instanceof VideoTextureView)) {
			view = view.findViewById(R.id.video_image);
		}
		return view instanceof VideoTextureView ? ReflectionHelpers.getField(view, "bitmap") : null;
	}

	/** Flipping the picture of a camera without the light mode item leaves its light mode as the camera has it. */
	@Test
	public void flippingThePictureKeepsTheLightMode() {
		server.getHome().gateway(20001).cameras.removeIf(c -> c.uid == 30002);
		camera("30001").function = camera("30001").function.replace("lightmode,", "");
		camera("30001").settings("DEVICE_CONFIG").put("LIGHT_MODE", "0");
		OGFamilyAppActivity main = signedIn();
		tile(main, R.string.video);
		OGVideoActivity live = next(main, OGVideoActivity.class);
		await("frames on the live view", () -> frameOf(live, "30001") != null, 15000);
		live.findViewById(R.id.setBtn).performClick();
		clickText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Flip camera view");
		await("the picture flipped", () -> "1".equals(camera("30001").setting("DEVICE_CONFIG", "MIRROR_V", "0")), 5000);
		assertEquals("0", camera("30001").setting("DEVICE_CONFIG", "LIGHT_MODE", null));
	}

	/** The new-meeting screen's back action closes it. */
	@Test
	public void backFromANewMeetingClosesIt() {
		OGStartMeetingActivity meeting = meetingScreen(signedIn());
		meeting.findViewById(R.id.conference_button).performClick();
		OGNewMeetingActivity invite = next(meeting, OGNewMeetingActivity.class);
		barItem(invite, -1);
		assertTrue(invite.isFinishing());
	}
}
