// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging). The real library needs
// Google's servers to hand out tokens and deliver messages, which this machine cannot reach: here the
// provider is local. A token is made on first request and kept until deleted; messages are delivered by
// starting the app's FirebaseMessagingService with a RECEIVE intent whose extras are the data
// (deliver: what the provider does with a message a server sends to this device's token).
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseMessaging {
	private static FirebaseMessaging instance;
	private String token;

	public static synchronized FirebaseMessaging getInstance() {
		if (instance == null) {
			instance = new FirebaseMessaging();
		}
		return instance;
	}

	public synchronized Task<String> getToken() {
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
		}
		return Tasks.forResult(token);
	}

	public synchronized Task<Void> deleteToken() {
		token = null;
		return Tasks.forResult(null);
	}

	/**
	 * A message sent to a token: when it is this device's current token, the app's messaging service
	 * (the one handling com.google.firebase.MESSAGING_EVENT) is started with the data. A stale token gets
	 * nothing (false).
	 */
	public static boolean deliver(Context context, String token, Map<String, String> data) {
		synchronized (getInstance()) {
			if (token == null || !token.equals(getInstance().token)) {
				return false;
			}
		}
		Intent query = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
		if (services.isEmpty()) {
			return false;
		}
		Intent message = new Intent(FirebaseMessagingService.ACTION_RECEIVE)
				.setClassName(context.getPackageName(), services.get(0).serviceInfo.name);
		for (Map.Entry<String, String> e : data.entrySet()) {
			message.putExtra(e.getKey(), e.getValue());
		}
		context.startService(message);
		return true;
	}
}
