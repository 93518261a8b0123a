/*
 * Lists the dispense log of one pill sensor. On each resume it reads the device and sensor ids
 * from the launching intent, titles the screen with the matching pill's status code, and gives the
 * list an adapter built from that sensor's schedule.
 */
package com.ralvovo.dragon.dispenser;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.dragon.adapter.DispenserLogAdapter;
import com.ralvovo.model.PillSchedule;
import com.ralvovo.wwalarmdragon.R;

import app.control.ComgoDataManager;

public class PillDispenserDetailedLogActivity extends BaseActivity {

    private ActionBar actionBar;
    private ListView logListView;
    private String opuUid = "";
    private String sensorUid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dispenser_detailed_log_page);

        actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.setTitle(getString(R.string.see_all_data));
        actionBar.setOnActionBarListener(new FinishActivityListener(this));

        this.logListView = (ListView) findViewById(R.id.logListView);

        DragonUiHelper.setupTabBar(this, R.drawable.tab_dispenser);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The ids are read again on every resume, so the screen always follows the current intent.
        Intent intent = getIntent();
        this.opuUid = intent.getStringExtra("OPU_UID");
        this.sensorUid = intent.getStringExtra("SENSOR_UID");

        String pillName = ComgoDataManager.getInstance().findPill(this.opuUid, this.sensorUid).getStatusCode();

        this.actionBar.setTitle(pillName);

        PillSchedule schedule = ComgoDataManager.getInstance().getPillByUid(sensorUid);
        // With no schedule for the sensor, the list keeps the adapter it already had, or none on
        // first show.
        if (schedule != null) {
            DispenserLogAdapter adapter = new DispenserLogAdapter(this, schedule);
            this.logListView.setAdapter(adapter);
        }
    }
}
