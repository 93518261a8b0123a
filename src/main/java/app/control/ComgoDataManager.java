/*
 * Keeps pill-dispenser schedules and the latest Comgo analysis result, and builds the outgoing
 * Comgo and schedule requests. Incoming packets arrive through handle, which picks a branch by
 * group name. Schedule, pill-taken and analysis packets update pillsBySensor or analysisResult,
 * and every recognised packet is then passed to the Observable observers. Each request method
 * builds a packet with AppSession.createConnection and hands it to MessageSender, while
 * reportComgoData moves the bulk raw upload onto a ReportTask thread. refreshDevices fills the
 * device list that findPill searches.
 */
package app.control;

import app.listener.CommandHandler;
import app.proto.command.CommandType;
import app.proto.command.ServiceCategory;
import app.proto.field.KeyValueCollection;
import app.proto.field.KeyValueItem;
import app.proto.packet.Packet;
import com.ralvovo.dragon.health.comgo.common.model.ComgoAnalysisResult;
import com.ralvovo.dragon.health.comgo.common.model.ComgoHrsInfo;
import com.ralvovo.dragon.health.comgo.common.model.ComgoRawInfo;
import com.ralvovo.dragon.health.comgo.common.model.ComgoSensorId;
import com.ralvovo.model.Device;
import com.ralvovo.model.PillSchedule;
import com.ralvovo.model.ScheduleElement;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.utils.DateUtils;
import util.log.Logger;
import org.jboss.netty.channel.ChannelFutureListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;

public class ComgoDataManager extends Observable implements CommandHandler {

    private static ComgoDataManager instance;

    /**
     * Rebuilt from DeviceManager's filtered OPUs by refreshDevices; findPill searches it and
     * getDevices hands out copies of it.
     */
    private ArrayList<Device> devices = new ArrayList<>();
    /**
     * Schedules keyed by sensor UID. The dispenser handlers add an entry the first time a UID
     * appears, and the code here only adds or updates entries.
     */
    private HashMap<String, PillSchedule> pillsBySensor = new HashMap<>();

    /**
     * Replaced by a new object for each COMGO_ANALYSIS_RESULT packet; it is null until the first
     * one arrives.
     */
    private ComgoAnalysisResult analysisResult;

    /**
     * Creates the instance on the first call, with no locking; every caller shares the state of
     * that one instance.
     */
    public static ComgoDataManager getInstance() {
        if (instance == null) {
            instance = new ComgoDataManager();
        }
        return instance;
    }

    private static void logInvalidArgument() {
        Logger.log("argument is invalid, ignored.");
    }

    @Override
    public void handle(Packet cmd) {
        try {
            String name = cmd.getGroupName();
            // A missing or empty group name ends handling before any state change or notification.
            if (name == null || name.isEmpty())
                return;

            // Group names map to a branch index. An unrecognised name keeps -1 and falls to the
            // default branch, so it is neither stored nor passed to observers.
            int idx = -1;
            switch (name) {
                case "COMGO_HISTORY_DETAIL":
                    idx = 5;
                    break;
                case "PILLTAKEN_STATUS":
                    idx = 1;
                    break;
                case "SAVE_COMGO_STEP1_DATA_ACK":
                    idx = 3;
                    break;
                case "COMGO_HISTORY":
                    idx = 4;
                    break;
                case "CTRL_SCHEDULE":
                    idx = 0;
                    break;
                case "COMGO_ANALYSIS_RESULT":
                    idx = 2;
                    break;
            }
            SensorInfo sinfo;
            switch (idx) {
                case 0: // CTRL_SCHEDULE
                    // Every SENSOR_UID pair overwrites sinfo, so the last one in the packet
                    // decides. With none, or with a UID DeviceManager cannot find, the schedule is
                    // not stored, but observers are still notified.
                    sinfo = null;
                    for (KeyValueItem kv : cmd.getKeyValues().getPairs()) {
                        String k = kv.getKey();
                        String v = kv.getValue();
                        if (k.equals("SENSOR_UID")) {
                            sinfo = DeviceManager.getInstance().findSensor(v);
                        }
                    }
                    if (sinfo != null
                            && sinfo.isPillDevice())
                        handleDispenserSchedule(cmd);
                    notifyListeners(cmd);
                    break;

                case 1: // PILLTAKEN_STATUS
                    // Same last-SENSOR_UID rule as CTRL_SCHEDULE; pill-taken data is recorded only
                    // when that sensor is a pill device.
                    sinfo = null;
                    for (KeyValueItem kv : cmd.getKeyValues().getPairs()) {
                        String k = kv.getKey();
                        String v = kv.getValue();
                        if (k.equals("SENSOR_UID")) {
                            sinfo = DeviceManager.getInstance().findSensor(v);
                        }
                    }
                    if (sinfo != null
                            && sinfo.isPillDevice())
                        handleDispenserToken(cmd);
                    notifyListeners(cmd);

                    break;

                // The result is built before notifying, so observers that read getAnalysisResult
                // see the new values.
                case 2: // COMGO_ANALYSIS_RESULT
                    buildAnalysisResult(cmd);
                    notifyListeners(cmd);
                    break;

                // Acknowledgements and history replies keep no state here; observers read what
                // they need from the packet itself.
                case 3: // SAVE_COMGO_STEP1_DATA_ACK
                    notifyListeners(cmd);
                    break;

                case 4: // COMGO_HISTORY
                    notifyListeners(cmd);
                    break;

                case 5: // COMGO_HISTORY_DETAIL
                    notifyListeners(cmd);
                    break;

                default:
                    break;

            }
        } catch (Exception e) {
            // Any exception, for example from a pair whose key is null, is printed and the packet
            // is dropped; state that a branch had already changed stays changed.
            e.printStackTrace();
        }
    }

