/*
 * Runs a meeting screen with three remote participant views (left, middle, right) and the local
 * camera view, held in numbered slots 0 to 3. While resumed it observes MediaConfManager and the
 * talk and media managers. update receives their packets: conference info refreshes the meeting,
 * and audio, decoded video and snapshots are routed to the participant whose id the packet
 * carries. refreshMeeting rebuilds the uid-to-view and uid-to-AudioTrack maps from the current
 * conference, so packets for unknown ids are dropped. Tapping a view swaps its layout with the
 * focused one.
 */
package com.ralvovo.dragon.meeting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.ralvovo.dragon.instavideo.BaseInstaVideoActivity;
import com.ralvovo.dragon.media.MediaBufferCache;
import com.ralvovo.dragon.media.VideoSurfaceView;
import com.ralvovo.dragon.ui.MeetingGridLayout;
import com.ralvovo.model.ConferenceParticipant;
import com.ralvovo.model.MediaConference;
import com.ralvovo.utils.MediaUtils;
import com.ralvovo.wwalarmdragon.R;

import app.control.MediaConfCommandSender;
import app.control.MediaConfManager;
import app.control.MessageSender;
import app.proto.packet.Packet;
import app.proto.packet.PacketHeader;

import java.util.HashMap;
import java.util.Observable;

import net.majorkernelpanic.streaming.gl.SurfaceView;

public class OGStartMeetingActivity extends BaseInstaVideoActivity implements MeetingGridLayout.SizeChangedListener {
	private static final String TAG = OGStartMeetingActivity.class.getSimpleName();

	private MediaConference meeting;
	private VideoSurfaceView leftView, middleView, rightView;
	private MeetingGridLayout gridLayout;
	private AudioTrack leftAudioTrack, middleAudioTrack, rightAudioTrack;
	/**
	 * Both maps are rebuilt by mapParticipantViews and read by the packet handlers, always through
	 * synchronized methods.
	 */
	protected HashMap<String, VideoSurfaceView> videoViewsByUser;
	protected HashMap<String, AudioTrack> audioTracksByUser;

	/**
	 * Grid size set by onFirstSizeChanged: the full width, and the height minus the top
	 * participant row. It is used to scale the camera view.
	 */
	private int gridWidth, gridHeight;
	/**
	 * Slot whose view currently holds the focused layout.
	 */
	private int focusedIndex;

	private AudioTrack createAudioTrack() {
		// Mono 16-bit PCM streamed on the voice-call stream with a fixed 6400-byte buffer; the
		// rate is the base class's audioSampleRate.
		return new AudioTrack(AudioManager.STREAM_VOICE_CALL, audioSampleRate,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				6400, AudioTrack.MODE_STREAM);
	}

	private void refreshMeeting() {
		// Requires a current conference; the title, view maps and controls all follow from it.
		meeting = MediaConfManager.getInstance().getCurrentConf();
		getTitleBar().setTitle(meeting.getSubject());
		mapParticipantViews();
		showAllViews();
		setAudioMode(true);
	}

	/**
	 * Slots 0 to 2 are the participant views and 3 is the camera view; any other slot yields null.
	 */
	private View getSlotView(int slot) {
		switch (slot) {
		case 0: {
			return leftView;
		}
		case 1: {
			return middleView;
		}
		case 2: {
			return rightView;
		}
		case 3: {
			return cameraView;
		}
		}
		return null;
	}

