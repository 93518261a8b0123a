/*
 * Shows the final measurement screen: the full recorded ECG trace plus a list of metric rows, each
 * with a value, a unit and a level light, or a no-result message when the score is missing.
 * onViewCreated takes the analysis result from the view model first, because setupRecyclerView
 * hands it to ResultAdapter. ResultAdapter turns the result into an IntArray of values up front.
 * For each row it looks up parallel companion arrays by position to pick the logo, title, unit,
 * level and value visibility. The done button passes control back to the view model through
 * doNext().
 */
package com.ralvovo.dragon.health.comgo.measure.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import com.ralvovo.dragon.ecg.chart.EcgChartHelper
import com.ralvovo.dragon.health.comgo.common.model.ComgoAnalysisResult
import com.ralvovo.dragon.health.comgo.common.model.ComgoMetricType
import com.ralvovo.utils.DateUtils
import com.ralvovo.wwalarmdragon.R
import java.util.Date

class ResultFragment : BaseMeasureFragment() {
    private lateinit var finalAnalysisResult : ComgoAnalysisResult
    private lateinit var chart: LineChart
    private lateinit var resultRecyclerView: RecyclerView
    private lateinit var buttonDone: Button

    companion object ResultFragmentFactory {
        fun create(): Fragment {
            return ResultFragment()
        }
    }

    private fun initChart() {
        EcgChartHelper.setupEcgChart(context!!, chart)
        // Draws the whole recorded trace at once from a copy of the view model's raw info list.
        EcgChartHelper.feedRawData(chart, viewModel.getRawInfoList().toMutableList())
    }

    private class ResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val logoView: ImageView
        val titleView: TextView
        val unitView: TextView
        val lightView: ImageView
        val valueView: TextView

        /**
         * Every id is required: !! throws when the row layout lacks one of these views.
         */
        init {
            logoView = itemView.findViewById<ImageView>(R.id.comgo_result_logo_image_view)!!
            titleView = itemView.findViewById<TextView>(R.id.comgo_result_title_text_view)!!
            unitView = itemView.findViewById<TextView>(R.id.comgo_result_unit_text_view)!!
            lightView = itemView.findViewById<ImageView>(R.id.comgo_result_light_image_view)!!
            valueView = itemView.findViewById<TextView>(R.id.comgo_result_value_text_view)!!
        }

