/*
 * Shows a paged list of activity logs for one sensor of one OPU. The rows are read from
 * ActivityDataStore, and ActivityDataManager is asked for more. The intent must carry OPU_UID and
 * SENSORDATA, or the screen finishes at once. Between onStart and onStop it observes
 * ActivityDataStore and DeviceManager. ACTIVITY_DATA packets reload the list from the store, and
 * SERVICE_POLICY packets for this OPU recheck the empty state. A page is requested on start, and
 * each time the list is scrolled to its end and comes to rest.
 */
package com.ralvovo.dragon.activitytracker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import app.control.ActivityDataManager;
import app.control.ActivityDataStore;
import app.control.AppSession;
import app.control.DeviceManager;
import app.proto.packet.Packet;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.dragon.adapter.ActivityLogAdapter;
import com.ralvovo.model.ActivityLog;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class OGActivityLogsActivity extends BaseActivity implements Observer {
    private String opuUid;
    private SensorInfo sensorData;

    private TextView emptyView;
    private ListView listView;
    private ActivityLogAdapter logAdapter;
    /**
     * The scroll listener holds its own reference to this list. Every time the list is replaced,
     * the listener must be given the new one, because it compares the list's size with the rows on
     * screen.
     */
    private ArrayList<ActivityLog> logs;
    private LogScrollListener scrollListener;

    /**
     * The list is replaced on the UI thread. The adapter is created here when onCreate skipped it
     * because the store was still empty, and later calls just swap the items and notify the
     * adapter.
     */
    private void refreshLogs() {
        this.runOnUiThread(() -> {
            logs = ActivityDataStore.INSTANCE.getAlarmLogs(opuUid, sensorData.getSensorId());
            if (logAdapter == null) {
                logAdapter = new ActivityLogAdapter(OGActivityLogsActivity.this, logs);
                listView.setAdapter(logAdapter);
                scrollListener.setLogs(logs);
                listView.setOnScrollListener(scrollListener);
            } else {
                scrollListener.setLogs(logs);
                logAdapter.setItems(logs);
                logAdapter.notifyDataSetChanged();
            }

            updateEmptyState();
        });
    }

    private void requestActivityData() {
        try {

            // Requests are made only while logged in. Any exception is printed and swallowed, so a
            // failed request leaves the list as it is.
            if (AppSession.isLoggedIn()) {
                long startTime;
                // The next page starts 1 ms before the last listed log. For example, a last log at
                // 1,000,000 gives a startTime of 999,999. With no logs, it starts from the current
                // time. Each request asks for 100 entries.
                if (!logs.isEmpty())
                    startTime = logs.get(logs.size() - 1).getTimeMillis() - 1;
                else
                    startTime = new Date().getTime();
                ActivityDataManager.getInstance().sendActivityData(opuUid, sensorData.getSensorId(), startTime, 100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateEmptyState() {
        // Either the list or the empty message is visible, never both.
        if (logs.isEmpty()) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logs);

        ActionBar actionbar = (ActionBar) findViewById(R.id.action_bar);
        actionbar.setOnActionBarListener(new FinishActivityListener(this));

        listView = (ListView) findViewById(R.id.activity_logs_list);
        emptyView = (TextView) findViewById(R.id.empty_activity_logs);
        Intent intent = getIntent();
        // Both values stay null without an intent, and the precondition below then closes the
        // screen.
        if (intent != null) {
            opuUid = intent.getStringExtra("OPU_UID");
            sensorData = (SensorInfo) intent.getSerializableExtra("SENSORDATA");
        }

        // precondition
        if (opuUid == null || opuUid.isEmpty() || sensorData == null) {
            util.log.Logger.error("Invalid argument ");
            this.finish();
            return;
        }

        if (sensorData.isBedSensor()) {
            actionbar.setTitle(getResources().getString(R.string.send_alerts));
        } else {
            actionbar.setTitle(getResources().getString(R.string.see_all_data));
        }

        // The screen is first filled from whatever the store already holds. The adapter is created
        // only if that list is non-empty, and otherwise refreshLogs creates it later.
        logs = ActivityDataStore.INSTANCE.getAlarmLogs(opuUid, sensorData.getSensorId());
        if (!logs.isEmpty()) {
            logAdapter = new ActivityLogAdapter(this, logs);
            listView.setAdapter(logAdapter);
        }
        scrollListener = new LogScrollListener(logs);
        listView.setOnScrollListener(scrollListener);
        updateEmptyState();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The observers are added before the request is sent, so the reply's notification is not
        // missed. They are removed in onStop, so update only runs while the screen is started.
        ActivityDataStore.INSTANCE.addObserver(this);
        DeviceManager.getInstance().addObserver(this);
        requestActivityData();
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityDataStore.INSTANCE.deleteObserver(this);
        DeviceManager.getInstance().deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        // This cast assumes that every notification from both observables carries a Packet.
        Packet packet = (Packet) data;
        String payloadGroup = packet.getGroupName();

        if (payloadGroup.equals("ACTIVITY_DATA")) {
            refreshLogs();
        } else if (payloadGroup.equals("SERVICE_POLICY")) {
            Object agentID = packet.lookupValue("AGENT_UID");
            // opuUid is non-null after the onCreate precondition, so a missing AGENT_UID simply
            // does not match.
            if (opuUid.equals(agentID)) {
                updateEmptyState();
            }
        }
    }

    // Loads the next page of logs when the list is scrolled to its end
    private class LogScrollListener implements AbsListView.OnScrollListener {
        private ArrayList<ActivityLog> logs;
        /**
         * One past the index of the last row on screen, as computed in the latest onScroll call.
         */
        private int lastVisibleItem;
        private boolean reachedEnd = false;

        private LogScrollListener(ArrayList<ActivityLog> logs) {
            this.logs = logs;
        }

        public void setLogs(ArrayList<ActivityLog> logs) {
            this.logs = logs;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // For example, with the first row at 10, 8 rows visible and 18 in total, the value is
            // 18, which equals the total, so the end is reached. An empty list never counts as
            // reaching the end.
            this.lastVisibleItem = firstVisibleItem + visibleItemCount;
            if (this.lastVisibleItem == totalItemCount && totalItemCount > 0) {
                reachedEnd = true;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // The next page is fetched only after scrolling stops at the end, and only if the list
            // still has exactly as many rows as were on screen. reachedEnd is then cleared, so
            // another request needs another scroll to the end.
            if (reachedEnd && scrollState == SCROLL_STATE_IDLE) {
                if (logs != null) {
                    if (logs.size() == lastVisibleItem && lastVisibleItem != 0) {
                        Activity activity = OGActivityLogsActivity.this;
                        DragonUiHelper.showShortToast(activity, activity.getString(R.string.please_wait), false);
                        requestActivityData();
                    }
                    reachedEnd = false;
                }
            }
        }
    }
}
