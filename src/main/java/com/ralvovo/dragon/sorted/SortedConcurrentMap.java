/*
 * Concurrent hash map that also keeps its keys in a SortedList in ascending natural order. Puts
 * and removes are synchronized, so the map and the key list change together. Keys must implement
 * Comparable, because insertSorted casts them.
 */
package com.ralvovo.dragon.sorted;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SortedConcurrentMap<T, S> extends ConcurrentHashMap<T, S> {
    private final SortedList<T> _sortedKeys = new SortedList<T>();

    @Override
    public synchronized S put(final T key, final S value) {
        // Only new keys are inserted, so the sorted list never holds a duplicate.
        if (!containsKey(key)) {
            _sortedKeys.insertSorted(key);
        }
        return super.put(key, value);
    }

    @Override
    public synchronized void putAll(final Map<? extends T, ? extends S> t) {
        for (final T key : t.keySet()) {
            if (!containsKey(key)) {
                _sortedKeys.insertSorted(key);
            }
        }
        super.putAll(t);
    }

    @Override
    public synchronized S putIfAbsent(final T key, final S value) {
        // ConcurrentHashMap rejects null values, so a null return means this call added the entry.
        final S v = super.putIfAbsent(key, value);
        if (v == null) {
            _sortedKeys.insertSorted(key);
        }
        return v;
    }

    @Override
    public synchronized boolean remove(final Object key, final Object value) {
        @SuppressWarnings("unchecked")
        final T genericKey = (T) key;
        // The key leaves the sorted list only when the entry was removed.
        final boolean removed = super.remove(key, value);
        if (removed) {
            _sortedKeys.remove(genericKey);
        }
        return removed;
    }

    @Override
    public synchronized S remove(final Object key) {
        @SuppressWarnings("unchecked")
        final T genericKey = (T) key;
        // The key is dropped from the sorted list even when the map has no entry for it.
        _sortedKeys.remove(genericKey);
        return super.remove(key);
    }

    @Override
    public Collection<S> values() {
        return super.values();
    }

    // Lists the sorted keys followed by every entry
    @Override
    public synchronized String toString() {
        final StringBuilder s = new StringBuilder();
        s.append("========================\n");
        // The entries follow the hash map's order, not the sorted order.
        for (final Object key : keySet()) {
            s.append(key + ":" + get(key) + "\n");
        }
        s.append("========================\n");
        return "Sorted list keys: \n" + _sortedKeys + "\n" + s.toString();

    }

}
