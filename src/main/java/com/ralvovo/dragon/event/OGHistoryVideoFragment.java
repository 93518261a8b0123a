package com.ralvovo.dragon.event;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.OGApplication;
import com.ralvovo.dragon.StorageTabActivity;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionItem;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.media.VideoTextureView;
import com.ralvovo.dragon.media.MediaBufferCache;
import com.ralvovo.dragon.ui.QuickActionItem;
import com.ralvovo.dragon.ui.QuickActionPopup;
import com.ralvovo.model.MediaFile;
import com.ralvovo.model.ChannelInfo;
import com.ralvovo.model.Device;
import com.ralvovo.model.ProductTourManager;
import com.ralvovo.natives.avcodec.AVCodecWrapper;
import com.ralvovo.utils.FpsCounter;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.utils.DeviceAccessPolicy;
import com.ralvovo.utils.DeviceResourceMaps;
import com.ralvovo.utils.UrlUtils;
import com.ralvovo.utils.HexUtils;
import com.ralvovo.utils.MediaUtils;
import com.ralvovo.wwalarmdragon.R;

import app.filemedia.AckReceiver;
import app.control.ApiClient;
import app.control.EventManager;
import app.control.MessageSender;
import app.control.ResultListener;
import app.control.AppSession;
import app.control.DeviceManager;
import app.filemedia.HbrConnectionManager;
import app.proto.packet.Packet;
import app.proto.packet.PacketHeader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

@Deprecated
public class OGHistoryVideoFragment extends Fragment implements Observer {
    /**
     * Key under which storageListener is added to MessageSender in loadIntentData and removed in
     * onPause; both calls must use this same key.
     */
    private static String storageHandlerKey = "AVERRSTORAGEHANDLER";

    private ActionBar actionBar;
    private VideoTextureView historyView;
    private ProgressBar storageLoadBar;
    private ImageView playView;
    private ProgressBar seekBar;
    private TextView startTimeView;
    private TextView endTimeView;
    private LinearLayout seekbarGroup;

    private TextView eventIdView;
    private TextView opuView;
    private TextView triggerDeviceView;
    private TextView triggerTypeView;
    private TextView triggerTimeView;
    private TextView poorNetworkView;

    /**
     * Event fields below are filled from intent extras in loadIntentData and are reread on every
     * resume.
     */
    private String eventId;
    private String opuId;
    private String opuName;

    private String ipcamId;
    private String ipcamName;
    /**
     * Read from the "hasSnapshot" extra; it decides whether a snapshot is fetched or drawn and
     * whether the share action item is visible.
     */
    private boolean hasSnapshot;
    /**
     * Null or "200" means the recording can be played and clipped; any other value is passed to
     * showErrorForCode as an error code, and requestPlayback and shareVideoClip stop early.
     */
    private String recordingStatus;

    private String trigDevice;
    private String trigType;
    private String triggerTypeText;
    private String trigTime;

    private View seekbarGroupView;
    private TextView debugTextView;

    private TextView savingTextView;
    private ProgressBar savingProgressBar;

    /**
     * Session id of the latest buffering header, used as the key for MediaBufferCache lookups and
     * the debug helpers in MediaUtils.
     */
    private String ssrcId;
    /**
     * Starts at 640x480 and is replaced by updateBitmapSize with the size of each decoded frame;
     * initCodecWriter and the writer calls use whatever size is current.
     */
    private int videoWidth = 640;
    private int videoHeight = 480;
    /**
     * Created by initCodecWriter and released by stopWriter; these methods and the render paths
     * touch it inside codecLock.
     */
    private AVCodecWrapper codecWrapper;

    /**
     * Sequence number of the last buffering header; the watchdog compares it with
     * DeviceResourceMaps.sharedValue to tell a finished stream from a stalled one.
     */
    private int bufferFrameCount = 0;
    private int decodeFrameCount = 0;
    /**
     * Timestamp of the last decoded header; rounded, it becomes the seek bar's progress and the
     * start-time label.
     */
    private float playbackTime = 0.0f;
    /**
     * Timestamp of the last buffered header, shown as the seek bar's secondary progress.
     */
    private float bufferedTime = 0.0f;
    /**
     * Recomputed in update as sessionCount / sharedValue and subtracted from sessionCount to give
     * the seek bar maximum and the end point; for example sessionCount 300 and sharedValue 100
     * give an offset of 3 and an end of 297.
     */
    private int timeOffset = 0;
    /**
     * Set when a playback request is sent; the watchdog times out if no frame has arrived 24
     * seconds after it.
     */
    private long requestStartTime = 0;
    /**
     * Zero means no buffering frame has arrived since the last request or reset; every buffering
     * header sets it to the current time.
     */
    private long lastFrameTime = 0;
    /**
     * Watchdog created by requestPlayback; cancelled by resetPlayback or when the buffered
     * timestamp reaches the end.
     */
    private Timer playbackTimer = null;
    /**
     * Set once a snapshot bitmap is decoded; it adds the snapshot item to the share menu and stops
     * SERVICE_POLICY messages from asking for the snapshot again.
     */
    private boolean snapshotShown = false;
    /**
     * Guards codecWrapper and writerActive, since frames are written from the update callback
     * while other paths close or recreate the writer.
     */
    private Object codecLock = new Object();
    /**
     * True after initCodecWriter builds a writer, false after stopWriter or any failure; frames
     * are written only while it is true.
     */
    private boolean writerActive = false;
    /**
     * URI passed as EXTRA_STREAM by shareMedia; set by the scan callback or copied from
     * scannedVideoUri.
     */
    private Uri scannedUri;
    /**
     * URI of the scanned MP4, kept so a later share request reuses it without renaming or scanning
     * again.
     */
    private Uri scannedVideoUri = null;
    /**
     * Filename taken from the writer when it is closed; non-null means a finished clip file exists
     * and requestPlayback skips starting a new writer.
     */
    private String tempFilePath;
    /**
     * Final path of the clip after it is moved into the app directory, shown in a toast when the
     * video is shared.
     */
    private String savedFilePath;
    /**
     * Set to 1 after an I-frame render and 3 after a B-frame render, and passed to initWriter when
     * the next writer is created.
     */
    private int frameType = 3;
    /**
     * Set by the first video share request; while true and not disposing, stopWriter shows the
     * share dialog once the writer closes.
     */
    private boolean clipRequested = false;
    private AlertDialog alertDialog;
    /**
     * Chooses the text for code 307: true for recording-status errors, false for a failed
     * START_FILE_MEDIA_ACK.
     */
    private boolean isDiskFull = true;

