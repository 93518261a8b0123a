/*
 * Requests a sensor's sample history, parses each LOG_RESPONSE message into timestamps and value
 * pairs, and hands copies of them to a SensorDataView. startObserving requests samples from the
 * current time when logged in, a service policy change resets the view and requests again, and the
 * scroll listener asks for more from the last timestamp in a list. Parsed data lives in three
 * shared lists that are rebuilt on every response for this sensor, guarded by the presenter's
 * monitor. mode chooses which pairs the view gets, and HistoryAdapter renders a list of timestamps
 * with their matching pairs.
 */
package com.ralvovo.dragon.sensor2;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.ralvovo.dragon.sensor.SensorDataObserver;
import com.ralvovo.dragon.chart.SensorDataView;
import com.ralvovo.utils.DateUtils;
import com.ralvovo.wwalarmdragon.R;

import app.control.AppSession;
import app.proto.field.KeyValueCollection;
import app.proto.field.KeyValueItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;

/**
 * Presenter subclass for presenting latest sensor data
 */
public class SensorHistoryPresenter extends SensorScreen {

    /**
     * 0 shows hrvPairs and 1 shows svPairs; read from the MODE intent extra, defaulting to 0.
     */
    int mode;

    /**
     * Point count sent with each request; subclasses may lower it.
     */
    int maxPoints = 120;

    private SensorDataView view;

    /**
     * timeLabels holds STANDARD_TIME strings, while hrvPairs holds (HR, HRV) and svPairs (RR, SV),
     * all in response order.
     */
    final ArrayList<String> timeLabels = new ArrayList<>();
    final ArrayList<Pair<String, String>> hrvPairs = new ArrayList<>();
    final ArrayList<Pair<String, String>> svPairs = new ArrayList<>();
    /**
     * Selects saveSample when true and uploadSample when false.
     */
    boolean batchMode;

    public SensorHistoryPresenter(Activity activity, SensorDataView view) {
        super(activity);
        this.view = view;

        batchMode = false;
    }

    @Override
    public void startObserving() {
        super.startObserving();
        // The current time in milliseconds is the starting timestamp.
        loadSamples(new Date().getTime());
    }

    @Override
    void onServicePolicyChanged() {
        // Clears the view and requests again; unlike loadSamples it does not check the login
        // state.
        requestSamples(new Date().getTime(), true);
    }

    @Override
    public void update(Observable observable, Object o) {
        // Expects Message notifications only; other objects make the cast throw, and messages
        // other than LOG_RESPONSE are ignored.
        Message message = (Message) o;
        if (message.what == SensorDataObserver.LOG_RESPONSE) {
            applyLogResponse((KeyValueCollection) message.obj);
        }
    }

    /** Requests a series of samples from the given timestamp when logged in */
    public void loadSamples(long start) {
        // When logged out nothing is requested and the progress indicator is left as it is.
        if (AppSession.isLoggedIn()) {
            requestSamples(start, false);
        }
    }

