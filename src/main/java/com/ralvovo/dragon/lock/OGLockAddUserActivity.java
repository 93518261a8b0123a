/*
 * Edits or creates one lock user code: a name, an access code and a schedule picked from a
 * spinner. onResume reads the device, the code id, the name and the schedule lists from the
 * launching intent. When a code id is present it also asks the device for the stored code and
 * fills the fields, and the LOCK_CODE reply, observed between onResume and onPause, refills them
 * with the stored values. Saving and removing send commands through DeviceCommandSender and show a
 * wait dialog. The matching acknowledgement cancels that dialog and then either closes the screen
 * or reports the error.
 */
package com.ralvovo.dragon.lock;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionItem;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceCommandSender;
import app.control.DeviceManager;
import app.proto.packet.Packet;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class OGLockAddUserActivity extends BaseActivity implements Observer
{
    /**
     * Set only after a LOCK_CODE reply for this device arrives, and reset on every resume, so
     * onRemoveUser does nothing until the stored code has loaded.
     */
    private boolean hasLockCode;
    private String deviceUid; 
    private String userName;
    private String accessCode;
    /**
     * Schedule id from the LOCK_CODE reply; fillFields uses it to pick the spinner position, and
     * each resume clears it.
     */
    private String scheduleId;
    private String lockCodeId;
    
    private ActionBar actionBar;
    private TextView nameField;
    private TextView accessCodeField;
    private Button removeButton;
    private Spinner scheduleSpinner;
    private AlertDialog dialog;
    /**
     * Wait dialog shown after each save or delete command; update cancels it when the
     * acknowledgement arrives.
     */
    private LockWaitDialog helper;


    // cached Schedule list
    private ArrayList<String> scheduleIds = null;
    /**
     * The two lists run in parallel: the spinner shows scheduleNames, and validateAndSave sends
     * the scheduleIds entry at the same position, so both must keep the same length and order.
     */
    private ArrayList<String> scheduleNames = null;

    class ActionBarClickHandler implements ActionBar.OnActionBarListener
    {
        @Override
        public void onActionBarItemClick(int position)
        {
            // Position -1 is the leave path. With edits pending, the confirm dialog's positive
            // button runs validateAndSave rather than finishing; with no edits the screen just
            // closes. Any other position saves directly.
            if (position == -1)
            {
                if (hasUnsavedChanges())
                {
                    DragonUiHelper.showLeaveAppConfirm(OGLockAddUserActivity.this,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Handle Okay here
                                validateAndSave();
                            }
                        });
                }
                else
                {                
                    finish();
                }
            }
            else
            {
                validateAndSave();
            }
        }        
    }
    
    /**
     * Compares the untrimmed field text with the values last loaded. userName and accessCode stay
     * null until set, and no String equals null, so a new entry counts as changed even when its
     * fields are empty.
     */
    private boolean hasUnsavedChanges()
    {
       return !nameField.getText().toString().equals(userName) || !accessCodeField.getText().toString().equals(accessCode) ;                                    
    }
    
    /**
     * Trims both fields, stops at the first validation error and shows it. Only when both checks
     * pass does it send saveLockCode and show the wait dialog; update handles the outcome.
     */
    private void validateAndSave() {
        String name = nameField.getText().toString().trim();
        String code = accessCodeField.getText().toString().trim();
        String errorString = LockInputValidator.validateUserName(this, name, 0);
        if(errorString!=null)
        {
            showError(errorString);
            return;
        }    
        
        String accessCodeError = LockInputValidator.validateAccessCode(this, code);
        if(accessCodeError!=null)
        {
            showError(accessCodeError);
            return;
        }
               
        // The schedule id is looked up by the spinner's selected position in scheduleIds, which
        // fillFields keeps aligned with the names shown.
        DeviceCommandSender.getInstance().saveLockCode(deviceUid, lockCodeId, Integer.toString(0) , code, name, scheduleIds.get(scheduleSpinner.getSelectedItemPosition()), null, null,null, null);  
        helper.show();
    }
    
    /**
     * Copies any non-null loaded values into the text fields, then rebuilds the spinner adapter.
     * It runs on each resume and again on the UI thread after a LOCK_CODE reply.
     */
    private void fillFields() {
        if(userName!=null)
            nameField.setText(userName);
        if(accessCode!=null)
            accessCodeField.setText(accessCode);
        // The index defaults to 0. With ids ["0","7"] and scheduleId "7" the loop picks 1, while a
        // null or unmatched scheduleId leaves the first entry selected.
        int index = 0;
        if(scheduleNames!=null)
        {
            for(int i=0; i<scheduleIds.size(); i++)
            {
                if(scheduleIds.get(i).equals(scheduleId))
                {
                    index = i;
                    break;
                }
                    
            }            
        }
        else
        {
            // Without schedule lists from the intent, a single NONE entry with id "0" is created,
            // so the spinner has a row and validateAndSave's lookup at position 0 succeeds.
            scheduleNames = new ArrayList<String>();
            scheduleNames.add("NONE");
            scheduleIds = new ArrayList<String>();
            scheduleIds.add("0");
        }
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, scheduleNames);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        scheduleSpinner.setAdapter(adapter);
        scheduleSpinner.setSelection(index);
    }

    /**
     * Binds the views and the action bar once; data loading is left to onResume so it reruns
     * whenever the screen returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mi_ls_add_user);

        actionBar = (ActionBar)findViewById(R.id.action_bar);
        actionBar.setOnActionBarListener(new ActionBarClickHandler());
        actionBar.setTitle(getString(R.string.mng_intg_lc_user_code));

        actionBar.addItemOfType(ActionItem.ActionType.Check, R.id.action_bar_check);

        nameField = (TextView)findViewById(R.id.add_user_name);
        accessCodeField = (TextView)findViewById(R.id.add_user_accesscode);
        removeButton = (Button) findViewById(R.id.add_user_remove);
        scheduleSpinner = (Spinner)findViewById(R.id.add_user_schedule);
        helper = new LockWaitDialog(this);
    }
        
    /**
     * Stops receiving DeviceManager packets while the screen is not in the foreground; onResume
     * registers again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        DeviceManager.getInstance().deleteObserver(this);
    }
    /**
     * Click handler for the remove button. It acts only once the stored code has loaded and a code
     * id exists, replacing any dialog already showing with a confirmation whose positive button
     * sends deleteLockCode and shows the wait dialog.
     */
    public void onRemoveUser(View v) 
    {
        if(v.getId() == R.id.add_user_remove && hasLockCode)
        {
            if(lockCodeId!=null && !"".equals(lockCodeId))
            {
                if (dialog != null && dialog.isShowing()) 
                {
                    dialog.dismiss();
                }

                dialog = DragonUiHelper.createConfirmDialog(this, R.string.remove, String.format(getString(R.string.mng_intg_lc_remove_user_warning),
                        getString(R.string.mng_intg_lc_user_code)), R.string.remove, R.string.cancel, new DialogInterface.OnClickListener() {                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DeviceCommandSender.getInstance().deleteLockCode(deviceUid, Integer.toString(0), lockCodeId);                            
                        helper.show();
                    }
                });
                dialog.show();
            }
        }
    }
    
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Registered before getLockCode is sent below, so the asynchronous LOCK_CODE reply reaches
        // update.
        DeviceManager.getInstance().addObserver(this);
        
        Intent incomingIntent = getIntent();
        deviceUid = incomingIntent.getStringExtra("duid");                
        lockCodeId = incomingIntent.getStringExtra("lock_code_id");
        userName = incomingIntent.getStringExtra("name");
        // The lists are replaced only when the intent still carries them.
        if (incomingIntent.hasExtra("sched_id"))
        {
            scheduleIds = incomingIntent.getStringArrayListExtra("sched_id");
            scheduleNames = incomingIntent.getStringArrayListExtra("sched_name");
        }
        // The schedule extras are consumed here. On a later resume the cached lists are kept.
        incomingIntent.removeExtra("sched_id");
        incomingIntent.removeExtra("sched_name");
        // Cleared so that a previous schedule is not selected; for an existing code the LOCK_CODE
        // reply supplies it again.
        scheduleId = null;
        hasLockCode = false;        
       
        // A non-empty code id means editing, so the stored code is requested and its reply fills
        // the fields. Otherwise this is a new user and the remove button is hidden.
        if (lockCodeId != null && !"".equals(lockCodeId))
        {
            actionBar.setTitle(getString(R.string.mng_intg_lc_edit_user));            
            DeviceCommandSender.getInstance().getLockCode(deviceUid, Integer.toString(0), lockCodeId);
            actionBar.setOnActionBarListener(new ActionBarClickHandler());            
        }
        else
        {
            actionBar.setTitle(getString(R.string.mng_intg_lc_add_user));
            removeButton.setVisibility(View.GONE);
        }
        // Fills the fields with whatever is known now; when editing, the access code and schedule
        // arrive later through update.
        fillFields();
    }
        
    /**
     * Dismisses any dialog already held in the dialog field before showing the error alert, so
     * only one of them is on screen.
     */
    public void showError(final String msg)
    {
        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
        }
        dialog = DragonUiHelper.createAlertDialog(this, R.string.error, msg, R.string.ok, null);
        dialog.show();
    }
       
    /**
     * DeviceManager calls this on its notifying thread, so UI changes are posted with
     * runOnUiThread. Any exception, such as one from a missing value, is logged and the packet is
     * dropped.
     */
    @Override
    public void update(Observable observable, Object data)
    {
        try
        {
            final Packet packet = (Packet) data;
            String groupName = packet.getGroupName();    
            FileUtils.ignoreLog(packet);
        
            if (groupName.equals("LOCK_CODE"))
            {
                
                // Replies for other devices are skipped; a missing SENSOR_UID throws and lands in
                // the catch.
                if(packet.lookupValue("SENSOR_UID").equals(deviceUid))
                {
                    userName = packet.lookupValue("NAME");
                    accessCode = packet.lookupValue("CODE");
                    scheduleId = packet.lookupValue("SCHEDULE_ID");
                    hasLockCode = true;
                    runOnUiThread(new Runnable(){
                        public void run()
                        {
                            fillFields();
                        }                        
                    });   
                }                
            }
            else if (groupName.equals("SAVE_LOCK_CODE_ACK")
                    || groupName.equals("DEL_LOCK_CODES_ACK"))
            {
                // Both acknowledgements end the wait, whatever their status.
                helper.cancel();
                String status = packet.lookupValue("STATUS");
                String errorMessage;
        
                // Status 500 or 422 shows the packet's ERROR text, or a generic failure string
                // when that text is absent or empty. 402 shows the lock-not-responding message.
                // Any other status, including a missing STATUS, counts as success and closes the
                // screen: for example 200 finishes, while 422 with no ERROR shows the failure
                // warning.
                if ("500".equals(status) || "422".equals(status))
                {
                    errorMessage = packet.lookupValue("ERROR");
                    if (errorMessage == null || "".equals(errorMessage))
                    {
                        errorMessage = (String) getResources().getText(R.string.mng_intg_lc_update_fail_warning);
                    }                    
                }
                else if ("402".equals(status))
                {
                    errorMessage = getString(R.string.door_lock_is_not_responding_);
        
                }
                else
                {
                    finish();
                    return;   
                }
                
                final String errorString = errorMessage;
                runOnUiThread(new Runnable(){
                    public void run()
                    {
                        DragonUiHelper.createAlertDialog(OGLockAddUserActivity.this, R.string.error,
                                errorString, R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(
                                        DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();                                        
                                    }
                                }).show(); 
                    }                        
                });   
                
            } 
        }
        catch (Exception e)
        {
            Log.w("OGLock", e.getMessage());
        }        
    }
}
