// Stand-in for libstreaming's SessionBuilder (net.majorkernelpanic.streaming), as the fork the app was built with
// offered it, which no registry serves: collects the settings of a camera session and builds it. Only H.264 video
// is encoded; the audio settings are kept for an audio encoder the app never asks for (AUDIO_NONE).
package net.majorkernelpanic.streaming;

import android.content.Context;

import media.stream.transport.sender.SenderAdapter;
import net.majorkernelpanic.streaming.audio.AudioQuality;
import net.majorkernelpanic.streaming.gl.SurfaceView;
import net.majorkernelpanic.streaming.video.VideoQuality;

public class SessionBuilder {
    public static final int VIDEO_NONE = 0;
    public static final int VIDEO_H264 = 1;
    public static final int AUDIO_NONE = 0;

    private static SessionBuilder instance;

    private Context context;
    private SurfaceView surfaceView;
    private int orientation;
    private int videoEncoder = VIDEO_NONE;
    private int audioEncoder = AUDIO_NONE;
    private VideoQuality videoQuality;
    private AudioQuality audioQuality;
    private Session.Callback callback;
    private SenderAdapter senderAdapter;

    public static synchronized SessionBuilder getInstance() {
        if (instance == null) {
            instance = new SessionBuilder();
        }
        return instance;
    }

    public SessionBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public SessionBuilder setSurfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        return this;
    }

    public SessionBuilder setPreviewOrientation(int orientation) {
        this.orientation = orientation;
        return this;
    }

    public SessionBuilder setVideoEncoder(int encoder) {
        this.videoEncoder = encoder;
        return this;
    }

    public SessionBuilder setAudioEncoder(int encoder) {
        this.audioEncoder = encoder;
        return this;
    }

    public SessionBuilder setVideoQuality(VideoQuality quality) {
        this.videoQuality = quality;
        return this;
    }

    public SessionBuilder setAudioQuality(AudioQuality quality) {
        this.audioQuality = quality;
        return this;
    }

    public SessionBuilder setCallback(Session.Callback callback) {
        this.callback = callback;
        return this;
    }

    public SessionBuilder setSenderAdapter(SenderAdapter adapter) {
        this.senderAdapter = adapter;
        return this;
    }

    public Session build() {
        VideoQuality video = videoEncoder == VIDEO_H264 ? videoQuality : null;
        return new Session(surfaceView, orientation, video, senderAdapter, callback);
    }
}
