/*
 * Draws averaged history measurements as a combined chart, with Month and Week labels that set the
 * period on the shared view model. Commands from the view model drive redraws: a trend-chart
 * command with items is averaged into TrendData, then the chart view is discarded and rebuilt in
 * the constraint layout before the data is bound.
 */
package com.ralvovo.dragon.health.comgo.history.trend

import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.github.mikephil.charting.charts.CombinedChart
import com.github.mikephil.charting.components.XAxis
import com.ralvovo.dragon.ecg.chart.EcgChartHelper
import com.ralvovo.dragon.health.comgo.history.data.HistoryContract.DataUpdateCommand
import com.ralvovo.dragon.health.comgo.history.data.HistoryContract.DataUpdateCommandId
import com.ralvovo.dragon.health.comgo.history.data.HistoryContract.TrendPeriod
import com.ralvovo.dragon.health.comgo.history.items.TrendChart.TrendData
import com.ralvovo.dragon.health.comgo.history.data.HistoryItem as History
import com.ralvovo.wwalarmdragon.R
import kotlin.math.max
import kotlin.math.min

class TrendFragment : BaseHistoryFragment() {

    private lateinit var textMonth: TextView
    private lateinit var textWeek: TextView
    private lateinit var layout: ConstraintLayout
    private lateinit var chart: CombinedChart

    companion object {
        fun createFragment(): TrendFragment {
            return TrendFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.comgo_history_trend_fragment,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindViews(view)

        // Tied to the view lifecycle, so the observer stops when the view is destroyed.
        viewModel.getActions().observe(viewLifecycleOwner, Observer<DataUpdateCommand?> {
            if (it != null) {
                // Any non-null command clears the chart, so another command kind, empty data or a
                // null average leaves it blank.
                chart.clear()
                val data = (it.data as java.util.ArrayList<History>)
                if (it.dataUpdateCommandId == DataUpdateCommandId.HISTORY_TREND_CHART) {
                    if (data.size > 0) {
                        viewModel.buildAverageInfo(context!!, data)?.let { dataList ->
                            layout.removeView(chart)
                            setupChart()
                            bindChartData(dataList)
                        }
                    }
                }
            }
        })
    }

    /**
     * Must set layout before setupChart, which adds the chart to it.
     */
    private fun bindViews(view: View) {
        textMonth = view.findViewById(R.id.text_month)
        textWeek = view.findViewById(R.id.text_week)
        layout = view.findViewById(R.id.constraint)

        // Month starts highlighted; Week keeps the style from the layout file until a click.
        setMonthWeekHighlight(true, textMonth)
        setupChart()

        textMonth.setOnClickListener {
            // Only the view model learns the period here; the chart changes when its next command
            // reaches the observer.
            viewModel.setRange(TrendPeriod.MONTH)
            setMonthWeekHighlight(true, textMonth)
            setMonthWeekHighlight(false, textWeek)
        }
        textWeek.setOnClickListener {
            viewModel.setRange(TrendPeriod.WEEK)
            setMonthWeekHighlight(true, textWeek)
            setMonthWeekHighlight(false, textMonth)
        }
    }

    private fun setupChart() {
        val set = ConstraintSet()
        chart = CombinedChart(context!!)
        chart.id = R.id.chart
        // Added before applyTo, which only constrains views already in the layout; clone keeps the
        // other children's constraints.
        layout.addView(chart)
        set.clone(layout)
        // Margins are in pixels: 100 at the top, 8 at each side, 16 at the bottom.
        set.connect(
            chart.id, ConstraintSet.TOP,
            ConstraintSet.PARENT_ID, ConstraintSet.TOP, 100
        )
        set.connect(
            chart.id, ConstraintSet.START,
            ConstraintSet.PARENT_ID, ConstraintSet.START, 8
        )
        set.connect(
            chart.id, ConstraintSet.END,
            ConstraintSet.PARENT_ID, ConstraintSet.END, 8
        )
        set.connect(
            chart.id, ConstraintSet.BOTTOM,
            ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 16
        )
        set.setVisibility(chart.id, ConstraintSet.VISIBLE)
        set.constrainHeight(chart.id, ConstraintSet.MATCH_CONSTRAINT)
        set.applyTo(layout)
        EcgChartHelper.setupTrendChart(context!!, chart)
    }

    private fun bindChartData(trendData: TrendData) {
        val xAxis: XAxis = chart.xAxis
        // Padding of 0.25 keeps the last point off the edge: an xMax of 6 ends the axis at 6.25.
        xAxis.axisMaximum = (trendData.combinedData.xMax + 0.25).toFloat()

        chart.data = trendData.combinedData

        chart.axisLeft.apply {
            // The range always spans at least 75 to 145: yMin 90 and yMax 120 give 75 and 145,
            // while a yMax of 160 gives 170.
            axisMaximum = max(trendData.combinedData.yMax, 135f) + 10f
            axisMinimum = min(trendData.combinedData.yMin, 85f) - 10f
        }
        // Truncated xMax gives the label count and, capped at 15, the visible window: an xMax of
        // 30 asks for 30 labels, shows 15 units, and the rest scrolls.
        val visibleRange = trendData.combinedData.xMax.toInt()
        xAxis.valueFormatter = trendData.xAisFormat
        xAxis.setLabelCount(visibleRange, false)
        chart.setVisibleXRangeMaximum(min(visibleRange, 15).toFloat())
        chart.invalidate()
    }

    /**
     * Focused labels get the accent colour and an underline; unfocused ones go black with only
     * anti-aliasing.
     */
    private fun setMonthWeekHighlight(focused: Boolean, view: TextView) {
        when {
            focused -> {
                view.setTextColor(ContextCompat.getColor(context!!, R.color.comgo_item_label_light_color))
                view.paintFlags = (Paint.UNDERLINE_TEXT_FLAG
                        or Paint.ANTI_ALIAS_FLAG)
            }
            else -> {
                view.setTextColor(ContextCompat.getColor(context!!, R.color.black))
                view.paintFlags = 0
                view.paintFlags = Paint.ANTI_ALIAS_FLAG
            }
        }
    }

    override fun clearViews() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
