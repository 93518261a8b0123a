/*
 * Asks the user to confirm before sending a TOGGLE command with value 1 to a garage door, then
 * holds the button for 15 seconds. Proceeding sets pending, disables the view, schedules
 * scheduleReset and sends the command; cancelling unchecks the toggle. The delayed reset clears
 * pending and restores the button, so isPending is true from a proceed until the next reset runs.
 */
package com.ralvovo.dragon.adapter.arm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.ToggleButton;

import app.control.SensorDataManager;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.model.ProductTourManager;
import com.ralvovo.wwalarmdragon.R;

public class GarageDoorClickListener implements View.OnClickListener {

    private boolean pending;
    private String deviceUid;
    private String opuUid;

    public GarageDoorClickListener(String deviceUid, String opuUid) {
        this.deviceUid = deviceUid;
        this.opuUid = opuUid;
    }

    @Override
    public void onClick(final View v) {
        AlertDialog dialog = DragonUiHelper.createTwoButtonDialog(v.getContext(), -1, R.string.confirm_open_garage, R.string.proceed, R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // While a product tour is active, updateToggleState may take the tap over; when it
                // returns true no command is sent and the button stays enabled.
                if (ProductTourManager.isTourActive() && ProductTourManager.updateToggleState(v.getContext(), opuUid, (ToggleButton) v)) {
                    return;
                }

                pending = true;
                v.setEnabled(false);
                scheduleReset((ToggleButton) v);
                SensorDataManager.getInstance().sendControl(deviceUid, opuUid, "TOGGLE", "1");
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((ToggleButton) v).setChecked(false);
                dialog.dismiss();
            }
        });
        // Not cancelable, so the dialog closes only through one of its two buttons and the toggle
        // ends either unchecked or pending.
        dialog.setCancelable(false);
        dialog.show();
    }

    public boolean isPending() {
        return pending;
    }

    // Re-enables and unchecks the button after 15 seconds.
    public void scheduleReset(final ToggleButton togBtn) {
        // The no-argument Handler posts to the calling thread's Looper, which here is the UI
        // thread of the dialog click, so the runnable may change the button.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                pending = false;
                togBtn.setEnabled(true);
                togBtn.setChecked(false);
            }
        }, 15000);
    }

}
