/*
 * Shows one lock sensor's settings screen and opens its user codes, guest codes, device settings
 * and logs. onResume asks for the lock configuration when a session is logged in. The LOCK_CONFIG
 * packet, received while the activity is started, records the code and schedule counts and reveals
 * the guest-code and detail-log rows the lock supports. Removing the sensor goes through a confirm
 * dialog, then either sends the command at once or first shows a progress dialog, a 30-second
 * timeout and a hint whose OK sends it. A matching REMOVE_DEVICE packet or the timeout closes the
 * screen, and an ERROR packet clears the dialogs.
 */
package com.ralvovo.dragon.lock;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.dragon.device.OGDeviceSaveActivity;
import com.ralvovo.dragon.device.OGLastUpdatedLogActivity;
import com.ralvovo.dragon.lock.zwave.OGDoorLockDetailLogActivity;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.wwalarmdragon.R;

import app.control.AppSession;
import app.control.DeviceCommandSender;
import app.control.DeviceManager;
import app.proto.packet.Packet;

import java.util.Observable;
import java.util.Observer;

public class OGLockEditSensorActivity extends BaseActivity implements Observer {

    /**
     * These three values come from the last LOCK_CONFIG packet, kept as strings and empty until it
     * arrives; lockCount and scheduleCount are passed on unchanged to the user list screens.
     */
    private String scheduleCount = "";
    private String lockCount = "";
    private String supportLockLog = "";
    private String typeId;
    private String deviceUid;
    private String displayName;
    private TextView sensorName;
    /**
     * Removal timeout; cancelTimeout sets it back to null, so it is null whenever no timer is
     * running.
     */
    private CountDownTimer timeoutTimer;
    /**
     * Created on the first removal of an active sensor and reused afterwards, keeping the same OK
     * handler.
     */
    private AlertDialog hintDialog;
    private ProgressDialog progressDialog;
    private String typeName;

    /**
     * Does nothing when the dialog was never created or is already closed, so the removal and
     * error paths can call it unconditionally.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void dismissHintDialog() {
        if (hintDialog != null && hintDialog.isShowing())
            hintDialog.dismiss();
    }

    /**
     * Opens the same user list as openUserCodes with the same extras; only the last argument
     * differs, 1 here and 0 there.
     */
    private void openGuestCodes() {
        Intent intent = OGLockUserListActivity.createIntent(this, typeId, deviceUid, typeName, lockCount, scheduleCount,
                1);
        startActivity(intent);
    }

    private void openUserCodes() {
        Intent intent = OGLockUserListActivity.createIntent(this, typeId, deviceUid, typeName, lockCount, scheduleCount,
                0);
        startActivity(intent);
    }

    private void openDetailLog() {
        Intent intent = new Intent(this, OGDoorLockDetailLogActivity.class);
        intent.putExtra("TYPE_ID", typeId);
        intent.putExtra("DEVICE_UID", deviceUid);
        intent.putExtra("TYPE_NAME", typeName);
        startActivity(intent);
    }

    /**
     * Passes displayName as last refreshed by onResume or by a RENAME_DEVICE packet.
     */
    private void openDeviceSettings() {
        Intent deviceIntent = new Intent(this, OGDeviceSaveActivity.class);
        deviceIntent.putExtra("display", displayName);
        deviceIntent.putExtra("tid", typeId);
        deviceIntent.putExtra("duid", deviceUid);
        startActivity(deviceIntent);
    }

    private void openLastUpdateLog() {
        OGLastUpdatedLogActivity.Launcher.start(this, deviceUid);
    }

