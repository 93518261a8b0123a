// Stand-in for play-services-wearable (not served by any registry): the entry points of the watch link.
// All three APIs are the one in-memory WearableLink.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public class Wearable {
	public static final Api<Api.ApiOptions.NoOptions> API = WearableLink.API;
	public static final DataApi DataApi = WearableLink.get();
	public static final MessageApi MessageApi = WearableLink.get();
	public static final NodeApi NodeApi = WearableLink.get();
}
