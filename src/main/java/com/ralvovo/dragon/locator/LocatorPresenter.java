/*
 * Drives a locator screen for one sensor: it reads the owner and sensor uids from the launching
 * intent, asks for a location, and turns the answering packets into a SensorLocation that it hands
 * to a LocatorView. The owning activity must call start and stop in pairs; they add and remove
 * this object as an observer of SensorMessageHandler and register and unregister the geofence
 * model. Each location passes through applyLocation, which sends a geofence command or, once the
 * model reports active, draws the geofences instead. Latitude travels in the sensor-name field and
 * longitude in the sensor-model field of SensorLocation, both as strings.
 */
package com.ralvovo.dragon.locator;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.view.View;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionItem;
import com.ralvovo.dragon.locator.geofence.GeofenceListModel;
import com.ralvovo.dragon.locator.geofence.OGGeofenceListActivity;
import com.ralvovo.dragon.ui.SegmentedGroup;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.model.SensorLocation;
import com.ralvovo.utils.DateUtils;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceManager;
import app.control.SensorCommandSender;
import app.control.SensorMessageHandler;
import app.proto.packet.Packet;

import java.util.Observable;
import java.util.Observer;

public class LocatorPresenter implements Observer, GeofenceListModel.ModelListener {
    private LocatorView view;
    private GeofenceListModel geofenceManager;
    private Activity activity;
    private String opuUid;
    private String sensorUid;
    private ActionBar actionBar;
    private SegmentedGroup tabGroup;
    private SensorInfo sensorInfo;
    /**
     * True for smart fall detectors and for sensors with extended flags, and false when the sensor
     * is not found; it picks which request requestSensorUpdate sends.
     */
    private boolean trackingDisabled;
    /**
     * Most recent location given to applyLocation. It is package-visible because the map view
     * reads it directly, with latitude in getSensorName and longitude in getSensorModel.
     */
    SensorLocation lastLocation;
    /**
     * When true, locations no longer trigger geofence commands and geofences are drawn instead;
     * set in start and by onModelChanged.
     */
    private boolean readOnly = false;


