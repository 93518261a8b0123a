/*
 * Receives the stored Nest token, or null, after token storage changes.
 */
package com.ralvovo.dragon.device.item;

import com.nestlabs.sdk.NestToken;

public interface TokenCallback {
	void onToken(NestToken token);
}
