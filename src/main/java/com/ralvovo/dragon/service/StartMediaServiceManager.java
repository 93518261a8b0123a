/*
 * Counts the callers that share one MediaServiceConnection to StartMediaTimeoutCheckService. The
 * first startMediaService creates and starts the connection, and each later call only raises the
 * count. stopMediaService stops and releases the connection once the count is back to zero.
 * sendCheckRequest passes start or stop check requests for camera uids through that connection,
 * and a message with what 4 coming back is handed to the registered listener. Every start should
 * be paired with one stop, and only getInstance is synchronized.
 */
package com.ralvovo.dragon.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ralvovo.utils.MediaUtils;

import java.util.ArrayList;

/**
 * Singleton class to create or remove StartMediaTimeoutCheckService
 * Contents inside the method should be atomic as it is not thread safe
 */
public class StartMediaServiceManager {
    private static final String TAG = "b";

    private static StartMediaServiceManager instance;

    private int usageCount = 0;

    private MediaServiceConnection service;
    private MediaServiceConnection.TimeoutListener listener;

    private StartMediaServiceManager() {    }

    // Singleton pattern
    public static synchronized StartMediaServiceManager getInstance() {
        if (instance == null) {
            instance = new StartMediaServiceManager();
        }
        return instance;
    }

    public void startMediaService(Context context) {
        Log.d(TAG, "createStartMediaService mStartMediaServiceUsageCount:" + usageCount);
        // The count rises even when the connection already exists and the method returns early, so
        // each call needs its own matching stopMediaService.
        usageCount++;
        MediaUtils.resetQueue();

        if (service != null) {
            return;
        }

        try {
            // The Handler is built without a Looper, so it uses the calling thread's Looper. The
            // listener is read only when a message arrives.
            service = new MediaServiceConnection(context, StartMediaTimeoutCheckService.class, new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    // 4: media start timeout
                    if (msg.what == 4 && listener != null) {
                        listener.onStartMediaTimeout((String) msg.obj);
                    }
                }
            });
            Log.d(TAG, "StartMediaTimeoutCheckService is starting");
            service.start();
        } catch (Throwable e) {
        }
    }

    /**
     * The listener may be set before or after startMediaService. While it is null, timeout
     * messages are dropped.
     */
    public void setListener(MediaServiceConnection.TimeoutListener listener) {
        this.listener = listener;
    }

    public void stopMediaService() {
        Log.d(TAG, "destroyStartMediaService mStartMediaServiceUsageCount:" + usageCount);
        // This keeps the count from going negative. For start, start, stop, stop the count goes 2,
        // then 1 with the connection kept, then 0 with it stopped, and a third stop returns here.
        if (usageCount <= 0) {
            Log.d(TAG, "No usage count, just return destroyStartMediaService");
            return;
        }

        usageCount--;
        if (service != null && usageCount == 0) {
            try {
                Log.d(TAG, "StartMediaTimeoutCheckService stopped");
                service.stop();
                service.release();
                service = null;
            } catch (Throwable e) {
            }
        }
    }

    public void sendCheckRequest(boolean start, ArrayList<String> cameraUids) {
        // Requests sent before the first start or after the last stop are dropped.
        if (service == null) {
            return;
        }
        // 2: start checking, 3: stop checking
        int what = start ? 2 : 3;
        try {
            service.send(Message.obtain(null, what, cameraUids), true);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
