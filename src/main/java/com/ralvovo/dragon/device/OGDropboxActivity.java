/*
 * Shows whether a Dropbox account is linked for backups on an OPU and lets the user link one.
 * onStart registers with DeviceManager and UserManager, shows a progress dialog and requests the
 * backup token and status. update() then handles the replies: BACKUP_TOKEN fills the account label
 * and hides the progress, and BACKUP_TOKEN_ACK asks again. SERVICE_POLICY, handled only while
 * isResumed is set, either re-requests state or, after a link was started, sends the newly
 * obtained OAuth token to the device. The linked and linkPending flags are shared between UI
 * callbacks, the observer and a worker thread.
 */
package com.ralvovo.dragon.device;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import app.control.AppSession;
import app.control.DeviceCommandSender;
import app.control.DeviceManager;
import app.control.UserManager;
import app.proto.packet.Packet;
import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.wwalarmdragon.R;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.users.FullAccount;

import java.util.Observable;
import java.util.Observer;

/**
 * Activity that displays if dropbox is linked to account and lets the user
 * link a dropbox account.
 */
public class OGDropboxActivity extends BaseActivity implements Observer {

    private ProgressDialog progressDialog;
    private TextView accountText;
    private TextView explanationText;
    private String opuUid;
    /**
     * linked mirrors what the account label shows and decides whether a confirm dialog comes
     * before relinking. linkPending is set when a sign-in starts and is cleared by the next
     * handled SERVICE_POLICY packet.
     */
    private boolean linked, linkPending;

