/*
 * Shows the event log of one door lock, named by the DEVICE_UID intent extra, in a list that gives
 * way to a no-data text when there are no entries. Each resume while logged in clears the list and
 * asks the device layer for the lock log. Replies arrive as LOCK_LOG packets through the
 * DeviceManager observer, which is registered only between onStart and onStop. Packets for this
 * lock are parsed into LockLogEntry objects, appended to the shared list and then shown by the
 * adapter on the UI thread.
 */
package com.ralvovo.dragon.lock.zwave;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.dragon.adapter.DetailLogAdapter;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.wwalarmdragon.R;

import app.control.AppSession;
import app.control.DeviceCommandSender;
import app.control.DeviceManager;
import app.proto.field.KeyValueItem;
import app.proto.packet.Packet;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class OGDoorLockDetailLogActivity extends BaseActivity implements Observer {

    private ListView listView;
    private DetailLogAdapter logAdapter;
    private String deviceUid;

    public OGDoorLockDetailLogActivity() {
        // The list exists before onCreate, so the adapter built there and the parser share the
        // same instance.
        logEntries = new ArrayList<LockLogEntry>();
    }

    private ArrayList<LockLogEntry> logEntries;
    private TextView emptyView;

    /**
     * Packets reach update on whatever thread notifies the observers, so the view switching is
     * posted to the UI thread.
     */
    private void showLogEntries() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (logEntries.size() > 0) {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    logAdapter.setItems(logEntries);
                    logAdapter.notifyDataSetChanged();
                } else {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_log);

        Intent intent = this.getIntent();
        deviceUid = intent.getStringExtra("DEVICE_UID");
        intent.getStringExtra("TYPE_NAME");
        intent.getStringExtra("TYPE_ID");

        SensorInfo sensor = DeviceManager.getInstance().findSensor(
                deviceUid);

        ActionBar actionBar = findViewById(R.id.action_bar);

        actionBar.setTitle(sensor.getDisplayName());

        actionBar.setOnActionBarListener(new FinishActivityListener(this));

        listView = findViewById(R.id.detail_log_listView);

        logAdapter = new DetailLogAdapter(this, logEntries);

        listView.setAdapter(logAdapter);

        emptyView = findViewById(R.id.tv_no_data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AppSession.isLoggedIn() == true) {
            // Clearing first keeps a resumed screen from showing entries twice, because parsing
            // appends rather than replaces.
            logEntries.clear();
            logAdapter.notifyDataSetChanged();
            DeviceCommandSender.getInstance().getLockLog(deviceUid);
        }
    }

    public void onStart() {
        super.onStart();
        DeviceManager.getInstance().addObserver(this);
    }

    public void onStop() {
        super.onStop();
        DeviceManager.getInstance().deleteObserver(this);
    }

    public void update(Observable observable, Object data) {
        if (data instanceof Packet) {
            Packet packet = (Packet) data;
            String gn = packet.getGroupName();

            Log.i(tag, "update()  gn:" + gn);

            switch (gn) {
                case "LOCK_LOG": {
                    String lockUid = packet.lookupValue("SENSOR_UID");
                    // Calling equals on deviceUid means a null SENSOR_UID just fails the test
                    // instead of throwing.
                    if (deviceUid.equals(lockUid)) {
                        parseLockLog(packet);
                        showLogEntries();
                    }
                    break;
                }
            }
        }
    }


    /**
     * 解析log
     */
    private void parseLockLog(Packet response) {
        // Pairs are read in order and grouped by position: fields build up on the current entry,
        // and USER_CODE closes it, adds it to logEntries and starts a fresh one. For example,
        // LOG_ID, STANDARD_TIME, EVENT_TYPE, USER_CODE, LOG_ID, USER_CODE yields two entries, the
        // second holding only a user code. Pairs after the last USER_CODE are dropped.
        LockLogEntry entry = null;
        for (KeyValueItem keyValue : response.getKeyValues().getPairs()) {
            if (entry == null) {
                entry = new LockLogEntry();
            }
            String key = keyValue.getKey();
            String value = keyValue.getValue();
            switch (key) {
                case "LOG_ID":
                    entry.setLogId(value);
                    break;
                case "STANDARD_TIME":            //time
                    entry.setTime(value);
                    break;
                case "USER_ID":
                    entry.setUserId(value);
                    break;
                case "USER_CODE":
                    entry.setUserCode(value);
                    logEntries.add(entry);
                    entry = null;
                    break;
                case "EVENT_TYPE":
                    entry.setEventType(value);
                    break;
            }
        }
    }
}
