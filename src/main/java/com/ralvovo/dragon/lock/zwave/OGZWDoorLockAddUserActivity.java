/*
 * Edits or adds one user code on a Z-Wave door lock, chosen by the duid, lock_code_id, name and
 * sched_id intent extras; with no lock_code_id it is an add screen without a remove button. In
 * edit mode it requests the stored code, and the LOCK_CODE reply, arriving through the
 * DeviceManager observer, fills in name, code and schedule and enables removal. Saving checks the
 * name, the code format (four digits for one lock type) and uniqueness against the lock's known
 * users. It then sends a save command and shows a wait dialog until a save or delete
 * acknowledgement closes the screen or reports an error.
 */
package com.ralvovo.dragon.lock.zwave;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionItem;
import com.ralvovo.dragon.lock.LockInputValidator;
import com.ralvovo.dragon.lock.LockWaitDialog;
import com.ralvovo.dragon.lock.UserCodeItem;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceCommandSender;
import app.control.DeviceManager;
import app.proto.packet.Packet;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class OGZWDoorLockAddUserActivity extends BaseActivity implements Observer {
    private EditText nameInput;
    private EditText codeInput;
    private String deviceUid;
    private String lockCodeId;
    private LockWaitDialog progressHelper;
    private String name;
    private String code;
    private String scheduleId;
    private AlertDialog dialog;
    /**
     * Schedule choices from the sched_id extra; fillFields makes sure there is at least one before
     * any save.
     */
    private ArrayList<String> scheduleIds = null;
    /**
     * Set only by a LOCK_CODE reply; removing is ignored until then.
     */
    private boolean hasLoadedCode;


    private ArrayList<UserCodeItem> userCodes;
    private boolean isSchlage = false;

    /**
     * Compares the raw inputs with the last loaded values. While name or code is still null, as on
     * the add screen, equals returns false, so any state counts as changed.
     */
    private boolean hasUnsavedChanges() {
        if (nameInput.getText().toString().equals(name) == false ||
                codeInput.getText().toString().equals(code) == false) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks run in the order name, code format, duplicate; the first failure shows its message
     * and stops. The schedule sent is the loaded scheduleId when it is one of scheduleIds,
     * otherwise the first choice, so with scheduleIds ["0"] and a loaded "3" it sends "0".
     */
    private void validateAndSave() {
        String name = nameInput.getText().toString().trim();
        String code = codeInput.getText().toString().trim();
        String messenge = LockInputValidator.validateUserName(this, name, 0);
        if (messenge != null) {
            showError(messenge);
            return;
        }

        if (isSchlage) {
            messenge = LockInputValidator.validatePattern(this, code, "\\d{4}"
                    , R.string.mng_intg_lc_access_code_warning_schlage);
        } else {
            messenge = LockInputValidator.validateAccessCode(this, code);
        }
        if (messenge != null) {
            showError(messenge);
            return;
        }

        messenge = getResources().getString(R.string.duplicate_code);
        if (isDuplicateCode(code, lockCodeId)) {
            showError(messenge);
            return;
        }
        // scheduleIds is never empty here because fillFields, run in onStart, adds
        // "0" when the list is null or empty.
        DeviceCommandSender.getInstance().saveLockCode(deviceUid, lockCodeId,
                Integer.toString(0), code, name,
                scheduleId != null && scheduleIds.contains(scheduleId) ? scheduleId : scheduleIds.get(0),
                null, null, null, null);
        // The wait dialog stays up until update receives the acknowledgement and cancels it.
        progressHelper.show();
    }

    /**
     * Runs at every onStart and again on the UI thread after each LOCK_CODE reply, so loaded
     * values overwrite whatever was typed.
     */
    private void fillFields() {
        if (name != null) {
            nameInput.setText(name);
        }
        if (code != null) {
            codeInput.setText(code);
        }
        // A missing or empty list gets the single choice "0", which validateAndSave falls back to.
        if (scheduleIds == null) {
            scheduleIds = new ArrayList<String>();
            scheduleIds.add("0");
        } else {
            if (scheduleIds.size() != 0) {

                for (int i = 0; i < scheduleIds.size(); i++) {
                    String schedule_id = scheduleIds.get(i);
                    if (schedule_id.equals(scheduleId)) {
                        break;
                    }
                }
            } else {
                scheduleIds.add("0");
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zw_door_lock_add_user);

        ActionBar actionBar = findViewById(R.id.action_bar);
        actionBar.setOnActionBarListener(new ActionBarListener());
        actionBar.setTitle(getString(R.string.mng_intg_lc_user_code));
        actionBar.addItemOfType(ActionItem.ActionType.Check, R.id.action_bar_check);

        nameInput = findViewById(R.id.add_user_name);
        codeInput = findViewById(R.id.add_user_accesscode);

        Button removeButton = findViewById(R.id.add_user_remove);
        progressHelper = new LockWaitDialog(this);
        Intent intent = getIntent();
        deviceUid = intent.getStringExtra("duid");
        lockCodeId = intent.getStringExtra("lock_code_id");
        name = intent.getStringExtra("name");
        scheduleIds = intent.getStringArrayListExtra("sched_id");
        intent.removeExtra("sched_id");
        intent.removeExtra("sched_name");

        scheduleId = null;
        hasLoadedCode = false;

        // Edit mode: the reply to this request arrives later in update as LOCK_CODE.
        if (TextUtils.isEmpty(lockCodeId) == false) {
            actionBar.setTitle(getString(R.string.mng_intg_lc_edit_user));
            DeviceCommandSender.getInstance().getLockCode(deviceUid, Integer.toString(0), lockCodeId);
            actionBar.setOnActionBarListener(new ActionBarListener());
        } else {
            actionBar.setTitle(getString(R.string.mng_intg_lc_add_user));
            removeButton.setVisibility(View.GONE);
        }

        // Known codes for this lock, used by isDuplicateCode; a null or empty list turns the check
        // off.
        userCodes = DeviceManager.getInstance().getLockUsers(deviceUid);
        try {
            // A sensor typeId of "5501" switches to the four-digit code rule and hint; any
            // exception while looking up the sensor leaves the default rules.
            if ("5501".equals(DeviceManager.getInstance().findSensor(deviceUid).getTypeId())) {
                isSchlage = true;
            }
        } catch (Exception e) {
        }

        if (isSchlage) {
            codeInput.setHint(R.string.mng_intg_lc_access_hint_schlage);
        }
    }

    public void onRemoveUser(View v) {
        if (v.getId() == R.id.add_user_remove) {
            // Together these guards mean removal only works in edit mode, once the stored code has
            // been loaded.
            if (hasLoadedCode == false) {
                return;
            }
            if (lockCodeId == null || "".equals(lockCodeId)) {
                return;
            }

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = DragonUiHelper.createConfirmDialog(this, R.string.remove,
                    String.format(getString(R.string.mng_intg_lc_remove_user_warning),
                            getString(R.string.mng_intg_lc_user_code)), R.string.remove, R.string.cancel,
                    (dialog, which) -> {
                        // Confirming sends the delete; its DEL_LOCK_CODES_ACK is handled in update
                        // the same way as a save acknowledgement.
                        DeviceCommandSender.getInstance().deleteLockCode(deviceUid,
                                Integer.toString(0),
                                lockCodeId);
                        progressHelper.show();
                    });
            dialog.show();

        }
    }

    /**
     * Item id -1 is treated as back; any other item, the check mark, as save.
     */
    class ActionBarListener implements ActionBar.OnActionBarListener {

        @Override
        public void onActionBarItemClick(int itemId) {
            if (itemId == -1) {
                if (hasUnsavedChanges()) {
                    // With unsaved edits, confirming this dialog saves instead of leaving; the
                    // screen closes only when an acknowledgement arrives.
                    DragonUiHelper.showLeaveAppConfirm(OGZWDoorLockAddUserActivity.this, (dialog, which) -> {
                            validateAndSave();
                    });
                } else {
                    finish();
                }
            } else {
                validateAndSave();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        DeviceManager.getInstance().addObserver(this);
        fillFields();
    }

    @Override
    protected void onStop() {
        super.onStop();
        DeviceManager.getInstance().deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        // A notification that is not a Packet fails the cast and is caught and printed here, so it
        // is ignored.
        try {
            Packet packet = (Packet) data;
            String gn = packet.getGroupName();
            FileUtils.ignoreLog(packet);
            if (gn.equals("LOCK_CODE")) {
                if (packet.lookupValue("SENSOR_UID").equals(deviceUid)) {
                    name = packet.lookupValue("NAME");
                    code = packet.lookupValue("CODE");
                    scheduleId = packet.lookupValue("SCHEDULE_ID");
                    hasLoadedCode = true;
                    runOnUiThread(() -> fillFields());
                }
            } else if (gn.equals("SAVE_LOCK_CODE_ACK") || gn.equals("DEL_LOCK_CODES_ACK")) {
                progressHelper.cancel();
                String status = packet.lookupValue("STATUS");
                // Only statuses 500 and 422 count as failure and show the ERROR text or a general
                // message; any other status, including none, closes the screen.
                if ("500".equals(status) || "422".equals(status)) {
                    String errorMsg = packet.lookupValue("ERROR");
                    if (errorMsg == null || "".equals(errorMsg)) {
                        errorMsg = (String) getResources().getText(R.string.mng_intg_lc_update_fail_warning);
                    }
                    // A final copy is needed because errorMsg is reassigned, and the lambda can
                    // only capture effectively final locals.
                    String finalErrorMsg = errorMsg;
                    runOnUiThread(() -> DragonUiHelper.createAlertDialog(OGZWDoorLockAddUserActivity.this, R.string.error, finalErrorMsg,
                            R.string.ok, (dialog, which) -> dialog.dismiss()).show());
                } else {
                    finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void showError(String message) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = DragonUiHelper.createAlertDialog(this, R.string.error, message, R.string.ok, null);
        dialog.show();
    }

    /**
     * A code is a duplicate only when a user with a different lock code id already has it. Editing
     * id "2" with "1234" passes if only id "2" holds "1234", but fails if id "5" does. With a null
     * id, as when adding, every match counts.
     */
    private boolean isDuplicateCode(String code, String lockCodeId) {
        if (userCodes == null || userCodes.isEmpty()) {
            return false;
        }
        for (UserCodeItem item : userCodes) {
            if (code.equals(item.getCode()) && !item.getLockCodeId().equals(lockCodeId)) {
                return true;
            }
        }
        return false;
    }


}
