/*
 * Date-picker callback that, once a date is chosen, opens a time picker whose answer goes to a
 * TimePickedListener carrying the picked year, month and day.
 */
package com.ralvovo.dragon.adapter;

import androidx.fragment.app.DialogFragment;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

class DatePickedListener implements DatePickerDialog.OnDateSetListener {
    final Calendar calendar;
    final ReplayPagerAdapter adapter;
    final ReplayPagerAdapter.ViewHolder holder;

    DatePickedListener(final ReplayPagerAdapter replayPagerAdapter, final ReplayPagerAdapter.ViewHolder holder, final Calendar calendar) {
        this.adapter = replayPagerAdapter;
        this.holder = holder;
        this.calendar = calendar;
    }

    @Override
    public void onDateSet(final DatePickerDialog view, final int year, final int month, final int day) {
        // The time picker starts at the given calendar's hour and minute, and the final false
        // selects 12-hour mode.
        DialogFragment fragment = TimePickerDialog.newInstance(new TimePickedListener(this, year, month, day),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                false);
        // Any exception from showing the dialog is printed, and no time picker appears.
        try {
            fragment.show(adapter.activity.getSupportFragmentManager(), "TimePickerDialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
