/*
 * Keeps the app's alarm-event state in one shared instance: handle takes each incoming protocol
 * packet, dispatches on its group name to a parser that reads the key/value fields in order and
 * updates cached state, and for most groups then passes the packet to the Observers through
 * notifyListeners. The state covers per-OPU event groups and the paged query result, snapshot
 * entries and JPEG bytes assembled from chunks, recording file indexes, sleep-mode profiles, arm
 * status written back onto DeviceManager devices, and push settings. groupLock, fileLock,
 * sleepLock and the jpegKeys monitor each guard their own collections. sendPushToken and
 * sendPushAudio build outgoing packets for MessageSender, and reset empties most cached state.
 */
package app.control;

import android.content.Context;

import androidx.collection.LongSparseArray;

import com.ralvovo.dragon.OGApplication;
import com.ralvovo.dragon.util.ViewUtils;
import com.ralvovo.model.ChannelInfo;
import com.ralvovo.model.DiskInfo;
import com.ralvovo.model.Device;
import com.ralvovo.model.IpcamInfo;
import com.ralvovo.model.IpcamRecordFileInfo;
import com.ralvovo.model.OpuDevice;
import com.ralvovo.model.OpuEvent;
import com.ralvovo.model.OpuEventInfo;
import com.ralvovo.model.ProductTourManager;
import com.ralvovo.model.ScheduleRecord;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.model.SleepModeProfile;
import com.ralvovo.utils.DateUtils;
import com.ralvovo.utils.DeviceResourceMaps;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.utils.UrlUtils;

import app.listener.CommandHandler;
import app.proto.command.CommandType;
import app.proto.command.MessageName;
import app.proto.command.ServiceCategory;
import app.proto.field.KeyValueItem;
import app.proto.packet.Packet;

