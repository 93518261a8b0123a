package com.ralvovo.dragon.media.codec;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Records the live view to the presenter's MP4 file: bitmaps are encoded to H.264 and, when the
 * presenter loaded the camera's audio settings, 16-bit mono PCM to AAC, both muxed with
 * MediaMuxer. All codec work runs on one worker thread in the order the frames were fed. If an
 * encoder fails, the presenter is told to stop recording.
 */
public class MediaTranscodeModel {
    private static final String TAG = "MediaTranscodeModel";
    private static final long TIMEOUT_US = 10000;

    private final int width;
    private final int height;
    private final LinkedBlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final Thread worker;
    private volatile boolean running = true;

    private MediaRecordPresenter presenter;
    private MediaCodec videoCodec;
    private MediaCodec audioCodec;
    private MediaMuxer muxer;
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean muxerStarted;
    private boolean failed;

    public MediaTranscodeModel(int width, int height) {
        // The encoder works on whole 2x2 chroma blocks.
        this.width = width & ~1;
        this.height = height & ~1;
        worker = new Thread(this::work, TAG);
        worker.start();
    }

    public void setPresenter(MediaRecordPresenter presenter) {
        this.presenter = presenter;
    }

    /** timestampNanos on the System.nanoTime clock. */
    public void feedBitmap(final Bitmap bitmap, final long timestampNanos) {
        if (bitmap == null || !running) {
            return;
        }
        final Bitmap frame = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        jobs.offer(() -> encodeVideo(frame, timestampNanos / 1000));
    }

    /** timestampMicros on the System.nanoTime clock, in microseconds. */
    public void feedAudio(final byte[] pcm, final long timestampMicros) {
        if (pcm == null || !running) {
            return;
        }
        final byte[] copy = pcm.clone();
        jobs.offer(() -> encodeAudio(copy, timestampMicros));
    }

    /** Ends both streams, closes the file and then tells the listener; blocks until done. */
    public void finish(final MediaRecordPresenter.OnFinishListener listener) {
        final Object done = new Object();
        final boolean[] finished = {false};
        jobs.offer(() -> {
            endStreams();
            release();
            running = false; // frames fed after the stop must not open the file anew (emptying the clip)
            synchronized (done) {
                finished[0] = true;
                done.notifyAll();
            }
        });
        synchronized (done) {
            while (!finished[0] && worker.isAlive()) {
                try {
                    done.wait(500);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        stopWorker();
        if (listener != null) {
            listener.onFinished();
        }
    }

    /** Stops the worker; the file is closed only by finish. */
    public void stopWorker() {
        running = false;
        worker.interrupt();
    }

    private void work() {
        while (running) {
            Runnable job;
            try {
                job = jobs.take();
            } catch (InterruptedException e) {
                break;
            }
            try {
                job.run();
            } catch (Exception e) {
                fail(e);
            }
        }
        release();
    }

    private void prepare() throws IOException {
        if (muxer != null || failed) {
            return;
        }
        muxer = new MediaMuxer(presenter.getFilePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        video.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        video.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 2);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
        video.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        videoCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        videoCodec.configure(video, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        videoCodec.start();
        if (presenter.isMediaLoaded()) {
            int sampleRate = presenter.getMediaWidth() > 0 ? presenter.getMediaWidth() : 8000;
            int bitRate = presenter.getMediaHeight() > 0 ? presenter.getMediaHeight() : 16000;
            MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1);
            audio.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            audio.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            audioCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            audioCodec.configure(audio, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            audioCodec.start();
        }
    }

    private void encodeVideo(Bitmap frame, long timeUs) {
        try {
            prepare();
            if (failed) {
                return;
            }
            Bitmap scaled = frame.getWidth() == width && frame.getHeight() == height
                    ? frame : Bitmap.createScaledBitmap(frame, width, height, true);
            queueInput(videoCodec, toNv12(scaled), timeUs, 0);
            drain(videoCodec, false);
        } catch (Exception e) {
            fail(e);
        }
    }

    private void encodeAudio(byte[] pcm, long timeUs) {
        try {
            prepare();
            if (failed || audioCodec == null) {
                return;
            }
            queueInput(audioCodec, pcm, timeUs, 0);
            drain(audioCodec, false);
        } catch (Exception e) {
            fail(e);
        }
    }

    private void endStreams() {
        if (muxer == null || failed) {
            return;
        }
        try {
            queueInput(videoCodec, new byte[0], System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            drain(videoCodec, true);
            if (audioCodec != null) {
                queueInput(audioCodec, new byte[0], System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drain(audioCodec, true);
            }
        } catch (Exception e) {
            Log.w(TAG, "end of streams", e);
        }
    }

    private void queueInput(MediaCodec codec, byte[] data, long timeUs, int flags) {
        int index = codec.dequeueInputBuffer(TIMEOUT_US * 10);
        if (index < 0) {
            if ((flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                throw new IllegalStateException("no input buffer for end of stream");
            }
            return;
        }
        ByteBuffer buffer = codec.getInputBuffer(index);
        buffer.clear();
        int length = Math.min(data.length, buffer.remaining());
        buffer.put(data, 0, length);
        codec.queueInputBuffer(index, 0, length, timeUs, flags);
    }

    private void drain(MediaCodec codec, boolean untilEnd) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!untilEnd) {
                    return;
                }
                continue;
            }
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (codec == videoCodec) {
                    videoTrack = muxer.addTrack(codec.getOutputFormat());
                } else {
                    audioTrack = muxer.addTrack(codec.getOutputFormat());
                }
                if (videoTrack >= 0 && (audioCodec == null || audioTrack >= 0)) {
                    muxer.start();
                    muxerStarted = true;
                }
                continue;
            }
            if (index < 0) {
                continue;
            }
            ByteBuffer out = codec.getOutputBuffer(index);
            boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
            if (muxerStarted && !config && info.size > 0) {
                out.position(info.offset);
                out.limit(info.offset + info.size);
                muxer.writeSampleData(codec == videoCodec ? videoTrack : audioTrack, out, info);
            }
            codec.releaseOutputBuffer(index, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                return;
            }
        }
    }

    /** ARGB to NV12: full-size Y, then U and V interleaved for each 2x2 block (BT.601). */
    private byte[] toNv12(Bitmap bitmap) {
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] yuv = new byte[width * height * 3 / 2];
        int uv = width * height;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int c = argb[j * width + i];
                int r = (c >> 16) & 0xFF;
                int g = (c >> 8) & 0xFF;
                int b = c & 0xFF;
                yuv[j * width + i] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((j & 1) == 0 && (i & 1) == 0) {
                    yuv[uv++] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uv++] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    private void fail(Exception e) {
        Log.e(TAG, "recording failed", e);
        if (failed) {
            return;
        }
        failed = true;
        release();
        if (presenter != null) {
            presenter.stopRecording();
        }
    }

    private synchronized void release() {
        if (videoCodec != null) {
            try {
                videoCodec.stop();
            } catch (Exception e) {
                // not started
            }
            videoCodec.release();
            videoCodec = null;
        }
        if (audioCodec != null) {
            try {
                audioCodec.stop();
            } catch (Exception e) {
                // not started
            }
            audioCodec.release();
            audioCodec = null;
        }
        if (muxer != null) {
            try {
                if (muxerStarted) {
                    muxer.stop();
                }
            } catch (Exception e) {
                Log.w(TAG, "muxer stop", e);
            }
            muxer.release();
            muxer = null;
            muxerStarted = false;
        }
    }
}
