// Stand-in for libstreaming's Session (net.majorkernelpanic.streaming), as the fork the app was built with
// offered it, which no registry serves: shows the camera preview on the session's SurfaceView and, while started,
// encodes the preview frames to H.264 with MediaCodec and hands each access unit (Annex B, SPS/PPS before every
// key frame) as one RTP packet to the video sender of the SenderAdapter. Callbacks come on the main thread.
package net.majorkernelpanic.streaming;

import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;

import media.stream.transport.sender.PacketSender;
import media.stream.transport.sender.SenderAdapter;
import net.majorkernelpanic.streaming.gl.SurfaceView;
import net.majorkernelpanic.streaming.video.VideoQuality;

public class Session {
    public static final int STREAM_VIDEO = 1;
    public static final int ERROR_CAMERA_ALREADY_IN_USE = 0;
    public static final int ERROR_CONFIGURATION_NOT_SUPPORTED = 1;
    public static final int ERROR_OTHER = 6;

    public interface Callback {
        void onBitrateUpdate(long bitrate);

        void onSessionError(int reason, int streamType, Exception e);

        void onPreviewStarted();

        void onSessionConfigured();

        void onSessionStarted();

        void onSessionStopped();
    }

    private static final int RTP_HEADER = 12;
    private static final int PAYLOAD_TYPE = 96;

    private final SurfaceView surfaceView;
    private final int orientation;
    private final VideoQuality quality;
    private final SenderAdapter senderAdapter;
    private final Callback callback;
    private final Handler main = new Handler(Looper.getMainLooper());

    private int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    private Camera camera;
    private boolean previewing;
    private MediaCodec encoder;
    private Thread drainThread;
    private volatile boolean streaming;
    private byte[] codecConfig;
    private int sequence;
    private long bytesThisSecond;
    private long secondStart;

    Session(SurfaceView surfaceView, int orientation, VideoQuality quality,
            SenderAdapter senderAdapter, Callback callback) {
        this.surfaceView = surfaceView;
        this.orientation = orientation;
        this.quality = quality;
        this.senderAdapter = senderAdapter;
        this.callback = callback;
    }

    public synchronized void startPreview() {
        if (previewing) {
            return;
        }
        try {
            camera = Camera.open(cameraId);
            Camera.Parameters params = camera.getParameters();
            if (quality != null) {
                params.setPreviewSize(quality.resX, quality.resY);
            }
            camera.setParameters(params);
            camera.setDisplayOrientation(orientation);
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
            previewing = true;
            post(() -> callback.onPreviewStarted());
        } catch (Exception e) {
            releaseCamera();
            post(() -> callback.onSessionError(ERROR_CAMERA_ALREADY_IN_USE, STREAM_VIDEO, e));
        }
    }

    public synchronized void stopPreview() {
        stop();
        releaseCamera();
    }

    /** Checks the video settings; a session without video or sender cannot stream. */
    public void configure() {
        if (quality == null || senderAdapter == null || senderAdapter.getVideoSender() == null) {
            post(() -> callback.onSessionError(ERROR_CONFIGURATION_NOT_SUPPORTED, STREAM_VIDEO,
                    new IllegalStateException("no H.264 video or no sender")));
            return;
        }
        post(() -> callback.onSessionConfigured());
    }

    public synchronized void start() {
        if (streaming) {
            return;
        }
        try {
            if (!previewing) {
                startPreview();
            }
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, quality.resX, quality.resY);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            format.setInteger(MediaFormat.KEY_BIT_RATE, quality.bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, quality.framerate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            streaming = true;
            secondStart = System.currentTimeMillis();
            bytesThisSecond = 0;
            final MediaCodec codec = encoder;
            camera.setPreviewCallback((data, cam) -> feed(codec, data));
            drainThread = new Thread(() -> drain(codec), "Session-H264");
            drainThread.start();
            post(() -> callback.onSessionStarted());
        } catch (Exception e) {
            stop();
            post(() -> callback.onSessionError(ERROR_OTHER, STREAM_VIDEO, e));
        }
    }

    public synchronized void stop() {
        if (!streaming) {
            return;
        }
        streaming = false;
        if (camera != null) {
            camera.setPreviewCallback(null);
        }
        if (drainThread != null) {
            drainThread.interrupt();
            drainThread = null;
        }
        try {
            encoder.stop();
        } catch (Exception e) {
            // already stopped
        }
        encoder.release();
        encoder = null;
        codecConfig = null;
        post(() -> callback.onSessionStopped());
    }

