// Stand-in for play-services-wearable (not served by any registry): the data items of the watch link.
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public interface DataApi {
	interface DataListener {
		void onDataChanged(DataEventBuffer dataEvents);
	}

	interface DataItemResult extends Result {
		DataItem getDataItem();
	}

	interface DeleteDataItemsResult extends Result {
		int getNumDeleted();
	}

	PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request);

	PendingResult<DeleteDataItemsResult> deleteDataItems(GoogleApiClient client, Uri uri);

	PendingResult<Status> addListener(GoogleApiClient client, DataListener listener);

	PendingResult<Status> removeListener(GoogleApiClient client, DataListener listener);
}
