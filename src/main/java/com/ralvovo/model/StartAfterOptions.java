/*
 * Maps start-after option values to labels by position in R.array.start_after. The resource array
 * must list its labels in the same order as the values here.
 */
package com.ralvovo.model;

import android.content.Context;

import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;

public class StartAfterOptions {
	private static ArrayList<String> values = new ArrayList<String>();
	
	static {
		values.add("1");
		values.add("3");
		values.add("5");
		values.add("15");
		values.add("30");
		values.add("45");
		values.add("60");
		values.add("0");
	}
	
	public static String getLabel(Context context, String value){
		// Unknown values give index -1 and an empty label; "15" is at index 3, so the fourth label
		// is returned.
		int idx = StartAfterOptions.indexOfValue(value);
		if(idx != -1){
			return context.getResources().getStringArray(R.array.start_after)[idx];
		}
		return "";
	}
	
	public static String[] getLabels(Context context){
		return context.getResources().getStringArray(R.array.start_after);
	}
	
	public static int indexOfValue(String value){
		return values.indexOf(value);
	}
	
	public static String getValueAt(int index) {
		// Any index outside 0 to 7, negative included, returns "0".
		try{
			return values.get(index);
		}catch(IndexOutOfBoundsException ex){
			return "0";
		}
	}
	
}
