/*
 * Keeps the app's in-memory view of sensor-side state and fills it from incoming packets. handle
 * dispatches each packet by message type to a parser that fills one of several maps: schedules,
 * linkage rules, energy readings and logs, firmware parameters and Hue light statuses. It then
 * usually forwards the packet to Observable observers. Most maps are keyed by sensor UID, Hue
 * statuses by bridge MAC plus light index, and the getters read these maps, returning null for
 * unknown keys. A separate agents list of OPU devices with their valid sensors is rebuilt from
 * DeviceManager by refreshAgents, and it must be filled before successful control acks can update
 * sensor objects in it. Outgoing control is built by sendControlCommands and sent through
 * MessageSender, while Hue results reach one optional HueCallback.
 */
package app.control;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.ralvovo.dragon.adapter.SensorVideoAdapter;
import com.ralvovo.dragon.sensor.SensorRecord;
import com.ralvovo.model.Device;
import com.ralvovo.model.ProductTourManager;
import com.ralvovo.model.ScheduleElement;
import com.ralvovo.model.SensorData;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.model.SmartPlugInfo;
import com.ralvovo.model.SmartPlugRule;
import com.ralvovo.model.SmartPlugSchedule;
import com.ralvovo.model.TimedValue;
import com.ralvovo.model.hue.HueList;
import com.ralvovo.model.hue.HueMessage;
import com.ralvovo.model.hue.HueStatusMessage;

import app.listener.CommandHandler;
import app.proto.command.CommandType;
import app.proto.command.ServiceCategory;
import app.proto.field.KeyValueItem;
import app.proto.packet.Packet;
import util.log.Logger;

import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.json.JSONObject;

/**
 * Shared through getInstance; observers registered through Observable receive, as the argument,
 * every packet that handle notifies about.
 */
public class SensorDataManager extends Observable implements CommandHandler {

    /**
     * Created lazily on the first getInstance call; isDeviceReachable also reads Hue statuses
     * through it.
     */
    private static SensorDataManager instance;

    /**
     * Smart-plug schedules keyed by sensor UID; an entry is replaced whenever a CTRL_SCHEDULE
     * packet for that sensor is parsed, and updateSchedule only edits entries already here.
     */
    private HashMap<String, SmartPlugSchedule> sensorSchedules;

    private String tag = SensorDataManager.class.getSimpleName();

    /**
     * Latest energy log per sensor UID; each ENERGY_LOG packet replaces the whole list rather than
     * appending to it.
     */
    private HashMap<String, ArrayList<TimedValue>> energyLogs;

    /**
     * Single listener for Hue results and control acks; setCallback replaces it, and while it is
     * null the handlers drop those results.
     */
    private HueCallback callback;
    /**
     * OPU devices with their sensors as of the last refreshAgents call; updateSensorData,
     * getSensorsOf and countSensors only see what that refresh put here.
     */
    private ArrayList<Device> agents = new ArrayList<Device>();


    /**
     * Receiver for Hue bridge lists, Hue light statuses and Hue control acks; bridge lists and
     * acks are neither stored nor sent to observers, so without a callback they are lost.
     */
    public interface HueCallback {

        void onHueBridgeList(HueList hueList);

        /**
         * During a full refresh (INDEX "0") this is called only for a SensorVideoAdapter callback,
         * and it can receive null when no entry was parsed.
         */
        void onHueStatus(HueStatusMessage hueStatus);

        /**
         * Receives the raw STATUS value of a CONTROL_HUE_ACK packet; observers are not notified of
         * that packet.
         */
        void onControlAck(String status);
    }

    public void setCallback(HueCallback l) {
        callback = l;
    }


    /**
     * Hue light statuses keyed by bridge MAC, an underscore and the light index, e.g. light 3 on
     * bridge X is stored under "X_3".
     */
    private HashMap<String, HueStatusMessage> hueStatuses;


    /**
     * Firmware parameters per sensor UID, merged across SENSORDATAPARAM packets rather than
     * replaced.
     */
    private HashMap<String, SensorRecord> firmwareInfos;


    /**
     * All maps start empty here and agents is created at its declaration, so every collection is
     * non-null from construction on.
     */
    public SensorDataManager() {
        this.sensorSchedules = new HashMap<String, SmartPlugSchedule>();
        this.linkages = new HashMap<String, SmartPlugRule>();
        this.energyMeters = new HashMap<String, SmartPlugInfo>();
        this.energyLogs = new HashMap<String, ArrayList<TimedValue>>();
        this.hueStatuses = new HashMap<String, HueStatusMessage>();
        this.firmwareInfos = new HashMap<String, SensorRecord>();
    }

