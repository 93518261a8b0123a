/*
 * Receives sensor reply packets, keeps the latest location report per sensor and a grouping of
 * locator or fall sensor ids by OPU, and passes recognised packets on to Observers. handle parses
 * the command name. Location and interval replies first update state, either the location cache or
 * the matching sensor found through DeviceManager, and are then dispatched. Sensor location, GPS
 * interval, geofence and remove-geofence acknowledgements are only forwarded. reloadGroups
 * rebuilds the OPU grouping from DeviceManager's filtered OPUs, and the grouping is read under a
 * shared lock.
 */
package app.control;

import android.util.Log;

import com.ralvovo.model.Device;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.model.SensorLocation;

import app.listener.CommandHandler;
import app.proto.command.MessageName;
import app.proto.field.KeyValueItem;
import app.proto.packet.Packet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Observable;
import java.util.Set;

public class SensorMessageHandler extends Observable implements CommandHandler {

	private static SensorMessageHandler instance;

	/**
	 * Guards sensorUidsByOpuUid in reloadGroups, getOpuUids and getSensorUids.
	 */
	private static final Object lock = new Object();

	private String logTag = SensorMessageHandler.class.getName();


    /**
     * Latest location report per sensor uid; each SENSOR_UID in a location reply replaces that
     * sensor's previous entry.
     */
    private HashMap<String, SensorLocation> sensorLocations = new HashMap<>();
	/**
	 * Insertion order follows DeviceManager's filtered OPU list, so the OPU ids come back in that
	 * order.
	 */
	private LinkedHashMap<String, ArrayList<String>> sensorUidsByOpuUid = new LinkedHashMap<>();


	public static SensorMessageHandler getInstance() {
        if (instance == null) {
            instance = new SensorMessageHandler();
        }
		return instance;
	}


