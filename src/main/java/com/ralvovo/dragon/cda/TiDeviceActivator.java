/*
 * Runs a SmartConfig provisioning attempt for a Wi-Fi device in the background, then repeatedly
 * asks a WifiDeviceActivator to add the device until it is stopped or 90 seconds pass.
 * doInBackground starts the transmission; a helper thread then waits six seconds, sets the device
 * address, creates the checker and starts the timeout timer. Status messages arrive on a
 * main-looper handler, which shows an error dialog on failure or stops everything when told to.
 * stop() ends the transmission, clears the activating flag and drops the timer, and it can safely
 * be called more than once.
 */
package com.ralvovo.dragon.cda;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ralvovo.utils.MathUtils;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.PushNoticeHandler;
import com.ralvovo.model.Flag;
import com.ralvovo.model.WifiDeviceInfo;
import com.ralvovo.utils.WifiSwitcher;
import com.ralvovo.wwalarmdragon.R;

import com.integrity_project.smartconfiglib.SmartConfig;
import com.integrity_project.smartconfiglib.SmartConfigListener;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

public class TiDeviceActivator extends AsyncTask <Void, Void, Void> {

    private Context context;
    private WifiDeviceInfo device;
    private boolean activating = false;
    private WifiSwitcher config;
    private WifiDeviceActivator deviceChecker;
    private SmartConfig activator;
    private SmartConfigListener callback;

    TiDeviceActivator(Context context, WifiDeviceInfo device, WifiSwitcher wifiConfig) {
        this.context = context;
        this.device = device;
        this.config = wifiConfig;

        initCallback();
    }


    /**
     * Ticks every 10 s over 90 s. Each tick retries the add while activating is set and the
     * checker is idle, and onFinish stops everything and reports "Timeout".
     */
    private CountDownTimer timeoutTimer = new CountDownTimer(90000L , 10000L) {

        @Override
        public void onFinish() {
            Log.d("TiDeviceActivator", "Ti CDA Timer onFinish.");

            stop();
            if(deviceChecker != null)
                deviceChecker.postStatus(false, "Timeout");
        }

        @Override
        public void onTick(long millisUntilFinished) {
            try {
                // Skips the tick while an earlier add is still running, so a new attempt is not
                // started on top of it.
                if(!deviceChecker.isIdle()) {
                    Log.d("TiDeviceActivator", "previous manualActivate not yet done, skip this tick.");
                    return;
                }

                if(activating) {
                    Log.d("TiDeviceActivator", "Ti device manualActivate");
                    deviceChecker.setSuppressFailure(true);
                    deviceChecker.startAddDevice(device);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void cancelTimer() {
        // Nulling the field turns later calls into no-ops. It also stops the helper thread from
        // starting a timer that was already cancelled, because the thread reads this field just
        // before starting the timer.
        if(timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    private void initCallback() {
        callback = new SmartConfigListener() {
            @Override
            public void onSmartConfigEvent(SmartConfigListener.SmtCfgEvent connectionState, Exception e2) {
            }
        };
    }


    private void startSmartConfig() {
        byte emailByte = 3;
        byte[] emailBytes = {emailByte};

        // The router SSID, the router key and the gateway address from MathUtils are passed to
        // SmartConfig. transmitSettings starts the transmission, and stopTransmitting in stop()
        // ends it.
        String ssid = device.getRouterSsid();
        String broadcastIpAddress = device.getRouterKey();
        String prefix = MathUtils.getGatewayAddress(context);
        Log.d("TiDeviceActivator", "smart config target ip: " +prefix);

        activator = null;
        try {
            activator = new SmartConfig(callback, emailBytes, broadcastIpAddress, null, prefix, ssid, (byte) 0, "");
            activator.transmitSettings();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        TimeUnit.SECONDS.sleep(6);
                    } catch (Exception e) {
                    }

                    // Wait, then look for the device by broadcast (or at the host the
                    // "smartconfig.host" setting names).
                    device.setIp(System.getProperty("smartconfig.host", "255.255.255.255"));
                    // Created on the helper thread before activating is set and the timer starts,
                    // so onTick only runs once a checker exists.
                    deviceChecker = new WifiDeviceActivator(context, handler, config);

                    activating = true;
                    try {
                        // Resolves the server host name to its numeric address; if the lookup
                        // fails, the error is ignored and the original value is kept.
                        InetAddress ipAddress = InetAddress.getByName(device.getServerHost());
                        String ip = ipAddress.getHostAddress();  // ip string form
                        device.setServerHost(ip);
                    }catch(Exception e) {}

                    CountDownTimer timer = timeoutTimer;
                    if (timer != null)
                        timer.start();
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            // When SmartConfig cannot be built or started, a checker is created only to post the
            // "SmartConfig error" failure.
            deviceChecker = new WifiDeviceActivator(context, handler, config);
            deviceChecker.postStatus(false, "SmartConfig error");
        }
    }

    private void clearActivating() {
        activating = false;
    }


    public void stop() {
        try {
            if (activator != null) {
                activator.stopTransmitting();
                activator = null;
            }

            activating = false;
            cancelTimer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Bound to the main looper, so messages are handled on the UI thread whichever thread sends
     * them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            Flag flag = (Flag) msg.obj;
            switch (msg.what) {
                // Message 1 is a status report: a flag whose enabled field is false shows the
                // add-device error dialog, but only while a current activity exists and is not
                // finishing.
                case 1:
                    Activity currentActivity = PushNoticeHandler.getInstance().getActivity();
                    if (flag != null && !flag.enabled && currentActivity!=null && !currentActivity.isFinishing()) {
                        showErrorDialog(currentActivity.getString(R.string.add_device_fail));
                    }
                    break;
                // Message 2 ends the attempt: the transmission and the timer stop, and the
                // activating flag is cleared.
                case 2:
                    stop();
                    clearActivating();

                    if (flag!=null && flag.enabled) {
                        cancelTimer();
                    }
                    break;
            }
        }
    };


    private void showErrorDialog(String message) {
        Activity currentActivity = PushNoticeHandler.getInstance().getActivity();
        if (currentActivity!= null) {
            AlertDialog alertDialog = DragonUiHelper.createAlertDialog(
                    currentActivity,
                    R.string.notice,
                    message,
                    R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }


    /**
     * Only starts the transmission and the helper thread; the waiting and the retries happen on
     * that thread and on the timer, so the task itself finishes at once.
     */
    @Override
    protected Void doInBackground(Void... voids) {
        startSmartConfig();
        return null;
    }

}