        companion object ResultViewHolderFactory {
            fun create(parent: ViewGroup): ResultViewHolder {
                val inflater = LayoutInflater.from(parent.context)
                val itemView = inflater.inflate(R.layout.comgo_measure_result_item_data, parent, false)
                return ResultViewHolder(itemView)
            }
        }
    }

    /**
     * All companion arrays are indexed by row position and must stay in the same order.
     * getItemCount takes its size from itemImageIds, which has nine entries.
     */
    private class ResultAdapter (private val result: ComgoAnalysisResult)
        : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        companion object ResultAdapterCompanion {
            val itemImageIds = intArrayOf(
                    R.drawable.comgo_test_day_hr,
                    R.drawable.comgo_test_day_sys,
                    R.drawable.comgo_test_day_spo2,
                    R.drawable.comgo_test_day_elasticity,
                    R.drawable.comgo_test_day_fatigue,
                    R.drawable.comgo_test_day_thickness,
                    R.drawable.comgo_test_day_age,
                    R.drawable.comgo_test_day_stress,
                    R.drawable.comgo_test_day_fati_level
            )

            /**
             * Holds one entry more than the row arrays. The trailing BLOOD_PRESSURE_DIA is never a
             * row of its own and is read only through itemTypes.last() when the blood-pressure row
             * is bound.
             */
            val itemTypes = arrayOf(
                    ComgoMetricType.HEART_RATE,
                    ComgoMetricType.BLOOD_PRESSURE_SYS,
                    ComgoMetricType.SPO2,
                    ComgoMetricType.APG_LEVEL,
                    ComgoMetricType.MTIRED,
                    ComgoMetricType.BLOODCONCENTRATION,
                    ComgoMetricType.BLOODAGE,
                    ComgoMetricType.HRV_NLF,
                    ComgoMetricType.HRV_NHF,
                    ComgoMetricType.BLOOD_PRESSURE_DIA

            )

            val titleIds = intArrayOf(
                    R.string.heart_rate,
                    R.string.blood_pressure,
                    R.string.blood_oxygen_saturation,
                    R.string.comgo_apg_level,
                    R.string.comgo_mtired,
                    R.string.comgo_blood_concentration,
                    R.string.comgo_blood_age,
                    R.string.comgo_hrv_nlf,
                    R.string.comgo_hrv_nhf
            )

            /**
             * A 0 entry means the metric has no unit; onBindViewHolder then shows an empty string
             * instead of calling getString.
             */
            val unitIds = intArrayOf(
                    R.string.bmp,
                    R.string.sys_dia,
                    R.string.percentage_unit,
                    0,
                    0,
                    R.string.percentage_unit,
                    R.string.comgo_blood_age_unit,
                    0,
                    0
            )

            /**
             * GONE hides the number in the fourth and fifth rows, which then show only the logo,
             * title and level light.
             */
            val valueVisibilities = intArrayOf(
                View.VISIBLE,
                View.VISIBLE,
                View.VISIBLE,
                View.GONE,
                View.GONE,
                View.VISIBLE,
                View.VISIBLE,
                View.VISIBLE,
                View.VISIBLE
            )
        }

        private val values: IntArray

        /**
         * Needs result.hrsInfo to be non-null, or !! throws while the adapter is built. This holds
         * even when the list is hidden, because setupRecyclerView always runs.
         */
        init {
            val hrsInfo = result.hrsInfo!!
            // String metrics become rounded Ints: an empty string gives 0, "72.5" gives 73 and
            // "3.4" gives 3, while text that is not a number makes toFloat throw. The last value,
            // diaMmHg, pairs with BLOOD_PRESSURE_DIA at the end of itemTypes.
            values = intArrayOf(
                    hrsInfo.hrBpm,
                    hrsInfo.sysMmHg,
                    hrsInfo.spo2Percent,
                    if (result.apgLevel.isEmpty()) 0 else Math.round(result.apgLevel.toFloat()),
                    if (result.mtired.isEmpty()) 0 else Math.round(result.mtired.toFloat()),
                    if (result.bloodConcentration.isEmpty()) 0 else Math.round(result.bloodConcentration.toFloat()),
                    if (result.bloodAge.isEmpty()) 0 else Math.round(result.bloodAge.toFloat()),
                    if (result.hrvNlf.isEmpty()) 0 else Math.round(result.hrvNlf.toFloat()),
                    if (result.hrvNhf.isEmpty()) 0 else Math.round(result.hrvNhf.toFloat()),
                    hrsInfo.diaMmHg
            )
        }

        override fun getItemCount(): Int {
            return itemImageIds.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ResultViewHolder.create(parent)
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            (viewHolder as ResultViewHolder).let {
                it.logoView.setImageResource(itemImageIds[position])
                it.titleView.text = it.titleView.context.getString(titleIds[position])
                it.unitView.text = if (unitIds[position] == 0) "" else it.unitView.context.getString(unitIds[position])
                // Each row's light comes from classifying its own type and value, except the
                // blood-pressure row, which replaces this level below.
                var level = EcgChartHelper.classifyLevel(itemTypes[position], values[position])

                if (itemTypes[position] != ComgoMetricType.BLOOD_PRESSURE_SYS) {
                    it.valueView.text = values[position].toString()
                } else {
                    // The systolic row shows the combined blood-pressure text. It merges the
                    // systolic level with the diastolic one, which comes from the extra last
                    // entries of itemTypes and values.
                    it.valueView.text = result.hrsInfo!!.getBloodPressure()
                    // Compute dia level
                    val diaside = EcgChartHelper.classifyLevel(itemTypes.last(), values.last())
                    level = EcgChartHelper.combineBloodPressureLevel(level, diaside)
                }
                it.lightView.setImageResource(EcgChartHelper.getLevelDrawableRes(level))
                it.valueView.visibility = valueVisibilities[position]
            }
        }
    }

    private fun setupRecyclerView() {
        resultRecyclerView.layoutManager = LinearLayoutManager(context)
        resultRecyclerView.setHasFixedSize(true)
        resultRecyclerView.isNestedScrollingEnabled = false
        resultRecyclerView.adapter = ResultAdapter(finalAnalysisResult)
        val dividerItemDecoration = DividerItemDecoration(context,
                DividerItemDecoration.VERTICAL)
        // The divider drawable must exist: !! throws if getDrawable returns null.
        val drawable = ContextCompat.getDrawable(context!!, R.drawable.divider_light_gray)
        dividerItemDecoration.setDrawable(drawable!!)
        resultRecyclerView.addItemDecoration(dividerItemDecoration)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            : View? {
        return inflater.inflate(R.layout.fragment_comgo_measure_result, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Assigned first because setupRecyclerView hands this lateinit field to ResultAdapter;
        // reading it before assignment would throw.
        finalAnalysisResult = viewModel.getAnalysisResultOrDefault()
        chart = view.findViewById(R.id.ecg_chart)
        resultRecyclerView = view.findViewById(R.id.comgo_measure_result_recycler_view)
        // A missing score only swaps the list for the no-result text; the chart and the adapter
        // are still set up below.
        if (finalAnalysisResult.isScoreMissing()) {
            resultRecyclerView.visibility = View.GONE
            view.findViewById<TextView>(R.id.comgo_measure_no_result_text_view).visibility = View.VISIBLE
        }
        buttonDone = view.findViewById(R.id.button_done)
        buttonDone.setOnClickListener {
            viewModel.doNext()
        }
        val timeTextView = view.findViewById<TextView>(R.id.comgo_measure_current_time_text_view)
        timeTextView.text = DateUtils.formatDateTime(Date())

        initChart()
        setupRecyclerView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
