/*
 * Sets up MPAndroidChart views for a live ECG trace and a trend chart, and sorts health metric
 * values into green, yellow or red levels that map to drawables and strings. ECG samples come in
 * one at a time through addEcgPoint, or in bulk through two Runnable tasks on a shared cached
 * thread pool. Both paths send each sample through updateAxisBounds. As a singleton, this object
 * holds one sample counter and one pair of y bounds for every chart, and setupEcgChart resets
 * them. setupEcgChart must run before samples are added, because it creates the dataset at index 0
 * that each add path writes to.
 */
package com.ralvovo.dragon.ecg.chart

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.CombinedChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.CombinedData
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.utils.ColorTemplate
import com.ralvovo.dragon.health.comgo.common.model.ComgoMetricType
import com.ralvovo.dragon.health.comgo.common.model.ComgoRawInfo
import com.ralvovo.dragon.health.comgo.common.model.ComgoStatusLevel
import com.ralvovo.wwalarmdragon.R
import util.log.Logger
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

public object EcgChartHelper {
    /**
     * A cached pool gives each feed task an idle thread or a new one, so several feeds can run at
     * once and all of them touch the shared counter and bounds below.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    /**
     * Counts samples since the y bounds were last applied to a chart, and goes back to zero once
     * it reaches the caller's total.
     */
    private var sampleCount = 0
    /**
     * The running y bounds start at, and are reset to, the same 31,000–32,000 range that
     * setupEcgChart gives the axis.
     */
    private var axisMax = 32_000f
    private var axisMin = 31_000f

    /**
     * The feed tasks call this with their own total sample count.
     */
    fun adjustAxis(chart: LineChart, rawValue: Int, dataSize: Int) {
        updateAxisBounds(chart, rawValue, dataSize)
    }

    private fun updateAxisBounds(chart: LineChart, rawValue: Int, totalCount: Int) {
        // The counter goes up before the range check, so samples outside 29,000–38,000 still count
        // toward the total even though they never widen the bounds.
        sampleCount++

        if (rawValue > 38_000 || rawValue < 29_000) return
        // Only one bound moves per sample, leaving a 50-unit margin. For example, with bounds
        // 31,000–32,000, a value of 32,100 raises axisMax to 32,150 and a value of 30,900 lowers
        // axisMin to 30,850. The bounds only grow until setupEcgChart resets them.
        if ((rawValue + 50).toFloat() > axisMax) {
            axisMax = (rawValue + 50).toFloat()
        } else if ((rawValue - 50).toFloat() < axisMin) {
            axisMin = (rawValue - 50).toFloat()
        }

        // The widened bounds reach the axis only once every totalCount calls, so a bulk feed
        // changes the axis once rather than for each sample.
        if (sampleCount >= totalCount) {
            sampleCount = 0
            Logger.log("Adjust Chart Axis: %d/%d", axisMax.toInt(), axisMin.toInt())

            val axisLeft = chart.getAxisLeft()
            axisLeft.setAxisMaximum(axisMax)
            axisLeft.setAxisMinimum(axisMin)
        }
    }

    /**
     * FeedHistoryTask sets this to zero before parsing, so the bounds are applied on its last
     * sample.
     */
    fun setSampleCount(count: Int) {
        sampleCount = count
    }

    // ── Metric level classification ────────────────────────────────

