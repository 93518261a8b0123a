/*
 * Shows and manages backup of a hub's recordings to a linked Dropbox account, using two channels:
 * commands sent to the device server and packets that come back through the observer callback. On
 * start the screen asks for the stored backup token and the backup status, shows a progress
 * dialog, and fills the account row and per-device backup list as the reply packets arrive.
 * Linking an account stops backups, clears the list, signs out the old integration and starts
 * Dropbox OAuth. When a SERVICE_POLICY packet arrives with the pending flag set, a background
 * thread looks up the account and hands the token to the server. The flags linked, pendingLink and
 * the inherited isResumed carry state between these callbacks.
 */
package com.ralvovo.dragon.device;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.core.android.Auth;
import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.dragon.adapter.TwoRowAdapter;
import com.ralvovo.model.BackupItem;
import com.ralvovo.model.Device;
import com.ralvovo.model.IpcamInfo;
import com.ralvovo.utils.DateUtils;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.wwalarmdragon.R;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;
import app.control.AppSession;
import app.control.DeviceCommandSender;
import app.control.DeviceManager;
import app.control.UserManager;
import app.proto.packet.Packet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

/**
 * Registers as an Observer of DeviceManager and UserManager between onStart and onStop, so update
 * may run on a non-UI thread; every view change is therefore posted with runOnUiThread.
 */
public class OGManageBackupActivity extends BaseActivity implements Observer {

    private static final String TAG = OGManageBackupActivity.class.getSimpleName();

    private TextView dropboxValueView;
    private ListView backupListView;
    private TwoRowAdapter backupAdapter;
    private TextView backupTextView;
    private View backupBtnLayout;
    private ProgressDialog progressDialog;
    /**
     * Latest backup row per agent UID, so a later status packet for the same device replaces its
     * row instead of adding a second one.
     */
    private HashMap<String, BackupItem> backupItems = new HashMap<>();
    /**
     * Per agent UID, whether the last status was the in-progress code "2"; it is cleared on every
     * onStart.
     */
    private HashMap<String, Boolean> backupEnabled = new HashMap<>();
    private String opuUid;
    /**
     * Token taken from a BACKUP_TOKEN packet of type "0" and passed to startBackup; it stays null
     * until such a packet with a non-empty token and account arrives.
     */
    private String backupToken;
    /**
     * Set only by setDropboxAccount: true after a non-empty account name is shown, false after the
     * row is reset to unlinked.
     */
    private boolean linked;
    /**
     * Set just before the OAuth screen opens and consumed by the next SERVICE_POLICY packet
     * handled while isResumed is set; it decides whether that packet finishes the link or only
     * refreshes state.
     */
    private boolean pendingLink;
    /**
     * Backup mode from BACKUP_ENABLE_STATUS: "0" shows as disabled, "1" as all recordings, "2" as
     * event recordings; other values also show as disabled. It is forwarded to the options screen
     * and hides the backup list when "0".
     */
    private String backupRecordings; // type

