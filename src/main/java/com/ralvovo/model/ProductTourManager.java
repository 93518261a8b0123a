/*
 * Runs a demo product tour from static state shared by every caller. The tourEnabled flag gates
 * all checks, registered demo items are kept in collections, and the demo flag on cameras and
 * sensors marks which devices take part. The guard methods show a notice and return true, so the
 * caller drops the action while the tour is on. For demo cameras it plays local resource videos in
 * a VideoView. attachTourVideo loops a gate animation whose clip follows a GateState pair;
 * handleSwitchPress flips that pair through the tourist listener. playTourEvent posts a fake PIR
 * EVENT_NOTICE after a per-camera delay. startOrResumeTourVideo, showTour and pauseTour share one
 * captured MediaPlayer.
 */
package com.ralvovo.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ToggleButton;
import android.widget.VideoView;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceManager;
import app.listener.CommandRegistry;
import app.proto.field.KeyValueCollection;
import app.proto.packet.Packet;

import java.util.ArrayList;
import java.util.HashSet;

public final class ProductTourManager {
	
    private static boolean tourEnabled = false;
    /**
     * In milliseconds. handleSwitchPress waits twice this, 10000 ms, before unchecking a pressed
     * demo switch.
     */
    private static int autoRevertDelay = 5 * 1000;
    /**
     * indexByUid maps this uid to -1, the same index an unknown camera gets. It therefore receives
     * the default clips and the 2000 ms event delay in playTourEvent.
     */
    private static String guestIpcamUid = "1234567891";
    /**
     * Used as EVENT_ID in the demo event packet. isWhitelist accepts it while the tour is on.
     */
    private static String tourEventId = "1666631654113529";

    /**
     * Filled by addTourItem according to item type and emptied by clear. A camera's position in
     * cameras is the index that picks its clips, delays and seek position.
     */
    private static ArrayList<Device> sessionList = new ArrayList<Device>();
    private static ArrayList<IpcamInfo> cameras = new ArrayList<IpcamInfo>();
    private static ArrayList<SensorInfo> deviceList = new ArrayList<SensorInfo>();

    /**
     * Event ids that isWhitelist accepts in addition to tourEventId.
     */
    private static HashSet<String> allowedList = new HashSet<String>();

    /**
     * Two rest states, CLOSED and OPENED, and two transitions, OPENING and CLOSING. Each selects a
     * gate clip in resolveGateUri.
     */
    private enum GateState {
        CLOSED,
        CLOSING,
        OPENED,
        OPENING
    }

    private interface OnTouristListener {
        void onTouristNext();
    }

    /**
     * currentState picks the clip used when play starts or restarts after an error. targetState
     * picks the clip played after each completion.
     */
    private static GateState currentState = GateState.CLOSED;
    private static GateState targetState = GateState.CLOSED;

    /**
     * Set by attachTourVideo for the first camera or the guest/unknown camera, and called by
     * handleSwitchPress. Only the most recent listener is kept.
     */
    private static OnTouristListener touristListener = null;
    /**
     * toggleOpen records which way the gate last moved. rolling is true while a transition clip
     * plays and makes toggleGate ignore presses.
     */
    private static boolean toggleOpen = false;
    private static boolean rolling = false;

    /**
     * Captured in onPrepared by startOrResumeTourVideo. Non-null means a prepared clip can be
     * resumed or repositioned instead of reloaded.
     */
    private static MediaPlayer mMediaPlayer = null;