    /**
     * Items are read in order, and each value applies to the most recent SENSOR_UID, so one packet
     * can carry several sensors. For example, OPU_UID=A, SENSOR_UID=S1, BATTERY=80, SENSOR_UID=S2,
     * BATTERY=50 stores S1 and S2, both under OPU A, with batteries 80 and 50. Fields before the
     * first SENSOR_UID are dropped, an OPU_UID only reaches sensors that follow it, and without
     * one the OPU uid stays "". Unknown keys are ignored.
     */
    private void handleLrgLocation(Packet packet) {
        try {
            List<KeyValueItem> items = packet.getKeyValues().getItems();
            SensorLocation sensor = null;
            String opuUid = "";

            for (KeyValueItem item : items) {
                String key = item.getKey();
                String val = item.getValue();
                Log.i(logTag, "LRGLocation key:" + key + "/value:" + val);
                if (key.equals("OPU_UID")) {
                    opuUid = val;
                }
                else if (key.equals("SENSOR_UID")) {
                    sensor = new SensorLocation();
                    // The new object enters the map before its fields are filled, so an exception
                    // midway leaves a partly filled entry that getSensorLocation can return.
                    sensorLocations.put(val, sensor);
                    sensor.setOpuUid(opuUid);
                    sensor.setSensorUid(val);
                }
                else if (key.equals("LATITUDE")) {
                    if (sensor != null)
                        sensor.setSensorName(val);
                }
                else if (key.equals("LONGITUDE")) {
                    if (sensor != null)
                        sensor.setSensorModel(val);
                }
                else if (key.equals("ALTITUDE")) {
                    if (sensor != null)
                        sensor.setAltitude(val);
                }
                else if (key.equals("DISTANCE")) {
                    if (sensor != null)
                        sensor.setDistance(val);
                }
                else if (key.equals("CELLID")) {
                    if (sensor != null)
                        sensor.setCellId(val);
                }
                else if (key.equals("LAC")) {
                    if (sensor != null)
                        sensor.setLac(val);
                }
                else if (key.equals("MNC")) {
                    if (sensor != null)
                        sensor.setMnc(val);
                }
                else if (key.equals("MCC")) {
                    if (sensor != null)
                        sensor.setMcc(val);
                }
                else if (key.equals("BATTERY")) {
                    if (sensor != null)
                        sensor.setBattery(val);
                }
                else if (key.equals("SIGNALSTRENGTH")) {
                    if (sensor != null)
                        sensor.setSignalStrength(val);
                }
                else if (key.equals("ACTION")) {
                    if (sensor != null)
                        sensor.setAction(val);
                }
                else if (key.equals("ALERT")) {
                    if (sensor != null)
                        sensor.setAlert(val);
                }
                else if (key.equals("GSMTIME")) {
                    if (sensor != null)
                        sensor.setGsmTime(val);
                }
                else if (key.equals("GPSTIME")) {
                    if (sensor != null)
                        sensor.setSensorValue(val);
                }
                else if (key.equals("V")) {
                    if (sensor != null)
                        sensor.setV(val);
                }
                else if (key.equals("SMS_V")) {
                    if (sensor != null)
                        sensor.setSmsV(val);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns null for a sensor that has had no location reply yet.
     */
    public SensorLocation getSensorLocation(String uid) {
        try {
            return sensorLocations.get(uid);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public Set<String> getOpuUids() {
        synchronized (lock) {
            // The returned set is the map's key view, not a copy, so it follows later clears and
            // refills by reloadGroups.
            return sensorUidsByOpuUid.keySet();
        }
    }


    public ArrayList<String> getSensorUids(String opuUid) {
        synchronized (lock) {
            if (sensorUidsByOpuUid.containsKey(opuUid))
                return (ArrayList<String>) sensorUidsByOpuUid.get(opuUid).clone();
            return null;
        }
    }


    // rebuilds the list of locator/fall sensor ids for each OPU
    void reloadGroups() {
        synchronized (lock) {
            // Clearing first means a null OPU list leaves no groups at all, not the previous ones.
            sensorUidsByOpuUid.clear();
    
            ArrayList<Device> opus = DeviceManager.getInstance().getFilteredOpus();
            if (opus == null) {
                return;
            }
    
            for(Device device : opus) {
                Iterator<SensorInfo> iter = device.getDevices().iterator();
                ArrayList<String> newSensorUids = new ArrayList<String>();
                // Every OPU gets an entry, even one with no qualifying sensors, which gets an
                // empty list. OPUs with the same address keep only the last one's list.
                sensorUidsByOpuUid.put(device.getAddress(), newSensorUids);
                device.setAddress(device.getAddress());
                while (iter.hasNext()) {
                    SensorInfo sensor = iter.next();
                    if (sensor.isLocatorOrFallSensor())
                        newSensorUids.add(sensor.getSensorId());
                }
            }
        }
    }

	/**
	 * Each INTERVAL value is stored through setAlarmState on the sensor named by the latest
	 * SENSOR_UID, which DeviceManager looks up. The value is dropped if no SENSOR_UID came first
	 * or the lookup gave null.
	 */
	private void handleLrgInterval(Packet packet) {
        try {
            List<KeyValueItem> items = packet.getKeyValues().getItems();
            SensorInfo sensor = null;

            for (KeyValueItem item : items) {
                String key = item.getKey();
                String val = item.getValue();
                Log.i(logTag, "LRGInterval key:" + key + "/value:" + val);
                if (key.equals("SENSOR_UID"))
                    sensor = DeviceManager.getInstance().findSensor(val);
                else if (key.equals("INTERVAL")) {
                    if (sensor != null)
                        sensor.setAlarmState(val);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
	}


	public void dispatchCommand(Packet packet) {
		// setChanged is needed because Observable.notifyObservers does nothing unless the changed
		// flag is set; notifyObservers then clears it. Observers receive the packet itself as the
		// argument.
		setChanged();
		notifyObservers(packet);
	}


	@Override
    public void handle(Packet packet) {
        try {
            final String name = packet.getCommandName();
            // Packets with a null or empty command name are ignored without a log.
            if (name != null && name.length() != 0) {
                Log.i(logTag, "onGroupCmdReceived() " + name);
                MessageName msgName;
                try {
                    // A name that MessageName cannot parse becomes UNKNOWN. Like any name with no
                    // case below, it is neither handled nor dispatched.
                    msgName = MessageName.parse(name);
                } catch (Exception e) {
                    e.printStackTrace();
                    msgName = MessageName.UNKNOWN;
                }
                switch (msgName) {
                    case LRG_LOCATION:
                        // State is updated before observers are notified, so an observer can call
                        // getSensorLocation for the reported sensor at once.
                        handleLrgLocation(packet);
                        dispatchCommand(packet);
                        break;
                    case LRG_INTERVAL:
                        handleLrgInterval(packet);
                        dispatchCommand(packet);
                        break;
                    case SENSOR_LOCATION:
                    // These replies change no state here and are only forwarded.
                    case GPS_INTERVAL:
                    case GEOFENCE:
                    case REMOVE_GEOFENCE_ACK:
                        dispatchCommand(packet);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
