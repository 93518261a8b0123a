/*
 * Callback for a device list's empty state, optionally with material intro.
 */
package com.ralvovo.dragon.device;

public interface DeviceStateListener {
	void onEmptyStateChanged(boolean isEmpty, boolean materialIntro);
}