    /**
     * Request a series of samples from the given timestamp
     *
     * @param start the starting timestamp
     * @param resetAll if true, clear the view first
     */
    private void requestSamples(final long start, final boolean resetAll) {
        // View work is posted to the UI thread while the request is sent at once from the calling
        // thread, so the request does not wait for the reset.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (resetAll) {
                    view.reset();
                }
                setProgressVisible(true);
            }
        });

        if (batchMode) {
            deviceManager.saveSample(opuUid, sensorUid, start, maxPoints);
        } else {
            deviceManager.uploadSample(opuUid, sensorUid, start, maxPoints);
        }
    }

    /**
     * Copy the readings of this sensor from the response and show them
     * @param logResponseList data about the readings
     */
    private synchronized void applyLogResponse(KeyValueCollection logResponseList) {
        // Each response replaces the previous data rather than adding to it.
        timeLabels.clear();
        hrvPairs.clear();
        svPairs.clear();

        String newHr = "";
        String newRr = "";

        String responseSensorUid;
        responseSensorUid = logResponseList.getValue("SENSOR_UID");

        // only update if the response is for this sensor
        if (responseSensorUid.equals(sensorUid)) {
            // Values are paired by key order: each HRV pairs with the latest HR seen before it,
            // and each SV with the latest RR. Example: STANDARD_TIME t1, HR 60, RR 14, HRV 45, SV
            // 70 yields timeLabels [t1], hrvPairs [(60, 45)] and svPairs [(14, 70)]. An HRV before
            // any HR pairs with the empty string.
            for (KeyValueItem item : logResponseList.getPairs()) {
                switch (item.getKey()) {
                    case "STANDARD_TIME":
                        timeLabels.add(item.getValue());
                        break;
                    case "HR":
                        newHr = item.getValue();
                        break;
                    case "RR":
                        newRr = item.getValue();
                        break;
                    case "HRV":
                        String newHrv = item.getValue();

                        hrvPairs.add(new Pair<>(newHr, newHrv));
                        break;
                    case "SV":
                        String newSv = item.getValue();

                        svPairs.add(new Pair<>(newRr, newSv));
                        break;
                    // These keys are accepted and ignored, as is any key not listed.
                    case "SIGNAL_STRENGTH":
                        break;
                    case "STATUS":
                        break;
                    case "B2B":
                        break;
                    case "B2B1":
                        break;
                    case "B2B2":
                        break;
                }
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Locks the presenter so a response parsed at the same time cannot clear the
                    // lists while they are copied; the view gets clones, so later clears do not
                    // change what it holds.
                    synchronized (SensorHistoryPresenter.this) {
                        switch (mode) {
                            case 0:
                                view.setEntries((ArrayList) timeLabels.clone(), (ArrayList) hrvPairs.clone());
                                break;
                            case 1:
                                view.setEntries((ArrayList) timeLabels.clone(), (ArrayList) svPairs.clone());
                                break;
                        }
                    }

                    // Progress is hidden even when mode is neither 0 nor 1 and the view gets no
                    // entries.
                    setProgressVisible(false);
                }
            });
        }
    }

    @Override
    public void loadIntent(Intent intent) {
        super.loadIntent(intent);
        // MODE defaults to 0 when the intent carries no such extra.
        mode = intent.getIntExtra("MODE", 0);

        view.setSelected(mode);
    }

    public ScrollPagingListener createScrollListener(ArrayList<String> timeList) {
        return new ScrollPagingListener(timeList);
    }

    /** Loads more samples once the list has been scrolled to its end. */
    private class ScrollPagingListener implements AbsListView.OnScrollListener {

        private int lastVisible;
        private boolean reachedEnd = false;
        private ArrayList<String> times;

        private ScrollPagingListener(ArrayList<String> times) {
            this.times = times;
        }

        @Override
        public void onScroll(AbsListView view, int first, int visible, int count) {
            // first + visible counts the rows up to the last visible one; for example first 10 and
            // visible 5 with count 15 means the end is showing.
            lastVisible = first + visible;
            if (lastVisible == count && count > 0) {
                reachedEnd = true;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Loads only once scrolling stops after the end was reached, and only if every known
            // timestamp is shown, that is times.size() equals lastVisible; the next page starts at
            // the last timestamp, parsed as a long.
            if (reachedEnd && scrollState == SCROLL_STATE_IDLE) {
                if (times != null) {
                    if (times.size() == lastVisible && lastVisible != 0) {
                        long timestamp = Long.valueOf(times.get(times.size() - 1));
                        setProgressVisible(true);
                        loadSamples(timestamp);
                    }
                    // Reset after each check so another page needs a new scroll to the end; it
                    // stays set while times is null.
                    reachedEnd = false;
                }
            }
        }
    }

    public HistoryAdapter createHistoryAdapter(Activity activity, ArrayList<String> timeList, ArrayList<Pair<String, String>> pairList) {
        return new HistoryAdapter(activity, timeList, pairList);
    }

    /**
     * Provides the views and adapt the date for the history list of a sensor.
     */
    public class HistoryAdapter extends BaseAdapter {
        private ArrayList<String> times;
        private ArrayList<Pair<String, String>> pairs;
        private LayoutInflater inflater;

        HistoryAdapter(Activity activity, ArrayList<String> timeList, ArrayList<Pair<String, String>> pairList) {
            // Lists are kept by reference, so addEntries and clearEntries change the caller's
            // lists too.
            times = timeList;
            pairs = pairList;
            inflater = activity.getLayoutInflater();
        }

        /**
         * Appends without notifying; the list view redraws only after notifyDataSetChanged.
         */
        public void addEntries(ArrayList<String> times, ArrayList<Pair<String, String>> pairList) {
            this.times.addAll(times);
            pairs.addAll(pairList);
        }

        public ArrayList<String> getTimes() {
            return times;
        }

        @Override
        public int getCount() {
            if (times != null) {
                return times.size();
            }

            return 0;
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions give null instead of throwing.
            if (times != null && position < times.size()) {
                return times.get(position);
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final HistoryRowHolder historyRowHolder;

            // check for reusable view
            if (convertView == null) {
                // set up the view for a row and a view holder for that row
                historyRowHolder = new HistoryRowHolder();
                convertView = inflater.inflate(R.layout.last_updated_log_item, parent, false);

                historyRowHolder.timeView = (TextView) convertView.findViewById(R.id.log_time);
                historyRowHolder.valueView = (TextView) convertView.findViewById(R.id.log_data_value);
                historyRowHolder.valueView.setVisibility(View.VISIBLE);

                convertView.setTag(historyRowHolder);
            } else {
                historyRowHolder = (HistoryRowHolder) convertView.getTag();
            }

            String date = (String) getItem(position);
            Pair<String, String> pair;
            String value = "";

            // pairs is indexed by the same position, so it must be at least as long as times; the
            // row shows first and second joined by a comma, for example "60, 45".
            if (times != null && !times.isEmpty() && times.size() > position) {
                pair = pairs.get(position);
                value = pair.first + ", " + pair.second;
            }

            if (date != null) {
                historyRowHolder.timeView.setText(DateUtils.formatMillisDateTime(date));
                historyRowHolder.valueView.setText(value);
            }

            return convertView;
        }

        /**
         * A class containing references to fields in a layout.
         */
        private class HistoryRowHolder {
            TextView timeView;
            TextView valueView;
        }

        /**
         * Empties both shared lists; the adapter still has to be notified for the list view to
         * redraw.
         */
        public void clearEntries() {
            times.clear();
            pairs.clear();
        }
    }

}
