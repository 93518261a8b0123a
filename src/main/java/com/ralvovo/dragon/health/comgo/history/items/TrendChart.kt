/*
 * Turns a list of blood pressure history items into chart data: one candle per measurement
 * spanning diastolic to systolic, plus a heart rate line. buildTrendData empties the shared lists,
 * lets populate fill them, and then wraps them into candle and line data sets. Each call to
 * addCandles adds one entry at the same x to all seven candle lists, so the lists stay the same
 * length. Only the list for the item's status gets real top and end caps. The x axis formatter
 * reads the same labels list, so its labels always belong to the latest buildTrendData call.
 */
package com.ralvovo.dragon.health.comgo.history.items

import android.content.Context
import android.graphics.Paint
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.data.CandleData
import com.github.mikephil.charting.data.CandleDataSet
import com.github.mikephil.charting.data.CandleEntry
import com.github.mikephil.charting.data.CombinedData
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.interfaces.datasets.ICandleDataSet
import com.ralvovo.dragon.ecg.chart.EcgChartHelper
import com.ralvovo.dragon.health.comgo.common.model.ComgoStatusLevel
import com.ralvovo.dragon.health.comgo.history.data.HistoryItem
import com.ralvovo.utils.DateUtils
import com.ralvovo.wwalarmdragon.R

/**
 Object for rendering the trend diagram of the comgo device. Contains all functionality for processing and color coding the different trend diagram classes's.
 */
object TrendChart {

    /**
     * Chart side status: EMPTY draws nothing visible, and the other three pick which colored cap
     * lists get real entries.
     */
    enum class TrendStatus{
        EMPTY,RED, YELLOW, GREEN
    }

    enum class CandlePart{
        BODY, TOP, END
    }

    /**
     * Pairs the combined data with the formatter that turns x positions back into the labels
     * collected while the chart was filled.
     */
    data class TrendData(val combinedData: CombinedData, val xAisFormat: IAxisValueFormatter)

    /**
     * Build the trend diagram data.
     * @param context current context
     * @param historyList list of historical entries
     * @return full trend data for the given list
     */
    fun buildTrendData(context: Context, historyList: ArrayList<HistoryItem>): TrendData{
        /**
         * The lists are shared object state, so clearAll must run before populate, or entries from
         * an earlier call would be added again.
         */
        val combined = CombinedData()
        clearAll()
        populate(historyList)
        combined.setData(createCandleData(context))
        combined.setData(createLineData(context, lineEntries))
        return TrendData(combined, XAxisLabelFormatter)
    }

    /**
     * Holds the gray body of each measurement; its index matches the same x in every cap list
     * below.
     */
    private val bodies = ArrayList<CandleEntry>()
    private val greenTops = ArrayList<CandleEntry>()
    private val greenEnds = ArrayList<CandleEntry>()
    private val redTops = ArrayList<CandleEntry>()
    private val redEnds = ArrayList<CandleEntry>()
    private val yellowTops = ArrayList<CandleEntry>()
    private val yellowEnds = ArrayList<CandleEntry>()
    /**
     * Only measurements with values get a point here, so this list can be shorter than the candle
     * lists and can skip x positions.
     */
    private val lineEntries = ArrayList<Entry>()
    /**
     * Holds one label per x position, with index 0 for the placeholder, so a label's index equals
     * its x value.
     */
    private val labels = ArrayList<String>()

    private fun addLinePoint(x: Float, y: Float){
        lineEntries.add(Entry(x, y))
    }

