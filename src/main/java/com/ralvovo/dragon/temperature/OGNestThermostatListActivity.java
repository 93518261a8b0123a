/*
 * Lists the thermostats of one structure. onResume registers a listener on the shared NestModel,
 * sets the title and loads devices from ControlDeviceManager by OPU id and structure id; onPause
 * unregisters the listener. Here sensorUid serves as the structure id: an update naming a
 * thermostat in that structure reloads the list, and an empty result shows the no-sensor layout.
 */
package com.ralvovo.dragon.temperature;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.nestlabs.sdk.NestListener;
import com.nestlabs.sdk.Thermostat;
import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.dragon.adapter.NestThermostatAdapter;
import com.ralvovo.dragon.device.item.NestModel;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.wwalarmdragon.R;

import app.control.ControlDeviceManager;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class OGNestThermostatListActivity extends BaseActivity {
    private String opuUid;
    private String sensorUid;
    private String displayName;

    private ActionBar actionBar;
    private ListView listView;
    private LinearLayout noSensorLayout;

    private NestThermostatAdapter adapter;
    private NestModel nestManager;
    private List<SensorInfo> thermostats;

    /**
     * Reloads once for each matching thermostat in an update, so two matches reload twice; an
     * empty update does nothing. getStructureId must not return null here.
     */
    private NestListener.ThermostatListener thermostatListener = new NestListener.ThermostatListener() {
        @Override
        public void onUpdate(ArrayList<Thermostat> arrayList) {
            if (arrayList.isEmpty())
                return;
            for (Thermostat thermostat : arrayList) {
                if (thermostat.getStructureId().equals(sensorUid))
                    loadThermostats();
            }
        }
    };

    /**
     * Takes the NestModel singleton at construction, before onCreate, so the listener calls in
     * onPause and onResume always have a target.
     */
    public OGNestThermostatListActivity() {
        nestManager = NestModel.getInstance();
        thermostats = null;
    }

    /**
     * Only an empty list shows the placeholder; a null result falls to the else branch and goes to
     * the adapter as null. A new adapter is built on every load.
     */
    private void loadThermostats() {
        thermostats = ControlDeviceManager.getInstance().findDevicesByStructure(opuUid, sensorUid);
        if (thermostats != null && thermostats.size() == 0) {
            listView.setVisibility(View.GONE);
            noSensorLayout.setVisibility(View.VISIBLE);
        } else {
            adapter = new NestThermostatAdapter(this, thermostats, opuUid);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            listView.setVisibility(View.VISIBLE);
            noSensorLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_nest_thermostat_list);
        actionBar = findViewById(R.id.action_bar);
        actionBar.setOnActionBarListener(new FinishActivityListener(this));
        Intent intent = getIntent();
        if (intent != null) {
            opuUid = intent.getStringExtra("OPU_UID");
            sensorUid = intent.getStringExtra("SENSOR_UID");
            displayName = intent.getStringExtra("DISPLAYNAME");
        }
        noSensorLayout = findViewById(R.id.no_sensor_layout);
        listView = findViewById(R.id.controlsListView);
    }

    @Override
    public void onPause() {
        super.onPause();
        nestManager.removeThermostatListener(thermostatListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        nestManager.addThermostatListener(thermostatListener);
        actionBar.setTitle(displayName);
        loadThermostats();
    }
}
