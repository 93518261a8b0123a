/*
 * Parses an ECG history string of 4-character hex samples on a worker thread, then swaps them into
 * the ECG dataset on the UI thread. Each value also goes through EcgChartHelper.adjustAxis, and
 * the counter is reset first so the bounds are applied at the last sample.
 */
package com.ralvovo.dragon.ecg.chart

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import util.log.Logger

internal class FeedHistoryTask(val ecgRaw:String, val chart: LineChart) : Runnable {
    override fun run() {
        Logger.log("feedHistoryDataToEcgChart, raw size: ${ecgRaw.length}")
        EcgChartHelper.setSampleCount(0)
        val entries = ArrayList<Entry>(ecgRaw.length / 4)

        try {
            var i = 0
            // A length that is not a multiple of 4, or a character that is not hex, throws here.
            // The catch keeps the samples parsed so far, and those are still posted. For example,
            // "7D0C7D10" gives 32,012 at x 0 and 32,016 at x 1.
            while (i < ecgRaw.length) {
                val hex = ecgRaw.substring(i, i + 4)
                val v = hex.toInt(16)
                entries.add(Entry((i / 4).toFloat(), v.toFloat()))
                EcgChartHelper.adjustAxis(chart, v, ecgRaw.length / 4)
                i += 4
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The chart and its data are changed on the UI thread only.
        chart.post {
            val data: LineData = chart.data
            val dataSet = data.getDataSetByIndex(0) as LineDataSet

            dataSet.values = entries
            dataSet.notifyDataSetChanged()
            data.notifyDataChanged()

            chart.notifyDataSetChanged()
            chart.setVisibleXRangeMaximum(400f)
            chart.moveViewToX(data.entryCount.toFloat())
        }
    }
}