    public ArrayList<Device> getDevices() {
        // ArrayList.clone is a shallow copy: callers may reorder or trim their own list, but the
        // Device objects are the same ones held here.
        return (ArrayList) devices.clone();
    }

    /**
     * Returns the object most recently built by buildAnalysisResult, or null before any
     * COMGO_ANALYSIS_RESULT has arrived.
     */
    public ComgoAnalysisResult getAnalysisResult() {
        return analysisResult;
    }

    /**
     * Reads pill-taken pairs in order. OPU_UID sets the OPU for the following sensor, SENSOR_UID
     * selects that sensor's schedule (creating it if needed), and STANDARD_DATETIME and STATUS
     * append a slot or a note to it. For OPU_UID=A, SENSOR_UID=S1, STANDARD_DATETIME=t1, STATUS=x,
     * SENSOR_UID=S1, STANDARD_DATETIME=t2, S1 ends with OPU A, slots for t1 and t2, and note x.
     */
    private void handleDispenserToken(Packet cmd) {
        try {
            List<KeyValueItem> keyValues = cmd.getKeyValues().getPairs();

            // Tracks the sensor being filled, so a repeated SENSOR_UID for that same sensor does
            // not wipe what was already appended; a different sensor clears its slots and notes
            // first.
            String currSensor = "";
            String currOpu = "";
            PillSchedule pill = null;
            for (KeyValueItem kv : keyValues) {
                String key = kv.getKey();
                String value = kv.getValue();
                Logger.log("PILLDISPENSER_TOKEN key/value= %s/%s", key, value);
                int idx = -1;
                switch (key) {
                    case "OPU_UID":
                        idx = 0;
                        break;
                    case "SENSOR_UID":
                        idx = 1;
                        break;
                    case "STATUS":
                        idx = 3;
                        break;
                    case "STANDARD_DATETIME":
                        idx = 2;
                        break;
                }
                switch (idx) {
                    case 0: // OPU_UID
                        currOpu = value;
                        break;

                    case 1: // SENSOR_UID
                        if (!currSensor.equals(value)) {
                            pill = getPillByUid(value);
                            if (pill == null) {
                                pill = new PillSchedule(value);
                                pillsBySensor.put(value, pill);
                            }
                            // OPU_UID must come before SENSOR_UID to be attached; otherwise the
                            // previous OPU_UID value read in this packet is stored.
                            pill.setOpuId(currOpu);
                            pill.clearSlots();
                            pill.clearNotes();

                            currSensor = value;
                        }
                        break;

                    case 2: // STANDARD_DATETIME
                        // Pairs that come before the first SENSOR_UID have no schedule to go to
                        // and are dropped; the datetime is converted with
                        // DateUtils.formatMillisDateTime before it is stored.
                        if (pill != null)
                            pill.addSlot(DateUtils.formatMillisDateTime(value));
                        break;

                    case 3: // STATUS
                        if (pill != null)
                            pill.addNote(value);
                        break;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds schedule data from a CTRL_SCHEDULE packet. Each SENSOR_UID pair fetches or creates
     * that sensor's schedule, attaches the latest OPU_UID, clears its times and resets its status
     * to "0". It also sets the changed flag to whether no ENABLE has been read yet. The keys that
     * follow fill that schedule until the next SENSOR_UID. Unlike handleDispenserToken, a repeated
     * SENSOR_UID clears the times again.
     */
    void handleDispenserSchedule(Packet cmd) {
        try {
            String currOpu = "";
            PillSchedule pill = null;
            // Stays true until any ENABLE pair is read, even one before the first SENSOR_UID. If
            // it is still true after the loop, the last schedule gets "0700" appended. For
            // OPU_UID=A, SENSOR_UID=S1, TIME=0800, TIME=2000 with no ENABLE, S1 ends with times
            // 0800, 2000 and 0700, status "0" and changed true. Adding ENABLE=1 gives status "1",
            // changed false and no 0700.
            boolean allIgnored = true;
            for (KeyValueItem kv : cmd.getKeyValues().getPairs()) {
                String key = kv.getKey();
                String value = kv.getValue();

                Logger.log("PILLDISPENSER_SCHEDULE key/value= %s/%s", key, value);

                switch (key) {
                    case "OPU_UID":
                        currOpu = value;
                        break;
                    case "SENSOR_UID":
                        pill = getPillByUid(value);
                        if (pill == null) {
                            pill = new PillSchedule(value);
                            pillsBySensor.put(value, pill);
                        }
                        pill.setOpuId(currOpu);
                        pill.clearTimes();
                        pill.setStatus("0");
                        pill.setChanged(allIgnored);
                        break;
                    case "ADSN":
                        if (pill != null)
                            pill.setAdsn(value);
                        break;
                    case "REPEAT_PATTERN":
                        if (pill != null)
                            pill.setRepeat(value);
                        break;
                    case "ENABLE":
                        // The ENABLE value becomes the status and marks the schedule as unchanged.
                        if (pill != null) {
                            pill.setChanged(false);
                            pill.setStatus(value);
                        }
                        allIgnored = false;
                        break;
                    case "TIME":
                        if (pill != null)
                            pill.addTime(value);
                        break;
                    case "CTRLTYPE":
                        if (pill != null)
                            pill.addDose(value);
                        break;
                    case "CTRLVALUE":
                        if (pill != null)
                            pill.addAlternateDose(value);
                        break;
                    // STATUS values here go to the serial, not the status; the status comes only
                    // from ENABLE.
                    case "STATUS":
                        if (pill != null)
                            pill.setSerial(value);
                        break;
                }

            }

            // add a default time if no ENABLE entry was received
            if (allIgnored && pill != null)
                pill.addTime("0700");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * setChanged is required because Observable.notifyObservers does nothing unless the changed
     * flag is set. Observers are called synchronously on the thread that called handle.
     */
    public void notifyListeners(Packet cmd) {
        setChanged();
        notifyObservers(cmd);
    }

    /**
     * Starts from a fresh result each time, so a key missing from this packet keeps the new
     * object's default rather than the previous value. Unknown keys are ignored, and a repeated
     * key keeps its last value.
     */
    private void buildAnalysisResult(Packet cmd) {
        analysisResult = new ComgoAnalysisResult();
        KeyValueCollection kvcoll = cmd.getKeyValues();
        Logger.log("Build Comgo analysis result: %s", cmd.toString());
        for (KeyValueItem kv : kvcoll.getPairs()) {
            String v = kv.getValue();
            switch (kv.getKey()) {
                case "SCORE":
                    analysisResult.setScore(v);
                    break;
                case "APG_LEVEL":
                    analysisResult.setApgLevel(v);
                    break;
                case "APG_EXT":
                    analysisResult.setApgExt(v);
                    break;
                case "MTIRED":
                    analysisResult.setMtired(v);
                    break;
                case "BLOODCONCENTRATION":
                    analysisResult.setBloodConcentration(v);
                    break;
                case "BLOODAGE":
                    analysisResult.setBloodAge(v);
                    break;
                case "HRV_NLF":
                    analysisResult.setHrvNlf(v);
                    break;
                case "HRV_NHF":
                    analysisResult.setHrvNhf(v);
                    break;
                case "ARRHYTHMIA":
                    analysisResult.setArrhythmia(v);
                    break;
                case "MESSAGE":
                    analysisResult.setMessage(v);
                    break;
            }
        }
    }

    /**
     * Requests one sensor's control schedule in the DATA category. If createConnection returns
     * null, the thrown NullPointerException is printed by the catch and nothing is sent.
     */
    public void requestCtrlSchedule(String opu, String sensorId) {
        try {
            Packet cmdparts = AppSession.createConnection(1L, ServiceCategory.DATA, CommandType.PUSH_TO_ONE);
            if (cmdparts == null) {
                throw new NullPointerException();
            }
            cmdparts.setGroupName("GET_CTRL_SCHEDULE");
            cmdparts.addKeyValue("OPU_UID", opu);
            cmdparts.addKeyValue("SENSOR_UID", sensorId);
            MessageSender.getInstance().sendMessage(cmdparts);
            Logger.log("send GET_CTRL_SCHEDULE:" + opu + ", sensor:" + sensorId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestComgoHistoryDetail(String sensorId, String measureId) {
        // The check runs outside the try, so a null argument throws NullPointerException to the
        // caller, while an empty one is only logged and dropped.
        if (sensorId.isEmpty() || measureId.isEmpty()) {
            logInvalidArgument();
            return;
        }

        try {
            // Uses CONFIG with PUSH_TO_ONE_IMMED, whereas both schedule methods use DATA with
            // PUSH_TO_ONE.
            Packet cmdParts = AppSession.createConnection(1L, ServiceCategory.CONFIG, CommandType.PUSH_TO_ONE_IMMED);
            if (cmdParts == null) {
                throw new NullPointerException();
            }
            cmdParts.setGroupName("GET_COMGO_HISTORY_DETAIL");
            cmdParts.addKeyValue("SENSOR_UID", sensorId);
            cmdParts.addKeyValue("MEASURE_ID", measureId);
            Logger.log("GET_COMGO_HISTORY_DETAIL --> %s", cmdParts.toString());
            MessageSender.getInstance().sendMessage(cmdParts);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For each filtered OPU, collects its sensors that are pill devices or Comgo units into
     * bundles, passes that list to setBundles, and adds the OPU to devices.
     */
    void refreshDevices() {
        try {
            // Cleared first, so a null OPU list leaves devices empty, and an exception midway
            // leaves it partly filled.
            devices.clear();

            ArrayList<Device> opus = DeviceManager.getInstance().getFilteredOpus();
            if (opus == null) {
                return;
            }
            ArrayList<Object> bundles = new ArrayList<Object>();
            for (Device opu : opus) {
                List<SensorInfo> sensors = opu.getDevices();
                Iterator<SensorInfo> itr = sensors.iterator();
                bundles.clear();
                while (itr.hasNext()) {
                    SensorInfo sensor = itr.next();
                    if (sensor.isPillDevice() || sensor.isComgo())
                        bundles.add(sensor);
                }
                opu.setBundles(bundles);
                devices.add(opu);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the first device whose address equals opu, then the bundle entry whose sensor ID
     * equals id. Returns null when either is missing, when devices is still empty, or on any
     * exception.
     */
    public SensorInfo findPill(String opu, String id) {
        try {
            ArrayList<Object> sensors = null;
            for (Device device : devices) {
                if (device != null
                        && device.getAddress().equals(opu)) {
                    sensors = device.getBundles();
                    break;
                }
            }
            if (sensors == null)
                return null;

            // Bundles are typed as Object, so entries that are not SensorInfo are skipped.
            for (Object o : sensors) {
                if (o instanceof SensorInfo) {
                    SensorInfo dc = (SensorInfo) o;
                    if (dc.getSensorId().equals(id))
                        return dc;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void requestComgoHistory(String sensorId, String startId, String endId) {
        // Same argument rule as requestComgoHistoryDetail: a null argument throws to the caller,
        // and an empty one is logged and dropped.
        if (sensorId.isEmpty() || startId.isEmpty() || endId.isEmpty()) {
            logInvalidArgument();
            return;
        }

        try {
            Packet cmdParts = AppSession.createConnection(1L, ServiceCategory.CONFIG, CommandType.PUSH_TO_ONE_IMMED);
            if (cmdParts == null) {
                throw new NullPointerException();
            }
            cmdParts.setGroupName("GET_COMGO_HISTORY");
            cmdParts.addKeyValue("SENSOR_UID", sensorId);
            // The start and end values are sent as given, with no check of their order or format.
            cmdParts.addKeyValue("START_TIMESTAMP", startId);
            cmdParts.addKeyValue("END_TIMESTAMP", endId);
            Logger.log("GET_COMGO_HISTORY --> %s", cmdParts.toString());
            MessageSender.getInstance().sendMessage(cmdParts);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a sensor UID that no schedule or pill-taken packet has created.
     */
    public PillSchedule getPillByUid(String uid) {
        return pillsBySensor.get(uid);
    }

    /**
     * Only updates a schedule that already exists; an unknown sensorId is ignored. The put stores
     * the same object under the same key, so the map entry is unchanged.
     */
    public void updatePill(String opuId, String sensorId, String adsn, String repeat, String enable, String[] scheds) {
        try {
            PillSchedule pill = getPillByUid(sensorId);
            if (pill != null) {
                pill.setOpuId(opuId);
                pill.setLegacyValue(sensorId);
                pill.setAdsn(adsn);
                pill.setRepeat(repeat);
                pill.setStatus(enable);
                pill.setTimes(scheds);
                pillsBySensor.put(sensorId, pill);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pushes a schedule edit: OPU, sensor, repeat pattern and enable flag, then one TIME pair per
     * schedule element in list order, each formatted by toHhmmString.
     */
    public void sendCtrlSchedule(ComgoSensorId sensorId) {
        try {
            Packet cmdparts = AppSession.createConnection(1L, ServiceCategory.DATA, CommandType.PUSH_TO_ONE);
            if (cmdparts == null) {
                throw new NullPointerException();
            }
            String opu = sensorId.getOpuUid();
            String curSensorId = sensorId.getSensorUid();
            String repeat = sensorId.getRepeatPattern();
            String enable = sensorId.getEnable();
            cmdparts.setGroupName("CTRL_SCHEDULE");
            cmdparts.addKeyValue("OPU_UID", opu);
            cmdparts.addKeyValue("SENSOR_UID", curSensorId);
            cmdparts.addKeyValue("REPEAT_PATTERN", repeat);
            cmdparts.addKeyValue("ENABLE", enable);
            for (ScheduleElement e : sensorId.getScheduleElements()) {
                cmdparts.addKeyValue("TIME", e.toHhmmString());
            }

            MessageSender.getInstance().sendMessage(cmdparts);
            Logger.log("send set CTRL_SCHEDULE --->" + opu + ", sensorId:" + curSensorId + " repeat:" + repeat + " status:" + enable + " schedule element:" + Arrays.toString(sensorId.getScheduleElements().toArray()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rejects a null or empty sensorId and a missing or incomplete reading before building the
     * packet, so each packet that is sent carries HR, SYS, DIA and SPO2.
     */
    public void saveStep1Data(String sensorId, ComgoHrsInfo hrs) {
        if (sensorId == null || sensorId.isEmpty()
                || hrs == null || hrs.isIncomplete()) {
            logInvalidArgument();
            return;
        }

        try {
            Packet cmdParts = AppSession.createConnection(1L, ServiceCategory.CONFIG, CommandType.PUSH_TO_ONE);
            if (cmdParts == null) {
                throw new NullPointerException();
            }
            cmdParts.setGroupName("SAVE_COMGO_STEP1_DATA");
            cmdParts.addKeyValue("SENSOR_UID", sensorId);
            cmdParts.addKeyValue("HR", String.valueOf(hrs.getHrBpm()));
            cmdParts.addKeyValue("SYS", String.valueOf(hrs.getSysMmHg()));
            cmdParts.addKeyValue("DIA", String.valueOf(hrs.getDiaMmHg()));
            cmdParts.addKeyValue("SPO2", String.valueOf(hrs.getSpo2Percent()));
            Logger.log("SAVE_COMGO_STEP1_DATA --> %s", cmdParts.toString());
            MessageSender.getInstance().sendMessage(cmdParts);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Validates, then returns at once: ReportTask sends the raw entries on a new thread. The
     * listener is attached only to the write of the last packet, so that write is the caller's one
     * signal that the upload finished. On invalid arguments nothing is sent and the listener is
     * never attached.
     */
    public void reportComgoData(final String measureId, final ComgoHrsInfo hrs, final ComgoRawInfo[] raws,
                                final ChannelFutureListener listener) {

        if (measureId == null || measureId.isEmpty()
                || hrs == null || (raws == null || raws.length == 0)) {
            logInvalidArgument();
            return;
        }

        Logger.log("REPORT_COMGO_DATA argument: HRS=%s, RAW SIZE=%d", hrs.toString(), raws.length);

        new Thread(new ReportTask(this, measureId, hrs, raws, listener)).start();
    }

}