    fun classifyLevel(type: ComgoMetricType, value: Int): ComgoStatusLevel {
        // Ranges are checked top to bottom, so a value that fits two ranges takes the first match;
        // heart rate 100 is GREEN, not YELLOW. For the first four metrics, anything outside the
        // GREEN and YELLOW ranges, including zero, is RED.
        return when (type) {
            ComgoMetricType.HEART_RATE -> when {
                value in 60..100 -> ComgoStatusLevel.GREEN
                value in 50..<60 || value in 100..<120 -> ComgoStatusLevel.YELLOW
                else -> ComgoStatusLevel.RED
            }
            ComgoMetricType.BLOOD_PRESSURE_SYS -> when {
                value in 100..<130 -> ComgoStatusLevel.GREEN
                value in 90..<100 || value in 130..<140 -> ComgoStatusLevel.YELLOW
                else -> ComgoStatusLevel.RED
            }
            ComgoMetricType.BLOOD_PRESSURE_DIA -> when {
                value in 60..<90 -> ComgoStatusLevel.GREEN
                value in 50..<60 || value in 90..<100 -> ComgoStatusLevel.YELLOW
                else -> ComgoStatusLevel.RED
            }
            ComgoMetricType.SPO2 -> when {
                // For example, 98 is GREEN, 96 is YELLOW and 94 is RED.
                value > 97 -> ComgoStatusLevel.GREEN
                value in 95..97 -> ComgoStatusLevel.YELLOW
                else -> ComgoStatusLevel.RED
            }
            ComgoMetricType.APG_LEVEL -> when {
                // For these metrics a higher value is worse, checked from the top: 5 or more is
                // RED, 3 to 4 is YELLOW, and anything lower is GREEN.
                value >= 5 -> ComgoStatusLevel.RED
                value >= 3 -> ComgoStatusLevel.YELLOW
                else -> ComgoStatusLevel.GREEN
            }
            ComgoMetricType.MTIRED -> when {
                value >= 70 -> ComgoStatusLevel.RED
                value >= 35 -> ComgoStatusLevel.YELLOW
                else -> ComgoStatusLevel.GREEN
            }
            ComgoMetricType.BLOODCONCENTRATION -> when {
                value >= 70 -> ComgoStatusLevel.RED
                value >= 35 -> ComgoStatusLevel.YELLOW
                else -> ComgoStatusLevel.GREEN
            }
            ComgoMetricType.BLOODAGE -> when {
                // These comparisons are strict, so 55 is still YELLOW and 35 is still GREEN.
                value > 55 -> ComgoStatusLevel.RED
                value > 35 -> ComgoStatusLevel.YELLOW
                else -> ComgoStatusLevel.GREEN
            }
            ComgoMetricType.HRV_NLF -> when {
                value >= 70 -> ComgoStatusLevel.RED
                value >= 35 -> ComgoStatusLevel.YELLOW
                else -> ComgoStatusLevel.GREEN
            }
            ComgoMetricType.HRV_NHF -> when {
                value >= 70 -> ComgoStatusLevel.RED
                value >= 35 -> ComgoStatusLevel.YELLOW
                else -> ComgoStatusLevel.GREEN
            }
            ComgoMetricType.SCORE -> when {
                // Here the direction is reversed and low scores are worse: 50 is RED, 75 is YELLOW
                // and 76 is GREEN.
                value <= 50 -> ComgoStatusLevel.RED
                value <= 75 -> ComgoStatusLevel.YELLOW
                else -> ComgoStatusLevel.GREEN
            }
        }
    }

    /**
     * isHistory picks the history icon set instead of the live-test set.
     */
    fun getLevelIconRes(type: ComgoMetricType, value: Int, isHistory: Boolean): Int =
        getLevelDrawableRes(classifyLevel(type, value), isHistory)

    fun getLevelDrawableRes(level: ComgoStatusLevel, isHistory: Boolean = false): Int =
        if (isHistory) {
            when (level) {
                ComgoStatusLevel.GREEN -> R.drawable.comgo_history_1_green
                ComgoStatusLevel.YELLOW -> R.drawable.comgo_history_1_yellow
                ComgoStatusLevel.RED -> R.drawable.comgo_history_1_red
            }
        } else {
            when (level) {
                ComgoStatusLevel.GREEN -> R.drawable.comgo_test_green
                ComgoStatusLevel.YELLOW -> R.drawable.comgo_test_yellow
                ComgoStatusLevel.RED -> R.drawable.comgo_test_red
            }
        }

