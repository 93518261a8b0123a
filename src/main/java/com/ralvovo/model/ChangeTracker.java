package com.ralvovo.model;

import app.proto.packet.PacketHeader;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Tracks the last value and repeat count for each sensor, and whether packet sequence numbers
 * arrive consecutively.
 */
public class ChangeTracker implements Serializable {
	protected HashMap<String, ChangeTracker.Record> counters = new HashMap<String, ChangeTracker.Record>();

	/**
	 * Records the header's sequence number. When it does not follow the
	 * previous one, the change flag of the header's key is cleared.
	 * Returns whether the sequence was consecutive.
	 */
	public boolean update(PacketHeader head) {
		if (head == null) return false;
		int n = head.getSeq();
		// The first packet always counts as in sequence. For example, 5 after 4 is in sequence,
		// but 7 after 5 is not.
		inSequence = lastVersion == -1 || lastVersion == n - 1;
		lastVersion = n;
		if (!inSequence) {
			// This only touches an existing record and never creates one.
			ChangeTracker.Record record = counters.get(head.computeCacheKey());
			if (record != null) record.changed = false;
		}
		return inSequence;
	}

	private int lastVersion = -1;
	private boolean inSequence = true;

	/**
	 * Lookups create a record when none exists, so even the getters add entries. A new record
	 * starts with value -1, count 0 and changed set to true.
	 */
	private ChangeTracker.Record recordFor(String sensorId) {
		ChangeTracker.Record record = counters.get(sensorId);
		if (record == null) {
			record = new ChangeTracker.Record();
			counters.put(sensorId, record);
		}
		return record;
	}

	public long getValue(String sensorId) {
		return recordFor(sensorId).value;
	}

	public boolean isChanged(String sensorId) {
		return recordFor(sensorId).changed;
	}

	/**
	 * Stores the value. A different value resets the count and, while in
	 * sequence, marks the key as changed.
	 */
	public void setValue(String sensorId, long value) {
		ChangeTracker.Record record = recordFor(sensorId);
		if (record.value != value) {
			// The count restarts at 0 and is then incremented below. Setting 3, 3, 3 gives count
			// 3; setting 4 next gives count 1.
			record.count = 0;
			if (inSequence) record.changed = true;
		}
		record.value = value;
		record.count++;
	}

	public int getCount(String sensorId) {
		return recordFor(sensorId).count;
	}

	class Record implements Serializable {
		private long value = -1;
		private int count = 0;
		private boolean changed = true;

		public Record() {
		}
	}
}
