/*
 * Lets the user choose the measurement direction of a sensor, normal or inverted, from a two-row
 * single-choice list, and sends it to the hub only when the check action is tapped. The incoming
 * direction extra is mapped to a row through directionValueMap: "0" checks row 1 (inverted) and
 * "1" checks row 0 (normal). The check action sends a direction based on the chosen row, where row
 * 0 is "NORMAL" and any other row is "INVERTED"; back and the system back button both close
 * without sending anything.
 */
package com.ralvovo.dragon.device;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionItem;
import com.ralvovo.dragon.ui.SingleChoiceListFragment;
import com.ralvovo.wwalarmdragon.R;

import app.control.SensorDataManager;

import java.util.HashMap;

public class OGMeasurementActivity extends SingleChoiceListFragment {


    /**
     * Row index of the chosen direction. It starts at 0 (normal) when no direction extra was given
     * and follows each tap in the list.
     */
    private int directionIndex;
    private String sensorUid;
    private String opuUid;
    private String directionValue = null;
    /**
     * Filled in by initDirectionOptions before the adapter is built. Index 0 is the normal label
     * and index 1 the inverted label, matching the values sent in onBackRequested.
     */
    private String[] directionLabels = new String[]{"", ""};
    private HashMap<String, String> directionValueMap = new HashMap<>();

    @Override
    public void onBackRequested() {
        // Sends CHANGE_DIRECTION for this hub and sensor, then closes whether or not the send
        // succeeded.
        if (directionIndex >= 0) {
            String direction = directionIndex == 0 ? "NORMAL" : "INVERTED";
            Log.i("OGMeasurementActivity", "ActionBar click: direction:" + direction);
            SensorDataManager.getInstance().sendControl(opuUid, sensorUid, "CHANGE_DIRECTION", direction);
        }
        finish();
    }

    /**
     * Helper for callers. directionValue is expected to be "0" or "1", the only keys in
     * directionValueMap.
     */
    public static void start(Context caller, String sensorUid, String opuUid, String directionValue) {
        Intent intent = new Intent();
        intent.setClass(caller, OGMeasurementActivity.class);
        intent.putExtra("SENSOR_UID", sensorUid);
        intent.putExtra("OPU_UID", opuUid);
        intent.putExtra("BCG_DIRECTION",directionValue);
        caller.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        sensorUid = intent.getStringExtra("SENSOR_UID");
        opuUid = intent.getStringExtra("OPU_UID");
        directionValue = intent.getStringExtra("BCG_DIRECTION");
        Log.i("OGMeasurementActivity"," onCreate()  mDirectionValue:"+directionValue);
        initDirectionOptions();
        getActionBarView().setTitle(getString(R.string.bcg_measurement_direction));
        getActionBarView().addItemOfType(ActionItem.ActionType.Check, R.id.action_bar_check);
        getActionBarView().setOnActionBarListener(new ActionBar.OnActionBarListener() {

            @Override
            public void onActionBarItemClick(final int itemId) {
                // Item -1 is the back arrow and leaves without saving; item 0 is the check action
                // and saves, then leaves.
                switch (itemId) {
                    case -1:
                        onBackPressed();
                        break;
                    case 0:
                        onBackRequested();
                        break;
                    default:
                        break;
                }
            }
        });


        getListView().setAdapter(new ArrayAdapter(OGMeasurementActivity.this, R.layout.simple_list_item_single_choice, android.R.id.text1, directionLabels));
        getExplanationText().setText(getString(R.string.measurement_info_1)+"\n\n"+getString(R.string.measurement_info_2));
        // The map inverts the incoming value: "0" becomes index 1 and "1" becomes index 0, so the
        // row checked on screen matches the label for that stored value.
        if(directionValue!=null)
        {
           directionIndex = Integer.valueOf(directionValueMap.get(directionValue));
           getListView().setItemChecked(directionIndex,true);
        }
    }

    private void initDirectionOptions() {
        directionLabels[0] = getString(R.string.normal);
        directionLabels[1] = getString(R.string.inverted);

        // Keys are the direction values received from the caller and values are row indexes, kept
        // as strings and parsed in onCreate.
        directionValueMap.put("0","1");
        directionValueMap.put("1","0");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
        directionIndex = position;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


}
