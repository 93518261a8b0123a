/*
 * Three connection phases: connected, connecting and disconnected.
 */
package com.ralvovo.dragon.wear.state;

public
enum ConnectionState {
	CONNECTED,
	CONNECTING,
	DISCONNECTED,
}
