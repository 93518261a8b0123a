/*
 * Lets the user edit the heart rate upper and lower bounds shown in a RangeControl and decides
 * whether leaving needs a save prompt. startObserving stores the control's current values as the
 * saved baseline and, when logged in, calls deviceManager.removeSensor for this sensor; SETTING
 * messages then replace the baseline and the control's values. confirmExit compares the control
 * with the baseline and either offers to save or finishes the activity.
 */
package com.ralvovo.dragon.sensor2;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Message;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.sensor.SensorDataObserver;
import com.ralvovo.dragon.chart.RangeControl;
import com.ralvovo.wwalarmdragon.R;

import app.control.AppSession;

import java.util.Observable;

/**
 * Presenter for the interface to edit heart rate range settings
 */
public class HeartRateSettingsPresenter extends SensorScreen {

    /**
     * Baseline for detecting unsaved edits; set at start and overwritten by each SETTING message.
     */
    private int savedLower;
    private int savedUpper;

    private RangeControl view;

    public HeartRateSettingsPresenter(Activity activity, RangeControl view) {
        super(activity);
        this.view = view;
    }

    /** Request access to the current settings */
    private void refreshBounds() {
        if (AppSession.isLoggedIn())
            deviceManager.removeSensor(sensorUid);
    }

    @Override
    public void startObserving() {
        super.startObserving();

        // Read before the request, so a baseline exists even if no SETTING reply arrives.
        savedLower = view.getMinValue();
        savedUpper = view.getMaxValue();

        refreshBounds();
    }

    @Override
    void onServicePolicyChanged() {
        refreshBounds();
    }

    /** Exit the screen and prompt the user about saving changes */
    public void confirmExit() {
        final int newLower = view.getMinValue();
        final int newUpper = view.getMaxValue();

        // Unchanged values exit at once; otherwise the dialog's listener saves the values captured
        // here, converted to strings.
        if (savedLower != newLower || savedUpper != newUpper)
            DragonUiHelper.showSaveChangesDialog(activity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    saveBounds(String.valueOf(newLower), String.valueOf(newUpper));
                }
            });
        else
            activity.finish();
    }

    @Override
    public void update(Observable observable, Object o) {
        // Expects only Message notifications; any other object makes this cast throw.
        Message message = (Message) o;
        if (message.what == SensorDataObserver.SETTING) {
            savedLower = message.arg2;
            savedUpper = message.arg1;

            // Control changes are posted to the UI thread because update runs on whichever thread
            // sent the notification.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.setMaxValue(savedLower);
                    view.setMinValue(savedUpper);
                }
            });
        }
    }

    /** Save new limits for the range parameters */
    public void saveBounds(String lower, String upper) {
        // Bounds equal as strings are rejected with an error dialog and nothing is sent.
        if (upper.equals(lower)) {
            DragonUiHelper.createAlertDialog(activity, R.string.error,
                    R.string.heart_rate_settings_cannot_be_the_same, android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).show();
        } else {
            deviceManager.submitSettings(sensorUid, lower, upper);
        }
    }
}
