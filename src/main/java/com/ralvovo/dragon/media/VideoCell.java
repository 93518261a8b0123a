/*
 * Shows one IP camera's live video in a grid cell, along with overlays for progress, reload,
 * subscribe, ack errors, offline state and demo video. Frames arrive through showFrame and are
 * drawn on the VideoTextureView on the UI thread. Stream errors and end events are turned into
 * message codes for a main-looper handler, which switches the overlays. A LoadCallback loader
 * writes service time into serviceTimeText and reports back through onLoadResult, which sets the
 * DeviceManager play state. setIpcamInfo must run before the other methods, because it is what
 * looks up the child views.
 */
package com.ralvovo.dragon.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.adapter.LoadCallback;
import com.ralvovo.model.Device;
import com.ralvovo.model.IpcamInfo;
import com.ralvovo.model.PlaybackTimer;
import com.ralvovo.model.ProductTourManager;
import com.ralvovo.utils.DeviceAccessPolicy;
import com.ralvovo.utils.FpsCounter;
import com.ralvovo.utils.MediaUtils;
import com.ralvovo.utils.RelengProperties;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceManager;
import app.filemedia.AckReceiver;

import util.log.Logger;

@SuppressLint("ViewConstructor")
public class VideoCell extends RelativeLayout implements LoadCallback.Listener {

    /**
     * Static, so every cell shares it. The first cell to be constructed reads it from resources,
     * and later cells reuse that value.
     */
    private static int sGridSpacing = 0;
    public VideoTextureView videoTexture = null;
    public VideoView mockVideo = null;
    public ProgressBar progressBar = null;
    public TextView titleText = null;
    public Button reloadButton = null;
    public Button subscribeButton = null;
    public Button ackErrorButton = null;
    public TextView bottomText = null;
    public TextView serviceTimeText = null;
    public TextView offlineText = null;
    public ImageView noVideoImage = null;
    public String deviceName = null;
    public String deviceUid = null;
    public String agentUid = null;
    public String channelName = null;
    public int videoWidth = 640;
    public int videoHeight = 480;
    public String reloadText = "";
    public View rootView;
    public Paint paint = new Paint();
    @SuppressWarnings("FieldCanBeLocal")
    private Context context;
    private ImageView broadcastIndicator;

    private ConnectionListener listener = null;
    /**
     * Set by startFrameTimer on the first frame and by a tap on a NoVideo cell. Cleared by
     * onLoadResult and resetViewState. While set, further frames do not restart the timer, message
     * 16 keeps refreshing the debug text, and updateState leaves the progress bar alone.
     */
    private boolean busy = false;
    /**
     * Latched by showFrame when a frame arrives with switchDecoder true. Each path that blanks the
     * texture resets it, so the texture is cleared only once per latch.
     */
    private boolean needsTextureClear = false;

    public long lastClickTime;

    private boolean debugMode;
    /**
     * Holds the last status given to onVideoError. When it is nonzero, updateState keeps the
     * progress bar hidden for cameras the access policy disables.
     */
    private int lastErrorCode;
    private IpcamInfo ipcamInfo;