    public static boolean isWhitelist(String eventId) {
        // Returns false when the tour is off or the id is null or empty. Otherwise it matches
        // registered event ids or tourEventId.
        if (!tourEnabled ||
                eventId == null ||
                eventId.isEmpty()) {
            return false;
        }
        try {
            return allowedList.contains(eventId) || tourEventId.equals(eventId);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void setTouristEnabled(boolean v) {
        tourEnabled = v;
    }

    public static boolean isTourEnabled() {
        return tourEnabled;
    }

    public static boolean isTourActive() {
        return tourEnabled;
    }

    public static boolean isCameraAvailable(String ipcamId) {
        // Demo cameras only count while the tour is on. Any exception, including a lookup that
        // returns null, yields false.
        if (!tourEnabled ||
                ipcamId == null || ipcamId.isEmpty()) {
            return false;
        }
        try {
            return DeviceManager.getInstance().findIpcamByUid(ipcamId).isDemo();
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isSensorAvailable(String opuUid) {
        // Same rule as isCameraAvailable, applied to sensors looked up by OPU uid.
        if (!tourEnabled ||
                opuUid == null || opuUid.isEmpty()) {
            return false;
        }
        try {
            return DeviceManager.getInstance().findSensor(opuUid).isDemo();
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }    
    
    public static void addTourItem(SensorTag item) {
        // Dispatches on runtime type and the first match wins, so an item lands in at most one
        // collection. An OpuDevice contributes only its event id, and any other SensorTag type is
        // ignored.
        if (item == null) {
            return;
        }
        if (item instanceof Device) {
            sessionList.add((Device) item);
        } else if (item instanceof IpcamInfo) {
            cameras.add((IpcamInfo) item);
        } else if (item instanceof SensorInfo) {
            deviceList.add((SensorInfo) item);
        } else if (item instanceof OpuDevice) {
            allowedList.add(((OpuDevice) item).getEventId());
        }
    }

    /**
     * Empties all four collections but leaves tourEnabled, the gate state, the listener and the
     * captured player unchanged.
     */
    public static void clear() {
        sessionList.clear();
        cameras.clear();
        deviceList.clear();
        allowedList.clear();
    }

    public static boolean guardTimeline(Activity host) {
        // Like every guard* method here, it returns true after showing the notice while the tour
        // is on, telling the caller to skip the action. False lets the action go ahead.
        if (tourEnabled) {
            showTouristAlert(host);
            return true;
        }
        return false;
    }

    public static boolean guardDeleteRecord(Activity host) {
        if (tourEnabled) {
            showTouristAlert(host);
            return true;
        }
        return false;
    }

    public static boolean guardRestoreDefaults(Activity host) {
        if (tourEnabled) {
            showTouristAlert(host);
            return true;
        }
        return false;
    }

    public static boolean guardEditInfo(Activity host) {
        if (tourEnabled) {
            showTouristAlert(host);
            return true;
        }
        return false;
    }


    public static boolean guardAlarmSettings(Activity host) {
        if (tourEnabled) {
            showTouristAlert(host);
            return true;
        }
        return false;
    }

    public static boolean guardSector(Activity host) {
        if (tourEnabled) {
            showTouristAlert(host);
            return true;
        }
        return false;
    }

    public static boolean guardEditTitle(Activity host) {
        if (tourEnabled) {
            showTouristAlert(host);
            return true;
        }
        return false;
    }

    public static boolean guardBatchOps(Activity host) {
        if (tourEnabled) {
            showTouristAlert(host);
            return true;
        }
        return false;
    }

    public static boolean guardPlaybackControl(Activity host) {
        if (tourEnabled) {
            showTouristAlert(host);
            return true;
        }
        return false;
    }

    public static boolean guardMoveGeofence(Activity host) {
        if (tourEnabled) {
            showTouristAlert(host);
            return true;
        }
        return false;
    }

    public static boolean guardMirrorControl(Activity host) {
        if (tourEnabled) {
            showTouristAlert(host);
            return true;
        }
        return false;
    }

    public static boolean guardLightMode(Activity host) {
        if (tourEnabled) {
            showTouristAlert(host);
            return true;
        }
        return false;
    }

    public static boolean guardResolutionControl(Activity host) {
        if (tourEnabled) {
            showTouristAlert(host);
            return true;
        }
        return false;
    }

    public static boolean guardEditTitleOne(Activity host) {
        if (tourEnabled) {
            showTouristAlert(host);
            return true;
        }
        return false;
    }

    public static boolean guardEditTitleTwo(Activity host) {
        if (tourEnabled) {
            showTouristAlert(host);
            return true;
        }
        return false;
    }

    public static boolean guardShareDevice(Activity host) {
        if (tourEnabled) {
            showTouristAlert(host);
            return true;
        }
        return false;
    }

    public static boolean guardAddDevice(Activity host) {
        if (tourEnabled) {
            showTouristAlert(host);
            return true;
        }
        return false;
    }

    public static boolean guardRemoveDevice(Activity host) {
        if (tourEnabled) {
            showTouristAlert(host);
            return true;
        }
        return false;
    }

    public static boolean guardFirmwareUpdate(Activity host) {
        if (tourEnabled) {
            showTouristAlert(host);
            return true;
        }
        return false;
    }

    public static boolean guardNetworkSettings(Activity host) {
        if (tourEnabled) {
            showTouristAlert(host);
            return true;
        }
        return false;
    }

    public static boolean guardUserSettings(Activity host) {
        if (tourEnabled) {
            showTouristAlert(host);
            return true;
        }
        return false;
    }

    public static boolean guardNotificationSettings(Activity host) {
        if (tourEnabled) {
            showTouristAlert(host);
            return true;
        }
        return false;
    }

    public static boolean guardScheduleSettings(Activity host) {
        if (tourEnabled) {
            showTouristAlert(host);
            return true;
        }
        return false;
    }

    public static boolean guardCamera(Activity host, String ipcamId) {
        // Blocks only demo cameras, so a real camera stays usable during the tour.
        if (tourEnabled && isCameraAvailable(ipcamId)) {
            showTouristAlert(host);
            return true;
        }
        return false;
    }

    private static void showTouristAlert(Activity host) {
        // The host supplies both the dialog context and the message text.
        DragonUiHelper.showMessageDialog(host, R.string.notice, host.getString(R.string.not_available_in_product_tour));
    }

    /**
     * Handles a switch press on a tour sensor: the toggle is reset after a delay and
     * the tourist listener is told to advance.
     */
    public static boolean handleSwitchPress(Context context, String opuUid, final ToggleButton toggle) {
        // Returns false when the tour is off, so the caller handles the press as usual.
        if (!tourEnabled) {
            return false;
        }
        // Looked up before the availability check but used only after isSensorAvailable passes.
        // That check needs the same lookup to return a demo sensor, so the value is non-null where
        // it is used.
        SensorInfo sensor = DeviceManager.getInstance().findSensor(opuUid);
        if (isSensorAvailable(opuUid) && toggle != null && context != null) {
            // Only a press that leaves the toggle checked acts. An unchecked toggle still returns
            // true, so the caller treats the demo press as handled.
            if (toggle.isChecked()) {
                // Disabled so the switch cannot be pressed again while the revert is pending.
                toggle.setEnabled(false);
                String message = String.format(context.getString(R.string.is_pressed_by_), sensor.getSensorName(),
                        context.getString(R.string.demo));
                // new Handler() binds to the calling thread's Looper, so this must run on a thread
                // that has one. The reset fires autoRevertDelay * 2 = 10000 ms later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toggle.setChecked(false);
                        toggle.setEnabled(true);
                    }
                }, autoRevertDelay * 2);
                // Copied to a local before the null test. The listener set by attachTourVideo
                // calls toggleGate.
                OnTouristListener listener = touristListener;
                if (listener != null) {
                    listener.onTouristNext();
                }
                if (!message.isEmpty()) {
                    DragonUiHelper.showMessageDialog(context, R.string.notice, message);
                }
            }
            return true;
        }
        return false;
    }
    
    // ========================================
    // 本地视频资源 URI
    // ========================================
    
    private static Uri buildUri(Context ctx, int id) {
        return Uri.parse("android.resource://"
                + ctx.getPackageName() + "/"
                + id);
    }

    private static Uri getClosedUri(Context ctx) {
        // Each of these four getters wraps one fixed resource id for one GateState, and
        // resolveGateUri chooses among them.
        return buildUri(ctx, 2131755073);
    }

    private static Uri getOpeningUri(Context ctx) {
        return buildUri(ctx, 2131755072);
    }

    private static Uri getOpenedUri(Context ctx) {
        return buildUri(ctx, 2131755074);
    }

    private static Uri getClosingUri(Context ctx) {
        return buildUri(ctx, 2131755070);
    }
    
    // ========================================
    // 开关门状态机
    // ========================================
    
    private static void toggleGate() {
        // Presses during a transition clip are dropped. The completion listener in attachTourVideo
        // sets rolling.
        if (rolling) {
            return;
        }
        // The flip chooses the direction. On the first press toggleOpen becomes true, currentState
        // CLOSED and targetState OPENING, so the next completion plays the opening clip.
        toggleOpen = !toggleOpen;
        if (toggleOpen) {
            currentState = GateState.CLOSED;
            targetState = GateState.OPENING;
        } else {
            currentState = GateState.OPENED;
            targetState = GateState.CLOSING;
        }
    }

    /**
     * Called right after the next clip starts, it moves both states to the rest state of
     * toggleOpen. Trace: target OPENING plays the opening clip, the states become OPENED/OPENED,
     * and the following completion plays the opened clip with rolling false.
     */
    private static void finishGate() {
        // 下一阶段保持当前状态
        if (toggleOpen) {
            currentState = GateState.OPENED;
            targetState = GateState.OPENED;
        } else {
            currentState = GateState.CLOSED;
            targetState = GateState.CLOSED;
        }
    }

    /**
     * Indexes 1, 2 and 3 each map to one fixed clip whatever the state. Only index 0 and -1 (guest
     * or unknown camera) follow the gate state.
     */
    private static Uri resolveGateUri(Context ctx,
                                      int idx,
                                      GateState state) {
        // cameras List 第 3 个
        if (idx == 2) {
            return buildUri(ctx, 2131755075);
        }

        // cameras List 第 2 个
        if (idx == 1) {
            return buildUri(ctx, 2131755076);
        }

        // cameras List 第 4 个
        if (idx == 3) {
            return buildUri(ctx, 2131755077);
        }

        // CLOSED and any other value fall through to the closed clip.
        switch (state) {
            case OPENED:
                return getOpenedUri(ctx);
            case OPENING:
                return getOpeningUri(ctx);
            case CLOSING:
                return getClosingUri(ctx);
            default:
                return getClosedUri(ctx);
        }
    }

    public static void pauseTour() {
        if (mMediaPlayer != null) {
            // Pausing keeps the player so startOrResumeTourVideo can resume it.
            try {
                mMediaPlayer.pause();
            } catch (IllegalStateException e) {
                // On IllegalStateException the player is dropped, so the next
                // startOrResumeTourVideo reloads the clip instead of resuming it.
                mMediaPlayer = null;
            }
        }
    }

    public static void shutdownTour() {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
            } catch (Exception ignored) {
            }
        }
        // Cleared even if stop throws, so the next startOrResumeTourVideo builds a fresh player.
        mMediaPlayer = null;
    }

