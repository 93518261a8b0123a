/*
 * Turns incoming video bitmaps and audio byte buffers into timestamped input for a
 * MediaTranscodeModel encoder, and adds static helpers for the recording cache directory and for
 * GLES 2.0 support. The constructor only checks and stores the listener, size and path. loadMedia
 * must run next because it creates the encoder; until then pushVideoFrame and pushAudioFrame drop
 * their data. Each push rebases the caller's ticks onto a System.nanoTime reading taken at the
 * first frame of that stream. stopRecording only clears the recording flag and notifies the
 * FrameListener, releaseEncoder stops the encoder worker, and finishEncoderAsync finishes the
 * encoder on a new thread.
 */
package com.ralvovo.dragon.media.codec;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import app.control.MessageSender;
import app.filemedia.AudioConnectionManager;

import com.ralvovo.dragon.util.ValueChecks;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class MediaRecordPresenter {
    public static String TAG = "MediaTranscodePresenter";

    /**
     * True from startEncoder until stopRecording or releaseEncoder; it guards stopRecording so the
     * listener hears at most one stop per start.
     */
    private boolean recording;
    /**
     * Highest video tick accepted so far; video frames with smaller ticks are dropped.
     */
    private long lastVideoTs;
    private FrameListener frameListener;
    private MediaTranscodeModel encoder;

    public interface OnFinishListener {

        public void onFinished();
    }

    /**
     * Filled only by loadMedia's audio path, with the sample rate and bit rate reported for the
     * url.
     */
    private int mediaWidth, mediaHeight;

    private boolean mediaLoaded;
    /**
     * Tick value and clock reading captured from the first frame of each stream; later timestamps
     * are offsets from them.
     */
    private long videoBaseTs;
    private long audioBaseTs;
    private long videoStartNanos;
    private long audioStartNanos;
    /**
     * Cleared by the first push of each stream and never set back, so each base is taken once per
     * presenter.
     */
    private boolean firstVideoFrame = true;
    private boolean firstAudioFrame = true;
    private String filePath;
    private int width;
    private int height;

    public MediaRecordPresenter(FrameListener listener
        , int width, int height
        , String path) throws IOException {
        this.frameListener = listener;
        this.width = width;
        this.height = height;
        this.filePath = path;
        // Rejects a null listener, a width or height below 1, or a null or empty path, and puts
        // the given values in the message.
        if (frameListener == null || this.width < 1 || this.height < 1 || filePath == null || filePath.isEmpty()) {
            throw new IOException(String.format(Locale.US
                    , "View: %s, width: %d, height: %d, filename: %s", listener, width, height, path));
        }
    }

    private void startEncoder() throws IOException {
        // Builds the encoder at the stored size and links it back to this presenter before marking
        // recording active.
        encoder = new MediaTranscodeModel(width, height);
        encoder.setPresenter(this);
        recording = true;
    }

    public int getMediaWidth() {
        return mediaWidth;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isMediaLoaded() {
        return mediaLoaded;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Stops the encoder worker and drops the reference, so later pushes and finishEncoderAsync do
     * nothing until loadMedia runs again.
     */
    public void releaseEncoder() {
        recording = false;
        if (encoder != null) {
            encoder.stopWorker();
            encoder = null;
        }
    }

    /**
     * Only flips the flag and notifies the listener; the encoder is left untouched.
     */
    public void stopRecording() {
        if (!recording) {
            return;
        }
        recording = false;
        frameListener.onRecordingStopped();
    }

    /**
     * Deletes each entry directly inside the cache's rec directory, which createRecordPath fills;
     * does nothing when the directory is absent.
     */
    public static void clearRecordCache(final Context context) {
        final File dir = new File(context.getCacheDir().getAbsolutePath() + "/rec");
        if (!dir.exists()) {
            return;
        }
        File[] recFiles = dir.listFiles();
        for (File file : recFiles) {
            file.delete();
        }
    }

    public void loadMedia(String oplkUrl, boolean isAudio) throws IOException {
        // Video-only media skips the audio query, leaving mediaWidth, mediaHeight and mediaLoaded
        // unchanged.
        if (!isAudio) { 
            startEncoder();
            return;
        }
        
        AudioConnectionManager audioManager = MessageSender.getInstance().getTalkManager();
        // The sample rate and bit rate are stored in the width and height fields, which
        // getMediaWidth and getMediaHeight return.
        mediaWidth = audioManager.getSampleRate(oplkUrl);
        mediaHeight = audioManager.getBitRate(oplkUrl);
        mediaLoaded = true;
        startEncoder();
    }

    public int getMediaHeight() {
        return mediaHeight;
    }



    public void pushVideoFrame(Bitmap bitmap, long videoTime) {
        // Out-of-order frames are dropped and equal ticks pass; lastVideoTs starts at 0, so
        // negative ticks are dropped too.
        if (videoTime < lastVideoTs) { 
            return;
        }
        lastVideoTs = videoTime;
        long t = videoTime;
        long frameTs = 0;
        // Example: a first frame at 40 ticks sets the base to 40,000,000 and stamps it with the
        // current nanoTime N; a later frame at 73 ticks gets N + 33,000,000.
        if (firstVideoFrame) {
            firstVideoFrame = false;
            videoBaseTs = t * 1000 * 1000;
            videoStartNanos = System.nanoTime();
            frameTs = videoStartNanos;
        } else {
            frameTs = videoStartNanos + (t * 1000 * 1000 - videoBaseTs);
        }
        if (encoder != null) {
            encoder.feedBitmap(bitmap, frameTs);
        }
    }

    /**
     * Audio has no ordering check. Ticks are scaled by 1,000 and offset from nanoTime/1000, so a
     * first frame at 100 ticks gives base 100,000 and start M, and a frame at 120 ticks gets M +
     * 20,000.
     */
    public void pushAudioFrame(byte[] audioData, long audioTicks) {
        long frameTs = 0;
        if (firstAudioFrame) {
            firstAudioFrame = false;
            audioBaseTs = audioTicks * 1000;
            audioStartNanos = System.nanoTime() / 1000;
            frameTs = audioStartNanos;
        } else {
            frameTs = audioStartNanos + (audioTicks * 1000 - audioBaseTs);
        }
        if (encoder != null) {
            encoder.feedAudio(audioData, frameTs);
        }
    }

    /**
     * With no encoder the listener is never called. The thread uses the encoder held when this
     * method is called.
     */
    public void finishEncoderAsync(OnFinishListener listener) {
        final MediaTranscodeModel current = encoder;
        if (current == null) {
            return;
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                current.finish(listener);
            }
        }).start();
    }

    public static boolean supportsGles2(final Context context) {
        if (context == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 or more means
        // OpenGL ES 2.0 or later; API level 21 is also required.
        boolean grantedGLES2 = info.reqGlEsVersion >= 0x20000;
        boolean grantedLevel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        boolean satisfied = grantedGLES2 && grantedLevel;
        Log.i(TAG
            , "Supported GLES 2.0: " + grantedGLES2
                + ", satisfied request API level: " + grantedLevel);
        return satisfied;
    }

    public static String createRecordPath(final Context context
        , final String uid
        , final String camId
        , final long time) {
        File dir = new File(context.getCacheDir().getAbsolutePath() + "/rec");
        // Returns null when the rec directory is missing and cannot be created.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }

        // The time is formatted as yyyyMMddHHmmss in the device's default locale.
        String atTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(time);
        boolean validData = ValueChecks.isNonEmptyValue(uid)
            && ValueChecks.isNonEmptyValue(camId) && ValueChecks.isNonEmptyValue(atTime);
        // Any empty part gives the fixed name rec-unknown.mp4; otherwise the name is
        // rec-uid-camId-time.mp4 inside the rec directory.
        String validName = validData ? ("-" + uid + "-" + camId + "-" + atTime) : "-unknown";
        return dir.getAbsolutePath() + "/rec" + validName + ".mp4";
    }
}
