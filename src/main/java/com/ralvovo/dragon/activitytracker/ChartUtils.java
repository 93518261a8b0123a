package com.ralvovo.dragon.activitytracker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

import com.ralvovo.dragon.ui.ChartFactory;
import com.ralvovo.model.ActivityLog;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.wwalarmdragon.R;

import j.a.a_2;
import j.a.e.d_2;
import j.a.f.c_2;
import j.a.g.e_2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Helpers that build the series and set up the renderer for activity charts.
 */
public class ChartUtils {
    /**
     * Gives two-line labels, for example "14:05\n03/07". SimpleDateFormat is not thread-safe, so
     * this shared instance must be used from one thread at a time.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm'\n'MM'/'dd", Locale.getDefault());

    public static e_2 createZeroWidthCirclePointSeries(int color) {
        e_2 result = new e_2();
        result.a(color);
        result.a(d_2.CIRCLE);
        result.a(true);
        result.a(0.0F);
        return result;
    }

    public static e_2 createCirclePointSeries(int color) {
        e_2 result = new e_2();
        result.a(color);
        result.a(d_2.CIRCLE);
        result.a(true);
        return result;
    }

    public static e_2 createDotSeries(int color) {
        e_2 result = new e_2();
        result.a(color);
        result.a(d_2.CIRCLE);
        result.a(true);
        return result;
    }

    public static e_2 createBarSeries(int color) {
        e_2 result = new e_2();
        result.a(color);
        result.a(3.0F);
        return result;
    }

    /**
     * Rounds down for n ≥ 0: (7500, 1000) gives 7000. For negative n the remainder is negative, so
     * -7500 gives -7000.
     */
    private static long floorToMultiple(long n, long multiple) {
        return n - (n % multiple);
    }

    public static c_2 createDateRange(long startTime, long endTime) {
        c_2 startToEm = new c_2("");
        startToEm.a(new Date(startTime), 10.0);
        startToEm.a(new Date(endTime), 10.0);
        return startToEm;
    }

    public static c_2 createSeriesFromRecords(ArrayList<ActivityLog> records) {
        c_2 startToEm = new c_2("");
        for (ActivityLog log : records) {
            startToEm.a(log.getDate(), 10.0);
        }
        return startToEm;
    }

    public static void styleChart(Context context, j.a.g.d_2 renderer, long minTS, long maxTS, long minV, int maxV, int color) {
        float labelSize = context.getResources().getDimension(R.dimen.fontsize_10);
        renderer.a(context.getResources().getDimension(R.dimen.fontsize_20));
        renderer.a(new int[]{0, 0, (int) context.getResources().getDimension(R.dimen.activity_chart_bottom), 0});
        renderer.B(Color.argb(0, 1, 1, 1));
        renderer.a(true);
        renderer.c(0);
        renderer.g(false);
        renderer.A(color);
        renderer.d(color);
        renderer.D(color);
        renderer.b(0, color);
        renderer.b(color);
        renderer.d((double) minV);
        renderer.c((double) maxV);
        renderer.b(labelSize);
        renderer.e(context.getResources().getDimension(R.dimen.activity_point_size) / 2);
        renderer.b((double) minTS);
        renderer.a((double) maxTS);
        // styleChart always passes one day, so its labels are a day apart whatever the range.
        // addTimeLabels passes 0 to use the range rule.
        addHourLabels(renderer, TimeUnit.DAYS.toMillis(1));
        double[] maxMin = {minTS, maxTS, minV, maxV};
        renderer.a(maxMin);
        renderer.b(maxMin);
        renderer.b(true, false);
        renderer.c(true, false);
    }

    public static void addTimeLabels(j.a.g.d_2 renderer) {
        addHourLabels(renderer, 0);
    }

