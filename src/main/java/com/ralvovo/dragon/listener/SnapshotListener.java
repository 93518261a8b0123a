package com.ralvovo.dragon.listener;

import com.ralvovo.dragon.util.DataKey;

/**
 * Told by the watch's VideogramStore about the snapshots of an event's cameras.
 */
public interface SnapshotListener {
    /**
     * ready false: the snapshot of this camera is missing and should be asked for (time is the
     * phone's key for it, or empty); true: it is stored now.
     */
    void onSnapshotUpdate(String videogramId, String ipcamId, String time, boolean ready);

    /**
     * The event's data was asked for again; what names the list it is waited for in.
     */
    void onSnapshotRequested(String videogramId, DataKey what);

    /**
     * The wait for the event ended without it, when the store was cleared.
     */
    void onSnapshotCanceled(String videogramId, DataKey what);
}
