package com.ralvovo.dragon.device;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.dragon.chart.Refreshable;
import com.ralvovo.dragon.sensor2.BedSensorListPresenter;
import com.ralvovo.model.Device;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceManager;

import java.util.ArrayList;

/**
 * Hardware integrated with one OPU (the "opuId" extra): the bed sensors it knows, each with a
 * remove button. BedSensorListPresenter refreshes the list on start and on every IPDLIST.
 */
public class OGManageIntegrationActivity extends BaseActivity implements Refreshable {
    private BedSensorListPresenter presenter;
    private ListView listView;
    private TextView emptyText;
    private String opuId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_integration);

        ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.setTitle(getString(R.string.manage_integration_hardware));
        actionBar.setOnActionBarListener(new FinishActivityListener(this));

        listView = (ListView) findViewById(R.id.integration_list);
        emptyText = (TextView) findViewById(R.id.integration_empty_text);
        opuId = getIntent().getStringExtra("opuId");
        presenter = new BedSensorListPresenter(this, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        presenter.startObserving();
    }

    @Override
    protected void onStop() {
        super.onStop();
        presenter.stopObserving();
    }

    @Override
    public void refresh() {
        runOnUiThread(() -> {
            ArrayList<SensorInfo> bedSensors = new ArrayList<>();
            Device opu = DeviceManager.getInstance().findOpuByUid(opuId);
            if (opu != null) {
                for (SensorInfo sensor : opu.getDevices()) {
                    if (sensor.isBedSensor()) {
                        bedSensors.add(sensor);
                    }
                }
            }
            listView.setAdapter(presenter.createAdapter(this, bedSensors));
            emptyText.setVisibility(bedSensors.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }
}
