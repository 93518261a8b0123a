package com.ralvovo.dragon.locator.geofence;

import android.location.Location;
import android.util.Log;

import app.control.SensorCommandSender;
import app.control.SensorMessageHandler;
import app.proto.field.KeyValueItem;
import app.proto.packet.Packet;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Handles model of Geofence List.
 * <p>
 * This implements and owns observer for Protocol messages, and will notify
 * presenter once received.
 * </p>
 */
public class GeofenceListModel implements Observer {

    /*=================================================
     * Static Data Members
     *=================================================*/
    private static final String TAG = "GeofenceListModel";
    /**
     * One lock, shared by all instances, guards both the geofences reference and the list
     * contents.
     */
    private static final Object lock = new Object();

    /*=================================================
     * Data Members
     *=================================================*/
    private ArrayList<GeofenceElement> geofences = new ArrayList<>();
    /**
     * Only one listener is held. Setting a new one replaces the previous one.
     */
    private ModelListener listener;

    /*=================================================
     * Methods
     *=================================================*/

    /**
     * Listener notified on model changes
     */
    public interface ModelListener {
        /**
         * when geofence data set is updated
         *
         * @param dataType 1 when the data set is updated, 2 on removal
         * @param data     geofence data set if data set is updated. or geofence Id in case of removal
         */
        void onModelChanged(int dataType, Object data);
    }

    /**
     * set listener to update responses
     *
     * @param listener listener
     */
    public void setListener(ModelListener listener) {
        this.listener = listener;
    }

    public int getGeofenceCount() {
        synchronized (lock) {
            return geofences.size();
        }
    }

    /**
     * Used as the default name, so with 3 geofences this gives "Geofence 3". It reads the size
     * without taking the lock.
     */
    public String getDescription() {
        return "Geofence " + geofences.size();
    }

    /**
     * Register caller to observer of Sensor Message.<br/>
     */
    public void register() {
        SensorMessageHandler.getInstance().addObserver(this);
    }

    /**
     * Un-register caller from observer of Sensor Message.<br/>
     */
    public void unregister() {
        SensorMessageHandler.getInstance().deleteObserver(this);
    }

    /**
     * Observable callback interface, implemented for response.<br/>
     *
     * @param observable unused
     * @param data       Received Sensor Message data
     */
    @Override
    public void update(Observable observable, Object data) {
        // Messages come from SensorMessageHandler, and anything that is not a Packet is ignored.
        if (data instanceof Packet) {
            Packet pkt = (Packet) data;
            String group = pkt.getGroupName();
            Log.i(TAG, "update()  gn:" + group + " : " + pkt.getKeyValues().toString());
            switch (group) {
                case "GEOFENCE": {

                    // The packet is parsed only when a listener is set. Without one, the stored
                    // list stays as it was.
                    if (listener != null) {
                        ArrayList<GeofenceElement> geofenceElements = new ArrayList<>();
                        GeofenceElement element = new GeofenceElement();
                        Location location = new Location("");
                        try {
                            // Keys arrive as one flat sequence holding several geofences in turn.
                            // Each geofence ends at its EVENT_TYPE key, so fields after the last
                            // EVENT_TYPE are dropped.
                            for (KeyValueItem kvp : pkt.getKeyValues().getItems()) {

                                String key = kvp.getKey();
                                String value = kvp.getValue();
                                switch (key) {
                                    case "OPU_UID":
                                        element.setOwnerUid(value);
                                        break;
                                    case "SENSOR_UID":
                                        element.setSensorUid(value);
                                        break;
                                    case "GEOFENCE_ID":
                                        element.setGeofenceId(value);
                                        break;
                                    case "NAME":
                                        element.setName(value);
                                        break;
                                    case "ADDRESS":
                                        element.setAddress(value);
                                        break;
                                    case "LONG":
                                        // LONG starts a fresh Location and LAT completes and
                                        // attaches it, so LONG must come before LAT within each
                                        // geofence.
                                        location = new Location("");
                                        location.setLongitude(Double.parseDouble(value));
                                        break;
                                    case "LAT":
                                        location.setLatitude(Double.parseDouble(value));
                                        element.setLocation(location);
                                        break;
                                    case "RADIUS":
                                        element.setRadius(Integer.parseInt(value));
                                        break;
                                    case "EVENT_TYPE": {
                                        switch (value) {
                                            case "ENTRY":
                                                element.setMode(1);
                                                break;
                                            case "EXIT":
                                                element.setMode(0);
                                                break;
                                            default:
                                                Log.d(TAG, "Unexpected EVENT_TYPE value: " + value);
                                                break;
                                        }
                                        // The element is added even when the value is neither
                                        // ENTRY nor EXIT. Its mode then stays at whatever the
                                        // constructor set.
                                        geofenceElements.add(element);
                                        //Refresh geofence element
                                        element = new GeofenceElement(element.getOwnerUid(), element.getSensorUid());
                                        break;
                                    }
                                    default:
                                        Log.d(TAG, "Unexpected key / value :" + key + " " + value);
                                        break;
                                }
                            }
                        } catch (NumberFormatException | NullPointerException e) {
                            e.printStackTrace();
                        }
                        // Also reached after a bad number or missing value stops parsing.
                        // Geofences completed before that point still replace the whole stored
                        // list.
                        setGeofences(geofenceElements);
                        listener.onModelChanged(1, geofenceElements);
                    }
                }
                break;
                // Only the removed id is reported, because removeGeofence already shortened the
                // local list.
                case "REMOVE_GEOFENCE_ACK": {
                    String geofenceId = pkt.lookupValue("GEOFENCE_ID");
                    if (listener != null) {
                        listener.onModelChanged(2, geofenceId);
                    }
                }
                default:
                    break;
            }
        }
    }

