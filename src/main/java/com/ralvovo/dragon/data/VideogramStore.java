package com.ralvovo.dragon.data;

import android.content.Context;

import com.ralvovo.dragon.listener.SnapshotListener;
import com.ralvovo.dragon.util.DataKey;
import com.ralvovo.dragon.util.ViewUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The watch's copy of the phone's videogram events: OPU id to event id to the event's fields, as
 * the phone sends it in VIDEOGRAM_DEVICE_LIST, with each event's cameras under
 * VIDEOGRAM_EVENT_IPCAM_ID (camera id to [snapshot path, snapshot key]). The snapshots the phone
 * sends are kept in memory and as JPEG files under the store id (the user name). Events whose detail
 * is wanted stay pending until every camera's snapshot is here; the listener is asked to fetch the
 * missing ones once each.
 */
public class VideogramStore {
    private final Context context;
    private final String storeId;
    private JSONObject devices = new JSONObject();
    private final HashMap<String, byte[]> snapshots = new HashMap<String, byte[]>();
    private final ArrayList<String> pendingEventIds = new ArrayList<String>();
    private final ArrayList<String> requested = new ArrayList<String>();
    private SnapshotListener listener;

    public VideogramStore(Context context, String storeId) {
        this.context = context;
        this.storeId = storeId;
    }

    public void setListener(SnapshotListener listener) {
        this.listener = listener;
    }

    /**
     * Takes the phone's event list, then asks for the snapshots the pending events still miss.
     */
    public void updateDevices(String data) throws JSONException {
        ArrayList<String> pending;
        synchronized (this) {
            devices = new JSONObject(data);
            pending = new ArrayList<String>(pendingEventIds);
        }
        for (String eventId : pending) {
            checkSnapshots(eventId);
        }
    }

    public synchronized JSONObject getOpuEvents(String opuId) {
        return opuId == null ? null : devices.optJSONObject(opuId);
    }

    /**
     * The event with this id under any OPU, or null.
     */
    public synchronized JSONObject getEvent(String videogramId) {
        JSONArray opuIds = devices.names();
        for (int i = 0; opuIds != null && i < opuIds.length(); i++) {
            JSONObject opu = devices.optJSONObject(opuIds.optString(i));
            if (opu != null && opu.optJSONObject(videogramId) != null) {
                return opu.optJSONObject(videogramId);
            }
        }
        return null;
    }

    /**
     * The event's detail is wanted: it stays pending until all its snapshots are here.
     */
    public void prepareEvent(String videogramId) {
        synchronized (this) {
            if (!pendingEventIds.contains(videogramId)) {
                pendingEventIds.add(videogramId);
            }
        }
        checkSnapshots(videogramId);
    }

    /**
     * The event or its camera list is not here yet: it is waited for in the next event list.
     */
    public void requestEvent(String videogramId) {
        synchronized (this) {
            if (!pendingEventIds.contains(videogramId)) {
                pendingEventIds.add(videogramId);
            }
        }
        if (listener != null) {
            listener.onSnapshotRequested(videogramId, DataKey.VIDEOGRAM_DEVICE_LIST);
        }
    }

    public synchronized ArrayList<String> getPendingEventIds() {
        return pendingEventIds;
    }

    /**
     * A snapshot the phone sent: kept, written to a file, and the event is told about.
     */
    public void store(String userName, String eventId, String ipcamId, String time, byte[] jpeg) {
        synchronized (this) {
            snapshots.put(eventId + "-" + ipcamId, jpeg);
            ViewUtils.saveJpeg(userName, eventId + "-" + ipcamId + "-" + time, context, jpeg);
        }
        if (listener != null) {
            listener.onSnapshotUpdate(eventId, ipcamId, time, true);
        }
        checkSnapshots(eventId);
    }

    /**
     * The snapshot of one camera of an event, from memory or from its file; null when there is none.
     */
    public synchronized byte[] getSnapshot(String eventId, String ipcamId) {
        byte[] jpeg = snapshots.get(eventId + "-" + ipcamId);
        if (jpeg == null) {
            jpeg = ViewUtils.loadJpeg(storeId, eventId + "-" + ipcamId + "-" + snapshotKey(eventId, ipcamId), context);
            if (jpeg != null) {
                snapshots.put(eventId + "-" + ipcamId, jpeg);
            }
        }
        return jpeg;
    }

    /**
     * The names of the snapshot files kept for this store.
     */
    public ArrayList<String> getVideogramIds() {
        return ViewUtils.listCachedFiles(storeId, context);
    }

    /**
     * Drops the events and the waits; the files stay.
     */
    public void clear() {
        ArrayList<String> canceled;
        synchronized (this) {
            devices = new JSONObject();
            snapshots.clear();
            requested.clear();
            canceled = new ArrayList<String>(pendingEventIds);
            pendingEventIds.clear();
        }
        if (listener != null) {
            for (String eventId : canceled) {
                listener.onSnapshotCanceled(eventId, DataKey.VIDEOGRAM_EVENT_MESSAGE);
            }
        }
    }

    public synchronized String dump() {
        return devices.toString() + " pending:" + pendingEventIds + " snapshots:" + snapshots.keySet();
    }

    private String snapshotKey(String eventId, String ipcamId) {
        JSONObject event = getEvent(eventId);
        JSONObject ipcams = event != null ? event.optJSONObject(DataKey.VIDEOGRAM_EVENT_IPCAM_ID.name()) : null;
        JSONArray ipcam = ipcams != null ? ipcams.optJSONArray(ipcamId) : null;
        return ipcam != null ? ipcam.optString(1) : "";
    }

    /**
     * Asks once for each missing snapshot of a pending event; an event with all of them is no
     * longer pending.
     */
    private void checkSnapshots(String eventId) {
        JSONObject event = getEvent(eventId);
        JSONObject ipcams = event != null ? event.optJSONObject(DataKey.VIDEOGRAM_EVENT_IPCAM_ID.name()) : null;
        if (ipcams == null || ipcams.length() == 0) {
            return;
        }
        boolean complete = true;
        JSONArray ids = ipcams.names();
        for (int i = 0; i < ids.length(); i++) {
            String ipcamId = ids.optString(i);
            if (getSnapshot(eventId, ipcamId) == null) {
                complete = false;
                boolean ask;
                synchronized (this) {
                    ask = !requested.contains(eventId + "-" + ipcamId);
                    if (ask) {
                        requested.add(eventId + "-" + ipcamId);
                    }
                }
                if (ask && listener != null) {
                    listener.onSnapshotUpdate(eventId, ipcamId, snapshotKey(eventId, ipcamId), false);
                }
            }
        }
        if (complete) {
            synchronized (this) {
                pendingEventIds.remove(eventId);
            }
        }
    }
}
