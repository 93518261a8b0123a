/*
 * Lets the user pick a sensor's inactive period: "away" or 1 to 24 hours. Each click sends the
 * choice at once through ApiClient for the sensor and OPU named in the launching intent.
 */
package com.ralvovo.dragon.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.control.ApiClient;
import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;

/**
 * Activity for choosing the inactive period of a sensor.
 */
public class OGInactivePeriodModifyActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    // Data
    private String opuUid, sensorUid;

    private int selectedPosition;

    // UI Controls
    private ActionBar actionBar;
    private ListView hoursList;

    /**
     * Builds 25 labels: index 0 is the away entry and index i is the plural label for i hours, so
     * list positions equal hour counts.
     */
    private String[] buildHourLabels() {
        ArrayList<String> values = new ArrayList<>();
        values.add(getString(R.string.away));
        for (int i=1; i<=24; i++) {
            values.add(getResources().getQuantityString(R.plurals.available_hours, i, i));
        }
        return values.toArray(new String[values.size()]);
    }

    /*
     * Convert selected listview position to string value.
     * 0 - Away 
     * 1 - 1 hour
     * 2 - 2 hours
     * 3 - 3 hours
     * 4 - 4 hours
     */
    private String getSelectedValue() {
        // Away is encoded as "-1"; every other position is sent as its own number, so position 12
        // gives "12".
        if (selectedPosition == 0) {
            return "-1";
        }
        return String.valueOf(selectedPosition);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inactive_period_modify);

        actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.setTitle(getString(R.string.inactive_period));
        actionBar.setOnActionBarListener(new FinishActivityListener(this));

        hoursList = (ListView) findViewById(R.id.hours_list);
        hoursList.setAdapter(new ArrayAdapter(this, R.layout.simple_list_item_single_choice, android.R.id.text1, buildHourLabels()));
        hoursList.setItemsCanFocus(false);
        hoursList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        hoursList.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // Restores the checked row from the "Position" extra, defaulting to 0 (away), and reloads
        // the uids on every resume.
        if (intent != null) {
            selectedPosition = intent.getIntExtra("Position", 0);
            sensorUid = intent.getStringExtra("SENSOR_UID");
            opuUid = intent.getStringExtra("OPU_UID");
            hoursList.setItemChecked(selectedPosition, true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedPosition = position;

        // There is no separate save step: every tap, including one on the already checked row,
        // sends the value immediately.
        ApiClient.getInstance().setInactivePeriod(getSelectedValue(), sensorUid, opuUid);
    }
}
