/*
 * Builds a two-level list from alias-list callbacks: rooms, each an OPU, and the devices under
 * each room. addOpuNode adds a room, addSensorNode files a sensor into the first room with its
 * OPU's uid, and complete logs the result. Each room and device looks up its Device or SensorInfo
 * through DeviceManager once, when created, so DeviceManager needs its data before the tree is
 * built. A device whose room has not been added yet is dropped, so rooms must come first.
 */
package com.ralvovo.model;

import android.util.Log;

import app.control.DeviceManager;

import java.io.Serializable;
import java.util.ArrayList;

public class SiteTree implements Serializable {

    /**
     * Rooms stay in insertion order. addRoom never checks for duplicate ids, so addDevice and
     * getDevicesByRoom use the first room with a matching id.
     */
    private ArrayList<SiteRoom> rooms;
    public SiteTree() {
        this.rooms = new ArrayList<SiteRoom>();
    }

    public void addRoom(String roomId, String roomName, String roomTag, String status) {
        SiteRoom room = new SiteRoom(roomId, roomName, roomTag, status);
        this.rooms.add(room);
    }

    /**
     * Logs under the tag "RRRLOG": the room count, then for each room its id, name and tag, each
     * device's fields, blank lines and a dashed separator.
     */
    public void logTree() {
        int i = 0;
        Log.i("RRRLOG", "" + this.rooms.size());
        while (i < this.rooms.size()) {
            SiteRoom r = this.rooms.get(i);
            Log.i("RRRLOG", "" + r.roomId + " : " + r.roomName + " : " + r.roomTag);
            Log.i("RRRLOG", "");
            Log.i("RRRLOG", "sensor size: " + r.getDevices().size());
            int j = 0;
            while (true) {
                if (j >= r.getDevices().size())
                    break;
                SiteDevice s = r.getDevices().get(j);
                Log.i("RRRLOG", "Sensor, " + s.sensorId + " : " + s.sensorName + " : " + s.sensorKind + " : " + s.sensorNote + " : " + s.sensorValue);
                Log.i("RRRLOG", "");
                j++;
            }
            i++;
            Log.i("RRRLOG", "----------------");
        }
    }

    public void addDevice(String roomId, String sensorId, String sensorName, String sensorKind, String sensorNote, String sensorValue, String status) {
        // A null or empty room id adds nothing.
        if (roomId == null || roomId.isEmpty()) {
            // no room id, nothing to add
        } else {
            int i = 0;
            while (true) {
                if (i >= this.rooms.size())
                    break;
                SiteRoom r = this.rooms.get(i);
                // Linear search for the first room whose id equals roomId; if none matches, the
                // device is silently dropped. A room created with a null id makes equals throw
                // here.
                if (r.roomId.equals(roomId)) {
                    r.addDevice(new SiteDevice(sensorId, sensorName, sensorKind, sensorNote, sensorValue, status));
                    break;
                }
                i++;
            }
        }
    }

    /**
     * An OPU of the alias list (ALIAS closes it): a room keyed by the OPU uid, tagged with the alias.
     */
    public void addOpuNode(String opuUid, String opuName, String alias, String lineState) {
        // The uid becomes the room id, the name becomes the room name, the alias becomes the tag,
        // and the line state becomes the enabled text that isOnline reads as "1".
        addRoom(opuUid, opuName, alias, lineState);
    }

    /**
     * A sensor of the alias list, added to its OPU's room: kind = type id, note = type name,
     * value = alias.
     */
    public void addSensorNode(String opuUid, String sensorUid, String sensorName, String typeId, String typeName,
                              String alias, String lineState) {
        // lineState becomes the device's enabled flag, which SiteDevice.isEnabled reads.
        addDevice(opuUid, sensorUid, sensorName, typeId, typeName, alias, lineState);
    }

    /**
     * The list is complete; the tree is logged.
     */
    public void complete() {
        logTree();
    }

    public ArrayList<SiteRoom> getRooms() {
        return this.rooms;
    }

