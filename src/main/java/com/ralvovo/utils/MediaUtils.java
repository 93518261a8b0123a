/*
 * Connects the camera UI to the media connection managers held by MessageSender. Camera entries
 * are grouped into pages of four across all devices. Start and stop requests go out per camera id,
 * guarded by ProductTourManager, the running state and the paused state. After most start or stop
 * actions the affected ids go to StartMediaServiceManager, with a flag that says whether to start
 * a queue. The rest are small view helpers: an fps dot, FpsCounter text, bitmap reuse options and
 * a file filter by media type.
 */
package com.ralvovo.utils;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvovo.dragon.adapter.LoadCallback;
import com.ralvovo.dragon.media.MediaBufferCache;
import com.ralvovo.dragon.service.StartMediaServiceManager;
import com.ralvovo.model.Device;
import com.ralvovo.model.IpcamInfo;
import com.ralvovo.model.PlaybackTimer;
import com.ralvovo.model.ProductTourManager;
import com.ralvovo.wwalarmdragon.R;
import app.control.MessageSender;
import app.control.DeviceCommandSender;
import app.control.DeviceManager;
import app.filemedia.AckReceiver;
import app.filemedia.AudioConnectionManager;
import app.filemedia.VideoConnectionManager;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class MediaUtils {
    private static final String TAG = "r";

    /**
     * Pages run across devices in list order, and devices without entries add no pages. For
     * example, with 5 entries on device A and 3 on device B, A fills pages 0 to 1 and B page 2.
     * curPage 2 then returns B's first slice. Null when the page lies beyond the last device or
     * the list is absent.
     */
    public static ArrayList<IpcamInfo> getPageItems(int curPage) {
        ArrayList<Device> opuList = DeviceManager.getInstance().getOpuList();
        if (opuList == null) {
            return null;
        }
        int count = 0;
        for (Device device : opuList) {
            ArrayList<IpcamInfo> entries = device.getEntries();
            if (entries == null || entries.size() <= 0) {
                continue;
            }
            int pages = (int) Math.ceil(entries.size() / 4.0F);
            if (curPage >= count && curPage < count + pages) {
                return slicePage(entries, curPage - count);
            }
            count += pages;
        }
        return null;
    }

    public static ArrayList<String> getMediaNames() {
        return getManager().getActiveIds();
    }

    private static VideoConnectionManager getManager() {
        return MessageSender.getInstance().getMediaManager();
    }

    public static boolean isTaskRunning(String cameraId) {
        return getManager().isRunning(cameraId);
    }

    public static boolean isPaused(String cameraId) {
        return DeviceManager.getInstance().getPlayState(cameraId) == PlaybackTimer.PlaybackState.PAUSED;
    }


    public static void stopMedia(String cameraId) {
        // Cameras for which isCameraTourReady is true are never stopped here, and idle cameras are
        // skipped, so stop goes out only for a running stream.
        if (ProductTourManager.isCameraTourReady(cameraId)) {
            return;
        }
        try {
            AckReceiver mediaManager = getManager();
            if (!mediaManager.isRunning(cameraId)) {
                return;
            }
            Log.i(TAG, "==================== Send STOP_MEDIA Command for " + cameraId + "====================");
            mediaManager.sendStop(null, cameraId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopAndForget(String opuId) {
        stopMedia(opuId);
        // The service is notified for this id with startQueue false, whether or not the camera is
        // paused.
        sendToService(false, new ArrayList<String>(Arrays.asList(opuId)));
    }

    public static long getMediaPosition(String opuId) {
        return getManager().getLastTimestamp(opuId);
    }

    public static void clearAllMedia() {
        MessageSender connectionManager = MessageSender.getInstance();
        VideoConnectionManager mediaManager = connectionManager.getMediaManager();
        AudioConnectionManager talkManager = connectionManager.getTalkManager();
        // Video streams are stopped one by one before disconnectAll, and talk streams are stopped
        // before reset.
        for (String id : mediaManager.getActiveIds()) {
            mediaManager.sendStop(null, id);
        }
        mediaManager.disconnectAll();
        for (String id : talkManager.getActiveIds()) {
            talkManager.stopStream(null, id);
        }
        talkManager.reset();
    }

    public static void startAll(ArrayList<IpcamInfo> items) {
        startAutoDownloads(items);
        sendToService(true, collectActiveIds(items, null));
    }

    public static void startMedia(String opuId, boolean forceStart) {
        if (ProductTourManager.isCameraTourReady(opuId)) {
            return;
        }
        // Unless forced, an already running camera is left alone and the service is not notified.
        if (!forceStart && isTaskRunning(opuId)) {
            return;
        }

        startMediaInternal(opuId, forceStart);
        // A paused camera produces an empty list, which sendToService ignores.
        sendToService(true, listIfNotPaused(opuId));
    }

    public static void restartMedia(String opuId, boolean forceStart) {
        // The same mode string is set on the talk manager and sent with the start command.
        // Starting is attempted even if the stream runs, subject to forceStart.
        MessageSender.getInstance().getTalkManager().setTalkMode(opuId, "3");
        startMediaWithCommand(opuId, forceStart, "3");
        sendToService(true, listIfNotPaused(opuId));
    }

    // Returns the items of the given page, four items per page
    private static ArrayList<IpcamInfo> slicePage(ArrayList<IpcamInfo> entries, int index) {
        ArrayList<IpcamInfo> result = new ArrayList<>();
        int total = entries.size();
        // index 1 on 5 entries starts at item 4 and returns a single item. Index 0 stops after
        // four items.
        for (int i = (int) (index * 4.0F); i < total; i++) {
            result.add(entries.get(i));
            if (result.size() >= 4) {
                break;
            }
        }
        return result;
    }

    public static void switchTo(ArrayList<IpcamInfo> items, String focusId) {
        // Stops every non-paused camera on the page except focusId, then reports the same set,
        // restricted to active lines, to the service with startQueue false.
        stopOthers(items, focusId);
        sendToService(false, collectActiveIds(items, focusId));
    }

    public static void cancelMedia(String opuId) {
        cancelMediaTask(true, opuId);
    }

    private static void stopOthers(ArrayList<IpcamInfo> items, String keepId) {
        if (items == null) {
            return;
        }
        try {
            for (IpcamInfo item : items) {
                String id = item.getIpcamId();
                if (keepId != null && keepId.equals(id)) {
                    continue;
                }
                if (isPaused(id)) {
                    continue;
                }
                MediaUtils.stopMedia(item.getIpcamId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void startAutoDownloads(ArrayList<IpcamInfo> items) {
        if (items == null) {
            return;
        }
        try {
            for (IpcamInfo item : items) {
                // Only items with an active line are started, and the start is not forced.
                if (item.isLineActive()) {
                    MediaUtils.startMediaInternal(item.getIpcamId(), false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void startMediaInternal(String opuId, boolean forceStart) {
        if (ProductTourManager.isCameraTourReady(opuId)) {
            return;
        }
        startMediaWithCommand(opuId, forceStart, "0");
    }

    private static void startMediaWithCommand(String opuId, boolean forceStart, String mode) {
        if (ProductTourManager.isCameraTourReady(opuId)) {
            return;
        }
        try {
            AckReceiver mediaManager = getManager();
            // Unless forced, a camera that is running or paused gets no new start command.
            boolean status = mediaManager.isRunning(opuId) || isPaused(opuId);
            if (status && !forceStart) {
                return;
            }
            // The video configuration request goes out before the start command.
            DeviceCommandSender.getInstance().getVideoConfigInfo(opuId);
            Log.i(TAG, "==================== Send START_MEDIA Command for " + opuId + "====================");
            mediaManager.sendStart(opuId, true, mode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static ArrayList<String> listIfNotPaused(String opuId) {
        ArrayList<String> ids = new ArrayList<>();
        boolean status = isPaused(opuId);
        if (status) {
            return ids;
        }
        ids.add(opuId);
        return ids;
    }

    /**
     * Skips keepId, paused cameras and inactive lines. Any exception gives null, which
     * sendToService treats as nothing to report.
     */
    private static ArrayList<String> collectActiveIds(ArrayList<IpcamInfo> items, String keepId) {
        if (items == null) {
            return null;
        }
        try {
            ArrayList<String> result = new ArrayList<>();
            for (IpcamInfo item : items) {
                String id = item.getIpcamId();
                if (keepId != null && keepId.equals(id)) {
                    continue;
                }
                if (isPaused(id)) {
                    continue;
                }
                if (!item.isLineActive()) {
                    continue;
                }
                result.add(id);
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    private static void sendToService(boolean startQueue, ArrayList<String> opuIds) {
        // A null or empty list sends nothing, so callers can pass filtered results directly.
        if (opuIds == null || opuIds.isEmpty()) {
            return;
        }
        StartMediaServiceManager.getInstance().sendCheckRequest(startQueue, opuIds);
    }

    public static void resetQueue() {
        getManager().clearQueue();
    }

    public static void invokeCallback(LoadCallback callback) {
        if (callback != null) {
            callback.stop();
        }
    }

    public enum MediaType {
        Audio,
        TempVideo,
        RecordVideo,
        Image,
        Folder,
        Video
    }

    public static ArrayList<Integer> appendToMap(HashMap<String, ArrayList<Integer>> baseMap, String key, int value) {
        // Returns the map's existing list for the key with the value appended, or a new
        // one-element list. The map itself is not written here.
        ArrayList<Integer> list = baseMap.containsKey(key) ? baseMap.get(key) : new ArrayList<Integer>();
        list.add(Integer.valueOf(value));
        return list;
    }

    private static AckReceiver selectManager(boolean isVideo) {
        // true selects the video stream manager and false the file media manager. Both expose
        // getStatus and the running checks.
        return isVideo ? getManager() : MessageSender.getInstance().getFileMediaManager();
    }

    public static void updateDot(ImageView dotView, long fpsValue) {
        if (dotView == null) {
            return;
        }
        // The red dot shows for values of 1000 or more. Anything lower hides the dot and frees its
        // layout space.
        if (fpsValue >= 1000) {
            dotView.setVisibility(View.VISIBLE);
            dotView.setImageResource(R.drawable.red_dot);
        } else {
            dotView.setVisibility(View.GONE);
        }
    }

    public static void cancelMediaTask(boolean isVideo, String opuId) {
        AckReceiver media = selectManager(isVideo);
        // Calls countFrame on the stream's FpsCounter when one exists. A missing counter is
        // silently ignored.
        FpsCounter counter = media.getStatus(opuId);
        if (counter != null) {
            counter.countFrame();
        }
    }

    public static void setMediaText(TextView textView, String opuId) {
        setTextFromState(true, textView, opuId);
    }

    public static void setTextFromState(boolean isVideo, TextView textView, String opuId) {
        // An empty id or a missing counter leaves the text view unchanged.
        if (FileUtils.isNullOrEmpty(opuId)) {
            return;
        }
        FpsCounter counter = selectManager(isVideo).getStatus(opuId);
        if (counter == null) {
            return;
        }
        if (textView != null) {
            textView.setText(counter.getText());
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static BitmapFactory.Options decodeBitmapOptions(byte[] data, String reuseKey) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        Bitmap reuseBitmap = MediaBufferCache.getInstance().getBitmap(reuseKey, options.outWidth, options.outHeight);
        if (reuseBitmap == null) {
            return null;
        }
        BitmapFactory.Options reuseOptions = new BitmapFactory.Options();
        reuseOptions.inSampleSize = 1;
        reuseOptions.inMutable = true;
        reuseOptions.inBitmap = reuseBitmap;
        return reuseOptions;
    }

    public static class MediaFileFilter implements FileFilter {
        private MediaType type;

        public MediaFileFilter(MediaType type) {
            this.type = type;
        }

        @Override
        public boolean accept(File pathname) {
            // The name is lower-cased first, so matching ignores case: "REC_01.MP4" passes for
            // TempVideo and RecordVideo.
            String file = pathname.getName().toLowerCase();
            switch (type) {
                case TempVideo:
                case RecordVideo:
                    if (file.startsWith("rec") && file.endsWith(".mp4")) {
                        return true;
                    }
                    break;
                case Image:
                    if (file.startsWith("img") && file.endsWith(".jpg")) {
                        return true;
                    }
                    break;
                case Audio:
                    if (file.startsWith("opg") && file.endsWith(".pcm")) {
                        return true;
                    }
                    break;
                case Video:
                    if (file.startsWith("opg") && file.endsWith(".mp4")) {
                        return true;
                    }
                    break;
                // Folder, and any type without a case, accepts no file.
                default:
                    break;
            }
            return false;
        }

    }
}
