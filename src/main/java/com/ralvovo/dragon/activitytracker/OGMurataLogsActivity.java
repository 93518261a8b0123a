/*
 * Lists a sensor's history as batches of entries from SensorHistoryPresenter. Each setEntries
 * batch either creates the adapter or is appended to it, and the scroll listener is then rebuilt
 * from the adapter's times. reset empties the adapter, and setSelected sets the list title for
 * heart rate or respiration.
 */
package com.ralvovo.dragon.activitytracker;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.dragon.sensor2.SensorHistoryPresenter;
import com.ralvovo.dragon.chart.SensorDataView;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;

public class OGMurataLogsActivity extends BaseActivity implements SensorDataView {
    private SensorHistoryPresenter presenter;
    private View noDataLayout, hasDataLayout;
    private ListView logListView;
    private SensorHistoryPresenter.HistoryAdapter logAdapter;

    private void setupActionBar() {
        ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.setOnActionBarListener(new FinishActivityListener(this));
        actionBar.setTitle(getString(R.string.see_all_data));
    }

    private void bindListView() {
        logListView = (ListView) findViewById(R.id.log_listView);
    }

    @Override
    public void setEntries(ArrayList<String> values, ArrayList<Pair<String, String>> rawValues) {
        // A batch that is empty, or whose two lists differ in size, is dropped. The no-data layout
        // appears only when nothing is listed yet, so an empty later batch leaves earlier entries
        // on screen.
        if (values.isEmpty() || values.size() != rawValues.size()) {
            if (logAdapter == null || logAdapter.isEmpty()) {
                noDataLayout.setVisibility(View.VISIBLE);
                hasDataLayout.setVisibility(View.GONE);
            }
            return;
        }
        noDataLayout.setVisibility(View.GONE);
        hasDataLayout.setVisibility(View.VISIBLE);
        // The first batch creates and installs the adapter; later batches are appended to it.
        if (logAdapter == null) {
            logAdapter = presenter.createHistoryAdapter(this, values, rawValues);
            logListView.setAdapter(logAdapter);
        } else {
            logAdapter.addEntries(values, rawValues);
            logAdapter.notifyDataSetChanged();
        }
        // The listener is replaced after every batch, so it is always built from the adapter's
        // current times.
        logListView.setOnScrollListener(presenter.createScrollListener(logAdapter.getTimes()));
    }

    @Override
    public void setSelected(int id) {
        TextView logTitle = (TextView) findViewById(R.id.log_title);
        logTitle.setVisibility(View.VISIBLE);
        // Other ids make the title visible but leave its text unchanged.
        switch (id) {
            case 0:
                logTitle.setText(getString(R.string.hr_hrv));
                break;
            case 1:
                logTitle.setText(R.string.rr_sv);
                break;
        }
    }

    @Override
    public void reset() {
        // Before the first batch arrives there is no adapter, so there is nothing to clear.
        if (logAdapter != null) {
            logAdapter.clearEntries();
            logAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.last_updated_log);
        tag = OGMurataLogsActivity.class.getSimpleName();
        noDataLayout = findViewById(R.id.device_no_data_layout);
        hasDataLayout = findViewById(R.id.device_has_data_layout);
        presenter = new SensorHistoryPresenter(this, this);
        presenter.loadIntent(getIntent());
        setupActionBar();
        bindListView();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.stopObserving();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.startObserving();
    }
}
