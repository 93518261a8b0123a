// Stand-in for play-services-wearable (not served by any registry): a message that came over the watch link.
package com.google.android.gms.wearable;

public interface MessageEvent {
	int getRequestId();

	String getPath();

	byte[] getData();

	String getSourceNodeId();
}