    /**
     * Returns the room's own list, so changes through it change the tree. It returns null, not an
     * empty list, when no room matches, including for a null roomId.
     */
    public ArrayList<SiteDevice> getDevicesByRoom(String roomId) {
        int i = 0;
        ArrayList<SiteDevice> sensors;
        while (true) {
            if (i < this.rooms.size()) {
                SiteRoom r = this.rooms.get(i);
                if (!r.roomId.equals(roomId))
                    i++;
                else {
                    sensors = r.getDevices();
                    break;
                }
            } else {
                sensors = null;
                break;
            }
        }
        return sensors;
    }

    public class SiteRoom implements Serializable {
        private String roomId;
        private String roomName;
        private String roomTag;
        private String enabledText;

        private ArrayList<SiteDevice> devices;
        /**
         * Holds the single Device found at construction; getRoomInfo reads element 0.
         */
        private ArrayList<Device> roomInfoList;
        private Device roomInfo;


        public SiteRoom(String roomId, String roomName, String roomTag, String status) {
            this.roomInfoList = new ArrayList<Device>();
            this.devices = new ArrayList<SiteDevice>();
            this.roomId = roomId;
            this.roomName = roomName;
            this.roomTag = roomTag;
            this.enabledText = status;
            // The lookup runs once, here; later changes in DeviceManager do not replace this
            // reference.
            this.roomInfo = DeviceManager.getInstance().findOpuByUid(roomId);
            this.roomInfoList.add(this.roomInfo);

        }

        public String getRoomName() {
            return this.roomName;

        }
        public String getRoomId() {
            return this.roomId;
        }
        public String getRoomTag() {
            return this.roomTag;
        }
        public Device getRoomInfo() {
            // Clones the one-element list, a shallow copy, and returns its first element, the same
            // Device object found at construction.
            return (Device) ((ArrayList) this.roomInfoList.clone()).get(0);
        }

        public void addDevice(SiteDevice SD) {
            // Null devices are skipped.
            if (SD != null) {
                this.devices.add(SD);
            }
        }

        public ArrayList<SiteDevice> getDevices() {
            return this.devices;
        }

        // enabled only when the status is "1"
        public boolean isEnabled() {
            if (this.enabledText == null || this.enabledText.isEmpty() || !this.enabledText.equals("1")) {
                return false;
            } else {
                return true;
            }
        }

        // Callers' names: name, uid, OPU, line state and sensors of the room (an OPU).
        public String getName() {
            return getRoomName();
        }

        public String getUid() {
            return getRoomId();
        }

        public Device getDevice() {
            return getRoomInfo();
        }

        public boolean isOnline() {
            // Line state "1" means online; any other value, null or empty means offline.
            return isEnabled();
        }

        public ArrayList<SiteDevice> getSensors() {
            return getDevices();
        }
    }

    public class SiteDevice implements Serializable {

        private String sensorId;
        private String sensorName;
        private String sensorKind;
        private String sensorNote;
        private String sensorValue;
        private String enabledFlag;
        private ArrayList<SensorInfo> sensors;
        private SensorInfo sensorInfo;

        public SiteDevice(String sensorId, String sensorName, String sensorKind, String sensorNote, String sensorValue, String status) {
            // Capacity 1: it only ever holds the SensorInfo found below.
            this.sensors = new ArrayList<SensorInfo>(1);
            this.sensorId = sensorId;
            this.sensorName = sensorName;
            this.sensorKind = sensorKind;
            this.sensorNote = sensorNote;
            this.sensorValue = sensorValue;
            this.enabledFlag = status;

            // Looked up once, when addSensorNode runs, so the device keeps the SensorInfo found at
            // that time.
            this.sensorInfo = DeviceManager.getInstance().findSensor(sensorId);
            this.sensors.add(this.sensorInfo);


        }
        public String getSensorValue() {

            return this.sensorValue;
        }
        public String getSensorName() {
            return this.sensorName;

        }
        public String getSensorId() {

            return this.sensorId;
        }
        public String getSensorNote() {

            return this.sensorNote;
        }

        // enabled only when the status is "1"
        public boolean isEnabled() {
            if (this.enabledFlag == null || this.enabledFlag.isEmpty() || !this.enabledFlag.equals("1")) {
                return false;
            } else {
                return true;
            }
        }
    }
}
