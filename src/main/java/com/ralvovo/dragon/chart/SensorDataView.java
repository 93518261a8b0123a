/*
 * A view that takes sensor labels with string-pair entries, selects one by index, and resets.
 */
package com.ralvovo.dragon.chart;

import java.util.ArrayList;

public interface SensorDataView 
{
	public void setSelected(int index);
	public void reset();
	public void setEntries(ArrayList<String> labels, ArrayList<androidx.core.util.Pair<String, String>> entries);
}
