// Stand-in for play-services-wearable (not served by any registry): a Service that the watch link hands
// messages and peer changes to while it runs.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		WearableLink.get().addService(this);
	}

	@Override
	public void onDestroy() {
		WearableLink.get().removeService(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onMessageReceived(MessageEvent messageEvent) {
	}

	public void onDataChanged(DataEventBuffer dataEvents) {
	}

	public void onPeerConnected(Node peer) {
	}

	public void onPeerDisconnected(Node peer) {
	}
}