    LocatorPresenter(final Activity activity, LocatorView view) {
        this.activity = activity;
        this.view = view;
        // Asks the view to start loading its map before any location exists; refreshMap keeps the
        // position until the map is ready.
        this.view.initMap();

        geofenceManager = new GeofenceListModel();
        geofenceManager.setListener(this);
        //region
        //set header
        Intent intent = activity.getIntent();
        opuUid = intent.getStringExtra("OPU_UID");
        sensorUid = intent.getStringExtra("SENSOR_UID");
        sensorInfo = DeviceManager.getInstance().findSensor(sensorUid);
        if (sensorInfo != null) {
            trackingDisabled = sensorInfo.isSmartFallDetector() || sensorInfo.hasExtendedFlags();
        }
        actionBar = (ActionBar) activity.findViewById(R.id.action_bar);
        actionBar.addItemOfType(ActionItem.ActionType.Refresh, R.id.action_bar_refresh);
        actionBar.setTitle(activity.getString(R.string.gps));
        // An action id of -1 closes the screen; the refresh item asks for a new location using the
        // same request type as start.
        actionBar.setOnActionBarListener((int actionID) -> {
            if (actionID == -1) {
                activity.finish();
            } else if (actionBar.getItem(actionID).getPosition() ==
                    R.id.action_bar_refresh) {
                requestSensorUpdate(trackingDisabled);
            }
        });
        //endregion

        //region
        //show / hide tabs
        tabGroup = (SegmentedGroup) activity.findViewById(R.id.function_tab);
        // Sensors with extended flags get no tabs, so the geofence list cannot be opened from
        // here.
        if (sensorInfo != null && sensorInfo.hasExtendedFlags()) {
            tabGroup.setVisibility(View.GONE);
        }
        tabGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.overview:
                    view.refreshMap();
                    break;
                case R.id.geofence:
                    openGeofenceList();
                    break;
                default:
                    break;
            }
        });
        DragonUiHelper.setupTabBar(activity, R.drawable.tab_locator);
        //endregion
    }

    /**
     * Starts the geofence list with the last sensor position, parsed from the sensor-name string
     * as latitude and the sensor-model string as longitude. If there is no last location or either
     * string does not parse, the catch falls back to the view's current location, so a Location is
     * always passed.
     */
    private void openGeofenceList() {
        Intent intent = new Intent(activity, OGGeofenceListActivity.class);
        Location location = new Location("Acme");
        try {
            location.setLatitude(Double.parseDouble(lastLocation.getSensorName()));
            location.setLongitude(Double.parseDouble(lastLocation.getSensorModel()));
        } catch (Exception e) {
            location = view.getCurrentLocation();
        }
        intent.putExtra("OPU_UID", opuUid);
        intent.putExtra("SENSOR_UID", sensorUid);
        intent.putExtra("KEY_LAST_UPDATED_LOCATION", location);
        activity.startActivity(intent);
    }

    /**
     * Must be paired with stop. readOnly is recomputed here, so a missing sensor or one with
     * extended flags never sends geofence commands. Any exception in the title or tab steps is
     * printed and the remaining steps are skipped.
     */
    public void start() {
        readOnly = this.sensorInfo == null || this.sensorInfo.hasExtendedFlags();
        SensorMessageHandler.getInstance().addObserver(this);
        geofenceManager.register();
        try {
            requestSensorUpdate(trackingDisabled);
            if (sensorUid != null && DeviceManager.getInstance().findSensor(sensorUid) != null) {
                // findSensor may return null here, in which case the title is left as it is.
                actionBar.setTitle(DeviceManager.getInstance().findSensor(sensorUid).getDisplayName());
            }
            if (tabGroup != null) {
                // Clicking the first tab selects the overview each time the screen starts.
                tabGroup.getChildAt(0).performClick();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        // Undoes both registrations from start so no packets reach this presenter while it is
        // stopped.
        SensorMessageHandler.getInstance().deleteObserver(this);
        geofenceManager.unregister();
    }

    @Override
    public void update(Observable observable, final Object data) {
        try {
            if (data instanceof Packet) {
                Packet packet = (Packet) data;
                String groupName = packet.getGroupName();
                if (groupName.equals("LRG_LOCATION")) {
                    SensorLocation sensorLocation = SensorMessageHandler.getInstance().getSensorLocation(sensorUid);
                    if (sensorLocation != null) {
                        applyLocation(sensorLocation);
                    }
                } else if (groupName.equals("SENSOR_LOCATION")) {
                    String packetSensorUid = packet.lookupValue("SENSOR_UID");
                    if (sensorUid.equals(packetSensorUid)) {
                        String longitude = packet.lookupValue("LONG");
                        String latitude = packet.lookupValue("LAT");
                        String dateString = packet.lookupValue("STANDARD_LAST_TRIGGER_TIME");
                        // A non-empty trigger time is formatted and stored on sensorInfo, then
                        // becomes the marker snippet through setSensorValue; an empty one keeps
                        // the previous value.
                        if (dateString != null && !dateString.isEmpty()) {
                            sensorInfo.setRawValue(DateUtils.formatMillisDateTime(dateString));
                        }
                        SensorLocation sensorLocation = new SensorLocation();
                        // Longitude goes into the model field and latitude into the name field,
                        // the order in which refreshMap and openGeofenceList read them back.
                        sensorLocation.setSensorModel(longitude);
                        sensorLocation.setSensorName(latitude);
                        sensorLocation.setSensorValue(sensorInfo.getRawValue());
                        applyLocation(sensorLocation);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sensors with tracking disabled only have their stored location fetched; all others get an
     * LRG location request with the argument "1". Failures are printed, not thrown, so callers
     * carry on.
     */
    private void requestSensorUpdate(boolean trackingDisabled) {
        try {
            if (trackingDisabled) {
                SensorCommandSender.getInstance().getSensorLocation(sensorUid);
            } else {
                SensorCommandSender.getInstance().requestLrgLocation(opuUid, sensorUid, "1");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * May run on the thread that delivers packets, so map work is posted to the UI thread. The
     * location is stored first because refreshMap reads lastLocation rather than taking a
     * parameter.
     */
    private void applyLocation(SensorLocation sensorLocation) {
        this.lastLocation = sensorLocation;
        if (!readOnly) {
            geofenceManager.sendCommand(opuUid, sensorUid);
        }
        activity.runOnUiThread(() -> {
            view.refreshMap();
            if (readOnly) {
                view.showGeofences(geofenceManager.getGeofences());
            }
        });
    }

    @Override
    public void onModelChanged(int active, Object object) {
        if (active == 1) {
            readOnly = true;
            applyLocation(lastLocation);
        }
    }
}