    private static void addHourLabels(j.a.g.d_2 renderer, long tickSizeMs) {
        // Example: with no tick size, a 9 h range gives 9/3 = 3 h ticks and a 10 h range gives
        // 3h20m, floored to 3 h. Ranges of 7 h or more give at least 2 h, so tickWidth is never 0
        // and the loop ends.
        double rangeMs = renderer.W() - renderer.X();
        // Without a given tick size, ranges under seven hours get hourly ticks,
        // longer ones about three ticks; ticks are at most one day apart
        long tickWidth = tickSizeMs > 0 ? tickSizeMs : rangeMs < 7 * 60 * 60 * 1000 ?
                TimeUnit.HOURS.toMillis(1) : roundUpToHour((long) (rangeMs / 3));
        if(tickWidth > TimeUnit.DAYS.toMillis(1)) tickWidth = TimeUnit.DAYS.toMillis(1);
        // Starts 10800000 ms (3 h) below the upper value, rounded up to the hour. Each step goes
        // back by tickWidth while it stays at or above the lower value rounded up.
        long current = roundUpToMultiple(((long) renderer.P()[1]) - 10800000, TimeUnit.HOURS.toMillis(1));
        long min = roundUpToMultiple((long) renderer.P()[0], TimeUnit.HOURS.toMillis(1));

        renderer.C(Color.TRANSPARENT);
        renderer.M();
        while (current >= min) {
            renderer.a(current, timeFormat.format(new Date(current)));
            current -= tickWidth;
        }
    }

    /**
     * Rounds up for positive n: (7500, 1000) gives 8000. Exact multiples and negative n are
     * returned as they are, since the remainder is not above 0.
     */
    private static long roundUpToMultiple(long n, long multiple) {
        long rem = n % multiple;
        if(rem > 0) {
            return n + multiple - rem;
        }
        return n;
    }

    /**
     * Floors to a whole hour, so 3h20m becomes 3h.
     */
    private static long roundUpToHour(long n) {
        return floorToMultiple(n, TimeUnit.HOURS.toMillis(1));
    }

    public static a_2 createChartView(Activity activity, ArrayList<ActivityLog> records, SensorInfo sensorData) {
        j.a.f.d_2 dataset = new j.a.f.d_2();
        j.a.g.d_2 renderer = new j.a.g.d_2();

        Date currentDate = new Date();
        // The window runs from 3 days and 3 h before now to 3 h after now, which is 78 h in all.
        long maxDateInMS = currentDate.getTime() + TimeUnit.HOURS.toMillis(3);
        long minDateInMS = currentDate.getTime() - TimeUnit.DAYS.toMillis(3) - TimeUnit.HOURS.toMillis(3);

        if (sensorData != null && (sensorData.isMagneticLike() || sensorData.isWifiTrioSensor())) {
            c_2 openedSeries = new c_2("Opened");
            c_2 closedSeries = new c_2("Closed");
            for (ActivityLog record : records) {
                // Null records and records without a date are skipped only in this branch.
                if (record == null || record.getDate() == null) {
                    continue;
                }
                if (record.isOpened()) {
                    openedSeries.a(record.getDate(), 10.0);
                } else {
                    closedSeries.a(record.getDate(), 10.0);
                }
            }
            dataset.a(openedSeries);
            dataset.a(closedSeries);
            // These two are added in the same order as the opened and closed series above.
            renderer.a(ChartUtils.createCirclePointSeries(activity.getResources().getColor(R.color.activity_chart_orange)));
            renderer.a(ChartUtils.createZeroWidthCirclePointSeries(activity.getResources().getColor(R.color.activity_chart_green)));
        } else {
            dataset.a(ChartUtils.createSeriesFromRecords(records));
            renderer.a(ChartUtils.createDotSeries(activity.getResources().getColor(R.color.activity_chart_default_dot)));
        }
        dataset.a(ChartUtils.createDateRange(minDateInMS, maxDateInMS));
        renderer.a(ChartUtils.createBarSeries(activity.getResources().getColor(R.color.activity_chart)));

        // Every point sits at y 10.0, the middle of this fixed 0–20 y range.
        ChartUtils.styleChart(activity, renderer, minDateInMS, maxDateInMS, 0, 20, activity.getResources().getColor(R.color.activity_chart));
        // This pattern repeats timeFormat's, so keep both in step.
        return ChartFactory.createChart(activity, dataset, renderer, "HH:mm'\n'MM'/'dd");
    }
}
