/*
 * Draws a horizontal timeline of recorded segments between a start and an end time, and maps touch
 * points back to times and record indices. setSchedule copies the schedule, parses the time range,
 * picks colors and requests a redraw. recalculate runs on every onDraw: it rebuilds the segment
 * array from the records, first in seconds and then scaled to pixels. indexAt and getBoundaryPoint
 * read the positions it produced. A lock guards the schedule, item count and segments, which are
 * written by setSchedule and recalculate and read by drawing and hit-testing.
 */
package com.ralvovo.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.ralvovo.dragon.AppBuildType.ColorResolver;
import com.ralvovo.wwalarmdragon.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RectangleFenceView extends View {
    private final Object lock = new Object();

    /**
     * One piece of the timeline: startOffset and duration give the colored bar, and width gives
     * the gray gap drawn after it. These values hold seconds until recalculate overwrites them
     * with pixels.
     */
    class Segment{
        private int mode;
        private long startOffset;
        private int duration;
        private int width;
        public Point topLeft = new Point(0, 0);
        public Point bottomRight = new Point(0, 0);

        public void setTopLeft(int left, int top){
            topLeft.set(left, top);
        }

        public void setBottomRight(int left, int top){
            bottomRight.set(left, top);
        }

        public int getMode() {
            return mode;
        }

        public void setIndex(int index) {

        }
    }

    public interface WidthUpdateListener {
        void onWidthUpdated();
    }

    private Paint paint = new Paint();
    private IpcamRecordFileInfo schedule;
    private int width;
    private int activeColor;
    private int continueColor;
    private long startTime, endTime;
    /**
     * Index 0 is the leading gap before the first record, and index i+1 is record i, so the array
     * holds one more element than there are records.
     */
    private Segment[] segments;
    private int itemCount = 0;
    private Point origin = new Point(0, 0);
    private WidthUpdateListener updateListener;


    /**
     * The view width minus 12, leaving 6 px on each side; this matches the 6 px added to origin.x
     * in setSchedule.
     */
    float usableWidth;

    public RectangleFenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    private int getScreenWidth() {
        return getWidth();
    }

    public void setSchedule(Activity activity, IpcamRecordFileInfo schedule, Point point, String startTimeStr, String endTimeStr) {
        synchronized (lock) {
            this.schedule = schedule == null ? null : (IpcamRecordFileInfo) schedule.clone();
            // itemCount is taken inside the same lock as the schedule, so the count always matches
            // the stored schedule.
            itemCount = schedule == null ? 0 : schedule.getRecordCount();
        }
        // The caller's Point object is kept and shifted in place, so the caller sees the +6 too,
        // and passing the same Point again shifts it a second time.
        this.origin = point;
        this.origin.x += 6;

        // Both bounds are in epoch seconds; a string that cannot be parsed yields 0.
        startTime = parseTime(startTimeStr);
        endTime = parseTime(endTimeStr);

        activeColor = ColorResolver.getThemeColor(activity);
        continueColor = activity.getResources().getColor(R.color.file_continue);
        postInvalidate();
        // Recalculating here, and not only in the scheduled draw, updates positions right away for
        // indexAt and getBoundaryPoint.
        recalculate();
    }

    public long timeAt(Point touchPoint) {
        long totalDuration = endTime - startTime;
        // Linear interpolation over the usable width. With start 0, end 3600 s and usableWidth
        // 600, x = 150 gives 150 * 3600 / 600 = 900 s. x is used as given, without subtracting
        // origin.
        return startTime + (long) touchPoint.x * ((int)totalDuration) / ((int)usableWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        recalculate();
        if(segments == null) {
            return;
        }
        paint.setColor(Color.GRAY);
        paint.setStyle(Paint.Style.FILL);

        synchronized (lock) {
            for (Segment segment : segments) {
                // Mode 1 uses the theme color and any other mode uses the continue color. The gray
                // gap starts at the bar's right edge and runs width pixels.
                if ("1".equals("" + segment.getMode())) {
                    paint.setColor(activeColor);
                } else {
                    paint.setColor(continueColor);
                }
                canvas.drawRect(segment.topLeft.x, segment.topLeft.y,
                        segment.bottomRight.x, segment.bottomRight.y, paint);
                paint.setColor(Color.LTGRAY);
                canvas.drawRect(segment.bottomRight.x, segment.topLeft.y,
                        segment.bottomRight.x + segment.width, segment.bottomRight.y, paint);
            }
        }

        // The listener fires after every draw, so it can read the positions that were just
        // computed.
        if(updateListener != null) {
            updateListener.onWidthUpdated();
        }

    }

    public void setWidthUpdateListener(WidthUpdateListener listener) {
        this.updateListener = listener;
    }

    /**
     * Segment count minus one equals the record count; 0 when no segments exist.
     */
    public int getLastIndex() {
        if(segments != null) {
            return segments.length - 1;
        }
        else {
            return 0;
        }
    }
    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the default time zone and returns epoch seconds; any
     * failure, including null input, returns 0.
     */
    public long parseTime(String timeStr) {
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            Date date = parser.parse(timeStr);
            return date.getTime() / 1000;
        } catch (Exception ex) {
            return 0;
        }

    }


    public void recalculate() {
        int totalWidth = 0;

        synchronized (lock) {
            try {
                segments = new Segment[itemCount + 1];

                for(int i = 0; i < segments.length; i++) {
                    segments[i] = new Segment();
                }

                // With records, the leading gap runs from startTime to the first record's time
                // text; with none, it spans the whole range.
                if(segments.length > 1) {
                    ScheduleRecord scheduleEvent = schedule.getRecord(0);
                    segments[0].startOffset = 0;
                    segments[0].duration = 0;
                    segments[0].width = (int) (parseTime(scheduleEvent.getTimeText()) - startTime);
                    segments[0].mode = 0;
                }
                else if(segments.length == 1) {
                    segments[0].startOffset = 0;
                    segments[0].duration = 0;
                    segments[0].width = (int) (endTime - startTime);
                    segments[0].mode = 0;
                }

                // Record i fills segment i+1. Its bar runs from the time text to the created text,
                // and its gap reaches the next record's time, or endTime for the last record. For
                // example, start 0, a record from 100 to 160 s and the next at 300 s give
                // startOffset 100, duration 60 and width 140.
                for (int i = 0; i < segments.length - 1; i++) {
                    ScheduleRecord scheduleEvent = schedule.getRecord(i);
                    long bodyStartTime = parseTime(scheduleEvent.getTimeText());
                    long bodyEndTime = parseTime(scheduleEvent.getCreatedText());

                    segments[i + 1].startOffset = bodyStartTime - startTime;

                    segments[i + 1].duration = (int) (bodyEndTime - bodyStartTime);
                    if (i < segments.length - 2) {
                        ScheduleRecord nextScheduleEvent = schedule.getRecord(i + 1);
                        segments[i + 1].width = (int) (parseTime(nextScheduleEvent.getTimeText()) - bodyEndTime);
                    } else {
                        segments[i + 1].width = (int) (endTime - bodyEndTime);
                    }
                    // The state string is parsed as an integer, so a non-numeric state throws and
                    // is caught below.
                    segments[i + 1].mode = (int) Integer.valueOf(scheduleEvent.getState()).longValue();
                }
            } catch (Exception ex) {
                // After an exception, the segments not yet filled keep zero values, but the
                // scaling below still runs on the whole array.
                ex.printStackTrace();
            }

            totalWidth = (int) (endTime - startTime);

            width = getScreenWidth();
            usableWidth = width - 12;

            // Converts seconds to pixels as value * usableWidth / totalWidth; with usableWidth 600
            // over 3600 s, a 60 s bar becomes 10 px. Record bars get at least 1 px, segment 0 gets
            // no bar, and every gap gets 1 px added.
            for (int i = 0; i < segments.length; i++) {
                int startX = Math.round(usableWidth * segments[i].startOffset / (float) totalWidth);
                int duration = Math.round(usableWidth * segments[i].duration / (float) totalWidth);
                int segmentWidth = Math.round(usableWidth * segments[i].width / (float) totalWidth);
                segments[i].startOffset = startX;
                segments[i].duration = (i == 0 ? 0 : ((duration > 0 ? (duration + 0) : 1) + 0));
                segments[i].width = segmentWidth + 1;
            }
            for (int i = 0; i < segments.length; i++) {
                // Bars are 100 px tall, centered vertically in the view height and offset by
                // origin.
                segments[i].setTopLeft(origin.x + (int) segments[i].startOffset, origin.y + (getHeight() - 100) / 2);
                segments[i].setBottomRight(origin.x + (int) segments[i].startOffset + segments[i].duration, origin.y + (getHeight() - 100) / 2 + 100);
                segments[i].setIndex(i);
            }
        }
    }



    /**
     * Tests only record segments (index 1 on) whose bar lies within 10 px above or below y. It
     * keeps the one whose bar center is nearest in x; with >=, ties go to the later record.
     * Returns that segment index minus one as the record index, or -1 when no bar is in the
     * vertical band or every center is farther than the view width.
     */
    public int indexAt(Point point) {
        int x = point.x;
        int y = point.y;

        int distance = getScreenWidth();
        int index = -1;

        synchronized(lock) {
            for (int i = 1; i < segments.length; i++) {
                if (y > (segments[i].topLeft.y - 10) && y < (segments[i].bottomRight.y + 10)) {
                    int d = Math.abs(x - (segments[i].topLeft.x + segments[i].bottomRight.x) / 2);
                    if (distance >= d) {
                        distance = d;
                        index = i - 1;
                    }
                }
            }
        }
        return index;
    }

    /**
     * Converts the record index to its segment index and returns a new Point at that bar's
     * top-left corner; returns null when segments are absent or the index is past the last record.
     */
    public Point getBoundaryPoint(int index) {
        int segmentIndex = index + 1;
        synchronized(lock) {
            if (segments == null || segmentIndex >= segments.length)
                return null;

            Point point = new Point();
            point.x = segments[segmentIndex].topLeft.x;
            point.y = segments[segmentIndex].topLeft.y;

            return point;
        }

    }


}
