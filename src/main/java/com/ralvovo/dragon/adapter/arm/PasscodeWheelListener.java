/*
 * Turns the item a scroll wheel settles on into an arm or disarm request for one device through
 * ApiClient. When the device reports enabled, a passcode dialog comes first and the request goes
 * out only after OK with non-empty input. Otherwise the request goes out at once with no passcode.
 */
package com.ralvovo.dragon.adapter.arm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelScrollListener;

import com.ralvovo.model.Device;
import com.ralvovo.wwalarmdragon.R;

import app.control.ApiClient;

public class PasscodeWheelListener implements OnWheelScrollListener {
	private Activity activity;
	private Device lockSettings;

	public PasscodeWheelListener(Activity activity, Device d) {
		this.activity = activity;
		this.lockSettings = d;
	}

	@Override
	public void onScrollingStarted(AbstractWheel wheel) {
	}

	@Override
	public void onScrollingFinished(AbstractWheel wheel) {
		// The wheel's current position is used directly as the mode number that sendLockMode
		// switches on.
		int id_index = wheel.getCurrentItem();
		selectLockMode(id_index);
	}

	/**
	 * A device that is not enabled skips the prompt and sends a null passcode.
	 */
	public void selectLockMode(final int mode) {
		if (!lockSettings.isEnabled()) {
			sendLockMode(mode, null);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity, 5);
			builder.setMessage(activity.getString(R.string.pass_code));
			final EditText editText = new EditText(activity);
			InputFilter[] filterArray = new InputFilter[1];
			// Typed input is capped at four characters.
			filterArray[0] = new InputFilter.LengthFilter(4);
			editText.setFilters(filterArray);
			builder.setView(editText);
			builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					final String pwd = editText.getText().toString();
					// An empty entry sends nothing, and the dialog still closes.
					if (pwd.length() > 0) {
						sendLockMode(mode, pwd);
					}
				}
			});

			builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					d.dismiss();
				}
			});

			Dialog alertDialog = builder.create();
			Window window = alertDialog.getWindow();
			// Asks for the soft keyboard to be shown when the dialog opens, so the passcode can be
			// typed at once.
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			alertDialog.show();
		}
	}

	private void sendLockMode(int mode, String pwd) {
		// Mode 0 arms with "1", mode 1 arms with "2", and mode 2 disarms; any other value sends
		// nothing. Failures are printed and not rethrown.
		switch (mode) {
		case 0:
			try {
				ApiClient.getInstance().setArmMode(lockSettings.getAddress(), "1", pwd);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 1:
			try {
				ApiClient.getInstance().setArmMode(lockSettings.getAddress(), "2", pwd);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 2:
			try {
				ApiClient.getInstance().disarm(lockSettings.getAddress(), pwd);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}
}
