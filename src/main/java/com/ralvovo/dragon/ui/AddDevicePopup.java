/*
 * Shows a bottom-anchored popup with a device-type button, an optional addition button and a
 * cancel button, then routes a tap to the matching setup screen or to a chain of dialogs. show
 * inflates the layout, stores the type and fills the buttons through updateButtons before wiring
 * one shared listener, so the buttons and deviceType are set before any handler reads them. Type
 * taps compare the button text with localized strings to pick an activity, and the category of the
 * device given at construction decides between a direct add screen and the guide screen. The
 * addition path closes the popup first, then leads through one or two dialogs to a command sent
 * for the device's address.
 */
package com.ralvovo.dragon.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import app.control.ActivationManager;
import app.control.DeviceCommandSender;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.cda.AddIpcamActivity;
import com.ralvovo.dragon.cda.AddWifiSensorActivity;
import com.ralvovo.dragon.cda.OGGuideActivity;
import com.ralvovo.model.Device;
import com.ralvovo.wwalarmdragon.R;

public class AddDevicePopup {
    private Activity activity;
    /**
     * Replaced on every show call and null before the first one, which is why dismiss checks it.
     */
    private PopupWindow popupWindow;
    /**
     * Supplies the category that picks each launch path and the address sent as OPU_ID and with
     * commands; it is used without a null check.
     */
    private Device device;
    /**
     * Set in show; updateButtons compares it with the localized sensor string to decide the
     * addition button.
     */
    private String deviceType;
    private Button typeButton;
    private Button additionButton;
    private Button cancelButton;

    public AddDevicePopup(Activity activity, Device device) {
        this.activity = activity;
        this.device = device;
    }

    /**
     * The fragment must already be attached, since its activity is read once here and kept for
     * inflation, string lookups and launches.
     */
    public AddDevicePopup(Fragment fragment, Device device) {
        this.activity = fragment.getActivity();
        this.device = device;
    }