    /**
     * Runs from setIpcamInfo, so the view fields stay null until then. The title and the texture
     * tag use the uid and names that setIpcamInfo has just assigned.
     */
    @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
    private void bindViews() {
        videoTexture = rootView.findViewById(R.id.videoView2);
        mockVideo = rootView.findViewById(R.id.video_image_mock_video);
        progressBar = rootView.findViewById(R.id.videoProgressBar2);
        titleText = rootView.findViewById(R.id.videoTitle2);
        reloadButton = rootView.findViewById(R.id.videoReloadBtn);
        offlineText = rootView.findViewById(R.id.offlineText);
        noVideoImage = rootView.findViewById(R.id.no_video_cell);
        ackErrorButton = rootView.findViewById(R.id.mediaAckErrorBtn);
        serviceTimeText = rootView.findViewById(R.id.service_time);
        subscribeButton = rootView.findViewById(R.id.subscribeBtn);
        broadcastIndicator = rootView.findViewById(R.id.broadcast_indicator);

        subscribeButton.setOnClickListener(new PlanLimitClickListener());

        reloadButton.setOnClickListener(new ReloadClickListener());

        ackErrorButton.setOnClickListener(new AckErrorClickListener());

        bottomText = rootView.findViewById(R.id.videoBottomText);

        titleText.setText("" + deviceName + ":" + channelName);

        videoTexture.setTag(agentUid);
        videoTexture.setIpcamInfo(ipcamInfo);
        videoTexture.setBackgroundColor(0xffeaeaea);
        videoTexture.setOnClickListener(v -> {
            if (listener != null) {
                Logger.log("agentUid------> %s", agentUid);
                // For a NoVideo uid, the tap always disconnects and marks the cell busy, whatever
                // overlays are showing.
                if (agentUid.startsWith("NoVideo")) {
                    busy = true;
                    cancelLoader();
                    listener.onDisconnected(agentUid);

                } else {
                    // For a real camera, the tap disconnects only when no reload, subscribe or
                    // offline overlay is showing. This keeps those buttons as the only actions
                    // while they are visible.
                    if (reloadButton.getVisibility() != View.VISIBLE &&
                            subscribeButton.getVisibility() != View.VISIBLE &&
                            offlineText.getVisibility() != View.VISIBLE) {
                        cancelLoader();
                        listener.onDisconnected(agentUid);
                    }
                }
            }
        });
        mockVideo.setOnTouchListener((v, event) -> {
            // Only ACTION_DOWN is consumed, and only when the camera is not shown as offline. All
            // other events return false so the view can handle them.
            if (event.getAction() == MotionEvent.ACTION_DOWN && listener != null && offlineText.getVisibility() != View.VISIBLE) {
                cancelLoader();
                listener.onDisconnected(agentUid);
                return true;
            }
            return false;
        });
    }

    public VideoCell(Context pContext, ConnectionListener l) {
        super(pContext);
        if (sGridSpacing == 0) {
            sGridSpacing = getResources().getDimensionPixelSize(R.dimen.grid_video_spacing);
        }
        this.context = pContext;
        this.listener = l;
        debugMode = FpsCounter.isDebugEnabled();
        // Only the layout is inflated here. Binding the views waits for setIpcamInfo, because it
        // needs the camera's ids.
        rootView = createRootView(pContext);
    }

    public void setIpcamInfo(IpcamInfo pIpcamInfo) {
        this.ipcamInfo = pIpcamInfo;
        agentUid = pIpcamInfo.getIpcamId();
        deviceName = pIpcamInfo.getOpuName();
        deviceUid = pIpcamInfo.getOpuId();
        channelName = pIpcamInfo.getDisplayName();
        // bindViews must come before updateState, because updateState switches the views that
        // bindViews looks up.
        bindViews();
        updateState(false);
    }