    fun getLevelLabelRes(level: ComgoStatusLevel): Int = when (level) {
        ComgoStatusLevel.GREEN -> R.string.comgo_normal
        ComgoStatusLevel.YELLOW -> R.string.comgo_observer
        ComgoStatusLevel.RED -> R.string.comgo_attention
    }

    /**
     * The worst level wins. For example, SYS 125 (GREEN) with DIA 95 (YELLOW) gives YELLOW, and
     * any RED gives RED.
     */
    fun combineBloodPressureLevel(sys: ComgoStatusLevel, dia: ComgoStatusLevel): ComgoStatusLevel = when {
        sys == ComgoStatusLevel.GREEN && dia == ComgoStatusLevel.GREEN -> ComgoStatusLevel.GREEN
        sys == ComgoStatusLevel.RED || dia == ComgoStatusLevel.RED -> ComgoStatusLevel.RED
        else -> ComgoStatusLevel.YELLOW
    }

    fun classifyBloodPressure(sys: String, dia: String): ComgoStatusLevel {
        // The strings are parsed as floats and then truncated, so "129.9" counts as 129 and stays
        // GREEN; a string that is not a number throws NumberFormatException.
        val sysLevel = classifyLevel(ComgoMetricType.BLOOD_PRESSURE_SYS, sys.toFloat().toInt())
        val diaLevel = classifyLevel(ComgoMetricType.BLOOD_PRESSURE_DIA, dia.toFloat().toInt())
        return combineBloodPressureLevel(sysLevel, diaLevel)
    }

    // ── ECG Chart setup ─────────────────────────────────────────────

    fun setupEcgChart(context: Context, chart: LineChart) {
        chart.setDrawGridBackground(false)
        chart.setDrawBorders(false)
        chart.setBackgroundColor(Color.TRANSPARENT)

        chart.description.isEnabled = false
        // setScaleEnabled(false) turns off both X and Y scaling, so X scaling has to be turned
        // back on after it, not before.
        chart.setScaleEnabled(false)
        chart.setScaleXEnabled(true)
        chart.isSelected = false

        chart.setOnChartValueSelectedListener(ChartValueListener(chart))

        val data = LineData()
        data.setValueTextColor(Color.LTGRAY)
        // The data is attached empty. The ECG dataset added below becomes index 0, which
        // addEcgPoint and the feed tasks read.
        chart.setData(data)

        chart.legend.isEnabled = false

        val xl: XAxis = chart.xAxis
        xl.textColor = Color.WHITE
        xl.setDrawGridLines(false)
        xl.setAvoidFirstLastClipping(true)
        xl.setDrawLabels(false)
        xl.setDrawAxisLine(false)
        xl.setDrawGridLines(false)
        xl.isEnabled = true


        val leftAxis: YAxis = chart.axisLeft
        // With the axis inverted, larger raw values are drawn lower on screen.
        leftAxis.isInverted = true
        leftAxis.textColor = Color.WHITE
        leftAxis.setAxisMaximum(32_000f)
        leftAxis.setAxisMinimum(31_000f)

        leftAxis.setDrawLabels(false)
        leftAxis.setDrawGridLines(false)
        leftAxis.setDrawTopYLabelEntry(false)
        leftAxis.setDrawAxisLine(false)
        leftAxis.setSpaceTop(1f)
        leftAxis.setSpaceBottom(20f)


        val rightAxis: YAxis = chart.axisRight
        rightAxis.isEnabled = false

        data.addDataSet(createEcgDataSet(context))

        // Resetting the shared counter and bounds keeps a new trace from inheriting the widening
        // of an earlier one.
        sampleCount = 0
        axisMax = 32_000f
        axisMin = 31_000f
    }