    /**
     * This method and playTourEvent are static synchronized, so both lock the same class object.
     */
    public static synchronized void attachTourVideo(
            String ipcamUid,
            final VideoView view) {

        // Returns without touching the view unless the tour is on and the camera is a demo camera.
        if (!isCameraAvailable(ipcamUid)) {
            return;
        }

        final int idx = indexByUid(ipcamUid);

        // Skipped when the view is already playing, so a repeated call neither restarts the clip
        // nor replaces its listeners. The listener setup at the end still runs.
        if (!view.isPlaying()) {
            Uri first = resolveGateUri(view.getContext(), idx, currentState);

            view.setVideoURI(first);

            view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.d("ProductTourManager",
                            "[" + idx + " ] onCompletion.");

                    Uri next = resolveGateUri(
                            view.getContext(),
                            idx,
                            targetState);

                    // Computed before finishGate resets the target. It is true while an opening or
                    // closing clip starts and false once a rest clip starts, which lets toggleGate
                    // accept the next press.
                    rolling = targetState == GateState.OPENING
                            || targetState == GateState.CLOSING;

                    view.setVideoURI(next);
                    view.start();
                    // Runs after start, so this completion used the transition target and the next
                    // completion will use the rest state.
                    finishGate();
                }
            });

            view.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                // One counter per listener, never reset on success, so there are at most 10
                // retries over the life of this binding.
                int retry = 0;

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Retries only while nothing plays, 1000 ms later, with the clip for
                    // currentState. Returning true marks the error as handled, so MediaPlayer does
                    // not call the completion listener for it.
                    if (!view.isPlaying() && retry < 10) {
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Uri u = resolveGateUri(
                                        view.getContext(),
                                        idx,
                                        currentState);
                                view.setVideoURI(u);
                                view.start();
                            }
                        }, 1000);
                        retry++;
                    }
                    return true;
                }
            });
            view.start();
        }

        // Only the first registered camera (0) or the guest/unknown camera (-1) gets the switch
        // listener. Attaching another such view replaces it.
        if (idx <= 0) {
            touristListener = new OnTouristListener() {
                @Override
                public void onTouristNext() {
                    toggleGate();
                }
            };
        }
    }

    /**
     * Starts the tour video and schedules a demo PIR event notice for the camera;
     * when play is false the video is stopped and the pending notice is cancelled.
     */
    public static synchronized void playTourEvent(final String ipcamId, final VideoView view, boolean play) {
        // With play false, this stops the view and cancels any pending event runnable kept in the
        // view's tag.
        if (!play) {
            if (view != null) {
                try {
                    view.stopPlayback();
                    Runnable pending = (Runnable) view.getTag();
                    if (pending != null) {
                        view.removeCallbacks(pending);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        // When play is true the view is used without a null check.
        view.start();
        int idx = indexByUid(ipcamId);
        Runnable sendEvent = new Runnable() {
            @Override
            public void run() {
                // The camera is looked up again when the runnable fires, so one that has since
                // been removed makes it return. It also does nothing when the camera's OPU has
                // events turned off.
                IpcamInfo camera = DeviceManager.getInstance().findIpcamByUid(ipcamId);
                if (camera == null) {
                    return;
                }
                if (!DeviceManager.getInstance().findOpuByUid(camera.getOpuId()).isEventEnabled()) {
                    return;
                }
                // Builds an EVENT_NOTICE with value IPCPIRSTATE and the tour event id, then hands
                // it to the handler that CommandRegistry finds for the packet's group.
                Packet packet = new Packet();
                KeyValueCollection fields = new KeyValueCollection();
                fields.add("MESSAGEID", "0");
                fields.add("OPU_UID", camera.getOpuId());
                fields.add("ADSN", "000");
                fields.add("VALUENAME", "IPCPIRSTATE");
                fields.add("SENSOR_NAME", camera.getDisplayName());
                fields.add("GEOFENCE_NAME", "");
                fields.add("EVENT_ID", tourEventId);
                fields.add("STANDARD_EVENT_TIME", "" + System.currentTimeMillis());
                fields.add("OPU_NAME", camera.getOpuName());
                fields.add("PLAN_STATUS", "1");
                packet.setFields(fields);
                packet.setCommand("EVENT_NOTICE");
                new CommandRegistry().findHandler(packet.getGroupName()).handle(packet);
                // Clears the tag so a later stop has nothing to cancel.
                view.setTag(null);
            }
        };
        // Delay by index: -1 gives 2000 ms, 1 gives 8000, 2 gives 15000 and 3 gives 6000. Index 0
        // or any other index keeps 0, and no event is posted.
        int delayMs = 0;
        if (idx == -1) {
            delayMs = 2000;
        } else if (idx == 1) {
            delayMs = 8000;
        } else if (idx == 2) {
            delayMs = 15000;
        } else if (idx == 3) {
            delayMs = 6000;
        }
        if (delayMs != 0) {
            // Any runnable still pending from an earlier call is removed first, so replaying does
            // not send two events. The tag then holds the new runnable.
            Object previous = view.getTag();
            if (previous instanceof Runnable) {
                view.removeCallbacks((Runnable) previous);
            }
            view.postDelayed(sendEvent, delayMs);
            view.setTag(sendEvent);
        }
    }

    /**
     * Binds a touch forwarding mechanism from a VideoView to a target View.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void bindTouchForward(final View target, VideoView videoView) {
        if (target == null || videoView == null) {
            return;
        }

        try {
            videoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false leaves the event unconsumed, so the VideoView still handles
                    // the touch after the target has seen it.
                    target.onTouchEvent(event);
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The guest uid and unknown uids both return -1, so callers cannot tell them apart. Index 0 is
     * the first camera added through addTourItem.
     */
    public static int indexByUid(String ipcamId){
        // Special case: the guest camera uid maps to -1
        if (ProductTourManager.guestIpcamUid.equals(ipcamId)) {
            return -1;
        }

        // Search in cameras list for matching uid
        int idx = 0;
        for (; idx < cameras.size(); idx++) {
            if (cameras.get(idx).getIpcamId().equals(ipcamId)) {
                break;
            }
        }

        // Return -1 when not found
        if (idx >= cameras.size()) {
            return -1;
        }

        return idx;
    }

    public interface IpcamNextStepListener {

        void onIpcamNextStep();
    }

    public static void stopVideo(VideoView videoView) {
        if (videoView == null) {
            return;
        }

        // Only a playing view is stopped. A paused view keeps its clip.
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }
    }

    /**
     * Plays the tour video of the camera, resuming the prepared player when there is one;
     * the listener is told when the video completes.
     */
    public static void startOrResumeTourVideo(
            final String ipcamId,
            final VideoView vvTour,
            final IpcamNextStepListener nextStepListener
    ) {
        // Returns without touching the view unless the camera is a demo camera and the tour is on.
        if (!ProductTourManager.isCameraAvailable(ipcamId)) {
            return;
        }

        final int idx = ProductTourManager.indexByUid(ipcamId);
        Uri uri;

        // With no captured player, the step clip is loaded with fresh listeners. With one, that
        // player is resumed as it is, whichever clip it holds.
        if (mMediaPlayer == null) {
            uri = ProductTourManager.resolveStepUri(vvTour.getContext(), idx);

            vvTour.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Captured so that later calls resume this player instead of reloading.
                    // pauseTour and showTour also act on it.
                    mMediaPlayer = mp;
                }
            });

            vvTour.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.d("ProductTourManager",
                            "[" + idx + "] onCompletion.");
                    // Cleared before the listener runs, so a call made from the listener loads a
                    // fresh clip.
                    mMediaPlayer = null;
                    if (nextStepListener != null) {
                        nextStepListener.onIpcamNextStep();
                    }
                }
            });

            vvTour.setVideoURI(uri);

            vvTour.start();
            vvTour.setVisibility(View.VISIBLE);
        }
        else {
            try {
                mMediaPlayer.start();
            } catch (IllegalStateException e) {
                mMediaPlayer = null;
                // The recursive call finds mMediaPlayer null and takes the loading branch, so it
                // recurses at most once.
                ProductTourManager.startOrResumeTourVideo(ipcamId, vvTour, nextStepListener);
            }
        }
    }

    /**
     * Loads the tour video of the camera into the view and pauses it at the camera's start position.
     * @param ipcamId The identifier of the IP camera whose tour video should be shown.
     * @param vvTour The VideoView instance where the tour video will be shown.
     */
    public static void showTour(String ipcamId, VideoView vvTour){
        if (!ProductTourManager.isCameraAvailable(ipcamId)) {
            return;
        }

        int skip = ProductTourManager.indexByUid(ipcamId);
        int seekPosMs;

        // Start positions by index: 0, 1 and 2 give 100 ms, 3 gives 30000 ms, and -1 gives 0 ms.
        if (skip == 0 || skip == 1 || skip == 2) {
            seekPosMs = 100;
        }
        else if (skip == 3) {
            seekPosMs = 30 * 1000;
        }
        else {
            seekPosMs = 0;
        }

        if (mMediaPlayer == null) {
            Uri uri = ProductTourManager.resolveStepUri(vvTour.getContext(), skip);

            vvTour.setVideoURI(uri);
            vvTour.seekTo(seekPosMs);

            // When the view cannot pause, playback is stopped instead, which drops the loaded
            // clip.
            if (vvTour.canPause()) {
                vvTour.pause();
            }
            else {
                vvTour.stopPlayback();
            }

            vvTour.setVisibility(View.VISIBLE);
        }
        else {
            // A player in the wrong state throws IllegalStateException. It is ignored, and the
            // player stays as it was.
            try {
                mMediaPlayer.seekTo(seekPosMs);
                mMediaPlayer.pause();
            } catch (IllegalStateException ignored) {
            }
        }
    }

    /**
     * Indexes 1, 2 and 3 use the same resource ids as resolveGateUri. Index 0 and -1 get a
     * separate clip that the gate mapping does not use.
     */
    private static Uri resolveStepUri(Context ctx, int idx) {
        Uri uri;

        if (idx == 1) {
            uri = Uri.parse("android.resource://" + ctx.getPackageName()
                    + "/2131755076");
        }
        else if (idx == 2) {
            uri = Uri.parse("android.resource://" + ctx.getPackageName()
                    + "/2131755075");
        }
        else if (idx == 3) {
            uri = Uri.parse("android.resource://" + ctx.getPackageName()
                    + "/2131755077");
        }
        else {
            uri = Uri.parse("android.resource://" + ctx.getPackageName()
                    + "/2131755071");
        }

        return uri;
    }

    // Callers' names for the members above. Every guard*, is*Blocked and is*Showing check is the
    // one tour guard rule: while the tour is on, show the notice and report the action blocked.
    public static boolean guard(Activity host) {
        if (tourEnabled) {
            showTouristAlert(host);
            return true;
        }
        return false;
    }

    public static boolean guardStreamOption(Activity host) { return guard(host); }
    public static boolean guardShare(Activity host) { return guard(host); }
    public static boolean guardUserAdd(Activity host) { return guard(host); }
    public static boolean guardSnapshotView(Activity host) { return guard(host); }
    public static boolean guardSettings(Activity host) { return guard(host); }
    public static boolean guardRename(Activity host) { return guard(host); }
    public static boolean guardAccountEdit(Activity host) { return guard(host); }
    public static boolean guardPtzControl(Activity host) { return guard(host); }
    public static boolean guardPlayback(Activity host) { return guard(host); }
    public static boolean guardLogView(Activity host) { return guard(host); }
    public static boolean guardGeneric(Activity host) { return guard(host); }
    public static boolean guardCloudSync(Activity host) { return guard(host); }
    public static boolean guardBackup(Activity host) { return guard(host); }
    public static boolean guardAlarmConfig(Activity host) { return guard(host); }
    public static boolean isTourShowing(Activity host) { return guard(host); }
    public static boolean isAddClickBlocked(Activity host) { return guard(host); }
    public static boolean isAccountClickBlocked(Activity host) { return guard(host); }
    public static boolean isContactClickBlocked(Activity host) { return guard(host); }
    public static boolean isEditBlocked(Activity host) { return guard(host); }
    public static boolean isSignOutBlocked(Activity host) { return guard(host); }
    public static boolean isRestricted(Activity host) { return guard(host); }
    public static boolean shouldIgnore(Activity host) { return guard(host); }

    public static void setTourEnabled(boolean v) {
        setTouristEnabled(v);
    }

    public static boolean isTourRunning() {
        return isTourActive();
    }

    public static boolean isCameraTourReady(String ipcamId) {
        return isCameraAvailable(ipcamId);
    }

    public static boolean isDemoCamera(String ipcamId) {
        return isCameraAvailable(ipcamId);
    }

    public static boolean updateToggleState(Context context, String opuUid, ToggleButton toggle) {
        return handleSwitchPress(context, opuUid, toggle);
    }

    public static void controlTourPlayback(String ipcamId, VideoView view, boolean play) {
        playTourEvent(ipcamId, view, play);
    }

    public static void playTourVideo(String ipcamUid, VideoView view) {
        attachTourVideo(ipcamUid, view);
    }

    public static void playDemoVideo(String ipcamUid, VideoView view) {
        attachTourVideo(ipcamUid, view);
    }

    public static void stopVideoIfPlaying(VideoView view) {
        stopVideo(view);
    }

    public static void stopDemoVideo(VideoView view) {
        stopVideo(view);
    }

    public static void clearTourData() {
        clear();
    }

    /**
     * Each register* method goes through addTourItem, which files the item by its runtime type
     * rather than by this parameter type.
     */
    public static void registerDemoOpu(Device item) { addTourItem(item); }
    public static void registerDemoIpcam(IpcamInfo item) { addTourItem(item); }
    public static void registerDemoSensor(SensorInfo item) { addTourItem(item); }
    public static void registerDemoEvent(OpuDevice item) { addTourItem(item); }
    public static void addDemoEvent(OpuDevice item) { addTourItem(item); }
}
