/*
 * Sits between the geofence list screen and GeofenceListModel: it asks the model to fetch the list
 * for one owner and sensor, applies local additions, edits and removals, and pushes the resulting
 * list to the view. The model calls back through onModelChanged when a list reply or removal
 * acknowledgement arrives, which clears the loading indicator. Two flags order the work: loading
 * blocks a second add until load runs again, and shouldRefresh lets a just-finished edit skip one
 * fetch. Replies reach the presenter only between load, which registers with the model, and
 * unload.
 */
package com.ralvovo.dragon.locator.geofence;

import android.app.Activity;
import android.location.Location;
import android.util.Log;

import com.ralvovo.model.ProductTourManager;

class GeofenceListPresenter implements GeofenceListModel.ModelListener {

    /*=================================================
     * Data Members
     *=================================================*/
    private GeofenceListView view;
    private GeofenceListModel geofenceModel;
    private final String opuUid;
    private final String sensorUid;
    private Activity activity;
    private boolean loading;
    private Location lastLocation;
    private boolean shouldRefresh = true;

    /*=================================================
     * Methods
     *=================================================*/

    /**
     * Class constructor.<br/>
     * <br/>
     * Create an instance of Presenter<br/>
     */
    GeofenceListPresenter(GeofenceListView view, String opuUid, String sensorUid) {
        activity = view.getActivity();
        this.view = view;
        this.opuUid = opuUid;
        this.sensorUid = sensorUid;

        //region geofence, model setting
        geofenceModel = new GeofenceListModel();
        geofenceModel.setListener(this);
        //endregion
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Registers to the model and requests the geofence list if a refresh is due.
     */
    void load() {
        // Clearing loading here lets addGeofence run again after a previous add blocked it.
        loading = false;

        geofenceModel.register();
        // After an edit, handleResult sets shouldRefresh to false, so this call skips the fetch
        // and restores true; the load after that fetches again.
        if (shouldRefresh) {
            view.showLoading(true);
            geofenceModel.sendCommand(opuUid, sensorUid);
        } else {
            shouldRefresh = true;
        }
    }

    /**
     * Un-registers from the model.
     */
    void unload() {
        geofenceModel.unregister();
    }

    void updateLocation(Location location) {
        if (location != null) {
            lastLocation = location;
        } else if (lastLocation == null) {
            // default location
            lastLocation = new Location("");
            lastLocation.setLatitude(37.466421);
            lastLocation.setLongitude(-121.9271299);
        }
    }

    GeofenceListAdapter createAdapter() {
        return new GeofenceListAdapter(this, geofenceModel.getGeofences());
    }

    void addGeofence() {
        if (ProductTourManager.guardGeneric(getActivity())) {
            return;
        }
        if (loading) {
            return;
        }
        loading = true;

        int geofenceCount = geofenceModel.getGeofenceCount();
        // The list holds at most six entries; with six already present the view shows the limit
        // message and loading is released at once.
        if (geofenceCount < 6) {
            GeofenceElement element = new GeofenceElement(opuUid, sensorUid, lastLocation);
            int index = geofenceModel.addGeofence(element);
            view.showGeofences(geofenceModel.getGeofences());
            view.refreshList();

            // The new entry is opened for editing straight away with request code 1000, using the
            // index the model returned.
            view.updateItem(index, element, 1000);
            shouldRefresh = true;
        } else {
            view.showLimitReached();
            loading = false;
        }
    }

    void removeGeofence(int position) {
        if (position >= 0 && position < 6) {
            view.showLoading(true);
            geofenceModel.removeGeofence(position);
            view.showGeofences(geofenceModel.getGeofences());
        }
    }

    void editGeofence(int position, int requestCode) {
        if (position >= 0 && position <= geofenceModel.getGeofenceCount()) {
            GeofenceElement geofenceElement = geofenceModel.getGeofence(position);
            // The view receives a new element built from the stored one, not the stored instance
            // itself.
            GeofenceElement geofenceElementCopied = new GeofenceElement(geofenceElement);

            view.updateItem(position, geofenceElementCopied, requestCode);
            shouldRefresh = true;
        } else {
            Log.d("GeofenceListPresenter", "ERROR: update Geofence, position: " + position);
        }
    }

    void handleResult(int resultCode, final int position, GeofenceElement element) {
        shouldRefresh = false;
        if (resultCode == Activity.RESULT_OK) {
            // An empty name is replaced by the model's description, which counts entries before
            // the update, for example "Geofence 3" with three in the list.
            if (element.getName() == null || element.getName().length() == 0) {
                element.setName(geofenceModel.getDescription());
            }

            geofenceModel.requestGeofence(element);
            geofenceModel.updateGeofence(position, element);
            view.showLoading(true);

            // request the list again after a short delay
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    geofenceModel.sendCommand(opuUid, sensorUid);
                }
            });
            thread.start();
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancelled entry without a geofence id is removed from the local list and a remove
            // command is sent for it; one with an id stays as stored.
            if (element.getGeofenceId() == null || element.getGeofenceId().isEmpty()) {
                geofenceModel.removeGeofence(position);
            }
        }
        view.showGeofences(geofenceModel.getGeofences());
    }

    @Override
    public void onModelChanged(int dataType, Object data) {
        switch (dataType) {
            case 1:
                if (view != null) {
                    view.showGeofences(geofenceModel.getGeofences());
                    view.showLoading(false);
                }
                break;
            // Type 2 follows a removal acknowledgement; removeGeofence already redrew the list, so
            // only the loading indicator is cleared.
            case 2:
                if (view != null) {
                    view.showLoading(false);
                }
                break;
            default:
                break;
        }
    }
}
