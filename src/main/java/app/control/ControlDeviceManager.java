/*
 * Keeps a per-device list of controllable sensors, applies control acknowledgements to it, and
 * builds outgoing sensor control packets. reloadSensors fills sensorList from DeviceManager's
 * filtered devices and keeps only the SensorInfo links that report isControlDevice; the lookup
 * methods search that list by device address. When handle gets a SENSORDATACTRL_ACK packet, it
 * parses the key/value pairs into currentSensorData and writes accepted results into the matching
 * SensorInfo. It then passes the packet to the registered Observers. sendSensorControl goes the
 * other way and sends a SENSORDATACTRL request through MessageSender.
 */
package app.control;

import com.ralvovo.dragon.device.item.NestThermostatSensor;
import com.ralvovo.model.Device;
import com.ralvovo.model.SensorData;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.utils.DateUtils;

import app.listener.CommandHandler;

import app.proto.command.CommandType;
import app.proto.command.ServiceCategory;
import app.proto.field.KeyValueItem;
import app.proto.packet.Packet;

import util.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;

public class ControlDeviceManager extends Observable implements CommandHandler {
    /**
     * Shared instance, created on the first getInstance call.
     */
    private static ControlDeviceManager instance;

    /**
     * Replaced by a fresh SensorData on each parsed acknowledgement, so it holds only the latest
     * one.
     */
    private SensorData currentSensorData;
    /**
     * Devices whose links reloadSensors has filtered down to control sensors; the lookups and
     * updateSensorItem search it by address.
     */
    private ArrayList<Device> sensorList;


    public static ControlDeviceManager getInstance() {
        if (instance == null) {
            instance = new ControlDeviceManager();
        }
        return instance;
    }

    public ControlDeviceManager() {
        sensorList = new ArrayList<>();
    }

