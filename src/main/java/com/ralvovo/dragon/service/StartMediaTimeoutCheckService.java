/*
 * Watches media start for each camera uid on a background HandlerThread. A message with what 2
 * schedules a check 40 seconds later for each uid whose tour is not ready, and what 3 cancels
 * pending checks for those uids. When a check fires, it compares the current time with
 * MediaUtils.getMediaPosition(uid). If more than 40 seconds have passed and the task is still
 * running, it sends message 4 with the uid back and stops the media. Otherwise it schedules the
 * check again. onCreate must run before any message arrives, because processChecks uses handler.
 */
package com.ralvovo.dragon.service;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.ralvovo.model.ProductTourManager;
import com.ralvovo.utils.MediaUtils;

import java.util.ArrayList;

public class StartMediaTimeoutCheckService extends BaseMessageService {
    private static final String TAG = StartMediaTimeoutCheckService.class.getSimpleName();

    /**
     * The value is in milliseconds (40 seconds). It serves as both the check delay and the timeout
     * threshold in isTimedOut.
     */
    private static final long MESSAGE_DELAY = 40000;

    private static final int MESSAGE_TIMEOUT_CHECK = 1;

    private volatile Looper looper;
    private volatile TimeoutHandler handler;

    @Override
    public void onCreate() {
        synchronized (StartMediaTimeoutCheckService.class) {
            HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            looper = thread.getLooper();
            handler = new TimeoutHandler(looper);
        }
    }

    @Override
    public void onDestroy() {
        if (looper != null) {
            // Quitting the looper drops all pending checks, so no timeout fires after destroy.
            looper.quit();
        }
        super.onDestroy();
    }

    private void scheduleTimeoutCheck(String cameraUid) {
        // Putting the uid in obj is what lets processChecks cancel this uid's checks with
        // removeMessages.
        handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_TIMEOUT_CHECK, cameraUid), MESSAGE_DELAY);
    }

    @Override
    public void onMessage(Message msg) {
        // 2: start checking the given uids, 3: stop checking them
        switch (msg.what) {
            case 2:
                // msg.obj must be an ArrayList of uid strings, as
                // StartMediaServiceManager.sendCheckRequest sends.
                processChecks(true, (ArrayList<String>) msg.obj);
                break;
            case 3:
                processChecks(false, (ArrayList<String>) msg.obj);
                break;
            default:
                break;
        }
    }

    private void processChecks(boolean start, ArrayList<String> cameraUids) {
        if (start) {
            for (String uid : cameraUids) {
                // Uids whose tour is ready get no check at all.
                if (!(ProductTourManager.isCameraTourReady(uid))) {
                    scheduleTimeoutCheck(uid);
                }
            }
        } else {
            for (String uid : cameraUids) {
                handler.removeMessages(MESSAGE_TIMEOUT_CHECK, uid);
            }
        }
    }

    private boolean isTimedOut(String uid) {
        long lastCheck = MediaUtils.getMediaPosition(uid);
        long current = System.currentTimeMillis();
        // For a check scheduled at time s with a last position at s+10000, the first run at
        // s+40000 gives 30000, so it reschedules. The run at s+80000 gives 70000 and times out.
        return current - lastCheck > MESSAGE_DELAY;
    }

    private class TimeoutHandler extends Handler {

        public TimeoutHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_TIMEOUT_CHECK: {
                    String uid = (String) msg.obj;
                    if (isTimedOut(uid)) {
                        Log.d(TAG, "Timeout for MESSAGE_TIMEOUT_CHECK");
                        // If the task is no longer running, nothing is sent and no new check is
                        // scheduled, so checking for this uid ends.
                        if (MediaUtils.isTaskRunning(uid)) {
                            Log.d(TAG, "Timeout!! Send timeout broadcast to " + uid);
                            // 4: media start timeout
                            StartMediaTimeoutCheckService.this.sendMessage(Message.obtain(null, 4, uid));
                            MediaUtils.stopMedia(uid);
                        }
                    } else {
                        scheduleTimeoutCheck(uid);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Setup and teardown happen in onCreate and onDestroy, so no work is needed here.
     */
    @Override
    public void onStartService() {

    }

    @Override
    public void onStopService() {

    }
}