    private fun createEcgDataSet(context: Context): LineDataSet {
        val set = LineDataSet(null, "ECG")
        // The curve smooths between samples, and with circles and value labels off, dense ECG
        // points draw as a plain line.
        set.mode = LineDataSet.Mode.CUBIC_BEZIER
        set.axisDependency = YAxis.AxisDependency.LEFT
        set.color = ColorTemplate.getHoloBlue()
        set.lineWidth = 2f
        set.setDrawCircles(false)
        set.fillAlpha = 65
        set.fillColor = ContextCompat.getColor(context, R.color.comgo_ecg_line)
        set.setDrawValues(false)
        return set
    }

    // ── Live ECG point addition ─────────────────────────────────────

    fun addEcgPoint(chart: LineChart, sampleIndex: Int, yValue: Int) {
        // A fixed total of 300 means live points update the y axis once every 300 additions.
        updateAxisBounds(chart, yValue, 300)

        val data = chart.data

        // The point is always appended to dataset 0, the one setupEcgChart creates.
        data.addEntry(Entry(sampleIndex.toFloat(), yValue.toFloat()), 0)
        data.notifyDataChanged()

        chart.notifyDataSetChanged()
        // Capping the window at 400 x units and scrolling to the newest entry makes the trace move
        // along as points arrive.
        chart.setVisibleXRangeMaximum(400f)
        chart.moveViewToX(data.entryCount.toFloat())
    }

    // ── History / raw data feed ─────────────────────────────────────

    /**
     * Feeds raw ComgoRawInfo samples into the ECG chart.
     */
    fun feedRawData(chart: LineChart, rawData: MutableList<ComgoRawInfo>) {
        // This returns at once; the task runs on the pool and posts the chart update to the UI
        // thread.
        executor.execute(FeedRawTask(chart, rawData))
    }

    /**
     * Feed ECG history hex string into the chart.
     */
    fun feedHistoryData(chart: LineChart, ecgRaw: String) {
        // ecgRaw is parsed on a pool thread as samples of 4 hex characters each.
        executor.execute(FeedHistoryTask(ecgRaw, chart))
    }

    // ── Trend Chart setup ───────────────────────────────────────────

    fun setupTrendChart(context: Context, chart: CombinedChart) {
        // Clearing first removes earlier data, so the no-data text shows until trend data is set.
        chart.clear()

        chart.setNoDataText(context.getString(R.string.no_activity_logs))
        chart.setNoDataTextColor(
            ContextCompat.getColor(context, R.color.comgo_item_label_dark_color)
        )
        chart.setDrawGridBackground(false)
        chart.isHighlightPerDragEnabled = false
        chart.setTouchEnabled(true)
        chart.setDragEnabled(true)
        chart.isScaleYEnabled = false
        chart.isScaleXEnabled = false

        chart.description.isEnabled = false
        chart.axisRight.isEnabled = false
        chart.legend.isEnabled = false

        val xAxis: XAxis = chart.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.setDrawGridLines(false)
        xAxis.setDrawAxisLine(false)
        xAxis.granularity = 1f
        xAxis.setAvoidFirstLastClipping(true)
        // The x axis starts at 0 with a step of 1, so each index gets its own label slot.
        xAxis.axisMinimum = 0f

        val leftAxis: YAxis = chart.axisLeft
        leftAxis.setDrawGridLines(true)
        leftAxis.axisLineColor = Color.LTGRAY
        leftAxis.setDrawAxisLine(false)
        leftAxis.setDrawLimitLinesBehindData(true)
        leftAxis.granularity = 5f

        // Red limit lines at 135 and 85
        val highLine = LimitLine(135f, "")
        val lowLine = LimitLine(85f, "")
        highLine.lineColor = ContextCompat.getColor(context, R.color.comgo_trend_line_red)
        lowLine.lineColor = ContextCompat.getColor(context, R.color.comgo_trend_line_red)
        leftAxis.addLimitLine(highLine)
        leftAxis.addLimitLine(lowLine)

        // Empty combined data to start with
        val combined = CombinedData()
        chart.setData(combined)
    }
}