    /**
     * When an account is already linked, the user must confirm before the current one is replaced;
     * otherwise linking starts at once. Exceptions from building the dialog are printed and the
     * tap does nothing.
     */
    private void confirmAndLinkAccount() {
        try {
            if (linked) {
                DragonUiHelper.createConfirmDialog(this, R.string.app_name, R.string.link_different_storage_account, R.string.signin, R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startDropboxLink();
                    }
                }
                ).show();
            } else {
                startDropboxLink();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Type "0" in the token request matches the only token type the BACKUP_TOKEN branch handles.
     * The replies arrive later as BACKUP_TOKEN and BACKUP_STATUS packets.
     */
    private void requestBackupState() {
        DeviceCommandSender.getInstance().getBackupToken("0", "0");
        DeviceCommandSender.getInstance().getBackupStatus(opuUid, true);
    }

    /**
     * Signs the hub out of the cloud integration on the server side, so the old token is not
     * reused after a new account is linked.
     */
    private void clearDropboxToken() {
        DeviceCommandSender.getInstance().integrationSignout("0", opuUid);
    }


    /**
     * Stops any running backup for this hub and replaces the adapter with an empty one. Clearing
     * the map as well stops old rows from coming back with the next status packet.
     */
    private void resetBackupList() {
        DeviceCommandSender.getInstance().stopBackup(opuUid);
        backupItems.clear();
        backupAdapter = new TwoRowAdapter(this, new ArrayList<BackupItem>());
        backupListView.setAdapter(backupAdapter);

    }


    /**
     * The order matters: pendingLink must be set before OAuth starts so the next SERVICE_POLICY
     * packet finishes the link. The UI is reset to unlinked and the old backups and token are
     * dropped first, so nothing from the old account remains if the user abandons sign-in.
     */
    private void startDropboxLink() {
        try {
            pendingLink = true;
            setDropboxAccount("");
            resetBackupList();
            clearDropboxToken();
            DropboxHost.startOAuth2Authentication(this, "YOUR_DROPBOX_APP_KEY");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the mode the user picked ("1" or "2") together with the token from the last
     * BACKUP_TOKEN packet.
     */
    private void startBackup(String type) {
        DeviceCommandSender.getInstance().startBackup(opuUid, backupToken, null, true, type);
    }

    /**
     * Only "0" hides the list; null or any other value shows it.
     */
    private void setBackupListVisible(String type) {
        if ("0".equals(type))
            backupListView.setVisibility(View.GONE);
        else
            backupListView.setVisibility(View.VISIBLE);
    }

    /**
     * Posts to the UI thread so it can be called from the observer or a worker thread. An empty or
     * null name switches the screen to unlinked and hides both the backup button and the list. A
     * real name shows the button and lets backupRecordings decide whether the list is visible.
     */
    private void setDropboxAccount(final String account) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (account != null && !account.isEmpty()) {
                    linked = true;
                    dropboxValueView.setText(account);
                    backupBtnLayout.setVisibility(View.VISIBLE);
                    setBackupListVisible(backupRecordings);
                } else {
                    linked = false;
                    dropboxValueView.setText(R.string.unlinked);
                    backupBtnLayout.setVisibility(View.GONE);
                    backupListView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Maps a mode to its label: "1" gives all recordings and "2" event recordings; "0", null or
     * anything else gives disabled.
     */
    private void setBackupStatusText(final String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String text = getString(R.string.disabled);
                if ("1".equals(status)) {
                    text = getString(R.string.all_recordings);
                } else if ("2".equals(status)) {
                    text = getString(R.string.event_recordings);
                }
                backupTextView.setText(text);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result or any other request code is ignored, so the backup mode stays as it
        // was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1001:
                    try {
                        String type = data.getStringExtra("BACKUP_RECORDINGS");
                        data.removeExtra("BACKUP_RECORDINGS");
                        // Mode "0" stops the backup and empties the list. Any other mode starts a
                        // backup with that mode. In both cases the label is updated at once,
                        // without waiting for a BACKUP_ENABLE_STATUS packet.
                        if ("0".equals(type)) {
                            resetBackupList();
                        } else {
                            startBackup(type);
                        }
                        setBackupStatusText(type);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_backup);


        dropboxValueView = (TextView) findViewById(R.id.dropboxValue);
        backupListView = (ListView) findViewById(R.id.backupResultListView);
        opuUid = getIntent().getStringExtra("OPU_UID");

        findViewById(R.id.dropboxLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmAndLinkAccount();
            }
        });

        backupTextView = (TextView) findViewById(R.id.backupText);
        backupBtnLayout = findViewById(R.id.backup_btn_layout);

        // Opens the mode picker with the current mode; its result comes back to onActivityResult
        // under request code 1001.
        backupBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OGManageBackupActivity.this, OGBackUpActivity.class);
                intent.putExtra("BACKUP_RECORDINGS", backupRecordings);
                startActivityForResult(intent, 1001);
            }
        });

        progressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(true);
        progressDialog.setIndeterminate(true);
        // Cancelling the wait dialog closes the whole screen, because there is nothing to show
        // until the token reply arrives.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.setOnActionBarListener(new FinishActivityListener(this));
        actionBar.setTitle(getString(R.string.manage_backup));
    }

    /**
     * Observers are added before any request is sent, so no reply packet is missed. The maps are
     * cleared so the list is rebuilt from fresh status packets each time the screen returns, for
     * example after the OAuth screen.
     */
    @Override
    public void onStart() {
        super.onStart();
        DeviceManager.getInstance().addObserver(this);
        UserManager.getInstance().addObserver(this);

        backupItems.clear();
        backupEnabled.clear();
        showProgress(true);
        // Without a session no request can be sent yet, so isResumed is set and the request is
        // deferred to the next SERVICE_POLICY packet.
        if (AppSession.isLoggedIn()) {
            requestBackupState();
        } else {
            isResumed = true;
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        DeviceManager.getInstance().deleteObserver(this);
        UserManager.getInstance().deleteObserver(this);
    }


    /**
     * Dispatches on the packet group name. Any exception, including a cast failure or a missing
     * field, is printed and the packet is dropped.
     */
    @Override
    public void update(Observable observable, Object data) {
        try {
            Packet packet = (Packet) data;
            String group = packet.getGroupName();
            switch (group) {
                case "SERVICE_POLICY":
                    // isResumed is cleared right away, so only the first SERVICE_POLICY packet
                    // after it was set does this work.
                    if (isResumed) {
                        isResumed = false;
                        if (pendingLink) {
                            pendingLink = false;
                            // do dropbox link
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The link runs on a worker thread because getCurrentAccount
                                    // makes a network call, which Android does not allow on the
                                    // main thread. A null or empty token means the user did not
                                    // finish sign-in, and in that case nothing is sent.
                                    String accessToken = Auth.getOAuth2Token();
                                    if (accessToken != null && !accessToken.isEmpty()) {
                                        FullAccount dropboxFileMeta = null;
                                        DbxRequestConfig dropboxClientConfig = DbxRequestConfig
                                                // identify the name of your application for Dropbox's tracking purposes.
                                                .newBuilder("Home8")
                                                .build();
                                        try {
                                            DbxClientV2 client = DropboxHost.client(OGManageBackupActivity.this, dropboxClientConfig, accessToken);
                                            dropboxFileMeta = client.users().getCurrentAccount();
                                        } catch (DbxException e) {
                                            e.printStackTrace();
                                        }
                                        // A found account sends the token and email to the server.
                                        // Its BACKUP_TOKEN_ACK then triggers requestBackupState,
                                        // and the BACKUP_TOKEN reply fills in the account row.
                                        if (dropboxFileMeta != null) {
                                            DeviceCommandSender.getInstance().updateDropboxBackupToken(accessToken, dropboxFileMeta.getEmail());
                                        } else {
                                            // The account lookup failed, so the current token and
                                            // status are queried again to refresh the screen.
                                            requestBackupState();
                                        }
                                    }
                                }
                            }).start();

                        } else {
                            requestBackupState();
                        }
                    }
                    break;

                // The server has stored a new token, so the state is read back to show the account
                // that is now linked.
                case "BACKUP_TOKEN_ACK":
                    requestBackupState();
                    break;
                // This reply ends the wait dialog started in onStart. Only type "0" is handled; if
                // the token or the account is empty, the screen shows unlinked and backupToken
                // keeps its earlier value.
                case "BACKUP_TOKEN": {
                    showProgress(false);
                    final String type = packet.lookupValue("TYPE");
                    final String token = packet.lookupValue("TOKEN");
                    final String account = packet.lookupValue("ACCOUNT");
                    Log.d(TAG, "BACKUP_TOKEN: type=" + type + ", account=" + account);

                    if (type.equals("0")) {
                        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(account)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setDropboxAccount("");
                                }
                            });
                        } else {
                            this.backupToken = token;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setDropboxAccount(account);
                                }
                            });
                        }
                    }
                    break;

                }
                // Packets for other hubs are ignored. The stored mode later drives list visibility
                // and the value handed to the mode picker.
                case "BACKUP_ENABLE_STATUS": {
                    String opuUid = packet.lookupValue("OPU_UID");
                    String type = packet.lookupValue("STATUS");
                    if (opuUid.equals(this.opuUid)) {
                        backupRecordings = type;
                        setBackupStatusText(backupRecordings);
                    }
                }
                break;
                // Both groups carry the same fields. STANDARD_TIME is preferred and formatted with
                // DateUtils; when it is empty, the raw TIME value is shown as it is.
                case "START_BACKUP_ACK":
                case "BACKUP_STATUS": {
                    String status = packet.lookupValue("STATUS");
                    String time = packet.lookupValue("STANDARD_TIME");

                    if (FileUtils.hasText(time)) {
                        time = DateUtils.formatMillisDateTime(time);
                    } else {
                        time = packet.lookupValue("TIME");
                    }

                    String agentUid = packet.lookupValue("AGENT_UID");
                    Log.e(TAG, "-- gn:" + group + " agentUid:" + agentUid + " status:" + status + " time:" + time);

                    updateBackupItem(status, time, agentUid);
                }
                break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Safe to call before onCreate has built the dialog. The dialog is not shown twice, and it is
     * not shown while the activity is finishing, because showing a dialog on a finishing window
     * can fail.
     */
    private void showProgress(boolean show) {
        if (progressDialog == null)
            return;

        if (show) {
            if (!progressDialog.isShowing() && !isFinishing()) {
                progressDialog.show();
            }
        } else {
            progressDialog.dismiss();
        }
    }

    /**
     * Builds one row per device from a status packet and redraws the whole list. A packet without
     * a status or agent UID, or for a UID that matches neither a hub nor a camera, is ignored.
     */
    private void updateBackupItem(final String status, String time, String agentUid) {
        String name;
        String text = "";
        boolean progress = false;

        if (FileUtils.isNullOrEmpty(status) || FileUtils.isNullOrEmpty(agentUid)) {
            return;
        }

        Device device = DeviceManager.getInstance().findOpuByUid(agentUid);
        IpcamInfo ipcam = null;
        if (device == null) {
            ipcam = DeviceManager.getInstance().findIpcamByUid(agentUid);
        }
        if (device == null && ipcam == null)
            return;

        // A hub row is labelled with getFirmware() and a camera row with its display name; a hub
        // match wins, and cameras are looked up only when no hub matches.
        name = device != null ? device.getFirmware() : ipcam.getDisplayName();

        // "0" gives the last-backup time and "2" the in-progress text with that time; the 832x
        // codes map to fixed messages. Any other code leaves the text empty, but the row is still
        // stored. For example, status "2" with time "10:00" stores the in-progress text and marks
        // progress true.
        switch (status) {
            case "0":
                text = String.format(getString(R.string.last_backup_time), time);
                break;
            case "2":
                text = String.format(getString(R.string.last_backup_time_inprogress), time);
                progress = true;
                break;
            case "8322":
                text = getString(R.string.backup_need_sdcard);
                break;
            case "8321":
                text = getString(R.string.backup_not_support);
                break;

            case "8324":
                text = getString(R.string.sign_in_again);
                break;

            case "8325": //no video
                text = getString(R.string.backup_no_video);
                break;

            case "8326":
                text = getString(R.string.backup_is_incomplete);
                break;

            case "8323":
                text = getString(R.string.backup_incomplete);
                break;

        }

        backupItems.put(agentUid, new BackupItem(name, text));
        backupEnabled.put(agentUid, progress);
        // Rows come from HashMap values, so their order on screen follows hashing, not arrival
        // order.
        Collection<BackupItem> values = backupItems.values();
        ArrayList<BackupItem> list = new ArrayList<>();
        for (Iterator<BackupItem> iter = values.iterator(); iter.hasNext(); ) {
            list.add(iter.next());
        }

        ArrayList<BackupItem> items = new ArrayList<>(list);

        // The list is forced visible even when the mode is "0" or the account is unlinked, because
        // a status packet means there is something to show. A new adapter is set each time instead
        // of updating the old one.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (backupListView.getVisibility() != View.VISIBLE) {
                    backupListView.setVisibility(View.VISIBLE);
                }
                backupAdapter = new TwoRowAdapter(OGManageBackupActivity.this, items);
                backupListView.setAdapter(backupAdapter);

            }
        });
    }
}