    /**
     * Cached in onStart; when false, storageListener ignores media link changes.
     */
    private boolean debugEnabled = false;

    /**
     * Message 1 refreshes the debug text and reschedules itself every second while lastFrameTime
     * is non-zero and FpsCounter debugging is on; the first buffering header posts it, and the
     * loop ends once a reset sets lastFrameTime back to 0.
     */
    private final Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // update
                if (lastFrameTime != 0) {
                    if (FpsCounter.isDebugEnabled()) {
                        MediaUtils.setTextFromState(false, debugTextView, ssrcId);
                        progressHandler.sendEmptyMessageDelayed(1, 1000);
                    }
                }
            }
        }
    };

    /**
     * Tapping the play image starts a playback request.
     */
    class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            requestPlayback();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up later in loadIntentData, not here.
        return inflater.inflate(R.layout.history_video, container, false);
    }

    @Override
    public void onPause() {
        // Unregisters before resetting so no frame or ack callback reaches the writer or the views
        // while they are being torn down.
        super.onPause();

        final MessageSender mgr = MessageSender.getInstance();

        HbrConnectionManager connMgr = mgr.getFileMediaManager();
        connMgr.deleteObserver(this);
        mgr.removeListener(storageHandlerKey);

        // dispose=true keeps stopWriter from showing the share dialog while the fragment is
        // leaving.
        resetPlayback(true);

        // Removes the partly or fully recorded temp clip; a clip already moved by shareVideoClip
        // is not touched.
        deleteTempFile();

        EventManager.getInstance().deleteObserver(this);
        DeviceManager.getInstance().deleteObserver(this);

        // Cleared so the next resume decides again whether the snapshot must be fetched.
        snapshotShown = false;
    }

    /**
     * Passed to historyView.setBitmap; it becomes true with the first header of a playback and
     * false again on reset.
     */
    private boolean bufferingStarted = false;

    @Override
    public void onResume() {
        super.onResume();
        // Everything is reloaded from the intent on each resume; onStart has already created
        // actionBar, which loadIntentData uses.
        loadIntentData(getActivity().getIntent());
    }

    @Override
    public void onStart() {
        super.onStart();

        debugEnabled = FpsCounter.isDebugEnabled();

        // The action bar and its listener are set up once; later onStart calls keep the existing
        // listener.
        if (actionBar == null) {
            actionBar = (ActionBar) getView().findViewById(R.id.action_bar);
            actionBar.addItemOfType(ActionItem.ActionType.Share, R.id.action_bar_share);
            actionBar.setOnActionBarListener(new ActionBar.OnActionBarListener() {
                @Override
                public void onActionBarItemClick(int position) {
                    // Position -1 comes from the home button and closes the activity.
                    if (position == -1) {
                        getActivity().finish();
                        return;
                    }

                    // The item's position value is compared with the resource id it was registered
                    // under in addItemOfType.
                    int actionId = actionBar.getItem(position).getPosition();

                    if (actionId == R.id.action_bar_share) {
                        showActionMenu();
                    }
                }
            });
        }
    }

    /**
     * Only media link changes are used, and only with debugging on; the other callbacks are left
     * empty.
     */
    private ResultListener storageListener = new ResultListener() {
        @Override
        public void onConnectionError(int code) {
        }

        @Override
        public void onMediaError(String key, String value) {
        }

        @Override
        public void onNamedPair(String key, String value) {
        }

        @Override
        public void onMediaLinkChanged(String key, final int value) {
            if (!debugEnabled) return;
            // The status text is posted to the UI thread because views may only be changed there.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    debugTextView.setVisibility(View.VISIBLE);
                    debugTextView.setText(AckReceiver.describeStatus(value));
                }
            });
        }

        @Override
        public void onKeepAliveRoundTrip(long value) {
        }

        @Override
        public void onLoggedIn() {
        }
    };

    /**
     * Kept between calls of showErrorForCode, so a code it does not list reuses the last message.
     */
    private String errorMessage = "";

    /**
     * Called by the observed managers; Packet objects carry control messages and anything else is
     * treated as a PacketHeader video frame.
     */
    @Override
    public void update(Observable observable, Object data) {
        try {
            if (data instanceof Packet) {
                Packet oopsData = (Packet) data;
                String groupName = oopsData.getGroupName();
                // If this OPU's policy arrives while a snapshot is expected but not yet shown, the
                // snapshot is requested again.
                if (groupName.equals("SERVICE_POLICY")) {
                    final String opuUid = oopsData.lookupValue("AGENT_UID");
                    if (opuId != null && opuId.equals(opuUid) && hasSnapshot && !snapshotShown) {
                        Log.i("History", "---- no snapshot for eventId:" + eventId + " ipcamId:" + ipcamId);
                        ApiClient.getInstance().requestSnapshot(eventId, ipcamId, 1, 1);
                    }

                } else if (groupName.equals("VIEW_SNAPSHOT_ACK")) {
                    updateSnapshot();
                } else if (groupName.equals("DEL_EVENT_ACK")) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            showDeletedEventDialog();
                        }
                    });
                } else {
                    // Any other group first refreshes timeOffset, skipping it when sharedValue is
                    // 0 to avoid dividing by zero, and then updates the seek bar in
                    // handleAckStatus.
                    if (DeviceResourceMaps.sharedValue != 0) {
                        timeOffset = EventManager.getInstance().sessionCount / DeviceResourceMaps.sharedValue;
                    }
                    handleAckStatus(oopsData);
                }
            } else {
                // A non-Packet, non-PacketHeader object throws here and is caught and printed
                // below.
                PacketHeader header = (PacketHeader) data;
                String state = header.getState();
                if (bufferingStarted == false) {
                    bufferingStarted = true;
                }
                // A buffering header only records buffered progress, then its state is changed to
                // "decoding", the state the next branch renders.
                if (state.equalsIgnoreCase("buffering")) {
                    Log.i("History", "update(b) " + header.getSeq());
                    // The first buffering frame of a playback starts the once-per-second debug
                    // refresh loop.
                    if (lastFrameTime == 0) {
                        progressHandler.sendEmptyMessageDelayed(1, 1000);
                    }
                    header.setState("decoding");
                    bufferedTime = header.getTimeStamp();
                    lastFrameTime = System.currentTimeMillis();
                    // Cache key for the render paths; for instance a session id of 42 becomes
                    // "42".
                    ssrcId = String.valueOf(header.getSessionId());
                    bufferFrameCount = header.getSeq();

                    updateProgressUi(1);
                    // Stops the watchdog when the buffered timestamp reaches the end, so a
                    // finished download is not reported as a stall.
                    checkPlaybackEnd(header.getTimeStamp());
                } else if (state.equalsIgnoreCase("decoding")) {
                    Log.i("History", "update(d) " + header.getSeq());
                    header.getPayload();
                    int packetType = header.getPacketType();
                    String ssrc = String.valueOf(header.getSessionId());

                    // Frames whose session id matches neither the OPU nor the camera are logged
                    // and dropped.
                    if (!ssrc.equals(opuId) && !ssrc.equals(ipcamId)) {
                        System.out.println("@@@@@@@@@@@ weird === ssrc=" + ssrc + " supposed to be=" + opuId);
                        return;
                    }

                    playbackTime = header.getTimeStamp();
                    decodeFrameCount = header.getSeq();

                    setViewVisibility(poorNetworkView, View.GONE);
                    // Type 100 is drawn from cached pixels by renderIFrame and type 26 is decoded
                    // from the payload by renderBFrame; other types only update playbackTime and
                    // decodeFrameCount.
                    switch (packetType) {
                        case 100 :
                            updateProgressUi(0);
                            renderIFrame(header);
                            break;
                        case 26 :
                            updateProgressUi(0);
                            renderBFrame(header);
                            break;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in handling one message, such as a missing group name, is printed and
            // the message is dropped.
            e.printStackTrace();
        }
    }

    /**
     * Shows or hides the "generating clip" label and spinner; true while the user waits for a clip
     * to finish.
     */
    private void showSavingState(boolean saving) {
        if (saving) {
            savingTextView.setText(R.string.generating_video_clip);
            savingProgressBar.setVisibility(View.VISIBLE);
        } else {
            savingTextView.setText("");
            savingProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Stops the connection, writer and watchdog and puts the player back at 0:00; dispose=true
     * suppresses the share dialog from stopWriter.
     */
    private void resetPlayback(boolean dispose) {
        try {
            // Cleared first so a bitmap drawn during or after the reset, such as the snapshot
            // below, gets false.
            bufferingStarted = false;
            // Only a recording with no status or status "200" can have started a connection,
            // writer or timer, so nothing is reset otherwise.
            if (recordingStatus == null || recordingStatus.equals("200")) {
                HbrConnectionManager connMgr = MessageSender.getInstance().getFileMediaManager();
                // The connection is reset and then released before the writer closes, so no more
                // frames are written into the file being finalized.
                connMgr.reset();
                connMgr.release();
                lastFrameTime = 0;

                stopWriter(dispose); // always need to close and shutdown the writer

                startTimeView.setText(formatTime(0));
                seekBar.setProgress(0);
                seekBar.setSecondaryProgress(0);
                playView.setVisibility(View.VISIBLE);
                poorNetworkView.setVisibility(View.GONE);

                if (playbackTimer != null) {
                    playbackTimer.cancel();
                    playbackTimer = null;
                }

                // Puts the event snapshot back in place of the last video frame.
                if (hasSnapshot) {
                    updateSnapshot();
                }
            }
        } catch (Exception e) {
            // ignore failure
        }
    }

    /**
     * Called from the watchdog thread; buffering=true means no frame ever arrived and shows "try
     * again", false means frames stopped and shows "no response".
     */
    private void notifyPlaybackTimeout(final boolean buffering) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // The reset runs on the UI thread because it changes views.
                    resetPlayback(false);

                    String warnText = "";
                    if (buffering) {
                        warnText = getString(R.string.timeout_try_again);
                    } else {
                        warnText = getString(R.string.no_response);
                    }
                    DragonUiHelper.showShortToast(getActivity(), warnText, true);
                }
            });
        } catch (Exception e) {
            // ignore failure
        }
    }

    /**
     * Takes the writer's filename before closing it so shareVideoClip can find the finished clip,
     * then closes and destroys the codec and drops the reference.
     */
    private void stopWriter(boolean dispose) {
        synchronized (codecLock) {
            try {
                // With no writer this call throws, and the catch leaves tempFilePath unchanged and
                // writerActive false.
                tempFilePath = codecWrapper.getFilename();
                Log.i("History", "&&&&&&& filename=" + tempFilePath);
                writerActive = false;

                if (codecWrapper != null) {
                    codecWrapper.closeWriter();
                    codecWrapper.destroyCodec();
                    codecWrapper = null;
                }

                // Offers sharing only when the user asked for a clip and the fragment is not being
                // disposed; the dialog's positive button calls shareVideoClip again, which now
                // finds tempFilePath.
                if (clipRequested && !dispose) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            showSavingState(false);
                            showShareDialog();
                        }
                    });
                }
            } catch (Exception e) {
                writerActive = false;
                codecWrapper = null;
            }
        }
    }

    /**
     * Splits a millisecond count into minutes and zero-padded seconds, e.g. 75500 gives 75 seconds
     * and "1:15", and 5000 gives "0:05".
     */
    private String formatTime(int timeMillis) {
        String retTime = "";
        int totalSeconds = timeMillis / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        retTime = String.valueOf(minutes) + ":";
        if (seconds < 10) {
            retTime += "0" + seconds;
        } else {
            retTime += "" + seconds;
        }
        return retTime;
    }

    /**
     * Updates the playback progress on the UI thread.
     *
     * @param state
     * 0 - played position
     * 1 - buffered position
     */
    private void updateProgressUi(final int state) {
        // Posted to the UI thread because update calls this from the observer callback.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (state == 0) {
                    startTimeView.setText(formatTime(Math.round(playbackTime)));
                    seekBar.setProgress(Math.round(playbackTime));

                    // Exact equality with the end point; for example sessionCount 300 and
                    // timeOffset 3 reset the player when the rounded playbackTime reaches 297, and
                    // resetPlayback(false) may then show the share dialog.
                    if (Math.round(playbackTime) == EventManager.getInstance().sessionCount - timeOffset) {
                        // finished, reset UI
                        resetPlayback(false);
                    }
                } else if (state == 1) {
                    seekBar.setSecondaryProgress(Math.round(bufferedTime));
                }
            }
        });
    }

    /**
     * The snapshot item (id 0) is offered only once a snapshot is shown; the video item (id 1) is
     * offered each time; the popup is anchored to the first action bar item.
     */
    private void showActionMenu() {
        final QuickActionPopup qpopup = new QuickActionPopup(getActivity(), 1);

        if (snapshotShown) {
            QuickActionItem mi = new QuickActionItem(0, getString(R.string.snapshot));
            mi.setSummary("snapshot");
            qpopup.addItem(mi);
        }

        QuickActionItem mi = new QuickActionItem(1, getString(R.string.video));
        mi.setSummary("video");
        qpopup.addItem(mi);

        View anchor = actionBar.getItem(0).getView();
        qpopup.showAt(anchor);

        qpopup.setItemClickListener(new QuickActionPopup.ItemClickListener() {
            @Override
            public void onItemClick(QuickActionPopup menu, int position, int resId) {
                // resId is the id given to QuickActionItem, not a string resource.
                switch (resId) {
                    case 0: // save snapshot to local directory and share it
                        saveSnapshot();
                        break;
                    case 1: // share video clip
                        shareVideoClip();
                        break;
                }
            }
        });
    }

    /**
     * Re-encodes the cached event JPEG at quality 100 into the app directory, named by the current
     * time as yyyyMMddHHmmss, then scans it; sharing follows from the scan callback.
     */
    private void saveSnapshot() {
        try {
            byte[] data = EventManager.getInstance().getJpeg(eventId, ipcamId);
            if (data != null) {
                try {
                    Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                    String timestamp = HexUtils.formatNow("yyyyMMddHHmmss");
                    String rootPath = "";
                    String filepath = "";
                    // Without mounted external storage the user gets a toast and nothing is
                    // written.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                        filepath = rootPath + UrlUtils.getAppDirName() + "/" + timestamp + ".jpg";
                        File myFile = new File(filepath);
                        myFile.createNewFile();
                        FileOutputStream fOut = new FileOutputStream(myFile);
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                        fOut.flush();
                        fOut.close();

                        MediaFile jpeg = new MediaFile(myFile.getAbsolutePath(), "image/jpeg");
                        // The scan callback shares the image once the system returns a content
                        // URI.
                        scanMediaFile(jpeg);
                    } else {
                        String nomount = getString(R.string.no_external_storage_on_phone);
                        DragonUiHelper.showShortToast(getActivity(), nomount, false);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // not able to save snapshot, error ignored
        }
    }

    /**
     * Drives the clip flow in steps: the first request marks clipRequested and starts or waits for
     * the writer; when the writer closes, stopWriter's dialog calls back here with tempFilePath
     * set, the file is moved and scanned, and the scan callback shares it.
     */
    private void shareVideoClip() {
        Device opu = DeviceManager.getInstance().findOpuByUid(opuId);
        // Same plan check as requestPlayback; without it the subscribe notice is shown and nothing
        // else happens.
        if (!DeviceAccessPolicy.INSTANCE.isOpuPushEnabled(opu)) {
            DragonUiHelper.showSubscribeNotice(getActivity(), R.string.in_plan_to_view_event, opuId);
            return;
        }
        if (recordingStatus != null && !recordingStatus.equals("200")) {
            // cannot generate clip because this event is not ready
            showErrorForCode(recordingStatus, true);
            return;
        }

        // On a repeated request the already scanned clip is shared again; if no clip file exists
        // yet, the user waits for the running writer or a new playback is started.
        if (clipRequested) {
            // already have clip, just share
            if (scannedVideoUri != null) {
                scannedUri = scannedVideoUri;
                shareMedia("video/mp4");
                return;
            }

            if (tempFilePath == null) {
                // wait for writer
                if (writerActive) {
                    showSavingState(true);
                } else {
                    requestPlayback();
                }
                return;
            }

        } else {
            // The first request only sets the flag here; the code below moves an existing clip or
            // starts recording one.
            clipRequested = true;
        }

        if (tempFilePath != null) {
            File f = new File(tempFilePath);
            String rootPath = "";
            String filepath = "";
            // A temp path whose file no longer exists ends the request without any message.
            if (f.exists()) {
                rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                    String dirPath = rootPath + UrlUtils.getAppDirName();
                    File path = new File(dirPath);
                    if (!path.exists()) {
                        // If the app directory cannot be created the clip stays at its temp path
                        // and no share happens.
                        if (!path.mkdirs()) {
                            return;
                        }
                    }

                    // The clip gets a "rec" prefix, a MMddyyyyHHmmss timestamp and the .mp4
                    // extension, so each share request makes a new file name.
                    filepath = dirPath + "/rec" + new SimpleDateFormat("MMddyyyyHHmmss").format(new Date()) + ".mp4";
                    File newFile = new File(filepath);
                    // If the rename fails, savedFilePath stays unchanged and nothing is scanned or
                    // shared.
                    if (f.renameTo(newFile)) {
                        savedFilePath = filepath;
                        MediaFile video = new MediaFile(savedFilePath, "video/mp4");
                        scanMediaFile(video);
                    }
                } else {
                    String nomount = getString(R.string.no_external_storage_on_phone);
                    DragonUiHelper.showShortToast(getActivity(), nomount, false);
                }
            }
        } else {
            // With no clip yet, the user waits for a running writer, or a playback is started so
            // its frames are recorded.
            if (writerActive) {
                // wait for writer
                showSavingState(true);
            } else {
                // need to request video clip
                requestPlayback();
                showSavingState(true);
            }
        }
    }

    /**
     * Asks the media scanner to index the file; the callback runs later, and only a non-null URI
     * leads to sharing, chosen by the file's type.
     */
    private void scanMediaFile(MediaFile mediaFile) {
        final MediaFile media = mediaFile;
        String[] path = new String[]{mediaFile.getPath()};
        MediaScannerConnection.scanFile(getActivity(), path, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public synchronized void onScanCompleted(String path, Uri uri) {
                        Log.d("History", "Scan completed, path " + path + " uri " + uri);
                        if (uri != null) {
                            scannedUri = uri;
                            if (media.isJpeg()) {
                                shareSnapshot();
                            } else if (media.isMp4()) {
                                shareSavedVideo();
                                // Kept so later video share requests reuse this URI directly.
                                scannedVideoUri = uri;
                            }
                        }
                    }
                });
    }

    /**
     * While the product tour is active the user confirms leaving the app before the share chooser
     * opens.
     */
    private void shareSnapshot() {
        if (ProductTourManager.isTourActive()) {
            showConfirmDialog(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    shareMedia("image/jpeg");
                }
            });
        } else {
            shareMedia("image/jpeg");
        }
    }

    /**
     * Shows the saved path in a toast, then opens the chooser for the MP4.
     */
    private void shareSavedVideo() {
        DragonUiHelper.showCustomToast(getActivity(), savedFilePath, true);
        shareMedia("video/mp4");
    }

    /**
     * Builds a SEND intent around scannedUri, with a subject made from the trigger text and OPU
     * name and an HTML body whose last line depends on the MIME type.
     */
    private void shareMedia(String mimeType) {
        try {
            Intent shareIntent = new Intent("android.intent.action.SEND");

            String subject = String.format(getString(R.string.sensor_value_name), triggerTypeText, opuName);
            shareIntent.setType(mimeType);
            shareIntent.putExtra(Intent.EXTRA_STREAM, scannedUri);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

            StringBuilder sb = new StringBuilder();
            String sti = String.format(getString(R.string.sensor_value_name), triggerTypeText, opuName);
            // The <p> markers become paragraph breaks when the body goes through Html.fromHtml
            // below.
            sb.append(sti+"<p>");
            String stc = String.format(getString(R.string.email_event_content), eventId, trigTime, trigDevice);
            sb.append(stc+"<p>");
            if (mimeType.equals("image/jpeg")) {
                String tip = String.format(getString(R.string.snapshot_is_shared_by), getString(R.string.app_title));
                sb.append(tip);
            } else {
                String tip = String.format(getString(R.string.video_clip_is_shared_by), getString(R.string.app_title));
                sb.append(tip);
            }

            shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(sb.toString()));

            String str = getString(R.string.share);
            startActivity(Intent.createChooser(shareIntent, str));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Replaces any existing codec with one sized to the current video size and opens a writer on a
     * fixed temp file in the app directory.
     */
    private void initCodecWriter() {
        synchronized (codecLock) {
            try {
                if (codecWrapper != null) {
                    codecWrapper.destroyCodec();
                    codecWrapper = null;
                }
                int maxBitRate = 12800;
                // The current videoWidth and videoHeight are used, so a size change from
                // updateBitmapSize takes effect only with the next writer.
                codecWrapper = new AVCodecWrapper(videoWidth, videoHeight);

                if (!codecWrapper.hasWriter() && !codecWrapper.hasWriterFailedBefore()) {
                    String rootPath = "";
                    String filepath = "";
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                        String dirPath = rootPath + UrlUtils.getAppDirName();
                        File path = new File(dirPath);
                        if (!path.exists()) {
                            // If the app directory cannot be created, this returns before
                            // writerActive is set, so no frames are recorded.
                            if (!path.mkdirs()) {
                                return;
                            }
                        }

                        // One fixed temp name is reused, and any leftover file is deleted first so
                        // each recording starts empty.
                        filepath = dirPath + "/opgtmpstorage.mp4";
                        File myFile = new File(filepath);
                        if (myFile.exists()) {
                            myFile.delete();
                        }

                        codecWrapper.initWriter(
                                true, videoWidth, videoHeight, 5, maxBitRate, filepath, frameType, 0);
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                String nomount = getString(R.string.no_external_storage_on_phone);
                                DragonUiHelper.showShortToast(getActivity(), nomount, false);
                            }
                        });
                    }
                }
                // Reached after the codec is built whether or not a writer was opened; the render
                // paths also check hasWriter before writing.
                writerActive = true;
            } catch (Exception e) {
                writerActive = false;
                codecWrapper = null;
            }
        }
    }

    /**
     * Deletes the temp clip if it still exists and clears the path, so the next playback records a
     * fresh one.
     */
    private void deleteTempFile() {
        try {
            if (tempFilePath != null) {
                File f = new File(tempFilePath);
                if (f.exists()) {
                    f.delete();
                }
                tempFilePath = null;
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Decodes the cached JPEG on the calling thread and posts only the view update to the UI
     * thread; without cached data nothing changes.
     */
    private void updateSnapshot() {
        try {
            byte[] data = EventManager.getInstance().getJpeg(eventId, ipcamId);

            if (data != null) {
                final Bitmap bippy = BitmapFactory.decodeByteArray(data, 0, data.length);
                Log.e("History", "updateSnapshot - a data.len=" + data.length);
                if (bippy != null) {
                    // Set before the post so the share menu and the SERVICE_POLICY check see the
                    // snapshot as shown at once.
                    snapshotShown = true;
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            historyView.setBitmap(bippy, bufferingStarted);
                            storageLoadBar.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Checks the plan and recording status, resets the frame counters, opens the file-media
     * connection, starts the watchdog and, if no finished clip exists, a new writer.
     */
    private void requestPlayback() {
        try {
            Device opu = DeviceManager.getInstance().findOpuByUid(opuId);
            if (!DeviceAccessPolicy.INSTANCE.isOpuPushEnabled(opu)) {
                DragonUiHelper.showSubscribeNotice(getActivity(), R.string.in_plan_to_view_event, opuId);
                return;
            }
            // A recording status other than "200" is shown as an error with the storage-full
            // wording for code 307, and any saving indicator is hidden.
            if (recordingStatus != null && !recordingStatus.equals("200")) {
                // cannot do playback because this event is not ready
                isDiskFull = true;
                showErrorForCode(recordingStatus, isDiskFull);
                showSavingState(false);
                return;
            }

            storageLoadBar.setVisibility(View.VISIBLE);
            HbrConnectionManager connMgr = MessageSender.getInstance().getFileMediaManager();
            bufferFrameCount = 0;
            decodeFrameCount = 0;
            // Cleared so the watchdog measures the wait from this request rather than from the
            // previous playback.
            lastFrameTime = 0;
            connMgr.startConnection(opuId, eventId, ipcamId, null, null);

            playView.setVisibility(View.GONE);
            requestStartTime = System.currentTimeMillis();
            // Any previous watchdog is cancelled so only one timer runs.
            if (playbackTimer != null) {
                playbackTimer.cancel();
            }
            playbackTimer = null;
            playbackTimer = new Timer();
            // The watchdog first runs one second after the request and then every second.
            playbackTimer.schedule(new PlaybackTimerTask(), 1000, 1000);
            // A finished clip from an earlier playback is kept, so this playback does not record
            // again.
            if (tempFilePath == null) {
                initCodecWriter();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Runs on the Timer thread: with no frame yet it times out after 24 seconds; once frames have
     * arrived, a gap over 20 seconds times out and a gap over 7 seconds is judged below.
     */
    class PlaybackTimerTask extends TimerTask {
        @Override
        public void run() {
            final long now = System.currentTimeMillis();

            if (lastFrameTime == 0) {
                // For example, a request sent 25 seconds ago with no frame gives 25000 > 24000 and
                // ends playback with the "try again" toast.
                if (now - requestStartTime > 24 * 1000) {
                    Log.e("History", "wait too long.... 1");
                    notifyPlaybackTimeout(true);
                }
                return;
            }

            if (now - lastFrameTime > 20 * 1000) {
                Log.e("History", "wait a liitle bit long.... 2");
                notifyPlaybackTimeout(false);
                return;
            }

            if (now - lastFrameTime > 7 * 1000) {
                int closeToDiff = 5;
                // If the last buffered sequence is within 5 of sharedValue the stream is treated
                // as complete: errorMessage is cleared and code "0" is shown, which raises no
                // dialog but restores the play button; otherwise the poor-network label is shown.
                if (bufferFrameCount >= (DeviceResourceMaps.sharedValue - closeToDiff)) {

                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            errorMessage = "";
                            showErrorForCode("0", isDiskFull);
                        }
                    });
                } else {
                    setViewVisibility(poorNetworkView, View.VISIBLE);
                }
            }
        }
    }

    /**
     * Posts the change to the UI thread and skips it when the view already has that visibility;
     * failures, such as a detached fragment, are swallowed.
     */
    private void setViewVisibility(final TextView view, final int visibility) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    int state = view.getVisibility();
                    if (state != visibility) {
                        view.setVisibility(visibility);
                    }
                }
            });
        } catch (Throwable t) {
        }
    }

    /**
     * Fills the cached bitmap for this session from the cached pixel array, records its size,
     * writes the same pixels to the clip under codecLock and shows the bitmap.
     */
    private void renderIFrame(PacketHeader header) {
        Bitmap bitmap = null;
        if (frameType != 1) {
            frameType = 1;
        }
        try {
            int dataSize = 0;
            int width = header.getWidth();
            int height = header.getHeight();

            // setPixels uses the width as both stride and width, so ints
            // must hold at least width × height values, e.g. 640 × 480 needs 307200.
            int[] ints = MediaBufferCache.getInstance().getIntArray(ssrcId, width, height);
            bitmap = MediaBufferCache.getInstance().getBitmap(ssrcId, width, height);

            if (bitmap != null) {
                // Filled while holding the bitmap's lock so code that locks the same cached bitmap
                // does not see it half written.
                synchronized (bitmap) {
                    bitmap.setPixels(ints, 0, width, 0, 0, width, height);
                }
                dataSize = ints.length;
                updateBitmapSize(bitmap.getWidth(), bitmap.getHeight());
                Log.i("History", "264 bm " + videoWidth + "x" + videoHeight + "fcnt-->" + decodeFrameCount + ",time---->" + playbackTime + " CmdConstants.AVE_TIME=" + EventManager.getInstance().sessionCount);
                synchronized (codecLock) {
                    if (writerActive && codecWrapper.hasWriter() && !codecWrapper.hasWriterFailedBefore()) {
                        // The write uses the current videoWidth and videoHeight, which
                        // updateBitmapSize has just set from this bitmap.
                        int writerResult = codecWrapper.addVideoWriterI(ints, 0, dataSize, videoWidth, videoHeight, header.getSeq(), header.getTimeStamp());
                        if (writerResult == -100) {
                            // the writer failed, restart it with a new file
                            writeIFrameFallback(ints, 0, dataSize, videoWidth, videoHeight, header.getSeq(), header.getTimeStamp());
                        }
                    }
                }
                showBitmap(bitmap);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Decodes the payload with options prepared for this session, records its size, writes the raw
     * payload to the clip under codecLock and shows the decoded bitmap.
     */
    private void renderBFrame(PacketHeader header) {
        byte[] payload = header.getPayload();
        if (frameType != 3) {
            frameType = 3;
        }
        BitmapFactory.Options opts = MediaUtils.decodeBitmapOptions(payload, ssrcId);
        Bitmap bmp = BitmapFactory.decodeByteArray(payload, 0, payload.length, opts);
        if (bmp != null) {
            updateBitmapSize(bmp.getWidth(), bmp.getHeight());
            Log.i("History", "bm " + videoWidth + "x" + videoHeight + "fcnt-->" + decodeFrameCount + ",time---->" + playbackTime + " CmdConstants.AVE_TIME=" + EventManager.getInstance().sessionCount + " bufLen=" + payload.length);
            synchronized (codecLock) {
                if (writerActive && codecWrapper.hasWriter() && !codecWrapper.hasWriterFailedBefore()) {
                    int writerResult = codecWrapper.addVideoWriterB(payload, 0, payload.length, videoWidth, videoHeight, header.getSeq(), header.getTimeStamp());

                    if (writerResult == -100) {
                        // the writer failed, restart it with a new file
                        writeBFrameFallback(payload, 0, payload.length, videoWidth, videoHeight, header.getSeq(), header.getTimeStamp());
                    }
                }
            }
            showBitmap(bmp);
        }
    }

    /**
     * Called inside codecLock after a write returned -100; clipRequested is cleared so closing the
     * failed writer raises no share dialog, the temp file is discarded and a new writer is started
     * before the frame is written again.
     */
    private void writeIFrameFallback(int[] ints, int offset, int size, int bufWidth, int bufHeight, int seq, long timestamp) {
        final boolean movieWillBeSaved = clipRequested;
        clipRequested = false; // don't generate any movie
        stopWriter(false);
        deleteTempFile();
        initCodecWriter();

        synchronized (codecLock) {
            if (writerActive && codecWrapper.hasWriter() && !codecWrapper.hasWriterFailedBefore()) {
                codecWrapper.addVideoWriterI(ints, 0, ints.length, videoWidth, videoHeight, seq, timestamp);
                // The share request is restored only when the new writer accepted the frame;
                // otherwise it stays cleared.
                clipRequested = movieWillBeSaved; // restore for future use
            }
        }
    }

    /**
     * Same recovery as writeIFrameFallback, but for a compressed B-frame payload.
     */
    private void writeBFrameFallback(byte[] data, int offset, int size, int bufWidth, int bufHeight, int seq, long timestamp) {
        final boolean movieWillBeSaved = clipRequested;
        clipRequested = false; // don't generate any movie
        stopWriter(false);
        deleteTempFile();
        tempFilePath = null;
        initCodecWriter();

        synchronized (codecLock) {
            if (writerActive && codecWrapper.hasWriter() && !codecWrapper.hasWriterFailedBefore()) {
                codecWrapper.addVideoWriterB(data, 0, data.length, videoWidth, videoHeight, seq, timestamp);
                clipRequested = movieWillBeSaved; // restore for future use
            }
        }
    }

    /**
     * Stores a new frame size; an existing writer keeps its old size until initCodecWriter runs
     * again.
     */
    private void updateBitmapSize(int tmpWidth, int tmpHeight) {
        if (videoWidth != tmpWidth || videoHeight != tmpHeight) {
            videoWidth = tmpWidth;
            videoHeight = tmpHeight;
            Log.i("History", "** bitmap wxh :" + videoWidth + "x" + videoHeight);
        }
    }

    /**
     * Shows the frame, and with debugging on also calls MediaUtils.cancelMediaTask for this
     * session; errors in drawing are swallowed.
     */
    private void showBitmap(Bitmap bmp) {
        try {
            historyView.setBitmap(bmp, bufferingStarted);
            if (FpsCounter.isDebugEnabled()) {
                MediaUtils.cancelMediaTask(false, ssrcId);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * For every ack group it resets the seek bar to 0 with the current maximum and end time and
     * hides the loading bar; only START_FILE_MEDIA_ACK is then checked for an error status.
     */
    private void handleAckStatus(final Packet packet) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
            seekBar.setMax(EventManager.getInstance().sessionCount - timeOffset);
            seekBar.setProgress(0);
            seekBar.setSecondaryProgress(0);
            startTimeView.setText(formatTime(Math.round(0)));
            endTimeView.setText(formatTime(EventManager.getInstance().sessionCount));

            seekbarGroup.setVisibility(View.VISIBLE);
            seekBar.setVisibility(View.VISIBLE);
            storageLoadBar.setVisibility(View.GONE);

            String groupName = packet.getGroupName();
            String ackStatus = packet.lookupValue("STATUS");

            // A missing or non-numeric STATUS counts as 200.
            int ackCode = 200;
            try {
                ackCode = Integer.parseInt(ackStatus);
            } catch (Exception e) {
                ackCode = 200;
            }

            HbrConnectionManager connMgr = MessageSender.getInstance().getFileMediaManager();

            if (groupName.equals("START_FILE_MEDIA_ACK")) {
                // Errors matter only while the connection is active; code 303 keeps the connection
                // and writer, and any other code tears both down and discards the temp clip.
                if (ackCode != 200 && connMgr.isActive()) {
                    if (ackCode != 303) {
                        connMgr.reset();
                        connMgr.release();
                        showSavingState(false);
                        clipRequested = false;

                        stopWriter(false);
                        deleteTempFile();
                        tempFilePath = null; // reset
                    }

                    // Storage errors from this ack use the offline-drive wording for code 307.
                    isDiskFull = false;
                    showErrorForCode(ackStatus, isDiskFull);
                }
            }
            }
        });
    }

    /**
     * Cancels the watchdog only when the timestamp exactly equals sessionCount - timeOffset.
     */
    private void checkPlaybackEnd(long time) {
        if (time == (EventManager.getInstance().sessionCount - timeOffset)) {
            if (playbackTimer != null) {
                playbackTimer.cancel();
                playbackTimer = null;
            }
        }
    }

    /**
     * Maps a numeric status to a message and shows it in an alert; a non-numeric status throws and
     * is ignored.
     */
    private void showErrorForCode(String ackStatus, boolean isFull) {
        try {
            int ackCode = Integer.parseInt(ackStatus);
            if (ackCode == 301) {
                errorMessage = getString(R.string.file_not_found);
            } else if (ackCode == 302) {
                errorMessage = getString(R.string.vieo_is_saving);
            } else if (ackCode == 303) {
                errorMessage = getString(R.string.allow_max_visit);
            } else if (ackCode == 304) {
                errorMessage = getString(R.string.fail_due_to_poor_network);
            } else if (ackCode == 305) {
                errorMessage = getString(R.string.writing_error);
            } else if (ackCode == 306) {
                errorMessage = getString(R.string.no_storage_disk);
            } else if (ackCode == 307) {
                errorMessage = isFull ? getString(R.string.insufficient_storage) : getString(R.string.flash_drive_offline);
            } else if (ackCode == 308) {
                errorMessage = getString(R.string.ipcam_offline_when_event);
                // For this code the loading bar is hidden right away, even before the checks
                // below.
                storageLoadBar.setVisibility(View.INVISIBLE);
            } else if (ackCode == 309) {
                errorMessage = getString(R.string.file_not_found_309);
            } else if (ackCode == 310) {
                errorMessage = getString(R.string.file_not_found_310);
            } else if (ackCode == 311) {
                errorMessage = getString(R.string.hbr_out_plan);
            } else if (ackCode == 312) {
                errorMessage = getString(R.string.replay_unavail_3g);
            } else if (ackCode == 313) {
                errorMessage = getString(R.string.replay_unavail_3g_313);
            } else if (ackCode == -101) {
                errorMessage = getString(R.string.network_error);
            } else if (ackCode == 8320) {
                errorMessage = getString(R.string.ipcam_local_storage_offline);
            }
            // errorMessage is cleared only before the timer's code "0" call, so any other code not
            // listed above shows the previous message again, or nothing if none was set yet.
            if (FileUtils.hasText(errorMessage)) {
                DragonUiHelper.createAlertDialog(
                        getActivity(), R.string.error, errorMessage, R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
            // Any code except 200 and 303 ends the attempt, so the play button comes back and the
            // loading and poor-network views are hidden.
            if (ackCode != 200 && ackCode != 303) {
                playView.setVisibility(View.VISIBLE);
                storageLoadBar.setVisibility(View.GONE);
                poorNetworkView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Dismisses any earlier confirmation so only one is open, then shows the leave-app
     * confirmation that runs listener on its positive button.
     */
    public void showConfirmDialog(DialogInterface.OnClickListener listener) {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        alertDialog = DragonUiHelper.showLeaveAppConfirm((Context) getActivity(), listener);

        alertDialog.show();
    }

    /**
     * Shown by stopWriter when a requested clip is ready; the share button calls shareVideoClip
     * again, through the tour confirmation while a tour is active.
     */
    private void showShareDialog() {
        DragonUiHelper.createConfirmDialog(
                getActivity(), R.string.share, R.string.pellenor_video_sharing,R.string.share, R.string.no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (ProductTourManager.isTourActive()) {
                            showConfirmDialog(new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    shareVideoClip();
                                }
                            });
                        } else {
                            shareVideoClip();
                        }
                    }
                }).show();

    }

    /**
     * Shows a notice only if the deleted-event list contains this event; OK sets pendingAction to
     * 1, closes this screen and opens StorageTabActivity.
     */
    private void showDeletedEventDialog(){
        try {
            ChannelInfo channelInfo = EventManager.getInstance().getDelEventInfo();
            if (channelInfo.getItems().contains(eventId)) {
            String info = String.format(getString(R.string.del_event_by), eventId, channelInfo.getAddress(), channelInfo.getCode());
            DragonUiHelper.createAlertDialog(getActivity(), -1, info,
                    R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                                OGApplication.getInstance().getSessionManager().pendingAction = 1;
                                getActivity().finish();
                                startActivity(new Intent(getActivity(), StorageTabActivity.class));

                            dialog.dismiss();
                        }
                    }).show();
        }
        } catch (Exception e) {
        }
    }

    /**
     * Resets any previous playback before binding views and reading the intent, so an event
     * switched by a new intent starts clean; exceptions are swallowed.
     */
    public void loadIntentData(Intent intent) {
        try {
            // Runs before the views are bound, so on the first call only the connection and writer
            // are reset.
            resetPlayback(true);
            deleteTempFile();

            seekbarGroup = (LinearLayout) getView().findViewById(R.id.seekbarGroup);
            historyView = (VideoTextureView) getView().findViewById(R.id.historyView);
            playView = (ImageView) getView().findViewById(R.id.playView);
            seekBar = (ProgressBar) getView().findViewById(R.id.videoSeekBar);
            startTimeView = (TextView) seekbarGroup.findViewById(R.id.start);
            endTimeView = (TextView) seekbarGroup.findViewById(R.id.end);
            storageLoadBar = (ProgressBar) getView().findViewById(R.id.storageLoad);

            eventIdView = (TextView) getView().findViewById(R.id.hisEventId);
            opuView = (TextView) getView().findViewById(R.id.hisOpu);
            triggerDeviceView = (TextView) getView().findViewById(R.id.hisTriggerDevice);
            triggerTypeView = (TextView) getView().findViewById(R.id.hisTriggerType);
            triggerTimeView = (TextView) getView().findViewById(R.id.hisTriggerTime);

            poorNetworkView = (TextView) getView().findViewById(R.id.poor_network);
            seekbarGroupView = getView().findViewById(R.id.seekbarGroup);

            debugTextView = (TextView) getView().findViewById(R.id.debugTextView);
            savingTextView = (TextView) getView().findViewById(R.id.savingTextView);
            savingProgressBar = (ProgressBar) getView().findViewById(R.id.savingProgressBar);

            // Extras read here: eventId, opuName, opuId, ipcamId, ipcamName, trig_device,
            // trig_type, trig_time, hasSnapshot and recordingStatus.
            eventId = intent.getStringExtra("eventId");
            opuName = intent.getStringExtra("opuName");
            opuId = intent.getStringExtra("opuId");
            ipcamId = intent.getStringExtra("ipcamId");
            ipcamName = intent.getStringExtra("ipcamName");
            trigDevice = intent.getStringExtra("trig_device");
            trigType = intent.getStringExtra("trig_type");
            trigTime = intent.getStringExtra("trig_time");
            hasSnapshot = intent.getBooleanExtra("hasSnapshot", false);
            recordingStatus = intent.getStringExtra("recordingStatus");

            playView.setVisibility(View.VISIBLE);
            seekbarGroupView.setVisibility(View.VISIBLE);
            storageLoadBar.setVisibility(View.INVISIBLE);
            poorNetworkView.setVisibility(View.GONE);

            boolean hasMaster = intent.getBooleanExtra("hasMasterFragment", false);

            // The share action needs a snapshot or clip, so its item is hidden for events without
            // a snapshot, and the loading bar shows while the snapshot is fetched.
            if (hasSnapshot) {
                seekbarGroup.setVisibility(View.VISIBLE);
                storageLoadBar.setVisibility(View.VISIBLE);
                actionBar.setItemVisible(0, true);
            } else {
                actionBar.setItemVisible(0, false);
            }

            actionBar.setTitle(ipcamName);
            eventIdView.setText(getString(R.string.event_id) + ": " + eventId);
            opuView.setText(getString(R.string.opu) + ": " + opuName);
            triggerDeviceView.setText(getString(R.string.trig_device) + ": " + trigDevice);

            triggerTypeText = "";
            // Labels are joined with commas and no spaces; for example two labels "A" and "B" give
            // "A,B", and no labels give an empty string.
            for (int resId : DragonUiHelper.getAlertTypeLabels(trigType)) {
                if (triggerTypeText.length() > 0) {
                    triggerTypeText += ",";
                }
                triggerTypeText += getString(resId);
            }

            triggerTypeView.setText(getString(R.string.trig_type) + ": " + triggerTypeText);
            triggerTimeView.setText(trigTime);

            playView.setOnClickListener(new PlayClickListener());

            MessageSender socketMgr = MessageSender.getInstance();
            HbrConnectionManager mgr = socketMgr.getFileMediaManager();
            // These four registrations are the ones onPause removes, so they must stay in step
            // with it.
            mgr.addObserver(this);
            socketMgr.addListener(storageHandlerKey, storageListener);
            EventManager.getInstance().addObserver(this);
            DeviceManager.getInstance().addObserver(this);

            // A missing snapshot is requested and drawn when VIEW_SNAPSHOT_ACK arrives; a cached
            // one is drawn now.
            if (hasSnapshot && AppSession.isLoggedIn()) {
                EventManager eventMgr = EventManager.getInstance();
                if (!eventMgr.hasJpeg(eventId, ipcamId)) {
                    snapshotShown = false;
                    Log.i("History", "---- no snapshot for eventId:" + eventId + " ipcamId:" + ipcamId);
                    ApiClient.getInstance().requestSnapshot(eventId, ipcamId, 1, 1);
                } else {
                    snapshotShown = true; // not requesting
                    updateSnapshot(); // because it exists already
                }
            }

            ((BaseActivity) getActivity()).disposeSessions();

            // Clip state is cleared last, so each load starts without a pending clip request or a
            // reusable video URI.
            tempFilePath = null;
            savedFilePath = null;
            clipRequested = false;
            scannedVideoUri = null;
            showSavingState(false);
            // An unplayable recording is reported as soon as the event opens, and sharing is
            // hidden.
            if (recordingStatus != null && !recordingStatus.equals("200")) {
                showErrorForCode(recordingStatus, true);
                actionBar.setItemVisible(0, false);
            }
            // When shown beside a master fragment, the home button is hidden.
            if (hasMaster) {
                actionBar.setHomeVisible(false);
            }
        } catch (Exception e) {
        }
    }
}
