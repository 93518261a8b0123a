/*
 * Caches event data and camera snapshots for devices in two structures. The first is a JSON tree
 * of device id, then event id, then field name, where the VIDEOGRAM_EVENT_IPCAM_ID field maps each
 * camera id to an array of snapshot path and image key. The second is an in-memory byte map of
 * event, camera and key, mirrored to JPEG files through ViewUtils. syncOpu and syncEvent prune and
 * extend the tree to match given id lists, while setOpu and setEvent create missing nodes on
 * demand and write fields through updateIfChanged and putItem, which notify the listener when one
 * is set. The snapshot methods find an event's device with findDeviceForEvent, so an event must
 * already sit under some device before its snapshots or images can be recorded.
 */
package com.ralvovo.dragon.sorted;

import android.content.Context;
import android.util.Pair;

import com.ralvovo.dragon.callbacks.ServiceCallback;
import com.ralvovo.dragon.util.BoxLogger;
import com.ralvovo.dragon.util.DataKey;
import com.ralvovo.dragon.util.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnapshotCache {
    /**
     * Chooses which listener callback putItem uses after a field is written.
     */
    private enum EventType {
        OPU, EVENT, IPCAME;
    }

    private static final String TAG = "c";
    /**
     * Cached file names for the device, loaded at construction and refreshed by getOrLoadImage.
     */
    private ArrayList<String> keys = new ArrayList<String>();
    private JSONObject _json = new JSONObject();
    private static BoxLogger logger = BoxLogger.getInstance(TAG, 3);
    /**
     * Image bytes keyed by event id, then camera id (or image type), then image key.
     */
    private HashMap<String, HashMap<String, HashMap<String, byte[]>>> _images = new HashMap<String, HashMap<String, HashMap<String, byte[]>>>();
    private final Context context;

    public SnapshotCache(final Context context, final String opuId) {
        super();
        this.context = context;
        keys = ViewUtils.listCachedFiles(opuId, context);

    }

    private ServiceCallback _listener;

    /**
     * Device entries not in the list are removed with all their events, and listed devices without
     * an entry get an empty object. Existing entries keep their contents.
     */
    public void syncOpu(final ArrayList<String> opus) {
        JSONArray names = _json.names();
        if (!ViewUtils.isNonEmpty(names)) {
            names = new JSONArray();
        }
        // The device names are read before the lock, so both loops work on the keys as they were
        // at the start.
        synchronized (this) {
            for (int i = 0; i < names.length(); i++) {
                if (!opus.contains(names.opt(i))) {
                    _json.remove(names.optString(i));
                }
            }

            for (final String opu : opus) {
                boolean found = false;
                for (int i = 0; i < names.length(); i++) {
                    if (names.opt(i).equals(opu)) {
                        found = true;
                    }
                }
                if (!found) {
                    try {
                        _json.put(opu, new JSONObject());
                    }
                    catch (final JSONException e) {
                        logger.logException(e, "syncOpu");
                    }
                }
            }
        }
    }

    /**
     * Works like syncOpu one level down, creating the device entry if it is missing. The
     * VIDEOGRAM_BUTTON_OFFLINE entry is kept even when it is not in the list.
     */
    public void syncEvent(final String opuId, final ArrayList<String> events) {
        if (!ViewUtils.isNonEmpty(_json.optJSONObject(opuId))) {
            try {
                _json.put(opuId, new JSONObject());
            }
            catch (final JSONException e) {
                logger.logException(e, "syncEvent");
            }
        }
        JSONObject json = null;
        json = _json.optJSONObject(opuId);
        JSONArray names = json.names();
        if (!ViewUtils.isNonEmpty(names)) {
            names = new JSONArray();
        }
        // Locks the device's own JSON object rather than the cache, so syncOpu and
        // findDeviceForEvent are not blocked by it.
        synchronized (json) {
            for (int i = 0; i < names.length(); i++) {
                if (!events.contains(names.opt(i)) && !names.opt(i).equals(DataKey.VIDEOGRAM_BUTTON_OFFLINE.name())) {
                    json.remove(names.optString(i));
                }
            }

            for (final String event : events) {
                boolean found = false;
                for (int i = 0; i < names.length(); i++) {
                    if (names.opt(i).equals(event)) {
                        found = true;
                    }
                }
                if (!found) {
                    try {
                        json.put(event, new JSONObject());
                    }
                    catch (final JSONException e) {
                        logger.logException(e, "syncEvent");
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return _json.toString();
    }

    /**
     * Passing a null key only creates or fetches the device node, which setEvent relies on.
     * Otherwise the field is written only if it changed.
     */
    public JSONObject setOpu(final String opuId, final DataKey key, final Object value) {
        JSONObject opuJson = null;
        try {
            if (!ViewUtils.isNonEmpty(_json.optJSONObject(opuId))) {
                _json.put(opuId, new JSONObject());
            }
            opuJson = _json.optJSONObject(opuId);
            if (ViewUtils.isNonEmpty(key)) {
                updateIfChanged(EventType.OPU, opuJson, opuId, key, value);
            }
        }
        catch (final JSONException e) {
            logger.logException(e, "setOpu");
        }
        return opuJson;
    }

    /**
     * The value is written when no old value exists, when the new value is empty, or when the two
     * hash codes differ. For example, an old "1" replaced by "1" writes nothing and fires no
     * callback.
     */
    private void updateIfChanged(final EventType type, final JSONObject eventJson, final String id, final DataKey key, final Object value) {
        final Object oldValue = eventJson.opt(key.name());
        if (ViewUtils.isNonEmpty(oldValue)) {
            if (!ViewUtils.isNonEmpty(value) || oldValue.hashCode() != value.hashCode()) {
                putItem(type, eventJson, id, key, value);
            }
        }
        else {
            putItem(type, eventJson, id, key, value);
        }
    }

    /**
     * Returns the event node, created if needed, or null when no device id is given and no device
     * holds the event.
     */
    public JSONObject setEvent(final String opuId, final String eventId, final DataKey key, final Object value) {
        try {
            // An empty device id falls back to searching every device for the event.
            final String getOpuId = ViewUtils.isNonEmpty((Object) opuId) ? opuId : findDeviceForEvent(eventId);
            if (ViewUtils.isNonEmpty((Object) getOpuId)) {
                final JSONObject opu = setOpu(getOpuId, null, null);
                if (ViewUtils.isNonEmpty(opu)) {
                    JSONObject eventJson = null;
                    if (!ViewUtils.isNonEmpty(opu.optJSONObject(eventId))) {
                        opu.put(eventId, new JSONObject());

                    }
                    eventJson = opu.optJSONObject(eventId);
                    if (ViewUtils.isNonEmpty(key)) {

                        updateIfChanged(EventType.EVENT, eventJson, eventId, key, value);
                    }
                    return eventJson;
                }
            }
        }
        catch (final JSONException e) {
            logger.logException(e, "setEvent");
        }
        return null;
    }

    /**
     * Creates the event and camera levels of _images if they are missing, so the chained gets that
     * follow cannot hit a missing map.
     */
    private void ensureImageMap(final String eventId, final String imageType) {
        if (!ViewUtils.isNonEmpty(_images.get(eventId))) {
            _images.put(eventId, new HashMap<String, HashMap<String, byte[]>>());
        }
        if (!ViewUtils.isNonEmpty(_images.get(eventId).get(imageType))) {
            _images.get(eventId).put(imageType, new HashMap<String, byte[]>());
        }
    }

    /**
     * The file name joins the ids with hyphens, so event "e1", type "cam2" and key "k3" load
     * "e1-cam2-k3" from the device's folder.
     */
    public byte[] loadImage(final String opuId, final String eventId, final String imageType, final String cacheKey) {
        return ViewUtils.loadJpeg(opuId, eventId + "-" + imageType + "-" + cacheKey, context);
    }

    /**
     * Device fields trigger notifyError and event fields trigger notifyStatusDetail, each with the
     * id and key. A write failure is only logged.
     */
    private void putItem(final EventType type, final JSONObject eventJson, final String id, final DataKey key, final Object value) {
        try {
            eventJson.putOpt(key.name(), value);
            if (ViewUtils.isNonEmpty(_listener)) {
                switch (type) {
                case OPU:
                    _listener.notifyError(id, key);
                    break;
                case EVENT:
                    _listener.notifyStatusDetail(id, key);
                    break;
                }
            }
        }
        catch (final JSONException e) {
            logger.logException(e, "updateItem");
        }
    }

    /**
     * Each pair is a camera id and a snapshot path. Cameras not in the list are dropped from the
     * event, and each listed camera stores its path and gets an image slot. Returns null when no
     * device holds the event, and returns the camera object otherwise (null if the event node
     * could not be made).
     */
    public JSONObject setEventSnapshots(final String eventId, final ArrayList<Pair<String, String>> s) {

        JSONObject ipcamJson = null;
        try {

            final String key = DataKey.VIDEOGRAM_EVENT_IPCAM_ID.name();
            final String opuId = findDeviceForEvent(eventId);
            if (ViewUtils.isNonEmpty((Object) opuId)) {
                final JSONObject event = setEvent(opuId, eventId, null, null);
                if (ViewUtils.isNonEmpty(event)) {

                    if (!ViewUtils.isNonEmpty(event.optJSONObject(key))) {
                        event.put(key, new JSONObject());
                    }

                    ipcamJson = event.optJSONObject(key);
                    if (ViewUtils.isNonEmpty(ipcamJson)) {
                        final JSONArray names = ipcamJson.names();
                        if (ViewUtils.isNonEmpty(names)) {
                            final ArrayList<String> removeCams = new ArrayList<String>();

                            for (int i = 0; i < names.length(); i++) {
                                final String cam = names.optString(i);
                                final Iterator<Pair<String, String>> iter = s.iterator();

                                boolean found = false;

                                while (iter.hasNext()) {
                                    if (cam.equals(iter.next().first)) {
                                        found = true;
                                    }
                                }
                                if (!found) {
                                    removeCams.add(cam);
                                }
                            }

                            for (final String cam : removeCams) {
                                ipcamJson.remove(cam);
                            }

                        }
                    }

                    // Duplicate camera ids in the list leave the last path in place.
                    for (final Pair<String, String> p : s) {
                        final String ipcamId = p.first;
                        final String path = p.second;
                        if (!ViewUtils.isNonEmpty(ipcamJson.optJSONArray(ipcamId))) {
                            ipcamJson.put(ipcamId, new JSONArray());
                        }
                        final JSONArray ipcamListJson = ipcamJson.optJSONArray(ipcamId);
                        // Index 0 holds the path and index 1 holds the image key written by
                        // saveImage. Setting index 1 on an empty array pads index 0 with null.
                        ipcamListJson.put(0, path);

                        if (!ViewUtils.isNonEmpty(_images.get(eventId))) {
                            _images.put(eventId, new HashMap<String, HashMap<String, byte[]>>());
                        }
                        if (!ViewUtils.isNonEmpty(_images.get(eventId).get(ipcamId))) {
                            _images.get(eventId).put(ipcamId, new HashMap<String, byte[]>());
                        }

                    }
                    event.put(key, ipcamJson);

                    logger.setLogLevel(0);
                    logger.debug("setAllEventSnapShot:" + event);
                    // The status callback fires only when at least one camera remains.
                    if (ViewUtils.isNonEmpty(_listener) && ipcamJson.length() > 0) {
                        _listener.notifyStatus(eventId);
                    }
                }
                return ipcamJson;
            }

        }
        catch (final JSONException e) {
            logger.logException(e, "setAllEventSnapShot");
        }
        return null;
    }

    /**
     * Returns true only when non-empty bytes differ in content from the cached copy and the event
     * is known under some device. Null or empty bytes, an unknown event and any exception all give
     * false.
     */
    public boolean saveImage(final String opuId, final String eventId, final String ipcamId, final String eventKey, final byte[] value) {
        try {

            // Brings the disk and memory copies in line before comparing, so a file already on
            // disk counts as the current image.
            getOrLoadImage(opuId, eventId, ipcamId, eventKey);

            if (ViewUtils.isNonEmpty(value) && ViewUtils.isNonEmpty(value.length)) {
                final String key = DataKey.VIDEOGRAM_EVENT_IPCAM_ID.name();
                final String opuIdFound = findDeviceForEvent(eventId);
                if (ViewUtils.isNonEmpty((Object) opuIdFound)) {
                    final JSONObject event = setEvent(opuIdFound, eventId, null, null);
                    if (ViewUtils.isNonEmpty(event)) {

                        JSONObject ipcamJson = event.optJSONObject(key);
                        if (!ViewUtils.isNonEmpty(ipcamJson)) {
                            event.putOpt(key, new JSONObject());
                            ipcamJson = event.optJSONObject(key);
                        }
                        JSONArray ipcamList = ipcamJson.optJSONArray(ipcamId);
                        if (!ViewUtils.isNonEmpty(ipcamList)) {
                            ipcamJson.putOpt(ipcamId, new JSONArray());
                            ipcamList = ipcamJson.optJSONArray(ipcamId);

                        }

                        // Records which image key is the latest for this camera.
                        ipcamList.put(1, eventKey);

                        ensureImageMap(eventId, ipcamId);

                        final byte[] currentImage = _images.get(eventId).get(ipcamId).get(eventKey);

                        // Contents are compared, so a new array with equal content does not
                        // count as changed.
                        if (!ViewUtils.isNonEmpty(currentImage) || !Arrays.equals(value, currentImage)) {
                            _images.get(eventId).get(ipcamId).put(eventKey, value);
                            // Writes the new bytes to disk only when no file exists yet under that
                            // name. An existing file is left as it is.
                            getOrLoadImage(opuId, eventId, ipcamId, eventKey);

                            if (ViewUtils.isNonEmpty(_listener)) {
                                logger.printBox("save image:" + value.hashCode() + " current:" + (ViewUtils.isNonEmpty(currentImage) ? currentImage.hashCode() : 0) + "  listener:" + _listener);
                                _listener.notifyDetails(eventId, ipcamId, eventKey, true);
                            }
                            return true;
                        }
                    }
                }
            }
        }
        catch (final Exception e) {
            logger.logException(e, "setAllEventSnapShot");
        }
        return false;
    }

    /**
     * Scans every device's event names and returns the first device holding the event, in the
     * order names() gives, or null when none does.
     */
    public String findDeviceForEvent(final String eventId) {
        final JSONArray opuIds = _json.names();
        if (ViewUtils.isNonEmpty(opuIds)) {
            synchronized (this) {
                for (int i = 0; i < opuIds.length(); i++) {
                    final String currentOpu = opuIds.optString(i);
                    final JSONObject opuJson = _json.optJSONObject(currentOpu);
                    final JSONArray events = opuJson.names();
                    if (ViewUtils.isNonEmpty(events)) {
                        for (int n = 0; n < events.length(); n++) {
                            if (events.opt(n).equals(eventId)) {
                                return opuIds.optString(i);
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * True only when the event has at least one camera and every camera has an image slot for this
     * event in _images. Calling it creates empty device and event nodes as a side effect of
     * setEvent.
     */
    public boolean hasAllImages(final String opuId, final String eventId) {

        final String key = DataKey.VIDEOGRAM_EVENT_IPCAM_ID.name();
        String resolvedOpuId = opuId;
        if (!ViewUtils.isNonEmpty((Object) opuId)) {
            resolvedOpuId = findDeviceForEvent(eventId);
        }

        if (ViewUtils.isNonEmpty((Object) resolvedOpuId)) {
            // setEvent is used here as a lookup, since null key and value write nothing.
            final JSONObject event = setEvent(resolvedOpuId, eventId, null, null);

            if (ViewUtils.isNonEmpty(event)) {
                final JSONObject ipcamJson = event.optJSONObject(key);
                if (ViewUtils.isNonEmpty(ipcamJson) && ViewUtils.isNonEmpty(ipcamJson.length())) {
                    final JSONArray ipcams = ipcamJson.names();

                    boolean hasImage = true;
                    for (int i = 0; i < ipcams.length(); i++) {
                        final String ipcam = ipcams.optString(i);
                        // A single camera without a slot turns the result false.
                        hasImage &= ViewUtils.isNonEmpty(_images.get(eventId)) && ViewUtils.isNonEmpty(_images.get(eventId).get(ipcam));
                    }
                    return hasImage;
                }
            }
        }
        return false;
    }

    /**
     * Disk copy plus memory copy returns the disk bytes. Disk only is copied into memory. Memory
     * only is written to disk and the file list reloaded. Neither returns null.
     */
    public byte[] getOrLoadImage(final String opuId, final String eventId, final String ipcamId, final String eventKey) {
        byte[] value = loadImage(opuId, eventId, ipcamId, eventKey);
        final byte[] cache = getCachedImage(eventId, ipcamId, eventKey);
        final boolean valid = ViewUtils.isNonEmpty(value) && (ViewUtils.isNonEmpty(value.length));
        final boolean validCache = ViewUtils.isNonEmpty(cache) && (ViewUtils.isNonEmpty(cache.length));
        if (valid) {
            // The file list is reloaded from disk only while it is empty.
            if (keys.size() == 0) {
                keys = ViewUtils.listCachedFiles(opuId, context);
            }
        }

        // When both copies exist, disk wins even if the contents differ.
        if (valid && validCache) {
            return value;
        }
        else if (valid && !validCache) {
            synchronized (this) {
                ensureImageMap(eventId, ipcamId);
                _images.get(eventId).get(ipcamId).put(eventKey, value);
                return value;
            }
        }
        else if (!valid && validCache) {
            // Uses the same hyphenated file name that loadImage reads.
            final String key = eventId + "-" + ipcamId + "-" + eventKey;
            synchronized (this) {
                ViewUtils.saveJpeg(opuId, key, context, cache);
                keys = ViewUtils.listCachedFiles(opuId, context);
                value = cache;
                return value;
            }
        }

        return null;
    }

    /**
     * Returns null when any level is missing or the stored array is empty.
     */
    public byte[] getCachedImage(final String eventId, final String ipcamId, final String eventKey) {

        if (ViewUtils.isNonEmpty(_images)) {
            if (ViewUtils.isNonEmpty(_images.get(eventId))) {
                if (ViewUtils.isNonEmpty(_images.get(eventId).get(ipcamId))) {
                    if (ViewUtils.isNonEmpty(_images.get(eventId).get(ipcamId).get(eventKey))) {
                        byte[] value = _images.get(eventId).get(ipcamId).get(eventKey);
                        if (ViewUtils.isNonEmpty(value) && ViewUtils.isNonEmpty(value.length)) {
                            return value;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The cached file list in keys is not reset, and files on disk stay.
     */
    public void clear() {
        _json = new JSONObject();
        _images.clear();
    }

}
