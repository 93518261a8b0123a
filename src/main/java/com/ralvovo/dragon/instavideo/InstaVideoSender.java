package com.ralvovo.dragon.instavideo;

import com.ralvovo.dragon.media.AudioRecorder;
import com.ralvovo.utils.FileUtils;

import app.control.MessageSender;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Sends the microphone to the share targets while started: each block of samples goes through
 * the talk manager to the first target that has a bridge.
 */
public class InstaVideoSender implements Observer {
    private final int sampleRate;
    private ArrayList<String> targets = new ArrayList<String>();

    public InstaVideoSender(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public synchronized void setTargets(ArrayList<String> targets) {
        this.targets = new ArrayList<String>(targets);
    }

    public void start() {
        AudioRecorder.Companion.getInstance().subscribe(this, sampleRate);
    }

    public void stop() {
        AudioRecorder.Companion.getInstance().unsubscribe(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        ArrayList<String> to;
        synchronized (this) {
            to = targets;
        }
        if (to.isEmpty()) {
            return;
        }
        byte[] bytes = FileUtils.shortsToBytes((short[]) data);
        MessageSender.getInstance().getTalkManager().sendAudioDataToAny(to, false, bytes, bytes.length);
    }
}
