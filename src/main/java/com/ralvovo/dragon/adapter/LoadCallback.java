/*
 * Runs a per-key countdown that writes the remaining seconds into a TextView once a second. start
 * sets up the view, listener and position, creates and starts the CountDownTimer, and tells
 * DeviceManager that the timer for the key is on. When the countdown ends, finish shows "0:00" and
 * reports the key and position to the Listener. stop cancels and switches the DeviceManager flag
 * off; cancel only stops the countdown. stop and cancel both expect start to have created the
 * timer first.
 */
package com.ralvovo.dragon.adapter;

import android.os.CountDownTimer;
import android.widget.TextView;

import app.control.DeviceManager;

public class LoadCallback {
    private String key;
    private CountDownTimer timer;
    private long duration;
    private TextView textView;
    private Listener callback;
    /**
     * Stays -1 until start supplies a position, and that value is what the listener receives.
     */
    private int position = -1;
    private long remainingMs;

    public LoadCallback(String key) {
        this.key = key;
    }

    /**
     * Unlike stop, finish does not call toggleTimer, so the DeviceManager flag for the key is left
     * as start set it.
     */
    private void finish() {
        try {
            if (textView != null)
                textView.setText("0:00");
            callback.onLoadResult(key, position);
            // Any exception is swallowed, such as one from a missing listener, and that also skips
            // this cancel.
            timer.cancel();
        } catch (Exception e) {
        }
    }

    public void stop() {
        try {
            timer.cancel();
            DeviceManager.getInstance().toggleTimer(key, false);
        } catch (Exception e) {
        }
    }

    public interface Listener {
        void onLoadResult(String key, int position);
    }

    /**
     * Callers' name for stop().
     */
    public void onLoaded() {
        stop();
    }

    public void start(long duration, TextView textView, Listener callback, int position) {
        this.duration = duration;
        this.textView = textView;
        this.callback = callback;
        this.position = position;

        // The tick interval is 1000 ms, and onTick receives the milliseconds still left.
        timer = new CountDownTimer(this.duration, 1000) {
            public void onTick(long millisUntilFinished) {
                remainingMs = millisUntilFinished;
                updateText(millisUntilFinished);
            }
            public void onFinish() {
                finish();
            }
        };
        timer.start();

        DeviceManager.getInstance().toggleTimer(key, true);
    }

    /**
     * Has no null check, so it throws if called before start.
     */
    public void cancel() {
        timer.cancel();
    }

    private void updateText(long millisUntilFinished) {
        try {
            // Integer division truncates: 9500 ms gives 9 and shows "00:09", while 42000 ms gives
            // 42 and shows "00:42".
            long seconds = millisUntilFinished / 1000;
            if(seconds < 10)
                textView.setText("00:0" + seconds);
            else
                textView.setText("00:" + seconds);
        } catch (Exception e) {
        }
    }
}
