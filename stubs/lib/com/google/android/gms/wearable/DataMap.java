// Stand-in for play-services-wearable (not served by any registry): a map of typed values sent as a data item.
// It travels as the bytes of a marshalled Bundle.
package com.google.android.gms.wearable;

import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class DataMap {
	private final HashMap<String, Object> values = new HashMap<>();

	public void putString(String key, String value) { values.put(key, value); }

	public void putInt(String key, int value) { values.put(key, value); }

	public void putLong(String key, long value) { values.put(key, value); }

	public void putDouble(String key, double value) { values.put(key, value); }

	public void putFloat(String key, float value) { values.put(key, value); }

	public void putBoolean(String key, boolean value) { values.put(key, value); }

	public void putByte(String key, byte value) { values.put(key, value); }

	public void putByteArray(String key, byte[] value) { values.put(key, value); }

	public void putStringArray(String key, String[] value) { values.put(key, value); }

	public void putLongArray(String key, long[] value) { values.put(key, value); }

	public void putFloatArray(String key, float[] value) { values.put(key, value); }

	public void putDataMap(String key, DataMap value) { values.put(key, value); }

	public void putStringArrayList(String key, ArrayList<String> value) { values.put(key, value); }

	public void putIntegerArrayList(String key, ArrayList<Integer> value) { values.put(key, value); }

	public void putDataMapArrayList(String key, ArrayList<DataMap> value) { values.put(key, value); }

	public void putAll(DataMap dataMap) { values.putAll(dataMap.values); }

	public Object get(String key) { return values.get(key); }

	public String getString(String key) { return (String) values.get(key); }

	public DataMap getDataMap(String key) { return (DataMap) values.get(key); }

	public byte[] getByteArray(String key) { return (byte[]) values.get(key); }

	public boolean containsKey(String key) { return values.containsKey(key); }

	public Set<String> keySet() { return values.keySet(); }

	public int size() { return values.size(); }

	@SuppressWarnings("unchecked")
	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		for (String key : values.keySet()) {
			Object value = values.get(key);
			if (value instanceof DataMap) bundle.putBundle(key, ((DataMap) value).toBundle());
			else if (value instanceof String) bundle.putString(key, (String) value);
			else if (value instanceof Integer) bundle.putInt(key, (Integer) value);
			else if (value instanceof Long) bundle.putLong(key, (Long) value);
			else if (value instanceof Double) bundle.putDouble(key, (Double) value);
			else if (value instanceof Float) bundle.putFloat(key, (Float) value);
			else if (value instanceof Boolean) bundle.putBoolean(key, (Boolean) value);
			else if (value instanceof Byte) bundle.putByte(key, (Byte) value);
			else if (value instanceof byte[]) bundle.putByteArray(key, (byte[]) value);
			else if (value instanceof String[]) bundle.putStringArray(key, (String[]) value);
			else if (value instanceof long[]) bundle.putLongArray(key, (long[]) value);
			else if (value instanceof float[]) bundle.putFloatArray(key, (float[]) value);
			else if (value instanceof ArrayList) {
				ArrayList<?> list = (ArrayList<?>) value;
				if (!list.isEmpty() && list.get(0) instanceof Integer) bundle.putIntegerArrayList(key, (ArrayList<Integer>) list);
				else if (!list.isEmpty() && list.get(0) instanceof DataMap) {
					ArrayList<Bundle> bundles = new ArrayList<>();
					for (Object item : list) bundles.add(((DataMap) item).toBundle());
					bundle.putParcelableArrayList(key, bundles);
				}
				else bundle.putStringArrayList(key, (ArrayList<String>) list);
			}
		}
		return bundle;
	}

	public static DataMap fromBundle(Bundle bundle) {
		DataMap dataMap = new DataMap();
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			if (value instanceof Bundle) dataMap.values.put(key, fromBundle((Bundle) value));
			else if (value != null) dataMap.values.put(key, value);
		}
		return dataMap;
	}

	public byte[] toByteArray() {
		Parcel parcel = Parcel.obtain();
		try {
			parcel.writeBundle(toBundle());
			return parcel.marshall();
		} finally {
			parcel.recycle();
		}
	}

	public static DataMap fromByteArray(byte[] bytes) {
		Parcel parcel = Parcel.obtain();
		try {
			parcel.unmarshall(bytes, 0, bytes.length);
			parcel.setDataPosition(0);
			return fromBundle(parcel.readBundle(DataMap.class.getClassLoader()));
		} finally {
			parcel.recycle();
		}
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
