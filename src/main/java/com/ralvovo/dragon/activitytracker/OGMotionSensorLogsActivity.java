/*
 * Shows one sensor's motion log entries and requests more from the server. onCreate reads the
 * sensor from the intent and hands a single list to both the adapter and the scroll listener.
 * onStart registers for store notifications and sends a request. update reacts to
 * MOTION_ACTIVITY_DATA packets by appending the store's records to that list on the UI thread. The
 * scroll listener asks for more entries once the user stops scrolling at the end of the list.
 */
package com.ralvovo.dragon.activitytracker;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.adapter.MotionLogAdapter;
import com.ralvovo.model.ActivityLogEntry;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.wwalarmdragon.R;

import app.control.ActivityDataManager;
import app.control.ActivityDataStore;
import app.control.AppSession;

import app.proto.packet.Packet;
import util.log.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * Lists motion log entries for one sensor and pages in older entries when the list is scrolled to
 * its end. It reacts to ActivityDataStore notifications only between onStart and onStop.
 */
public class OGMotionSensorLogsActivity extends BaseActivity implements Observer {

    private String opuUid;
    private SensorInfo sensorData;
    private ArrayList<ActivityLogEntry> logs;
    private MotionLogAdapter adapter;
    private TextView emptyView;
    private LinearLayout logsLayout;

    /**
     * Returns false when the SENSORDATA extra is absent; opuUid may still be null when this
     * returns true.
     */
    private boolean readIntentExtras() {
        Intent extras = getIntent();
        opuUid = extras.getStringExtra("OPU_UID");
        sensorData = (SensorInfo) extras.getSerializableExtra("SENSORDATA");
        return sensorData != null;
    }

    private void setupActionBar() {
        ActionBar actionbar = (ActionBar) findViewById(R.id.action_bar);
        actionbar.setTitle(getResources().getString(R.string.see_all_data));

        actionbar.setOnActionBarListener(new ActionBar.OnActionBarListener() {
            @Override
            public void onActionBarItemClick(int position) {
                // Position -1 is the action bar's back item.
                if (position == -1) {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.motion_sensor_logs);
        // Nothing else can be set up without sensor data, so the activity finishes before any view
        // lookup.
        if (!readIntentExtras()) {
            finish();
            return;
        }
        logs = ActivityDataStore.INSTANCE.getActivityRecords(sensorData.getSensorId());
        logsLayout = (LinearLayout) findViewById(R.id.list_layout);
        ListView list = (ListView) findViewById(R.id.logs);
        emptyView = (TextView) findViewById(R.id.no_logs);
        // The listener, the adapter and the activity hold the same list object, so records
        // appended later are seen by all three.
        ScrollListener scollListener = new ScrollListener(logs);
        adapter = new MotionLogAdapter(this, sensorData, logs);
        list.setAdapter(adapter);
        list.setOnScrollListener(scollListener);
        setupActionBar();
        updateEmptyState();
    }

    /**
     * Requests entries ending 1 ms before the start time of the last entry in the list, or at the
     * current time when the list is empty. The reply is not returned here; it arrives later
     * through update. Nothing is sent when the user is not logged in. A start time that does not
     * parse as a number throws, and the exception is caught and printed.
     */
    private void loadMoreLogs() {
        try {
            if (AppSession.isLoggedIn()) {
                long endTime = new Date().getTime();
                if (!logs.isEmpty()) {
                    String createdDate = logs.get(logs.size() - 1).getStartTime();
                    endTime = Long.parseLong(createdDate) - 1;
                }
                ActivityDataManager.getInstance().sendMotionActivityData(opuUid, sensorData.getSensorId(), endTime, 100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Null or empty logs hide the list layout and show the no-logs text instead.
     */
    private void updateEmptyState() {
        if (logs == null || logs.size() <= 0) {
            logsLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            logsLayout.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    public void appendRecords() {
        // Records are appended to logs, not swapped in. The append and the view work are posted
        // to the UI thread because update() may arrive on another thread.
        final ArrayList<ActivityLogEntry> tempLog = ActivityDataStore.INSTANCE.getActivityRecords(sensorData.getSensorId());

        runOnUiThread(new Runnable() {
            public void run() {
                if (tempLog != null)
                    logs.addAll(tempLog);
                adapter.setLogs(logs);
                adapter.notifyDataSetChanged();
                updateEmptyState();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The observer is registered before loadMoreLogs sends its request, so it is already in
        // place when the reply's notification arrives.
        ActivityDataStore.INSTANCE.addObserver(this);
        loadMoreLogs();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // After removal, packets that arrive while the screen is stopped are not appended.
        ActivityDataStore.INSTANCE.deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        // The notification data must be a Packet; anything else throws ClassCastException here.
        Packet packet = (Packet) data;
        Logger.log(packet.toString());

        if ("MOTION_ACTIVITY_DATA".equals(packet.getGroupName())) {
            appendRecords();
        }
    }

    /**
     * Detects a scroll that ends at the bottom of the list. onScroll sets endReached when the last
     * visible position equals the item count, and onScrollStateChanged acts on the flag once
     * scrolling goes idle.
     */
    private class ScrollListener implements AbsListView.OnScrollListener {
        private int lastVisibleItem;
        private boolean endReached = false;
        private ArrayList<ActivityLogEntry> logs;

        private ScrollListener(ArrayList<ActivityLogEntry> logs) {
            this.logs = logs;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            // One past the index of the last visible row, e.g. a first visible row of 90 with 10
            // rows visible gives 100.
            lastVisibleItem = firstVisibleItem + visibleItemCount;
            if (lastVisibleItem == totalItemCount && totalItemCount > 0) {
                endReached = true;
            }
        }


        @Override
        public void onScrollStateChanged(final AbsListView view, int newState) {
            if (endReached && newState == SCROLL_STATE_IDLE) {
                if (logs != null) {

                    // Loads only when the list holds exactly as many logs as the last visible
                    // position, e.g. 100 logs with rows 90–99 on screen. The flag is then cleared,
                    // so the next request needs another scroll to the end.
                    if (logs.size() == lastVisibleItem && lastVisibleItem != 0) {
                        DragonUiHelper.showShortToast(OGMotionSensorLogsActivity.this, getString(R.string.please_wait), false);
                        loadMoreLogs();
                    }
                    endReached = false;
                }
            }
        }
    }
}
