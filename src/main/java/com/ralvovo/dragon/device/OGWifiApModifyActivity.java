/*
 * Edit screen for one Wi-Fi configuration of an agent, opened through the static helpers with
 * SSID, AGENT_UID, CONFIG_ID and TYPE extras. TYPE_CURRENT views the connected network: it has no
 * check action and no password field. Other types can add the network. The check action validates
 * the SSID against the saved list read in onResume, confirms through one or two dialogs, sends
 * addWifiConfig and finishes with RESULT_OK. The remove button confirms, sends removeWifiConfig
 * with the config id and finishes without setting a result.
 */
package com.ralvovo.dragon.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionItem;
import com.ralvovo.model.Item;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.wwalarmdragon.R;

import app.control.WifiApCommands;
import app.control.WifiApManager;

import java.util.ArrayList;

public class OGWifiApModifyActivity extends BaseActivity implements View.OnClickListener{

    static final String TYPE_CURRENT = "CURRENT";
    static final String TYPE_LIST = "LIST";

    private ActionBar actionBar;
    private TextView ssidText;
    private EditText ssidEdit;
    private EditText passwordEdit;
    private Button removeButton;
    private View dividerLine;

    /**
     * When non-null, the SSID is fixed and shown read-only; when null, the user types it into
     * ssidEdit.
     */
    private String ssid;
    private String agentUid;
    private String configId;
    private String type;
    /**
     * Reloaded in every onResume from WifiApManager, so isSavedNetwork checks against the
     * manager's latest config list.
     */
    private ArrayList<Item> savedNetworks;
    private AlertDialog dialog;


    private String getSsid()
    {
        // A fixed SSID from the intent wins over whatever is in the edit field.
        return ssid == null ? ssidEdit.getText().toString() : ssid;
    }

    private boolean isSavedNetwork()
    {
        // Builds a probe Item holding only the SSID as its id; the match relies on Item's equals,
        // since contains uses it.
        Item wifiInfo=new Item(false);
        wifiInfo.setId(getSsid());
        return savedNetworks.contains(wifiInfo);
    }

