/*
 * Shows network diagnostics. refreshLog fills the text field with the NetworkDiagnostics summary,
 * a newline and the formatted history. A static listener, rebound to the current instance, is
 * registered with MessageSender in onResume and removed in onPause, and each keep-alive round trip
 * refreshes the log on the UI thread.
 */
package com.ralvovo.dragon;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;

import com.ralvovo.model.NetworkDiagnostics;
import com.ralvovo.wwalarmdragon.R;

import app.control.MessageSender;

public class OGNetworkLogActivity extends Activity {
    private EditText logView;
    /**
     * Static so it outlives recreation of the activity; onCreate and onResume rebind it with
     * setActivity.
     */
    private static NetworkLogConnectionListener listener;

    private static class NetworkLogConnectionListener extends ConnStateAdapter {

        public NetworkLogConnectionListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onKeepAliveRoundTrip(long timeStamp) {

            OGNetworkLogActivity activity = (OGNetworkLogActivity) activityRef.get();

            if (activity != null) {

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        activity.refreshLog();
                    }
                });
            }
        }

        @Override
        public void onConnectionError(int cause) {

            super.onConnectionError(cause);
        }
    }

    /**
     * Clears the field first so repeated refreshes replace the text instead of appending copies.
     */
    public void refreshLog() {

        String summary;
        String log;

        this.logView.setText("");
        summary = NetworkDiagnostics.getInstance().getSummary();
        log = NetworkDiagnostics.getInstance().formatHistory();
        this.logView.append(summary);
        this.logView.append("\n");
        this.logView.append(log);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.networklog);

        if (listener == null) {
            listener = new NetworkLogConnectionListener(this);
        } else {
            listener.setActivity(this);
        }

        this.logView = (EditText) findViewById(R.id.editText);
    }

    @Override
    protected void onPause() {

        super.onPause();

        MessageSender messageSender;
        messageSender = MessageSender.getInstance();
        messageSender.removeListener(OGNetworkLogActivity.class.getName());
    }

    @Override
    protected void onResume() {

        super.onResume();

        if (listener != null) {
            listener.setActivity(this);
        }

        MessageSender messageSender;
        messageSender = MessageSender.getInstance();
        messageSender.addListener(OGNetworkLogActivity.class.getName(), listener);

        // Refreshes immediately so the view is current before the first keep-alive arrives.
        refreshLog();
    }
}
