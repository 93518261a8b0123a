/*
 * Shows and edits the settings of one OPU device named by the intent extras tid, duid, opuId and
 * LINESTATE. onCreate wires every settings row and button to one OpuSettingsClickListener and
 * reads the device from DeviceManager. onStart registers as a DeviceManager observer and, once
 * logged in, refreshes the views and requests the device's settings and backup token. The answers
 * arrive as packets in update, which switches on the group name, updates fields and posts view
 * changes to the UI thread. Settings requests, the detailed views and toggle handling apply only
 * when tid is "1". The class also implements DeviceInfo so the click listener can read ids, name
 * and line state.
 */
package com.ralvovo.dragon.device;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.control.AppSession;
import app.control.DeviceCommandSender;
import app.control.DeviceManager;
import util.log.Logger;
import app.proto.packet.Packet;
import com.ralvovo.dragon.AppBuildType;
import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.ServiceItem;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.dragon.adapter.arm.OpuSettingsClickListener;
import com.ralvovo.dragon.arm.OGArmActivity;
import com.ralvovo.dragon.notification.OGEventAlertToneActivity;
import com.ralvovo.model.ArmConfigInfo;
import com.ralvovo.model.Device;
import com.ralvovo.model.IpcamInfo;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.utils.UrlUtils;
import com.ralvovo.wwalarmdragon.R;

import java.util.Observable;
import java.util.Observer;

