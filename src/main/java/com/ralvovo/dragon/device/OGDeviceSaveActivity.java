/*
 * Lets the user rename a device. onCreate fills the edit box from the launching intent's "display"
 * extra and keeps its "tid" extra, and the check action in the action bar runs SaveActionListener.
 * On save, the trimmed name is checked for emptiness and then validated. When both "tid" and
 * "duid" extras are present, the rename is sent to the device and applied to the local device
 * model before the screen closes.
 */
package com.ralvovo.dragon.device;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.control.DeviceCommandSender;
import app.control.DeviceManager;
import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionItem;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.wwalarmdragon.R;

public class OGDeviceSaveActivity extends BaseActivity {
    private EditText deviceEdit;
    private String deviceType;


    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.save_device);

        View parentView = findViewById(R.id.save_device_parent_layout);
        // Tapping anywhere on the background layout dismisses the soft keyboard.
        parentView.setOnTouchListener((v, event) -> {
            hideKeyboard(v);
            return false; // return false so that the child view (e.g buttons) can still process event.
        });

        ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.addItemOfType(ActionItem.ActionType.Check, R.id.action_bar_check);
        actionBar.setTitle(getString(R.string.displayname));
        actionBar.setOnActionBarListener(new SaveActionListener());

        Intent intent = getIntent();
        String name = intent.getStringExtra("display");
        deviceType = intent.getStringExtra("tid");

        deviceEdit = (EditText) this.findViewById(R.id.deviceEdit);
        deviceEdit.setText(name);
    }


    class SaveActionListener implements ActionBar.OnActionBarListener {
        @Override
        public void onActionBarItemClick(int paramInt) {
            // An item id of -1 closes the screen without saving; every other id, the check item
            // included, runs the save path.
            if (paramInt == -1) {
                finish();
            } else {
                String displayname = deviceEdit.getText().toString().trim();
                String duid = getIntent().getStringExtra("duid");
                String deviceTypeName;

                // Picks the label used in the empty-name toast and in validation: "1" gives the
                // opu name, "2" the ipcam name, and anything else, null included, the sensor name.
                if (deviceType != null && deviceType.equals("1")) {
                    deviceTypeName = getString(R.string.opu_name);
                } else if (deviceType != null && deviceType.equals("2")) {
                    deviceTypeName = getString(R.string.ipcam_name);
                } else {
                    deviceTypeName = getString(R.string.sensor_name);
                }

                // The text was trimmed, so a name of only spaces counts as empty, shows the toast
                // and keeps the screen open.
                if (FileUtils.isNullOrEmpty(displayname)) {
                    String msg = String.format(getString(com.ralvovo.wwalarmdragon.R.string.please_enter_name), deviceTypeName);
                    DragonUiHelper.showShortToast(OGDeviceSaveActivity.this, msg, true);
                    return;
                } else if (!DragonUiHelper.validateDisplayName(OGDeviceSaveActivity.this, deviceTypeName, displayname)) {
                    return;
                }

                // Without a type or a device id nothing is sent, but the screen still finishes.
                // The command goes to the device before the local model is updated.
                if (deviceType != null) {
                    if (duid != null) {
                        DeviceCommandSender.getInstance().renameDevice(displayname, deviceType, duid);
                        DeviceManager.getInstance().applyDeviceUpdate(deviceType, duid, displayname);
                    }
                }

                finish();
            }
        }
    }

}