    /**
     * One instance serves all three buttons and dispatches by view id; the type and addition cases
     * pass the button's visible text, which the handlers match against localized strings.
     */
    private class ButtonClickListener implements View.OnClickListener {
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_device_type:
                    // type button clicked
                    handleSelection(((Button) view).getText().toString());
                    break;
                case R.id.btn_cancel:
                    popupWindow.dismiss();
                    break;
                case R.id.btn_addition:
                    // addition button clicked
                    onAdditionClicked(((Button) view).getText().toString());
                    break;
            }
        }
    }

    /**
     * Each call builds a new PopupWindow and overwrites the stored one, so dismiss can only reach
     * the window from the latest call.
     */
    public void show(String deviceType, View view) {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        // Inflating against the root view gives the layout's root element params for that parent,
        // while attachToRoot false keeps the view detached so the popup can own it.
        ViewGroup vGroup = (ViewGroup) view.getRootView();
        View contentView = layoutInflater.inflate(R.layout.add_device_popupwindow, vGroup, false);

        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        boolean focusable = true;
        // Focusable true lets the popup take key events, so the back key reaches it.
        popupWindow = new PopupWindow(contentView, width, height, focusable);

        this.deviceType = deviceType;

        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        // A non-null background is set together with outside-touchable so a touch outside closes
        // the window; the transparent colour keeps the layout's own look.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        contentView.setAlpha(0.8f);

        typeButton = (Button) contentView.findViewById(R.id.btn_device_type);
        additionButton = (Button) contentView.findViewById(R.id.btn_addition);
        cancelButton = (Button) contentView.findViewById(R.id.btn_cancel);


        // Must follow the three findViewById calls because updateButtons writes to all three
        // buttons.
        updateButtons();

        // create listener
        ButtonClickListener btnClickListener = new ButtonClickListener();
        typeButton.setOnClickListener(btnClickListener);
        additionButton.setOnClickListener(btnClickListener);
        cancelButton.setOnClickListener(btnClickListener);

        // Raising the bottom-gravity window by the navigation bar height keeps it above that bar;
        // an offset of 0 would put it at the very bottom of the screen.
        int offset = DragonUiHelper.getNavigationBarHeight(this.activity);
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, offset);
    }

    // update button visibility and text for device type
    private void updateButtons() {
        typeButton.setText(deviceType);
        cancelButton.setText(R.string.cancel);

        // Only the sensor type with a hidden device shows the addition button, labelled with the
        // zwave sensor string; any other type, or a visible device, hides it with GONE so it takes
        // no space.
        if (deviceType.equals(activity.getString(R.string.sensor))) {
            additionButton.setText(R.string.zwave_sensor);

            if (device.isHidden()) {
                additionButton.setVisibility(View.VISIBLE);
            } else {
                additionButton.setVisibility(View.GONE);
            }
        } else {
            additionButton.setVisibility(View.GONE);
        }
    }

    /**
     * Matching is by displayed text, so a type string equal to none of the three labels does
     * nothing and leaves the popup open.
     */
    private void handleSelection(String buttonText) {
        if (buttonText.equals(activity.getString(R.string.opu))) {
            launchOpuGuide();
        } else if (buttonText.equals(activity.getString(R.string.ipcam))) {
            launchIpcamSetup();
        } else if (buttonText.equals(activity.getString(R.string.sensor))) {
            launchSensorSetup();
        }
    }

    /**
     * A VIRTUAL device goes straight to the camera add screen with its address; any other category
     * opens the guide with GUIDE_TYPE 5, ACTIVATION_TYPE 1 and the same address. Neither branch
     * asks for a result.
     */
    private void launchIpcamSetup() {
        Intent intent = new Intent();

        if (Device.Category.VIRTUAL == device.getCategory()) {
            intent.setClass(activity, AddIpcamActivity.class);
            intent.putExtra("OPU_ID", device.getAddress());
        } else {
            intent.setClass(activity, OGGuideActivity.class);
            intent.putExtra("GUIDE_TYPE", 5);
            intent.putExtra("ACTIVATION_TYPE", 1);
            intent.putExtra("OPU_ID", device.getAddress());
        }

        activity.startActivity(intent);
    }

    /**
     * Unlike the other launches it sends no device address, and it asks for a result under request
     * code 2, which arrives in the host activity's onActivityResult.
     */
    private void launchOpuGuide() {
        Intent intent = new Intent();

        intent.setClass(activity, OGGuideActivity.class);
        intent.putExtra("GUIDE_TYPE", 0);
        intent.putExtra("ACTIVATION_TYPE", 0);
        activity.startActivityForResult(intent, 2);
    }

    /**
     * The VIRTUAL branch starts the sensor add screen without a result; the guide branch uses
     * GUIDE_TYPE 7 and ACTIVATION_TYPE 2 and waits for a result under request code 1.
     */
    private void launchSensorSetup() {
        Intent intent = new Intent();

        if (Device.Category.VIRTUAL == device.getCategory()) {
            intent.setClass(activity, AddWifiSensorActivity.class);
            intent.putExtra("OPU_ID", device.getAddress());
            activity.startActivity(intent);
        } else {
            intent.setClass(activity, OGGuideActivity.class);
            intent.putExtra("GUIDE_TYPE", 7);
            intent.putExtra("ACTIVATION_TYPE", 2);
            intent.putExtra("OPU_ID", device.getAddress());
            activity.startActivityForResult(intent, 1);
        }
    }

    /**
     * Does nothing if show never ran or the window is already closed.
     */
    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * updateButtons gives this button only the zwave sensor label, so a tap on the visible button
     * always passes this check.
     */
    private void onAdditionClicked(String buttonText) {
        if (buttonText.equals(activity.getString(R.string.zwave_sensor))) {
            showZwaveIncludeDialog();
        }
    }

    /**
     * The popup closes before the first dialog opens. Include asks a yes/no question and passes
     * "1" for yes or "0" for no to sendZwaveCommand; exclude shows a notice whose OK requests
     * activation 18 for the device address.
     */
    private void showZwaveIncludeDialog() {
        dismiss();

        android.app.AlertDialog dlg = DragonUiHelper.createTwoButtonDialog(
                activity, -1, R.string.zwave_sensor_inc_or_exc,
                R.string.include, R.string.exclude,
                new DialogInterface.OnClickListener() {   // include
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        android.app.AlertDialog lockDlg = DragonUiHelper.createTwoButtonDialog(
                                activity, R.string.notice, R.string.include_zwave_door_lock,
                                R.string.yes, R.string.no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        sendZwaveCommand("1");
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        sendZwaveCommand("0");
                                    }
                                });
                        lockDlg.show();
                    }
                }, new DialogInterface.OnClickListener() { // exclude
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        android.app.AlertDialog dialog;
                        dialog = DragonUiHelper.createDialogBuilder(activity, R.string.notice, R.string.include_exclude_zwave_sensor_info, R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        ActivationManager.getInstance().requestActivation(18, null, null, device.getAddress());
                                    }
                                });

                        dialog.show();
                    }
                }
        );
        dlg.show();
    }

    /**
     * Nothing is sent until OK is pressed on the notice; then a lock dialog is shown with 60000 ms
     * and the include command goes out with the device address and cmd.
     */
    private void sendZwaveCommand(final String cmd) {
        android.app.AlertDialog dialog = DragonUiHelper.createDialogBuilder(
                activity, R.string.notice, R.string.include_exclude_zwave_sensor_info,
                R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DragonUiHelper.showLockDialog(60000);
                        DeviceCommandSender.getInstance().includeZwave(device.getAddress(), cmd);
                    }
                });
        dialog.show();
    }
}
