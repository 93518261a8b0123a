/*
 * Flattens the readings of each ComgoRawInfo into one run of entries numbered 0, 1, 2 across all
 * items on a worker thread, then swaps them into the ECG dataset on the UI thread.
 */
package com.ralvovo.dragon.ecg.chart

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.ralvovo.dragon.health.comgo.common.model.ComgoRawInfo

internal class FeedRawTask(val chart:LineChart, val rawData:List<ComgoRawInfo>):Runnable {
    override fun run() {
        val data: LineData = chart.data
        val entries = ArrayList<Entry>(rawData.size)

        // Null readings count as zero toward the total, so adjustAxis applies the bounds at the
        // last reading. The counter is not reset here, so it carries on from any earlier count.
        val total = rawData.sumOf { it.readings?.size ?: 0 }
        var i = 0
        for (item in rawData) {
            for (reading in item.readings!!) {
                entries.add(Entry(i.toFloat(), reading.toInt().toFloat()))
                EcgChartHelper.adjustAxis(chart, reading, total)
                i++
            }
        }

        // The chart and its data are changed on the UI thread only.
        chart.post {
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
