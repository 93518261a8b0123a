/*
 * Edits the address (stored as the hub's comment) for the hub named by the OPU_UID extra. The hub
 * record is loaded in onStart when a session exists and reloaded when a SERVICE_POLICY packet for
 * this hub arrives. An OPU_SETTING packet rewrites the text field from the record. Saving filters
 * and length-checks the text, updates the record, sends the hub settings and closes. Leaving with
 * changes asks first, and the dialog's confirm button saves.
 */
package com.ralvovo.dragon.device;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionItem;
import com.ralvovo.model.Device;
import com.ralvovo.wwalarmdragon.R;

import app.control.AppSession;
import app.control.DeviceCommandSender;
import app.control.DeviceManager;
import app.proto.packet.Packet;
import com.ralvovo.utils.StringFilter;

import java.util.Observable;
import java.util.Observer;

public class OGOpuAddressActivity extends BaseActivity implements Observer {

    private static final String TAG = OGOpuAddressActivity.class.getSimpleName();
    /**
     * Text field holding the address being edited; saveAddress overwrites it with the filtered
     * text before checking the length.
     */
    private EditText addressEdit;
    /**
     * Cached hub record from DeviceManager. It is null when no session exists, and then saving
     * only closes the screen without sending anything.
     */
    private Device opuRecord;
    private String opuUid;

    /**
     * Compares the raw field text with the stored comment, so even a whitespace-only change counts
     * as an edit and brings up the dialog. Without a record the screen just closes.
     */
    private void confirmSaveOrFinish() {
        String addressString = addressEdit.getText().toString();
        if (opuRecord != null && !addressString.equals(opuRecord.getComment())) {
            DragonUiHelper.showLeaveAppConfirm(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface,
                        int i) {
                    saveAddress();
                    dialogInterface.dismiss();
                }
            });
        } else {
            finish();
        }
    }

    /**
     * Returns true only for a non-null, non-empty UID; onCreate closes the screen otherwise.
     */
    private boolean readOpuUid() {
        boolean opened = false;
        Intent intent = getIntent();
        opuUid = intent.getStringExtra("OPU_UID");
        if (opuUid != null && !opuUid.isEmpty()) {
            opened = true;
        }
        return opened;
    }

    /**
     * The text is trimmed and passed through StringFilter, then written back so the user sees what
     * will be saved. The 256-character limit applies to the filtered text: 300 characters after
     * filtering shows the error and keeps the screen open, while 256 or fewer are saved and the
     * screen closes.
     */
    private void saveAddress() {
        String address = addressEdit.getText().toString().trim();
        String str = StringFilter.filter(address);
        addressEdit.setText(str);
        int MAX_LENGTH = 256;
        if (str.length() > MAX_LENGTH) {
            DragonUiHelper.createDialogBuilder(this, R.string.error, R.string.address_exceeds_maximum_length_, R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        } else {
            if (opuRecord != null) {
                opuRecord.setComment(str);
                DeviceCommandSender.getInstance().setOpuSetting(opuRecord);

            }
            finish();
        }
    }

    /**
     * Posted to the UI thread because update can run on another thread. It overwrites whatever the
     * user has typed with the stored comment.
     */
    private void refreshAddressText() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (opuRecord != null) {
                    addressEdit.setText(opuRecord.getComment());
                }

            }
        });
    }

    @Override
    public void onBackPressed() {
        confirmSaveOrFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.opu_set_address_layout);

        if (!readOpuUid()) {
            Log.d(TAG, "No extra data, exited.");
            finish();
            return;
        }

        addressEdit = (EditText) findViewById(R.id.opu_address_edit);
        // Touching the background hides the keyboard; returning false lets the touch reach other
        // handlers.
        findViewById(R.id.opu_address_parent).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(v);
                return false;
            }
        });
        ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.setTitle(getResources().getString(R.string.address));
        actionBar.addItemOfType(ActionItem.ActionType.Check, R.id.action_bar_check);
        actionBar.setOnActionBarListener(new ActionBar.OnActionBarListener() {

            @Override
            public void onActionBarItemClick(int itemId) {
                // The back arrow (-1) goes through the confirm check; every other item id,
                // including the check action, saves at once.
                switch (itemId) {
                    case -1:
                        confirmSaveOrFinish();
                        break;
                    default:
                        saveAddress();
                        break;
                }
            }
        });
    }

    /**
     * The observer is added after the record is loaded, so a SERVICE_POLICY packet can fill in the
     * record later when it was missing here.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (AppSession.isLoggedIn()) {
            opuRecord = DeviceManager.getInstance().findOpuByUid(opuUid);
            refreshAddressText();
        } else {
            opuRecord = null;
        }
        DeviceManager.getInstance().addObserver(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        DeviceManager.getInstance().deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        Packet qat = (Packet) data;
        String groupName = qat.getGroupName();

        // Only SERVICE_POLICY packets whose AGENT_UID matches this hub reload the record. Every
        // OPU_SETTING packet refreshes the field, whichever hub it is about.
        if (groupName.equals("SERVICE_POLICY")) {

            final String agentUid = qat.lookupValue("AGENT_UID");
            if (opuUid.equals(agentUid)) {
                opuRecord = DeviceManager.getInstance().findOpuByUid(opuUid);
            }
        } else if (groupName.equals("OPU_SETTING")) {
            refreshAddressText();
        }
    }
}
