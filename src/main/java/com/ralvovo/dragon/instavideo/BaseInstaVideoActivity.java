package com.ralvovo.dragon.instavideo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.control.MessageSender;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionBar.OnActionBarListener;
import com.ralvovo.dragon.actionbar.ActionItem.ActionType;
import com.ralvovo.model.Link;
import com.ralvovo.utils.BitrateCounter;
import com.ralvovo.utils.MediaUtils;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import net.majorkernelpanic.streaming.Session;
import net.majorkernelpanic.streaming.SessionBuilder;
import net.majorkernelpanic.streaming.audio.AudioQuality;
import net.majorkernelpanic.streaming.gl.SurfaceView;
import net.majorkernelpanic.streaming.video.VideoQuality;

/**
 * Base for camera-sharing screens. It builds the recorder in onCreate and starts recording when a
 * Link arrives from the media manager. It then sends to the collected targets. Subclasses handle
 * share, conference and home clicks.
 */
public abstract class BaseInstaVideoActivity extends BaseActivity implements
        OnActionBarListener,
        Session.Callback,
        SurfaceHolder.Callback,
        OnClickListener,Observer {

    private final static String TAG = BaseInstaVideoActivity.class
            .getSimpleName();
    private AudioManager audioManager;
    private RelativeLayout shareLayout;
    private RelativeLayout conferenceLayout;
    private RelativeLayout videoOnOffLayout;
    private RelativeLayout muteLayout;
    private RelativeLayout homeLayout;
    private Button shareButton;
    private ToggleButton conferenceToggle;
    private Button muteButton;
    private Button homeButton;
    private TextView bitrateText;
    private ImageView viewingIndicator;
    private Handler indicatorHandler;
    private ActionBar actionBar;
    private Session mediaRecorder;
    private InstaVideoSender videoSender;
    private InstaVideoPacketSender connManager;
    protected SurfaceView cameraView;
    protected ArrayList<String> targets;
    protected int audioSampleRate;

    private boolean recordingStarted;
    private boolean muted;

    /**
     * Entering a call switches to communication mode and speakerphone, and moves volume keys to
     * the voice-call stream after saving the previous stream. Leaving restores normal mode and the
     * saved stream.
     */
    private void setAudioMode(boolean inCall) {
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }

        if (audioManager == null) {
            Log.d(TAG, "Could not set audio mode - no audio manager");
            return;
        }

        if (inCall) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (!audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(true);
            }
            savedVolumeStream = BaseInstaVideoActivity.this.getVolumeControlStream();
            BaseInstaVideoActivity.this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        } else {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            if (audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(false);
            }
            BaseInstaVideoActivity.this.setVolumeControlStream(savedVolumeStream);
        }
    }

    @Override
    public void onSessionStarted() {
        Log.d(TAG, "Session started.");
        shareButton.setEnabled(true);
    }

    @Override
    public void onPreviewStarted() {
        Log.d(TAG, "Preview started.");
    }

    @Override
    public void onSessionConfigured() {
        Log.d(TAG, "Preview configured.");
        mediaRecorder.start();
    }

    public ActionBar getTitleBar() {
        return actionBar;
    }

    public RelativeLayout getShareLayout() {
        return shareLayout;
    }

    public void adjustPreviewMargin() {
        LayoutParams params = (LayoutParams) cameraView.getLayoutParams();
        Resources r = getResources();
        // The preview is pushed down by the top_participant_height dimension, and the other
        // margins are zero.
        params.setMargins(0,
                (int) r.getDimension(R.dimen.top_participant_height), 0, 0);
        cameraView.setLayoutParams(params);
    }

    /**
     * The sender is created once and reused. Audio mode is entered only on creation, so repeated
     * calls do not overwrite savedVolumeStream. Targets are refreshed on every call.
     */
    protected void startSending() {
        if (videoSender == null) {
            videoSender = new InstaVideoSender(audioSampleRate);
            setAudioMode(true);
        }
        videoSender.setTargets(targets);
        videoSender.start();
        // muted is true while sending, so the mute button alternates between startSending and
        // stopSending.
        updateMuteButton(true);
    }

    protected void stopSending() {
        // Audio mode is restored only when a sender existed, which pairs with the only place it
        // was entered.
        if (videoSender != null) {
            videoSender.stop();
            videoSender = null;
            setAudioMode(false);
        }
        updateMuteButton(false);
    }

    protected void stopShare() {
        // This is cleared first so the blink handler hides the indicator on its next tick.
        recordingStarted = false;
        mediaRecorder.stop();
        stopSending();
        shareButton.setBackgroundResource(R.drawable.insta_video_share);
    }

    public void setConferenceVisible(boolean visible) {
        conferenceLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setHomeVisible(boolean visible) {
        homeLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }    
    
    public void setMuteVisible(boolean visible) {
        muteLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSessionStopped() {
        Log.d(TAG, "Session stopped.");
        shareButton.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.share_button:
            // The recorder's result goes unchanged to the subclass. When it is true, stopShare
            // runs before the subclass sees it.
            boolean b = mediaRecorder.isStreaming();
            if (b) {
                stopShare();
            }
            onShareStateChanged(b);
            break;
        case R.id.conference_button:
            onConferenceClicked();
            break;
        case R.id.mute_button:
            if (!muted) {
                startSending();
            } else {
                stopSending();
            }
            break;
        case R.id.home_button:
        	onHomeClicked();
        	break;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_insta_video);

        MediaUtils.resetQueue();

        actionBar = (ActionBar) this.findViewById(R.id.action_bar);
        actionBar.addItemOfType(ActionType.SwitchCamera,
                R.id.action_bar_switch_camera);
        actionBar.setOnActionBarListener(this);

        cameraView = (SurfaceView) this.findViewById(R.id.camera_surface_view);
        shareLayout = (RelativeLayout) this.findViewById(R.id.share_layout);
        conferenceLayout = (RelativeLayout) this.findViewById(R.id.conference_layout);
        videoOnOffLayout= (RelativeLayout) this.findViewById(R.id.video_on_off_layout);
        muteLayout = (RelativeLayout) this.findViewById(R.id.mute_layout);
        homeLayout = (RelativeLayout) this.findViewById(R.id.home_layout);
        shareButton = (Button) this.findViewById(R.id.share_button);
        conferenceToggle = (ToggleButton) this.findViewById(R.id.conference_button);
        muteButton = (Button) this.findViewById(R.id.mute_button);
        homeButton = (Button) this.findViewById(R.id.home_button);
        bitrateText = (TextView) this.findViewById(R.id.sent_stats);
        viewingIndicator = (ImageView) this.findViewById(R.id.viewing_indicator);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The bitrate is stored as a string with a default of "96000". A non-numeric value throws
        // NumberFormatException.
        int videoEncodeBitrate = Integer.valueOf(preferences.getString("video_encode_bitrate", "96000"));
        connManager= new InstaVideoPacketSender();
        SessionBuilder builder = SessionBuilder.getInstance();
        builder.setCallback((Session.Callback) this);
        builder.setSurfaceView(cameraView);
        builder.setPreviewOrientation(90);
        builder.setContext(getApplicationContext());
        builder.setAudioEncoder(0);
        builder.setAudioQuality(new AudioQuality(8000,16*1000));
        builder.setVideoEncoder(1);
        builder.setVideoQuality(new VideoQuality(640,480, 10, videoEncodeBitrate));
        builder.setSenderAdapter(new InstaVideoSenderAdapter(connManager));
        mediaRecorder = builder.build();
        // The callback is added only after mediaRecorder is built, because surfaceCreated uses it.
        cameraView.getHolder().addCallback(this);
        shareButton.setOnClickListener(this);
        conferenceToggle.setOnClickListener(this);
        muteButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // InstaVideoSender gets this rate on the first startSending.
        audioSampleRate = 8000;
        targets = new ArrayList<String>();
        recordingStarted = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        MessageSender.getInstance().getMediaManager().deleteObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        MessageSender.getInstance().getMediaManager().addObserver(this);
    }

    public void setVideoOnOffVisible(boolean visible) {
    	videoOnOffLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}  
    
    protected abstract void onConferenceClicked();

    protected abstract void onHomeClicked();    
    
    protected void updateMuteButton(boolean mute) {
        int resId = mute ? R.drawable.insta_video_unmute : 
        	R.drawable.insta_video_mute;
        muteButton.setBackgroundResource(resId);
        muted = mute;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder,int format,int width,int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mediaRecorder.startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Losing the preview surface always ends the share.
        stopShare();
    }

    /**
     * Synchronized together with startRecording. Duplicate targets are ignored, and both senders
     * are handed the updated list.
     */
    protected synchronized void addTarget(String target) {
        if ((targets != null) && !targets.contains(target)) {
            targets.add(target);
        }

        if (connManager != null) {
            connManager.setOutputAgentUids(targets);
        }

        if (videoSender != null) {
            videoSender.setTargets(targets);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only Link notifications start recording. isTargetAllowed lets subclasses filter them,
        // and the base allows all. Recording starts on the UI thread because it touches views.
        if (data instanceof Link) {
            final Link link = (Link) data;
            if (!isTargetAllowed(link.getAId())) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startRecording(link.getAId());
                }
            });
        }
    }

    protected boolean isTargetAllowed(String target) {
        return true;
    }

    protected synchronized void startRecording(String target) {
        // The first target clears any old targets and then starts recording, sending and the
        // blink, with the first blink after 1500 ms. Later targets are only added.
        if (!recordingStarted) {
            targets.clear();
            addTarget(target);
            mediaRecorder.configure();
            shareButton.setBackgroundResource(R.drawable.insta_video_recording);
            startSending();
            indicatorHandler = new IndicatorBlinkHandler();
            indicatorHandler.sendEmptyMessageDelayed(0, 1500);
            recordingStarted = true;
        } else {
            addTarget(target);
        }
    }

    int savedVolumeStream;
    @Override
    public void onActionBarItemClick(int position) {
        // Position -1 closes the screen.
        if (position == -1) {
            finish();
            return;
        }
        // The item's position is compared with the id given to addItemOfType in onCreate.
        int action = actionBar.getItem(position).getPosition();
        if (action == R.id.action_bar_switch_camera) {
            mediaRecorder.switchCamera();
        }
    }

    public void setShareVisible(boolean visible) {
        shareLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBitrateUpdate(long bitrate) {
        Log.d(TAG, "Bitrate: " + bitrate);
        // The targets list is shown with its toString form, for example "[a, b]".
        String msg = "Streaming bitrate: " + BitrateCounter.formatBitrate(bitrate)
                + "\nTo: " + targets;
        bitrateText.setText(msg);
    }

    @Override
    public void onSessionError(int reason,int streamType,Exception cause) {
        shareButton.setEnabled(true);
    }

    protected abstract void onShareStateChanged(boolean newState);

    /**
     * Blinks the viewing indicator while recording. Once recordingStarted is false it hides the
     * indicator and stops rescheduling.
     */
    private class IndicatorBlinkHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (!recordingStarted) {
                    viewingIndicator.setVisibility(View.INVISIBLE);
                    return;
                }

                int visibility = viewingIndicator.getVisibility();
                viewingIndicator.setVisibility((visibility == View.VISIBLE) ? View.INVISIBLE : View.VISIBLE);

                // stays visible for 1000 ms, hidden for 200 ms
                sendEmptyMessageDelayed(0, (visibility == View.VISIBLE) ? 200 : 1000);
            }
        }
    };
}
