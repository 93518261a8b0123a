/*
 * Callback interface through which a caller receives plain status, keyed status details, per-block
 * details and keyed errors.
 */
package com.ralvovo.dragon.callbacks;

import com.ralvovo.dragon.util.DataKey;

public interface ServiceCallback {
	public void notifyStatus(String state);
	
	public void notifyStatusDetail(String state, DataKey key);
	
	public void notifyDetails(String block, String state, String code, boolean forOpu);
	
	public void notifyError(String state, DataKey key);	
}
