/*
 * Serializable timestamp/value pair ordered by timestamp alone, so sorting a list of them gives
 * ascending time order, and two pairs with equal timestamps compare as 0 whatever their values.
 */
package com.ralvovo.model;

import java.io.Serializable;

public class TimedValue implements Serializable, Comparable<TimedValue> {
	
	long timestamp;
	double value;

	public TimedValue(long timestamp, double value) {
		this.timestamp = timestamp;
		this.value = value;
	}

    public double getValue() {
        return value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int compareTo(TimedValue another) {
        return ((Long) this.timestamp).compareTo(another.getTimestamp());
    }
}
