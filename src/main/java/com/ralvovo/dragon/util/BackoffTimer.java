/*
 * Hands out named counters whose delays run 1, 2, 4, 8 ... seconds. Each nextDelayMillis call
 * moves the index up by one, and once the index passes maxIndex it wraps to 0, a one-second delay.
 * The highest index is that of the largest power of two not above min(2^exponent, cap); setCap and
 * setExponent recompute it, and when that limit is zero it falls back to 5, a 32-second peak.
 * getTimer keeps one timer per name in static maps, each paired with a started HandlerThread whose
 * Handler is posted the timer, whose run does nothing.
 */
package com.ralvovo.dragon.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.HashMap;

/** Exponential backoff handler, customizable cap limiter */
@SuppressWarnings("unused")
public class BackoffTimer implements Runnable {

    private static HashMap<String, BackoffTimer> timerList = new HashMap<>();
    private static HashMap<String, HandlerThread> timerThreads = new HashMap<>();
    private static HashMap<String, Handler> timerHandlers = new HashMap<>();
    private int exponent;
    private int counter;
    private int maxIndex;
    private int cap;
    private int capValue;

    /**
     * Builds the timer, thread and handler only on the first request for a name. An exception is
     * logged with the name as tag, and whatever the timer map then holds is returned.
     */
    public static BackoffTimer getTimer(String timerName) {
        try {
            if (timerList.get(timerName) == null) {
                timerList.put(timerName, new BackoffTimer());
                timerThreads.put(timerName, new HandlerThread(timerName));
                timerThreads.get(timerName).start();
                timerHandlers.put(timerName, new Handler(timerThreads.get(timerName).getLooper()));
                timerHandlers.get(timerName).post(timerList.get(timerName));
            }
        } catch (Exception e) {
            Log.e(timerName, "T4Timer newTimer Exception :" + e);
        }
        return timerList.get(timerName);
    }

    private void setCounter(int counter) {
        this.counter = counter;
    }

    public int getCap() {
        return cap;
    }

    public int getExponent() {
        return exponent;
    }

    /**
     * Resets the backoff index to zero, as well as the cap, and exponent
     */
    public BackoffTimer reset() {
        // Afterwards cap and exponent are both zero, so the index ceiling is 5 and the next delays
        // are 2, 4, 8, 16 and 32 seconds, then 1.
        setCap(0);
        setExponent(0);
        setCounter(0);
        return this;
    }

    /**
     * Sets the maximum wait time, in seconds.
     */
    @SuppressWarnings("UnusedReturnValue")
    public BackoffTimer setCap(int cap) {
        // maxIndex refreshes capValue first, so the index limit follows the new cap and exponent.
        this.cap = cap;
        maxIndex(true);
        computeCap(true);
        return this;
    }

    public BackoffTimer setExponent(int exponent) {
        this.exponent = exponent;
        maxIndex(true);
        computeCap(true);
        return this;
    }

    @SuppressWarnings({"StatementWithEmptyBody", "WeakerAccess"})
    public long nextDelayMillis() {
        // Incrementing before reading means the first call after reset returns 2000, not 1000.
        counter++;
        if (counter > maxIndex(false)) { // wrap around once past the highest index
            counter = 0;
        }
        return powerOfTwo(counter) * 1000;
    }

    /**
     * Example: exponent 4 and cap 10 give a limit of min(16, 10) = 10; 1, 2, 4 and 8 fit, so the
     * index stops at 3. Without recompute the stored index is returned, except that a zero limit
     * always yields 5.
     */
    private int maxIndex(boolean recompute) {
        int limit = computeCap(recompute);
        if (limit != 0) {
            if (recompute) {
                int i = 0;
                while (powerOfTwo(i) <= limit) {
                    i++;
                }
                i -= 1;
                if (i >= 0) {
                    maxIndex = i;
                } else {
                    maxIndex = 0;
                }
            }
        } else {
            maxIndex = 5;
        }
        return maxIndex;
    }

    private int computeCap(boolean recompute) {
        if (getCap() == 0 && getExponent() == 0) {
            capValue = 0;
        } else {
            if (recompute) {
                capValue = (int) Math.pow(2, getExponent()); // compute new possible cap
                if (capValue > getCap()) { // compare new possible cap
                    capValue = getCap();
                }
            }
        }
        return capValue;
    }

    @SuppressWarnings("WeakerAccess")
    public int powerOfTwo(int index) {
        return (int) (Math.pow(2, index));
    }

    public long currentDelayMillis() {
        return powerOfTwo(counter) * 1000;
    }

    @Override
    public void run() {
        //Nothing to do here.
    }
}