import util.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class EventManager extends Observable implements CommandHandler {
    /**
     * Created on the first getInstance call; the constructor is private, so every caller shares
     * this one object.
     */
    private static EventManager instance;
    /**
     * Guards eventGroups and the OpuEventInfo lists reached through it; also held while
     * clearEventState empties the current query objects and eventCache.
     */
    private final Object groupLock = new Object();
    /**
     * Guards sleepProfiles, which handleSleepProfile rebuilds and getSleepProfiles copies.
     */
    private final Object sleepLock = new Object();
    /**
     * Guards fileIndexList and the record lists inside it; handle holds it across
     * buildRecordFileList and the sort and dedupe that follow, and the nested synchronized blocks
     * inside buildRecordFileList re-enter it.
     */
    private final Object fileLock = new Object();
    public int sessionCount;
    /**
     * Selected event ids, keyed by OpuDevice.getModel(), which buildEventList and
     * buildEventLogList fill with the OPU uid; addOpuEvent keeps each id once per key.
     */
    public HashMap<String, ArrayList<String>> opuEvents;
    public HashMap<String, Boolean> opuEnabled;
    // Per OPU uid: whether the event list's "select all" box is ticked while editing.
    public final HashMap<String, Boolean> EVENT_EDIT_SELECTED_ALL = new HashMap<>();
    /**
     * Passed as the adsn argument whenever snapshot JPEGs are saved to or loaded from storage
     * through ViewUtils.
     */
    private String currentAdsn;
    /**
     * A new object per OPU_EVENT_LIST packet; a first section can make it that OPU's entry in
     * eventGroups, replacing any earlier one, so objects from earlier packets live on there.
     */
    private OpuEventInfo currentOpuEvents;
    /**
     * One OpuEventInfo per OPU uid as built by buildEventList, which removes an entry with the
     * same uid before adding the new one; handleEventNotice and handleDelEventAck edit these
     * entries in place.
     */
    private ArrayList<OpuEventInfo> eventGroups = new ArrayList<>();
    /**
     * Rows of the event-log export: buildEventLogList and addEventRecord append, clearEventLogList
     * empties, and reset leaves it alone.
     */
    private ArrayList<OpuDevice> eventList;
    /**
     * Built from the most recent EVENT_NOTICE; findOpuIdByEvent falls back to it when an event id
     * is in no list.
     */
    private OpuDevice lastEvent;
    /**
     * Built from the most recent BREAK_NOTICE, with an empty event id.
     */
    private OpuDevice breakNotice;
    private OpuDevice armedEvent;
    /**
     * Stays "0" until a SET_PUSH_NOTIFICATION packet arrives or sendPushToken runs.
     */
    private String pushToken = "0";
    private boolean pushAudioEnabled = false;
    /**
     * Kept in the range 1 to 3 by setRepeatTimes, which ignores other values.
     */
    private int repeatTimes = 1;
    /**
     * Replaced on each SNAPSHOT_LIST; getSnapshots hands out shallow copies.
     */
    private ArrayList<OpuEvent> snapshotList = new ArrayList<>();
    /**
     * JPEG bytes in memory. VIEW_SNAPSHOT_ACK chunks are appended under "<eventId>-<duid>" (or
     * "<time>-<duid>"), and loadJpeg adds files read back from storage under the id it was given.
     */
    private HashMap<String, byte[]> jpegCache = new HashMap<>();
    private int alertCount = 0;
    private ArrayList<SleepModeProfile> sleepProfiles = new ArrayList<>();
    /**
     * Recording indexes per ipcam uid: FILE_INDEX packets merge into an entry with the same uid,
     * while addRecordInfo appends without looking for one.
     */
    private ArrayList<IpcamRecordFileInfo> fileIndexList = new ArrayList<>();
    /**
     * Long-lived mirror of the last event query: every OPU_EVENT_LIST page overwrites its header
     * fields, while its event list is replaced or extended only by pages that carry both a start
     * and an end time.
     */
    private OpuEventInfo currentEventGroup = new OpuEventInfo();
    /**
     * Reused by every DEL_EVENT_ACK; a field is overwritten only when its key is in the packet, so
     * absent keys keep the previous ack's value.
     */
    private ChannelInfo delEventInfo = new ChannelInfo();
    /**
     * Names of JPEG files in storage, in the form "<key>.jpeg"; read once at construction and
     * extended by saveJpegFile. Its own monitor guards it.
     */
    private ArrayList<String> jpegKeys = new ArrayList<>();
    private EventTimeComparator eventTimeComparator = new EventTimeComparator();
    private DiskInfo diskInfo;
    /**
     * Names reported by the latest SET_ARM_ON_ACK for each failed STATUS, empty names included;
     * null before the first such ack and after reset.
     */
    private ArrayList<String> failedSensorNames;
    private String legacyText;
    private boolean enabled = false;
    // events of the current list, keyed by numeric event id
    private LongSparseArray<OpuDevice> eventCache;

    /**
     * Runs once from getInstance; initState needs OGApplication's context, so the application must
     * be up before the first call.
     */
    private EventManager() {
        opuEvents = new HashMap<>();
        opuEnabled = new HashMap<>();
        eventCache = new LongSparseArray<>(1);
        initState();
    }

    /**
     * Empties the lists but keeps the objects: eventGroups, the events of both query infos, and
     * the id cache, all under groupLock, which getEventGroups and getEventList also take.
     */
    private void clearEventState() {
        synchronized (groupLock) {
            if (eventGroups != null)
                eventGroups.clear();
            if (currentOpuEvents != null)
                currentOpuEvents.clearEvents();
            if (currentEventGroup != null)
                currentEventGroup.clearEvents();
            eventCache.clear();
        }
    }

    /**
     * Synchronized on the class, so two threads making the first call at once still get a single
     * instance.
     */
    public static synchronized EventManager getInstance() {
        if (instance == null) {
            instance = new EventManager();
        }
        return instance;
    }

    /**
     * Replaces the empty jpegKeys from the field initializer with the cached-file names that
     * ViewUtils lists; hasJpeg matches against these names.
     */
    private void initState() {
        jpegKeys = ViewUtils.listCachedFiles("", OGApplication.getInstance().getAppContext());
        eventList = new ArrayList<>();
    }

    /**
     * Looks in jpegCache first and falls back to the stored file; a file hit is put into jpegCache
     * under eventId so later calls are served from memory. Returns null when there is no app
     * context or when neither place has data; both the array and its length must pass
     * ViewUtils.isNonEmpty to count as data.
     */
    private byte[] loadJpeg(String adsn, String eventId) {
        if (!ViewUtils.isNonEmpty((Object) OGApplication.getInstance().getAppContext())) {
            return null;
        }
        byte[] jpegData = getCachedJpeg(eventId);
        if (ViewUtils.isNonEmpty(jpegData) && ViewUtils.isNonEmpty(jpegData.length))
            return jpegData;

        jpegData = readJpegFile(adsn, eventId);

        if (!ViewUtils.isNonEmpty(jpegData) || !ViewUtils.isNonEmpty(jpegData.length))
            return null;

        // pull in the file
        synchronized (jpegCache) {
            jpegCache.put(eventId, jpegData);
        }
        return jpegData;
    }

    private byte[] readJpegFile(String adsn, String eventId) {
        return ViewUtils.loadJpeg(adsn, eventId, OGApplication.getInstance().getAppContext());
    }

    /**
     * Writes the bytes already held in jpegCache under eventId to storage and records
     * "<eventId>.jpeg" in jpegKeys; with no context or no cached bytes nothing is written. For a
     * snapshot key "77-C1" the name is "77-C1.jpeg", which hasJpeg("77", "C1") then finds.
     */
    private void saveJpegFile(String adsn, String eventId) {
        Context ctx = OGApplication.getInstance().getAppContext();
        if (!ViewUtils.isNonEmpty((Object) ctx))
            return;
        byte[] jpegData = getCachedJpeg(eventId);
        if (!(ViewUtils.isNonEmpty(jpegData) && ViewUtils.isNonEmpty(jpegData.length)))
            return;
        // The wrapper writes through to jpegKeys; the add happens inside the jpegKeys monitor that
        // hasJpeg also takes.
        List<String> imageList = Collections.synchronizedList(jpegKeys);
        synchronized (jpegKeys) {
            ViewUtils.saveJpeg(adsn, eventId, ctx, jpegData);
            imageList.add(eventId + ".jpeg");
        }
    }

    private byte[] getCachedJpeg(String eventId) {
        return jpegCache.get(eventId);
    }

    /**
     * Reads SET_ARM_OFF_ACK fields in order: OPU_UID picks the device, STATUS records a non-200
     * code, and MODE writes the mode onto the device and appends OPU_UID, MODE, OPU_NAME and
     * ICM_ERROR to the packet for observers. A STATUS before any known OPU_UID ends the method
     * with nothing appended; a MODE without one is skipped.
     */
    private void handleArmOffAck(Packet p) {
        try {
            // copy: the packet gets new key values while the fields are walked
            List<KeyValueItem> fieldList = new ArrayList<>(p.getKeyValues().getItems());
            Iterator<KeyValueItem> it = fieldList.iterator();
            Device opuInfo = null;
            int errCode = 0;

            while (it.hasNext()) {
                KeyValueItem field = it.next();
                String key = field.getKey();
                String value = field.getValue();
                if (key.equals("OPU_UID")) {
                    opuInfo = DeviceManager.getInstance().findOpuByUid(value);

                } else if (key.equals("STATUS")) {
                    if (null == opuInfo)
                        return;
                    // STATUS has the form "text///:code"; for "busy///:403" the parts are ["busy",
                    // "403"] and errCode becomes 403. A value with fewer than two parts is
                    // ignored, and a non-numeric code throws into the catch, which drops the
                    // remaining fields.
                    String[] reasons = value.split("///:");
                    if (reasons.length >= 2) {
                        int code = Integer.parseInt(reasons[1]);
                        if (code != 200) {
                            errCode = code;
                        }
                    }
                } else if (key.equals("MODE")) {
                    if (opuInfo == null)
                        continue;
                    opuInfo.isEnabled();
                    opuInfo.setStatusCode(value);
                    p.addKeyValue("OPU_UID", opuInfo.getAddress());
                    p.addKeyValue("MODE", value);
                    p.addKeyValue("OPU_NAME", opuInfo.getFirmware());
                    p.addKeyValue("ICM_ERROR", String.valueOf(errCode));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void resetAlertCount() {
        alertCount = 0;
    }

    /**
     * Sends the stored flag and repeat count again; sendPushAudio also stores them once more.
     */
    public void resendPushAudio() {
        this.sendPushAudio(pushAudioEnabled, repeatTimes);
    }

    public boolean toggleEnabled() {
        enabled = !enabled;
        return enabled;
    }

    /**
     * Matches "<adsn>-<eventId>.jpeg" against the stored file names, not the memory cache, so
     * bytes still being assembled from chunks do not count.
     */
    public boolean hasJpeg(String adsn, String eventId) {
        String key = adsn + "-" + eventId;
        String eventMap = key + ".jpeg";
        synchronized (jpegKeys) {
            return jpegKeys.contains(eventMap);
        }
    }

    /**
     * Builds the same "<adsn>-<eventId>" key that snapshot saving uses and loads it through
     * loadJpeg, with currentAdsn as the storage argument; a memory hit skips storage. Every call
     * also logs the whole stored-file list.
     */
    public byte[] getJpeg(String adsn, String eventId) {
        String key = adsn + "-" + eventId;
        byte[] jpegData = loadJpeg(currentAdsn, key);
        Logger.log("File in storage: %s", getJpegKeyList());
        return jpegData;
    }

    /**
     * Drops per-session state: event groups and query lists, selections, snapshots, file indexes,
     * sleep profiles, the last notices, disk info, failed sensor names (set to null) and in-memory
     * JPEGs. jpegKeys, eventList, delEventInfo and the push settings are kept. An exception part
     * way through leaves the later fields untouched.
     */
    public void reset() {
        try {
            clearEventState();
            clearOpuEvents();
            snapshotList.clear();

            synchronized (fileLock) {
                if (fileIndexList != null)
                    fileIndexList.clear();
            }

            synchronized (sleepLock) {
                if (sleepProfiles != null)
                    sleepProfiles.clear();
            }
            lastEvent = null;
            breakNotice = null;
            armedEvent = null;
            diskInfo = null;
            // Cleared before being dropped, so a caller still holding the list from
            // getFailedSensorNames sees it empty.
            if (failedSensorNames != null) {
                failedSensorNames.clear();
            }
            failedSensorNames = null;
            clearJpegCache();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the memory cache; files in storage and jpegKeys remain, so hasJpeg still reports them.
     */
    public void clearJpegCache() {
        jpegCache.clear();
    }

    public ChannelInfo getDelEventInfo() {
        return delEventInfo;
    }

    public OpuDevice getArmedEvent() {
        return armedEvent;
    }

    @Deprecated
    public String getLegacyText() {
        return legacyText;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Shallow copy: the OpuEvent objects are shared with snapshotList, which the next
     * SNAPSHOT_LIST clears and refills.
     */
    public ArrayList<OpuEvent> getSnapshots() {
        try {
            return (ArrayList<OpuEvent>) snapshotList.clone();
        } catch (Exception e) {
            return null;
        }
    }

    public int getAlertCount() {
        return alertCount;
    }

    /**
     * Copies the list under groupLock so callers can iterate while packets arrive; the
     * OpuEventInfo objects inside are the live ones.
     */
    public ArrayList<OpuEventInfo> getEventGroups() {
        synchronized (groupLock) {
            if (eventGroups != null) {
                return (ArrayList<OpuEventInfo>) eventGroups.clone();
            }
            return null;
        }
    }

    /**
     * The live object that buildEventList and handleDelEventAck keep changing, not a copy.
     */
    public OpuEventInfo getCurrentEventGroup() {
        return currentEventGroup;
    }

    public int getRepeatTimes() {
        return repeatTimes;
    }

    public String getPushToken() {
        return pushToken;
    }

    /**
     * The live list, null before the first SET_ARM_ON_ACK and after reset.
     */
    public ArrayList<String> getFailedSensorNames() {
        return failedSensorNames;
    }

    /**
     * A shallow copy taken under sleepLock; null only if the copy fails.
     */
    public ArrayList<SleepModeProfile> getSleepProfiles() {
        try {
            synchronized (sleepLock) {
                return (ArrayList<SleepModeProfile>) sleepProfiles.clone();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A live key view of the memory cache, unlike getJpegKeyList, which lists files in storage.
     */
    public Set<String> getJpegKeys() {
        return jpegCache.keySet();
    }

    public int getJpegCount() {
        return jpegCache.size();
    }

    /**
     * The live list that saveJpegFile extends under its own monitor.
     */
    public ArrayList<String> getJpegKeyList() {
        return jpegKeys;
    }

    public void incrementAlertCount() {
        alertCount++;
    }

    public boolean isPushAudioEnabled() {
        return pushAudioEnabled;
    }

    /**
     * Positional parse of an EXPORT_EVENT_LOG_ACK page: OPU_UID, STANDARD_EVENT_TIME, SENSOR_NAME
     * and VALUENAME set running values, and each EVENT_ID appends an OpuDevice built from the
     * values seen so far, so those keys must come before their EVENT_ID. Values carry over:
     * OPU_UID=A, STANDARD_EVENT_TIME=t, SENSOR_NAME=Door, EVENT_ID=5, EVENT_ID=6 gives two rows
     * that both hold A, Door and the formatted t. Pages accumulate in eventList.
     */
    private synchronized void buildEventLogList(Packet p) {
        try {
            Logger.log("buildEventLogList()");
            String opuUid, timestamp, serial, name;
            opuUid = timestamp = serial = name = "";
            List<KeyValueItem> valueItemList = p.getKeyValues().getItems();
            for (KeyValueItem field : valueItemList) {
                String key = field.getKey();
                String value = field.getValue();
                Logger.log("key:" + key + "/value:" + value);
                switch (key) {
                    case "OPU_UID":
                        opuUid = value;
                        break;
                    case "EVENT_ID":
                        OpuDevice event = new OpuDevice();
                        event.setUid(value);
                        event.setModel(opuUid);
                        event.setLabel(name);
                        event.setSerial(serial);
                        event.setAddress(timestamp);
                        eventList.add(event);
                        break;
                    case "STANDARD_EVENT_TIME":
                        timestamp = DateUtils.formatEpochMillis(value);
                        break;
                    case "SENSOR_NAME":
                        name = value;
                        break;
                    case "VALUENAME":
                        serial = value;
                        break;
                    default:
                        break;
                }
            }
            // handle never notifies for this group, so observers hear of the export once, on the
            // page whose END is "1"; putting the constant first also copes with a null END.
            if ("1".equals(p.lookupValue("END"))) {
                notifyListeners(p);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a FILE_INDEX packet into ScheduleRecords: fields set running values and each ENDS
     * emits a record from them, so a record's keys must precede its ENDS and unset keys carry over
     * from the previous record. STANDARD_START_TIME is kept both formatted as the time text and
     * raw as the owner id. handle calls this while holding fileLock and sorts and dedupes
     * afterwards.
     */
    private synchronized void buildRecordFileList(Packet p) {
        try {
            Logger.log("EventMgr::buildRecordFileList() ");

            String uid, timestamp, startTime, endTime, index, end, type, eventId, eventFlag;
            uid = timestamp = startTime = endTime = index = end = type = eventFlag = "";
            // Used as the record's remark whenever no flagged EVENT_ID has been read.
            eventId = "ffffffff";
            List<KeyValueItem> valueItemList = p.getKeyValues().getItems();
            ArrayList<String> keys = null, names = null;
            ArrayList<Integer> eventMessages = null;

            IpcamRecordFileInfo fileInfo = new IpcamRecordFileInfo();
            for (KeyValueItem field : valueItemList) {
                String key = field.getKey();
                String value = field.getValue();
                Logger.log("key:" + key + "/value:" + value);
                switch (key) {
                    case "AGENT_UID":
                        uid = value;
                        break;
                    case "STATUS":
                        timestamp = value;
                        break;
                    case "STANDARD_START_TIME":
                        startTime = DateUtils.formatEpochMillis(value);
                        type = value;
                        break;
                    case "STANDARD_END_TIME":
                        endTime = DateUtils.formatEpochMillis(value);
                        break;
                    case "INDEX":
                        index = value;
                        break;
                    case "DEVICE_UID":
                        if (value != null && !value.isEmpty()) {
                            keys = new ArrayList<>(Arrays.asList(value.split(",")));
                        }
                        break;
                    case "EVENT_FLAG":
                        eventFlag = value;
                        break;
                    // EVENT_FLAG must come before EVENT_ID: the id is kept only if the flag read
                    // so far is "1", otherwise the placeholder is set again.
                    case "EVENT_ID":
                        if (eventFlag.equals("1")) {
                            eventId = value;
                        } else
                            eventId = "ffffffff";
                        break;
                    // Maps each comma-separated name through DeviceResourceMaps.eventMessages; a
                    // name with no entry is dropped along with the device uid at the same
                    // position, so keys and eventMessages stay aligned. DEVICE_UID must come first
                    // for that pairing.
                    case "VALUENAME":
                        if (value != null && !value.isEmpty()) {
                            names = new ArrayList<>(Arrays.asList(value.split(",")));
                            eventMessages = new ArrayList<>();
                            // device uids already dropped shift the later positions
                            int removed = 0;
                            for (int i = 0; i < names.size(); i++) {
                                String name = names.get(i);
                                Integer eventMessage = DeviceResourceMaps.eventMessages.get(name);
                                if (eventMessage != null)
                                    eventMessages.add(eventMessage);
                                else {
                                    try {
                                        // Example: keys [d1, d2, d3] and names [Motion, X, Door]
                                        // with X unmapped: at i=1 keys[1]=d2 goes and removed
                                        // becomes 1, leaving keys [d1, d3] and two messages. A
                                        // second unmapped name at i=2 would remove keys[1], which
                                        // is d3, the uid at that name's position. If keys is null
                                        // or too short the removal throws and is only logged.
                                        keys.remove(i - removed);
                                        removed++;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        break;
                    case "ENDS":
                        // Each record takes the running values at this moment; end keeps the value
                        // of the last ENDS, which becomes the index's end mark.
                        ScheduleRecord record = new ScheduleRecord();
                        record.setReservedF(uid);
                        record.setReservedE("");
                        record.setOwnerId(type);
                        record.setTimeText(startTime);
                        record.setCreatedText(endTime);
                        record.setState(eventFlag);
                        record.setRemark(eventId);
                        record.setReservedD(index);
                        record.addTags(keys);
                        record.addIndexes(eventMessages);
                        synchronized (fileLock) {
                            fileInfo.addRecord(record);
                            end = value;
                        }
                        break;
                    default:
                        break;
                }
            }

            // The new index is merged when an entry for the same ipcam uid exists: only its
            // records are appended there, and this packet's status and end mark are dropped.
            // Otherwise the new entry, with those values set, is added.
            synchronized (fileLock) {
                fileInfo.setIpcamUid(uid);
                fileInfo.setStatus(timestamp);
                fileInfo.setEndMark(end);

                boolean isSet = false;
                for (IpcamRecordFileInfo file : fileIndexList) {
                    if (file.getIpcamUid().equals(uid)) {
                        file.getRecords().addAll(fileInfo.getRecords());
                        isSet = true;
                        break;
                    }
                }
                if (!isSet)
                    fileIndexList.add(fileInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like handleArmOffAck, but a STATUS can name a failed sensor as its third part. Each non-200
     * STATUS adds that name, empty or not, to failedSensorNames, and non-empty names are joined
     * into sensorText. MODE is forced to "0" when the device's isEnabled() is true and a failure
     * came before it, and "sensors" is appended only when there is text. BY is copied onto the
     * packet as it is.
     */
    private void handleSetArmOnAck(Packet p) {
        try {
            // copy: the packet gets new key values while the fields are walked
            List<KeyValueItem> fieldList = new ArrayList<>(p.getKeyValues().getItems());
            // failedSensorNames is emptied and replaced even when the method then returns at a
            // STATUS with no known device.
            if (failedSensorNames != null) {
                failedSensorNames.clear();
            }
            failedSensorNames = new ArrayList<>();
            String failedSensor;
            String mode;
            Device opuInfo = null;
            String sensorText = "";
            int errCode = 0;
            boolean hasFailures = false;
            Iterator<KeyValueItem> it = fieldList.iterator();

            while (it.hasNext()) {
                KeyValueItem field = it.next();
                String key = field.getKey();
                String value = field.getValue();
                Logger.log("SET_ARM_ON_ACK key=" + key + " value=" + value);
                if (key.equals("OPU_UID")) {
                    opuInfo = DeviceManager.getInstance().findOpuByUid(value);

                } else if (key.equals("STATUS")) {
                    if (null == opuInfo)
                        return;

                    String[] reasons = value.split("///:");
                    if (reasons.length >= 2) {
                        // Example: "x///:409///:Door" then "x///:409///:Window" give errCode 409,
                        // failedSensorNames [Door, Window] and sensorText "Door, Window";
                        // "x///:200" adds nothing.
                        failedSensor = (reasons.length >= 3) ? reasons[2] : "";
                        int code = Integer.parseInt(reasons[1]);
                        if (code != 200) {
                            errCode = code;
                            hasFailures = true;
                            failedSensorNames.add(failedSensor);
                            if (FileUtils.hasText(failedSensor)) {
                                if (sensorText.length() > 0) {
                                    sensorText += ", ";
                                }
                                sensorText += failedSensor;
                            }
                        }
                    }
                } else if (key.equals("MODE")) {
                    if (opuInfo == null)
                        continue;
                    mode = value;
                    if (opuInfo.isEnabled() && hasFailures) {
                        mode = "0";
                    }
                    opuInfo.setStatusCode(mode);
                    p.addKeyValue("OPU_UID", opuInfo.getAddress());
                    p.addKeyValue("MODE", mode);
                    p.addKeyValue("OPU_NAME", opuInfo.getFirmware());
                    p.addKeyValue("ICM_ERROR", String.valueOf(errCode));
                    if (sensorText.length() > 0) {
                        p.addKeyValue("sensors", sensorText);
                    }
                } else if (key.equals("BY")) {
                    p.addKeyValue(key, value);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds snapshotList: each EVENT_ID sets the current event id and looks up its OPU, each
     * DUID starts an OpuEvent carrying both, and NAME, SNAPSHOT_STATUS, RECORDING_STATUS and TOTAL
     * fill the latest OpuEvent. Those four keys are ignored before the first DUID; several DUIDs
     * after one EVENT_ID share that id.
     */
    private void buildSnapshotList(Packet p) {
        try {
            if (snapshotList != null) {
                snapshotList.clear();
            }
            List<KeyValueItem> fieldList = p.getKeyValues().getItems();
            OpuEvent ev = null;
            String opu = null;
            String eventId = null;
            Iterator<KeyValueItem> it = fieldList.iterator();
            while (it.hasNext()) {
                KeyValueItem field = it.next();
                String key = field.getKey();
                String value = field.getValue();
                Logger.log("key:" + key + "/value:" + value);
                if (key.equals("EVENT_ID")) {
                    // findOpuIdByEvent returns null when the id is in no list and is not
                    // lastEvent; the following OpuEvents then carry a null OPU id.
                    opu = findOpuIdByEvent(value);
                    eventId = value;
                } else if (key.equals("DUID")) {
                    ev = new OpuEvent();
                    snapshotList.add(ev);
                    ev.setIpcamId(value);
                    ev.setEventId(eventId);
                    ev.setOpuId(opu);
                } else if (key.equals("NAME")) {
                    if (ev != null) {
                        ev.setIpcamName(value);
                    }
                } else if (key.equals("SNAPSHOT_STATUS")) {
                    if (ev != null) {
                        ev.setSnapshotStatus(value);
                    }
                } else if (key.equals("RECORDING_STATUS")) {
                    if (ev != null) {
                        ev.setRecordingStatus(value);
                    }
                } else if (key.equals("TOTAL")) {
                    if (ev != null) {
                        ev.setTotal(value);
                        // Fills the event id of an entry whose DUID came before any EVENT_ID,
                        // using the id read since: DUID=C1, EVENT_ID=9, TOTAL=3 gives C1 the id 9.
                        if (ev.getEventId() == null) {
                            ev.setEventId(eventId);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the notice as lastEvent and prepends it to each event group with the same OPU uid
     * unless that group already contains it by OpuDevice.equals, raising the group's total by one.
     * Prepending keeps the newest event first in the list; currentEventGroup is not touched.
     */
    private void handleEventNotice(Packet p) {
        try {
            String messageId = p.lookupValue("MESSAGEID");
            String opuAddress = p.lookupValue("OPU_UID");
            String opuName = p.lookupValue("OPU_NAME");
            String deviceAddress = p.lookupValue("ADSN");
            String eventId = p.lookupValue("EVENT_ID");
            String timestamp = DateUtils.formatMillisDateTime(p.lookupValue("STANDARD_EVENT_TIME"));
            String valueName = p.lookupValue("VALUENAME");
            String name = p.lookupValue("SENSOR_NAME");
            String planStatus = p.lookupValue("PLAN_STATUS");
            String geofenceName = p.lookupValue("GEOFENCE_NAME");
            String repeat = p.lookupValue("REPEAT");
            lastEvent = new OpuDevice(eventId, timestamp, opuAddress, opuName, valueName, "0", "");
            lastEvent.handleName(deviceAddress);
            lastEvent.setLabel(name);
            lastEvent.setName(messageId);
            lastEvent.validateLength(planStatus);
            lastEvent.setCategory(geofenceName);
            lastEvent.setExtra(repeat);
            synchronized (groupLock) {
                for (OpuEventInfo group : eventGroups) {
                    if (group.getOpuId().equals(opuAddress)) {
                        ArrayList<OpuDevice> list = group.getEvents();
                        if (!list.contains(lastEvent)) {
                            ArrayList<OpuDevice> newList = new ArrayList<>();
                            newList.add(lastEvent);
                            newList.addAll(list);
                            group.setEvents(newList);
                            group.setTotal(group.getTotal() + 1);
                        }
                    }
                }
            }
            Logger.log("eventNotice  opuName=" + opuName + " eventTime=" + timestamp
                    + " eventId=" + eventId + " sensorName=" + name + " sound repeat=" + repeat);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Assembles a snapshot JPEG from chunks: each ack's binary data is appended to the jpegCache
     * entry for "<eventId>-<duid>", or "<standardTime>-<duid>" when EVENT_ID is empty. Returns
     * true only for the chunk whose END_MARK ends in "1", after saving the full bytes, and handle
     * uses that result so observers are notified once per image; any exception returns false.
     */
    private boolean handleViewSnapshotAck(Packet p) {
        try {
            String eventId, standardTime, opuId, opuName, eventName, totalRate;

            String section = p.lookupValue("SECTION");
            String duid = p.lookupValue("DUID");
            String mark = p.lookupValue("END_MARK");

            eventId = p.lookupValue("EVENT_ID");
            standardTime = p.lookupValue("STANDARD_DATETIME");
            opuId = p.lookupValue("OUID");
            opuName = p.lookupValue("OPU_NAME");
            eventName = p.lookupValue("VALUENAME");
            totalRate = p.lookupValue("TOTAL");

            String key;
            if ("".equals(eventId))
                key = standardTime + "-" + duid;
            else
                key = eventId + "-" + duid;
            byte[] jpegArray = p.getKeyValues().getBinaryData();

            Logger.log("viewSnapshotAck() eventId:" + eventId + " opuId:" + opuId + " duid:" + duid + " standardTime:" + standardTime
                    + " opuname:" + opuName + " key:" + key + " total:" + totalRate + " section:" + section
                    + " endMark:" + mark + " valueName:" + eventName + " jpegChunk:" + (jpegArray != null ? jpegArray.length : 0));

            // Example: chunks of 4000 and 1200 bytes for event 77 and duid C1 leave 5200 bytes
            // under "77-C1"; the first chunk is stored as it is and each later one is copied after
            // the bytes already held.
            if (jpegCache.containsKey(key)) {
                Logger.log("partial jpeg; append: %s", key);
                byte[] oldArray = jpegCache.get(key);
                byte[] combined = new byte[oldArray.length + jpegArray.length];
                System.arraycopy(oldArray, 0, combined, 0, oldArray.length);
                System.arraycopy(jpegArray, 0, combined, oldArray.length, jpegArray.length);
                jpegCache.put(key, combined);
            } else {
                Logger.log("new jpeg: %s", key);
                jpegCache.put(key, jpegArray);
            }

            // After saving, the bytes also stay in jpegCache, so loadJpeg serves them from memory.
            if (mark.endsWith("1")) {
                saveJpegFile(currentAdsn, key);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void clearCurrentEvents() {
        currentEventGroup.clearEvents();
    }

    /**
     * Counts the ids stored under this key by addOpuEvent; 0 when nothing is stored for it.
     */
    public int getEventCount(String opuName) {
        ArrayList<String> events = opuEvents.get(opuName);
        if (events == null)
            return 0;
        else
            return events.size();
    }

    @Deprecated
    public void setLegacyText(String alertTone) {
        this.legacyText = alertTone;
    }

    public void setPushToken(String value) {
        pushToken = value;
    }

    public OpuDevice getLastEvent() {
        return lastEvent;
    }

    /**
     * Replaces diskInfo on every GET_DISK_INFO_ACK and prints it to standard output.
     */
    private void handleDiskInfo(Packet p) {
        try {
            String agentUid = p.lookupValue("AGENT_UID");
            String clientUid = p.lookupValue("CLIENT_UID");
            String status = p.lookupValue("STATUS");
            String used = p.lookupValue("USED");
            String available = p.lookupValue("AVAILABLE");
            diskInfo = new DiskInfo(agentUid, clientUid, status, used, available);
            System.out.println(diskInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Deprecated
    private void handleEventCount(Packet p) {
        try {
            String value = p.lookupValue("TOTAL");
            Logger.log("event total is ---->%s", value);
            Integer.parseInt(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses one page of an OPU_EVENT_LIST. Header keys (OPU_UID, OPU_NAME, TOTAL, SECTION,
     * STANDARD_STARTS, STANDARD_ENDS) go to both the fresh currentOpuEvents and the long-lived
     * currentEventGroup. Each EVENT_ID starts an OpuDevice carrying the OPU uid and name seen so
     * far, and the per-event keys after it fill that device; ids that parse as a long also go into
     * eventCache. The first element of SECTION then decides whether the page replaces or extends
     * stored lists.
     */
    private synchronized void buildEventList(Packet p) {
        try {
            Logger.log("EventMgr::buildEventList()");
            currentOpuEvents = new OpuEventInfo();
            ArrayList<OpuDevice> events = new ArrayList<>();
            OpuDevice event = null;
            String value;
            int i;
            List<KeyValueItem> fieldList = p.getKeyValues().getItems();
            String opuUid = "";
            String opuName = "";
            String section, start, stop;
            section = start = stop = "";
            Iterator<KeyValueItem> it = fieldList.iterator();
            while (it.hasNext()) {
                KeyValueItem field = it.next();
                String key = field.getKey();
                value = field.getValue();
                Logger.log("key:" + key + "/value:" + value);
                switch (key) {
                    case "OPU_UID":
                        currentOpuEvents.setOpuId(value);
                        currentEventGroup.setOpuId(value);
                        opuUid = value;
                        break;
                    case "OPU_NAME":
                        currentOpuEvents.setOpuName(value);
                        currentEventGroup.setOpuName(value);
                        opuName = value;
                        break;
                    case "TOTAL":
                        // A non-numeric TOTAL throws into the outer catch, and the rest of the
                        // page is not stored.
                        i = Integer.parseInt(value);
                        currentOpuEvents.setTotal(i);
                        currentEventGroup.setTotal(i);
                        break;
                    case "SECTION":
                        currentOpuEvents.setSection(value);
                        currentEventGroup.setSection(value);
                        section = value;
                        break;
                    case "EVENT_ID":
                        event = new OpuDevice();
                        event.setModel(opuUid);
                        event.setFirmware(opuName);
                        event.setUid(value);
                        events.add(event);
                        // Ids that are not numbers stay in the page's list but are left out of
                        // eventCache.
                        try {
                            eventCache.put(Long.parseLong(value), event);
                        } catch (Exception e) {
                        }
                        break;
                    case "STANDARD_STARTS":
                        start = DateUtils.formatMillisDateTime(value);
                        currentOpuEvents.setStarts(value);
                        currentEventGroup.setStarts(value);
                        break;
                    case "STANDARD_ENDS":
                        stop = DateUtils.formatMillisDateTime(value);
                        currentOpuEvents.setEnds(value);
                        currentEventGroup.setEnds(value);
                        break;
                    case "STANDARD_EVENT_TIME":
                        event.setAddress(DateUtils.formatMillisDateTime(value));
                        break;
                    case "VALUENAME":
                        if (event != null)
                            event.setSerial(value);
                        break;
                    case "SENSOR_NAME":
                        if (event != null)
                            event.setLabel(value);
                        break;
                    case "DISMISSED_STATUS":
                        if (event != null)
                            event.setLocation(value);
                        break;
                    case "VSP_STATUS":
                        if (event != null)
                            event.setRoom(value);
                        break;
                    case "SENSOR_ID":
                        if (event != null) {
                            event.setDescription(value);
                        }
                        break;
                    case "LONG":
                        if (event != null)
                            event.setHardwareId(value);
                        break;
                    case "LAT":
                        if (event != null)
                            event.setVersion(value);
                        break;
                    case "RADIUS":
                        if(event != null) {
                            try {
                                // A non-numeric RADIUS leaves the level unset and parsing goes on.
                                event.setLevel(Integer.parseInt(value));
                            } catch (NumberFormatException e) {
                            }
                        }
                        break;
                    case "EVENT_LONG":
                        if(event != null)
                            event.setToken(value);
                        break;
                    case "EVENT_LAT":
                        if(event != null)
                            event.setState(value);
                        break;
                    // A DEMO key marks the preceding event enabled and registers it with
                    // ProductTourManager.
                    case "DEMO":
                        if (event != null) {
                            event.setEnabled(true);
                            ProductTourManager.registerDemoEvent(event);
                        }
                        break;
                    default:
                        break;
                }
            }
            Logger.log(" opuEventInfo: %s", currentOpuEvents);
            // With both a start and an end time in the page: a first section ("1" before the first
            // comma) with events sets both lists to this page and replaces that OPU's entry in
            // eventGroups with currentOpuEvents; a first section with no events stores nothing.
            // Any other section appends the page to currentEventGroup and to the fresh
            // currentOpuEvents, which is not put into eventGroups.
            if (FileUtils.hasText(start) && FileUtils.hasText(stop)) {
                String[] sectionArray = currentOpuEvents.getSection().split(",");
                boolean isFirst = sectionArray[0].equals("1");
                if (!isFirst) {
                    ArrayList<OpuDevice> currentEventList = currentOpuEvents.getEvents();
                    currentEventList.addAll(events);
                    currentOpuEvents.setEvents(currentEventList);
                    ArrayList<OpuDevice> evtList = currentEventGroup.getEvents();
                    evtList.addAll(events);
                    currentEventGroup.setEvents(evtList);
                } else {
                    if (events.size() > 0) {
                        currentOpuEvents.setEvents(events);
                        currentEventGroup.setEvents(events);
                        synchronized (groupLock) {
                            i = -1;
                            for (int j = 0; j < eventGroups.size(); j++) {
                                OpuEventInfo info = eventGroups.get(j);
                                if (!info.getOpuId().equals(currentOpuEvents.getOpuId()))
                                    continue;
                                i = j;
                                break;
                            }
                            if (i != -1)
                                eventGroups.remove(i);
                            eventGroups.add(currentOpuEvents);
                            return;
                        }
                    }
                }
            } else {
                // Without a time range: a first section replaces the OPU's entry in eventGroups
                // even when the page has no events; a later one appends to the existing entry with
                // the same uid and is dropped when there is none. Example: SECTION "1,3" with
                // events 10 and 11, then SECTION "2,3" with event 12, leaves the entry holding 10,
                // 11, 12.
                String[] sectionArray = section != null ? section.split(",") : null;
                if (sectionArray != null && sectionArray[0].equals("1")) {
                    if (events.size() > 0) {
                        currentOpuEvents.setEvents(events);
                    }
                    synchronized (groupLock) {
                        i = -1;
                        for (int j = 0; j < eventGroups.size(); j++) {
                            OpuEventInfo info = eventGroups.get(j);
                            if (!info.getOpuId().equals(opuUid))
                                continue;
                            i = j;
                            break;
                        }
                        if (i != -1)
                            eventGroups.remove(i);
                        eventGroups.add(currentOpuEvents);
                    }
                } else {
                    synchronized (groupLock) {
                        for (OpuEventInfo info : eventGroups) {
                            if (!info.getOpuId().equals(currentOpuEvents.getOpuId()))
                                continue;
                            ArrayList<OpuDevice> evList = info.getEvents();
                            evList.addAll(events);
                            info.setEvents(evList);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first index for this uid without taking fileLock; since addRecordInfo can add a
     * second entry for the same uid, later ones are not reachable here.
     */
    public IpcamRecordFileInfo getEventInfoByOpu(String opuId) {
        for (IpcamRecordFileInfo file : fileIndexList) {
            if (file.getIpcamUid().equals(opuId)) {
                return file;
            }
        }
        return null;
    }

    /**
     * Clears every selection made through addOpuEvent along with opuEnabled.
     */
    public void clearOpuEvents() {
        opuEvents.clear();
        opuEnabled.clear();
    }

    /**
     * The flag is always stored; the repeat count only when setRepeatTimes accepts it.
     */
    public void setPushAudio(boolean enabled, int repeat) {
        this.pushAudioEnabled = enabled;
        setRepeatTimes(repeat);
    }

    /**
     * Handles ARM_ON and ARM_OFF: ARM_OFF forces mode "0", ARM_ON takes MODE as sent, and the mode
     * is written onto the device found by OUID. When the packet lacks OPU_NAME the device's
     * firmware is added under that key for observers. Old failed sensor names are emptied in
     * place. There is no try block here, so an exception reaches handle's catch and no
     * notification is sent.
     */
    public void handleArmState(Packet p) {
        String groupName = p.getGroupName();
        String opuId = p.lookupValue("OUID");
        String mode = p.lookupValue("MODE");
        String opuName = p.lookupValue("OPU_NAME");
        Device device = DeviceManager.getInstance().findOpuByUid(opuId);

        if (groupName.equals("ARM_OFF")) {
            mode = "0";
        }
        if (FileUtils.isNullOrEmpty(opuName) && device != null) {
           p.addKeyValue("OPU_NAME", device.getFirmware());
        }

        if (failedSensorNames != null) {
            failedSensorNames.clear();
        }
        if (device != null) {
            device.setStatusCode(mode);
        }
    }

    /**
     * setChanged is needed because Observable.notifyObservers does nothing unless the changed flag
     * is set; observers run on the calling thread.
     */
    public void notifyListeners(Packet packet) {
        setChanged();
        notifyObservers(packet);
    }

    /**
     * Delays the notification by 1500 ms and runs it on the Timer's own thread, so observers of
     * these groups are called off the packet thread; the finally cancels the timer even when an
     * observer throws.
     */
    private void scheduleNotify(final Packet packet) {
        // Each call starts its own Timer, which ends once its task has run.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    notifyListeners(packet);
                } finally {
                    timer.cancel();
                }
            }
        }, 1500);
    }

    /**
     * Appends an index for a camera with a start and end time but no records; unlike FILE_INDEX
     * parsing it does not merge with an entry of the same uid. A null camera is ignored.
     */
    public void addRecordInfo(IpcamInfo ipcam, String start, String end) {
        if (ipcam == null)
            return;

        IpcamRecordFileInfo fileInfo = new IpcamRecordFileInfo();
        fileInfo.setIpcamName(ipcam.getDisplayName());
        fileInfo.setIpcamUid(ipcam.getIpcamId());
        fileInfo.setStartTime(start);
        fileInfo.setEndTime(end);

        synchronized (fileLock) {
            fileIndexList.add(fileInfo);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Stores the event's uid under its model key once; a repeated call for the same pair changes
     * nothing.
     */
    public void addOpuEvent(OpuDevice event) {
        if (isOpuEventLogged(event))
            return;
        ArrayList<String> events = opuEvents.get(event.getModel());
        if (events == null) {
            events = new ArrayList<>();
            opuEvents.put(event.getModel(), events);
        }
        events.add(event.getUid());
    }

    /**
     * Returns the group's live list, or null when no group has this uid; opuId must not be null.
     */
    public ArrayList<OpuDevice> getEventList(String opuId) {
        synchronized (groupLock) {
            for (OpuEventInfo info : eventGroups) {
                if (opuId.equals(info.getOpuId()))
                    return info.getEvents();
            }
            return null;
        }
    }

    public OpuDevice getBreakNotice() {
        return breakNotice;
    }

    /**
     * Unlike getEventInfoByOpu, compares from the argument's side, so entries with a null uid are
     * skipped while a null argument throws.
     */
    public boolean hasFileIndex(String ipcamId) {
        for (IpcamRecordFileInfo file : fileIndexList) {
            if (ipcamId.equals(file.getIpcamUid()))
                return true;
        }
        return false;
    }

    /**
     * Builds the sleep-mode profiles for one sensor into target. When
     * sample.hasMultipleFunctionFlags() is false it adds one disabled profile whose level is the
     * parsed function code and updates the sensor with that profile's status. Otherwise
     * addFlagProfile is tried for each listed flag value in turn, adding at most one profile per
     * flag. A non-numeric function code throws out through handleSleepProfile.
     */
    private void addSensorProfiles(ArrayList<SleepModeProfile> target, SensorInfo sample,
                                   SleepModeProfile embryo) {
        if (target == null || sample == null)
            return;

        boolean hasMulti = sample.hasMultipleFunctionFlags();
        if (!hasMulti) {
            // Fallback
            SleepModeProfile profile = new SleepModeProfile(embryo);
            profile.setEnabled(false);
            profile.setLevel(Integer.parseInt(sample.getFunctionCode()));
            target.add(profile);
            sample.handleUpdate(profile.getStatus());
        } else {
            addFlagProfile(1, target, sample, embryo);
            addFlagProfile(2, target, sample, embryo);
            addFlagProfile(4, target, sample, embryo);
            addFlagProfile(8, target, sample, embryo);
            addFlagProfile(16, target, sample, embryo);
            addFlagProfile(32, target, sample, embryo);
            addFlagProfile(64, target, sample, embryo);
            addFlagProfile(128, target, sample, embryo);
            addFlagProfile(256, target, sample, embryo);
            addFlagProfile(512, target, sample, embryo);
            addFlagProfile(1024, target, sample, embryo);
            addFlagProfile(2048, target, sample, embryo);
            addFlagProfile(4096, target, sample, embryo);
            addFlagProfile(536870912, target, sample, embryo);
        }
    }

    /**
     * Stores the MODE value as the tag of the device found by OPU_UID; an unknown uid changes
     * nothing.
     */
    private void handleDefaultMode(Packet p) {
        try {
            String opuId = p.lookupValue("OPU_UID");
            String mode = p.lookupValue("MODE");
            System.out.println("DEFAULT_MODE for defaultArmMode=" + opuId + " mode=" + mode);
            Device opu = DeviceManager.getInstance().findOpuByUid(opuId);
            if (opu != null) {
                opu.setTag(mode);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts 1, 2 or 3; for 0 or 5 the previous count is kept.
     */
    public void setRepeatTimes(int value) {
        if (value > 0 && value < 4) {
            this.repeatTimes = value;
        }
    }

    /**
     * Entry point for incoming packets. Empty group names are dropped; names MessageName cannot
     * parse become UNKNOWN and only notify. notify starts true: VIEW_SNAPSHOT_ACK notifies only on
     * its final chunk, SET_PUSH_AUDIO and ALERT_TONE notify through scheduleNotify 1500 ms later,
     * and EXPORT_EVENT_LOG_ACK notifies from buildEventLogList. Handlers that let an exception
     * out, such as those for ARM_ON, ARM_OFF, SLEEP_PROFILE and DEL_EVENT_ACK, skip the
     * notification because the outer catch bypasses it.
     */
    @Override
    public void handle(Packet p) {
        try {
            String groupName = p.getGroupName();
            if (groupName == null || groupName.length() == 0) {
                return;
            }
            Logger.log("EventMgr::onGroupCmdReceived() %s", groupName);

            MessageName name;
            try {
                name = MessageName.parse(groupName);
            } catch (Exception e) {
                name = MessageName.UNKNOWN;
            }

            boolean notify = true;
            switch (name) {
                case ARM_ON:
                    handleArmState(p);
                    break;
                case ARM_OFF:
                    handleArmState(p);
                    break;
                case SET_ARM_ON_ACK:
                    handleSetArmOnAck(p);
                    break;
                case SET_ARM_OFF_ACK:
                    handleArmOffAck(p);
                    break;
                case EVENT_NOTICE:
                    handleEventNotice(p);
                    break;
                case BREAK_NOTICE:
                    handleBreakNotice(p);
                    break;
                case OPU_EVENT_LIST:
                    buildEventList(p);
                    break;
                case FILE_INDEX:
                    // Held across parse, sort and dedupe, so clearFileIndex and addRecordInfo,
                    // which take fileLock, wait until all three are done. Records are sorted by
                    // time before dedupeRecords, which compares only neighbours and so relies on
                    // that order.
                    synchronized (fileLock) {
                        buildRecordFileList(p);
                        for (IpcamRecordFileInfo recordInfo : fileIndexList) {
                            Collections.sort(recordInfo.getRecords(), eventTimeComparator);
                            dedupeRecords(recordInfo);
                        }
                    }
                    break;
                case SNAPSHOT_LIST:
                    buildSnapshotList(p);
                    break;
                case VIEW_SNAPSHOT_ACK:
                    notify = handleViewSnapshotAck(p);
                    break;
                case EVENT_COUNT:
                    handleEventCount(p);
                    break;
                case SET_SMS:
                    String value = p.lookupValue("VALUE");
                    ignoreAudioChange("1".equals(value));
                    break;
                case SET_PUSH_NOTIFICATION:
                    String token = p.lookupValue("VALUE");
                    setPushToken(token);
                    break;
                case SET_PUSH_AUDIO:
                    // A missing or non-numeric REPEAT falls back to a repeat count of 1; VALUE "1"
                    // turns audio on and anything else turns it off.
                    value = p.lookupValue("VALUE");
                    try {
                        int repeat = Integer.parseInt(p.lookupValue("REPEAT"));
                        setPushAudio("1".equals(value), repeat);
                    } catch (Exception e) {
                        setPushAudio("1".equals(value), 1);
                    }
                    scheduleNotify(p);
                    notify = false;
                    break;
                case ALERT_TONE:
                    value = p.lookupValue("TONE");
                    setLegacyText(value);
                    scheduleNotify(p);
                    notify = false;
                    break;
                case EVENT_DISMISS:

                    break;
                case GET_DISK_INFO_ACK:
                    handleDiskInfo(p);
                    break;
                case SLEEP_PROFILE:
                    handleSleepProfile(p);
                    break;
                case DEL_EVENT_ACK:
                    handleDelEventAck(p);
                    break;
                case DEFAULT_MODE:
                    handleDefaultMode(p);
                    break;
                case EXPORT_EVENT_LOG_ACK:
                    buildEventLogList(p);
                    notify = false;
                    break;
                default:
                    break;
            }

            if (notify) {
                notifyListeners(p);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when both are null or when a.equals(b).
     */
    private boolean equalsNullSafe(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * The emptiness check runs before fileLock is taken; each index's records are cleared before
     * the list itself.
     */
    public void clearFileIndex() {
        if (ViewUtils.isNonEmpty(fileIndexList)) {
            synchronized (fileLock) {
                for (IpcamRecordFileInfo info : fileIndexList) {
                    info.clearRecords();
                }
                fileIndexList.clear();
            }
        }
    }

    /**
     * Finds which OPU an event id belongs to by probing with an OpuDevice that carries only that
     * uid, so matching goes through OpuDevice.equals: first the stored groups, then the current
     * query, then lastEvent, whose model is returned. Null when none matches.
     */
    private String findOpuIdByEvent(String eventId) {
        synchronized (groupLock) {
            OpuDevice opuEv = new OpuDevice();
            opuEv.setUid(eventId);
            for (OpuEventInfo info : eventGroups) {
                if (info.getEvents().contains(opuEv)) {
                    return info.getOpuId();
                }
            }
            if (getCurrentEventGroup().getEvents().contains(opuEv)) {
                return currentEventGroup.getOpuId();
            } else if (lastEvent != null && lastEvent.equals(opuEv)) {
                return lastEvent.getModel();
            } else
                return null;
        }
    }

    /**
     * Rebuilds sleepProfiles under sleepLock. STATUS, ADSN, STATUS_CODE and ENABLE_CODE set
     * running values that apply to every later UID; each UID looks up its sensor, skips it when
     * isInactivitySensor or hasAlarmFlags is true, gives it the current enable code and derives
     * profiles from a template. Only profiles isAlertProfile accepts are kept. The list is cleared
     * first and filled only at the end, so an exception part way leaves it empty.
     */
    public void handleSleepProfile(Packet p) {
        synchronized (sleepLock) {
            sleepProfiles.clear();
            Logger.log("SLEEP_PROGILE: %s", p.toString());

            String adsn, name, statusCode, enableCode;
            adsn = name = statusCode = enableCode = "";

            List<KeyValueItem> fieldList = p.getKeyValues().getItems();
            ArrayList<SleepModeProfile> allProfiles = new ArrayList<>();
            ArrayList<SleepModeProfile> filteredProfiles = new ArrayList<>();

            for (KeyValueItem field : fieldList) {
                String key = field.getKey();
                String value = field.getValue();
                switch (key) {
                    case "STATUS":
                        name = value;
                        break;
                    case "ADSN":
                        adsn = value;
                        break;
                    case "STATUS_CODE":
                        statusCode = value;
                        break;
                    case "ENABLE_CODE":
                        enableCode = value;
                        break;
                    case "UID":
                        SensorInfo sensor = DeviceManager.getInstance().findSensor(value);
                        if (sensor != null && !sensor.isInactivitySensor() && !sensor.hasAlarmFlags()) {
                            sensor.setEnableCode(enableCode);
                            SleepModeProfile embryo = new SleepModeProfile(sensor);
                            embryo.setAdsn(adsn);
                            embryo.setStatus(name);
                            embryo.setStatusCode(statusCode);
                            embryo.setUid(value);
                            addSensorProfiles(allProfiles, sensor, embryo);
                        } else {
                            Logger.log("cannot found sensor or isInactivePir=%s", value);
                        }
                        break;
                }
            }

            for (SleepModeProfile profile : allProfiles) {
                if (isAlertProfile(profile)) {
                    filteredProfiles.add(profile);
                }
            }
            sleepProfiles.addAll(filteredProfiles);
        }
    }

    /**
     * Returns the live group for this uid, or null; handleDelEventAck calls it while already
     * holding groupLock, which Java monitors allow to be re-entered.
     */
    public OpuEventInfo getEventGroup(String opuId) {
        synchronized (groupLock) {
            for (OpuEventInfo info : eventGroups) {
                if (opuId.equals(info.getOpuId())) {
                    return info;

                }
            }
            return null;
        }
    }

    public ArrayList<OpuDevice> getEventLogList() {
        return eventList;
    }

    /**
     * Replaces breakNotice with a notice built from the packet, with an empty event id and
     * "BREAKSTATE" as its value name; event groups are not changed.
     */
    public void handleBreakNotice(Packet p) {
        try {
            String messageId = p.lookupValue("MESSAGEID");
            String opuAddress = p.lookupValue("OPU_UID");
            String opuName = p.lookupValue("OPU_NAME");
            String deviceAddress = p.lookupValue("ADSN");
            String timestamp = DateUtils.formatMillisDateTime(p.lookupValue("STANDARD_EVENT_TIME"));
            String name = p.lookupValue("SENSOR_NAME");
            breakNotice = new OpuDevice("", timestamp, opuAddress, opuName, "BREAKSTATE", "0", "");
            breakNotice.handleName(deviceAddress);
            breakNotice.setLabel(name);
            breakNotice.setName(messageId);
            Logger.log("breakNotice  opuName=" + opuName + " eventTime=" + timestamp
                    + " sensorName=" + name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the deleted EVENT_IDs and the ack's header fields into delEventInfo, removes the
     * ids from the stored group of the OPU named by OPU_UID, then from the current query list. A
     * group for that OPU must exist, otherwise removeDeletedEvents throws and handle skips
     * notifying. The current query's total drops by the number of ids in the packet: total 20 with
     * ids [3, 4] gives 18, whether or not both were listed.
     */
    public void handleDelEventAck(Packet p) {
        Logger.log("buildDelEventAck()");
        List<KeyValueItem> fieldList = p.getKeyValues().getItems();
        ArrayList<String> eventList = new ArrayList<>();
        OpuEventInfo eventGroup;
        Iterator<KeyValueItem> it = fieldList.iterator();
        while (it.hasNext()) {
            KeyValueItem field = it.next();
            String key = field.getKey();
            String value = field.getValue();
            Logger.log(" key " + key + " value " + value);
            if (key.equals("EVENT_ID")) {
                eventList.add(value);
            } else if (key.equals("FIRST_NAME")) {
                delEventInfo.setCode(value);
            } else if (key.equals("LAST_NAME")) {
                delEventInfo.setAddress(value);
            } else if (key.equals("OPU_UID")) {
                delEventInfo.setName(value);
            } else if (key.equals("DEL_ALL")) {
                delEventInfo.ignoreValue(value);
            } else if (key.equals("TOTAL")) {
                delEventInfo.setCount(Integer.parseInt(value));
            }
        }
        delEventInfo.setItems(eventList);
        synchronized (groupLock) {
            eventGroup = getEventGroup(delEventInfo.getName());
            removeDeletedEvents(eventGroup, delEventInfo);
        }

        // Matches by comparing uid strings directly, unlike removeDeletedEvents, which goes
        // through OpuDevice.equals.
        ArrayList<OpuDevice> currentEventList = currentEventGroup.getEvents();
        for (int i = 0; i < currentEventList.size(); i++) {
            OpuDevice event = currentEventList.get(i);
            for (String delEvenetId : eventList) {
                if (event.getUid().equals(delEvenetId)) {
                    currentEventList.remove(i);
                    i--;
                }
            }
        }
        currentEventGroup.setEvents(currentEventList);
        currentEventGroup.setTotal(currentEventGroup.getTotal() - eventList.size());
    }

    /**
     * Empties the export rows but keeps the list object, so callers holding it from
     * getEventLogList see it empty.
     */
    public void clearEventLogList() {
        ArrayList<OpuDevice> list = eventList;
        if (list != null) {
            list.clear();
        }
    }

    /**
     * Event ids that are not numbers return null instead of throwing.
     */
    public OpuDevice getCachedEvent(String eventId) {
        long id;
        try {
            id = Long.parseLong(eventId);
        } catch (Exception e) {
            return null;
        }
        return eventCache.get(id);
    }

    /**
     * Removes one matching uid string; nothing happens when the key has no list.
     */
    public void removeOpuEvent(OpuDevice event) {
        ArrayList<String> events = opuEvents.get(event.getModel());
        if (events != null)
            events.remove(event.getUid());
    }

    /**
     * Stores the token first, so it is kept even if building or sending the packet fails. Sends
     * SET_PUSH_NOTIFICATION with the token as VALUE, the push type as TOKEN and the app id.
     */
    public void sendPushToken(String token, String pushType) {
        try {
            pushToken = token;
            Packet data = AppSession.createConnection(1L, ServiceCategory.MANAGEMENT,
                    CommandType.PUSH_TO_ONE);
            data.setGroupName("SET_PUSH_NOTIFICATION");
            data.addKeyValue("VALUE", token);
            data.addKeyValue("TOKEN", pushType);
            data.addKeyValue("APP_ID", UrlUtils.getAppId());
            MessageSender.getInstance().sendMessage(data);
            Logger.log("send SET_PUSH_NOTIFICATION --> %s", token);
            setPushToken(token);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes each listed id using a probe OpuDevice that carries only the uid, so matching
     * depends on OpuDevice.equals. The group's total is set to the ack's TOTAL only when at least
     * one event was removed; otherwise the group is left as it was.
     */
    private void removeDeletedEvents(OpuEventInfo eventGroup, ChannelInfo delInfo) {
        ArrayList<String> eventList = delInfo.getItems();
        ArrayList<OpuDevice> allEvents = eventGroup.getEvents();
        boolean removed = false;
        for (String eventId : eventList) {
            OpuDevice opuEv = new OpuDevice();
            opuEv.setUid(eventId);
            if (allEvents.contains(opuEv)) {
                allEvents.remove(opuEv);
                removed = true;
            }
        }
        if (removed) {
            eventGroup.setEvents(allEvents);
            eventGroup.setTotal(delInfo.getCount());
        }
    }

    /**
     * True when the event's uid is stored under its model key by addOpuEvent.
     */
    public boolean isOpuEventLogged(OpuDevice checkEvent) {
        ArrayList<String> events = opuEvents.get(checkEvent.getModel());
        return (events != null && events.contains(checkEvent.getUid()));
    }

    /**
     * Ids of the OPU's stored events that are not selected, in list order. A group for opuId must
     * exist, since getEventList returns null otherwise and the loop would throw.
     */
    public ArrayList<String> getUnseenEventIds(String opuId) {
        ArrayList<OpuDevice> events = getEventList(opuId);
        ArrayList<String> eventIdList = new ArrayList<>();
        for (OpuDevice event : events) {
            if (!isOpuEventLogged(event)) {
                eventIdList.add(event.getUid());
            }
        }
        return eventIdList;
    }

    /**
     * A profile counts when its tertiary setting is one of the listed sensor type names, or when
     * its level has any of the bits 1, 2, 4, 8 or 0x200. Example: level 16 with another type name
     * is rejected, while a fallback level of 6 passes through bit 2.
     */
    private boolean isAlertProfile(SleepModeProfile profile) {
        if (profile == null)
            return false;

        String tertiary = profile.getSettingsTertiary();
        if (tertiary != null) {
            if (equalsNullSafe(tertiary, "PIR") || equalsNullSafe(tertiary, "Magnetic Sensor")
                    || equalsNullSafe(tertiary, "IPCPIR") || equalsNullSafe(tertiary, "Wifi Contact Sensor")
                    || equalsNullSafe(tertiary, "Wifi PIR") || equalsNullSafe(tertiary, "Tracking Sensor")
                    || equalsNullSafe(tertiary, "Garage Door Tilt Sensor")) {
                return true;
            }
        }

        int functionCode = profile.getLevel();
        return (functionCode & 2) > 0 || (functionCode & 1) > 0 || (functionCode & 4) > 0
                || (functionCode & 8) > 0 || (functionCode & 0x200) > 0;
    }

    /**
     * Adds one enabled profile when both sample.hasFunctionFlag and sample.hasEnableBit are true
     * for this flag. Its level is the flag and its status code is the template's code masked to
     * that flag: status code "13" gives "4" for flag 4 and "0" for flag 2. A non-numeric status
     * code throws.
     */
    private void addFlagProfile(int flag, ArrayList<SleepModeProfile> target,
                                SensorInfo sample, SleepModeProfile template) {
        if (sample.hasFunctionFlag(flag) && sample.hasEnableBit(flag)) {
            SleepModeProfile profile = new SleepModeProfile(template);
            profile.setEnabled(true);
            profile.setLevel(flag);
            int statusCode = Integer.parseInt(profile.getStatusCode());
            flag = flag & statusCode;
            profile.setStatusCode(Integer.toString(flag));
            target.add(profile);
        }
    }

    /**
     * Removes neighbours with equal time text. After a removal i steps back so the same record is
     * compared with its new neighbour: [a, a, a, b] becomes [a, b].
     */
    private void dedupeRecords(IpcamRecordFileInfo fileInfo) {
        for (int i = 0; i < fileInfo.getRecordCount() - 1; i++) {
            ScheduleRecord record = fileInfo.getRecords().get(i);
            String recordTime = record.getTimeText();
            ScheduleRecord nextRecord = fileInfo.getRecords().get(i + 1);
            if (recordTime.equals(nextRecord.getTimeText())) {
                fileInfo.removeRecord(i + 1);
                i--;
            }
        }
    }

    /**
     * Sends the flag with the stored repeat count.
     */
    public void setPushAudioWithRepeat(boolean enabled) {
        sendPushAudio(enabled, repeatTimes);
    }

    /**
     * Stores the settings before building the packet, so they stick even if sending fails. REPEAT
     * is sent from repeatTimes after setRepeatTimes has filtered it: repeat 7 with a stored 2
     * sends "2". A null packet is turned into an exception that the catch only logs.
     */
    public void sendPushAudio(boolean enabled, int repeat) {
        try {
            setPushAudio(enabled, repeat);
            Packet data = AppSession.createConnection(1L, ServiceCategory.DATA,
                    CommandType.PUSH_TO_ONE_IMMED);
            if (data == null)
                throw new NullPointerException();
            data.setGroupName("SET_PUSH_AUDIO");
            data.addKeyValue("VALUE", enabled ? "1" : "0");
            data.addKeyValue("REPEAT", String.valueOf(repeatTimes));
            MessageSender.getInstance().sendMessage(data);
            Logger.log("send push audio --> " + enabled + ", repeat times: " + repeatTimes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void ignoreAudioChange(boolean enabled) {

    }

    /**
     * Orders records by whole seconds: the millisecond values of getTime() are divided by 1000
     * first, so two records in the same second compare equal and, since Collections.sort is
     * stable, keep their arrival order.
     */
    class EventTimeComparator implements Comparator<ScheduleRecord> {
        @Override
        public int compare(ScheduleRecord rec1, ScheduleRecord rec2) {
            return (int) (rec1.getTime().getTime() / 1000 - rec2.getTime().getTime() / 1000);
        }

    }

    /**
     * Marks an event selected; same as addOpuEvent.
     */
    public void selectEvent(OpuDevice event) {
        addOpuEvent(event);
    }

    /**
     * Same as removeOpuEvent, as is deselectEvent.
     */
    public void unselectEvent(OpuDevice event) {
        removeOpuEvent(event);
    }

    public void deselectEvent(OpuDevice event) {
        removeOpuEvent(event);
    }

    /**
     * Same as isOpuEventLogged.
     */
    public boolean isSelected(OpuDevice event) {
        return isOpuEventLogged(event);
    }

    /** The events of the last query, with the pages received so far. */
    public OpuEventInfo getQueryResult() {
        return getCurrentEventGroup();
    }

    /**
     * Same as getCachedEvent: null for unknown or non-numeric ids.
     */
    public OpuDevice getEventById(String eventId) {
        return getCachedEvent(eventId);
    }

    /** The event records of the CSV export (EXPORT_EVENT_LOG_ACK, or added by the event fetcher). */
    public ArrayList<OpuDevice> getEventRecords() {
        return getEventLogList();
    }

    /**
     * Appends to the same list that EXPORT_EVENT_LOG_ACK pages fill, with no duplicate check.
     */
    public void addEventRecord(OpuDevice event) {
        eventList.add(event);
    }

    /**
     * Empties the export rows; reset does not do this.
     */
    public void clearEventRecords() {
        clearEventLogList();
    }
}
