/*
 * Time-picker callback that combines the date carried by DatePickedListener with the chosen hour
 * and minute. It stores the result as the adapter's anchor time, sets the holder's range to the
 * three hours ending there, and asks the adapter to load that window.
 */
package com.ralvovo.dragon.adapter;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;
import java.util.Date;

class TimePickedListener implements TimePickerDialog.OnTimeSetListener {
    final int year;
    final int month;
    final int day;
    final DatePickedListener outer;

    TimePickedListener(final DatePickedListener datePickedListener, final int year, final int month, final int day) {
        this.outer = datePickedListener;
        this.year = year;
        this.month = month;
        this.day = day;
    }

    @Override
    public void onTimeSet(final TimePickerDialog viewTime, final int hourOfDay, final int minute, final int second) {
        Calendar calendar = Calendar.getInstance();
        // Zeroing first clears the milliseconds, which set() does not touch.
        calendar.setTimeInMillis(0L);
        calendar.set(this.year, this.month, this.day, hourOfDay, minute, 0);
        outer.adapter.anchorTime = calendar.getTime();
        // range starts three hours before the picked time
        outer.holder.startTime = new Date(outer.adapter.anchorTime.getTime() - 10800000L);
        // The end equals the anchor but is a separate Date; picking 14:30 gives a range of 11:30
        // to 14:30.
        outer.holder.endTime = new Date(outer.adapter.anchorTime.getTime());
        outer.adapter.loadWindow(outer.holder, true);
    }
}
