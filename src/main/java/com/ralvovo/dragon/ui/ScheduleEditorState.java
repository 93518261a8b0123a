/*
 * Holds the schedule list and option labels behind a schedule detail screen and applies edits back
 * to that screen. loadFromIntent runs first: it reads the type, sensor type id and serialized list
 * from the intent and fills the labels, and addSchedule returns early until a list is loaded.
 * Edits change the list in place and then ask the activity to refresh. Two helpers convert between
 * a schedule time and three wheel positions for hour, minute and AM/PM.
 */
package com.ralvovo.dragon.ui;

import android.content.Intent;

import antistatic.spinnerwheel.WheelVerticalView;

import com.ralvovo.model.ScheduleElement;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

final class ScheduleEditorState {
    private ScheduleDetailActivity activity;
    private ArrayList<ScheduleElement> schedules;
    private int scheduleType;
    private ArrayList<String> labels = new ArrayList<>();   // option labels
    private String title;
    private String sensorTypeId = "";

    ScheduleEditorState(ScheduleDetailActivity activity) {
        this.activity = activity;
    }

    void addSchedule() {
        ScheduleElement scheduleNew;

        if(schedules == null) {
            return;
        }

        // At most six schedules are kept; the seventh attempt shows a warning instead.
        if (schedules.size() >= 6) {
            activity.showExceedSchedulesWarning();
            return;
        }

        // Type 1001 starts new entries at 08:00 PM with state 0 and the label SWITCH; every other
        // type starts at 07:00 AM with state 1.
        if(scheduleType == 1001) {
            scheduleNew = new ScheduleElement(0, "08:00 PM");
            scheduleNew.setLabel("SWITCH");
        }else {
            scheduleNew = new ScheduleElement(1, "07:00 AM");
        }

        schedules.add(scheduleNew);

        activity.refreshList();
        activity.scrollToLastItem();
    }

    /**
     * An index outside labels is logged and gives an empty string instead of throwing.
     */
    String getLabel(int index) {
        String label = "";
        try {
            label = labels.get(index);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return label;
    }

    ArrayList<ScheduleElement> getSchedules() {
        return schedules;
    }

    int getScheduleType() {
        return scheduleType;
    }

    ArrayList<String> getLabels() {
        return labels;
    }

    String getTitle() {
        return title;
    }

    public String getSensorTypeId() {
        return sensorTypeId;
    }

    void removeSchedule(int position) {
        if(schedules != null && position >= 0 && position < schedules.size()) {
            schedules.remove(position);
            activity.refreshList();
        }
    }

    boolean hasDuplicateSchedules() {
        // Compares every pair by hh:mm text, skipping only the same instance, so two distinct
        // entries with equal times count as duplicates; an empty or one-item list gives false.
        for (ScheduleElement schedule : schedules) {  // check for duplicate times
            String time = schedule.toHhmmString();
            for (ScheduleElement elem : schedules) {
                if (schedule == elem) // skip same instance
                    continue;

                if (time.equals(elem.toHhmmString())) {
                    return true;
                }
            }
        }

        return false;
    }

    boolean loadFromIntent(Intent intent) {
        if(intent == null) {
            return false;
        }

        scheduleType = intent.getIntExtra("EXTRA_SCHEDULE_TYPE", -1);
        this.sensorTypeId = intent.getStringExtra("EXTRA_SENSOR_TYPE_ID");
        title = ScheduleElement.getModeName(activity, scheduleType);

        List<String> list = ScheduleElement.getOptionLabels(activity, scheduleType);
        // Labels are appended, so a second load keeps the earlier labels in front.
        labels.addAll(list);

        // A missing extra leaves schedules null, so the method returns false without refreshing.
        schedules = (ArrayList<ScheduleElement>) intent.getSerializableExtra("EXTRA_SCHEDULE_DATA_KEY");

        if(schedules == null) {
            return  false;
        }

        activity.refreshList();
        return true;
    }


    String getValueName(String v) {
        return ScheduleElement.getStateLabel(activity, scheduleType, v);
    }

    String getNameAt(int pos) {
        return ScheduleElement.encodeState(scheduleType, pos);
    }

    String formatPickedTime(WheelVerticalView hourWheel, WheelVerticalView minuteWheel, WheelVerticalView dayWheel) {
        int currentHour = hourWheel.getCurrentItem();
        int currentMinute = minuteWheel.getCurrentItem();
        int currentPeriod = dayWheel.getCurrentItem();

        // Wheel items 0-11 map to hours 1-12. For hours 1 to 11, period 0 sets AM and any other
        // value sets PM; for hour 12 the mapping flips, so period 0 sets PM and period 1 sets AM.
        int hour = 1 + currentHour;

        Calendar date = Calendar.getInstance();
        date.set(Calendar.HOUR, hour);
        date.set(Calendar.MINUTE, currentMinute);
        date.set(Calendar.SECOND, 0);

        if(hour == 12) {  // 12am/12pm, at wheel 0/1
            date.set(Calendar.AM_PM, (currentPeriod == 0) ? Calendar.PM : Calendar.AM);
        }else {
            date.set(Calendar.AM_PM, (currentPeriod != 0) ? Calendar.PM : Calendar.AM);
        }

        Date time = date.getTime();
        return ScheduleElement.TIME_FORMAT_12H_LOCALE.format(time);
    }

    void setPickedTime(ScheduleElement se, WheelVerticalView hourWheel, WheelVerticalView minuteWheel, WheelVerticalView dayWheel) {
        Date d = se.getTime();
        Calendar date = Calendar.getInstance();
        date.setTime(d);

        int hour = date.get(Calendar.HOUR);
        // Calendar.HOUR runs 0-11, so 0 goes to wheel item 11 and hours 1-11 go to items 0-10;
        // 7:30 PM gives hour 7, hour wheel 6, minute 30 and period 1.
        if(hour == 0) {     // 0-11am/pm->0-11, 12=0
            hourWheel.setCurrentItem(11);
        }else {
            hourWheel.setCurrentItem(hour-1);
        }

        minuteWheel.setCurrentItem(date.get(Calendar.MINUTE));
        dayWheel.setCurrentItem(date.get(Calendar.AM_PM));
    }
}
