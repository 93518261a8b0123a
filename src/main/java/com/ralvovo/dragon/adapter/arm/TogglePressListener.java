/*
 * Sends a TOGGLE command with value 1 when the tapped toggle ends up checked, and starts a
 * 15-second timer that unchecks it, so the toggle behaves like a momentary press.
 */
package com.ralvovo.dragon.adapter.arm;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.ToggleButton;

import app.control.SensorDataManager;

public class TogglePressListener implements View.OnClickListener {

    private String deviceUid;
    private String opuUid;

    public TogglePressListener(String deviceUid, String opuUid) {
        this.deviceUid = deviceUid;
        this.opuUid = opuUid;
    }

    @Override
    public void onClick(View v) {
        final ToggleButton togBtn = (ToggleButton) v;
        if (togBtn.isChecked()) {
            SensorDataManager.getInstance().sendControl(deviceUid, opuUid, "TOGGLE", "1");
        }
        // Releases the toggle again after 15 seconds.
        CountDownTimer countDown = new CountDownTimer(15 * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                togBtn.setChecked(false);
            }
        };
        countDown.start();
    }
}
