/*
 * Plays incoming audio and forwards recorded audio through a single WebRTCRecPlay player.
 * playAudio and startRecordingTo both create the player on first use, with the same sample rate
 * and channel count and with AEC turned off. Once recording starts, this class observes the
 * player, and each recorded byte[] chunk reaches update. update sends the chunk to
 * ConfAudioHandler in conference mode, and otherwise to the target through the talk manager taken
 * from MessageSender.
 */
package com.ralvovo.dragon.media;

import android.content.Context;
import android.util.Log;

import com.ralvovo.dragon.conference.ConfAudioHandler;
import com.ralvovo.natives.avcodec.WebRTCRecPlay;

import app.control.MessageSender;
import app.filemedia.AudioConnectionManager;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

@Deprecated
public class AudioChannel implements Observer {

    private final String TAG = AudioChannel.class.toString();
    public WebRTCRecPlay player = null;
    private AudioConnectionManager uploader;
    private String recordTarget;
    private int channels = 4;
    private boolean narrowband = false;
    private int sampleRate = 8000;
    private boolean playing = false;
    private boolean useConference = false;
    private boolean encrypted;
    private Context context;

    public AudioChannel(boolean narrowband, int channels, Context context) {
        this.narrowband = narrowband;
        this.context = context;
        // Any mode other than narrowband doubles the rate from the 8000 Hz default to 16000 Hz.
        // Setup reads this rate only when the player is first created, so it is fixed from then
        // on.
        if (!this.narrowband)
            sampleRate = 16000;
    }

    public void setUseConference(boolean useConference) {
        this.useConference = useConference;
    }

    public void startPlayback() {
        if (player != null) {
            // Play is called with false, and the flag is cleared so that the next playAudio call
            // starts playback again.
            player.Play("test", false);
            playing = false;
        }
    }

    public void stopRecording() {
        if (player != null) {
            Log.i(TAG, "Stop Record ");
            player.Record("test", false);
            // Once removed as an observer, update stops receiving chunks. Clearing uploader also
            // makes any chunk still in flight get dropped in the non-conference path.
            player.deleteObserver(this);
        }
        uploader = null;
        recordTarget = null;
    }

    @Override
    public void update(Observable observable, Object obj) {
        if (obj instanceof byte[]) {
            byte[] data = (byte[]) obj;
            if (useConference)
                ConfAudioHandler.getInstance().sendAudio(data, data.length);
            else {
                // The field is read once, so the null check and the send use the same reference
                // even if stopRecording clears the field in between.
                AudioConnectionManager current = uploader;
                if (current != null)
                    current.sendAudioDataTo(recordTarget, encrypted, data, data.length);
            }
        }
    }

    public void playAudio(byte[] data, int offset, int length) {
        try {
            if (player == null) {

                player = new WebRTCRecPlay();
                player.init(context, new WeakReference<>(player));
                //Turn off AEC by default
                player.Setup(sampleRate, channels, true);
                player.EnableAEC(false, 5);
            }
            // Play is retried on every call until it returns 0; only then is playback marked as
            // running.
            if (!playing) {
                if (player.Play("test", true) == 0) {
                    playing = true;
                }
            }

            if (data != null)
                player.Sendtojni(Arrays.copyOfRange(data, offset, offset + length), length);

        } catch (Throwable e) {

            e.printStackTrace();
        }
    }

    // Starts recording and registers this as an observer of the recorder
    public void startRecording(String target) {
        startRecordingTo(target, false);
    }

    public void startRecordingTo(String target, boolean isEncrypted) {
        recordTarget = target;
        encrypted = isEncrypted;
        if (player == null) {
            player = new WebRTCRecPlay();
            player.init(context, new WeakReference<>(player));
            player.Setup(sampleRate, channels, true);
            player.EnableAEC(false, 5);

        }
        // uploader is fetched only outside conference mode, because update sends through
        // ConfAudioHandler when useConference is set.
        if (!useConference)
            uploader = MessageSender.getInstance().getTalkManager();
        player.addObserver(this);
        player.Record("test", true);
    }

    public void resetPlayer() {
        Log.i(TAG, "Reset : ");
        if (player != null) {
            player.reset();
        }
        playing = false;
    }

}