	private synchronized void mapParticipantViews() {
		videoViewsByUser.clear();
		audioTracksByUser.clear();

		for (ConferenceParticipant participant : meeting.getParticipants()) {
			// The position comes from indexOf, so it is the index of the first matching
			// participant. Example: participants A, B, C, D map A to left, B to middle and C to
			// right, and D gets no view or track.
			int index = meeting.getParticipants().indexOf(participant);
			switch (index) {
			case 0: {
				videoViewsByUser.put(participant.getUid(), leftView);
				// Tracks are created lazily and kept across refreshes, so a slot's track is reused
				// by whichever participant next takes that index; stopSending nulls them to force
				// new ones.
				if (leftAudioTrack == null) {
					leftAudioTrack = createAudioTrack();
					Log.d(TAG, "mLeftParticipantAudioTrack createAudioTrack");
				}
				audioTracksByUser.put(participant.getUid(), leftAudioTrack);
				break;
			}
			case 1: {
				videoViewsByUser.put(participant.getUid(), middleView);
				if (middleAudioTrack == null) {
					middleAudioTrack = createAudioTrack();
					Log.d(TAG, "mMiddleParticipantAudioTrack createAudioTrack");
				}
				audioTracksByUser.put(participant.getUid(), middleAudioTrack);
				break;
			}
			case 2: {
				videoViewsByUser.put(participant.getUid(), rightView);
				if (rightAudioTrack == null) {
					rightAudioTrack = createAudioTrack();
					Log.d(TAG, "mRightParticipantAudioTrack createAudioTrack");
				}
				audioTracksByUser.put(participant.getUid(), rightAudioTrack);
				break;
			}
			}
		}
	}