    /**
     * Get Geofence Data list.<br/>
     *
     * @return Geofence list to be managed
     */
    public ArrayList<GeofenceElement> getGeofences() {
        synchronized (lock) {
            Log.i(TAG, "getGeofenceDataList:" + geofences);
            // Returns the live list, not a copy, so callers that change it change the model.
            return geofences;
        }
    }

    /**
     * Remove geofence list
     *
     * @param position Position of the target element to be removed
     * @return true : removal success,
     * false : removal failed (due to in-valid data)
     */
    public boolean removeGeofence(int position) {
        // Out-of-range positions, including any position on an empty list, return false and send
        // nothing.
        synchronized (lock) {
            if (geofences == null || geofences.isEmpty() || position >= geofences.size() || position < 0) {
                return false;
            }

            GeofenceElement removedGeofence = null;
            try {
                // The element is removed locally first. The remove command goes out only after the
                // element has left the list.
                removedGeofence = geofences.remove(position);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                return false;
            }

            if (removedGeofence != null) {
                SensorCommandSender.getInstance().removeGeofence(removedGeofence.getOwnerUid(), removedGeofence.getGeofenceId());
            }
            return removedGeofence != null;
        }
    }

    /**
     * Set a geofences.<br/>
     *
     * @param geofences Geofence list to be managed
     */
    private void setGeofences(ArrayList<GeofenceElement> geofences) {
        synchronized (lock) {
            this.geofences = geofences;
        }
    }

    /**
     * Get a Geofence data from list.<br/>
     *
     * @param position Position of the target element to be retrieved
     * @return Geofence for position
     */
    public GeofenceElement getGeofence(int position) {
        GeofenceElement geofenceElement = null;
        synchronized (lock) {
            try {
                geofenceElement = geofences.get(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return geofenceElement;
    }

    /**
     * Sends the given geofence with SensorCommandSender.
     */
    public void requestGeofence(GeofenceElement geofenceElement) {
        // Elements without a location are skipped, since the command needs latitude and longitude.
        // Mode 1 is sent as ENTRY and anything else as EXIT.
        if (geofenceElement != null && geofenceElement.getLocation() != null) {

            try {
                SensorCommandSender.getInstance().sendGeofence(
                        geofenceElement.getOwnerUid(),
                        geofenceElement.getSensorUid(),
                        geofenceElement.getGeofenceId(),
                        geofenceElement.getName(),
                        geofenceElement.getAddress(),
                        geofenceElement.getLocation().getLatitude(),
                        geofenceElement.getLocation().getLongitude(),
                        geofenceElement.getRadius(),
                        (geofenceElement.getMode() == 1) ? "ENTRY" : "EXIT");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Argument of get geofence is invalid, request skipped.");
        }
    }

    /**
     * Add geofence to model.<br/>
     *
     * @return index of where geofence newly added
     */
    public int addGeofence(GeofenceElement geofence) {
        // Returns the new element's index, so this gives 2 when two geofences were already stored.
        synchronized (lock) {
            geofences.add(geofence);
            // return last index
            return geofences.size() - 1;
        }
    }

    /**
     * Update a geofence data to list.<br/>
     *
     * @param position Position of the target element to be updated
     * @param element  Element to be updated at given position
     * @return true : update success,
     * false : update failed (due to in-valid data)
     */
    public boolean updateGeofence(int position, GeofenceElement element) {
        synchronized (lock) {
            if (position >= geofences.size() || position < 0 || element == null) {
                Log.d(TAG, String.format(Locale.getDefault(), "Arguments error %d/%s", position, element));
                return false;
            }
            // Fields are copied into the stored element instead of replacing it, so the list keeps
            // the same object.
            return geofences.get(position).copyFrom(element);
        }
    }

    /**
     * Send command to get geofence list.
     *
     * @param ownerUid  This is owner uid
     * @param sensorUid This is sensor UUID
     */
    public void sendCommand(String ownerUid, String sensorUid) {
        // Null or empty UIDs skip the request instead of sending it.
        if (ownerUid != null && !ownerUid.isEmpty() && sensorUid != null && !sensorUid.isEmpty()) {
            SensorCommandSender.getInstance().getGeofence(ownerUid, sensorUid);
        } else {
            Log.d(TAG, "Argument of get geofence is invalid, request skipped.");
        }
    }
}