    private View createRootView(Context context) {
        // The width and height are each half of the DragonUiHelper value after three grid spacings
        // are removed. For example, 1080 with a spacing of 10 gives (1080 - 30) / 2 = 525.
        int videoWidth = (DragonUiHelper.notificationCount - sGridSpacing * 3) / 2;
        int videoHeight = (DragonUiHelper.lastMode - sGridSpacing * 3) / 2;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.videocell, null);
        AbsListView.LayoutParams param = new AbsListView.LayoutParams(videoWidth, videoHeight);
        view.setLayoutParams(param);
        view.setBackgroundColor(Color.BLACK);
        paint.setStyle(Style.FILL);
        paint.setColor(Color.RED);
        paint.setTextSize(30);
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextAlign(Align.CENTER);
        return view;
    }

    // Hide, not release, resources
    private void stopStream(String uid) {
        // The loader is always cancelled. listener.onError and the view reset happen only while
        // MediaUtils still reports a running task for uid.
        try {
            cancelLoader();
            if (MediaUtils.isTaskRunning(uid)) {
                Logger.log("-- Multi:: STOP A/V %s", uid);
                if (listener != null) {
                    listener.onError(uid);
                }
                resetViewState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onVideoError(int status) {
        try {
            Logger.log("Cell::videoErr()  status: %s", status);
            lastErrorCode = status;
            // Turns stream status into handler codes: 311 stays 311, 312 and 313 become 14, 5314
            // becomes 19, 5435 becomes 18, and any other status becomes 11.
            switch (status) {
                case 311:
                    handler.sendMessage(handler.obtainMessage(311));
                    break;
                case 312:
                case 313:
                    handler.sendMessage(handler.obtainMessage(14));
                    break;
                case 5314:
                    handler.sendMessage(handler.obtainMessage(19));
                    break;
                case 5435:
                    handler.sendMessage(handler.obtainMessage(18));
                    break;
                default:
                    // Only this case passes the status, as a string in obj, so that message 11 can
                    // show it in the debug toast.
                    handler.sendMessage(handler.obtainMessage(11, String.valueOf(status)));
                    break;
            }
        } catch (Exception ex) {

        }
    }

    public void onStreamEnded(boolean hide) {
        try {
            cancelLoader();
            // Nothing happens unless a task is still running. hide resets the overlays right away,
            // while otherwise message 12 shows the progress bar.
            if (MediaUtils.isTaskRunning(agentUid)) {
                if (hide) {
                    resetViewState();
                } else {
                    handler.sendMessage(handler.obtainMessage(12));
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * All overlay changes keyed by message code are made here on the main looper, so callers on
     * other threads can post codes safely.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    // 7 is the no-video state: the placeholder image shows, every other overlay is
                    // hidden, and the texture is enabled again.
                    case 7:
                        noVideoImage.setVisibility(View.VISIBLE);
                        offlineText.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                        if (needsTextureClear) {
                            needsTextureClear = false;
                            videoTexture.setBitmap(null, false);
                        }
                        reloadButton.setVisibility(View.INVISIBLE);
                        serviceTimeText.setVisibility(View.INVISIBLE);
                        subscribeButton.setVisibility(View.INVISIBLE);
                        ackErrorButton.setVisibility(View.INVISIBLE);
                        if (!videoTexture.isEnabled()) {
                            videoTexture.setEnabled(true);
                        }
                        break;

                    // 8 shows an enabled reload button. It is sent by showReloadButton and by
                    // onLoadResult with status 1.
                    case 8:
                        progressBar.setVisibility(View.INVISIBLE);
                        if (needsTextureClear) {
                            needsTextureClear = false;
                            videoTexture.setBitmap(null, false);
                        }
                        reloadButton.setVisibility(View.VISIBLE);
                        reloadButton.setEnabled(true);
                        subscribeButton.setVisibility(View.INVISIBLE);
                        ackErrorButton.setVisibility(View.INVISIBLE);
                        if (!videoTexture.isEnabled()) {
                            videoTexture.setEnabled(true);
                        }

                        break;
                    case 9:
                        bottomText.setText("No CAMERA_REGISTER received");
                        bottomText.setVisibility(View.VISIBLE);
                        break;

                    case 10:
                        // arg1 holds the session that showErrorMessage passes in, and AckReceiver
                        // turns it into text.
                        int errCode = msg.arg1;
                        bottomText.setText((AckReceiver.getErrorText(errCode)));
                        bottomText.setVisibility(View.VISIBLE);
                        break;
                    // 11 is the generic failure from onVideoError, with reload and service time
                    // visible and the status toasted in debug mode.
                    case 11:
                        progressBar.setVisibility(View.INVISIBLE);
                        if (needsTextureClear) {
                            needsTextureClear = false;
                            videoTexture.setBitmap(null, false);
                        }
                        reloadButton.setVisibility(View.VISIBLE);
                        serviceTimeText.setVisibility(VISIBLE);
                        bottomText.setText(reloadText);
                        bottomText.setVisibility(View.VISIBLE);
                        if (debugMode) {
                            String errorCode = (String) msg.obj;
                            DragonUiHelper.showToast(context, "start_media_ack " + channelName + ":" + errorCode, false);
                        }
                        break;
                    case 12:
                        progressBar.setVisibility(View.VISIBLE);
                        reloadButton.setVisibility(View.INVISIBLE);
                        bottomText.setVisibility(View.INVISIBLE);
                        if (needsTextureClear) {
                            needsTextureClear = false;
                            videoTexture.setBitmap(null, false);
                        }
                        break;
                    case 13:
                    // 18 comes from status 5435 and is treated like 13: progress and reload are
                    // hidden and subscribe is shown.
                    case 18:
                        progressBar.setVisibility(View.INVISIBLE);
                        if (needsTextureClear) {
                            needsTextureClear = false;
                            videoTexture.setBitmap(null, false);
                        }
                        reloadButton.setVisibility(View.INVISIBLE);
                        subscribeButton.setVisibility(View.VISIBLE);
                        break;
                    case 14:
                    case 19:
                        noVideoImage.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                        reloadButton.setVisibility(View.INVISIBLE);
                        serviceTimeText.setVisibility(View.INVISIBLE);
                        bottomText.setText(reloadText);
                        offlineText.setVisibility(View.INVISIBLE);
                        bottomText.setVisibility(View.INVISIBLE);
                        ackErrorButton.setVisibility(View.VISIBLE);
                        // Disabling the texture blocks its tap-to-disconnect while the error
                        // button is up. updateRunnable enables it again once a frame arrives.
                        if (videoTexture.isEnabled()) {
                            videoTexture.setEnabled(false);
                        }
                        // The tag tells the error button which notice to show
                        if (msg.what == 14) {
                            ackErrorButton.setTag(312);
                        } else if (msg.what == 19) {
                            ackErrorButton.setTag(5314);
                        }
                        break;
                    case 15:
                        // 15 is the offline state, sent by refreshState.
                        noVideoImage.setVisibility(View.INVISIBLE);
                        offlineText.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                        if (needsTextureClear) {
                            needsTextureClear = false;
                            videoTexture.setBitmap(null, false);
                        }
                        reloadButton.setVisibility(View.INVISIBLE);
                        serviceTimeText.setVisibility(View.INVISIBLE);
                        subscribeButton.setVisibility(View.INVISIBLE);
                        ackErrorButton.setVisibility(View.INVISIBLE);
                        if (!videoTexture.isEnabled()) {
                            videoTexture.setEnabled(true);
                        }
                        break;
                    // Unlike 13 and 18, 311 also hides the ack error button and enables the
                    // texture again.
                    case 311:
                        if (needsTextureClear) {
                            needsTextureClear = false;
                            videoTexture.setBitmap(null, false);
                        }
                        progressBar.setVisibility(View.INVISIBLE);
                        reloadButton.setVisibility(View.INVISIBLE);
                        subscribeButton.setVisibility(View.VISIBLE);
                        ackErrorButton.setVisibility(View.INVISIBLE);
                        if (!videoTexture.isEnabled()) {
                            videoTexture.setEnabled(true);
                        }
                        break;
                    case 16:
                        // Runs again every 1000 ms while busy and debug are both set. Clearing
                        // busy ends the loop.
                        if (busy && FpsCounter.isDebugEnabled()) {
                            MediaUtils.setMediaText(bottomText, agentUid);
                            handler.sendEmptyMessageDelayed(16, 1000);
                        }
                        break;
                    case 17:
                        // Restarts the loader with the camera's current timer value from
                        // DeviceManager. Sent only by startFrameTimer.
                        long timeValue = DeviceManager.getInstance().getTimerValue(agentUid);
                        startLoader(timeValue);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Posted after each frame to hide the loading and error overlays once video is flowing. The
     * bottom text is hidden only in production builds, so debug text stays visible in other
     * builds.
     */
    public Runnable updateRunnable = () -> {
        try {
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.INVISIBLE);
            }
            if (reloadButton.getVisibility() == View.VISIBLE) {
                reloadButton.setVisibility(View.INVISIBLE);
            }
            if (bottomText.getVisibility() == View.VISIBLE && RelengProperties.getInstance().isProduction()) {
                bottomText.setVisibility(View.INVISIBLE);
            }
            if (ackErrorButton.getVisibility() == View.VISIBLE) {
                ackErrorButton.setVisibility(View.INVISIBLE);
                Logger.log("runnable");
                if (!videoTexture.isEnabled()) {
                    videoTexture.setEnabled(true);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    };

    /**
     * Draws a single video frame onto the cell
     */
    public void showFrame(Activity activity, Bitmap bitmap, int profile, boolean switchDecoder) {
        // Once set, the latch is not cleared by a later frame with switchDecoder false. Only a
        // texture clear resets it.
        if (!needsTextureClear) {
            needsTextureClear = switchDecoder;
        }
        try {
            // Frames are dropped when no task is running for this camera or when the subscribe
            // overlay is showing.
            if (!MediaUtils.isTaskRunning(agentUid) || subscribeButton.getVisibility() == VISIBLE) {
                Logger.log("subscribeBtn.getVisibility() VISIBLE: %s", profile);
                return;
            }
            long start = System.currentTimeMillis();
            if (bitmap != null) {
                // The stored size changes only when the frame size differs. For example, a
                // 1280x720 frame after the default 640x480 triggers updateVideoSize once.
                if (videoWidth != bitmap.getWidth() || videoHeight != bitmap.getHeight()) {
                    videoWidth = bitmap.getWidth();
                    videoHeight = bitmap.getHeight();
                    updateVideoSize();
                }
                // The bitmap is set and the frame timer started on the UI thread. startFrameTimer
                // itself does nothing while busy is set.
                activity.runOnUiThread(() -> {
                    videoTexture.setBitmap(bitmap, switchDecoder);
                    startFrameTimer();
                });
                if (FpsCounter.isDebugEnabled()) {
                    MediaUtils.cancelMedia(agentUid);
                }
            }
            // updateRunnable is posted even when bitmap is null.
            videoTexture.post(updateRunnable);

        } catch (Exception ex) {

        }
    }

    // Send debug messages
    public void showErrorMessage(final int session) {
        try {
            if (debugMode) {
                // Sent only in debug mode. The session travels in arg1 and is read by case 10.
                handler.sendMessage(handler.obtainMessage(10, session, 0));
            }

        } catch (Exception ex) {

        }
    }

    public void updateVideoSize() {
        // A 9 dp margin is turned into pixels for the current display density.
        int propOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, getContext().getResources().getDisplayMetrics());

        int parentWidth = (DragonUiHelper.notificationCount - propOffset) / 2;
        int parentHeight = (DragonUiHelper.lastMode - propOffset) / 2;

        int w, h;

        float rw = (float) parentWidth / parentHeight;
        float iw = (float) videoWidth / videoHeight;

        // Compares the aspect ratios to fit the video. Example: a 540x400 parent (1.35) and
        // 640x480 video (1.33) take the first branch, giving h = 400 and w = 640 * 400 / 480 =
        // 533.
        if (rw > iw) {
            h = parentHeight;
            w = videoWidth * h / videoHeight;
        } else {
            w = parentWidth;
            h = videoHeight * w / videoWidth;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Checks whether it can start a new stream
    // ---------------------------------------------------------------------------------------------
    public boolean updateState(boolean changeProgress) {
        // Demo cameras always return false, so no stream is started for them.
        if (ProductTourManager.isDemoCamera(agentUid)) {
            return false;
        }

        try {
            IpcamInfo cam = DeviceManager.getInstance().findIpcamByUid(agentUid);
            // Returns false when the camera is unknown or its line is not active.
            if (cam == null || !cam.isLineActive()) {
                return false;
            }
            boolean taskNotRunning = !MediaUtils.isTaskRunning(agentUid);
            // For cameras the access policy disables, only the overlays are changed here. The
            // return value is whether no task was running when the check started.
            if (!DeviceAccessPolicy.INSTANCE.isIpcamEnabled(cam)) {
                if (!MediaUtils.isTaskRunning(agentUid) || changeProgress) {
                    long curTime = System.currentTimeMillis();
                    reloadButton.setVisibility(View.INVISIBLE);
                    bottomText.setVisibility(View.INVISIBLE);
                    offlineText.setVisibility(View.INVISIBLE);
                    noVideoImage.setVisibility(View.INVISIBLE);
                    // A camera with a recorded error keeps its progress bar hidden, so the spinner
                    // does not hide the earlier failure.
                    if (lastErrorCode == 0) {
                        progressBar.setVisibility(View.VISIBLE);
                    } else {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
                return taskNotRunning;
            }

            int state = DeviceManager.getInstance().getTimerState(agentUid);
            long value = DeviceManager.getInstance().getTimerValue(agentUid);
            if (!MediaUtils.isTaskRunning(agentUid) || changeProgress) {
                // A timer state of -1 shows the subscribe overlay and restarts the loader with
                // last argument 1, and no stream may start. Any other state shows progress and
                // returns true.
                if (state == -1) {
                    handler.sendMessage(handler.obtainMessage(13));
                    MediaUtils.invokeCallback(loader);
                    loader = new LoadCallback(cam.getIpcamId());
                    loader.start(value, serviceTimeText, this, 1);
                    return false;
                } else {
                    long curTime = System.currentTimeMillis();
                    reloadButton.setVisibility(View.INVISIBLE);
                    bottomText.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                }
                return true;
            } else if (MediaUtils.isTaskRunning(agentUid)) {
                offlineText.setVisibility(View.INVISIBLE);
                if (!busy) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                return false;
            }
        } catch (Exception ex) {

        }


        return false;
    }

    private LoadCallback loader;

    // Restarts the loader countdown with the given timer value
    private void startLoader(long timerValue) {
        MediaUtils.invokeCallback(loader);
        loader = new LoadCallback(agentUid);
        loader.start(timerValue, serviceTimeText, this, 0);
    }

    /**
     * Stops any loader
     */
    public void cancelLoader() {
        // The field is cleared even when it is already null, so a later startLoader always creates
        // a new loader.
        if (loader != null) {
            loader.cancel();
        }
        loader = null;
    }


    // Completely cleanup
    @Override
    protected void finalize() throws Throwable {
        try {
            if (needsTextureClear) {
                needsTextureClear = false;
                videoTexture.setBitmap(null, false);
            }
            videoTexture = null;
            mockVideo = null;
            progressBar = null;
            titleText = null;
            reloadButton = null;
            offlineText = null;
            ackErrorButton = null;
            serviceTimeText = null;
            subscribeButton = null;
            bottomText = null;
            rootView = null;
        } finally {
            super.finalize();
        }
    }

    /**
     * Reports through listener.onConnected. It is called only by ReloadClickListener.
     */
    private void notifyStop(String uid) {
        try {
            if (listener != null) {
                listener.onConnected(uid);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    @Override
    public void onLoadResult(String agentUid, int status) {
        try {
            // Status 0 stops the stream, shows subscribe, marks playback PAUSED, and starts a
            // loader for the OPU timeout. Status 1 marks it PREPARED and shows the reload button.
            if (status == 0) {
                stopStream(agentUid);
                progressBar.setVisibility(View.INVISIBLE);
                if (needsTextureClear) {
                    needsTextureClear = false;
                    videoTexture.setBitmap(null, false);
                }
                subscribeButton.setVisibility(View.VISIBLE);
                DeviceManager.getInstance().setPlayState(agentUid, PlaybackTimer.PlaybackState.PAUSED);
                MediaUtils.invokeCallback(loader);
                loader = new LoadCallback(agentUid);
                loader.start(DeviceAccessPolicy.INSTANCE.getOpuTimeoutMs(deviceUid), serviceTimeText, this, 1);
            } else if (status == 1) {
                DeviceManager.getInstance().setPlayState(agentUid, PlaybackTimer.PlaybackState.PREPARED);
                handler.sendMessage(handler.obtainMessage(8, this));
            }
        } catch (Exception e) {

        } finally {
            // Clears busy whatever the outcome, so the next frame restarts the frame timer.
            busy = false;
        }
    }

    // Buttons for paid IPCAM times
    class PlanLimitClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Offers the plan dialog for the OPU that owns this camera.
            Device mOPU = DeviceManager.getInstance().findOpuByIpcamUid(agentUid);
            DragonUiHelper.showPlanDialog(context, R.string.hbr_out_plan_over_8_cams, mOPU.getAddress());
        }
    }

    // Show error messages
    class AckErrorClickListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            // The tag is set by handler cases 14 and 19 to 312 or 5314.
            Integer errorcode = (Integer) ackErrorButton.getTag();
            if (errorcode == 312) {
                DragonUiHelper.showMessageDialog((Activity) getContext(), R.string.notice, R.string.hbr_no_3g_mode);
            } else if (errorcode == 5435) {
                Device mOPU = DeviceManager.getInstance().findOpuByIpcamUid(agentUid);
                DragonUiHelper.showPlanDialog(context, R.string.hbr_out_plan_over_8_cams, mOPU.getAddress());

            } else if (errorcode == 5314) {
                DragonUiHelper.showMessageDialog((Activity) getContext(), R.string.notice, R.string.hbr_live_streaming_off);

            }

        }
    }

    // Reload IPCAM
    class ReloadClickListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            try {

                // A running stream is stopped first, and the task state is checked again
                // afterwards.
                if (MediaUtils.isTaskRunning(agentUid)) {
                    VideoCell.this.stopStream(agentUid);
                }

                // The reload goes ahead only once no task remains. It shows progress and sets the
                // PLAYING state only when the policy enables the camera.
                if (!MediaUtils.isTaskRunning(agentUid)) {
                    VideoCell.this.notifyStop(agentUid);
                    lastClickTime = System.currentTimeMillis();
                    reloadButton.setVisibility(View.INVISIBLE);
                    bottomText.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    IpcamInfo cam = DeviceManager.getInstance().findIpcamByUid(agentUid);
                    if (cam != null && DeviceAccessPolicy.INSTANCE.isIpcamEnabled(cam)) {
                        DeviceManager.getInstance().setPlayState(agentUid, PlaybackTimer.PlaybackState.PLAYING);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Leaves busy cleared even if a view call throws, so the frame timer can restart.
     */
    private void resetViewState() {
        try {
            progressBar.setVisibility(View.INVISIBLE);
            reloadButton.setVisibility(View.INVISIBLE);
            bottomText.setVisibility(View.INVISIBLE);
            if (needsTextureClear) {
                needsTextureClear = false;
                videoTexture.setBitmap(null, false);
            }
        } catch (Exception e) {

        } finally {
            busy = false;
        }
    }

    @SuppressLint("SetTextI18n")
    public void refreshState() {
        try {
            IpcamInfo cam = DeviceManager.getInstance().findIpcamByUid(agentUid);
            if (cam != null) {
                titleText.setText(deviceName + ":" + channelName);

                // These overlays change only for cameras that are not fully enabled. The broadcast
                // indicator is updated either way.
                if (!cam.isFullyEnabled()) {
                    if (cam.isLineActive()) {
                        offlineText.setVisibility(View.INVISIBLE);
                    }

                    if (cam.isLineActive() && !cam.isExtraFlagSet()) {
                        serviceTimeText.setVisibility(VISIBLE);
                    } else if (!cam.isExtraFlagSet() && DeviceAccessPolicy.INSTANCE.getOpuIntervalMs(deviceUid) == 0) {
                        if (needsTextureClear) {
                            needsTextureClear = false;
                            videoTexture.setBitmap(null, false);
                        }
                        subscribeButton.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                    } else {
                        handler.sendMessage(handler.obtainMessage(15));
                    }
                }
                if (cam.isReady()) {
                    broadcastIndicator.setVisibility(View.VISIBLE);
                } else {
                    broadcastIndicator.setVisibility(View.GONE);
                }
            } else {
                // An unknown camera falls back to the no-video state with an empty title.
                handler.sendMessage(handler.obtainMessage(7));
                titleText.setText("");
                serviceTimeText.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        // This runs even when the lookup above threw. Demo cameras swap the texture for the mock
        // video player.
        if (ProductTourManager.isDemoCamera(agentUid)) {
            progressBar.setVisibility(View.INVISIBLE);
            videoTexture.setVisibility(GONE);
            mockVideo.setVisibility(VISIBLE);
            ProductTourManager.playDemoVideo(agentUid, mockVideo);
        } else {
            videoTexture.setVisibility(VISIBLE);
            mockVideo.setVisibility(GONE);

            ProductTourManager.stopDemoVideo(mockVideo);
        }

    }

    /**
     * start frames timer
     */
    public synchronized void startFrameTimer() {
        // Only the first frame after busy clears gets past this check. It schedules the debug
        // refresh and, unless the camera is unavailable, asks the handler to restart the loader.
        if (busy) {
            return;
        }
        busy = true;
        handler.sendEmptyMessageDelayed(16, 1000);
        if (DeviceAccessPolicy.INSTANCE.isUnavailable(agentUid)) {
            return;
        }
        Message msg = new Message();
        msg.what = 17;
        handler.sendMessage(msg);
    }

    public void showReloadButton() {
        Logger.log("showReloadButton for %s", agentUid);
        IpcamInfo cam = DeviceManager.getInstance().findIpcamByUid(agentUid);
        // The reload button is not shown for an unknown or inactive camera, when it is disabled,
        // or while subscribe is showing.
        if (cam == null || !cam.isLineActive() || !reloadButton.isEnabled() || subscribeButton.getVisibility() == VISIBLE) {
            return;
        }

        Logger.log("showReloadButton, SHOW_RELOAD_BTN");
        handler.sendMessage(handler.obtainMessage(8));
    }
}
