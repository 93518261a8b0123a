// Stand-in for play-services-wearable (not served by any registry): a data item to put on the watch link.
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataRequest {
	private final Uri uri;
	private byte[] data;

	private PutDataRequest(Uri uri) {
		this.uri = uri;
	}

	public static PutDataRequest create(String path) {
		return new PutDataRequest(new Uri.Builder().scheme("wear").path(path).build());
	}

	public Uri getUri() {
		return uri;
	}

	public byte[] getData() {
		return data;
	}

	public PutDataRequest setData(byte[] data) {
		this.data = data;
		return this;
	}

	@Override
	public String toString() {
		return "PutDataRequest[uri=" + uri + ", dataSz=" + (data == null ? "null" : data.length) + "]";
	}
}