    public boolean isStreaming() {
        return streaming;
    }

    public synchronized void switchCamera() {
        boolean wasStreaming = streaming;
        boolean wasPreviewing = previewing;
        stop();
        releaseCamera();
        cameraId = cameraId == Camera.CameraInfo.CAMERA_FACING_BACK
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        if (wasPreviewing) {
            startPreview();
        }
        if (wasStreaming) {
            start();
        }
    }

    public synchronized void release() {
        stopPreview();
    }

    private void releaseCamera() {
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (Exception e) {
                // not previewing
            }
            camera.release();
            camera = null;
        }
        previewing = false;
    }

    /** The camera gives NV21; the encoder takes NV12, so each chroma pair is swapped. */
    private void feed(MediaCodec codec, byte[] nv21) {
        if (!streaming || nv21 == null) {
            return;
        }
        try {
            int in = codec.dequeueInputBuffer(10000);
            if (in < 0) {
                return;
            }
            ByteBuffer buffer = codec.getInputBuffer(in);
            int ySize = quality.resX * quality.resY;
            int length = Math.min(nv21.length, buffer.capacity());
            byte[] nv12 = new byte[length];
            System.arraycopy(nv21, 0, nv12, 0, Math.min(ySize, length));
            for (int i = ySize; i + 1 < length; i += 2) {
                nv12[i] = nv21[i + 1];
                nv12[i + 1] = nv21[i];
            }
            buffer.clear();
            buffer.put(nv12);
            codec.queueInputBuffer(in, 0, length, System.nanoTime() / 1000, 0);
        } catch (Exception e) {
            // the encoder was stopped meanwhile
        }
    }

    private void drain(MediaCodec codec) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (streaming && !Thread.currentThread().isInterrupted()) {
            int out;
            try {
                out = codec.dequeueOutputBuffer(info, 10000);
            } catch (Exception e) {
                break;
            }
            if (out < 0) {
                continue;
            }
            ByteBuffer buffer = codec.getOutputBuffer(out);
            byte[] unit = new byte[info.size];
            buffer.position(info.offset);
            buffer.get(unit, 0, info.size);
            codec.releaseOutputBuffer(out, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                codecConfig = unit;
                continue;
            }
            if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 && codecConfig != null) {
                byte[] withConfig = new byte[codecConfig.length + unit.length];
                System.arraycopy(codecConfig, 0, withConfig, 0, codecConfig.length);
                System.arraycopy(unit, 0, withConfig, codecConfig.length, unit.length);
                unit = withConfig;
            }
            send(unit, info.presentationTimeUs);
        }
    }

    /** One RTP packet per access unit; a unit larger than a packet goes in pieces, marked on the last. */
    private void send(byte[] unit, long presentationTimeUs) {
        PacketSender sender = senderAdapter.getVideoSender();
        long timestamp = presentationTimeUs * 90 / 1000;
        int room = sender.getMaxPacketSize() - RTP_HEADER;
        for (int offset = 0; offset < unit.length; offset += room) {
            int length = Math.min(room, unit.length - offset);
            boolean last = offset + length >= unit.length;
            byte[] packet = sender.requestBuffer();
            packet[0] = (byte) 0x80;
            packet[1] = (byte) ((last ? 0x80 : 0) | PAYLOAD_TYPE);
            packet[2] = (byte) (sequence >> 8);
            packet[3] = (byte) sequence;
            sequence = (sequence + 1) & 0xFFFF;
            packet[4] = (byte) (timestamp >> 24);
            packet[5] = (byte) (timestamp >> 16);
            packet[6] = (byte) (timestamp >> 8);
            packet[7] = (byte) timestamp;
            packet[8] = packet[9] = packet[10] = packet[11] = 0;
            System.arraycopy(unit, offset, packet, RTP_HEADER, length);
            sender.commitBuffer(RTP_HEADER + length);
        }
        bytesThisSecond += unit.length;
        long now = System.currentTimeMillis();
        if (now - secondStart >= 1000) {
            final long bitrate = bytesThisSecond * 8000 / (now - secondStart);
            bytesThisSecond = 0;
            secondStart = now;
            post(() -> callback.onBitrateUpdate(bitrate));
        }
    }

    private void post(Runnable r) {
        if (callback != null) {
            main.post(r);
        }
    }
}
