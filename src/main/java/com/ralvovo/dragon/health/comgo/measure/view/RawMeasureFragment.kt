/*
 * Displays the raw measurement stage: a live ECG chart fed by sample batches, a countdown text and
 * a button that asks the view model to end the stage early. onViewCreated binds the views and sets
 * up the chart before it starts observing events, so every event handler can use them. Events come
 * from viewModel.getEvents() and are tied to the view lifecycle, and only raw-data and countdown
 * events are acted on.
 */
package com.ralvovo.dragon.health.comgo.measure.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.github.mikephil.charting.charts.LineChart
import com.ralvovo.dragon.ecg.chart.EcgChartHelper
import com.ralvovo.dragon.health.comgo.common.model.ComgoRawInfo
import com.ralvovo.dragon.health.comgo.measure.model.ComgoMeasureCallbacks.UiCommandId
import com.ralvovo.utils.DateUtils
import com.ralvovo.wwalarmdragon.R
import util.log.Logger
import java.util.Date

class RawMeasureFragment : BaseMeasureFragment() {
    private lateinit var chart  : LineChart
    private lateinit var counterTextView: TextView
    private lateinit var buttonDone: Button
    /**
     * Running count of every sample received. It carries over from one batch to the next and is
     * not reset in onDestroyView, so decimation and x positions continue from the previous batch.
     */
    private var pointIndex = 0

    companion object RawMeasureFactory {
        fun create(): Fragment {
            return RawMeasureFragment()
        }
    }

    private fun initChart() {
        EcgChartHelper.setupEcgChart(context!!, chart)
    }

    private fun observeMeasureData() {
        viewModel.getEvents().observe(viewLifecycleOwner, Observer {
            if (it?.id == UiCommandId.REFRESH_RAW) {
                if (it.data is ComgoRawInfo) {
                    appendRawData(it.data)
                } else {
                    Logger.log("$it is not RAW data")
                }
            } else {
                if (it?.id == UiCommandId.MEASURE_COUNTER_DOWN) {
                    // The countdown payload must be an Int; any other type makes this cast throw.
                    counterTextView.text = (it.data as Int).toString()
                }

            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            : View? {
        return inflater.inflate(R.layout.fragment_comgo_measure_raw, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        counterTextView =  view.findViewById(R.id.comgo_measure_raw_counter_text_view)
        chart = view.findViewById(R.id.ecg_chart)
        initChart()
        buttonDone = view.findViewById(R.id.button_done)
        buttonDone.setOnClickListener {
            // requestStop lets the user end the raw stage before the countdown finishes.
            viewModel.doNext(requestStop = true)
        }
        val timeTextView = view.findViewById<TextView>(R.id.comgo_measure_current_time_text_view)
        // Shows the time once, when the view is created; it is not refreshed later.
        timeTextView.text = DateUtils.formatDateTime(Date())
        observeMeasureData()
    }

    private fun appendRawData(rawInfo: ComgoRawInfo) {
        // Only every second sample is drawn
        for (point in rawInfo.getReadings()) {
            // Example: with pointIndex at 3, a batch of 5 samples visits indices 3 to 7, draws the
            // points at x = 4 and 6, and leaves pointIndex at 8.
            if (pointIndex % 2 == 0) {
                EcgChartHelper.addEcgPoint(chart, pointIndex, point)
            }
            pointIndex += 1
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
