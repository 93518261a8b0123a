// Stand-in for play-services-wearable (not served by any registry): a change of a data item.
package com.google.android.gms.wearable;

public interface DataEvent {
	int TYPE_CHANGED = 1;
	int TYPE_DELETED = 2;

	int getType();

	DataItem getDataItem();
}