    /**
     * Lazily creates the one shared instance on first use; callers needing the shared state must
     * use this rather than the public constructor, which builds an independent, empty manager.
     */
    public static SensorDataManager getInstance() {
        if (SensorDataManager.instance == null) {
            SensorDataManager.instance = new SensorDataManager();
        }
        return SensorDataManager.instance;
    }

    /**
     * Dispatches on the message type, compared case-insensitively; unknown types skip parsing but
     * still reach observers, while a null or empty type is dropped without notifying anyone.
     */
    @Override
    public void handle(final Packet packet) {
        try {
            final String msgType = packet.getMessageType();
            if (msgType == null || msgType.length() == 0) {
                return;
            }
            if (msgType.equalsIgnoreCase("SENSORDATACTRL_ACK")) {
                this.handleSensorDataAck(packet);
                // The ack is handled here first, then also passed to ControlDeviceManager.
                ControlDeviceManager.getInstance().handle(packet);
            } else if (msgType.equalsIgnoreCase("CTRL_SCHEDULE")) {
                SensorInfo sensor = null;
                final List<KeyValueItem> dataList = packet.getBody().getItems();
                // Every SENSOR_UID item triggers a lookup and the last one wins, even if it
                // returns null; with no matching sensor the schedule is neither parsed nor
                // forwarded, yet observers are still notified.
                for (KeyValueItem item : dataList) {
                    final String key = item.getKey();
                    final String value = item.getValue();
                    if (key.equals("SENSOR_UID")) {
                        sensor = DeviceManager.getInstance().findSensor(value);
                    }
                }
                if (sensor != null) {
                    // Only smart plugs keep schedules in this class; other sensor kinds hand the
                    // whole packet to ComgoDataManager.
                    if (sensor.isSmartPlug()) {
                        this.parseSchedule(packet);
                    } else {
                        ComgoDataManager.getInstance().handle(packet);

                    }
                }
            } else if (msgType.equalsIgnoreCase("CTRL_LINKAGE")) {
                this.handleCtrlLinkage(packet);
            } else if (msgType.equalsIgnoreCase("SENSORDATAPARAM")) {
                final String sensorUid = packet.getValue("SENSOR_UID");
                SensorInfo sensor = DeviceManager.getInstance().findSensor(sensorUid);
                // Firmware parameters are checked first, so a sensor that has them and is also a
                // smart plug goes only to handleParamInfo.
                if (sensor != null && sensor.hasFirmwareParams()) {
                    handleParamInfo(packet);
                }
                else if (sensor != null && sensor.isSmartPlug()) {
                    this.handleEnergyParams(packet);
                }

            } else if (msgType.equalsIgnoreCase("ENERGY_LOG")) {
                this.handleEnergyLog(packet);
            } else if (msgType.equalsIgnoreCase("HUE_STATUS")) {
                this.handleHueStatus(packet);
            } else if (msgType.equalsIgnoreCase("CONTROL_HUE_ACK")) {
                // Returns right away, so Hue control acks and bridge lists go only to the callback
                // and never to observers.
                this.handleControlAck(packet);
                return;
            } else if (msgType.equalsIgnoreCase("HUE_BRIDGE_LIST")) {
                this.handleBridgeList(packet);
                return;
            } else if (msgType.equalsIgnoreCase("REMOVE_HUE_BRIDGE_ACK")) {
                // After a bridge is removed, a fresh bridge list is requested from the same OPU;
                // its reply arrives later as HUE_BRIDGE_LIST.
                String opuUid = packet.getValue("OPU_UID");
                DeviceCommandSender.getInstance().getHueBridgeList(opuUid);
            }
            // Reached for every handled type except the two that return above, and skipped
            // whenever a handler throws, because the catch below swallows the exception.
            this.notifyMessage(packet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearAgents() {
        if (this.agents != null) {
            this.agents.clear();
        }

    }

    public ArrayList<Device> getAgents() {
        // ArrayList.clone is shallow: callers get their own list, but the Device objects are the
        // ones refreshAgents stored, so changing them changes this manager's state.
        return (ArrayList<Device>) this.agents.clone();
    }


    /**
     * Last parsed SENSORDATACTRL_ACK, replaced on every ack whether or not its status counted as
     * success; null until the first ack arrives.
     */
    private SensorData sensorData;

    public int getAgentCount() {
        return agents.size();
    }

    public SensorData getSensorData() {
        return sensorData;
    }

    /**
     * Linkage rules and energy readings, both keyed by sensor UID and replaced wholesale by each
     * incoming packet for that sensor.
     */
    private HashMap<String, SmartPlugRule> linkages;
    private HashMap<String, SmartPlugInfo> energyMeters;

    /**
     * Drops only the cached schedule; nothing is sent to the device.
     */
    public void removeSchedule(String sensorId) {
        sensorSchedules.remove(sensorId);
    }

    public void removeLinkage(String sensorId) {
        linkages.remove(sensorId);
    }


    /**
     * Merges SENSORDATAPARAM name/value pairs into the sensor's SensorRecord, reusing the stored
     * record so values from earlier packets survive. Items come as PARAMNAME followed by
     * PARAMVALUE, and the last name seen picks the setter, e.g. PARAMNAME fw_ver then PARAMVALUE
     * 1.2 calls setBsnFirmwareVersion("1.2").
     */
    private void handleParamInfo(Packet packet) {


        String sensorUid = packet.getValue("SENSOR_UID");
        List<KeyValueItem> dataList = packet.getBody().getItems();

        // Starts empty, so a PARAMVALUE before any PARAMNAME matches no case and is ignored.
        String paramName = "";
        SensorRecord firmwareInfo = this.firmwareInfos.get(sensorUid);
        if (null == firmwareInfo) {
            firmwareInfo = new SensorRecord();
        }

        for (final KeyValueItem item : dataList) {

            Log.i(tag, " SENSORDATAPARAM key:" + item.getKey() + " value:" + item.getValue());

            if (item.getKey().equals("PARAMNAME")) {
                paramName = item.getValue();
            }

            if (!item.getKey().equals("PARAMVALUE")) {
                continue;
            }

            // Unknown parameter names have no default branch and leave the record unchanged.
            switch (paramName) {
                case "fw_ver":
                    firmwareInfo.setBsnFirmwareVersion(item.getValue());
                    break;
                case "fs_ver":
                    firmwareInfo.setFileSystemVersion(item.getValue());
                    break;
                case "wlan_ver":
                    firmwareInfo.setWlanFirmwareVersion(item.getValue());
                    break;

                case "mode":
                    firmwareInfo.setRunningMode(item.getValue());
                    break;

                case "pars":
                    firmwareInfo.setCalibrationParameters(item.getValue());
                    break;

                case "dir":
                    firmwareInfo.setMeasurementDirection(item.getValue());
                    break;

                case "version":
                    firmwareInfo.setBcgVersion(item.getValue());
                    break;
            }

        }

        // Stored even when no value matched, so a sensor that reported only unknown names still
        // gets an empty record.
        this.firmwareInfos.put(sensorUid, firmwareInfo);

    }

    /**
     * Builds a fresh SensorData from the ack's items and, for status 0 or 200, pushes it into the
     * matching agent sensor and into DeviceManager.
     */
    private void handleSensorDataAck(final Packet packet) {
        final List<KeyValueItem> dataList = packet.getBody().getItems();
        this.sensorData = new SensorData();

        // Any FROM_SERVER item, whatever its value, marks the ack as coming from the server ("1");
        // without one it stays "0".
        String fromServer = "0";

        for (KeyValueItem item : dataList) {
            final String key = item.getKey();
            final String value = item.getValue();
            Logger.debug("key=" + key + " value=" + value + "]");
            if (key.equals("FROM_SERVER")) {
                fromServer = "1";
            }

            // Keys are mapped to an action number first and the number picks the setter; keys not
            // listed keep -1 and set nothing, and a repeated key overwrites the earlier value.
            int action = -1;

            switch (key) {
                case "OPU_UID":
                    action = 1;
                    break;
                case "SENSOR_UID":
                    action = 2;
                    break;
                case "INDEX":
                    action = 3;
                    break;
                case "CTRLTYPE":
                    action = 4;
                    break;
                case "MESSAGEID":
                    action = 0;
                    break;
                case "CTRLVALUE":
                    action = 5;
                    break;
                case "STATUS":
                    action = 6;
                    break;
            }

            switch (action) {
                case 0:
                    sensorData.setMessageId(value);
                    break;
                case 1:
                    sensorData.setOpuUid(value);
                    break;
                case 2:
                    sensorData.setSensorUid(value);
                    break;
                case 3:
                    sensorData.setIndex(value);
                    break;
                case 4:
                    sensorData.setCtrlType(value);
                    break;
                case 5:
                    sensorData.setCtrlValue(value);
                    break;
                case 6:
                    sensorData.setStatus(value);
                    break;
            }

        }


        sensorData.setFromServer(fromServer);

        String status = sensorData.getStatus();

        // Only these two status strings count as success; other acks stay in sensorData but change
        // neither the agent list nor DeviceManager.
        if ("0".equals(status) || "200".equals(status)) {
            this.updateSensorData(sensorData);
            DeviceManager.getInstance().applyEvent(sensorData);
        }
    }

    public SmartPlugRule getLinkage(String sensorUid) {
        return linkages.get(sensorUid);
    }

    public SensorRecord getFirmwareInfo(String sensorUid) {
        return firmwareInfos.get(sensorUid);
    }

    /**
     * setChanged is required because Observable.notifyObservers does nothing unless the changed
     * flag is set; notifyObservers clears the flag again afterwards.
     */
    public void notifyMessage(Packet packet) {
        this.setChanged();
        this.notifyObservers(packet);
    }


    /**
     * Returns the stored list itself, or null if no log has arrived for the sensor.
     */
    public ArrayList<TimedValue> getEnergyLogs(String sensorUid) {
        return energyLogs.get(sensorUid);
    }

    public SmartPlugSchedule getSchedule(String sensorUid) {
        return sensorSchedules.get(sensorUid);
    }


    public SmartPlugInfo getEnergyMeter(String sensorUid) {
        return energyMeters.get(sensorUid);
    }

    /**
     * agents is emptied first, so if the filtered OPU list is null, agents stays empty. Only
     * valid sensors (the kinds the automation rows draw) are attached to each OPU.
     */
    public void refreshAgents() {
        try {
            this.agents.clear();
            ArrayList<Object> slist = new ArrayList<Object>();
            ArrayList<Device> filteredOpus = DeviceManager.getInstance().getFilteredOpus();
            if (filteredOpus == null) {
                return;
            }

            HashSet<String> set = new HashSet<>();

            // Exceptions are caught around the whole loop, so a failure part way through leaves
            // agents holding only the OPUs added before it.
            for (final Device opu : filteredOpus) {

                Iterator<SensorInfo> sensors = opu.getDevices().iterator();
                slist.clear();

                while (sensors.hasNext()) {

                    SensorInfo sensor = sensors.next();

                    if (sensor.isValid()) {
                        slist.add(sensor);
                        set.add(sensor.getSensorId());
                    }
                }

                opu.setChannels(slist);
                this.agents.add(opu);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks the OPU up by address in agents and returns its valid sensor links as a new list;
     * returns null when no agent matches or the lookup throws, but an empty list when the agent
     * has no valid sensors.
     */
    public ArrayList<Object> getSensorsOf(String opuUid) {
        try {
            for (Device device : agents) {
                if (device.getAddress().equals(opuUid)) {
                    return filterValidSensors(device.getLinks());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same lookup as getSensorsOf, counting instead; an unknown OPU and one without valid sensors
     * both give 0.
     */
    public int countSensors(String opuUid) {
        int count = 0;
        try {
            for (Device device : agents) {
                if (device.getAddress().equals(opuUid)) {
                    count = filterValidSensors(device.getLinks()).size();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Always returns a new list, empty for null or empty input, holding only SensorInfo entries
     * whose isValid is true; other object types in the link list are dropped.
     */
    private ArrayList<Object> filterValidSensors(ArrayList<Object> list) {
        if (list == null || list.isEmpty()) {
            return new ArrayList<Object>();
        }
        ArrayList<Object> sensors = new ArrayList<Object>();
        SensorInfo sensor;
        for (Object o : list) {
            if (!(o instanceof SensorInfo)) {
                continue;
            }
            sensor = (SensorInfo) o;
            if (sensor.isValid()) {
                sensors.add(sensor);
            }
        }
        return sensors;
    }

    /**
     * Finds the agent whose address equals the ack's OPU UID, then the sensor with the ack's
     * sensor UID, applies the data and stops at the first match; with no refreshed agents list
     * nothing is updated.
     */
    private void updateSensorData(final SensorData sensorData) {
        final String agUid = sensorData.getOpuUid();
        for (final Device agent : this.agents) {
            if (agUid.equals(agent.getAddress())) {
                ArrayList<Object> eventInfos = agent.getLinks();
                for (Object o : eventInfos) {
                    if (!(o instanceof SensorInfo)) {
                        continue;
                    }
                    SensorInfo info = (SensorInfo) o;
                    final String sensorUid = sensorData.getSensorUid();
                    if (info.getSensorId().equals(sensorUid)) {//matched
                        info.applySensorData(sensorData);
                        agent.setLinks(eventInfos);
                        return;
                    }
                }
            }

        }
    }

    /**
     * Sends a single control pair with index "1".
     */
    public void sendControl(final String opuUid, final String sensorUid, final String ctrlType, final String ctrlValue) {
        this.sendControlCommands(opuUid, sensorUid, new ArrayList<String>(Collections.singletonList(ctrlType)), new ArrayList<String>(Collections.singletonList(ctrlValue)), "1");
    }

    /**
     * Same as sendControl but with an index chosen by the caller.
     */
    public void sendIndexedControl(final String opuUid, final String sensorUid, final String ctrlType, final String ctrlValue,
                                   final String index) {
        this.sendControlCommands(opuUid, sensorUid, new ArrayList<String>(Collections.singletonList(ctrlType)), new ArrayList<String>(
                Collections.singletonList(ctrlValue)), index);
    }

    /**
     * Builds one SENSORDATACTRL packet with MESSAGEID "0" and appends CTRLTYPE/CTRLVALUE pairs in
     * list order, e.g. types [a, b] with values [x, y] add a, x, b, y. ctrlValueArr must be at
     * least as long as ctrlTypeArr; otherwise the lookup throws before sending, the catch swallows
     * it and nothing is sent.
     */
    public void sendControlCommands(final String opuUid, final String sensorUid, final ArrayList<String> ctrlTypeArr,
                                    final ArrayList<String> ctrlValueArr, final String index) {
        try {
            Packet req = null;
            req = AppSession.createConnection(1L, ServiceCategory.DATA, CommandType.PUSH_TO_ONE_IMMED);
            // A null packet from createConnection is only logged; the command is neither sent nor
            // retried.
            if (req != null) {
                req.setMessageType("SENSORDATACTRL");
                req.addValue("MESSAGEID", "0");
                req.addValue("OPU_UID", opuUid);
                req.addValue("SENSOR_UID", sensorUid);
                req.addValue("INDEX", index);
                for (int i = 0; i < ctrlTypeArr.size(); ++i) {
                    req.addValue("CTRLTYPE", ctrlTypeArr.get(i));
                    req.addValue("CTRLVALUE", ctrlValueArr.get(i));
                }
                MessageSender.getInstance().send(req);
                Logger.debug("send SENSORDATACTRL  --> " + opuUid + " sensorUid=" + sensorUid + " ctrlTypes=" + ctrlTypeArr + " ctrlValues="
                        + ctrlValueArr + "index=" + index);
            } else {
                Logger.info("send SENSORDATACTRL  --> Create null Agent header");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Parses a smart plug's electrical readings in item order: MESSAGEID and AGENT_UID are copied
     * into the meter only when SENSOR_UID arrives, so values that come after it are not applied,
     * and each SENSOR_UID replaces the stored meter with a fresh one.
     */
    private void handleEnergyParams(Packet packet) {
        try {
            List<KeyValueItem> dataList = packet.getBody().getItems();

            String agentUid = "";
            String sensorUid = "";
            String paramName = "";
            String messageId = "";
            SmartPlugInfo energyMeter = null;

            for (KeyValueItem item : dataList) {
                String key = item.getKey();
                String value = item.getValue();
                Logger.debug("SENSORDATAPARAM key/value=" + key + "/" + value);
                int action = -1;
                switch (key) {
                    case "MESSAGEID":
                        action = 0;
                        break;
                    case "AGENT_UID":
                        action = 1;
                        break;
                    case "SENSOR_UID":
                        action = 2;
                        break;
                    case "PARAMNAME":
                        action = 3;
                        break;
                    case "PARAMVALUE":
                        action = 4;
                        break;
                }
                switch (action) {
                    case 0:
                        messageId = value;
                        break;
                    case 1:
                        agentUid = value;
                        break;
                    case 2:
                        sensorUid = value;
                        energyMeter = new SmartPlugInfo(sensorUid);
                        energyMeters.put(sensorUid, energyMeter);
                        energyMeter.setMessageId(messageId);
                        energyMeter.setAgentUid(agentUid);
                        break;
                    case 3:
                        paramName = value;
                        break;
                    case 4:
                        // A value before any SENSOR_UID is dropped because no meter exists yet;
                        // otherwise the current PARAMNAME picks the setter, e.g. PARAMNAME power
                        // then PARAMVALUE 12.5 calls setPower("12.5"), and unknown names are
                        // ignored.
                        if (energyMeter != null) {
                            if (paramName.equals("volts")) {
                                energyMeter.setVolts(value);
                            }
                            if (paramName.equals("current")) {
                                energyMeter.setCurrent(value);
                            }
                            if (paramName.equals("freq")) {
                                energyMeter.setFrequency(value);
                            }
                            if (paramName.equals("power")) {
                                energyMeter.setPower(value);
                            }
                            if (paramName.equals("power_factor")) {
                                energyMeter.setPowerFactor(value);
                            }
                            if (paramName.equals("energy")) {
                                energyMeter.setEnergy(value);
                            }
                        }
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Edits a schedule already cached by parseSchedule in place; for a sensor with no cached
     * schedule it does nothing, and it sends nothing to the device.
     */
    public void updateSchedule(String opuUid, String sensorUid, String pattern, String enable, ArrayList<ScheduleElement> elements) {
        try {
            SmartPlugSchedule schedule = getSchedule(sensorUid);
            if (schedule != null) {
                schedule.setOpuId(opuUid);
                schedule.setSchedules(elements);
                schedule.setRepeat(pattern);
                schedule.setStatus(enable);
                sensorSchedules.put(sensorUid, schedule);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a list of timestamp/energy pairs and replaces the sensor's stored log with it; a
     * packet without SENSOR_UID leaves every log untouched.
     */
    private void handleEnergyLog(Packet p) {

        try {

            String sensorId = p.getValue("SENSOR_UID");
            if (TextUtils.isEmpty(sensorId)) {
                return;
            }

            ParsePosition pos = new ParsePosition(0);
            ArrayList<TimedValue> logs = new ArrayList<TimedValue>();

            List<KeyValueItem> items = p.getBody().getItems();

            String item = null;
            String dateTime = null;

            // ENERGY and STANDARD_TIMESTAMP may come in either order, and once both are held a
            // TimedValue is added, e.g. STANDARD_TIMESTAMP 1000 then ENERGY 2.5 adds (1000, 2.5);
            // a key repeated before its partner arrives overwrites the held value.
            for (KeyValueItem todo : items) {

                String key = todo.getKey();
                String value = todo.getValue();
                if ("ENERGY".equalsIgnoreCase(key)) {
                    item = value;
                } else if ("STANDARD_TIMESTAMP".equalsIgnoreCase(key)) {
                    dateTime = value;
                }

                if (item != null && dateTime != null) {

                    try {
                        logs.add(new TimedValue(Long.parseLong(dateTime), Double.parseDouble(item)));
                    } catch (NumberFormatException e) {
                        // malformed pair is skipped
                    }

                    // Reset even after a parse failure, so a bad pair cannot combine with the next
                    // item.
                    dateTime = null;
                    item = null;

                }

            }

            // An empty list is stored when no complete pair arrived, replacing any earlier log.
            this.energyLogs.put(sensorId, logs);
        } catch (Exception ex) {
            Log.d(tag, ex.getMessage());
        }
    }

    private void handleControlAck(final Packet packet) {
        if (this.callback != null) {
            this.callback.onControlAck(packet.getValue("STATUS"));
        }
    }

    /**
     * Concatenates every MESSAGE value in item order and returns an empty string when there is
     * none, which the Hue handler treats as no status.
     */
    private String getMessageText(Packet p) {

        StringBuilder buf = new StringBuilder();

        for (KeyValueItem item : p.getBody().getItems()) {

            String key = item.getKey();
            String value = item.getValue();

            if ("MESSAGE".equalsIgnoreCase(key)) {
                buf.append(value);
            }

        }// end for

        return buf.toString();

    }

    /**
     * The first argument is matched against the bridge MAC part of the key, since handleHueStatus
     * stores entries under the bridge MAC; isDeviceReachable passes it that way.
     */
    public HueStatusMessage getHueStatus(String sensorUid, String hubIndex) {
        return this.hueStatuses.get(sensorUid + "_" + hubIndex);
    }

    /**
     * Index "0" removes every key starting with the given text, a plain prefix test rather than a
     * match up to the underscore; any other index removes that exact key. Matching keys are
     * gathered first and removed afterwards, because removing from a HashMap while iterating its
     * key set would throw ConcurrentModificationException.
     */
    private void removeHueStatus(String sensorUid, String index) {
        try {
            if ("0".equals(index)) {
                Iterator<String> keys = this.hueStatuses.keySet().iterator();
                ArrayList<String> matched = new ArrayList<>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key.startsWith(sensorUid)) {
                        Log.i(tag, " delete key:" + key);
                        matched.add(key);
                    }
                }
                for (String str : matched) {
                    this.hueStatuses.remove(str);
                }
            } else {
                Log.i(tag, " delete key:" + sensorUid + "_" + index);
                this.hueStatuses.remove(sensorUid + "_" + index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * INDEX "0" carries all lights of a bridge in one JSON object and replaces that bridge's whole
     * set, while any other index replaces one light's status. The local named sensorUid holds the
     * BRIDGE_MAC value.
     */
    private void handleHueStatus(final Packet packet) {
        Log.i(tag, "onHueStatusChange");

        String index = packet.getValue("INDEX");

        String sensorUid = packet.getValue("BRIDGE_MAC");

        //get all status update
        if ("0".equals(index)) {

            // Old entries are removed before the message is checked, so an empty message clears
            // the bridge's statuses without storing or reporting anything.
            removeHueStatus(sensorUid, index);

            HashMap<String, String> statusMap = new HashMap<>();

            //all status in one message
            try {
                String value = this.getMessageText(packet);
                if (value.isEmpty()) {
                    return;
                }

                // Each key of the object is a light index and its value the JSON text for that
                // light, e.g. key "3" becomes map suffix 3; a parse error keeps whatever entries
                // were read before it.
                JSONObject statusObj = new JSONObject(value);

                //key is index
                Iterator<String> it = statusObj.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    statusMap.put(key, statusObj.getString(key));
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

            HueStatusMessage statusM = null;

            //index and status
            for (Map.Entry<String, String> entry : statusMap.entrySet()) {

                statusM = new HueStatusMessage();
                statusM.setOpuUid(packet.getValue("OPU_UID"));
                statusM.setSensorUid(packet.getValue("SENSOR_UID"));
                statusM.setBridgeMac(packet.getValue("BRIDGE_MAC"));
                // Every entry copies the packet's INDEX, which is "0" here; the light index exists
                // only in the map key.
                statusM.setIndex(packet.getValue("INDEX"));
                statusM.setStatus(packet.getValue("STATUS"));

                // A value Gson cannot parse throws out of this method, skipping the remaining
                // entries, the callback and the observer notification, while entries stored
                // earlier stay.
                statusM.setMessage(new Gson().fromJson(entry.getValue(), HueMessage.class));

                this.hueStatuses.put(statusM.getBridgeMac() + "_" + entry.getKey(), statusM);
            }

            //last status only
            if (this.callback != null && this.callback instanceof SensorVideoAdapter) {
                this.callback.onHueStatus(statusM);
            }

        } else {

            String messageText = this.getMessageText(packet);
            // An empty message returns before removal, so the previous status for this light is
            // kept.
            if (messageText.isEmpty()) {
                return;
            }

            HueStatusMessage hueStatus = new HueStatusMessage();
            hueStatus.setOpuUid(packet.getValue("OPU_UID"));
            hueStatus.setSensorUid(packet.getValue("SENSOR_UID"));
            hueStatus.setBridgeMac(packet.getValue("BRIDGE_MAC"));
            hueStatus.setIndex(packet.getValue("INDEX"));
            hueStatus.setStatus(packet.getValue("STATUS"));


            // Removal happens before parsing, so if Gson fails the old status is gone and nothing
            // replaces it, while the callback below still receives the unstored object.
            removeHueStatus(sensorUid, index);

            try {
                hueStatus.setMessage(new Gson().fromJson(messageText, HueMessage.class));
                this.hueStatuses.put(hueStatus.getBridgeMac() + "_" + hueStatus.getIndex(), hueStatus);
            } catch (Exception e) {
                e.printStackTrace();
            }


            if (this.callback != null) {
                this.callback.onHueStatus(hueStatus);
            }

        }


    }

    /**
     * Collects every BRIDGE_MAC item for the packet's OPU into a HueList; with no callback set the
     * packet is not parsed at all, and since handle does not notify observers for it, the list is
     * lost.
     */
    private void handleBridgeList(final Packet packet) {
        if (this.callback != null) {
            HueList list = new HueList(packet.getValue("OPU_UID"));
            for (KeyValueItem item : packet.getBody().getItems()) {

                String key = item.getKey();
                String value = item.getValue();

                if ("BRIDGE_MAC".equalsIgnoreCase(key)) {
                    list.addBridge(value);
                }

            }// end for
            this.callback.onHueBridgeList(list);
        }
    }

    /**
     * Reads one linkage rule with defaults repeat "0000000" and enable "0", setting the index only
     * when a non-empty INDEX arrives. Fields are applied after the loop, so item order does not
     * matter, but each SENSOR_UID creates a new rule and only the last one is stored, under its
     * getSensor() value.
     */
    private void handleCtrlLinkage(Packet packet) {
        try {

            List<KeyValueItem> dataList = packet.getBody().getItems();
            SmartPlugRule linkage = null;
            String item = "0000000";
            String enable = "0";
            String index = "";

            for (final KeyValueItem todo : dataList) {
                String key = todo.getKey();
                String value = todo.getValue();
                Logger.debug("CTRL_LINKAGE key/value=" + key + "/" + value);

                int action = -1;

                switch (key) {
                    case "SENSOR_UID":
                        action = 0;
                        break;
                    case "REPEAT_PATTERN":
                        action = 1;
                        break;
                    case "ENABLE":
                        action = 2;
                        break;
                    case "INDEX":
                        action = 3;
                        break;
                }

                switch (action) {
                    case 0:
                        linkage = new SmartPlugRule(value);
                        break;

                    case 1:
                        item = value;
                        break;

                    case 2:
                        enable = value;
                        break;
                    case 3:
                        index = value;
                        break;
                }
            }


            if (linkage != null) {
                linkage.setRepeat(item);
                linkage.setStatus(enable);
                // START_AFTER is read through getValue rather than in the loop above.
                linkage.setStartAfter(packet.getValue("START_AFTER"));
                if (!index.isEmpty()) {
                    linkage.setIndex(index);
                }
                linkages.put(linkage.getSensor(), linkage);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Rebuilds a smart plug's schedule from order-dependent CTRL_SCHEDULE items: OPU_UID must come
     * before SENSOR_UID to be recorded, each SENSOR_UID starts and stores a fresh schedule, and
     * each TIME starts a new element that the INDEX, CTRLTYPE and CTRLVALUE items after it fill
     * in.
     */
    private void parseSchedule(Packet packet) {
        try {
            String opuUid = "";
            final List<KeyValueItem> dataList = packet.getBody().getItems();
            // Placeholder element: INDEX, CTRLTYPE or CTRLVALUE items before the first TIME land
            // here and are discarded.
            ScheduleElement element = new ScheduleElement();
            SmartPlugSchedule schedule = null;
            for (KeyValueItem it : dataList) {

                String key = it.getKey();
                String value = it.getValue();
                Logger.debug("CTRL_SCHEDULE key/value=" + key + "/" + value);

                switch (key) {

                    case "OPU_UID":
                        opuUid = value;
                        break;

                    case "SENSOR_UID":
                        schedule = new SmartPlugSchedule(value);
                        schedule.setOpuId(opuUid);
                        schedule.setSensor(value);
                        this.sensorSchedules.put(value, schedule);
                        break;

                    case "INDEX":
                        if (value != null && !value.isEmpty()) {
                            Logger.info("buildSmartPlugSchedule index = %s", value);
                            element.setIndex(value);
                        }
                        break;

                    case "TIME":
                        if (value == null || value.isEmpty()) {
                            // An empty TIME still creates an element, using "0900".
                            value = "0900";
                        }
                        element = new ScheduleElement();
                        element.setTime(value);
                        // A TIME before any SENSOR_UID creates an element that is never attached
                        // to a schedule.
                        if (schedule != null) {
                            schedule.getSchedules().add(element);
                        }
                        break;

                    case "CTRLTYPE":
                        element.setCtrlType(value);
                        break;

                    case "CTRLVALUE":
                        // Any value except "255" is stored as 1 and "255" as 0, e.g. "100" gives
                        // 1.
                        element.setCtrlValue(!value.equals("255") ? 1 : 0);
                        break;

                    case "REPEAT_PATTERN":
                        if (schedule != null) {
                            schedule.setRepeat(value);
                        }
                        break;

                    case "ENABLE":
                        if (schedule != null) {
                            schedule.setStatus(value);
                        }
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only for the three listed model numbers, and false for null or empty; isDeviceReachable
     * treats these network models as always reachable.
     */
    private boolean isExcludedModel(String modelNumber) {
        return modelNumber != null && !modelNumber.isEmpty() && ("10802".equals(modelNumber) || "21051".equals(modelNumber) || "22000".equals(modelNumber));
    }

    /**
     * A Hue light is reachable only when every link down to getReachable is present and true. A
     * network device counts as reachable for the listed models, when its OPU is found and online,
     * or while the product tour is active. Null sensors and every other kind give false.
     */
    public boolean isDeviceReachable(SensorInfo sensor) {

        boolean reachable = false;

        if (sensor == null) {
            return reachable;
        }
        if (sensor.isHue()) {
            // Looked up by bridge MAC and Hue index, the same key parts handleHueStatus stores
            // under.
            HueStatusMessage hueStatus = SensorDataManager.getInstance().getHueStatus(sensor.getBridgeMac(), sensor.getHueIndex());
            if (hueStatus == null || hueStatus.getMessage() == null || hueStatus.getMessage().getState() == null || hueStatus.getMessage().getState().getReachable() == null) {
                return reachable;
            } else {
                return hueStatus.getMessage().getState().getReachable();
            }


        } else if (sensor.isNetworkDevice()) {

            if (isExcludedModel(sensor.getModel())) {
                return true;
            }

            Device opu = DeviceManager.getInstance().findOpuByUid(sensor.getOpuUid());
            if ((opu != null && opu.isOnline()) || ProductTourManager.isTourActive()) {
                return true;
            } else {
                return reachable;
            }

        } else {
            return reachable;
        }

    }


}
