/*
 * Shows live video from one camera at a time inside a swipeable pager of every camera, turning
 * incoming packets into bitmaps for the current page and playing, sending or recording the audio
 * that goes with them. The camera in view is `agentUid`, read with its capability flags from the
 * intent extras; `onPageSelected` rewrites those extras for the new page and re-reads them.
 * `onStart` registers this activity as observer and listener on the media, talk, device and Wi-Fi
 * managers and starts the connection, and `onStop` undoes that. Packets reach `update` or the
 * decoder listeners, pass through `handlePacket` and end up in `showBitmap`, `AudioPlayer` or the
 * active recorder. Settings panels, PTZ arrows, talk and listen toggles and record-mode choices
 * send commands through `DeviceCommandSender` and `MessageSender`, and server replies come back
 * through `handleServerMessage`.
 */
package com.ralvovo.dragon.media;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.OGApplication;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionItem;
import com.ralvovo.dragon.adapter.LoadCallback;
import com.ralvovo.dragon.adapter.VideoPagerAdapter;
import com.ralvovo.dragon.adapter.arm.SwitchPopup;
import com.ralvovo.dragon.conference.ConfAudioHandler;
import com.ralvovo.dragon.lock.LockWaitDialog;
import com.ralvovo.dragon.media.ad.AdLifecycleObserver;
import com.ralvovo.dragon.media.codec.FrameListener;
import com.ralvovo.dragon.media.codec.MediaRecordPresenter;
import com.ralvovo.dragon.service.MediaServiceConnection;
import com.ralvovo.dragon.service.StartMediaServiceManager;
import com.ralvovo.dragon.ui.CirclePageIndicator;
import com.ralvovo.dragon.util.ViewUtils;
import com.ralvovo.model.IpcamInfo;
import com.ralvovo.model.Link;
import com.ralvovo.model.MotionSettings;
import com.ralvovo.model.PermissionHelper;
import com.ralvovo.model.PlaybackTimer;
import com.ralvovo.model.ProductTourManager;
import com.ralvovo.nettouch.NettouchManager;
import com.ralvovo.utils.DeviceAccessPolicy;
import com.ralvovo.utils.DeviceResourceMaps;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.utils.FpsCounter;
import com.ralvovo.utils.MathUtils;
import com.ralvovo.utils.MediaUtils;
import com.ralvovo.utils.RelengProperties;
import com.ralvovo.wwalarmdragon.R;

import app.control.AppSession;
import app.control.MessageSender;
import app.control.DeviceCommandSender;
import app.control.DeviceManager;
import app.control.ResultListener;
import app.control.SensorDataManager;
import app.control.WifiApCommands;
import app.control.WifiApManager;
import app.decoder.BaseDecoder;
import app.decoder.PacketListener;
import app.filemedia.AckReceiver;
import app.filemedia.AudioConnectionManager;
import app.proto.packet.Packet;
import app.proto.packet.PacketHeader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * One object serves as the observer of several managers, the pager listener, the seek bar
 * listener, the frame listener for `MediaRecordPresenter` and the layout listener of the texture
 * view. Many callbacks can therefore arrive from background threads, and the UI work is moved to
 * the main thread with `runOnUiThread` or `uiHandler`.
 */
