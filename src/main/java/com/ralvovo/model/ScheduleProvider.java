/*
 * Supplies schedule rows to ScheduleAdapter: the item list sets the row count, and the title,
 * value and switch label for each index fill each row.
 */
package com.ralvovo.model;

import android.app.Activity;

import java.util.ArrayList;

public interface ScheduleProvider {

    public ArrayList<ScheduleElement> getItems();

    public String getTitle(int index);

    public String getValue(int index);

    public void onItemClick(Activity activity);

    public boolean isSwitchVisible();

    public String getSwitchLabel(int index);
}
