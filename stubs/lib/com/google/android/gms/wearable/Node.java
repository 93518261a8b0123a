// Stand-in for play-services-wearable (not served by any registry): a device on the watch link.
package com.google.android.gms.wearable;

public interface Node {
	String getId();

	String getDisplayName();

	boolean isNearby();
}
