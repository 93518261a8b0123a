/*
 * Handles taps on the app's notifications: when the intent's extras carry a true dismiss flag,
 * every notification this app has posted is cleared. Missing extras end the call, and any
 * exception is printed and swallowed.
 */
package com.ralvovo.dragon;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class NotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Bundle bundle = intent.getExtras();

			if (bundle == null) {
				return;
			}

			for (String key : bundle.keySet()) {
				if ("OPU_UID".equals(key)) {
					String uid = bundle.getString(key, "");
				} else if ("EVENT_ID".equals(key)) {
					String eventID = bundle.getString(key, "");
				}
			}

			// The key is DragonUiHelper.dismissAction; an absent key reads as false, so nothing is
			// cancelled.
			boolean disable = bundle.getBoolean(DragonUiHelper.dismissAction);
			if (disable) {
				NotificationManager notificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancelAll();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
