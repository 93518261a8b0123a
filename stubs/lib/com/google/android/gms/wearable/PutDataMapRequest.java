// Stand-in for play-services-wearable (not served by any registry): a DataMap to put on the watch link.
package com.google.android.gms.wearable;

public class PutDataMapRequest {
	private final String path;
	private final DataMap dataMap = new DataMap();

	private PutDataMapRequest(String path) {
		this.path = path;
	}

	public static PutDataMapRequest create(String path) {
		return new PutDataMapRequest(path);
	}

	public DataMap getDataMap() {
		return dataMap;
	}

	public PutDataRequest asPutDataRequest() {
		return PutDataRequest.create(path).setData(dataMap.toByteArray());
	}
}
