/*
 * Shows a sensor's energy log as an achartengine chart of summed kWh bars, and can share the same
 * data as a CSV file. Records come from SensorDataManager and are sorted in loadEnergyRecords,
 * which runs on each resume and whenever an ENERGY_LOG packet reaches update. refreshView then
 * sets the x range, and populateChart redraws the labels and bars. A pinch handled by
 * EnergyScaleListener switches between a day-step overview and a one-hour-step window centred on
 * viewStart; only the zoomed view pans, and each pan calls populateChart again. The share action
 * runs buildCsvLines, saveCsvFile and shareCsvFile in that order, with csvLines and csvFile
 * carrying state between them.
 */
package com.ralvovo.dragon.automation;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionItem;
import com.ralvovo.model.ProductTourManager;
import com.ralvovo.model.TimedValue;
import com.ralvovo.utils.CsvCacheUtils;
import com.ralvovo.utils.CsvWriter;
import com.ralvovo.wwalarmdragon.R;

import app.proto.packet.Packet;
import app.control.SensorDataManager;

import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.chart.XYChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

public class EnergyLogActivity extends BaseActivity implements Observer, PanListener {
    /**
     * Turns a whole pinch into one zoom decision: scale holds the product of every scale factor
     * since the last gesture ended, so only the net change counts. For example, factors 1.2 and
     * 0.9 give 1.08, which is a zoom in.
     */
    class EnergyScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        float scale = 1.0f;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            this.scale *= detector.getScaleFactor();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            boolean zoomIn = this.scale > 1.0f;
            double[] xy;
            // Zooming in centres the hour window on the time under the midpoint of the first and
            // second fingers' down positions, both recorded by the touch listener in onCreate;
            // refreshView later clamps that centre into range.
            if (zoomIn && !EnergyLogActivity.this.zoomed) {
                xy = EnergyLogActivity.this.chartData.toRealPoint((EnergyLogActivity.this.touchDownX + EnergyLogActivity.this.secondTouchX) / 2.0f, 0.0f);
                EnergyLogActivity.this.viewStart = (long) xy[0];
                Log.d("EnergyLogActivity", "Scale on: " + new SimpleDateFormat("M-d HH:mm", Locale.getDefault()).format(new Date(EnergyLogActivity.this.viewStart)));
                EnergyLogActivity.this.chartRenderer.isZoomEnabled();
                EnergyLogActivity.this.zoomed = true;
                EnergyLogActivity.this.refreshView();
            } else if (!zoomIn && EnergyLogActivity.this.zoomed) {
                EnergyLogActivity.this.zoomed = false;
                EnergyLogActivity.this.refreshView();
            }
            // Reset so the next gesture starts from a neutral product.
            this.scale = 1.0f;
        }
    }

    /**
     * Day labels for the overview, and hour over date on two lines for the zoomed view.
     */
    private static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("M/d", Locale.getDefault());
    private static final SimpleDateFormat HOUR_FORMAT = new SimpleDateFormat("HH:mm\nM/d", Locale.getDefault());
    /**
     * CSV rows built by buildCsvLines; the list is emptied when there is no positive record, which
     * saveCsvFile and shareCsvFile treat as no data.
     */
    private ArrayList<String> csvLines;
    /**
     * The last file written for sharing; it is replaced on each share, deleted in onDestroy and
     * null after a failed write.
     */
    private File csvFile;
    /**
     * Sorted records from SensorDataManager, or null when it returns none.
     */
    private ArrayList<TimedValue> energyRecords;
    private XYMultipleSeriesDataset dataSet;
    private XYSeries energySeries;
    private XYChart chartData;
    XYMultipleSeriesRenderer chartRenderer;
    XYSeriesRenderer pointStyle;
    private GraphicalView chartView;
    private String sensorId;
    private int showDays;
    private String sensorName;
    /**
     * Centre of the zoomed window in epoch milliseconds, set from the pinch position and clamped
     * by refreshView.
     */
    private long viewStart;
    /**
     * Newest and oldest label times for the current mode, set by refreshView.
     */
    long viewMax;
    long viewMin;
    /**
     * Width of one label step and one summed bar: one hour when zoomed, otherwise one, two or five
     * days depending on showDays.
     */
    long stepMillis;
    boolean zoomed;
    private float secondTouchX;
    private float touchDownX;

    public EnergyLogActivity() {
        this.viewStart = 0;
        this.showDays = 7;
        this.zoomed = false;
        this.csvLines = new ArrayList<>();
    }

    /**
     * Merges positive records into one row per hour label from formatTimeLabel, in record order.
     * Only consecutive records sharing a label are merged, so a label that returns after a
     * different one starts a new row. Records of zero or less are skipped. Example: 0.1 at 14:10
     * and 0.2 at 14:50 both label as 15:00 and give one row ending 0.3000.
     */
    private void buildCsvLines() {
        String currentDate = null;
        double energySum = 0d;
        // Four decimal places, e.g. 0.3 prints as 0.3000.
        DecimalFormat twoDecimals = new DecimalFormat("0.0000");
        this.csvLines.clear();
        this.csvLines.add("Time and Date, kWh");
        if (this.energyRecords != null) {
            for (TimedValue timedValue : this.energyRecords) {
                if (timedValue.getValue() > 0) {
                    String date = formatTimeLabel(timedValue.getTimestamp());
                    double value = timedValue.getValue();
                    if (currentDate == null) {
                        currentDate = date;
                        energySum = value;
                    } else if (currentDate.equals(date)) {
                        energySum += value;
                    } else {
                        this.csvLines.add(currentDate + ", " + twoDecimals.format(energySum));
                        currentDate = date;
                        energySum = value;
                    }
                }
            }
        }
        // Emits the row still being summed when the loop ends.
        if (currentDate != null) {
            this.csvLines.add(currentDate + ", " + twoDecimals.format(energySum));
            return;
        }
        // With no positive record the header is removed too, so the list is empty and the save and
        // share steps report no data.
        this.csvLines.clear();
    }

    /**
     * Sets the chart's fixed look. The pan setting here is replaced by refreshView according to
     * the zoom state, and the library's own zoom is off because EnergyScaleListener handles
     * pinching.
     */
    private void configureRenderer() {
        this.chartRenderer.setMargins(new int[]{100, -1, 50, 0});
        this.chartRenderer.setYLabelsAlign(Paint.Align.LEFT);
        this.chartRenderer.setYLabelsPadding(spToPx(-1));
        this.chartRenderer.setShowLegend(false);
        this.chartRenderer.setShowGrid(true);
        this.chartRenderer.setShowLabels(true);
        this.chartRenderer.setApplyBackgroundColor(true);
        this.chartRenderer.setBackgroundColor(-1);
        this.chartRenderer.setMarginsColor(-1);
        this.chartRenderer.setAxesColor(-12303292);
        this.chartRenderer.setLabelsColor(-16777216);
        this.chartRenderer.setXLabelsColor(-16777216);
        this.chartRenderer.setYLabelsColor(0, -16777216);
        this.chartRenderer.setGridColor(-12303292);
        this.chartRenderer.setChartTitleColor(-16777216);
        this.chartRenderer.setChartTitleTextSize(spToPx(16));
        this.chartRenderer.setLegendTextSize(spToPx(14));
        this.chartRenderer.setLabelsTextSize(spToPx(14));
        this.chartRenderer.setPointSize(8.0f);
        this.chartRenderer.setPanEnabled(true, false);
        this.chartRenderer.setZoomEnabled(false, false);
    }

    /**
     * Rounds time up to the next multiple of base: 5400000 with base 3600000 gives 7200000, and an
     * exact multiple is returned as is. A negative time has a remainder of zero or less and is
     * also returned unchanged.
     */
    private long ceilTo(long time, long base) {
        long remain = time % base;
        if (remain > 0) {
            return (time + base) - remain;
        }
        return time;
    }

    private long ceilToHour(long time) {
        return ceilTo(time, 3600000L);
    }

    /**
     * Must run before configureRenderer and before the chart view is built, since both use the
     * renderer and dataset created here.
     */
    private void createChartObjects() {
        this.energySeries = new XYSeries("Energy");
        this.dataSet = new XYMultipleSeriesDataset();
        this.dataSet.addSeries(this.energySeries);
        this.pointStyle = new XYSeriesRenderer();
        this.pointStyle.setPointStyle(PointStyle.CIRCLE);
        this.pointStyle.setPointStrokeWidth(3.0f);
        this.pointStyle.setLineWidth(3.0f);
        this.chartRenderer = new XYMultipleSeriesRenderer();
        this.chartRenderer.addSeriesRenderer(this.pointStyle);
    }

    /**
     * Order matters: saveCsvFile writes the rows built first, and shareCsvFile needs the file that
     * saveCsvFile leaves in csvFile.
     */
    private void shareEnergyLog() {
        buildCsvLines();
        saveCsvFile();
        shareCsvFile();
    }

    @SuppressLint({"SetWorldReadable"})
    private void saveCsvFile() {
        // Also covers the no-positive-record case, where buildCsvLines clears the list.
        if (this.csvLines == null || this.csvLines.size() == 0) {
            Log.i("EnergyLogActivity", "Empty energy data.");
            return;
        }
        String fileName = "energy_usage_" + this.sensorName + "_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Calendar.getInstance().getTime()) + ".csv";
        // Removes the file from an earlier share before a new timestamped name replaces it.
        if (this.csvFile != null && this.csvFile.exists()) {
            boolean deleted = this.csvFile.delete();
            Log.d("EnergyLogActivity", String.format(Locale.getDefault(), "Delete %s: %b", new Object[]{this.csvFile.getPath(), Boolean.valueOf(deleted)}));
        }
        this.csvFile = CsvCacheUtils.getCsvFile(this, fileName);
        // Without a file from CsvCacheUtils, falls back to a path relative to the process's
        // working directory.
        if (this.csvFile == null) {
            this.csvFile = new File(fileName);
        }
        try {
            // Writes only while external storage reports mounted; otherwise the user is told and
            // csvFile is cleared, so shareCsvFile returns without sharing.
            if (Environment.getExternalStorageState().equals("mounted")) {
                FileWriter treeWriter = new FileWriter(this.csvFile, false);
                CsvWriter writer = new CsvWriter(treeWriter);
                for (String line : this.csvLines) {
                    // Each prepared row goes to the writer as one value.
                    writer.writeValue(line);
                }
                writer.flush();
                writer.close();
            } else {
                DragonUiHelper.showShortToast(this, getString(R.string.no_external_storage_on_phone), false);
                this.csvFile.delete();
                this.csvFile = null;
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            this.csvFile.delete();
            this.csvFile = null;
            DragonUiHelper.showShortToast(this, getString(R.string.smart_plug_energy_no_data), false);
            return;
        }
        // The second argument being false makes the file readable by everyone, not only the owner.
        boolean readable = this.csvFile.setReadable(true, false);
        Log.d("EnergyLogActivity", this.csvFile.getPath() + " is readable: " + readable);
    }

    /**
     * Sends the saved file through a chooser. Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets
     * the receiving app read the content URI that FileProvider creates for the file.
     */
    private void shareCsvFile() {
        if (this.csvLines != null && this.csvLines.size() != 0) {
            // saveCsvFile skipped or failed the write and has already shown its own toast.
            if (this.csvFile == null) {
                return;
            }
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("application/octet-stream");
            shareIntent.addFlags(1);
            shareIntent.putExtra("android.intent.extra.STREAM", FileProvider.getUriForFile(this, "com.ralvovo.wwalarmdragon.provider", this.csvFile));
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));
        } else {
            DragonUiHelper.showShortToast(this, getString(R.string.smart_plug_energy_no_data), false);
        }
    }

    /**
     * Returns local midnight for time: it shifts into local time by the zone offset at that
     * instant, floors to whole days, then shifts back. Example with offset -7200000 and time
     * 90000000: 90000000 - 7200000 = 82800000 floors to 0, and 0 + 7200000 gives 7200000.
     */
    private long startOfDay(long time) {
        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getOffset(time);
        return floorTo(time + ((long) offset), 86400000) - ((long) offset);
    }

    /**
     * Rounds down to a multiple of base, e.g. 5400000 with base 3600000 gives 3600000.
     */
    private long floorTo(long time, long base) {
        return time - (time % base);
    }

    private long floorToHour(long time) {
        return floorTo(time, 3600000L);
    }

    /**
     * Chooses the step and x range for the current mode, then rebuilds the series. showDays over
     * 14 uses five-day steps, over 7 uses two-day steps with seven steps shown, and otherwise
     * one-day steps; six steps are shown in the first and last cases. When zoomed, the step is one
     * hour with five steps visible.
     */
    private void refreshView() {
        long start;
        long currentTime;
        if (this.sensorName != null) {
            this.chartRenderer.setChartTitle(this.sensorName);
        }
        long addition = 86400000;
        int days = 6;
        stepMillis = 86400000;
        if (this.showDays > 14) {
            addition = 432000000;
            stepMillis = 432000000;
        } else if (this.showDays > 7) {
            addition = 172800000;
            stepMillis = 172800000;
            days = 7;
        }
        // Number of steps that fit in the visible range
        int visibleSteps = days;
        if (this.zoomed) {
            visibleSteps = 5;
            stepMillis = 3600000;
        }
        // Left padding of one and a quarter steps, e.g. 4500000 for a one-hour step.
        long another = (stepMillis / 4) + stepMillis;
        long diff;
        // When zoomed, viewMin to viewMax spans the same days as the overview, so panning reaches
        // that whole range. With a one-hour step, diff is 9000000, half of five steps, and
        // viewStart is pushed inward until viewStart ± diff fits between viewMin and viewMax. If
        // the range is narrower than that, the upper clamp wins.
        if (this.zoomed) {
            this.viewMax = floorToHour(System.currentTimeMillis());
            this.viewMin = startOfDay(this.viewMax - ((long) days * addition)) + 3600000;
            this.chartRenderer.setPanLimits(new double[]{(double) (this.viewMin - another), (double) (stepMillis + this.viewMax), 0.0d, 0.0d});
            diff = (stepMillis * ((long) visibleSteps)) / 2;
            start = this.viewStart - diff;
            currentTime = this.viewMin;
            if (start < currentTime) {
                this.viewStart = diff + currentTime;
            }
            start = this.viewStart + diff;
            currentTime = this.viewMax;
            if (start > currentTime) {
                this.viewStart = currentTime - diff;
            }
            // The axis adds one step on the right and the padding on the left, e.g. viewStart -
            // 13500000 to viewStart + 12600000 for a one-hour step.
            this.chartRenderer.setXAxisMax((double) (stepMillis + (this.viewStart + diff)));
            this.chartRenderer.setXAxisMin((double) ((this.viewStart - diff) - another));
        } else {
            // The overview ends at today's local midnight; with showDays 7 the labels cover the
            // six days before it plus today.
            this.viewMax = startOfDay(System.currentTimeMillis());
            this.viewMin = this.viewMax - (((long) visibleSteps) * stepMillis);
            this.chartRenderer.setXAxisMax((double) (stepMillis + this.viewMax));
            this.chartRenderer.setXAxisMin((double) (this.viewMin - another));
        }
        this.energySeries.clear();
        populateChart();
        if (this.zoomed) {
            this.chartRenderer.setPanEnabled(true, false);
        } else {
            this.chartRenderer.setPanEnabled(false, false);
        }
    }

    /**
     * Rebuilds the x labels, the summed bars and the y labels. panApplied() also calls this.
     */
    private void populateChart() {
        long xmin;
        long xmax;
        if (this.zoomed) {
            long graphMin = (long) this.chartRenderer.getXAxisMin();
            long graphMax = (long) this.chartRenderer.getXAxisMax();
            // Zoomed, the first label is the first whole hour at least 1.25 steps past getXAxisMin(). The
            // last label is capped at viewMax.
            xmin = ceilToHour(graphMin + stepMillis + (stepMillis / 4));
            xmax = Math.min(floorToHour(graphMax), this.viewMax);
        } else {
            xmin = this.viewMin;
            xmax = this.viewMax;
        }
        // Zero automatic labels, so only the text labels added below appear on the x axis.
        this.chartRenderer.setXLabels(0);
        SimpleDateFormat xFormat = this.zoomed ? HOUR_FORMAT : DAY_FORMAT;
        this.chartRenderer.clearXTextLabels();
        long xstart;
        long xstep;
        // Labels run from xmax back to xmin in whole steps, so they line up with the bar positions
        // computed below.
        for (xstep = xmax; xstep >= xmin; xstep -= stepMillis) {
            xstart = xstep;
            this.chartRenderer.addXTextLabel(xstart, xFormat.format(new Date(xstart)));
        }
        this.energySeries.clearSeriesValues();
        double min = 0.0d;
        double max = 0d;
        boolean noData = true;
        if (this.energyRecords != null && this.energyRecords.size() > 0) {
            double sumValue = 0d;
            boolean hasIntervalValue = false;
            long intervalEnd;
            long intervalStart;
            // When zoomed, an hour bar at x covers (x - 1 h, x]. Otherwise intervalEnd is the last
            // millisecond of the label's day, so a one-day bar at midnight x covers that whole day
            // and a two-day bar also covers the day before.
            if (this.zoomed) {
                intervalEnd = xmax;
            } else {
                intervalEnd = xmax + 86399999;
            }
            intervalStart = intervalEnd - stepMillis;
            // Walk the records from newest to oldest, summing each interval
            int i = this.energyRecords.size() - 1;
            while (i >= 0) {
                TimedValue v = this.energyRecords.get(i);
                // A record inside the current interval is added if it is not negative and always
                // consumed, moving to the next older record.
                if (v.getTimestamp() <= intervalEnd && v.getTimestamp() > intervalStart) {
                    if (v.getValue() >= 0.0d) {
                        sumValue += v.getValue();
                        hasIntervalValue = true;
                    }
                    i--;
                    continue;
                }
                // A record newer than the current interval is skipped.
                if (v.getTimestamp() > intervalStart) {
                    i--;
                    continue;
                }
                // A record older than the interval closes it, emitting its bar only if it had a
                // value. The interval then steps back without advancing i, so the same record is
                // tested against the older interval.
                if (hasIntervalValue) {
                    this.energySeries.add((double) xmax, sumValue);
                    if (max == 0d || sumValue > max) {
                        max = sumValue;
                    }
                    noData = false;
                }
                xmax -= stepMillis;
                intervalEnd -= stepMillis;
                intervalStart -= stepMillis;
                sumValue = 0d;
                hasIntervalValue = false;
                // Stops once the labelled range is passed; the sum was just reset, so the block
                // after the loop adds nothing twice.
                if (xmax < xmin) {
                    break;
                }
            }
            // If the records ran out before the range did, emits the last open interval.
            if (hasIntervalValue) {
                this.energySeries.add((double) xmax, sumValue);
                if (max == 0d || sumValue > max) {
                    max = sumValue;
                }
                noData = false;
            }
        }
        // With no bar, the series still gets one point at (0, 0).
        if (noData) {
            this.energySeries.add(0.0d, 0.0d);
        }
        // Floor of about 0.0004 on the y scale, so an all-zero or tiny chart still gets y labels
        // about 0.0001 apart.
        if (max < 0.00039999998989515007d) {
            max = 0.00039999998989515007d;
        }
        // Four equal steps up to max, plus a fifth of a step above it. For max 2.0 the labels are
        // 0, 0.5, 1.0, 1.5 and 2.0, and 2.1 is passed to setYAxisMax().
        double yaxis = (max - 0.0d) / 4.0d;
        double space = yaxis / 5.0d;
        this.chartRenderer.setYAxisMin(0.0d);
        this.chartRenderer.setYAxisMax(max + space);
        this.chartRenderer.setYLabels(0);
        this.chartRenderer.clearYTextLabels();
        for (int i = 0; i < 4; i++) {
            // Locale.US keeps a dot as the decimal mark whatever the device locale.
            this.chartRenderer.addYTextLabel(min, String.format(Locale.US, "%.4f", min));
            min += yaxis;
        }
        this.chartRenderer.addYTextLabel(min, String.format(Locale.US, "%.4f kWh", min));
    }

    /**
     * Converts sp to pixels with the display metrics; unit 2 is TypedValue.COMPLEX_UNIT_SP, so
     * sizes follow the user's font scale.
     */
    private float spToPx(int sp) {
        return TypedValue.applyDimension(2, (float) sp, getResources().getDisplayMetrics());
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.energy_log);
        Intent intent = getIntent();
        if (intent != null) {
            this.sensorName = intent.getStringExtra("sensor_name");
            this.sensorId = intent.getStringExtra("sensor_id");
            // show_days arrives as a string; a value that does not parse leaves the default of 7.
            String showdays = intent.getStringExtra("show_days");
            if (showdays != null) {
                try {
                    this.showDays = Integer.parseInt(showdays);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
            actionBar.setTitle(getString(R.string.smart_plug_energy));
            actionBar.addItemOfType(ActionItem.ActionType.Share, R.id.action_bar_share);
            // Item id -1 closes the screen; any other item is the share action, which runs only
            // when guardSnapshotView returns false.
            actionBar.setOnActionBarListener(itemId -> {
                            if (itemId == -1) {
                                EnergyLogActivity.this.finish();
                            } else if (!ProductTourManager.guardSnapshotView(EnergyLogActivity.this)) {
                                shareEnergyLog();
                            }
                        });
            // Paired with deleteObserver in onDestroy.
            SensorDataManager.getInstance().addObserver(this);
            createChartObjects();
            configureRenderer();
            if (this.chartView == null) {
                this.chartData = new RangeTickGenerator(this.dataSet, this.chartRenderer);
                this.chartView = new GraphicalView(this, this.chartData);
                ((FrameLayout) findViewById(R.id.chart)).addView(this.chartView);
            }
            ScaleGestureDetector scaleDetector = new ScaleGestureDetector(this, new EnergyScaleListener());
            // Every event goes to the scale detector first. Action 0 (ACTION_DOWN) and 5
            // (ACTION_POINTER_DOWN) record the first and second fingers' x for the zoom centre.
            // The event counts as handled if either the chart view or the detector used it.
            this.chartView.setOnTouchListener((v, ev) -> {
                            boolean handledByScale = scaleDetector.onTouchEvent(ev);
                            switch (ev.getActionMasked()) {
                                case 0:
                                    touchDownX = ev.getX();
                                    break;
                                case 5:
                                    secondTouchX = ev.getX();
                                    break;
                            }
                            return (chartView.onTouchEvent(ev)) || handledByScale;
                        });
            // Each pan calls panApplied, which relabels and re-sums for the new axis range.
            this.chartView.addPanListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SensorDataManager.getInstance().deleteObserver(this);
        // Removes the last shared CSV file when the screen is destroyed.
        if (this.csvFile != null && this.csvFile.exists()) {
            boolean deleted = this.csvFile.delete();
            Log.d("EnergyLogActivity", String.format(Locale.getDefault(), "Delete %s: %b", new Object[]{this.csvFile.getPath(), Boolean.valueOf(deleted)}));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return to the screen, so data that changed in the meantime is shown.
        loadEnergyRecords();
    }

    public void loadEnergyRecords() {
        this.energyRecords = SensorDataManager.getInstance().getEnergyLogs(this.sensorId);
        if (this.energyRecords != null) {
            // Sorted by TimedValue's natural order; populateChart walks from the last element
            // backwards and buildCsvLines merges neighbours, so both depend on this order.
            Collections.sort(this.energyRecords);
        }
        refreshView();
    }

    @Override
    public void panApplied() {
        populateChart();
    }

    @Override
    public void update(Observable observable, Object data) {
        try {
            // Non-Packet data, or a failure reading the group name, is caught and printed. Only
            // ENERGY_LOG packets reload, on the UI thread because the reload changes the chart.
            if (((Packet) data).getGroupName().equals("ENERGY_LOG")) {
                runOnUiThread(this::loadEnergyRecords);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Labels a record with the end of its hour: a time exactly on the hour keeps its own hour, and
     * anything later moves to the next hour. Examples: 14:00:00 gives 14:00, 14:25:10 gives 15:00,
     * and 23:30 on 03/05 gives 00:00 03/06.
     */
    private String formatTimeLabel(long timestamp) {
        Date d = new Date(timestamp);
        SimpleDateFormat date = new SimpleDateFormat("MM/dd", Locale.getDefault());
        SimpleDateFormat hour = new SimpleDateFormat("HH", Locale.getDefault());
        SimpleDateFormat min = new SimpleDateFormat("mmss", Locale.getDefault());
        SimpleDateFormat full = new SimpleDateFormat("HH:mm MM/dd", Locale.getDefault());
        if (Integer.parseInt(min.format(d)) <= 0) {
            return full.format(d);
        }
        Date nd = new Date(3600000L + timestamp);
        return hour.format(nd) + ":00 " + date.format(nd);
    }
}
