/*
 * Serializable countdown tied to a named device. Each state change resets the counters and loads a
 * millisecond budget from DeviceAccessPolicy: the timeout for PAUSED, the interval for PLAYING and
 * PREPARED. start marks a time and stop subtracts the time since then from the remaining budget,
 * so several start/stop pairs add up.
 */
package com.ralvovo.model;

import java.io.Serializable;

import com.ralvovo.utils.DeviceAccessPolicy;

public class PlaybackTimer implements Serializable {

    private String name;

    private PlaybackState state;

    private long startedAt = 0;
    private long stoppedAt = 0;

    private long remaining = 0;
    private long elapsed = 0;

    private void subtractElapsed() {
        remaining = (remaining - elapsed);
    }

    public enum PlaybackState {
        PLAYING, PAUSED, PREPARED;
    }

    public void setState(PlaybackState state) {
        this.state = state;
        resetFor(state);
    }

    public PlaybackState getState() {
        return state;
    }

    private int durationFor(PlaybackState state) {
        switch (state) {
            case PAUSED:
                return DeviceAccessPolicy.INSTANCE.getOpuTimeoutMs(name);
            case PREPARED:
            case PLAYING:
                return DeviceAccessPolicy.INSTANCE.getOpuIntervalMs(name);
        }
        return 0;
    }

    /**
     * Gives 1 until a start is recorded after the last reset. After that it gives 0 for PLAYING,
     * -1 for PAUSED and 1 for PREPARED.
     */
    public int getStateCode() {
        if (startedAt == 0 && stoppedAt == 0) {
            return 1;
        }
        if (this.state == PlaybackState.PLAYING) {
            return 0;
        } else if (this.state == PlaybackState.PAUSED) {
            return -1;
        }
        return 1;
    }

    public PlaybackTimer(String name) {
        // name must be set before setState, because resetFor looks up the budget by this name.
        this.name = name;
        setState(PlaybackState.PLAYING);
    }

    public void start() {
        this.startedAt = System.currentTimeMillis();
    }

    /**
     * Does nothing unless start ran since the last stop or reset. For example, remaining 5000 with
     * start at 1000 and stop at 3000 leaves 3000. Nothing clamps remaining, so it can fall below
     * zero.
     */
    public void stop() {
        if (startedAt == 0) {
            return;
        }
        stoppedAt = System.currentTimeMillis();
        elapsed = stoppedAt - startedAt;
        subtractElapsed();
        startedAt = 0;
    }

    public long getRemaining() {
        return this.remaining;
    }

    private void resetFor(PlaybackState state) {
        startedAt = 0;
        stoppedAt = 0;
        remaining = durationFor(state);
        elapsed = 0;
    }
}