public class OGDeviceModifyOpuActivity extends BaseActivity
    implements Observer, CompoundButton.OnCheckedChangeListener, DeviceInfo
{

    private String opuId;
    private String deviceName;
    /**
     * Connection status; null, empty or "0" keeps the hide-SSID toggle disabled.
     */
    private String lineState;
    private String tid;
    private String deviceUid;
    private TextView deviceNameText;
    private TextView timeZoneText;
    private TextView videoGramName;
    private TextView backupStatusText;
    private TextView armConfigText;
    private TextView eventAlertToneText;
    private android.app.AlertDialog alertDialog;
    private Button restartButton;
    private Button replaceOpuButton;
    private ToggleButton cellularModeToggle;
    private ToggleButton hideSsidToggle;
    private SharedPreferences preferences;
    private ProgressDialog progressDialog;
    private View primaryOpuText;
    private ViewGroup timeZoneLayout;
    private ViewGroup backupLayout;
    private ViewGroup sirenSettingsLayout;
    private ViewGroup armConfigLayout;
    private ViewGroup cellularLayout;
    private ViewGroup localStorageLayout;
    private ActionBar actionBar;
    private Device device;
    private String alertToneNames[];
    /**
     * Set by checkLocalRecording. When true, a confirmed removal shows a storage reminder before
     * finishing.
     */
    private boolean localRecording;
    /**
     * Set when onStart ran before login; the next SERVICE_POLICY packet for this OPU clears it and
     * requests the backup token.
     */
    private boolean pendingRefresh;

    public OGDeviceModifyOpuActivity()
    {
        localRecording = false;
    }

    /**
     * Only sends requests; the answers come back later as packets handled in update.
     */
    private void requestOpuSettings()
    {
        if(tid.equals("1"))
        {
            DeviceCommandSender.getInstance().getDeviceConfig(deviceUid);
            DeviceCommandSender.getInstance().getSirenDelay(deviceUid);
            DeviceCommandSender.getInstance().getCtrlLinkage(deviceUid);
            DeviceCommandSender.getInstance().getOpuSsidSetting(deviceUid);
        }
    }

    /**
     * Touches views, so it must run on the UI thread: onStart calls it directly and observer
     * callbacks go through updateUiOnMainThread. Backup is hidden first, and updateDeviceViews may
     * show it again.
     */
    private void updateUi()
    {
        deviceNameText.setText(deviceName);
        backupLayout.setVisibility(8);
        if(tid.equals("1"))
        {
            updateDeviceViews();
            checkLocalRecording(DeviceManager.getInstance().findOpuByUid(deviceUid));
        }
        // Value is the time an SSID change was sent, stored per opuId, with 0 meaning none. Sent
        // at t: at t+30000 the toggle is disabled and the method returns; after t+60000 the key is
        // removed and lineState decides.
        long l = preferences.getLong((new StringBuilder()).append("OPU_SSID_SETTING").append(opuId).toString(), 0L);
        // The SSID toggle stays disabled for one minute after a change was sent
        if(l > 0L)
            if(System.currentTimeMillis() > l + 60000L)
                preferences.edit().remove((new StringBuilder()).append("OPU_SSID_SETTING").append(opuId).toString()).apply();
            else
            {
                hideSsidToggle.setEnabled(false);
                return;
            }
        // Reached only when no recent SSID change is pending.
        if(FileUtils.isNullOrEmpty(lineState) || "0".equals(lineState))
            hideSsidToggle.setEnabled(false);
        else
            hideSsidToggle.setEnabled(true);
    }

    private void updateUiOnMainThread()
    {
        runOnUiThread(new Runnable() {

            public void run()
            {
                updateUi();
            }

        });
    }

    /**
     * Visibility 0 is View.VISIBLE and 8 is View.GONE. Nothing below the action bar title and time
     * zone row changes when device is null.
     */
    private void updateDeviceViews()
    {
        actionBar.setTitle(deviceName);
        timeZoneLayout.setVisibility(0);
        if(AppBuildType.ColorResolver.isEnabled(ServiceItem.DROPBOX))
        {
            backupLayout.setVisibility(0);
        } else
        {
            backupLayout.setVisibility(8);
        }
        Device device1 = device;
        if(device1 != null)
        {
            // The returned index is used directly as a position in alertToneNames.
            int j = UrlUtils.findAlertToneIndex(this, device1.getSerial());
            eventAlertToneText.setText(alertToneNames[j]);
            String s = device1.getNote();
            timeZoneText.setText(device1.getName());
            videoGramName.setText(formatDays(s));
            // Set silently so a refresh does not fire onCheckedChanged and resend the 3G mode.
            setToggleSilently(cellularModeToggle, "1".equals(device1.getDayCode()));
            // Enabled state changes only when pending is "1"; otherwise the toggle keeps its
            // previous enabled state.
            if(device1.getPending().equals("1"))
                if(device1.isModeDisabled())
                    cellularModeToggle.setEnabled(true);
                else
                    cellularModeToggle.setEnabled(false);
            // VIRTUAL hides every hardware row and button. IOTLINK hides only cellular,
            // primary-OPU text and local storage, leaving the siren, arm-config, restart and
            // replace views as they were. Other categories show them all.
            if(Device.Category.VIRTUAL == device1.getCategory())
            {
                sirenSettingsLayout.setVisibility(8);
                armConfigLayout.setVisibility(8);
                cellularLayout.setVisibility(8);
                primaryOpuText.setVisibility(8);
                restartButton.setVisibility(8);
                replaceOpuButton.setVisibility(8);
                localStorageLayout.setVisibility(8);
            } else
            if(Device.Category.IOTLINK == device1.getCategory())
            {
                cellularLayout.setVisibility(8);
                primaryOpuText.setVisibility(8);
                localStorageLayout.setVisibility(8);
            } else
            {
                sirenSettingsLayout.setVisibility(0);
                armConfigLayout.setVisibility(0);
                cellularLayout.setVisibility(0);
                primaryOpuText.setVisibility(0);
                restartButton.setVisibility(0);
                replaceOpuButton.setVisibility(0);
                localStorageLayout.setVisibility(0);
            }
        }
    }

    /**
     * Does nothing if the status view is missing. Otherwise it posts to the UI thread because
     * update calls it from the observer.
     */
    private void setBackupStatus(final boolean linked)
    {
        if(backupStatusText == null)
        {
            return;
        } else
        {
            runOnUiThread(new Runnable() {

                public void run()
                {
                    backupStatusText.setVisibility(0);
                    if(linked)
                        backupStatusText.setText(R.string.linked);
                    else
                        backupStatusText.setText(R.string.unlinked);
                }

            });
            return;
        }
    }

    @Override
    public String getOpuId()
    {
        return opuId;
    }

    @Override
    public String getDeviceTypeId()
    {
        return tid;
    }

    @Override
    public void setLineState(String s)
    {
        lineState = s;
    }

    public void eventAlertToneClicked(View view)
    {
        Intent intent = new Intent(this, OGEventAlertToneActivity.class);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 1 with RESULT_OK shows a dialog only for CDAResult 4, so the default 3 shows
        // nothing. Request 2 with RESULT_OK opens the arm screen with the CDASuccess flag, and
        // request 2 with RESULT_CANCELED (0) closes this screen.
        if(requestCode == 1)
        {
            if(resultCode == -1)
            {
                int cdaResult = data.getIntExtra("CDAResult", 3);
                String message = null;
                if(cdaResult == 4)
                    message = getString(R.string.s3g_dongle_enabled_successful);
                if(message != null)
                {
                    AlertDialog alertdialog = DragonUiHelper.createAlertDialog(this, -1, message, R.string.ok, new android.content.DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialoginterface, int l)
                        {
                            dialoginterface.dismiss();
                        }

                    });
                    alertdialog.setCancelable(false);
                    alertdialog.show();
                }
            }
        } else
        if(requestCode == 2 && resultCode == -1)
        {
            Intent intent = new Intent(this, OGArmActivity.class);
            intent.putExtra("com.ralvovo.dragon.arm.OGArmActivity.CDASuccess", true);
            startActivity(intent);
        } else
        if(requestCode == 2 && resultCode == 0)
        {
            finish();
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
    {
        // For other tid values the toggle still flips visually, but no command is sent.
        if(tid.equals("1"))
        {
            int i = buttonView.getId();
            if(i != R.id.cellularModeBtn)
            {
                if(i == R.id.hide_ssid_button)
                {
                    // Continue disables the toggle, saves the timestamp that updateUi checks,
                    // shows a lock dialog and sends the new state. Cancel reverts the toggle
                    // silently, so the revert does not reopen this dialog. Not cancelable, so one
                    // of the two buttons must be pressed.
                    AlertDialog alertdialog = DragonUiHelper.createTwoButtonDialog(this, R.string.notice, R.string.your_opu_will_be_offline, R.string.continue_str, android.R.string.cancel, new android.content.DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialoginterface, int j)
                        {
                            hideSsidToggle.setEnabled(false);
                            preferences.edit().putLong((new StringBuilder()).append("OPU_SSID_SETTING").append(opuId).toString(), System.currentTimeMillis()).apply();
                            DragonUiHelper.showLockDialog(5000);
                            DeviceCommandSender.getInstance().setOpuSsidSetting(deviceUid, isChecked);
                        }

                    }, new android.content.DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialoginterface, int j)
                        {
                            setToggleSilently(buttonView, !buttonView.isChecked());
                            dialoginterface.dismiss();
                        }

                    });
                    alertdialog.setCancelable(false);
                    alertdialog.show();
                }
            } else
            {
                // The cellular toggle sends "1" or "0" at once, with no confirmation.
                DeviceCommandSender.getInstance().set3gModeSetting(deviceUid, isChecked ? "1" : "0");
            }
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.change_device_opu);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        actionBar = (ActionBar)findViewById(R.id.action_bar);
        actionBar.setOnActionBarListener(new FinishActivityListener(this));
        // One listener serves every row and button below; passing this as DeviceInfo lets it read
        // the ids, name and line state.
        OpuSettingsClickListener clickListener = new OpuSettingsClickListener(this, this);
        deviceNameText = (TextView)findViewById(R.id.deviceName);
        ((ViewGroup)findViewById(R.id.deviceNameLayout)).setOnClickListener(clickListener);
        timeZoneLayout = (ViewGroup)findViewById(R.id.timeZoneLayout);
        timeZoneLayout.setOnClickListener(clickListener);
        timeZoneText = (TextView)findViewById(R.id.timeZoneText);
        ((ViewGroup)findViewById(R.id.addressLayout)).setOnClickListener(clickListener);
        timeZoneText = (TextView)findViewById(R.id.timeZoneText);
        armConfigLayout = (ViewGroup)findViewById(R.id.armConfigLayout);
        armConfigLayout.setOnClickListener(clickListener);
        armConfigText = (TextView)findViewById(R.id.armConfigText);
        sirenSettingsLayout = (ViewGroup)findViewById(R.id.sirenSettingsLayout);
        sirenSettingsLayout.setOnClickListener(clickListener);
        videoGramName = (TextView)findViewById(R.id.videoGramName);
        ((ViewGroup)findViewById(R.id.videoGramLayout)).setOnClickListener(clickListener);
        backupLayout = (ViewGroup)findViewById(R.id.mngBackupLayout);
        backupLayout.setOnClickListener(clickListener);
        backupStatusText = (TextView)findViewById(R.id.mngBackupView_status);
        ViewGroup viewgroup = (ViewGroup)findViewById(R.id.mng_intg_hw_layout);
        viewgroup.setOnClickListener(clickListener);
        localStorageLayout = (ViewGroup)findViewById(R.id.local_storage_layout);
        localStorageLayout.setOnClickListener(clickListener);
        Button button = (Button)findViewById(R.id.servicePlanDetail);
        if(AppBuildType.ColorResolver.isEnabled(ServiceItem.OPU_DETAIL_PAGE_SERVICE_PLAN_DETAIL))
        {
            button.setOnClickListener(clickListener);
            button.setVisibility(0);
        } else
        {
            button.setVisibility(8);
        }
        restartButton = (Button)findViewById(R.id.restartBtn);
        restartButton.setOnClickListener(clickListener);
        replaceOpuButton = (Button)findViewById(R.id.replaceNewOpuBtn);
        replaceOpuButton.setOnClickListener(clickListener);
        ((Button)findViewById(R.id.removeBtn)).setOnClickListener(clickListener);
        cellularLayout = (ViewGroup)findViewById(R.id.cellularLayout);
        cellularModeToggle = (ToggleButton)findViewById(R.id.cellularModeBtn);
        primaryOpuText = findViewById(R.id.primary_opu_text);
        cellularModeToggle.setOnCheckedChangeListener(this);
        hideSsidToggle = (ToggleButton)findViewById(R.id.hide_ssid_button);
        hideSsidToggle.setOnCheckedChangeListener(this);
        eventAlertToneText = (TextView)findViewById(R.id.event_alert_tone_text);
        alertToneNames = getResources().getStringArray(R.array.alert_tone_display_list);
        // Hides the keyboard on any touch of the background. Returning false lets the touch
        // continue to other handlers.
        findViewById(R.id.change_device_parent_layout).setOnTouchListener(new android.view.View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent motionevent)
            {
                hideKeyboard(view);
                return false;
            }

        });
        Intent intent = getIntent();
        tid = intent.getStringExtra("tid");
        deviceUid = intent.getStringExtra("duid");
        opuId = intent.getStringExtra("opuId");
        // The display name is resolved from tid and deviceUid, not taken from the intent.
        deviceName = DeviceManager.getInstance().getDisplayValue(tid, deviceUid);
        deviceNameText.setText(deviceName);
        lineState = intent.getStringExtra("LINESTATE");
        // Looked up by opuId. A null device or one with alarm off removes the SSID row entirely.
        device = DeviceManager.getInstance().findOpuByUid(opuId);
        if(device == null || !device.isAlarmOn())
            findViewById(R.id.hide_ssid_layout).setVisibility(8);
        // device may still be null here; the third-party integration row is hidden unless the
        // build enables it for this device.
        if(!AppBuildType.ColorResolver.isEnabled(ServiceItem.INTEGRATION_3RD_PARTY_DEVICE, device))
            viewgroup.setVisibility(8);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        DeviceManager.getInstance().addObserver(this);
        // Without login, nothing is requested yet. The matching SERVICE_POLICY packet later
        // reloads the device, refreshes the UI and sends the requests.
        if(AppSession.isLoggedIn())
        {
            updateUi();
            requestOpuSettings();
            DeviceCommandSender.getInstance().getBackupToken("0", "0");
        } else
        {
            Logger.log("onResume() not connected yet, update list and ui later.");
            pendingRefresh = true;
            return;
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Stops packet updates while hidden. Backup status turns INVISIBLE (4), keeping its space
        // until the next BACKUP_TOKEN reply.
        DeviceManager.getInstance().deleteObserver(this);
        backupStatusText.setVisibility(4);
    }

    @Override
    public String getDeviceName()
    {
        return deviceName;
    }

    @Override
    public String getDeviceUid()
    {
        return deviceUid;
    }

    @Override
    public void update(Observable observable, Object obj)
    {
        try
        {
            Packet packet = (Packet)obj;
            // SERVICE_POLICY, RENAME_DEVICE, REMOVE_DEVICE, 3G_STATUS, CONNECT_STATUS and
            // SAVE_DAYS act only when an id in the packet matches this screen. BACKUP_TOKEN,
            // ARM_CONFIG, OPU_SSID_SETTING and the SSID ack apply without an id check. Any
            // exception ends handling of that packet and is printed.
            switch(packet.getGroupName())
            {
            case "SERVICE_POLICY":
            {
                String agentUid = packet.lookupValue("AGENT_UID");
                // Matched against opuId rather than deviceUid. The device and name are reloaded
                // before the UI refresh so it shows current data.
                if(!TextUtils.isEmpty(opuId) && opuId.equals(agentUid))
                {
                    if(pendingRefresh)
                    {
                        pendingRefresh = false;
                        DeviceCommandSender.getInstance().getBackupToken("0", "0");
                    }
                    device = DeviceManager.getInstance().findOpuByUid(opuId);
                    deviceName = DeviceManager.getInstance().getDisplayValue(tid, deviceUid);
                    updateUiOnMainThread();
                    requestOpuSettings();
                }
                break;
            }

            case "RENAME_DEVICE":
                // Stored in the field before posting, so getDeviceName returns the new name right
                // away.
                if(packet.lookupValue("DUID").equals(deviceUid))
                {
                    deviceName = packet.lookupValue("NAME");
                    runOnUiThread(new Runnable() {

                        public void run()
                        {
                            deviceNameText.setText(deviceName);
                            actionBar.setTitle(deviceName);
                        }

                    });
                }
                break;

            case "REMOVE_DEVICE":
                if(packet.lookupValue("DUID").equals(deviceUid))
                    runOnUiThread(new Runnable() {

                        public void run()
                        {
                            if(progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                            // Closes the progress dialog opened by onRemoveDevice. With local
                            // recording, the screen finishes only after the reminder's OK;
                            // otherwise it finishes at once.
                            if(localRecording)
                                showDialog(R.string.remove_device_remind_sd_message, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int i)
                                    {
                                        dialog.dismiss();
                                        finish();
                                    }

                                });
                            else
                                finish();
                        }

                    });
                break;

            case "3G_STATUS":
                if(packet.lookupValue("AGENT_UID").equals(deviceUid))
                    updateUiOnMainThread();
                break;

            case "CONNECT_STATUS":
                if(packet.lookupValue("DUID").equals(deviceUid))
                {
                    lineState = packet.lookupValue("STATUS");
                    // Also written back to the intent, so later reads of LINESTATE see the current
                    // status.
                    getIntent().putExtra("LINESTATE", lineState);
                    updateUiOnMainThread();
                }
                break;

            case "SAVE_DAYS":
            {
                String opuUid = packet.lookupValue("OPU_UID");
                final String days = packet.lookupValue("DAYS");
                // Returning here has the same effect as a break: packets for other OPUs are
                // skipped.
                if(!opuUid.equals(deviceUid))
                    return;
                runOnUiThread(new Runnable() {

                    public void run()
                    {
                        videoGramName.setText(formatDays(days));
                    }

                });
                break;
            }

            case "BACKUP_TOKEN":
            {
                String tokenType = packet.lookupValue("TYPE");
                String token = packet.lookupValue("TOKEN");
                String account = packet.lookupValue("ACCOUNT");
                // The token is logged only as "***" when present.
                Logger.log((new StringBuilder()).append("BACKUP_TOKEN: type=").append(tokenType).append(", token=").append(TextUtils.isEmpty(token) ? "" : "***").append(", account=").append(account).toString());
                // Only type "0", the type onStart and SERVICE_POLICY request, updates the status.
                // Linked requires both a non-empty token and a non-empty account.
                if(tokenType.equals("0"))
                {
                    if(!TextUtils.isEmpty(token) && !TextUtils.isEmpty(account))
                        setBackupStatus(true);
                    else
                        setBackupStatus(false);
                }
                break;
            }

            case "ARM_CONFIG":
            {
                final ArmConfigInfo armConfigInfo = ArmConfigInfo.fromConfig(packet);
                runOnUiThread(new Runnable() {

                    public void run()
                    {
                        armConfigText.setText(armConfigInfo.getDelayLabel(OGDeviceModifyOpuActivity.this));
                    }

                });
                break;
            }

            case "OPU_SSID_SETTING":
            {
                final String hide = packet.lookupValue("HIDE");
                runOnUiThread(new Runnable() {

                    public void run()
                    {
                        setToggleSilently(hideSsidToggle, "1".equals(hide));
                    }

                });
                break;
            }

            case "SET_OPU_SSID_SETTING_ACK":
            {
                final String status = packet.lookupValue("STATUS");
                runOnUiThread(new Runnable() {

                    public void run()
                    {
                        DragonUiHelper.releaseLockDialog();
                        // Null, empty or "500" counts as failure: the toggle is silently flipped
                        // back and a short toast (0) shown. On success it stays as set and
                        // disabled until updateUi sees that the one-minute window has passed.
                        if(FileUtils.isNullOrEmpty(status) || "500".equals(status))
                        {
                            setToggleSilently(hideSsidToggle, !hideSsidToggle.isChecked());
                            Toast.makeText(OGDeviceModifyOpuActivity.this, R.string.update_failed, 0).show();
                        }
                    }

                });
                break;
            }

            default:
                break;
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Replaces any showing progress dialog. The matching REMOVE_DEVICE packet dismisses it, and it
     * can also be cancelled by the user.
     */
    @Override
    public void onRemoveDevice()
    {
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog = new ProgressDialog(this, 5);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setMessage(getString(R.string.removing));
        progressDialog.show();
    }

    private String formatDays(String s)
    {
        return formatWithUnit(s, R.string.days, R.string.days_7);
    }

    /**
     * Detaching the listener makes programmatic changes skip onCheckedChanged, so no command is
     * sent and no dialog opens.
     */
    private void setToggleSilently(CompoundButton button, boolean checked)
    {
        button.setOnCheckedChangeListener(null);
        button.setChecked(checked);
        button.setOnCheckedChangeListener(this);
    }

    /**
     * A positive integer gets the unit appended, so "3" becomes "3 " plus the R.string.days text.
     * Empty, zero, negative or non-numeric input, including " 3", gives the fallbackRes string.
     */
    private String formatWithUnit(String value, int unitRes, int fallbackRes)
    {
        String label;
        if(FileUtils.hasText(value))
            try
            {
                if(Integer.valueOf(value).intValue() > 0)
                    label = (new StringBuilder()).append(value).append(" ").append(getString(unitRes)).toString();
                else
                    label = getString(fallbackRes);
            }
            catch(NumberFormatException numberformatexception)
            {
                numberformatexception.printStackTrace();
                label = getString(fallbackRes);
            }
        else
            label = getString(fallbackRes);
        return label;
    }

    @Override
    public String getLineState()
    {
        return lineState;
    }

    /**
     * DeviceInfo values this OPU screen has no data for are returned as 0.
     */
    @Override
    public int getSoundSensitivity()
    {
        return 0;
    }

    @Override
    public int getMotionSensitivity()
    {
        return 0;
    }

    @Override
    public int getPosition()
    {
        return 0;
    }

    @Override
    public int getRecordingMode()
    {
        return 0;
    }

    /**
     * Dismisses any dialog still showing so only one is on screen, and keeps the new one for the
     * next call.
     */
    private void showDialog(int messageRes, android.content.DialogInterface.OnClickListener listener)
    {
        if(alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
        alertDialog = DragonUiHelper.createAlertDialog(this, -1, messageRes, R.string.ok, listener);
        alertDialog.show();
    }

    private void checkLocalRecording(Device opu)
    {
        // A null opu leaves localRecording unchanged.
        if(opu != null)
        {
            localRecording = false;
            Device.Category category = opu.getCategory();
            // Non-virtual categories ordered before OPU3 always count as local recording. For
            // VIRTUAL and OPU3 or later, any entry whose function contains "local-recording" sets
            // it.
            if(Device.Category.VIRTUAL != category && Device.Category.OPU3.ordinal() > category.ordinal())
            {
                localRecording = true;
            } else
            {
                for(IpcamInfo ipcaminfo : opu.getEntries())
                {
                    if(ipcaminfo.getFunction() != null && ipcaminfo.getFunction().contains("local-recording"))
                        localRecording = true;
                }
            }
        }
    }

}