    /**
     * Only the SENSORDATACTRL_ACK group name, compared case-insensitively, is processed; null,
     * empty and other group names are ignored. Parsing runs before observers are notified, so
     * observers that read sensorList see the updated values. If parsing throws, the exception is
     * printed and swallowed, and observers are not notified for that packet.
     */
    @Override
    public void handle(Packet packet) {
        try {
            String gn = packet.getGroupName();
            if (gn == null || gn.length() == 0) return;

            if (gn.equalsIgnoreCase("SENSORDATACTRL_ACK")) {
                parseSensorDataAck(packet);
                broadcastMessage(packet);
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }
    }

    public ArrayList<Device> getSensorList() {
        // ArrayList.clone makes a shallow copy: callers may add or remove entries without touching
        // sensorList, but the Device objects are shared.
        return (ArrayList<Device>) sensorList.clone();
    }

    /**
     * Finds the first device whose address equals opuUid, then the first SensorInfo link with the
     * given sensor id. Returns null when either search fails or when any exception occurs, for
     * example a device with a null address.
     */
    public SensorInfo findSensorItem(String opuUid, String sensorIndex) {
        try {
            ArrayList<Object> items = null;
            for (Device sl : sensorList) {
                if (null == sl) continue;
                if (sl.getAddress().equals(opuUid)) {
                    items = sl.getLinks();
                    break;
                }
            }
            if (null == items) return null;

            for (Object item : items) {
                if (item instanceof SensorInfo) {
                    SensorInfo sensorInfo = (SensorInfo) item;
                    if (sensorInfo.getSensorId().equals(sensorIndex)) {
                        return sensorInfo;
                    }
                }
            }
            return null;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Each key name is first mapped to a slot number, and the slot then picks the SensorData
     * setter. Keys that are not listed keep slot -1, match no case in the second switch, and are
     * only logged. CTRLTYPE and CTRLVALUE go through add methods, so repeated pairs pile up in
     * order; the other keys overwrite, so the last occurrence wins.
     */
    private void parseSensorDataAck(Packet packet) {
        List<KeyValueItem> kvitems = packet.getKeyValues().getItems();

        currentSensorData = new SensorData();

        for (KeyValueItem kv : kvitems) {
            String key = kv.getKey();
            String value = kv.getValue();

            String loggings = "key=" + key + " value=" + value + "]";
            Logger.log(loggings);

            int skey = -1;
            switch (key) {
                case "STATUS":
                    skey = 7;
                    break;
                case "OPU_UID":
                    skey = 1;
                    break;
                case "STANDARD_TIMESTAMP":
                    skey = 4;
                    break;
                case "SENSOR_UID":
                    skey = 2;
                    break;
                case "INDEX":
                    skey = 3;
                    break;
                case "CTRLTYPE":
                    skey = 5;
                    break;
                case "CTRLVALUE":
                    skey = 6;
                    break;
                case "MESSAGEID":
                    skey = 0;
                    break;
            }
            switch (skey) {
                case 0:
                    currentSensorData.setMessageType(value);
                    break;
                case 1:
                    currentSensorData.setMessageId(value);
                    break;
                case 2:
                    currentSensorData.setSensorUid(value);
                    break;
                case 3:
                    currentSensorData.setIndex(value);
                    break;
                case 4:
                    currentSensorData.setError(value);
                    break;
                case 5:
                    currentSensorData.addName(value);
                    break;
                case 6:
                    currentSensorData.addValue(value);
                    break;
                case 7:
                    currentSensorData.setStatus(value);
                    break;
            }

        }
        String status = currentSensorData.getStatus();
        // Only status "0" or "200" updates the stored sensor. Any other status, or none, leaves
        // sensorList untouched, although handle still notifies observers.
        if ("0".equals(status) || "200".equals(status)) {
            updateSensorItem(currentSensorData);
        }
    }

    /**
     * Rebuilds sensorList from scratch. clear runs first, so if DeviceManager returns null the
     * list stays empty. An exception is printed, and any devices added before it stay in the list.
     */
    void reloadSensors() {
        try {
            sensorList.clear();

            ArrayList<Object> sensors = new ArrayList<>();
            ArrayList<Device> opus = DeviceManager.getInstance().getFilteredOpus();
            if (null == opus) return;

            for (Device opu : opus) {
                Iterator<SensorInfo> iter = opu.getDevices().iterator();

                sensors.clear();
                while (iter.hasNext()) {
                    SensorInfo sensor = iter.next();
                    // Only control devices are kept as links; other SensorInfo entries from
                    // getDevices are left out.
                    if (sensor.isControlDevice()) {
                        sensors.add(sensor);
                    }
                }
                opu.setLinks(sensors);
                sensorList.add(opu);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void broadcastMessage(Packet packet) {
        // Observable.notifyObservers does nothing unless the changed flag is set, so setChanged
        // must come first.
        setChanged();
        notifyObservers(packet);
    }

    /**
     * Returns null when no device has the address opuUid. Otherwise it returns the
     * NestThermostatSensor links whose thermostat structure id equals structureId, which may be an
     * empty list. If an exception occurs partway, the sensors matched so far are returned.
     */
    public List<SensorInfo> findDevicesByStructure(String opuUid, String structureId) {
        List<SensorInfo> matchedSensors = new ArrayList<>();

        try {
            ArrayList<Object> deviceLink = null;
            for (Device device : sensorList) {
                if (null == device) continue;
                if (device.getAddress().equals(opuUid)) {
                    deviceLink = device.getLinks();
                    break;
                }
            }
            if (null == deviceLink) return null;

            for (Object item : deviceLink) {
                if (item instanceof NestThermostatSensor) {
                    NestThermostatSensor thermostatSensor = (NestThermostatSensor) item;
                    if (thermostatSensor.getThermostat().getStructureId().equals(structureId)) {
                        matchedSensors.add(thermostatSensor);
                    }
                }
            }
            return matchedSensors;
        } catch (Exception e) {
        }
        return matchedSensors;
    }

    /**
     * Matches the device by comparing the parsed SENSOR_UID with device addresses, and the sensor
     * by comparing the parsed INDEX with sensor ids. Only the first match is updated before
     * returning. A non-empty value stored through setError, which comes from STANDARD_TIMESTAMP,
     * is formatted by DateUtils.formatMillisDateTime and set as the raw value before
     * applySensorData runs. A null SENSOR_UID throws a NullPointerException here, which handle
     * catches.
     */
    private void updateSensorItem(SensorData currentSensorData) {
        String opuUid = currentSensorData.getSensorUid();

        for (Device device : sensorList) {
            String deviceAddress = device.getAddress();
            if (opuUid.equals(deviceAddress)) {
                ArrayList<Object> links = device.getLinks();

                for (Object deviceItem : links) {
                    if (deviceItem instanceof SensorInfo) {
                        SensorInfo sensorInfo = (SensorInfo) deviceItem;
                        if (sensorInfo.getSensorId().equals(currentSensorData.getIndex())) {
                            String temper = currentSensorData.getError();
                            if (temper != null && !temper.isEmpty()) {
                                String tempreValue = DateUtils.formatMillisDateTime(temper);
                                sensorInfo.setRawValue(tempreValue);
                            }

                            sensorInfo.applySensorData(currentSensorData);

                            device.setLinks(links);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * kvs and kvValues are read in pairs by index, adding a CTRLTYPE entry and then a CTRLVALUE
     * entry for each. For example, kvs [A, B] with values [1, 0] adds CTRLTYPE=A, CTRLVALUE=1,
     * CTRLTYPE=B, CTRLVALUE=0. If kvValues is shorter, the IndexOutOfBoundsException is caught
     * before sending, so nothing goes out.
     */
    public void sendSensorControl(String opuUid, String sensorUid, ArrayList<String> kvs, ArrayList<String> kvValues) {
        try {
            Packet set_pkt = AppSession.createConnection(1, ServiceCategory.DATA, CommandType.PUSH_TO_ONE_IMMED);
            // Throwing here routes a failed packet creation into the catch below, so nothing is
            // sent.
            if (set_pkt == null)
                throw new NullPointerException();
            set_pkt.setGroupName("SENSORDATACTRL");

            set_pkt.addKeyValue("MESSAGEID", "0");
            set_pkt.addKeyValue("OPU_UID", opuUid);
            set_pkt.addKeyValue("SENSOR_UID", sensorUid);
            set_pkt.addKeyValue("INDEX", "1");
            for (int i = 0; i < kvs.size(); i++) {
                set_pkt.addKeyValue("CTRLTYPE", kvs.get(i));
                set_pkt.addKeyValue("CTRLVALUE", kvValues.get(i));
            }
            MessageSender.getInstance().sendMessage(set_pkt);
            Logger.log("send SENSORDATACTRL  --> %s", set_pkt.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
