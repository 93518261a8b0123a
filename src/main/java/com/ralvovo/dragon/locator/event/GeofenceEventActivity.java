/*
 * Shows one geofence event on a map: onCreate reads the event and any sensor positions from the
 * launching intent, builds a GeofenceEventController, and lets it set the map layout and start the
 * map before the close button is wired. If the event data is missing, the activity logs an error
 * and finishes at once.
 */
package com.ralvovo.dragon.locator.event;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.model.OpuDevice;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;
import java.util.HashMap;

public class GeofenceEventActivity extends BaseActivity {
    private static String TAG = GeofenceEventActivity.class.getSimpleName();

    /**
     * Returns null when KEY_EVENT_DATA is absent. With sensor data, it pairs UIDs with a flat
     * coordinate list where entry idx*2 is the latitude and idx*2+1 the longitude, so UIDs [a, b]
     * with [1, 2, 3, 4] give a→(1, 2) and b→(3, 4).
     */
    private GeofenceEventController createController() {
        Intent intent = getIntent();
        OpuDevice eventData = (OpuDevice)intent.getSerializableExtra("KEY_EVENT_DATA");
        if (eventData != null) {
            boolean hasSensorData = intent.getBooleanExtra("KEY_EXTRA_HAS_SENSOR_DATA", false);
            if (hasSensorData) {
                ArrayList<String> sensorUids = intent.getStringArrayListExtra("KEY_EXTRA_SENSOR_DATA_UID");
                ArrayList<String> sensorLatLng = intent.getStringArrayListExtra("KEY_EXTRA_SENSOR_DATA_LATLNG");
                HashMap<String, Pair<String, String>> locations = new HashMap<>();
                for (int idx = 0; idx < sensorUids.size(); idx++) {
                    // If the coordinate list is shorter than twice the UID count, the lookup
                    // throws here and only that UID is dropped.
                    try {
                        Pair<String, String> latLng = new Pair<>(sensorLatLng.get(idx * 2), sensorLatLng.get(idx * 2 + 1));
                        locations.put(sensorUids.get(idx), latLng);
                    }
                    catch (Exception e) {
                        // do nothing
                    }
                }
                return new GeofenceEventController(this, eventData, locations);
            }
            else {
                return new GeofenceEventController(this, eventData);
            }
        }

        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GeofenceEventController controller = createController();
        if (controller == null) {
            Log.e(TAG, "Invalid arguments");
            finish();
            return;
        } else {
            controller.showMap();
        }

        // Must follow showMap, which calls setContentView with the map layout that holds
        // close_button.
        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
