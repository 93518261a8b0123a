// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging). The real library needs
// Google's servers to hand out tokens and deliver messages, which this machine cannot reach: here the
// provider is local. A token is made on first request and kept until deleted; messages are delivered by
// starting the app's FirebaseMessagingService with a RECEIVE intent whose extras are the data.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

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
}
