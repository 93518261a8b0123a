/*
 * Handles screen broadcasts. Screen-off tells the session manager the app has left the foreground,
 * and screen-on is only logged.
 */
package com.ralvovo.dragon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		String action = intent.getAction();
		if (Intent.ACTION_SCREEN_OFF.equals(action))
		{
			Log.d("ConnectionReceiver", "FGBG screen is off now");
			try {
				// Exceptions are printed rather than thrown, so a failing session manager cannot
				// crash the receiver.
				OGApplication.getInstance().getSessionManager().onForegroundChanged(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if (Intent.ACTION_SCREEN_ON.equals(action))
		{
			Log.d("ConnectionReceiver", "FGBG screen is ON now");
		}
		else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
		{
			NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			if(info != null) {
				info.isConnected();
			}
		}
	}

}