    /**
     * Adds exactly one entry to each of the seven lists for every status. A status that doesn't
     * apply gets a flat emptyCandle, which keeps the set sizes equal. valueA is the lower value
     * and valueB the upper one; populate passes diastolic first.
     */
    private fun addCandles(x: Float, status: TrendStatus, valueA: Float, valueB: Float){
        when (status) {
            TrendStatus.EMPTY -> {
                bodies.add(emptyCandle(x))
                greenTops.add(emptyCandle(x))
                greenEnds.add(emptyCandle(x))
                redTops.add(emptyCandle(x))
                redEnds.add(emptyCandle(x))
                yellowTops.add(emptyCandle(x))
                yellowEnds.add(emptyCandle(x))
            }
            TrendStatus.RED -> {
                bodies.add(createCandleEntry(x, CandlePart.BODY, valueA, valueB))
                greenTops.add(emptyCandle(x))
                greenEnds.add(emptyCandle(x))
                redTops.add(createCandleEntry(x, CandlePart.TOP, valueA, valueB))
                redEnds.add(createCandleEntry(x, CandlePart.END, valueA, valueB))
                yellowTops.add(emptyCandle(x))
                yellowEnds.add(emptyCandle(x))
            }
            TrendStatus.YELLOW -> {
                bodies.add(createCandleEntry(x, CandlePart.BODY, valueA, valueB))
                greenTops.add(emptyCandle(x))
                greenEnds.add(emptyCandle(x))
                redTops.add(emptyCandle(x))
                redEnds.add(emptyCandle(x))
                yellowTops.add(createCandleEntry(x, CandlePart.TOP, valueA, valueB))
                yellowEnds.add(createCandleEntry(x, CandlePart.END, valueA, valueB))
            }
            TrendStatus.GREEN -> {
                bodies.add(createCandleEntry(x, CandlePart.BODY, valueA, valueB))
                greenTops.add(createCandleEntry(x, CandlePart.TOP, valueA, valueB))
                greenEnds.add(createCandleEntry(x, CandlePart.END, valueA, valueB))
                redTops.add(emptyCandle(x))
                redEnds.add(emptyCandle(x))
                yellowTops.add(emptyCandle(x))
                yellowEnds.add(emptyCandle(x))
            }
        }
    }

    private fun createLineData(context: Context, list: ArrayList<Entry>): LineData{
        val collection = LineDataSet(list, "")
        styleLineSet(collection, ContextCompat.getColor(context, R.color.comgo_trend_line))
        return LineData(collection)
    }

    /**
     * All four prices are 85, so the candle has zero height and draws nothing visible at x.
     */
    private fun emptyCandle(x: Float): CandleEntry{
            return CandleEntry(x, 85f, 85f, 85f, 85f)
    }

    /**
     * With diastolic 80 and systolic 120, BODY opens at 80 and closes at 120. TOP spans 119 to
     * 120, a one-unit cap at the systolic value. END spans 80 to 81, a one-unit cap at the
     * diastolic value. Each one closes above its open, so the chart draws it with the increasing
     * color set in styleCandleSet.
     */
    private fun createCandleEntry(x: Float, part: CandlePart, valueA: Float, valueB: Float): CandleEntry{
        return when (part){
            CandlePart.BODY -> CandleEntry(x, valueA,valueB,valueA, valueB)
            CandlePart.TOP -> CandleEntry(x, valueB-1,valueB,valueB-1, valueB)
            CandlePart.END -> CandleEntry(x, valueA,valueA+1,valueA, valueA+1)
        }
    }

    private fun createCandleData(context: Context): CandleData{
        val all = ArrayList<ICandleDataSet>()
        val bodiesDataSet = CandleDataSet(bodies, "")
        val redTopsDataSet = CandleDataSet(redTops, "")
        val greenTopsDataSet = CandleDataSet(greenTops, "")
        val yellowTopsDataSet = CandleDataSet(yellowTops, "")
        val redEndsDataSet = CandleDataSet(redEnds, "")
        val greenEndsDataSet = CandleDataSet(greenEnds, "")
        val yellowEndsDataSet = CandleDataSet(yellowEnds, "")
        // The body goes in gray and each cap goes in its status color. Only increasingColor is
        // set, which covers candles whose close is above their open.
        styleCandleSet(context, bodiesDataSet, ContextCompat.getColor(context, R.color.comgo_trend_gray))
        styleCandleSet(context, redTopsDataSet, ContextCompat.getColor(context, R.color.comgo_trend_line_red))
        styleCandleSet(context, redEndsDataSet, ContextCompat.getColor(context, R.color.comgo_trend_line_red))
        styleCandleSet(context, greenTopsDataSet, ContextCompat.getColor(context, R.color.comgo_trend_line_green))
        styleCandleSet(context, greenEndsDataSet, ContextCompat.getColor(context, R.color.comgo_trend_line_green))
        styleCandleSet(context, yellowTopsDataSet, ContextCompat.getColor(context, R.color.comgo_trend_line_yellow))
        styleCandleSet(context, yellowEndsDataSet, ContextCompat.getColor(context, R.color.comgo_trend_line_yellow))
        // The bodies are added first, ahead of all cap sets.
        all.add(bodiesDataSet)
        all.add(redTopsDataSet)
        all.add(redEndsDataSet)
        all.add(greenTopsDataSet)
        all.add(greenEndsDataSet)
        all.add(yellowTopsDataSet)
        all.add(yellowEndsDataSet)
        return CandleData(all)
    }

