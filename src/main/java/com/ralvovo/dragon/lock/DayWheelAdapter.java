package com.ralvovo.dragon.lock;

import android.content.Context;

import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

import java.util.Calendar;
import java.util.Date;

/**
 * Day wheel of the guest schedule panels: a ring of 4000 days. Item i shows the day that lies
 * (i + dayOffset) % 4000 days after the base date, as weekday and month-day ("Tue Mar 5"), so
 * item 0 is the scheduled day and the items before it wrap round to the days before.
 */
public class DayWheelAdapter extends AbstractWheelTextAdapter {
    private static final int DAY_COUNT = 4000;

    private final Calendar baseDate;
    private final int dayOffset;

    public DayWheelAdapter(Context context, Calendar baseDate, int dayOffset) {
        super(context);
        this.baseDate = (Calendar) baseDate.clone();
        this.dayOffset = dayOffset;
    }

    @Override
    public int getItemsCount() {
        return DAY_COUNT;
    }

    @Override
    public CharSequence getItemText(int index) {
        Calendar day = (Calendar) baseDate.clone();
        day.add(Calendar.DAY_OF_YEAR, (index + dayOffset) % DAY_COUNT);
        Date date = day.getTime();
        return LockInputValidator.WEEKDAY_FORMAT.format(date) + " " + LockInputValidator.MONTH_DAY_FORMAT.format(date);
    }

    /** Calendar days from the day of from to the day of to; negative when to is earlier. */
    public static int daysBetween(Date from, Date to) {
        Calendar start = startOfDay(from);
        Calendar end = startOfDay(to);
        long millis = end.getTimeInMillis() - start.getTimeInMillis();
        // Rounded, so a daylight-saving day of 23 or 25 hours still counts as one day.
        return (int) Math.round(millis / (24.0 * 60 * 60 * 1000));
    }

    private static Calendar startOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }
}
