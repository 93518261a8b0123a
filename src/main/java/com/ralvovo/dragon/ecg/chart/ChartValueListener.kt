/*
 * Shows a short toast with the tapped point's y value as a whole number, but only outside
 * production builds; deselection does nothing.
 */
package com.ralvovo.dragon.ecg.chart

import android.widget.Toast
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.ralvovo.utils.RelengProperties

class ChartValueListener(val chart: LineChart) : OnChartValueSelectedListener {
    override fun onValueSelected(e: Entry?, h: Highlight?) {
        if (!RelengProperties.getInstance().isProduction) {
            // A null entry or y value shows "__" instead of a number.
            Toast.makeText(
                chart.getContext(),
                (e?.y?.toInt() ?: "__").toString(),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onNothingSelected() {
    }

}