    private void initViews() {
        ActionBar control = (ActionBar) findViewById(R.id.action_bar);
        control.setOnActionBarListener(new FinishActivityListener(this));
        control.setTitle(getString(R.string.dropbox));

        progressDialog = new ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(true);
        progressDialog.setIndeterminate(true);
        // Cancelling the wait dialog finishes the activity, so backing out while the state loads
        // leaves the screen.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        findViewById(R.id.dropboxLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmAndLinkAccount();
            }
        });

        accountText = (TextView) findViewById(R.id.dropboxValue);
        explanationText = (TextView) findViewById(R.id.explanation_text);

        DragonUiHelper.setupTabBar(this, R.drawable.tab_dropbox);
    }

    private void confirmAndLinkAccount() {
        try {
            // Relinking over an existing account needs confirmation; with no account linked the
            // sign-in starts at once.
            if (linked) {
                DragonUiHelper.createConfirmDialog(this, R.string.app_name, R.string.link_different_storage_account, R.string.signin, R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                linkDropboxAccount();
                            }
                        }).show();
            } else {
                linkDropboxAccount();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requests the backup token and the backup status of the OPU.
     */
    private void requestBackupState() {
        DeviceCommandSender.getInstance().getBackupToken("0", "0");
        DeviceCommandSender.getInstance().getBackupStatus(opuUid, true);
    }

    private void clearDropboxToken() {
        DeviceCommandSender.getInstance().integrationSignout("0", opuUid);
    }

    // stop backup
    private void disableBackup() {
        DeviceCommandSender.getInstance().stopBackup(opuUid);
    }

    private void linkDropboxAccount() {
        try {
            // Order matters here. The pending flag is set first so the later SERVICE_POLICY pass
            // sends the new token. The label is then reset to unlinked, backup is stopped and the
            // stored integration is signed out before the OAuth sign-in screen opens.
            linkPending = true;
            updateAccountLabel("");
            disableBackup();
            clearDropboxToken();
            DropboxHost.startOAuth2Authentication(this, "YOUR_DROPBOX_APP_KEY");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void updateAccountLabel(final String account) {
        // The label is updated through runOnUiThread because this is called from observer
        // callbacks. Null and empty both mean unlinked and clear the linked flag.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (account == null || account.isEmpty()) {
                    linked = false;
                    accountText.setText(R.string.unlinked);
                    explanationText.setText(getString(R.string.dropbox_sign_in));
                } else {
                    linked = true;
                    accountText.setText(account);
                    explanationText.setText(getString(R.string.dropbox_user_guide));
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dropbox);
        Intent intent = getIntent();
        // Without an intent the first online OPU is used; that call expects at least one OPU to be
        // online.
        if (intent != null) {
            opuUid = intent.getStringExtra("OPU_UID");
        } else {
            opuUid = DeviceManager.getInstance().getOnlineOpus().get(0).getAddress();
        }

        initViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        DeviceManager.getInstance().addObserver(this);
        UserManager.getInstance().addObserver(this);

        // The dialog stays up until a BACKUP_TOKEN packet arrives.
        setProgressVisible(true);

        // When logged in, the state is requested directly. Otherwise isResumed marks that the
        // request waits for the next SERVICE_POLICY packet, and that branch clears the flag so it
        // runs once per setting.
        if (AppSession.isLoggedIn()) {
            requestBackupState();
        } else {
            isResumed = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing the observers here matches their registration in onStart, so packets are
        // handled only while the screen is visible.
        DeviceManager.getInstance().deleteObserver(this);
        UserManager.getInstance().deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        try {
            // A non-Packet argument or a missing value throws and is caught below, so a bad
            // notification is only logged.
            Packet pk = (Packet) data;
            switch (pk.getGroupName()) {
                case "SERVICE_POLICY":
                    if (isResumed) {
                        isResumed = false;

                        if (linkPending) {
                            linkPending = false;
                            // Runs off the UI thread. The token is sent to the device only when it
                            // is non-empty and the client lookup returned a result. On DbxException the
                            // trace is logged and the token and status are queried again instead.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // token obtained by the dropbox sign in
                                    String accessToken = com.dropbox.core.android.Auth.getOAuth2Token();
                                    if (accessToken != null && accessToken.isEmpty() == false) {
                                        DbxRequestConfig config = DbxRequestConfig.newBuilder("Dragon").build();
                                        FullAccount currentUser = null;
                                        try {
                                            com.dropbox.core.v2.DbxClientV2 client = DropboxHost.client(OGDropboxActivity.this, config, accessToken);
                                            currentUser = client.users().getCurrentAccount();
                                        } catch (DbxException e) {
                                            e.printStackTrace();
                                        }

                                        if (currentUser != null) {
                                            DeviceCommandSender.getInstance().updateDropboxBackupToken(accessToken, currentUser.getEmail());
                                        } else {
                                            requestBackupState();
                                        }
                                    }
                                }
                            }).start();
                        }
                        else {
                            // With no link pending, the SERVICE_POLICY pass simply asks for the
                            // current token and status.
                            requestBackupState();
                        }
                    }
                    break;
                case "BACKUP_TOKEN":
                    setProgressVisible(false);
                    String type = pk.lookupValue("TYPE");
                    String token = pk.lookupValue("TOKEN");
                    String account = pk.lookupValue("ACCOUNT");

                    Log.d(tag, "BACKUP_TOKEN: type=" + type + ", account=" + account);
                    // Only TYPE "0" entries, marked here as the Dropbox account, change the label;
                    // a missing token or account shows the screen as unlinked.
                    if (type.equals("0")) {
                        // dropbox account.
                        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(account)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateAccountLabel("");
                                }
                            });
                        } else {
                            // dropbox is already linked, display account name.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateAccountLabel(account);
                                }
                            });
                        }
                    }
                    break;
                case "BACKUP_TOKEN_ACK":
                    // Once the device acknowledges the stored token, the state is fetched again so
                    // the label shows the newly linked account.
                    requestBackupState();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setProgressVisible(boolean show) {
        if (progressDialog == null) {
            return;
        }
        if (show) {
            // isShowing avoids showing the dialog twice, and isFinishing keeps it from opening on
            // a screen that is closing.
            if (!progressDialog.isShowing() && !isFinishing()) {
                progressDialog.show();
            }
        } else {
            progressDialog.dismiss();
        }
    }
}