    /**
     * The confirmation only starts removal; the screen closes later, on REMOVE_DEVICE or on the
     * timeout.
     */
    private void confirmRemove() {
        String sensorString = getString(R.string.sensor);
        AlertDialog dialog = DragonUiHelper.createConfirmDialog(this, -1, String.format(getString(R.string.remove_device_message), sensorString),
                R.string.remove, R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        // check the sensor's line state
                        SensorInfo sensor = DeviceManager.getInstance().findSensor(deviceUid);
                        // Only a sensor of known type whose line state is active gets the progress
                        // dialog, timeout and hint. A sensor that is unknown, inactive or not
                        // found is removed immediately.
                        if (sensor != null && sensor.isKnownTypeId() && sensor.isLineStateActive()) {
                            progressDialog = new ProgressDialog(
                                    OGLockEditSensorActivity.this, 5);
                            progressDialog.setTitle("");
                            progressDialog.setMessage(getString(R.string.removing));
                            progressDialog.setCancelable(false);
                            progressDialog.setIndeterminate(false);
                            progressDialog.show();
                            // 30 * 1000 = 30000 ms; if neither REMOVE_DEVICE nor ERROR arrives
                            // first, the timer closes the progress dialog and the screen.
                            startTimeout(30*1000);

                            // The timer is already running while the hint waits, so removeDevice
                            // is sent only if OK is pressed before those 30 seconds end; otherwise
                            // the screen closes without sending it.
                            if (hintDialog == null) {
                                hintDialog = DragonUiHelper.createAlertDialog(OGLockEditSensorActivity.this, R.string.notice,
                                        R.string.remove_zwave_sensor_simple_hint, R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                sendRemove();
                                                dialog.dismiss();
                                            }
                                        });
                            }
                            hintDialog.show();
                        } else {
                            sendRemove();
                        }
                    }

                });
        dialog.show();

    }

    private void sendRemove() {
        DeviceCommandSender.getInstance().removeDevice(deviceUid, typeId);
    }

    /**
     * Called from update off the UI thread, so the view changes are posted with runOnUiThread.
     */
    private void showOptionalLayouts() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int sCount = 0;
                try
                {
                    // A missing or non-numeric count throws and is swallowed, leaving 0. The guest
                    // row appears for any positive count or for exactly -1, so "3" and "-1" show
                    // it, while "0" or "" leave its visibility unchanged.
                    sCount = Integer.valueOf(scheduleCount);
                }
                catch(Exception e)
                {                    
                }
                if(sCount>0 || sCount==-1)
                {
                    ViewGroup itemLayout = (ViewGroup) findViewById(R.id.guest_code_layout);
                    itemLayout.setVisibility(View.VISIBLE);
                }
                // Only the exact string "1" shows the detail log row.
                if(supportLockLog.equals("1"))
                {
                    ViewGroup itemLayout = (ViewGroup) findViewById(R.id.detail_log_layout);
                    itemLayout.setVisibility(View.VISIBLE);                    
                }
                
            }
        });

    }

    /**
     * Stops and forgets any running timer; startTimeout calls this first, so at most one timer
     * runs at a time.
     */
    public void cancelTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        timeoutTimer = null;
    }

    /**
     * Wires each row's click to its opener and reads the identifiers from the intent once. The
     * guest-code and detail-log rows are wired here, while showOptionalLayouts decides whether
     * they appear.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mi_ls_edit_sensor);

        ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.setOnActionBarListener(new FinishActivityListener(this));
        actionBar.setTitle(getString(R.string.edit_sensor));

        sensorName = (TextView) findViewById(R.id.sensorName);
        ViewGroup itemLayout = (ViewGroup) findViewById(R.id.sensorNameLayout);
        itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OGLockEditSensorActivity.this.openDeviceSettings();
            }
        });

        itemLayout = (ViewGroup) findViewById(R.id.user_code_layout);
        itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OGLockEditSensorActivity.this.openUserCodes();
            }
        });

        itemLayout = (ViewGroup) findViewById(R.id.guest_code_layout);
        itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OGLockEditSensorActivity.this.openGuestCodes();
            }
        });

        itemLayout = (ViewGroup) findViewById(R.id.last_update_log_layout);
        itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OGLockEditSensorActivity.this.openLastUpdateLog();
            }
        });
        
        // Detail Log
        itemLayout = (ViewGroup) findViewById(R.id.detail_log_layout);
        itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OGLockEditSensorActivity.this.openDetailLog();
            }
        });

        Button removeBtn = (Button) findViewById(R.id.removeBtn);
        removeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OGLockEditSensorActivity.this.confirmRemove();
            }
        });

        Intent incomingIntent = getIntent();
        typeId = incomingIntent.getStringExtra("tid");
        deviceUid = incomingIntent.getStringExtra("duid");
        incomingIntent.getStringExtra("opuId");
        typeName = incomingIntent.getStringExtra("typeName");
    }

    /**
     * Rereads the display name each time the screen returns, so a rename made in device settings
     * shows up. The lock config is requested again only while a session is logged in.
     */
    @Override
    protected void onResume() {
        super.onResume();
        displayName = DeviceManager.getInstance().getDisplayValue(typeId, deviceUid);
        sensorName.setText(displayName);
        if(AppSession.isLoggedIn())
        {
            DeviceCommandSender.getInstance().getLockConfig(deviceUid);
             
        }
    }

    /**
     * The observer lives from onStart to onStop, so packets are still handled while the activity
     * is paused but visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        DeviceManager.getInstance().addObserver(this);

    }

    @Override
    public void onStop() {
        super.onStop();
        DeviceManager.getInstance().deleteObserver(this);
    }

    /**
     * DeviceManager calls this on its notifying thread. Packets naming another device's DUID are
     * skipped, and any exception, such as one from a missing value, is only logged.
     */
    @Override
    public void update(Observable observable, Object data) {
        try {
            Packet packet = (Packet) data;
            String groupName = packet.getGroupName();
            FileUtils.ignoreLog(packet);            
            switch (groupName) {

                case "RENAME_DEVICE": {
                    if (packet.lookupValue("DUID").equals(deviceUid)) {
                        displayName = packet.lookupValue("NAME");
                        runOnUiThread(new Runnable() {
                            public void run() {
                                sensorName.setText(displayName);
                            }
                        });
                    }
                    break;
                }
                case "REMOVE_DEVICE": {
                    if (packet.lookupValue("DUID").equals(deviceUid)) {
                        // Confirms that this sensor was removed: the timer and both dialogs are
                        // cleared before the screen closes.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                OGLockEditSensorActivity.this.cancelTimeout();
                                dismissProgressDialog();
                                dismissHintDialog();
                                finish();
                            }
                        });
                    }
                    break;
                }
                case "LOCK_CONFIG": {
                    handleLockConfig(packet);
                    break;
                }
                // An ERROR packet stops the removal wait whatever device it concerns, but leaves
                // the screen open.
                case "ERROR": {
                    cancelTimeout();
                    dismissProgressDialog();
                    dismissHintDialog();
                    break;
                }
            }
        } catch (Exception e) {
            Log.w("OGLock", e.getMessage());
        }
    }

   

    /**
     * Ticks every second, but only onFinish acts.
     */
    private void startTimeout(long totalTime) {
        cancelTimeout();
        timeoutTimer = new CountDownTimer(totalTime, 1000) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                OGLockEditSensorActivity.this.dismissProgressDialog();
                finish();
            }
        }.start();
    }

    /**
     * Stores the counts and the log flag, then refreshes the optional rows when SENSOR_UID matches
     * this device. A missing SENSOR_UID throws into update's catch.
     */
    private void handleLockConfig(Packet packet) {
        String sensorUid = packet.lookupValue("SENSOR_UID");
        lockCount = packet.lookupValue("LOCK_COUNT");
        scheduleCount = packet.lookupValue("SCHEDULE_COUNT");
        supportLockLog = packet.lookupValue("SUPPORT_LOCK_LOG");
        if(sensorUid.equals(deviceUid)){           
            showOptionalLayouts();
        }            
    }
}