	private void switchFocus(int slot) {
		// Swapping the two views' layout params exchanges their positions and sizes. Example: with
		// the camera focused, tapping left gives left the camera's params and the camera the left
		// slot's, and the camera is then minimized.
		if (slot != focusedIndex) {
			View focusedView = getSlotView(slot);
			View originView = getSlotView(focusedIndex);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) focusedView
					.getLayoutParams();
			RelativeLayout.LayoutParams originParam = (RelativeLayout.LayoutParams) originView
					.getLayoutParams();
			focusedView.setLayoutParams(originParam);
			originView.setLayoutParams(lp);
			// Called after the swap, so it reads the camera view's new params.
			adjustCameraView(slot);
			focusedIndex = slot;
		}
	}

	private void showAllViews() {
		adjustPreviewMargin();
		leftView.setVisibility(View.VISIBLE);
		middleView.setVisibility(View.VISIBLE);
		rightView.setVisibility(View.VISIBLE);
	}

	private void adjustCameraView(int slot) {
		// Only the streaming library's GL SurfaceView gets minimize and scaling; other camera
		// views are left alone.
		if (cameraView instanceof SurfaceView) {
			boolean minimized = slot != 3;
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cameraView
					.getLayoutParams();

			// Example: a camera width of 360 in a 1080-wide grid gives scalingX of about 0.333.
			float scalingX = (float) lp.width / (float) gridWidth;
			float scalingY = (float) lp.height / (float) gridHeight;
			cameraView.setMinimized(minimized);
			cameraView.setScaling(scalingX, scalingY);
		}
	}

	/**
	 * true hides the conference button and shows video on/off, mute and home; false does the
	 * reverse, which is how the screen starts before a meeting exists.
	 */
	private void setAudioMode(boolean focusCameraView) {
		setConferenceVisible(!focusCameraView);
		setVideoOnOffVisible(focusCameraView);
		setMuteVisible(focusCameraView);
		setHomeVisible(focusCameraView);
	}

	private synchronized AudioTrack getAudioTrackFor(String uid) {
		if (audioTracksByUser.containsKey(uid)) {
			return audioTracksByUser.get(uid);
		}
		return null;
	}

	private synchronized VideoSurfaceView getVideoViewFor(String uid) {
		if (videoViewsByUser.containsKey(uid)) {
			return videoViewsByUser.get(uid);
		}
		return null;
	}

	@Override
	public void onFirstSizeChanged(int w, int h) {
		int topViewHeight = (int) getResources().getDimension(
				R.dimen.top_participant_height);
		// Example: w = 1080 gives each view a width of 360, with left margins of 0, 360 and 720,
		// so they sit side by side.
		int gridItemWidth = w / 3;
		gridWidth = w;
		// Heights are not set here; only the grid height used for camera scaling excludes the top
		// row.
		gridHeight = h - topViewHeight;
		RelativeLayout.LayoutParams left = (RelativeLayout.LayoutParams) leftView
				.getLayoutParams();
		RelativeLayout.LayoutParams middle = (RelativeLayout.LayoutParams) middleView
				.getLayoutParams();
		RelativeLayout.LayoutParams right = (RelativeLayout.LayoutParams) rightView
				.getLayoutParams();

		left.width = gridItemWidth;
		middle.width = gridItemWidth;
		right.width = gridItemWidth;

		left.setMargins(0, 0, 0, 0);
		middle.setMargins(gridItemWidth, 0, 0, 0);
		right.setMargins(gridItemWidth * 2, 0, 0, 0);

		leftView.setLayoutParams(left);
		middleView.setLayoutParams(middle);
		rightView.setLayoutParams(right);

	}

	@Override
	protected void onConferenceClicked() {
		Intent intent = new Intent(this, OGNewMeetingActivity.class);
		// onActivityResult checks request code 1 and refreshes the meeting when the new meeting
		// screen returns RESULT_OK.
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onHomeClicked() {
		if (meeting != null) {
			// The exit command is sent only when a meeting was loaded; the screen closes either
			// way.
			MediaConfCommandSender.getInstance().exitMediaConf(
					meeting.getConfId());
		}
		finish();
	}

	@Override
	protected void onShareStateChanged(boolean isShareMode) {
	}

	@Override
	protected void stopSending() {
		super.stopSending();
		releaseTrack(leftAudioTrack);
		releaseTrack(middleAudioTrack);
		releaseTrack(rightAudioTrack);
		// Nulling the fields lets mapParticipantViews create fresh tracks on the next refresh
		// instead of using released ones.
		leftAudioTrack = middleAudioTrack = rightAudioTrack = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == RESULT_OK) {
			refreshMeeting();
		}
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.camera_surface_view:
			switchFocus(3);
			break;
		case R.id.left_participant_view:
			switchFocus(0);
			break;
		case R.id.middle_participant_view:
			switchFocus(1);
			break;
		case R.id.right_participant_view:
			switchFocus(2);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getTitleBar().setTitle(getString(R.string.meeting));
		setShareVisible(false);
		setAudioMode(false);
		gridLayout = (MeetingGridLayout) findViewById(R.id.meeting_grid_layout);
		leftView = (VideoSurfaceView) gridLayout
				.findViewById(R.id.left_participant_view);
		middleView = (VideoSurfaceView) gridLayout
				.findViewById(R.id.middle_participant_view);
		rightView = (VideoSurfaceView) gridLayout
				.findViewById(R.id.right_participant_view);
		gridLayout.setSizeChangedListener(this);

		leftView.setOnClickListener(this);
		middleView.setOnClickListener(this);
		rightView.setOnClickListener(this);
		cameraView.setOnClickListener(this);

		// The camera view, slot 3, starts as the focused slot.
		focusedIndex = 3;

		// The maps are created here, before onResume registers the observers whose packets read
		// them.
		videoViewsByUser = new HashMap<String, VideoSurfaceView>();
		audioTracksByUser = new HashMap<String, AudioTrack>();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the media held by MediaUtils once the screen is destroyed.
		MediaUtils.clearAllMedia();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Observers are removed here and re-added in onResume, so packets are handled only while
		// the screen is in the foreground.
		MediaConfManager.getInstance().deleteObserver(this);
		MessageSender sender = MessageSender.getInstance();
		sender.getMediaManager().deleteObserver(this);
		sender.getTalkManager().deleteObserver(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MediaConfManager.getInstance().addObserver(this);
		MessageSender sender = MessageSender.getInstance();
		sender.getTalkManager().addObserver(this);
		sender.getMediaManager().addObserver(this);
		Bundle bundle = getIntent().getExtras();
        // Invitees have already joined, so their meeting loads at once; otherwise the screen waits
        // for a conference info packet.
        boolean isInvitee = bundle!=null ? bundle.getBoolean("extra_is_invitee") : false;
        if (isInvitee) {
        	refreshMeeting();
        }
	}

	@Override
	public void update(Observable observable, Object intent) {
		super.update(observable, intent);
		if (intent instanceof Packet) {
			if (((Packet) intent).getGroupName().equals("MEDIA_CONF_INFO")) {
				// The refresh changes views, so it is posted to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshMeeting();
					}
				});
			}
		} else if (intent instanceof PacketHeader) {
			PacketHeader header = (PacketHeader) intent;
			// packet types 0 and 117 carry audio, 100 a decoded video frame, 26 a snapshot
			switch (header.getPacketType()) {
			case 0:
			case 117: {
				handleAudioPacket(header);
				break;
			}
			case 100: {
				renderVideoFrame(header);
				break;
			}
			case 26: {
				showSnapshot(header);
				break;
			}
			}
		}
	}

	@Override
	protected boolean isTargetAllowed(String uid) {
		for (ConferenceParticipant participant : meeting.getParticipants()) {
			// True only when some participant has this uid and isTypeOne reports true; an empty
			// participant list allows nothing.
			if (uid.equals(participant.getUid()) && participant.isTypeOne()) {
				return true;
			}
		}
		return false;
	}

	protected void handleAudioPacket(PacketHeader header) {
		// The session id names the sender; ids that mapParticipantViews did not map get no track,
		// and their audio is dropped.
		String userId = String.valueOf(header.getSessionId());
		byte[] audioData = header.getPayload();
		AudioTrack track = getAudioTrackFor(userId);
		// A stopped track is started on its first packet, including right after a new track is
		// created.
		if (track != null && track.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
			track.play();
		}
		if (track != null) {
			// Writes header.getLength() bytes from the start of the payload.
			track.write(audioData, 0, header.getLength());
		}
	}

	private void showVideoBitmap(String target, Bitmap bitmap) {
		VideoSurfaceView view = getVideoViewFor(target);
		// Frames for unmapped ids and failed decodes are ignored.
		if (view != null && bitmap != null) {
			view.setVideoSurfaceBitmap(bitmap);
		}
	}

	private void releaseTrack(final AudioTrack track) {
		// Any existing track is stopped, flushed and released. An IllegalStateException from
		// stop is ignored so that flush and release still run.
		if (track != null) {
			try {
				track.stop();
			} catch (IllegalStateException ex) {
			}
			track.flush();
			track.release();
		}
	}

	private void renderVideoFrame(PacketHeader header) {
		// Video frames are keyed by the session string, while audio and snapshots use the numeric
		// session id.
		String ipcamId = header.getSessionString();
		// The buffers come from MediaBufferCache, sized to the header's width and height; pixels
		// are copied with a row stride equal to the width.
		int[] decode = MediaBufferCache.getInstance().getIntArray(ipcamId,
				header.getWidth(), header.getHeight());
		Bitmap videoBitmap = MediaBufferCache.getInstance().getBitmap(ipcamId,
				header.getWidth(), header.getHeight());
		if (videoBitmap != null) {
			videoBitmap.setPixels(decode, 0, header.getWidth(), 0, 0,
					header.getWidth(), header.getHeight());
			showVideoBitmap(ipcamId, videoBitmap);
		}
	}

	private void showSnapshot(PacketHeader header) {
		String target = String.valueOf(header.getSessionId());
		byte[] data = header.getPayload();
		// Decode options come from MediaUtils for this payload and target, and the whole byte
		// array is then decoded.
		BitmapFactory.Options options = MediaUtils.decodeBitmapOptions(data, target);
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		showVideoBitmap(target, bitmap);
	}
}
