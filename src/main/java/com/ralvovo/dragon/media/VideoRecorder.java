/*
 * Buffers video and audio packets in memory and writes them into one file through a native
 * AVCodecWrapper on a worker thread while a progress dialog is shown. Callers add frames, then
 * call saveRecording or startRecording. The worker opens the writer, writes each video frame (H264
 * packets are decoded to RGB first), appends all audio as one buffer, closes the writer and passes
 * the path to the FileReadyListener. The codec field is shared between threads. openWriter and the
 * Sync writers hold lock, while the fast write paths read codec without it and fall back to the
 * locked path when the native call returns -100. If the target file already exists, the listener
 * gets its path at once and nothing is written.
 */
package com.ralvovo.dragon.media;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.ralvovo.dragon.util.ValueChecks;
import com.ralvovo.dragon.util.ViewUtils;
import com.ralvovo.natives.avcodec.AVCodecWrapper;
import app.codec.ByteUtils;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.utils.MediaUtils;
import com.ralvovo.utils.UrlUtils;

import app.control.MessageSender;
import app.control.EventManager;
import app.proto.packet.PacketHeader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class VideoRecorder {

    private static final String TAG = "q0";

    /**
     * Guards creating, closing and destroying codec, as well as the locked retries of frame
     * writes.
     */
    private final Object lock = new Object();
    private int width = 640;
    private int height = 480;
    private int codecType;
    private ProgressDialog progressDialog;
    private FileReadyListener listener;
    private Context context;

    private AVCodecWrapper codec;
    private AVCodecWrapper decoder;

    private String filePath;
    private String fileName = null;

    /**
     * Frames stay buffered until clearFrames; starting a recording does not remove them.
     */
    private ArrayList<PacketHeader> videoFrames = new ArrayList<>();
    private ArrayList<PacketHeader> audioFrames = new ArrayList<>();

    private boolean cancelRequested = false;

    /**
     * Gives the 14-digit time part of record file names, from year down to seconds.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

    public VideoRecorder(Context context) {
        this.context = context;
        FileUtils.deleteMediaFiles(MediaUtils.MediaType.RecordVideo);
    }

    /**
     * On a cancel request, this tears down both codecs and the dialog and returns true, so the
     * calling loop stops without notifying the listener.
     */
    private boolean isCancelled() {
        if (cancelRequested) {
            stopEncoder();
            dismissProgress();
            return true;
        }
        return false;
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void showProgress() {
        progressDialog = new ProgressDialog(context, 4);
        progressDialog.setCancelable(true);
        progressDialog.setMessage("Write file...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        // This later call overrides the earlier setCancelable(true), so the dialog cannot be
        // dismissed by the user.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * The decoder is released here directly. openWriter with exportAviFile false then closes and
     * destroys codec under the lock.
     */
    private void stopEncoder() {
        if (decoder != null) {
            decoder.destroyCodec();
            decoder = null;
        }
        openWriter(false, false, 0, 0, 0, null);
    }

    private boolean finishAudio() {
        // All audio payloads are joined into one buffer, which is written in a single call with
        // index and time 0.
        byte[] buffer = new byte[0];
        for (PacketHeader packetHeader : audioFrames) {
            buffer = ByteUtils.concatArrays(buffer, packetHeader.getData());
        }
        if (isCancelled()) {
            return false;
        }
        updateProgress(95);
        writeAudio(buffer, 0, 0);
        updateProgress(100);
        return true;
    }

    private boolean encodeVideoFrames() {
        // With no video frames there is nothing to write: both codecs are torn down and the
        // listener is not called.
        if (videoFrames.size() == 0) {
            stopEncoder();
            dismissProgress();
            return false;
        }
        // The first packet's type decides the path for every frame; 100 is H264 according to
        // toCodecType.
        int codecType = videoFrames.get(0).getPacketType();
        int index = 0;
        // Progress reaches about 90 across the video phase. With 45 frames skipFrame is 5, so
        // frame 5 shows 10 and frame 45 shows 90. Below 9 frames skipFrame is 1, so 3 frames give
        // 10, 20 and 30.
        int skipFrame = videoFrames.size() / 9;
        if (skipFrame < 1) {
            skipFrame = 1;
        }
        if (codecType == 100) {
            // The decoder has the recording's size, and one rgb array of width times height pixels
            // is reused for every frame.
            decoder = new AVCodecWrapper(width, height);
            int[] rgb = new int[width * height];
            for (PacketHeader packetHeader : videoFrames) {
                if (isCancelled()) {
                    return false;
                }
                decoder.decodeH264(packetHeader.getData(), 0, packetHeader.getDataLength(), rgb);
                writeVideoFrame(rgb, packetHeader.getFrameIndex(), packetHeader.getTimestamp());
                updateProgress(++index / skipFrame * 10);
            }
        } else {
            for (PacketHeader packetHeader : videoFrames) {
                if (isCancelled()) {
                    return false;
                }
                writeBFrame(packetHeader.getData(), packetHeader.getFrameIndex(), packetHeader.getTimestamp());
                updateProgress(++index / skipFrame * 10);
            }
        }
        return true;
    }

    public void addVideoFrame(PacketHeader packetHeader) {
        videoFrames.add(packetHeader);
    }

    private void updateProgress(int progress) {
        if (progressDialog != null) {
            progressDialog.setProgress(progress);
        }
    }

    public void setFileReadyListener(FileReadyListener listener) {
        this.listener = listener;
    }

    public void addAudioFrame(PacketHeader packetHeader) {
        audioFrames.add(packetHeader);
    }

    public void saveRecording(int width, int height, String deviceId, String deviceName, int codecType, long time) {
        // time is formatted with dateFormat. A null path means external storage is not mounted or
        // the app folder could not be made.
        String fileName = VideoRecorder.buildFilePath(MediaUtils.MediaType.RecordVideo, deviceId, deviceName, dateFormat.format(time));
        if (fileName == null) {
            Log.w(TAG, "no SD card.");
            return;
        }
        // deviceId goes into the fileName parameter and the built path into filePath. openWriter
        // uses that fileName to look up the sample rate and the frame rate.
        startRecording(width, height, codecType, deviceId, fileName);
    }

    public void clearFrames() {
        videoFrames.clear();
        audioFrames.clear();
    }

    public void startRecording(int width, int height, int codecType, String fileName, String filePath) {
        this.width = width;
        this.height = height;
        this.codecType = codecType;
        this.fileName = fileName;
        this.filePath = filePath;

        reset();

        File file = new File(this.filePath);
        // For an existing file, the listener runs at once on the caller's thread, and no dialog or
        // writer is used.
        if (file.exists()) {
            if (listener != null) {
                listener.onFileReady(this.filePath);
            }
            return;
        }

        showProgress();
        // All writing, and the listener call after it, happen on this thread, not the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                openWriter(true, false, VideoRecorder.this.width, VideoRecorder.this.height,
                        VideoRecorder.this.codecType, VideoRecorder.this.fileName);
                // codec is left null only when opening the writer threw.
                if (codec == null) {
                    dismissProgress();
                    return;
                }
                // When either step returns false, it has already torn down and dismissed the
                // dialog.
                if (!encodeVideoFrames() || !finishAudio()) {
                    return;
                }
                dismissProgress();
                // The writer is closed before the listener gets the path, so the file is complete
                // when it is handed over.
                stopEncoder();
                if (listener != null) {
                    listener.onFileReady(VideoRecorder.this.filePath);
                }
            }
        }).start();
    }

    private void openWriter(boolean exportAviFile, boolean createBackupFile, int width, int height, int codecType, String fn) {
        synchronized (lock) {
            try {
                if (exportAviFile) {
                    // Any earlier codec is destroyed before the new one replaces it.
                    if (codec != null) {
                        codec.destroyCodec();
                        codec = null;
                    }
                    codec = new AVCodecWrapper(width, height);
                    // If the new wrapper already reports a writer or an earlier writer failure,
                    // initWriter is skipped.
                    if (codec.hasWriter() || codec.hasWriterFailedBefore()) {
                        return;
                    }
                    // The output path checked and used here is the filePath field, not fn.
                    if (!ViewUtils.isNonEmpty(filePath)) {
                        Log.w(TAG, "no SD card.");
                        return;
                    }

                    boolean is8KHz = MessageSender.getInstance().getTalkManager().getSampleRate(fn) == 8000;
                    int fps;
                    // When sessionCount is non-zero, fps is the frame count divided by
                    // sessionCount/1000, rounded up. For example, 12 frames with a sessionCount of
                    // 500 gives 12 / 0.5 = 24.
                    if (EventManager.getInstance().sessionCount == 0) {
                        fps = MessageSender.getInstance().getMediaManager().getFrameRate(fn, codecType);
                    } else {
                        fps = (int) Math.ceil(((double) videoFrames.size()) / ((double) EventManager.getInstance().sessionCount / 1000));
                    }
                    int bitrate = 12800;
                    Log.i(TAG, "start recording,  AVCodecWrapper init - width: " + width + " height:" + height
                            + " fps: " + fps + " AVE_TIME: " + EventManager.getInstance().sessionCount + " bitrate is fixed " + bitrate + " mCodecType: " + this.codecType
                            + " is8KHz: " + (is8KHz ? 1 : 0));
                    codec.initWriter(exportAviFile, width, height, fps, bitrate, filePath, codecType, is8KHz ? 1 : 0);
                } else {
                    Log.i(TAG, "stop recording filename=" + filePath);
                    if (codec != null) {
                        codec.closeWriter();
                        codec.destroyCodec();
                        codec = null;
                    }
                }
            } catch (Exception e) {
                // Any failure closes and destroys codec and leaves it null, so later writes do
                // nothing.
                e.printStackTrace();
                if (codec != null) {
                    codec.closeWriter();
                    codec.destroyCodec();
                    codec = null;
                }
            }
        }
    }

    private void writeVideoFrame(int[] rgb, int index, long time) {
        // The field is read once, so a concurrent teardown that nulls it cannot change the
        // reference during this call.
        AVCodecWrapper writer = codec;
        if (writer == null) {
            return;
        }
        int size = writer.addVideoWriterI(rgb, 0, rgb.length, width, height, index, time);
        // -100: retry under the lock
        if (size == -100) {
            writeVideoFrameSync(rgb, 0, rgb.length, width, height, index, time);
        }
    }

    private void writeBFrame(byte[] bytes, int index, long time) {
        AVCodecWrapper writer = codec;
        if (writer == null) {
            return;
        }
        int size = writer.addVideoWriterB(bytes, 0, bytes.length, width, height, index, time);
        if (size == -100) {
            writeBFrameSync(bytes, 0, bytes.length, width, height, index, time);
        }
    }

    /**
     * Takes an Object but requires a byte array, which is cast for both the data and its length.
     */
    private void writeAudio(Object bytes, int index, long time) {
        AVCodecWrapper writer = codec;
        if (writer == null) {
            return;
        }
        writer.addAudioWriter((byte[]) bytes, 0, ((byte[]) bytes).length, index, time);
    }

    /**
     * Rechecks the writer under the lock and skips the frame if the writer is gone or has failed.
     * The offset, length, frameWidth and frameHeight arguments are not used; the full array and
     * the width and height fields are.
     */
    private void writeVideoFrameSync(int[] rgb, int offset, int length, int frameWidth, int frameHeight, int index, long time) {
        synchronized (lock) {
            if (codec == null || !codec.hasWriter() || codec.hasWriterFailedBefore()) {
            } else {
                codec.addVideoWriterI(rgb, 0, rgb.length, width, height, index, time);
            }
        }
    }

    /**
     * Byte-packet counterpart of writeVideoFrameSync. It rechecks in the same way and likewise
     * ignores offset, length, frameWidth and frameHeight.
     */
    private void writeBFrameSync(byte[] bytes, int offset, int length, int frameWidth, int frameHeight, int index, long time) {
        synchronized (lock) {
            if (codec == null || !codec.hasWriter() || codec.hasWriterFailedBefore()) {
            } else {
                codec.addVideoWriterB(bytes, 0, bytes.length, width, height, index, time);
            }
        }
    }

    /**
     * Files sit in the app folder on external storage. Null is returned when storage is not
     * mounted or the folder cannot be made.
     */
    public static String buildFilePath(MediaUtils.MediaType p_type, String p_deviceId, String p_deviceName, String p_time) {
        String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return null;
        }
        String appPath = sdcardPath + UrlUtils.getAppDirName();
        File path = new File(appPath);
        if (!path.exists()) {
            if (!path.mkdirs()) {
                return null;
            }
        }

        switch (p_type) {
            case Image:
                String imgExt = ".jpg";
                String imgPrefix = "/img";

                // Image names carry no time, so every snapshot of one device gets the same path.
                if (ValueChecks.isNonEmptyValue(p_deviceId) && ValueChecks.isNonEmptyValue(p_deviceName)) {
                    return appPath + imgPrefix + "-" + p_deviceId + "-" + p_deviceName + imgExt;
                } else {
                    return appPath + imgPrefix + "-unknown" + imgExt;
                }

            case Video:
                String videoExt = "mp4";
                // The name uses the current time in month-day-year order, not the time passed in.
                String timeStamp = new SimpleDateFormat("MMddyyyyHHmmss", Locale.getDefault()).format(new Date());
                return appPath + "/opg" + timeStamp + "." + videoExt;

            case RecordVideo:
                String recVideoExt = "mp4";
                String videoPrefix = "/rec";

                // For example, deviceId "cam1" and deviceName "Door" give
                // "/rec-cam1-Door-<time>.mp4". If any of the three values is missing, every such
                // recording shares "/rec-unknown.mp4", and startRecording then finds that file
                // already present.
                if (ValueChecks.isNonEmptyValue(p_deviceId) && ValueChecks.isNonEmptyValue(p_deviceName) && ValueChecks.isNonEmptyValue(p_time)) {
                    return appPath + videoPrefix + "-" + p_deviceId + "-" + p_deviceName + "-" + p_time + "." + recVideoExt;
                } else {
                    return appPath + videoPrefix + "-unknown" + "." + recVideoExt;
                }

            case Audio:
                String audioExt = "pcm";
                String audioPrefix = "/opg";
                String audioTimeStamp = new SimpleDateFormat("MMddyyyyHHmmss", Locale.getDefault()).format(new Date());
                return appPath + audioPrefix + audioTimeStamp + "." + audioExt;

            case Folder:
                return appPath;

        }
        return null;
    }

    // Maps a packet type (H264, MOTION_JPEG, MPEG4) to the native codec id.
    public static int toCodecType(int type) {
        Log.i(TAG, "packetType:" + type + " H264:100 MOTION_JPEG:26 MPEG4:27");
        switch (type) {
            case 100:
                return 1;
            case 26:
                return 3;
            case 27:
                return 2;
            // Any other packet type maps to 0.
            default:
                return 0;
        }
    }

    public void release() {
    }

    private void reset() {

    }

    /**
     * Receives the filePath of the finished or already existing recording.
     */
    public interface FileReadyListener {
        void onFileReady(String p_path);
    }
}