public class OGVideoActivity extends BaseActivity implements Observer,
        ViewPager.OnPageChangeListener, MediaServiceConnection.TimeoutListener,
        ConnectionListener, FrameListener, VideoTextureView.LayoutChangedListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Listen toggle. A null camera or a camera in product-tour mode ignores the click. In half
     * duplex, listening first stops any talk session, because talk and listen share one channel.
     * In full duplex with talk enabled, `pendingAudioStart` makes the first incoming audio packet
     * open the talk session through `handleAudioPacket`.
     */
    private class AudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (agentUid == null || ProductTourManager.isCameraTourReady(agentUid)) {
                return;
            }
            // `audioToggled` remembers the listen choice so `MicClickListener` can turn listening
            // back on after talking ends.
            audioToggled = audioBtn.isChecked();
            // Turning listening off during a recording clears `audioFlag`, so `onVideoFrame`
            // starts feeding silence again and the encoded audio track keeps its timing.
            if (recording && !audioBtn.isChecked()) {
                audioFlag = false;
            }
            if (audioToggled) {
                if (!fullDuplex) {
                    stopTalking();
                    stopAudioTalking(agentUid);
                }
                // The result is ignored here; `startAudioSocket` only creates the socket when it
                // is missing.
                startAudioSocket();
                if (fullDuplex && talkEnabled) {
                    pendingAudioStart = true;
                    talkActive = true;
                }
                startAudioListening();
                startAudioPlaying();
            } else {
                stopAudioPlaying();
                stopAudioListening();
                if (fullDuplex && talkEnabled) {
                    stopTalking();
                    stopAudioTalking(agentUid);
                }
                // Closing the socket comes after stopping play, listen and talk, so nothing is
                // still using it.
                stopAudioForUid(agentUid);
                // The device's extra status string re-enables the listen button only when it
                // equals "1", and only in half duplex. A null status leaves the button as it is.
                String audioStatus = DeviceManager.getInstance().getExtra(agentUid);
                if (audioStatus != null) {
                    if (!fullDuplex) {
                        audioBtn.setEnabled("1".equals(audioStatus));
                    }
                }
            }
        }
    }

    /**
     * Record-mode choice list. Out-of-range positions and a click on the mode already selected are
     * ignored. Otherwise a blocking wait dialog opens, with a 5000 ms timeout for `isScameraModel`
     * cameras and 10000 ms otherwise. `handleServerMessage` cancels it when the camera answers
     * with `VIDEO_CONFIG_INFO` or `VIDEO_ABILITY_INFO`.
     */
    class ChoiceItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            if (position >= 0 && position < itemKeys.length && position != selectedItemIndex) {
                IpcamInfo camera = DeviceManager.getInstance().findIpcamByUid(agentUid);
                if (camera != null && camera.isScameraModel()) {
                    lockWaitDialog.setTimeoutMillis(5000);
                }
                lockWaitDialog.show();
                selectedItemIndex = position;
                applySelectedResolution();
            }
        }
    }

    /**
     * Talk (microphone) toggle. It acts only when a camera is set and `talkEnabled` came from the
     * capability flags.
     */
    private class MicClickListener implements View.OnClickListener {
        private String[] permissions = new String[]{
                Manifest.permission.RECORD_AUDIO
        };

        @Override
        public void onClick(View view) {
            // When the product tour's alarm-config guard takes over, the button is unchecked again
            // so its state matches that no talk started.
            if (ProductTourManager.guardAlarmConfig(OGVideoActivity.this)) {
                micBtn.setChecked(false);
                return;
            }

            if (null != agentUid && talkEnabled) {
                boolean checked = micBtn.isChecked();
                // Without `RECORD_AUDIO` the check is undone and the permission is requested under
                // code 1122, which `onRequestPermissionsResult` maps back to `micRationale`. Once
                // granted, `performClick` re-enters this listener with the button toggled on.
                if (!PermissionHelper.getInstance().hasPermissions(OGVideoActivity.this, permissions) && checked) {
                    if (micRationale.isEmpty()) {
                        micRationale = getString(R.string.need_permission_mic);
                    }
                    PermissionHelper.getInstance().requestPermissions(OGVideoActivity.this,
                            1122,
                            permissions,
                            micRationale, new PermissionHelper.Callback() {
                                @Override
                                public void onGranted() {
                                    micBtn.performClick();
                                }

                                @Override
                                public void onDenied() {

                                }
                            });
                    micBtn.setChecked(false);
                } else {
                    // `startAudioSocket` returns true only when a socket already existed. A
                    // freshly created socket returns false, so the talk session is deferred
                    // through `pendingAudioStart` until `handleAudioPacket` sees the first packet
                    // on it.
                    boolean result = false;
                    if (checked) {
                        result = startAudioSocket();
                    }

                    if (checked) {
                        if (!result) {
                            pendingAudioStart = true;
                        } else {
                            startAudioTalking();
                        }
                        // Talking and listening exclude each other here: playback stops and
                        // `stopAudioListening` unchecks the listen button.
                        stopAudioPlaying();
                        stopAudioListening();
                    } else {
                        // Unchecking tears down in order: stop feeding mic samples, end the talk
                        // session, then close the socket.
                        stopTalking();
                        stopAudioTalking(agentUid);
                        stopAudioForUid(agentUid);
                        // If the user was listening before talking, the listen button is checked
                        // again, and listening restarts once the talk channel is reported free.
                        if (audioToggled) {
                            audioBtn.setChecked(true);
                            // waits for the talk channel to become free before restarting audio
                            new Thread(() -> {
                                try {
                                    // `talkListener.onTalkStatus` calls `notifyAll` on `waitLock`
                                    // when the status becomes "1". The wait also ends on its own
                                    // after 3000 ms, so listening restarts even without that
                                    // status.
                                    synchronized (waitLock) {
                                        waitLock.wait(3000L);
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // The restart runs on the UI thread. It gives up if `onDestroy`
                                // has already nulled `audioBtn`.
                                uiHandler.post(() -> {
                                    if (audioBtn == null) {
                                        return;
                                    }
                                    if (Build.VERSION.SDK_INT >= 15) {
                                        // `callOnClick` runs `AudioClickListener` without
                                        // toggling, so the button's checked state (set to true
                                        // above) starts listening. On older SDKs
                                        // `setChecked(false)` followed by `performClick` toggles
                                        // the button back to checked before the listener runs.
                                        audioBtn.callOnClick();
                                    } else {
                                        audioBtn.setChecked(false);
                                        audioBtn.performClick();
                                    }
                                });
                            }).start();
                        }
                    }
                }
            }

        }
    }

    /**
     * Record toggle. `performClick` has already flipped the checked state, so an unchecked button
     * means stop, and the clip is offered for sharing.
     */
    private class RecordClickListener implements View.OnClickListener {
        private String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        @Override
        public void onClick(View view) {
            if (ProductTourManager.isCameraTourReady(agentUid)) {
                return;
            }

            ToggleButton toggleButton = (ToggleButton) view;
            if (!toggleButton.isChecked()) {
                setRecordingState(false, true);
            } else {
                // Starting needs `WRITE_EXTERNAL_STORAGE`. Without it the button is unchecked and
                // the request goes out under code 1123, which maps to `storageRationale`. A grant
                // replays the click, which checks the button and starts recording.
                if (PermissionHelper.getInstance().hasPermissions(OGVideoActivity.this, permissions)) {
                    setRecordingState(true, true);
                } else {
                    toggleButton.setChecked(false);
                    if (storageRationale.isEmpty()) {
                        storageRationale = getString(R.string.need_permission_write_storage);
                    }
                    PermissionHelper.getInstance().requestPermissions(OGVideoActivity.this,
                            1123,
                            permissions,
                            storageRationale, new PermissionHelper.Callback() {
                                @Override
                                public void onGranted() {
                                    recordBtn.performClick();
                                }

                                @Override
                                public void onDenied() {

                                }
                            });
                }
            }

        }
    }

    /**
     * Sends one PTZ step for a direction code chosen in `sendPtzCommand`. It runs on
     * `ptzExecutor`, so the network send stays off the UI thread.
     */
    private class PtzCommandTask implements Runnable {
        private int direction;

        PtzCommandTask(int direction) {
            this.direction = direction;
        }

        @Override
        public void run() {
            MessageSender.getInstance().sendPtzControl(agentUid,
                    direction);
        }
    }

    /**
     * Opens the camera action menu, offering only the actions whose capability flags
     * `readIntentExtras` set. Open sliders and panels are closed first so they do not sit under
     * the menu. Any failure while building the menu is logged and ignored.
     */
    class SettingsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            try {
                resetPopups();

                CameraActionMenu menu = new CameraActionMenu(OGVideoActivity.this);
                menu.setDeviceId(agentUid);
                menu.setSetDefaultPos(ptzEnabled);
                menu.setGoDefaultPos(panEnabled);
                menu.setDoorSwitch(lightModeEnabled);
                menu.setWdr(wdrEnabled);
                menu.setImpactDetection(impactEnabled);
                menu.setSwitchCamera(switchCamEnabled);
                menu.setMotionDetection(pirEnabled);
                menu.setSoundDetection(soundDetectEnabled);
                menu.setAutoNightVision(irEnabled);
                menu.show();

                hideStatusBarIfLandscape();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Key under which `resultListener` is added in `onStart` and removed in `onStop`. Both calls
     * must use the same key.
     */
    private static String handlerKey = "AVERRHANDLER";

    private View actionBarUnderline;
    private RelativeLayout audioBtnLayout, micBtnLayout;
    private RelativeLayout callBtnLayout;

    protected ActionBar actionBar;

    /**
     * Uid of the camera on screen. It is compared with the session id of every packet, used as the
     * tag of its pager page, and set to null in `onDestroy`.
     */
    protected String agentUid;
    private String dispName;

    /**
     * for debugging purpose on qc, track status of this: socket and decoder
     */
    private boolean secondaryStream = true, primaryStream = true;
    /**
     * Built by `updateDebugStatus` from the two flags above and `streamQuality`. The initial
     * "Sm/S" is what both flags true plus `QUALITY_JPEG` produce.
     */
    private String debugStatus = "Sm/S";

    private Button switchBtn;

    private ArrayList<IpcamInfo> cameraList;
    private VideoPagerAdapter videoPagerAdapter;
    private SingleVideoViewPager videoPager;
    private CirclePageIndicator pageIndicator;

    /**
     * Capability flags, all reset and then re-parsed from the "function" extra on every camera
     * change. `talkEnabled` and `fullDuplex` can only become true when both "audiosend" and
     * "audioreceive" are present.
     */
    private boolean fullDuplex = false;
    private boolean audioSendEnabled = false, talkEnabled = false;
    private boolean ptzEnabled = false, panEnabled = false, lightModeEnabled = false;
    private boolean wdrEnabled = false;
    private boolean pirEnabled = false, soundDetectEnabled = false, impactEnabled = false,
            switchCamEnabled = false, irEnabled = false;

    private LinearLayout panTiltLayout, wifiLayout;

    private RelativeLayout switchBtnLayout;
    private ImageView panLeftView, panRightView, tiltUpView, tiltDownView;

    /**
     * Largest size with the video's aspect ratio that fits the display, computed by
     * `computeLayoutSize` and `updateVideoLayout`.
     */
    private int layoutWidth;
    private int layoutHeight;

    /**
     * Size of the last decoded frame, updated by `updateFrameSize`. It drives the aspect fit and
     * the dimensions handed to either recorder.
     */
    private int videoWidth = 640, videoHeight = 480;

    // stream quality of the last video frame: raw pixels or JPEG
    private static final int QUALITY_RAW = 1;
    private static final int QUALITY_JPEG = 3;
    /**
     * Written by the frame handlers before their checks. The value goes to
     * `VideoRecorder.startRecording` and into the debug status letter.
     */
    private int streamQuality = QUALITY_JPEG;

    private TextView audioStatusText;
    private TextView serviceTimeText;
    private TextView videoStatsText;
    private ListView singleSelectList;

    private Paint debugPaint = new Paint();
    /**
     * True between `onStart` and `onStop`; `refreshControls` does nothing while it is false.
     */
    private boolean started = false;
    private boolean debugEnabled = false;
    /**
     * Set when the user leaves by back or the action bar's back item. `onStop` then stops the
     * stream only if `startedFromHome` is true.
     */
    private boolean exitRequested = false;
    private final Object waitLock = new Object();

    private BaseDecoder videoDecoder, audioDecoder;
    private LoadCallback loadCallback;

    private VideoRecorder videoRecorder;

    private SwitchPopup switchPopup;

    private boolean recording = false;
    /**
     * Becomes true once audio arrives during a presenter recording with listening on. While it is
     * false, `onVideoFrame` pushes `silenceBuffer` after each video frame.
     */
    private boolean audioFlag;
    /**
     * Serializes start and stop on the `VideoRecorder` path of `setRecordingState`.
     */
    private final Object pagerLock = new Object();

    /**
     * True when the device supports GLES2 for `MediaRecordPresenter`. `onRecordingStopped` sets it
     * false for good, so later recordings use `VideoRecorder`.
     */
    private boolean useMediaRecordPresenter;
    private MediaRecordPresenter recordPresenter;
    private boolean audioToggled;

    private LinearLayout sensitivityLayout;
    private SeekBar sensitivitySeekBar;
    private TextView sensitivityValue;

    private LinearLayout soundSensitivityLayout;
    private SeekBar soundSensitivitySeekBar;
    private TextView soundSensitivityValue;

    private LinearLayout impactLayout;
    private SeekBar impactSeekBar;
    private TextView impactValue;

    private LinearLayout resolutionLayout;
    private int selectedItemIndex;
    private String[] itemLabels, itemKeys;
    /**
     * Set when the user opens the record-mode panel and cleared on page change. `showChoiceList`
     * uses it so a late ability reply only reopens the panel if it was asked for.
     */
    private boolean resolutionPopupShown;

    private LinearLayout wdrLayout;
    private SeekBar wdrSeekBar;
    private TextView wdrValue;

    private boolean startedFromHome = false;
    /**
     * False until `onFirstFrame` runs for the current camera. It gates the FPS loop and single-tap
     * control toggling, and it is cleared on page switch and on service pause.
     */
    private boolean renderingStarted = false;
    /**
     * Default timeout 10000 ms. `ChoiceItemClickListener` lowers it to 5000 ms for
     * `isScameraModel` cameras.
     */
    private LockWaitDialog lockWaitDialog = new LockWaitDialog(this, 10000);
    private Handler recordTimerHandler = new Handler();
    /**
     * Seconds counted by `RecordTimerTask`, reset to 0 by `setRecordingVisible(true)`.
     */
    private int recordSeconds = 0;
    public View videoBtnLayout;
    private TextView recTimeText;

    private ImageView recordIndicator;
    private ImageView wifiImg;

    /**
     * Callback of the service countdown `LoadCallback`. On state 0 it stops recording with a share
     * offer, ends all audio, forgets the stream, marks the camera `PAUSED`, replaces the callback
     * with a new one timed by `DeviceAccessPolicy` (mode 1, listener this same object) and shows
     * the subscribe overlay. On state 1 it marks the camera `PREPARED` and shows the reload button
     * instead.
     */
    private LoadCallback.Listener loadListener = new LoadCallback.Listener() {
        @Override
        public void onLoadResult(final String uid, int state) {
            try {
                if (state == 0) {
                    setRecordingState(false, true);
                    stopTalking();
                    stopAudioTalking(agentUid);
                    stopAudioPlaying();
                    stopAudioListening();
                    stopAudioForUid(agentUid);
                    MediaUtils.stopAndForget(agentUid);

                    DeviceManager.getInstance().setPlayState(uid,
                            PlaybackTimer.PlaybackState.PAUSED);
                    // The old callback goes through `invokeCallback` before it is replaced, so two
                    // countdowns do not run side by side on `serviceTimeText`.
                    MediaUtils.invokeCallback(loadCallback);
                    loadCallback = new LoadCallback(uid);
                    long millis = DeviceAccessPolicy.INSTANCE
                            .getOpuTimeoutMs(
                                    resolveIpcamName(uid));

                    loadCallback.start(millis, serviceTimeText, this, 1);
                    uiHandler.sendEmptyMessage(SHOW_SUBSCRIBE);
                    renderingStarted = false;
                } else if (state == 1) {
                    DeviceManager.getInstance().setPlayState(uid,
                            PlaybackTimer.PlaybackState.PREPARED);
                    uiHandler.sendEmptyMessage(SHOW_RELOAD_BTN);
                    setSubscribeVisible(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private boolean talkAvailable = true;
    private boolean talkActive = false;
    private boolean audioPlaying = false;
    /**
     * Set where a talk session must wait for the audio socket. The next `handleAudioPacket`
     * consumes it, and `stopAudioTalking` clears it.
     */
    private boolean pendingAudioStart = false;
    /**
     * Receives the talk-session reply and channel status. A positive ack starts sending mic
     * samples. A refusal ends the attempt and returns to listening.
     */
    private AudioConnectionManager.TalkListener talkListener = new AudioConnectionManager.TalkListener() {
        @Override
        public void onStartTalkAck(boolean ack) {
            try {
                util.log.Logger.log("*********** talkAck()=%s", ack);
                if (ack) {
                    startTalking();
                } else {
                    stopTalking();
                    stopAudioTalking(agentUid);
                    startAudioListening();
                    startAudioPlaying();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onTalkStatus(String uid, String status) {
            // Status updates are ignored while this screen holds an active talk session. Otherwise
            // the string "1" counts as available, which wakes a thread waiting on `waitLock` in
            // `MicClickListener`.
            if (agentUid != null && agentUid.equals(uid)) {
                if (talkActive) {
                    return;
                }
                talkAvailable = "1".equals(status);
                util.log.Logger.log(talkAvailable ? "available to talk" : "cannot talk now");
                if (talkAvailable) {
                    synchronized (waitLock) {
                        waitLock.notifyAll();
                    }
                }
                // A final copy is taken because the lambda runs later on the UI thread, after
                // `talkAvailable` may have changed.
                final boolean talkAvailableNow = talkAvailable;
                runOnUiThread(() -> {
                    try {
                        micBtn.setEnabled(talkAvailableNow);
                        // When the channel is busy both toggles are disabled and a forced status
                        // line explains why; when it is free they are enabled and the line is
                        // hidden.
                        if (!talkAvailableNow) {
                            audioBtn.setEnabled(false);
                            setAudioStatusText(true, true,
                                    getString(R.string.audio_channel_is_occupied));
                        } else {
                            if (!audioBtn.isEnabled()) {
                                audioBtn.setEnabled(true);
                            }
                            setAudioStatusText(false, false, null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        }
    };

    /**
     * Connection-level callbacks, registered under `handlerKey` while the screen is started.
     */
    private ResultListener resultListener = new ResultListener() {

        @Override
        public void onMediaLinkChanged(String uid, int errorCode) {
            // Link-change toasts appear only in non-production builds with debug enabled.
            if (RelengProperties.getInstance().isProduction()) {
                return;
            }
            if (!debugEnabled) {
                return;
            }
            runOnUiThread(() -> DragonUiHelper.showShortToast(
                    OGVideoActivity.this, AckReceiver.describeError(errorCode), false));
        }

        @Override
        public void onKeepAliveRoundTrip(long value) {
            // Each keep-alive round-trip time updates the network indicator dot on the UI thread.
            runOnUiThread(() -> MediaUtils.updateDot(networkIndicator, value));
        }

        // The reason string is parsed as an integer code, or stays 0 when it is not numeric. If
        // the message lookup throws, `msgId` keeps `video_conn_err`. Matching codes pick an
        // overlay through `uiHandler`. For example, reason "313" sends `SHOW_CAM_CONN_ERROR`,
        // which shows the ack error button tagged with 312. Any other code shows a toast and the
        // reload button.
        @Override
        public void onMediaError(String uid, String reason) {
            if (uid != null && uid.equals(agentUid)) {
                int msgId = R.string.video_conn_err;
                int code = 0;
                try {
                    code = Integer.parseInt(reason);
                } catch (Exception ignored) {

                }
                try {
                    msgId = DeviceResourceMaps.hbrMessages.get(code);
                } catch (Exception ignored) {

                }
                util.log.Logger.log("Single video::stopped: " + agentUid
                        + " err code: " + code);
                // The stream and the countdown are stopped before any overlay appears, so no frame
                // overwrites the error view.
                MediaUtils.stopAndForget(uid);

                stopLoading();
                switch (code) {
                    case 5314:
                        uiHandler.sendEmptyMessage(SHOW_ACK_ERROR);
                        break;
                    case 5435:
                        uiHandler.sendEmptyMessage(SHOW_SUBSCRIBE_ON_ERROR);
                        break;
                    case 311:
                        uiHandler.sendEmptyMessage(SHOW_SUBSCRIBE_NO_TIMER);
                        break;
                    case 312:
                    case 313:
                        uiHandler.sendEmptyMessage(SHOW_CAM_CONN_ERROR);
                        break;
                    default:
                        final int mid = msgId;
                        runOnUiThread(() -> {
                            DragonUiHelper.showCustomToast(OGVideoActivity.this,
                                    getString(mid), true);
                            setLoadingSpinnerVisible(false);
                            setAckErrorVisible(false);
                            setReloadVisible(true);
                            showBitmap(null, videoReady);
                        });
                        break;
                }
            }
        }

        // On this callback for the current camera, all talk and listen state is torn down and an
        // audio error toast is shown.
        @Override
        public void onNamedPair(String uid, String reason) {
            if (uid != null && uid.equals(agentUid)) {
                stopTalking();
                stopAudioTalking(agentUid);
                stopAudioPlaying();
                stopAudioListening();
                stopAudioForUid(agentUid);
                runOnUiThread(() -> DragonUiHelper.showCustomToast(OGVideoActivity.this,
                        getString(R.string.audio_conn_err), true));
            }
        }

        @Override
        public void onLoggedIn() {
        }

        @Override
        public void onConnectionError(int value) {
        }
    };

    /**
     * Ticks once a second while recording. `mm` gets a literal "0" prefix, so 75 seconds shows
     * "01:15"; this stays two digits because the clip ends at 30 seconds. The indicator is visible
     * on even seconds and hidden on odd ones, which makes it blink.
     */
    @SuppressLint("SetTextI18n")
    private class RecordTimerTask implements Runnable {
        @Override
        public void run() {
            if (isFinishing()) {
                return;
            }
            recordSeconds++;
            int mm = recordSeconds / 60;
            int ss = recordSeconds % 60;
            String text = "0" + mm + ":";
            if (ss < 10) {
                text += "0" + ss;
            } else {
                text += ss;
            }
            recTimeText.setText(text);
            recordIndicator.setVisibility(
                    recordSeconds % 2 == 0 ? View.VISIBLE : View.INVISIBLE);
            // recording is limited to 30 seconds
            if (recordSeconds >= 30) {
                // `performClick` flips the record toggle off, and `RecordClickListener` then stops
                // with a share offer. Once the limit is hit the task is not posted again.
                if (recording) {
                    recordBtn.performClick();
                } else {
                    setRecordingState(false, false);
                }
            } else {
                recordTimerHandler.postDelayed(this, 1000L);
            }
        }
    }

    private Runnable recordTimerTask = new RecordTimerTask();
    private ImageView networkIndicator, broadcastIndicator;

    // message codes handled by uiHandler
    private static final int LOGIN_FAIL = 1;
    private static final int NOTICE_RECORD_FILE = 5;
    private static final int SHOW_SHARE_DIALOG = 6;
    private static final int SHOW_RELOAD_BTN = 8;
    private static final int SHOW_TOAST_NON_CRITICAL_MSG = 9;
    private static final int SHOW_TOAST_FOR_SDCARD_UNAVAILABLE = 10;
    private static final int SHOW_SUBSCRIBE = 11;
    private static final int SHOW_SUBSCRIBE_NO_TIMER = 12;
    private static final int START_FPS = 13;
    private static final int SHOW_CAM_CONN_ERROR = 14;
    private static final int SHOW_SUBSCRIBE_ON_ERROR = 15;
    private static final int SHOW_ACK_ERROR = 16;
    private static final int ACK_RECEIVED = 17;

    /**
     * Bound to the main looper, so messages from any thread change views on the UI thread. An
     * exception in any case is logged rather than crashing the handler.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            try {
                switch (message.what) {
                    case LOGIN_FAIL:
                        DragonUiHelper.showShortToast(OGVideoActivity.this,
                                getString(R.string.loginerr_kickout), false);
                        break;
                    case NOTICE_RECORD_FILE:
                        DragonUiHelper.showShortToast(OGVideoActivity.this,
                                getString(R.string.recording_file_saved), false);
                        break;
                    case SHOW_SHARE_DIALOG:
                        showShareDialog();
                        DragonUiHelper.showCustomToast(OGVideoActivity.this,
                                recordPath, false);
                        break;
                    case SHOW_RELOAD_BTN:
                        setLoadingSpinnerVisible(false);
                        showBitmap(null, videoReady);
                        setSubscribeVisible(false);
                        setAckErrorVisible(false);
                        setReloadVisible(true);
                        break;
                    case SHOW_TOAST_NON_CRITICAL_MSG:
                        DragonUiHelper.showShortToast(OGVideoActivity.this,
                                "Not receiving CAMERA_REGISTER for a long time", false);
                        break;
                    case SHOW_TOAST_FOR_SDCARD_UNAVAILABLE:
                        DragonUiHelper.showShortToast(OGVideoActivity.this,
                                getString(R.string.no_external_storage_on_phone), false);
                        break;
                    case SHOW_SUBSCRIBE_NO_TIMER:
                        setServiceTimeVisible(false);
                        // falls through
                    case SHOW_SUBSCRIBE:
                    case SHOW_SUBSCRIBE_ON_ERROR:
                        setLoadingSpinnerVisible(false);
                        showBitmap(null, videoReady);
                        setControlsVisible(false);
                        // Subscribe, its no-timer form and its error form all hide the frame and
                        // the controls and leave only the subscribe button among the overlays.
                        setSubscribeVisible(true);
                        setReloadVisible(false);
                        setAckErrorVisible(false);
                        setWifiLayoutVisible(false);
                        break;
                    case START_FPS:
                        if (renderingStarted && FpsCounter.isDebugEnabled()) {
                            MediaUtils.setMediaText(
                                    videoStatsText, agentUid);
                            // Re-posts itself every second only while rendering and FPS debugging
                            // are both on, so the loop ends when either becomes false.
                            uiHandler.sendEmptyMessageDelayed(START_FPS, 1000L);
                        }
                        break;
                    case SHOW_CAM_CONN_ERROR:
                    case SHOW_ACK_ERROR:
                        setLoadingSpinnerVisible(false);
                        showBitmap(null, videoReady);
                        setControlsVisible(false);
                        setSubscribeVisible(false);
                        setReloadVisible(false);
                        setAckErrorVisible(true);
                        // The tag code on the ack error button tells the two error cases apart:
                        // 312 for a camera connection error and 5314 for the ack error.
                        if (message.what == SHOW_CAM_CONN_ERROR) {
                            setAckErrorCode(312);
                        } else if (message.what == SHOW_ACK_ERROR) {
                            setAckErrorCode(5314);
                        }
                        break;
                    case ACK_RECEIVED:
                        showChoiceList();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Zero-filled PCM pushed with each video frame while no audio has arrived, so the encoder's
     * audio track advances with the video.
     */
    private byte[] silenceBuffer = new byte[1600];

    private String micRationale = "";
    private String storageRationale = "";
    private Uri shareUri;
    /**
     * Same talk manager object that `onStart` observes; stays bound for the activity's lifetime.
     */
    private AudioConnectionManager audioManager = MessageSender.getInstance().getTalkManager();
    private AdLifecycleObserver adObserver;

    /**
     * Session id of the last packet seen by `handlePacket`. `adjustLayoutRunnable` compares it
     * with `agentUid` to drop work posted for a camera that is no longer on screen.
     */
    private String pendingUid;

    /**
     * Runs on the UI thread after a frame of the current camera was shown:
     * hides the overlays and marks rendering as started.
     */
    private Runnable adjustLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Frames posted before a page switch can run after it; this check stops them from
                // hiding the new camera's overlays.
                if (!pendingUid.equals(agentUid)) {
                    return;
                }

                if (isLoadingSpinnerVisible()) {
                    setLoadingSpinnerVisible(false);
                }
                if (isReloadButtonVisible()) {
                    setReloadVisible(false);
                }
                if (isAckErrorVisible()) {
                    setAckErrorVisible(false);
                }
                // While the subscribe button is showing the frame is cleared and the controls stay
                // hidden; otherwise the first frame brings up the controls.
                if (isSubscribeButtonVisible()) {
                    showBitmap(null, videoReady);
                } else {
                    onFirstFrame();
                }
                if (debugEnabled) {
                    debugView.setText(debugStatus);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Maps the arrow view to a direction code and queues the command. Remembering the view lets
     * each `PTZ_CONTROL_ACK` in `handleServerMessage` send the same step again while the arrow is
     * held. Unknown views return before `lastPtzView` changes.
     */
    public void sendPtzCommand(View view) {
        switch (view.getId()) {
            case R.id.pan_left:
                ptzExecutor.execute(new PtzCommandTask(4));
                break;
            case R.id.pan_right:
                ptzExecutor.execute(new PtzCommandTask(5));
                break;
            case R.id.tilt_down:
                ptzExecutor.execute(new PtzCommandTask(3));
                break;
            case R.id.tilt_up:
                ptzExecutor.execute(new PtzCommandTask(2));
                break;
            default:
                return;
        }

        lastPtzView = view;
    }

    /**
     * Press sends the first step and marks the arrow pressed. Release clears `lastPtzView`, which
     * ends the ack-driven repetition. Other actions are not consumed.
     */
    View.OnTouchListener ptzTouchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setPressed(true);
                    sendPtzCommand(v);
                    return true;
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    lastPtzView = null;
                    return true;
                default:
                    return false;
            }
        }
    };

    private View lastPtzView;
    private ImageButton setBtn;
    /**
     * Back presses are ignored while this equals 2.
     */
    int backState = 0;

    private ToggleButton recordBtn, micBtn, audioBtn;
    private TextView debugView;

    private View tabBar;

    /**
     * Sizes cached per camera uid and orientation as [frameWidth, frameHeight, layoutWidth,
     * layoutHeight]. `onLayoutChanged` fills them and `onPageSelected` reads them so it can size a
     * page at once instead of waiting for a layout pass.
     */
    private HashMap<String, Integer[]> portraitSizes = new HashMap<>();
    private HashMap<String, Integer[]> landscapeSizes = new HashMap<>();

    /**
     * Flags are reset before parsing so a camera switch does not keep the previous camera's
     * capabilities. `agentUid` and `dispName` keep their old values when the extras lack them. For
     * example "audiosend,audioreceive,ptz" gives `talkEnabled` true, `fullDuplex` false and
     * `ptzEnabled` true. Unknown tokens are ignored, and an exception leaves whatever flags were
     * set before it.
     */
    private void readIntentExtras() {
        resetFlags();
        try {
            Intent intent = getIntent();
            if (null != intent) {
                Bundle ext = intent.getExtras();
                if (null != ext) {
                    startedFromHome = ext.getBoolean("EXTRA_START_FROM_HOME");
                    String uid = ext.getString("agentUid");
                    util.log.Logger.log("getIntentBundle agentUid=%s", uid);
                    if (uid != null) {
                        agentUid = uid;
                    }
                    String dn = ext.getString("dispname");
                    if (dn != null) {
                        dispName = dn;
                    }

                    String capFlags = ext.getString("function");
                    if (null != capFlags) {
                        boolean audioReceiveEnabled = false, fullDuplexEnabled = false;
                        String[] flags = capFlags.split(",");
                        for (String flag : flags) {
                            switch (flag) {
                                case "audiosend":
                                    audioSendEnabled = true;
                                    break;
                                case "audioreceive":
                                    audioReceiveEnabled = true;
                                    break;
                                case "full-duplex":
                                    fullDuplexEnabled = true;
                                    break;
                                case "ptz":
                                    ptzEnabled = true;
                                    break;
                                case "pan":
                                    panEnabled = true;
                                    break;
                                case "lightmode":
                                    lightModeEnabled = true;
                                    break;
                                case "wdr":
                                    wdrEnabled = true;
                                    break;
                                case "pir":
                                    pirEnabled = true;
                                    break;
                                case "sound_detect":
                                    soundDetectEnabled = true;
                                    break;
                                case "impact":
                                    impactEnabled = true;
                                    break;
                                case "switch_cam":
                                    switchCamEnabled = true;
                                    break;
                                case "ir":
                                    irEnabled = true;
                                    break;
                                case "mirror":
                                default:
                                    break;
                            }
                        }
                        // Talk needs both directions; only then does "full-duplex" take effect.
                        if (audioSendEnabled && audioReceiveEnabled) {
                            talkEnabled = true;
                            fullDuplex = fullDuplexEnabled;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears every capability flag set by `readIntentExtras`, but not the camera id or display
     * name.
     */
    private void resetFlags() {
        audioSendEnabled = false;
        ptzEnabled = false;
        panEnabled = false;
        lightModeEnabled = false;
        wdrEnabled = false;
        pirEnabled = false;
        soundDetectEnabled = false;
        impactEnabled = false;
        switchCamEnabled = false;
        irEnabled = false;
        talkEnabled = false;
        fullDuplex = false;
    }

    private void hideStatusBarIfLandscape() {
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                DragonUiHelper.setImmersiveMode(this);
                break;
        }
    }

    /**
     * Attaches the ad observer to this activity's lifecycle and gives it the camera name right
     * away. `notifyAdObserver` refreshes the name after page changes and `SERVICE_POLICY` packets.
     */
    private void initAdObserver() {
        util.log.Logger.log("initAdLifecycleObserver");
        adObserver = new AdLifecycleObserver(this);
        getLifecycle().addObserver(adObserver);
        notifyAdObserver();
    }

    private void notifyAdObserver() {
        adObserver.updateIpcamName(resolveIpcamName(agentUid));
    }

    /**
     * Landscape makes the video full-screen: immersive mode, a fully transparent action bar (alpha
     * 0 of 255), the call button shown and the tab bar and Wi-Fi row hidden. Portrait reverses
     * this with a half-visible bar (alpha 100).
     */
    private void updateOrientationUi() {
        if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
            DragonUiHelper.setImmersiveMode(this);
            actionBar.getBackground().setAlpha(0);
            actionBarUnderline.setVisibility(View.INVISIBLE);
            callBtnLayout.setVisibility(View.VISIBLE);
            tabBar.setVisibility(View.GONE);
            setWifiLayoutVisible(false);
        } else {
            DragonUiHelper.clearImmersiveMode(this);
            actionBar.getBackground().setAlpha(100);
            actionBarUnderline.setVisibility(View.VISIBLE);
            callBtnLayout.setVisibility(View.GONE);
            tabBar.setVisibility(View.VISIBLE);
            setWifiLayoutVisible(true);
        }
    }

    /**
     * Confirm dialog after a recording was scanned. Choosing share runs `shareVideo` with
     * `shareUri`, which `scanAndNotify` set.
     */
    private void showShareDialog() {
        try {
            DragonUiHelper.createConfirmDialog(this, R.string.share, R.string.pellenor_video_sharing,
                    R.string.share, R.string.no, (dialog, which) -> shareVideo()).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // During a recording, back only stops the recording through the toggle, which also offers
        // sharing; the screen stays open.
        if (recording) {
            recordBtn.performClick();
            return;
        }
        if (backState == 2) {
            return;
        }
        // The result carries the camera in view, so the caller learns which page the user ended
        // on.
        setResultAgent();
        if (!isFinishing()) {
            super.onBackPressed();
        }
        // Marks a deliberate exit so `onStop` keeps the stream running unless this screen started
        // the media service itself.
        exitRequested = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the video fit for the new display size before the orientation-specific chrome
        // is applied.
        updateVideoLayout();
        updateOrientationUi();
    }

    /**
     * Order matters in this method: the camera list must exist before the adapter, and
     * `readIntentExtras` must run before `syncPagerToCurrent`, which finds the page of `agentUid`
     * and finishes the activity if there is none. The stream itself is not started here; `onStart`
     * does that.
     */
    @Override
    public void onCreate(final Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.video);

        debugPaint.setStyle(Paint.Style.FILL);
        debugPaint.setColor(Color.RED);
        debugPaint.setTextSize(14.0F);
        debugPaint.setAntiAlias(true);
        debugPaint.setTypeface(Typeface.MONOSPACE);
        debugPaint.setTextAlign(Paint.Align.CENTER);

        sensitivityLayout = (LinearLayout) findViewById(R.id.sensitivity_layout);
        resolutionLayout = (LinearLayout) findViewById(R.id.resolution_layout);

        impactLayout = (LinearLayout) findViewById(R.id.impact_layout);

        singleSelectList = (ListView) findViewById(R.id.single_select_list);
        ImageView resolutionClose = (ImageView) findViewById(R.id.close_resolution);
        resolutionClose.setOnClickListener(view -> resolutionLayout.setVisibility(View.GONE));
        ImageView sensitivityClose = (ImageView) findViewById(R.id.close_motion_detection);
        sensitivityClose.setOnClickListener(view -> sensitivityLayout.setVisibility(View.GONE));

        RelativeLayout setBtnLayout = (RelativeLayout) findViewById(R.id.setBtn_layout);
        switchBtnLayout = (RelativeLayout) findViewById(R.id.switchBtn_layout);
        micBtnLayout = (RelativeLayout) findViewById(R.id.micBtn_layout);

        audioBtnLayout = (RelativeLayout) findViewById(R.id.audioBtn_layout);
        RelativeLayout recordBtnLayout = (RelativeLayout) findViewById(R.id.recordBtn_layout);
        callBtnLayout = (RelativeLayout) findViewById(R.id.callBtn_layout);

        RelativeLayout panTiltControlParentLayout = (RelativeLayout) findViewById(R.id.pan_tilt_control_parent_layout);

        wifiLayout = (LinearLayout) findViewById(R.id.wifi_layout);
        wifiImg = (ImageView) wifiLayout.findViewById(R.id.wifi_img);
        panTiltLayout = (LinearLayout) findViewById(R.id.pan_tilt_control_layout);
        panLeftView = (ImageView) panTiltLayout.findViewById(R.id.pan_left);
        panRightView = (ImageView) panTiltLayout.findViewById(R.id.pan_right);

        tiltUpView = (ImageView) panTiltLayout.findViewById(R.id.tilt_up);
        tiltDownView = (ImageView) panTiltLayout.findViewById(R.id.tilt_down);

        cameraList = loadCameraList();

        videoPager = (SingleVideoViewPager) findViewById(R.id.single_video_view_pager);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.page_indicator);

        // The activity is passed to the adapter twice, as the two listener arguments its pages
        // call back.
        videoPagerAdapter = new VideoPagerAdapter(this, cameraList, this, this);
        videoPager.setAdapter(videoPagerAdapter);
        pageIndicator.setViewPager(videoPager);

        networkIndicator = (ImageView) findViewById(R.id.network_indicator);
        broadcastIndicator = (ImageView) findViewById(R.id.broadcast_indicator);

        wdrLayout = (LinearLayout) findViewById(R.id.wdr_layout);
        wdrSeekBar = (SeekBar) findViewById(R.id.wdr_seek_bar);
        wdrSeekBar.setOnSeekBarChangeListener(this);
        wdrValue = (TextView) findViewById(R.id.wdr_value);
        Button wdrClose = (Button) findViewById(R.id.wdr_close_btn);
        wdrClose.setOnClickListener(view -> setWdrPanel(false));

        sensitivitySeekBar = (SeekBar) findViewById(R.id.sensitivity_seek_bar);
        sensitivitySeekBar.setOnSeekBarChangeListener(this);

        singleSelectList.setOnItemClickListener(new ChoiceItemClickListener());
        sensitivityValue = (TextView) findViewById(R.id.sensitivity_value);
        soundSensitivityLayout = (LinearLayout) findViewById(R.id.sound_sensitivity_layout);
        soundSensitivitySeekBar = (SeekBar) findViewById(R.id.sound_sensitivity_seek_bar);
        soundSensitivitySeekBar.setOnSeekBarChangeListener(this);
        soundSensitivityValue = (TextView) findViewById(R.id.sound_sensitivity);
        tabBar = findViewById(R.id.tab_bar);
        impactSeekBar = (SeekBar) findViewById(R.id.impact_seek_bar);
        impactSeekBar.setOnSeekBarChangeListener(this);
        impactValue = (TextView) findViewById(R.id.impact_value);
        ImageView impactClose = (ImageView) findViewById(R.id.close_impact);
        impactClose.setOnClickListener(view -> impactLayout.setVisibility(View.GONE));

        readIntentExtras();

        ImageView soundClose = (ImageView) findViewById(R.id.close_sound_sensitivity);

        // The close icon toggles: a visible panel is hidden, and a hidden one is shown with the
        // camera's stored sensor level.
        soundClose.setOnClickListener(v -> {
            if (soundSensitivityLayout.getVisibility() == View.VISIBLE) {
                setLayoutVisible(soundSensitivityLayout, false);
            } else {
                setLayoutVisible(soundSensitivityLayout, true);
                IpcamInfo camera = findCamera(agentUid);
                if (camera != null) {
                    soundSensitivitySeekBar.setProgress(camera.getSensorLevel());
                }
            }
        });

        syncPagerToCurrent();

        actionBar = (ActionBar) findViewById(R.id.action_bar);
        // The siren action exists only outside the product tour.
        if (!ProductTourManager.isTourActive()) {
            actionBar.addItemOfType(ActionItem.ActionType.Siren, R.id.action_bar_siren);
        }
        actionBarUnderline = findViewById(R.id.action_bar_underline);

        if (FpsCounter.isDebugEnabled()) {
            videoStatsText = (TextView) findViewById(R.id.video_statistics_text);
            videoStatsText.setVisibility(View.VISIBLE);
        }

        audioStatusText = (TextView) findViewById(R.id.audio_status_text);

        debugEnabled = FpsCounter.isDebugEnabled();
        serviceTimeText = (TextView) findViewById(R.id.serviceTime);

        setBtn = (ImageButton) findViewById(R.id.setBtn);
        setBtn.setOnClickListener(new SettingsClickListener());

        recordBtn = (ToggleButton) findViewById(R.id.recordBtn);
        recordBtn.setOnClickListener(new RecordClickListener());

        videoBtnLayout = findViewById(R.id.videoBtnLayout);

        audioBtn = (ToggleButton) findViewById(R.id.audioBtn);
        audioBtn.setOnClickListener(new AudioClickListener());

        micBtn = (ToggleButton) findViewById(R.id.micBtn);
        micBtn.setOnClickListener(new MicClickListener());
        switchBtn = (Button) findViewById(R.id.switchBtn);

        recTimeText = (TextView) findViewById(R.id.videoRecTimeText);
        recTimeText.setVisibility(View.INVISIBLE);
        recordIndicator = (ImageView) findViewById(R.id.videoRecIndicator);
        recordIndicator.setVisibility(View.INVISIBLE);
        debugView = (TextView) findViewById(R.id.debugText);
        debugView.setVisibility(debugEnabled ? View.VISIBLE : View.INVISIBLE);
        Button callBtn = (Button) findViewById(R.id.callBtn);
        callBtn.setOnClickListener(DragonUiHelper.createCallTabListener(this, callBtn));

        // Action id -1 is the back item. During a recording it stops the recording and stays;
        // otherwise it marks the exit, sets the result and finishes.
        actionBar.setOnActionBarListener(actionId -> {
            if (actionId == -1) {
                if (recording) {
                    setRecordingState(false, true);
                    return;
                }
                exitRequested = true;
                setResultAgent();
                finish();
                return;
            }
            if (actionBar.getItem(actionId).getPosition() == R.id.action_bar_siren) {
                showSirenPopup(resolveIpcamName(agentUid));
            }
        });

        // During the tour item 0 starts hidden; `setControlsVisible` shows it together with the
        // controls.
        if (ProductTourManager.isTourActive()) {
            actionBar.setItemVisible(0, false);
        }

        // Created here so `getDisplayWidth` and `getDisplayHeight`, first used from `onStart`,
        // have an object to fill.
        displayMetrics = new DisplayMetrics();
        useMediaRecordPresenter = MediaRecordPresenter.supportsGles2(this);
        OGApplication.getInstance().getBackgroundDetector().addObserver(this);
        // Opened alone (the home's tile or a notice) the screen runs the media-start watchdog as the
        // grid does; opened from the grid it uses the grid's, whose start would forget the stream
        // the grid hands over.
        if (startedFromHome) {
            StartMediaServiceManager.getInstance().startMediaService(getApplicationContext());
        }
        DragonUiHelper.setupTabBar(this, R.drawable.tab_multi);

        initAdObserver();
    }

    private DisplayMetrics displayMetrics;

    /**
     * Releases what `onCreate` took: the background observer, the media service when this screen
     * started it, and the PTZ pool. `shutdown` lets queued steps finish but accepts no new ones.
     * Views are nulled, which is why UI-thread code elsewhere checks for null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        OGApplication.getInstance().getBackgroundDetector().deleteObserver(this);
        if (startedFromHome) {
            StartMediaServiceManager.getInstance().stopMediaService();
        }
        videoDecoder = null;
        audioDecoder = null;
        agentUid = null;
        renderingStarted = false;
        recordBtn = null;
        audioBtn = null;
        micBtn = null;
        recTimeText = null;
        recordIndicator = null;
        recordIndicator = null;
        debugView = null;
        setBtn = null;
        videoRecorder = null;
        recTimeText = null;
        videoBtnLayout = null;
        serviceTimeText = null;
        ptzExecutor.shutdown();
    }

    /**
     * The new intent replaces the old one so later reads, including page rewrites, use it.
     * Capability flags are parsed again.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        util.log.Logger.log("onNewIntent()");
        setIntent(newIntent);
        readIntentExtras();
    }

    /**
     * Only the percent label changes while dragging. The command is sent once, on release, in
     * `onStopTrackingTouch`.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean touched) {
        switch (seekBar.getId()) {
            case R.id.sensitivity_seek_bar:
                sensitivityValue.setText(formatPercent(progress));
                break;
            case R.id.sound_sensitivity_seek_bar:
                soundSensitivityValue.setText(formatPercent(progress));
                break;
            case R.id.impact_seek_bar:
                impactValue.setText(formatPercent(progress));
                break;
            case R.id.wdr_seek_bar:
                wdrValue.setText(formatPercent(progress));
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request code maps to its rationale, and an unknown code passes an empty one.
        String rationale = "";
        switch (requestCode) {
            case 1122:
                rationale = micRationale;
                break;
            case 1123:
                rationale = storageRationale;
                break;
        }
        PermissionHelper.getInstance()
                .handleResult(this, requestCode, permissions, grantResults, rationale, false);
    }

    /**
     * Registers this activity with every manager that feeds it packets and starts their loops,
     * then connects. A tour camera replays `onPageSelected` after the pager lays out, so the mock
     * video is bound. When not logged in, `isResumed` is set so a later `IPDLIST_CACHE` or
     * `SERVICE_POLICY` packet refreshes the list.
     */
    @Override
    public void onStart() {
        super.onStart();
        OGApplication.getInstance().getSessionManager()
                .activeCount = 0;

        started = true;
        exitRequested = false;
        computeLayoutSize();
        updateOrientationUi();
        WifiApManager.getInstance().addObserver(this);
        MessageSender connectionManager = MessageSender.getInstance();
        connectionManager.getTalkManager().addObserver(this);
        connectionManager.getMediaManager().addObserver(this);
        connectionManager.getTalkManager().start();
        connectionManager.getMediaManager().start();
        DeviceManager.getInstance().addObserver(this);

        connectionManager.addListener(handlerKey, resultListener);
        connectionManager.getTalkManager().setListener(talkListener);

        StartMediaServiceManager.getInstance().setListener((MediaServiceConnection.TimeoutListener) this);

        Bundle bundle = getIntent().getExtras();
        if (null != bundle && bundle.getBoolean("CALL_DONE")) {
            util.log.Logger.log("Call just ended ... resume this Act");
            bundle.remove("CALL_DONE");
        }

        // Both indicators stay hidden until `refreshControls` or the keep-alive callback shows
        // them.
        broadcastIndicator.setVisibility(View.GONE);
        networkIndicator.setVisibility(View.GONE);

        if (AppSession.isLoggedIn()) {
            if (ProductTourManager.isCameraTourReady(agentUid)) {
                videoPager.post(() -> onPageSelected(videoPager.getCurrentItem()));
            } else {
                startVideoConnection();
            }
        } else {
            isResumed = true;
            setControlsVisible(false);
        }
    }

    /**
     * Mirrors `onStart`. Recording stops without a share offer, listeners are removed and audio is
     * torn down. The stream is stopped unless the user exited on purpose from a screen opened by
     * the grid. For example, back from the grid-opened screen keeps it, while going to the
     * background stops it.
     */
    @Override
    public void onStop() {
        super.onStop();
        started = false;
        videoReady = false;
        setRecordingState(false, false);
        showBitmap(null, videoReady);
        try {
            WifiApManager.getInstance().deleteObserver(this);
            MessageSender connectionManager = MessageSender.getInstance();
            connectionManager.getMediaManager().deleteObserver(this);
            connectionManager.getTalkManager().deleteObserver(this);
            connectionManager.removeListener(handlerKey);
            connectionManager.getTalkManager().setListener((AudioConnectionManager.TalkListener) null);
            StartMediaServiceManager.getInstance().setListener((MediaServiceConnection.TimeoutListener) null);
            DeviceManager.getInstance().deleteObserver(this);

            setLoadingSpinnerVisible(false);
            setReloadVisible(false);
            if (agentUid != null) {
                try {
                    stopTalking();
                    stopAudioTalking(agentUid);
                    stopAudioPlaying();
                    stopAudioListening();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            stopAudioForUid(agentUid);
            if (!exitRequested || startedFromHome) {
                MediaUtils.stopAndForget(agentUid);
                connectionManager.getMediaManager().stop();
            }
            stopLoading();
            showBitmap(null, videoReady);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null != switchPopup) {
            switchPopup.pauseAdapter();
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * The value is clamped to 0..100 before sending. Motion, sound and WDR values are also stored
     * in the local camera object so the panels reopen at the new value; impact is only sent.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // save meta data to IPCam, send cmd to OPU
        int progress = Math.min(100, Math.max(0, seekBar.getProgress()));
        switch (seekBar.getId()) {
            case R.id.impact_seek_bar:
                MotionSettings impactSettings = new MotionSettings();
                impactSettings.setImpactSensitivity(Integer.valueOf(progress)
                        .toString());
                DeviceCommandSender.getInstance().setMotionConfig(agentUid,
                        impactSettings);
                break;
            case R.id.sensitivity_seek_bar:
                savePirSensitivity(progress);
                MotionSettings motionSettings = new MotionSettings();
                motionSettings.setMotion(Integer.valueOf(progress).toString());
                DeviceCommandSender.getInstance().setMotionConfig(agentUid,
                        motionSettings);
                break;
            case R.id.sound_sensitivity_seek_bar:
                saveSensorLevel(progress);
                DeviceCommandSender.getInstance().setSoundDetection(agentUid,
                        progress);
                break;
            case R.id.wdr_seek_bar:
                saveWdrLevel(progress);
                DeviceCommandSender.getInstance().setWdrLevel(agentUid, progress);
                break;
            default:
                break;
        }
    }

    /**
     * Runs once per rendering session: it reveals the controls, starts the service countdown and
     * starts the FPS loop one second later. Views that `onDestroy` nulled are looked up again
     * first.
     */
    public synchronized void onFirstFrame() {
        if (!renderingStarted) {
            if (videoBtnLayout == null) {
                videoBtnLayout = findViewById(R.id.videoBtnLayout);
            }
            if (panTiltLayout == null) {
                panTiltLayout = (LinearLayout) findViewById(R.id.pan_tilt_control_layout);
            }

            renderingStarted = true;
            setControlsVisible(true);
            requestVideoLoad();
            uiHandler.sendEmptyMessageDelayed(START_FPS, 1000L);
        }
    }

    /**
     * Safe to call repeatedly; the `audioPlaying` flag stops a second stop request reaching the
     * player.
     */
    protected void stopAudioPlaying() {
        try {
            util.log.Logger.log("stopAudioPlaying ");
            if (!audioPlaying) {
                return;
            }
            audioPlaying = false;
            AudioPlayer.Companion.getInstance().stopAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs on the UI thread because the adapter and pager must change there. Re-syncing can finish
     * the activity when the current camera is no longer in the list. Otherwise the connection
     * restarts.
     */
    public void refreshCameraList() {
        runOnUiThread(() -> {
            cameraList = loadCameraList();
            videoPagerAdapter.setItems(cameraList);
            videoPagerAdapter.notifyDataSetChanged();

            syncPagerToCurrent();
            startVideoConnection();
        });
    }

    /**
     * Dispatches by payload type: server messages, media packets, an `Integer` (which stops the
     * stream and leaves any meeting), a link notice that is only logged, and decoders to bind.
     * Exceptions are logged so one bad payload does not stop the observer.
     */
    @Override
    public void update(Observable observable, Object data) {
        try {
            if (data instanceof Packet) {
                handleServerMessage(data);
                util.log.Logger.log("header:%s", data.toString());
            } else if (data instanceof PacketHeader) {
                handlePacket(data);
            } else if (data instanceof Integer) {
                MediaUtils.stopAndForget(agentUid);
                quitMeeting();
            } else if (data instanceof Link) {
                util.log.Logger.log("hbrConnected %s", data.toString());
            } else if (data instanceof BaseDecoder) {
                handleDecoderResult(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts the clock at "00:00". Removing pending ticks first keeps two timers from counting
     * at once.
     */
    @SuppressLint("SetTextI18n")
    private void setRecordingVisible(boolean startRecording) {
        if (startRecording) {
            recordSeconds = 0;
            recTimeText.setText("00:00");
            recordTimerHandler.removeCallbacks(recordTimerTask);
            recordTimerHandler.postDelayed(recordTimerTask, 1000L);
            recTimeText.setVisibility(View.VISIBLE);
            recordIndicator.setVisibility(View.VISIBLE);
        } else {
            recordTimerHandler.removeCallbacks(recordTimerTask);
            recTimeText.setVisibility(View.INVISIBLE);
            recordIndicator.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Closes and resets only when a socket exists for this uid, so repeated teardown calls are
     * harmless.
     */
    private void stopAudioForUid(String uid) {
        try {
            if (null != audioManager && audioManager.hasAudioSocket(uid)) {
                util.log.Logger.log("Single::stopAudio: %s", uid);
                audioManager.closeAudioSocket(null, uid);
                audioManager.reset();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The mic toggle is unchecked even when no session is active. Clearing `pendingAudioStart`
     * stops a later audio packet from reopening talk.
     */
    private void stopAudioTalking(String uid) {
        try {
            util.log.Logger.log("stopAudioTalking ");
            if (micBtn.isChecked()) {
                runOnUiThread(() -> micBtn.setChecked(false));
            }
            if (!talkActive) {
                return;
            }
            talkActive = false;
            pendingAudioStart = false;
            audioManager.stopTalkSession(uid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A tour camera's mock video is paused first; then all audio is torn down and the stream
     * forgotten.
     */
    private void stopVideoStream(String uid) {
        try {
            if (ProductTourManager.isCameraTourReady(uid)) {
                FrameLayout itemView = (FrameLayout) videoPager.findViewWithTag(uid);
                if (itemView != null) {
                    VideoView videoView = (VideoView) itemView.findViewById(R.id.video_image_mock_video);
                    if (videoView != null) {
                        ProductTourManager.controlTourPlayback(uid, videoView, false);
                    }
                }
            }
            stopTalking();
            stopAudioTalking(uid);
            stopAudioPlaying();
            stopAudioListening();
            stopAudioForUid(uid);
            util.log.Logger.log("Try to STOP " + uid + " video connection.");
            MediaUtils.stopAndForget(uid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String formatPercent(int progress) {
        return getString(R.string.percentage, progress);
    }

    /**
     * Stores the error code in the button's tag under `media_ack_error`; it does nothing when the
     * current page's button is missing.
     */
    private void setAckErrorCode(int errorCode) {
        View ackView = findViewForCamera(R.id.mediaAckErrorBtn);
        if (ViewUtils.isNonEmpty(ackView) && ackView instanceof Button) {
            ackView.setTag(R.id.media_ack_error, errorCode);
        }
    }

    /**
     * Adds the recorded file to the media store. Only a non-null uri sends a message, choosing the
     * share dialog or a "saved" toast. The callback runs off the UI thread, so it goes through
     * `uiHandler`.
     */
    private void scanAndNotify(final boolean shouldShare) {
        MediaScannerConnection.scanFile(this,
                new String[]{new File(recordPath).getPath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public synchronized void onScanCompleted(String path,
                                                             Uri uri) {
                        util.log.Logger.log("Scan completed, path " + path + " uri "
                                + uri);
                        if (uri != null) {
                            int what = shouldShare ? SHOW_SHARE_DIALOG : NOTICE_RECORD_FILE;
                            shareUri = uri;
                            uiHandler.sendEmptyMessage(what);
                        }
                    }
                });
    }

    /**
     * Here `shouldHide` means the tap landed inside the control bar. Without a running stream or
     * tour the bar is hidden. A tap inside a visible bar keeps it; any other tap flips it. For
     * example, a tap outside a visible bar hides it.
     */
    private void toggleControls(boolean shouldHide) {
        try {
            if (videoBtnLayout == null) {
                videoBtnLayout = findViewById(R.id.videoBtnLayout);
            }
            if (panTiltLayout == null) {
                panTiltLayout = (LinearLayout) findViewById(R.id.pan_tilt_control_layout);
            }

            boolean controlIsVisible = videoBtnLayout.getVisibility() == View.VISIBLE;

            // Controls are useless without a stream, so they are forced off before the toggle
            // logic runs.
            if (!MediaUtils.isTaskRunning(agentUid) && !ProductTourManager.isCameraTourReady(agentUid)) {
                videoBtnLayout.setVisibility(View.GONE);
                return;
            }
            if (controlIsVisible && shouldHide) {
                return;
            }
            videoBtnLayout.setVisibility(controlIsVisible ? View.GONE : View.VISIBLE);
            soundSensitivityLayout.setVisibility(View.GONE);
            updatePanTiltVisibility(true);
            hideStatusBarIfLandscape();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * WDR level goes into `setRetryCount`, and `setWdrPanel` reads it back with `getRetryCount`.
     */
    private void saveWdrLevel(int progress) {
        IpcamInfo ipcam = DeviceManager.getInstance().findIpcamByUid(agentUid);
        if (ipcam != null) {
            ipcam.setRetryCount(progress);
        }
    }

    /**
     * These overlay helpers find their view on the current camera's page and do nothing when that
     * page or view does not exist yet.
     */
    private void setLoadingSpinnerVisible(boolean visible) {
        View loadingSpinner = findViewForCamera(R.id.loading_spinner);
        if (ViewUtils.isNonEmpty(loadingSpinner) && loadingSpinner instanceof ProgressBar) {
            loadingSpinner.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void setAckErrorVisible(boolean visible) {
        View ackErrorView = findViewForCamera(R.id.mediaAckErrorBtn);
        if (ViewUtils.isNonEmpty(ackErrorView) && ackErrorView instanceof Button) {
            ackErrorView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void setSubscribeVisible(boolean visible) {
        View subscribeView = findViewForCamera(R.id.subscribe_button);
        if (ViewUtils.isNonEmpty(subscribeView) && subscribeView instanceof Button) {
            subscribeView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private boolean isLoadingSpinnerVisible() {
        View lsv = findViewForCamera(R.id.loading_spinner);
        return ViewUtils.isNonEmpty(lsv) && lsv instanceof ProgressBar
                && lsv.getVisibility() == View.VISIBLE;
    }

    private boolean isAckErrorVisible() {
        View v = findViewForCamera(R.id.mediaAckErrorBtn);
        return ViewUtils.isNonEmpty(v) && v instanceof Button
                && v.getVisibility() == View.VISIBLE;
    }

    private boolean isReloadButtonVisible() {
        View v = findViewForCamera(R.id.reload_button);
        return ViewUtils.isNonEmpty(v) && v instanceof Button
                && v.getVisibility() == View.VISIBLE;
    }

    private boolean isSubscribeButtonVisible() {
        View v = findViewForCamera(R.id.subscribe_button);
        return ViewUtils.isNonEmpty(v) && v instanceof Button
                && v.getVisibility() == View.VISIBLE;
    }

    private String resolveIpcamName(String uid) {
        return DeviceManager.getInstance().getIpcamName(uid);
    }

    /**
     * True only for a non-null uid whose camera is known and `isLineActive`.
     */
    private boolean isCameraReady(String uid) {
        boolean exists = false;
        if (null == uid) {
            return false;
        }
        IpcamInfo ipcam = findCamera(uid);
        if (ipcam != null && ipcam.isLineActive()) {
            exists = true;
        }
        return exists;
    }

    /**
     * Fits the video's aspect ratio inside the display. For a 1920x1080 display and a 640x480
     * video, 1.78 exceeds 1.33, giving 1440x1080. For 1080x1920, width stays 1080 and height is
     * 480*1080/640 = 810. Integer division rounds down.
     */
    public void computeLayoutSize() {
        int widthPixels = getDisplayWidth();
        int heightPixels = getDisplayHeight();
        if (widthPixels / (float) heightPixels > videoWidth
                / (float) videoHeight) {
            layoutWidth = videoWidth * heightPixels / videoHeight;
            layoutHeight = heightPixels;
        } else {
            layoutWidth = widthPixels;
            layoutHeight = videoHeight * widthPixels / videoWidth;
        }
    }

    /**
     * Returns -1 when the camera is not in the local list, which makes `syncPagerToCurrent` finish
     * the activity.
     */
    protected int findCurrentIndex() {
        // find ipcam index from local ipcam list instead of get from vp.
        return cameraList.indexOf(DeviceManager.getInstance().findIpcamByUid(agentUid));
    }

    protected ArrayList<IpcamInfo> loadCameraList() {
        return DeviceManager.getInstance().getAllIpcams();
    }

    public void resetPopups() {
        setSensitivityPanel(false);
        setResolutionPanel(false);
        setSoundPanel(false);
        setWdrPanel(false);
    }

    /**
     * The reload button appears only for the current, ready camera and only when no other overlay
     * is showing, so a timeout does not cover a subscribe or error state.
     */
    @Override
    public void onStartMediaTimeout(String uid) {
        util.log.Logger.log("onStartMediaTimeout for %s", uid);
        if (agentUid != null && agentUid.equals(uid) && isCameraReady(uid)
                && !isReloadButtonVisible() && !isSubscribeButtonVisible()
                && !isAckErrorVisible()) {
            util.log.Logger.log("onStartMediaTimeout, SHOW_RELOAD_BTN");
            uiHandler.sendEmptyMessage(SHOW_RELOAD_BTN);
        }
    }

    /**
     * Frames that arrive before the media task is running are dropped. A payload that fails to
     * decode gives a null bitmap and is skipped. Recording feeds the bitmap to the presenter or
     * the raw packet to `VideoRecorder`.
     */
    private void handleJpegFrame(PacketHeader videoPacket) {
        byte[] payload = videoPacket.getPayload();
        streamQuality = QUALITY_JPEG;
        if (!MediaUtils.isTaskRunning(agentUid)) {
            util.log.Logger.log("isStartMediaCommandSent failed: %s", agentUid);
            return;
        }
        BitmapFactory.Options options = MediaUtils.decodeBitmapOptions(payload, agentUid);
        Bitmap bitmap = BitmapFactory.decodeByteArray(payload, 0, payload.length, options);
        if (bitmap != null) {
            updateFrameSize(bitmap.getWidth(), bitmap.getHeight());
            updateFrame(bitmap);
            if (recording) {
                if (useMediaRecordPresenter) {
                    onVideoFrame(bitmap, videoPacket.getTimeStamp());
                } else {
                    videoRecorder.addVideoFrame(videoPacket);
                }
            }
        }
    }

    // this also handles audio packets
    private void handlePacket(Object payload) {
        // Packets from other sessions are dropped. The quality before the switch is captured
        // because the frame handlers overwrite `streamQuality`. The debug status is rebuilt only
        // when the ready flag or the quality changes. Types 26 and 100 carry video for the two
        // frame handlers; 0, 102, 116 and 117 go to audio.
        PacketHeader header = (PacketHeader) payload;
        pendingUid = String.valueOf(header.getSessionId());
        if (!pendingUid.equals(agentUid)) {
            return;
        }
        int previousQuality = streamQuality;
        switch (header.getPacketType()) {
            case 26:
                handleJpegFrame(header);
                if (debugEnabled) {
                    if (primaryStream != header.isReady()
                            || previousQuality != QUALITY_JPEG) {
                        updateDebugStatus(header.isReady(), true);
                    }
                }
                break;
            case 100:
                handleRawFrame(header);
                if (debugEnabled) {
                    if (primaryStream != header.isReady()
                            || previousQuality != QUALITY_RAW) {
                        updateDebugStatus(header.isReady(), true);
                    }
                }
                break;
            case 0:
            case 102:
            case 116:
            case 117:
                handleAudioPacket(header);
                if (debugEnabled) {
                    if (secondaryStream != header.isReady()) {
                        updateDebugStatus(header.isReady(), false);
                    }
                }
                // The "Listening" text shows only when FPS debugging is enabled, as the debug-only
                // flag passed to `setAudioStatusText` requires.
                showAudioStatusOnUi(false, true, "Listening");
                break;
            default:
                util.log.Logger.log("Arrived pkt : %s", header.getPacketType());
                break;
        }
    }

    /**
     * Opens the PIR sensitivity panel with the camera's stored value, or closes it.
     */
    public void setSensitivityPanel(boolean showSensitivity) {
        if (showSensitivity) {
            setLayoutVisible(sensitivityLayout, true);
            IpcamInfo ipcam = DeviceManager.getInstance().findIpcamByUid(agentUid);
            // sensitivity = 0~100, SeekBar's max = 100
            sensitivitySeekBar.setProgress(ipcam.getPirSensitivity());
            sensitivityValue.setText(formatPercent(ipcam.getPirSensitivity()));
        } else {
            setLayoutVisible(sensitivityLayout, false);
        }
    }

    public void setSoundPanel(boolean showSound) {
        if (showSound) {
            setLayoutVisible(soundSensitivityLayout, true);
            IpcamInfo ipcam = DeviceManager.getInstance().findIpcamByUid(agentUid);
            soundSensitivitySeekBar.setProgress(ipcam.getSensorLevel());
            soundSensitivityValue.setText(formatPercent(ipcam.getSensorLevel()));
        } else {
            setLayoutVisible(soundSensitivityLayout, false);
        }
    }

    /**
     * The impact panel's value is read from `getDisplayOrder` of the camera.
     */
    public void setImpactPanel(boolean showImpact) {
        if (showImpact) {
            setLayoutVisible(impactLayout, true);
            IpcamInfo ipcam = DeviceManager.getInstance().findIpcamByUid(agentUid);
            impactSeekBar.setProgress(ipcam.getDisplayOrder());
            impactValue.setText(formatPercent(ipcam.getDisplayOrder()));
        } else {
            setLayoutVisible(impactLayout, false);
        }
    }

    /**
     * When the mode list can be built the panel opens at the current mode. Otherwise the ability
     * info is requested, and `showChoiceList` opens the panel when the reply arrives because
     * `resolutionPopupShown` is now set.
     */
    public void setResolutionPanel(boolean showResolution) {
        if (showResolution) {
            buildResolutionOptions();
            resolutionPopupShown = true;

            if (itemLabels != null && itemLabels.length > 0) {
                singleSelectList.setAdapter(new ArrayAdapter<String>(
                        this,
                        R.layout.simple_list_item_single_choice,
                        android.R.id.text1, itemLabels));
                singleSelectList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                singleSelectList.setItemChecked(selectedItemIndex, true);
                setLayoutVisible(resolutionLayout, true);
            } else {
                // options are not known yet; shown once the ability info arrives
                DeviceCommandSender.getInstance().getVideoAbilityInfo(agentUid, "0");
            }
        } else {
            setLayoutVisible(resolutionLayout, false);
        }

    }

    /**
     * Loads the stored WDR value only when the camera is known, but opens the panel either way.
     */
    public void setWdrPanel(boolean showWdr) {
        if (showWdr) {
            IpcamInfo ipcam = findCamera(agentUid);
            if (ipcam != null) {
                wdrSeekBar.setProgress(ipcam.getRetryCount());
                wdrValue.setText(formatPercent(ipcam.getRetryCount()));
            }
            setLayoutVisible(wdrLayout, true);
        } else {
            setLayoutVisible(wdrLayout, false);
        }
    }

    /**
     * PTZ cameras show all four arrows; pan-only cameras show left and right; others hide the
     * whole pad regardless of the argument.
     */
    private void updatePanTiltVisibility(boolean showPanTilt) {
        if (ptzEnabled) {
            panTiltLayout.setVisibility(showPanTilt ? View.VISIBLE : View.INVISIBLE);
            panLeftView.setVisibility(showPanTilt ? View.VISIBLE : View.INVISIBLE);
            panRightView.setVisibility(showPanTilt ? View.VISIBLE : View.INVISIBLE);
            tiltDownView.setVisibility(showPanTilt ? View.VISIBLE : View.INVISIBLE);
            tiltUpView.setVisibility(showPanTilt ? View.VISIBLE : View.INVISIBLE);
        } else if (panEnabled) {
            panTiltLayout.setVisibility(showPanTilt ? View.VISIBLE : View.INVISIBLE);
            panLeftView.setVisibility(showPanTilt ? View.VISIBLE : View.INVISIBLE);
            panRightView.setVisibility(showPanTilt ? View.VISIBLE : View.INVISIBLE);
            tiltDownView.setVisibility(View.INVISIBLE);
            tiltUpView.setVisibility(View.INVISIBLE);
        } else {
            panTiltLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Spacers used by `updateControlLayout` when the controls overlap the video.
     */
    private void updatePaddingVisibility(boolean showPadding) {
        View paddingLeft = videoBtnLayout.findViewById(R.id.padding_left);
        View paddingTop = panTiltLayout.findViewById(R.id.padding_top);
        View paddingRight = videoBtnLayout.findViewById(R.id.padding_right);
        View paddingBottom = panTiltLayout.findViewById(R.id.padding_bottom);

        paddingLeft.setVisibility(showPadding ? View.VISIBLE : View.GONE);
        paddingTop.setVisibility(showPadding ? View.VISIBLE : View.GONE);
        paddingRight.setVisibility(showPadding ? View.VISIBLE : View.GONE);
        paddingBottom.setVisibility(showPadding ? View.VISIBLE : View.GONE);
    }

    /**
     * Reacts to server packets by group name. Most cases act only for the current camera, since
     * packets for all cameras pass through here.
     */
    private void handleServerMessage(Object obj) {
        Packet packet = (Packet) obj;
        switch (packet.getGroupName()) {
            case "IPDLIST_CACHE":
                if (isResumed) {
                    refreshCameraList();
                }
                break;
            case "SERVICE_POLICY": {
                util.log.Logger.log("SERVICE_POLICY");
                String cachedIpcamName = resolveIpcamName(agentUid);
                String ipcamName = packet.lookupValue("AGENT_UID");
                // The `AGENT_UID` value is compared with the camera name, not the uid. A match
                // while `isResumed` is set refreshes once and clears the flag.
                if (isResumed && ipcamName.equals(cachedIpcamName)) {
                    isResumed = false;
                    refreshCameraList();
                    notifyAdObserver();
                }
                break;
            }
            case "CONNECT_STATUS": {
                final String uid = packet.lookupValue("DUID");
                // A `TYPE` of "2" for the current camera forgets its stream and reloads the list,
                // which restarts the connection.
                if (packet.lookupValue("TYPE").equals("2") && uid.equals(agentUid)) {
                    MediaUtils.stopAndForget(uid);
                    refreshCameraList();
                }
                break;
            }
            case "VIDEO_CONFIG_INFO":
            case "VIDEO_ABILITY_INFO":
                if (packet.lookupValue("AGENT_UID").equals(agentUid)) {
                    lockWaitDialog.cancel();
                    // The dialog is cancelled and the list rebuilt on the UI thread via
                    // `ACK_RECEIVED`, because this packet arrives off the UI thread.
                    uiHandler.sendEmptyMessageDelayed(ACK_RECEIVED, 0L);
                }
                break;
            case "WIFI_CONFIG_INFO":
                if (packet.lookupValue("AGENT_UID").equals(agentUid)) {
                    updateWifiIcon(packet.lookupValue("SSID"),
                            packet.lookupValue("WIFI_STRENGTH"));
                }
                break;
            case "PTZ_CONTROL_ACK":
                // repeat the PTZ command while the button is held down
                if (null != lastPtzView) {
                    sendPtzCommand(lastPtzView);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Cached sizes are stored on every call for the current camera. The view is resized only when
     * the sizes differ and by more than 5 pixels in one dimension. For example, expected 1440x1080
     * and actual 1443x1080 differ by 3 and are ignored. A resize also installs a new pan-and-zoom
     * touch listener bound to the resized layout.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onLayoutChanged(String agentUid, int expectedWidth, int expectedHeight, int actualWidth, int actualHeight) {
        if (!TextUtils.isEmpty(this.agentUid) && this.agentUid.equals(agentUid)) {
            logWarning("onLayoutChanged: " + agentUid + " " + expectedWidth + " " + expectedHeight + " " + actualWidth + " " + actualHeight);
            storeVideoSize(agentUid, getResources().getConfiguration().orientation,
                    expectedWidth, expectedHeight, actualWidth, actualHeight);

            FrameLayout videoPageItem = (FrameLayout) videoPager.findViewWithTag(this.agentUid);
            RelativeLayout sizeRelatedLayout = videoPageItem != null
                    ? (RelativeLayout) videoPageItem.findViewById(R.id.single_video_image_relativelayout)
                    : null;

            if ((expectedWidth != actualWidth
                    || (expectedHeight != actualHeight && expectedWidth != 0 && expectedHeight != 0))
                    && (Math.abs(actualWidth - expectedWidth) > 5
                    || Math.abs(actualHeight - expectedHeight) > 5)) {
                updateControlLayout(expectedWidth, expectedHeight, actualWidth, actualHeight);

                if (sizeRelatedLayout != null) {
                    VideoTextureView localRenderingView = (VideoTextureView) videoPageItem.findViewById(R.id.video_image);
                    if (localRenderingView != null) {
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(actualWidth, actualHeight);
                        layoutParams.gravity = Gravity.CENTER;
                        sizeRelatedLayout.setLayoutParams(layoutParams);
                        videoPageItem.setOnTouchListener(new PanAndZoomListener(this,
                                sizeRelatedLayout, localRenderingView, 1, videoPager));
                    }
                }
            }
        }

    }

    /**
     * Only portrait and landscape are cached; other orientation values are ignored.
     */
    private void storeVideoSize(String uidKey, int orientation, int frameWidth, int frameHeight, int sizeRelatedLayoutAbsoluteWidth, int sizeRelatedLayoutAbsoluteHeight) {

        if ((uidKey == null) || (uidKey.isEmpty())) {
            return;
        }

        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                portraitSizes.put(uidKey,
                        new Integer[]{frameWidth, frameHeight, sizeRelatedLayoutAbsoluteWidth, sizeRelatedLayoutAbsoluteHeight});
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                landscapeSizes.put(uidKey,
                        new Integer[]{frameWidth, frameHeight, sizeRelatedLayoutAbsoluteWidth, sizeRelatedLayoutAbsoluteHeight});
                break;
        }
    }

    // returns [0] frameWidth, [1] frameHeight, [2] sizeRelatedLayoutAbsoluteWidth, [3] sizeRelatedLayoutAbsoluteHeight
    private Integer[] getVideoSize(String uidKey, int orientation) {
        if ((uidKey == null) || (uidKey.isEmpty())) {
            return null;
        }

        // Null when this camera has not been measured in the given orientation yet.
        Integer[] size = null;
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                size = portraitSizes.get(uidKey);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                size = landscapeSizes.get(uidKey);
                break;
        }

        return size;
    }


    /**
     * Moves the status update to the UI thread for callers on packet threads.
     */
    private void showAudioStatusOnUi(final boolean forceShow, final boolean debugOnly, final String status) {
        runOnUiThread(() -> setAudioStatusText(forceShow, debugOnly, status));
    }

    /**
     * `blank` is the space left above or below the video. For example, a 1920-pixel display and an
     * 810-pixel video give 555. If the control bar is taller than that, the PTZ pad is extended by
     * `blank` and the spacers shown, so the controls are offset past the video.
     */
    private void updateControlLayout(int frameWidth, int frameHeight, int sizeRelatedLayoutAbsoluteWidth, int sizeRelatedLayoutAbsoluteHeight) {
        if (videoBtnLayout == null) {
            videoBtnLayout = findViewById(R.id.videoBtnLayout);
        }
        if (panTiltLayout == null) {
            panTiltLayout = (LinearLayout) findViewById(R.id.pan_tilt_control_layout);
        }

        int blank = (getDisplayHeight() - sizeRelatedLayoutAbsoluteHeight) / 2;

        RelativeLayout.LayoutParams controlLayoutParams = (RelativeLayout.LayoutParams) videoBtnLayout.getLayoutParams();
        RelativeLayout.LayoutParams panTiltControlLayoutParams = (RelativeLayout.LayoutParams) panTiltLayout.getLayoutParams();
        controlLayoutParams.width = sizeRelatedLayoutAbsoluteWidth;
        if (blank < videoBtnLayout.getMeasuredHeight()) {
            panTiltControlLayoutParams.height = sizeRelatedLayoutAbsoluteHeight + blank;
            updatePaddingVisibility(true);
        } else {
            panTiltControlLayoutParams.height = sizeRelatedLayoutAbsoluteHeight;
            updatePaddingVisibility(false);
        }
        videoBtnLayout.setLayoutParams(controlLayoutParams);
        panTiltLayout.setLayoutParams(panTiltControlLayoutParams);
    }

    /**
     * Logs and does nothing when neither rendering nor the tour has started, or the camera is not
     * ready. Otherwise the tap's position decides `shouldHide` in `toggleControls`.
     */
    public void onSingleTap(final MotionEvent e) {
        runOnUiThread(() -> {
            if (!renderingStarted && !ProductTourManager.isCameraTourReady(agentUid) || !isCameraReady(agentUid)) {
                util.log.Logger.log(" WHY ---- onSingleTapUp mVideoRenderingStarted = " + renderingStarted);
            } else {
                Rect outRect = new Rect();
                videoBtnLayout.getHitRect(outRect);
                toggleControls(outRect.contains((int) e.getX(), (int) e.getY()));
            }
        });
    }

    /**
     * Pixel and bitmap buffers come from a per-camera cache, so each frame reuses them.
     * `Throwable` is caught, so errors such as running out of memory drop the frame instead of
     * ending the thread.
     */
    private void handleRawFrame(PacketHeader videoPacket) {
        try {
            streamQuality = QUALITY_RAW;
            if (!MediaUtils.isTaskRunning(agentUid)) {
                util.log.Logger.log("isStartMediaCommandSent failed: %s", agentUid);
                return;
            }
            // getWidth() is used as the bitmap width and row stride, and getHeight() as
            // its height.
            int[] pixels = MediaBufferCache.getInstance().getIntArray(agentUid,
                    videoPacket.getWidth(), videoPacket.getHeight());
            Bitmap bitmap = MediaBufferCache.getInstance().getBitmap(agentUid,
                    videoPacket.getWidth(), videoPacket.getHeight());
            if (bitmap != null) {
                bitmap.setPixels(pixels, 0, videoPacket.getWidth(), 0, 0,
                        videoPacket.getWidth(), videoPacket.getHeight());
                updateFrameSize(bitmap.getWidth(), bitmap.getHeight());
                updateFrame(bitmap);
                if (recording) {
                    if (useMediaRecordPresenter) {
                        onVideoFrame(bitmap, videoPacket.getTimeStamp());
                    } else {
                        videoRecorder.addVideoFrame(videoPacket);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Hiding works for any layout. Showing places the four motion-style panels with a right
     * margin. In landscape with the PTZ pad visible, the margin is the pad's width so the panel
     * clears it. The WDR panel is shown as is, and other layouts are left alone.
     */
    public void setLayoutVisible(LinearLayout ll, boolean visible) {
        if (ll == null) {
            return;
        }
        if (!visible) {
            ll.setVisibility(View.GONE);
            return;
        }

        int spacing = (int) getResources().getDimension(R.dimen.tab_space);
        switch (ll.getId()) {
            case R.id.impact_layout:
            case R.id.resolution_layout:
            case R.id.sensitivity_layout:
            case R.id.sound_sensitivity_layout:
                LinearLayout.LayoutParams ilp = (LinearLayout.LayoutParams) ll.getLayoutParams();
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                        && (null != panTiltLayout) && (View.VISIBLE == panTiltLayout.getVisibility())) {
                    spacing = (int) getResources().getDimension(R.dimen.single_video_pan_tilt_width);
                }
                ilp.rightMargin = spacing;
                ll.setLayoutParams(ilp);
                ll.setVisibility(View.VISIBLE);
                break;
            case R.id.wdr_layout:
                ll.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Collects one key per capability the camera reports, in a fixed order, with "8-" right after
     * "8" for legacy models. Labels come from `DeviceResourceMaps.resolutionLabels`. No camera or
     * no keys leaves both arrays null and the selection at 0.
     */
    private void buildResolutionOptions() {
        IpcamInfo ipcam = DeviceManager.getInstance().findIpcamByUid(agentUid);
        if (null == ipcam) {
            itemLabels = null;
            itemKeys = null;
            selectedItemIndex = 0;
            return;
        }
        ArrayList<String> list = new ArrayList<String>();
        if (ipcam.isTamper()) {
            list.add("9");
        }
        if (ipcam.isLineCross()) {
            list.add("4");
        }
        if (ipcam.isResolutionSupported()) {
            list.add("1");
        }
        if (ipcam.isIntrusion()) {
            list.add("5");
        }
        if (ipcam.isPersonDetect()) {
            list.add("2");
        }
        if (ipcam.isLoitering()) {
            list.add("6");
        }
        if (ipcam.isSmartDetect()) {
            list.add("3");
        }
        if (ipcam.isMotionAlarm()) {
            list.add("7");
        }
        if (ipcam.isSceneChange()) {
            list.add("8");
            if (ipcam.isLegacyModel("8")) {
                list.add("8-");
            }
        }

        int count = list.size();
        if (count > 0) {
            itemLabels = new String[count];
            itemKeys = new String[count];
        } else {
            itemLabels = null;
            itemKeys = null;
            selectedItemIndex = 0;
            return;
        }

        int i = 0;
        for (String key : list) {
            try {
                itemLabels[i] = getString(DeviceResourceMaps.resolutionLabels.get(key));
                itemKeys[i] = key;
                i++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        selectedItemIndex = indexOfRecordMode(ipcam);
    }

    /**
     * Matches the camera's record mode without regard to case and falls back to 0 when nothing
     * matches or the lookup fails.
     */
    private int indexOfRecordMode(IpcamInfo ipcam) {
        String recordMode = ipcam.getRecordMode();
        try {
            for (int i = 0; i < itemKeys.length; i++) {
                if (itemKeys[i].equalsIgnoreCase(recordMode)) {
                    return i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * The line shows when forced, or when the text is debug-only and debug is enabled. For example
     * (false, true, "Talking") shows only in debug builds, and (false, false, null) hides it.
     */
    private void setAudioStatusText(boolean forceShow, boolean debugOnly, String status) {
        if (!forceShow && !(debugOnly && FpsCounter.isDebugEnabled())) {
            audioStatusText.setVisibility(View.INVISIBLE);
            return;
        }

        audioStatusText.setText(status);
        audioStatusText.setVisibility(View.VISIBLE);
    }

    /**
     * Binds `audioPacketListener` so decoded audio reaches `handlePacket`, then calls `onEvent` on
     * the decoder with this activity.
     */
    public void setAudioDecoder(BaseDecoder decoder) {
        util.log.Logger.log("setAudioDecoder:%s", audioPacketListener);
        audioDecoder = decoder;
        audioDecoder.setDebugInfo(true);
        if (ViewUtils.isNonEmpty(audioDecoder)) {
            audioDecoder.setOnDecoderListener(audioPacketListener,
                    decoder.isDebugEnabled());
        }
        audioDecoder.onEvent(this);
    }

    public void setVideoDecoder(BaseDecoder decoder) {
        util.log.Logger.log("setVideoDecoder:%s", videoPacketListener);
        videoDecoder = decoder;
        videoDecoder.setDebugInfo(true);
        if (ViewUtils.isNonEmpty(videoDecoder)) {
            videoDecoder.setOnDecoderListener(videoPacketListener,
                    decoder.isDebugEnabled());
        }
        videoDecoder.onEvent(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Switching pages re-reads the flags from the rewritten intent, stops the old camera's
     * recording and stream if it was ready, and starts the new one. It then sizes the page from
     * the cache, or measures it 100 ms later through `onLayoutChanged` using the display size.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onPageSelected(int pageIndex) {
        util.log.Logger.log("Page switch to %s", pageIndex);
        final String previousUid = agentUid;
        updateIntentForPage(pageIndex);
        readIntentExtras();
        resolutionPopupShown = false;
        // `previousUid` was saved before `readIntentExtras` replaced `agentUid`, so the stop goes
        // to the old camera.
        if (isCameraReady(previousUid)) {
            stopLoading();
            setRecordingState(false, false);
            stopVideoStream(previousUid);
            renderingStarted = false;
        }
        startVideoConnection();
        showBitmap(null, videoReady);

        pageIndicator.setCurrentItem(pageIndex);
        FrameLayout videoPageItem = (FrameLayout) videoPager.findViewWithTag(agentUid);

        if (videoPageItem != null) {
            RelativeLayout sizeRelatedLayout = (RelativeLayout) videoPageItem.findViewById(R.id.single_video_image_relativelayout);
            if (sizeRelatedLayout != null) {
                Integer[] videoSize = getVideoSize(agentUid, getResources().getConfiguration().orientation);

                Integer frameWidth = null, frameHeight = null, sizeRelatedLayoutAbsoluteWidth = null, sizeRelatedLayoutAbsoluteHeight = null;

                if (videoSize != null) {
                    frameWidth = videoSize[0];
                    frameHeight = videoSize[1];
                    sizeRelatedLayoutAbsoluteWidth = videoSize[2];
                    sizeRelatedLayoutAbsoluteHeight = videoSize[3];
                }
                VideoTextureView localRenderingView = (VideoTextureView) videoPageItem.findViewById(R.id.video_image);

                util.log.Logger.log("Position: [" + pageIndex
                        + "],fw: [" + frameWidth
                        + "],fh: [" + frameHeight
                        + "]sw: [" + sizeRelatedLayoutAbsoluteWidth
                        + "],sh: [" + sizeRelatedLayoutAbsoluteHeight + "]");

                if ((frameWidth != null) && (frameHeight != null) && (sizeRelatedLayoutAbsoluteWidth != null) && (sizeRelatedLayoutAbsoluteHeight != null)) {
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(sizeRelatedLayoutAbsoluteWidth, sizeRelatedLayoutAbsoluteHeight);
                    layoutParams.gravity = Gravity.CENTER;
                    sizeRelatedLayout.setLayoutParams(layoutParams);
                    videoPageItem.setOnTouchListener(new PanAndZoomListener(this,
                            sizeRelatedLayout, localRenderingView, 1, videoPager));
                    updateControlLayout(frameWidth, frameHeight, sizeRelatedLayoutAbsoluteWidth, sizeRelatedLayoutAbsoluteHeight);
                } else {
                    localRenderingView.postDelayed(() -> onLayoutChanged(agentUid, videoWidth, videoHeight,
                            getDisplayWidth(), getDisplayHeight()), 100L);
                }

            }
        }
        notifyAdObserver();
    }

    private void updateIntentForPage(int pageIndex) {
        Intent intent = getIntent();
        // Rewrites the current intent's extras with the selected camera's values, so
        // readIntentExtras reads the new camera. dispname becomes the gateway's name and the
        // camera's joined by ":", as the grid gives it.
        IpcamInfo ipcam = cameraList.get(pageIndex);
        // `cameraList.get` throws for an index outside the list, so callers must pass a page index
        // of the current list.
        if (intent != null && ipcam != null) {
            intent.putExtra("agentUid", ipcam.getIpcamId());
            intent.putExtra("dispname", ipcam.getOpuName() + ":" + ipcam.getLabel());
            intent.putExtra("function", ipcam.getFunctions());
        }
    }

    /**
     * Draws the frame and posts `adjustLayoutRunnable` on every frame. That runnable only changes
     * overlays on the first frame or when they are showing.
     */
    private void updateFrame(final Bitmap bitmap) {
        try {
            showBitmap(bitmap, videoReady);

            if (FpsCounter.isDebugEnabled()) {
                MediaUtils.cancelMedia(agentUid);
            }

            videoPager.post(adjustLayoutRunnable);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Two recorder paths. The presenter path starts an encoder on a new file, and on stop finishes
     * it asynchronously before scanning the file. The frame path collects packets while recording,
     * then on stop disconnects the stream and audio and has `VideoRecorder` write the file. The
     * file-ready listener reconnects the stream and scans the file. Stopping always unchecks the
     * toggle.
     */
    private void setRecordingState(boolean startRecording, final boolean shouldShare) {
        if (!startRecording) {
            recordBtn.setChecked(false);
        }
        if (useMediaRecordPresenter) {
            if (startRecording) {
                recording = true;
                audioFlag = false;
                recordPath = FileUtils.createMediaFilePath(MediaUtils.MediaType.Video);
                // A null path means external storage is unavailable; a dialog explains it and the
                // state is rolled back.
                if (recordPath != null) {
                    try {
                        recordPresenter = new MediaRecordPresenter(this,
                                videoWidth, videoHeight, recordPath);
                    } catch (IOException e) {
                        e.printStackTrace();
                        recording = false;
                        recordBtn.setChecked(false);
                        return;
                    }
                } else {
                    DragonUiHelper.showSimpleDialog(this,
                            R.string.notice,
                            R.string.no_external_storage_on_phone);
                    recording = false;
                    recordBtn.setChecked(false);
                    setRecordingVisible(false);
                    return;
                }

                try {
                    recordPresenter.loadMedia(agentUid, true);
                } catch (IOException e) {
                    e.printStackTrace();
                    recording = false;
                    recordPresenter.releaseEncoder();
                    recordPresenter = null;
                    recordBtn.setChecked(false);
                    return;
                }
                setRecordingVisible(true);
            } else {
                recording = false;
                if (recordPresenter == null) {
                    return;
                }
                // The presenter is captured before `finishEncoderAsync`; the field is cleared only
                // if no newer recording has replaced it meanwhile.
                final MediaRecordPresenter finishing = recordPresenter;
                finishing.finishEncoderAsync(() -> {
                    finishing.releaseEncoder();
                    if (recordPresenter == finishing) {
                        recordPresenter = null;
                    }
                });

                setRecordingVisible(false);
                scanAndNotify(shouldShare);
            }
            return;
        }

        synchronized (pagerLock) {
            try {
                if (startRecording) {
                    setRecordingVisible(true);
                    if (videoRecorder != null) {
                        videoRecorder.clearFrames();
                    } else {
                        videoRecorder = new VideoRecorder(this);
                    }

                    videoRecorder.setFileReadyListener(param -> {
                        runOnUiThread(() -> onConnected(agentUid));
                        scanAndNotify(shouldShare);
                    });

                    recordPath = FileUtils.createMediaFilePath(MediaUtils.MediaType.Video);
                    if (recordPath == null) {
                        DragonUiHelper.showSimpleDialog(this,
                                R.string.notice,
                                R.string.no_external_storage_on_phone);
                        recording = false;
                        recordBtn.setChecked(false);
                        setRecordingVisible(false);
                        return;
                    }
                } else {
                    // On the frame path the stream and audio are stopped before writing, and the
                    // file-ready listener restarts the stream with `onConnected` once the file
                    // exists. Nothing is written while the activity is finishing.
                    setRecordingVisible(false);
                    if (!isFinishing()) {
                        onDisconnected(agentUid);
                        stopTalking();
                        stopAudioTalking(agentUid);
                        stopAudioPlaying();
                        stopAudioListening();
                        stopAudioForUid(agentUid);
                        if (null != videoRecorder) {
                            videoRecorder.startRecording(videoWidth, videoHeight, streamQuality, agentUid, recordPath);
                        }
                    }
                }
                // Set only after everything above succeeded; an exception resets it and drops the
                // recorder.
                recording = startRecording;
            } catch (Exception e) {
                recording = false;
                videoRecorder = null;
                e.printStackTrace();
            }
        }

    }

    private void setServiceTimeVisible(boolean visible) {
        if (null != serviceTimeText) {
            serviceTimeText.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setWifiLayoutVisible(boolean visible) {
        if (null != wifiLayout) {
            wifiLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void saveSensorLevel(int progress) {
        IpcamInfo ipcam = DeviceManager.getInstance().findIpcamByUid(agentUid);
        if (ipcam != null) {
            ipcam.setSensorLevel(progress);
        }
    }

    protected void showSirenPopup(String ipcamName) {
        try {
            View parent = findViewById(R.id.single_video_view_pager);
            new SirenControlPopup(this).showPopup(ipcamName, parent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void savePirSensitivity(int sensitivity) {
        IpcamInfo ipcam = DeviceManager.getInstance().findIpcamByUid(agentUid);
        if (ipcam != null) {
            ipcam.setPirSensitivity(sensitivity);
        }
    }

    /**
     * In tour mode the first action bar item follows the controls' visibility.
     */
    protected void setControlsVisible(boolean visible) {
        try {
            videoBtnLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            updatePanTiltVisibility(visible);
            if (ProductTourManager.isTourActive()) {
                actionBar.setItemVisible(0, visible);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reported by the presenter when it stops on its own. The presenter path is switched off for
     * good and recording restarts on the frame recorder, with a share offer.
     */
    @Override
    public void onRecordingStopped() {
        useMediaRecordPresenter = false;
        recording = false;

        if (null == recordPresenter) {
            return;
        }
        // The encoder is finished and released asynchronously. The frame recorder starts right
        // away and does not wait for it.
        recordPresenter.finishEncoderAsync(() -> {
            recordPresenter.releaseEncoder();
            recordPresenter = null;
        });
        setRecordingVisible(false);
        // continue with the frame based recorder
        setRecordingState(true, true);
    }

    /**
     * Shows the spinner until the first frame and starts media. The camera is marked `PLAYING`
     * only when `DeviceAccessPolicy` enables it.
     */
    @Override
    public void onConnected(String uid) {
        setLoadingSpinnerVisible(true);
        showBitmap(null, videoReady);
        startMedia(uid);
        IpcamInfo ipcam = findCamera(uid);
        if (ipcam != null && DeviceAccessPolicy.INSTANCE.isIpcamEnabled(ipcam)) {
            DeviceManager.getInstance().setPlayState(uid, PlaybackTimer.PlaybackState.PLAYING);
        }
    }

    protected IpcamInfo findCamera(String uid) {
        return DeviceManager.getInstance().findIpcamByUid(uid);
    }

    /**
     * Pager pages are tagged with their camera uid; null when the current camera's page is not
     * built.
     */
    private View findViewForCamera(int viewId) {
        FrameLayout videoPageItem = (FrameLayout) videoPager.findViewWithTag(agentUid);
        if (videoPageItem != null) {
            return videoPageItem.findViewById(viewId);
        }
        return null;
    }

    private void setReloadVisible(boolean visible) {
        View v = findViewForCamera(R.id.reload_button);
        if (ViewUtils.isNonEmpty(v) && v instanceof Button) {
            v.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Asks for audio configuration with the given argument; failures are logged.
     */
    private void sendStatusCommand(String command) {
        try {
            DeviceCommandSender.getInstance().getAudioConfigInfo(agentUid, command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDisconnected(String uid) {
        MediaUtils.stopAndForget(uid);
    }

    @Override
    public void onError(String uid) {
    }

    /**
     * Frames go to the encoder on the UI thread. While no real audio has arrived, a silent block
     * with the same timestamp follows each frame.
     */
    @Override
    public void onVideoFrame(final Bitmap bitmap, long timestamp) {
        runOnUiThread(() -> {
            if (recordPresenter != null && recordPresenter.isRecording()) {
                recordPresenter.pushVideoFrame(bitmap, timestamp);
                // keep the audio track in sync when no audio is received
                if (!audioFlag) {
                    onAudioFrame(silenceBuffer, timestamp);
                }
            }
        });
    }

    /**
     * Runs on the caller's thread and is ignored unless the presenter is recording.
     */
    @Override
    public void onAudioFrame(byte[] pcm, long timestamp) {
        if (recordPresenter != null && recordPresenter.isRecording()) {
            recordPresenter.pushAudioFrame(pcm, timestamp);
        }
    }

    protected void startMedia(String uid) {
        MediaUtils.startMedia(uid, false);
    }

    /**
     * The tour check is posted so the page view exists. A tour camera shows the mock video with
     * touch forwarding; others show the texture view. A ready camera then gets its WDR and Wi-Fi
     * requests, refreshed controls and start commands. Any other camera gets its controls hidden.
     */
    private void startVideoConnection() {
        videoPager.post(() -> {
            if (ProductTourManager.isTourActive()) {
                View itemView = videoPager.findViewWithTag(agentUid);
                if (itemView != null && !isFinishing()) {
                    VideoTextureView textureView = (VideoTextureView) itemView.findViewById(R.id.video_image);
                    VideoView mockVideoView = (VideoView) itemView.findViewById(R.id.video_image_mock_video);

                    if (ProductTourManager.isCameraTourReady(agentUid)) {
                        textureView.setVisibility(View.GONE);
                        mockVideoView.setVisibility(View.VISIBLE);
                        setLoadingSpinnerVisible(false);
                        ProductTourManager.playTourVideo(agentUid, mockVideoView);
                        ProductTourManager.controlTourPlayback(agentUid, mockVideoView, true);
                        ProductTourManager.bindTouchForward(itemView, mockVideoView);
                    } else {
                        textureView.setVisibility(View.VISIBLE);
                        mockVideoView.setVisibility(View.GONE);
                        ProductTourManager.stopVideoIfPlaying(mockVideoView);
                    }
                }
            }
        });

        if (isCameraReady(agentUid)) {
            util.log.Logger.log("Try to START " + agentUid
                    + " video connection.");

            requestWdrLevel();
            IpcamInfo ipcam = findCamera(agentUid);
            if (ipcam != null && !ipcam.isScameraModel()) {
                requestWifiInfo();
            }
            refreshControls();
            startVideoCommands();
        } else {
            hideControls();
        }
    }

    /**
     * Resets all overlays and panels to the loading state for the current camera. Does nothing
     * unless started.
     */
    private void refreshControls() {
        if (!started) {
            return;
        }

        setLoadingSpinnerVisible(true);
        setReloadVisible(false);
        setSubscribeVisible(false);
        setAckErrorVisible(false);
        setServiceTimeVisible(false);
        showBitmap(null, videoReady);
        setWifiLayoutVisible(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

        // The listen row needs `audioSendEnabled` and the mic row needs `talkEnabled`. Full duplex
        // hides the mic row, since the listen toggle then also starts talk.
        if (audioBtnLayout != null) {
            audioBtnLayout.setVisibility(audioSendEnabled ? View.VISIBLE : View.GONE);
        }
        if (micBtnLayout != null) {
            micBtnLayout.setVisibility(talkEnabled ? View.VISIBLE : View.GONE);
        }
        if (fullDuplex && micBtnLayout != null) {
            micBtnLayout.setVisibility(View.GONE);
        }
        if (wdrLayout != null) {
            wdrLayout.setVisibility(View.GONE);
        }
        if (sensitivityLayout != null) {
            sensitivityLayout.setVisibility(View.GONE);
        }
        if (resolutionLayout != null) {
            resolutionLayout.setVisibility(View.GONE);
        }
        if (soundSensitivityLayout != null) {
            soundSensitivityLayout.setVisibility(View.GONE);
        }
        if (impactLayout != null) {
            impactLayout.setVisibility(View.GONE);
        }

        String audioStatus = DeviceManager.getInstance().getExtra(agentUid);
        // In half duplex the device's status "1" enables both toggles, and both are reset to
        // unchecked.
        if (audioStatus != null && !fullDuplex) {
            if (micBtn != null) {
                micBtn.setEnabled("1".equals(audioStatus));
                micBtn.setChecked(false);
            }
            if (audioBtn != null) {
                audioBtn.setEnabled("1".equals(audioStatus));
                audioBtn.setChecked(false);
            }
        }

        // audio buttons are hidden while a meeting with audio is running
        if (NettouchManager.hasInstance()) {
            NettouchManager nettouchManager = NettouchManager.getInstance();
            if (nettouchManager != null && nettouchManager.isMeetingOn() && nettouchManager.isAudioOn()) {
                if (audioBtnLayout != null && micBtnLayout != null) {
                    audioBtnLayout.setVisibility(View.GONE);
                    micBtnLayout.setVisibility(View.GONE);
                }
            }
        }

        actionBar.setTitle(dispName == null ? agentUid : dispName);

        IpcamInfo ipcam = findCamera(agentUid);
        // The plan's timer is a camera's; a shared phone video (not a camera of the home) has none.
        if (ipcam != null && DeviceAccessPolicy.INSTANCE.isIpcamEnabled(ipcam) && DeviceManager.getInstance().findIpcamByUid(agentUid) != null) {
            int timerState = DeviceManager.getInstance().getTimerState(agentUid);
            // A timer state of 0 or 1 hides the reload button. -1 shows the subscribe overlay with
            // a countdown from the stored timer value. Any other value changes nothing.
            if (timerState != 1 && timerState != 0) {
                if (timerState == -1) {
                    uiHandler.sendEmptyMessage(SHOW_SUBSCRIBE);
                    long millis = DeviceManager.getInstance().getTimerValue(agentUid);
                    MediaUtils.invokeCallback(loadCallback);
                    setServiceTimeVisible(true);
                    loadCallback = new LoadCallback(ipcam.getIpcamId());
                    loadCallback.start(millis, serviceTimeText, loadListener, 1);
                }
            } else {
                setReloadVisible(false);
            }
        }

        if (null != ipcam) {
            broadcastIndicator.setVisibility(ipcam.isReady() ? View.VISIBLE : View.GONE);
        }
        int sensorCount;
        try {
            sensorCount = SensorDataManager.getInstance().countSensors(resolveIpcamName(agentUid));
        } catch (Exception e) {
            e.printStackTrace();
            sensorCount = 0;
        }

        if (switchBtnLayout != null) {
            switchBtnLayout.setVisibility(View.GONE);
            switchBtnLayout.setVisibility(View.VISIBLE);
            // The switch button works only when the camera's name has at least one sensor. A fresh
            // `SwitchPopup` is created each refresh and becomes the button's click listener.
            if (sensorCount > 0) {
                switchBtn.setEnabled(true);
                switchPopup = new SwitchPopup(this, resolveIpcamName(agentUid));
                switchPopup.resumeAdapter();
                switchBtn.setOnClickListener(switchPopup);
            } else {
                switchBtn.setEnabled(false);
            }
        }

        setControlsVisible(true);

        panLeftView.setOnTouchListener(ptzTouchListener);
        panRightView.setOnTouchListener(ptzTouchListener);
        tiltUpView.setOnTouchListener(ptzTouchListener);
        tiltDownView.setOnTouchListener(ptzTouchListener);

        new CameraInfoLoader(this, agentUid);
        if (ipcam != null && !ipcam.isScameraModel()) {
            setWifiLayoutVisible(true);
        } else {
            setWifiLayoutVisible(false);
        }
    }

    /**
     * Starts the media stream, then requests audio configuration with "0" and then "1".
     */
    private void startVideoCommands() {
        startMedia(agentUid);
        sendStatusCommand("0");
        sendStatusCommand("1");
    }

    /**
     * Title falls back to an empty string rather than the uid; every overlay and panel is hidden.
     */
    private void hideControls() {
        if (actionBar != null) {
            actionBar.setTitle(dispName == null ? "" : dispName);
        }

        setControlsVisible(false);
        setLoadingSpinnerVisible(false);
        setReloadVisible(false);
        setSubscribeVisible(false);
        setAckErrorVisible(false);
        setServiceTimeVisible(false);
        setWifiLayoutVisible(false);

        sensitivityLayout.setVisibility(View.GONE);
        resolutionLayout.setVisibility(View.GONE);
        soundSensitivityLayout.setVisibility(View.GONE);
        impactLayout.setVisibility(View.GONE);
    }

    /**
     * Only checks the listen toggle; playback is started separately with `startAudioPlaying`.
     */
    private void startAudioListening() {
        try {
            util.log.Logger.log("startAudioListening ");
            runOnUiThread(() -> audioBtn.setChecked(true));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopAudioListening() {
        try {
            util.log.Logger.log("stopAudioListening ");
            runOnUiThread(() -> {
                audioBtn.setChecked(false);
                setAudioStatusText(false, false, null);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The player is configured with the sample rate the talk manager reports for this camera
     * before playback starts.
     */
    private void startAudioPlaying() {
        try {
            util.log.Logger.log("startAudioPlaying ");
            audioPlaying = true;
            int sampleRate = audioManager.getSampleRate(agentUid);
            AudioPlayer.Companion.getInstance().configure(getApplicationContext(), sampleRate);
            AudioPlayer.Companion.getInstance().startPlayback();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the talk session and checks the mic toggle on the UI thread if needed. Mic samples
     * flow only after the ack calls `startTalking`.
     */
    private void startAudioTalking() {
        try {
            util.log.Logger.log("startAudioTalking ");
            talkActive = true;
            audioManager.startTalkSession(agentUid);
            if (!micBtn.isChecked()) {
                runOnUiThread(() -> micBtn.setChecked(true));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Subscribes `audioDataObserver` to the recorder at the camera's sample rate, so captured
     * samples are sent to the camera.
     */
    private void startTalking() {
        int rate = audioManager.getSampleRate(agentUid);
        AudioRecorder.Companion.getInstance().subscribe(audioDataObserver, rate);
        showAudioStatusOnUi(false, true, "Talking");
    }

    /**
     * Returns true only when a socket already existed. A new socket, or a failure, returns false,
     * which makes callers defer the talk start.
     */
    private boolean startAudioSocket() {
        try {
            if (audioManager.hasAudioSocket(agentUid)) {
                util.log.Logger.log("audio socket already exists");
                return true;
            }
            audioManager.createAudioSocket(agentUid, talkEnabled);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void stopTalking() {
        AudioRecorder.Companion.getInstance().unsubscribe(audioDataObserver);
        showAudioStatusOnUi(false, false, null);
    }

    /**
     * Leaves a running meeting, stopping its audio handler first.
     */
    private void quitMeeting() {
        if (NettouchManager.hasInstance()) {
            NettouchManager nettouchManager = NettouchManager.getInstance();
            if (nettouchManager != null && nettouchManager.isMeetingOn()) {
                ConfAudioHandler.getInstance().stop();
                nettouchManager.quitMeeting();
            }
        }
    }

    private void stopLoading() {
        setServiceTimeVisible(false);
        if (loadCallback != null) {
            loadCallback.cancel();
        }
    }

    /**
     * Starts the countdown in mode 0 from the stored timer value.
     */
    private void requestVideoLoad() {
        // Cameras with unlimited service get no countdown, nor does a shared phone video.
        if (DeviceAccessPolicy.INSTANCE.hasUnlimitedService(agentUid) || DeviceManager.getInstance().findIpcamByUid(agentUid) == null) {
            return;
        }
        setServiceTimeVisible(true);
        startServiceTimer(DeviceManager.getInstance().getTimerValue(agentUid), 0);
    }

    /**
     * The old callback is run through `invokeCallback` before it is replaced, so only one
     * countdown drives `serviceTimeText`.
     */
    private void startServiceTimer(long millis, int mode) {
        MediaUtils.invokeCallback(loadCallback);
        loadCallback = null;
        loadCallback = new LoadCallback(agentUid);
        loadCallback.start(millis, serviceTimeText, loadListener, mode);
    }

    private void requestWdrLevel() {
        if (wdrEnabled) {
            DeviceCommandSender.getInstance().getWdrLevel(agentUid);
        }
    }

    private void requestWifiInfo() {
        WifiApCommands.getInstance().requestWifiConfigInfo(agentUid);
    }

    /**
     * Only an all-digit strength shows the Wi-Fi row, in portrait only. The value is clamped into
     * the icon array's range before it picks an icon. Anything else hides the row.
     */
    private void updateWifiIcon(String ssid, String strength) {
        runOnUiThread(() -> {
            boolean matches = Pattern.compile("[0-9]+").matcher(strength).matches();
            if (matches) {
                setWifiLayoutVisible(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
                int index = MathUtils.clampIndex(Integer.valueOf(strength), WifiApManager.WIFI_SIGNAL_ICONS.length);
                wifiImg.setImageResource(WifiApManager.WIFI_SIGNAL_ICONS[index]);
            } else {
                setWifiLayoutVisible(false);
            }
        });
    }

    /**
     * Stores the chosen mode on the camera, then sends it. For example, "8-" is stored as "8-" but
     * sent as "8" with the legacy flag true.
     */
    private void applySelectedResolution() {
        try {
            String recordMode = itemKeys[selectedItemIndex];
            if (FileUtils.isNullOrEmpty(recordMode)) {
                return;
            }
            IpcamInfo ipcam = DeviceManager.getInstance().findIpcamByUid(agentUid);
            if (null == ipcam) {
                return;
            }
            ipcam.setRecordMode(recordMode);
            boolean legacy = false;
            // "8-" is the legacy variant of mode "8"
            if ("8-".equals(recordMode)) {
                legacy = true;
                recordMode = "8";
            }
            DeviceCommandSender.getInstance().setVideoConfig(
                    agentUid, recordMode, legacy);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs when the camera's ability reply arrives. It rebuilds the list and shows the panel only
     * if the user had asked for it.
     */
    private void showChoiceList() {
        buildResolutionOptions();
        if (itemLabels != null && itemLabels.length > 0) {
            singleSelectList.setAdapter(new ArrayAdapter<String>(
                    this,
                    R.layout.simple_list_item_single_choice,
                    android.R.id.text1, itemLabels));

            singleSelectList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            singleSelectList.setItemChecked(selectedItemIndex, true);
            setLayoutVisible(resolutionLayout, resolutionPopupShown);
        }
    }

    private void setResultAgent() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("AGENT_UID", agentUid);
        setResult(RESULT_OK, resultIntent);
    }

    /**
     * Same aspect fit as `computeLayoutSize`. The display size stands in for the frame size in
     * `updateControlLayout`, and the page gets a new pan-and-zoom listener.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void updateVideoLayout() {
        int widthPixels = getDisplayWidth();
        int heightPixels = getDisplayHeight();

        if (widthPixels / (float) heightPixels > videoWidth / (float) videoHeight) {
            layoutWidth = videoWidth * heightPixels / videoHeight;
            layoutHeight = heightPixels;
        } else {
            layoutWidth = widthPixels;
            layoutHeight = videoHeight * widthPixels / videoWidth;
        }
        util.log.Logger.log("changeLayout: %s %s", layoutWidth,
                layoutHeight);

        FrameLayout videoPageItem = (FrameLayout) videoPager.findViewWithTag(agentUid);

        if (videoPageItem == null) {
            return;
        }

        RelativeLayout sizeRelatedLayout = (RelativeLayout) videoPageItem.findViewById(R.id.single_video_image_relativelayout);
        if (null == sizeRelatedLayout) {
            return;
        }
        updateControlLayout(widthPixels, heightPixels, layoutWidth, layoutHeight);
        VideoTextureView localRenderingView = (VideoTextureView) videoPageItem
                .findViewById(R.id.video_image);
        if (localRenderingView != null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(layoutWidth, layoutHeight);
            layoutParams.gravity = Gravity.CENTER;
            sizeRelatedLayout.setLayoutParams(layoutParams);
            videoPageItem.setOnTouchListener(new PanAndZoomListener(this,
                    sizeRelatedLayout, localRenderingView, 1, videoPager));
        }
    }

    /**
     * Shares the file at `shareUri` as MP4 through the system chooser, with a caption built from
     * the app title.
     */
    private void shareVideo() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/mp4");
        shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
        shareIntent.putExtra(
                Intent.EXTRA_TEXT,
                Html.fromHtml(String.format(
                        getString(R.string.video_clip_is_shared_by),
                        getString(R.string.app_title)) + " "));
        startActivity(Intent.createChooser(shareIntent,
                getString(R.string.share)));
    }

    /**
     * Both getters refill the shared `displayMetrics` from the current display, so they reflect
     * rotation.
     */
    private int getDisplayHeight() {
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    private int getDisplayWidth() {
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * Becomes true with the first decoded video frame and false in `onStop`; it is passed along
     * with every bitmap to the texture view.
     */
    private boolean videoReady = false;

    /**
     * The indicator's page listener is detached while jumping to the current camera, so the jump
     * does not run `onPageSelected`. A camera missing from the list finishes the activity.
     */
    private void syncPagerToCurrent() {
        pageIndicator.setOnPageChangeListener(null);
        int position = findCurrentIndex();
        if (position >= 0) {
            videoPager.setCurrentItem(position);
            pageIndicator.setCurrentItem(position);
        } else {
            util.log.Logger.log("Oops, got invalid page index:%s", position);
            finish();
        }
        pageIndicator.setOnPageChangeListener(this);
    }

    /**
     * Only `onPacket` is used; decoded audio is routed into `handlePacket`.
     */
    private PacketListener audioPacketListener = new PacketListener() {
        @Override
        public void onPacket(PacketHeader packet) {
            handlePacket(packet);
        }

        @Override
        public void onTimestamp(long timestamp) {
        }

        @Override
        public void onFrame(PacketHeader packet) {
        }
    };

    /**
     * A change in frame size recomputes the layout fit. For example, going from 640x480 to
     * 1280x720 switches the target aspect ratio from 1.33 to 1.78.
     */
    private void updateFrameSize(int w, final int h) {
        if (videoWidth != w || videoHeight != h) {
            videoWidth = w;
            videoHeight = h;
            if (!AppSession.releaseMode) {
                util.log.Logger.log("changeScale the bitmap " + videoWidth + "x"
                        + videoHeight + " by checking with " + w + "x" + h);
            }
            computeLayoutSize();
        }
    }

    /**
     * Only `onFrame` is used. It routes the frame and marks video as ready after the first one.
     */
    private PacketListener videoPacketListener = new PacketListener() {
        @Override
        public void onFrame(PacketHeader packet) {
            handlePacket(packet);
            if (!videoReady) {
                videoReady = true;
            }
        }

        @Override
        public void onTimestamp(long timestamp) {
        }

        @Override
        public void onPacket(PacketHeader packet) {
        }
    };

    private void showBitmap(Bitmap bitmap, boolean ready) {
        View av = findViewForCamera(R.id.video_image);
        if (ViewUtils.isNonEmpty(av) && av instanceof VideoTextureView) {
            ((VideoTextureView) av).setBitmap(bitmap, ready);
        }
    }

    /**
     * A deferred talk start happens on the first packet after the socket is up. Each payload is
     * queued for playback. During a presenter recording with listening on, `audioFlag` stops the
     * silence padding; the frame recorder gets the raw packet.
     */
    protected void handleAudioPacket(PacketHeader packet) {
        byte[] payload = packet.getPayload();

        if (pendingAudioStart) {
            pendingAudioStart = false;
            startAudioTalking();
        }
        AudioPlayer.Companion.getInstance().enqueue(payload);
        if (recording) {
            if (useMediaRecordPresenter) {
                if (audioBtn.isChecked()) {
                    audioFlag = true;
                }
                onAudioFrame(payload, packet.getTimeStamp());
            } else {
                videoRecorder.addAudioFrame(packet);
            }
        }
    }

    /**
     * A decoder reporting `isDebugEnabled` is bound as the audio decoder, and one reporting
     * `isWarnEnabled` as the video decoder.
     */
    private void handleDecoderResult(Object payload) {
        BaseDecoder decoder = (BaseDecoder) payload;
        if (ViewUtils.isNonEmpty(decoder)) {
            if (decoder.isDebugEnabled()) {
                setAudioDecoder(decoder);
            } else if (decoder.isWarnEnabled()) {
                setVideoDecoder(decoder);
            }
        }
        util.log.Logger.log("decoder arrived " + decoder.getUid() + " isAudio:" + decoder.isDebugEnabled());
    }

    /**
     * Rebuilds the debug status from three parts: S or P for the first flag, m for JPEG or h for
     * raw, then S or P for the second flag. For example, first flag false, raw quality and second
     * flag true give "Ph/S".
     */
    private void updateDebugStatus(boolean state, boolean isPrimaryStream) {
        if (isPrimaryStream) {
            primaryStream = state;
        } else {
            secondaryStream = state;
        }

        debugStatus = "";
        debugStatus += primaryStream ? "S" : "P";
        debugStatus += streamQuality == QUALITY_JPEG ? "m" : "h";
        debugStatus += "/" + (secondaryStream ? "S" : "P");
    }

    /**
     * Converts each block of captured samples to bytes and sends them to the current camera's talk
     * channel.
     */
    private Observer audioDataObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            byte[] bytes = FileUtils.shortsToBytes((short[]) arg);
            audioManager.sendAudioData(agentUid, bytes, bytes.length);
        }
    };

    private String recordPath;

    /**
     * Three threads run PTZ sends in parallel; `onDestroy` shuts the pool down.
     */
    private ExecutorService ptzExecutor = Executors.newFixedThreadPool(3);

}
