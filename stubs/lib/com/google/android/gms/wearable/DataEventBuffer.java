// Stand-in for play-services-wearable (not served by any registry): the data changes handed to a DataListener.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent>, Result {
	private final List<DataEvent> events;

	public DataEventBuffer(List<DataEvent> events) {
		this.events = new ArrayList<>(events);
	}

	public int getCount() {
		return events.size();
	}

	public DataEvent get(int index) {
		return events.get(index);
	}

	@Override
	public Iterator<DataEvent> iterator() {
		return events.iterator();
	}

	public void release() {
		events.clear();
	}

	@Override
	public Status getStatus() {
		return Status.RESULT_SUCCESS;
	}
}