    private void confirmAdd()
    {
        DragonUiHelper.createConfirmDialog(this, R.string.wifi, R.string.add_network_confirm, R.string.continue_str,
                R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                       String password =passwordEdit.getText().toString();
                       // Sends the SSID, the password and the config id taken from the intent;
                       // setting RESULT_OK lets the list screen scroll back to its top.
                       WifiApCommands.getInstance().addWifiConfig(agentUid, getSsid(), password, configId);
                       setResult(Activity.RESULT_OK);
                       finish();
                    }
                }).show();
    }

    private void confirmAddExisting()
    {
        // When the network is already saved, the user confirms twice: this dialog leads to the
        // regular add confirmation in confirmAdd.
        DragonUiHelper.createConfirmDialog(this, R.string.wifi, R.string.added_network_confirm, R.string.add,
                R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        confirmAdd();
                    }
                }).show();
    }

    private void showEmptySsidError()
    {
        showConfirmDialog(R.string.error, R.string.please_enter_ssid, null);
    }

    private void showTooManyNetworksError()
    {
        showConfirmDialog(R.string.error, R.string.add_network_code_3403, null);
    }

    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.removeBtn:
                showRemoveConfirm(new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Finishes without setting a result, so the list screen's onActivityResult
                        // does nothing after a removal.
                        WifiApCommands.getInstance().removeWifiConfig(configId);
                        finish();
                    }
                });
                break;
        }
    }

    class ActionBarCheckListener implements ActionBar.OnActionBarListener {

        @Override
        public void onActionBarItemClick(int position) {

            // Position -1 closes the screen; other positions act only when the tapped item is the
            // check action added in onCreate.
            if (position == -1) {
                finish();
            } else {
                if (actionBar.getItem(position).getPosition() == R.id.action_bar_check) {

                    // Checks run in order: empty SSID, the "PELLENOR_C4MI" id, already saved, and
                    // otherwise add.
                    if (FileUtils.isNullOrEmpty(getSsid()))
                    {
                        showEmptySsidError();
                    }
                    else if (getSsid() != null && getSsid().equals("PELLENOR_C4MI"))
                    {
                        showTooManyNetworksError();
                    }
                    else if (isSavedNetwork())
                    {
                        confirmAddExisting();
                    }
                    else
                    {
                        confirmAdd();
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_ap_modify);

        Intent intent = getIntent();
        if( intent != null) {
            ssid = intent.getStringExtra("SSID");
            agentUid = intent.getStringExtra("AGENT_UID");
            configId = intent.getStringExtra("CONFIG_ID");
            type = intent.getStringExtra("TYPE");
        }

        actionBar = (ActionBar) findViewById(R.id.action_bar);
        // The check action exists only for types other than TYPE_CURRENT, so the current network
        // can be viewed or removed but never re-added here.
        if(!TYPE_CURRENT.equals(type))
        {
            actionBar.addItemOfType(ActionItem.ActionType.Check, R.id.action_bar_check);
        }
        actionBar.setOnActionBarListener(new ActionBarCheckListener());
        ssidText = (TextView)findViewById(R.id.ssid);
        ssidEdit = (EditText) findViewById(R.id.ssid_edit);
        passwordEdit = (EditText) findViewById(R.id.password);
        dividerLine = findViewById(R.id.gray_line);
        removeButton = (Button) findViewById(R.id.removeBtn);
        removeButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        savedNetworks = WifiApManager.getInstance().getConfigList();

        // The title reads "edit" when a config id is present or the type is TYPE_CURRENT, and
        // "add" otherwise.
        int titleResId = configId != null || TYPE_CURRENT.equals(type) ?
                R.string.edit_network : R.string.add_network;
        actionBar.setTitle(getString(titleResId));
        ssidText.setText(ssid);
        ssidText.setVisibility(ssid != null ? View.VISIBLE : View.GONE);
        ssidEdit.setVisibility(ssid == null ? View.VISIBLE : View.GONE);
        passwordEdit.setVisibility(TYPE_CURRENT.equals(type)? View.GONE : View.VISIBLE);
        dividerLine.setVisibility(TYPE_CURRENT.endsWith(type)? View.GONE : View.VISIBLE);
        // The remove button is hidden only for TYPE_CURRENT with no config id; every other
        // combination shows it.
        removeButton.setVisibility(configId != null || !TYPE_CURRENT.equals(type) ? View.VISIBLE : View.GONE);
    }

    public static Intent createIntent(Context context, String ssid, String indexCode, String configId, String type)
    {
        Intent i=new Intent();
        i.setClass(context, OGWifiApModifyActivity.class);
        i.putExtra("SSID", ssid);
        i.putExtra("AGENT_UID", indexCode);
        i.putExtra("CONFIG_ID", configId);
        i.putExtra("TYPE", type);
        return i;
    }

    /**
     * Fire-and-forget launch; the caller gets no result back.
     */
    public static void startModifyActivity(Context context, String ssid, String indexCode, String configId, String type)
    {
        context.startActivity(createIntent(context, ssid, indexCode, configId, type));
    }

    public static void startModifyActivityForResult(Context context, String ssid, String indexCode, String configId, String type, int reqCode)
    {
        Intent i = createIntent(context, ssid, indexCode, configId, type);
        ((Activity)context).startActivityForResult(i, reqCode);
    }

    private void showRemoveConfirm(DialogInterface.OnClickListener listener)
    {
        showConfirmDialog(R.string.wifi, R.string.remove_network_message, listener);
    }

    private void showConfirmDialog(int titleResId, int messageResId, DialogInterface.OnClickListener listener)
    {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // A null listener gives a single-button OK alert; a listener gives a yes/no dialog that
        // runs it on confirm.
        dialog = listener == null ?
                DragonUiHelper.createAlertDialog(this, titleResId, messageResId, R.string.ok, null) :
                DragonUiHelper.createConfirmDialog(this, titleResId, messageResId, R.string.yes, R.string.no, listener);

        // Skips showing while the activity is finishing, which avoids attaching a dialog to a
        // closing window.
        if (dialog != null && !this.isFinishing()) {
            dialog.show();
        }
    }
}
