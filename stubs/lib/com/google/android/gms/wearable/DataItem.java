// Stand-in for play-services-wearable (not served by any registry): a data item kept on the watch link.
package com.google.android.gms.wearable;

import android.net.Uri;

public interface DataItem {
	Uri getUri();

	byte[] getData();
}
