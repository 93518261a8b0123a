/*
 * ArrayList that puts each new value in ascending order by appending it and swapping it left past
 * larger elements. Values must be Comparable.
 */
package com.ralvovo.dragon.sorted;

import java.util.ArrayList;
import java.util.Collections;

public class SortedList<T> extends ArrayList<T> {

	public void insertSorted(T value) {
		add(value);
		Comparable<T> cmp = (Comparable<T>) value;
		for (int i = size() - 1; i > 0 && cmp.compareTo(get(i - 1)) < 0; i--)
			Collections.swap(this, i, i - 1);
	}
}