    private fun populate(list: ArrayList<HistoryItem>){
        // x begins at 0 for the placeholder and goes up by one per item, so the first real item
        // sits at x = 1.
        var x = 0f
        addPlaceholder()
        for (item in list){
            x += 1
            // An item with an empty systolic string gets an invisible candle and no heart rate
            // point, but it still gets a label, so later items keep their x.
            if (item.sys.isEmpty()) { //empty cases
                addCandles(x, TrendStatus.EMPTY, 85f,85f)
            } else {
                // toFloat throws on any text that isn't a number, including an empty dia or hr
                // once sys is present.
                val valueA = item.sys.toFloat()
                val valueB = item.dia.toFloat()
                val valueHR = item.hr.toFloat()
                val trendStatus = EcgChartHelper.classifyBloodPressure(item.sys, item.dia)

                // The arguments are passed as (diastolic, systolic), so the body runs from the
                // lower value up to the higher one. This is a statement, not an expression, so a
                // level not listed here adds no candles for this x.
                when(trendStatus){
                    ComgoStatusLevel.RED -> addCandles(x, TrendStatus.RED, valueB, valueA)
                    ComgoStatusLevel.YELLOW -> addCandles(x, TrendStatus.YELLOW, valueB, valueA)
                    ComgoStatusLevel.GREEN -> addCandles(x, TrendStatus.GREEN, valueB, valueA)
                }
                addLinePoint(x, valueHR)
            }
            addLabel(item.measureTimestamp)
        }
    }

    /**
     * Fills x = 0 with an invisible candle and a label, so the first real measurement doesn't
     * start at the chart's left edge.
     */
    private fun addPlaceholder(){
        addCandles(0f, TrendStatus.EMPTY, 85f, 85f)
        addLabel("")
    }

    private fun addLabel(s: String){
        // The timestamp string is formatted with the pattern "d" by DateUtils.
        val xLabel = DateUtils.formatMillis(s,"d")
        labels.add(xLabel)
    }

    private fun styleLineSet(set: LineDataSet, color: Int) {
        with(set){
            setColor(color)
            lineWidth = 1f
            setCircleColor(color)
            circleRadius = 2f
            fillColor = color
            setDrawValues(false)
        }
    }

    private fun styleCandleSet(context: Context, set: CandleDataSet, color: Int){
        with(set){
            increasingColor = color
            // barSpace is the gap left on each side of a candle, as a fraction of one x unit.
            barSpace = 0.4f
            increasingPaintStyle = Paint.Style.FILL
            // The value text is given the transparent color, so no numbers show above the candles.
            valueTextColor = ContextCompat.getColor(context, R.color.transparent)
        }
    }

    /**
     * clear all stored values for conversion
     */
    private fun clearAll(){
        bodies.clear()
        greenTops.clear()
        greenEnds.clear()
        redTops.clear()
        redEnds.clear()
        yellowTops.clear()
        yellowEnds.clear()
        lineEntries.clear()
        labels.clear()
    }

    private object XAxisLabelFormatter : IAxisValueFormatter {
        override fun getFormattedValue(value: Float, base: AxisBase): String {
            // The float is cut to an integer. Any index past the last label, such as a grid line
            // beyond the data, gets an empty string.
            val index = value.toInt()
            return if (index < labels.size){
                labels[index]
            } else {
                ""
            }
        }
    }
}
