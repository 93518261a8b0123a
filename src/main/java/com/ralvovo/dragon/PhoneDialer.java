/*
 * Starts a phone call from an activity. With CALL_PHONE granted it calls directly; otherwise it
 * asks for the permission and opens the dialer if that is refused. Before either intent is sent, a
 * call-state listener is registered. Once the line goes off-hook and then idle, the listener
 * finishes the activity and relaunches its class with the original extras plus CALL_DONE set to
 * true.
 */
package com.ralvovo.dragon;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.ralvovo.model.PermissionHelper;
import com.ralvovo.wwalarmdragon.R;

public class PhoneDialer {

	public static void dialOrCall(final String phoneNumber, final Activity activity) {
		// A null activity or an empty number returns before any permission prompt or listener
		// registration.
		if((activity == null) || (phoneNumber == null) || phoneNumber.isEmpty()) {
			return;
		}
		final String msg = activity.getString(R.string.need_permission_phone_call);
		final String[ ] perms = new String[ ] {
				Manifest.permission.CALL_PHONE
		};
		if (!PermissionHelper.getInstance().hasPermissions(activity, perms)) {
			PermissionHelper.getInstance().requestPermissions(activity, 5567,  perms, msg, new PermissionHelper.Callback() {
				@Override
				public void onGranted() {
					directCall(phoneNumber, activity);
				}
				@Override
				public void onDenied() {
					// Refusal still puts the number in the dialer, which needs no call permission.
					dial(phoneNumber, activity);
				}
			});
		}
		else {
			directCall(phoneNumber, activity);
		}
	}

	public static void dial (final String phoneNumber, final Activity activity) {
		// The listener is registered before the dialer starts so that the call going off-hook is
		// seen. Each call replaces any listener left from an earlier call.
		CallReturnListener.startListening(activity);
		Intent intent = new Intent( Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber) );
		activity.startActivity(intent);
	}
	
	private static void directCall(final String phoneNumber, final Activity activity) {
		try {
			CallReturnListener.startListening(activity);
			final Intent intent = new Intent( Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber) );
			activity.startActivity(intent);
		} 
		catch (SecurityException e) {e.printStackTrace();}
	}

	/** Relaunches the calling activity once a call started from it has ended. */
	private static class  CallReturnListener extends PhoneStateListener {
		private final Context context;
		private final TelephonyManager telephonyManager;
		/**
		 * Set on OFFHOOK. IDLE is acted on only after this, so an idle state reported before the
		 * call starts relaunches nothing.
		 */
		private boolean callActive = false;
		private Activity activity;
		/**
		 * Shared by all instances so that at most one listener is registered at a time.
		 */
		private static CallReturnListener current;

		private CallReturnListener(Activity activity) {
			this.context = activity.getBaseContext();
			this.activity = activity;
			telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		}

		static void startListening ( Activity activity ) {
			if (current != null) {
				current.telephonyManager.listen(current, PhoneStateListener.LISTEN_NONE);
			}
			final CallReturnListener listener = new CallReturnListener( activity );
			current = listener;
			listener.telephonyManager.listen( listener, PhoneStateListener.LISTEN_CALL_STATE);
		}

		@Override
		public void onCallStateChanged( int state, String incomingNumber) {
			if (callActive && state == TelephonyManager.CALL_STATE_IDLE) {
				callActive = false;
				telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
				// A newer listener may already be current, so the slot is cleared only if it still
				// holds this one.
				if (current == this) {
					current = null;
				}
				try {
					Intent intent = new Intent(context, activity.getClass());
					// The base context is not an activity, so a new task is needed to start from
					// it.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtras(activity.getIntent());
					intent.putExtra("CALL_DONE", true);
                    intent.setAction(Intent.ACTION_MAIN);
					// The old instance is finished and its reference cleared before the new one
					// starts.
					activity.finish();
					activity = null;
					context.startActivity(intent);
				} 
                catch ( Exception e ) {
                    e.printStackTrace();
                }
			} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				callActive = true;
			}
		}
	}
}
