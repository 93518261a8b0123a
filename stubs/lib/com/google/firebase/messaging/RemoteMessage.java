// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): a received push
// message, its data being the string extras it came with.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
	private final Bundle bundle;

	public RemoteMessage(Bundle bundle) {
		this.bundle = bundle;
	}

	public Map<String, String> getData() {
		Map<String, String> data = new HashMap<>();
		for (String key : bundle.keySet()) {
			if (key.startsWith("google.") || key.equals("from")) continue;
			Object value = bundle.get(key);
			if (value instanceof String) data.put(key, (String) value);
		}
		return data;
	}

	public String getFrom() {
		return bundle.getString("from");
	}

	public String getMessageId() {
		return bundle.getString("google.message_id");
	}
}
