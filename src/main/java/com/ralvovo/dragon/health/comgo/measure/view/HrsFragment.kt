/*
 * Shows heart rate, blood pressure and SpO2 readings, either live during a measurement or as a
 * final result with level lights. newInstance marks a passed ComgoHrsInfo as final and stores it
 * in the arguments, and onViewCreated renders it at once. Without one, the screen fills in from
 * REFRESH_HRS events, while MEASURE_COUNTER_DOWN events update the countdown text. showHrsInfo
 * renders both sources: it skips incomplete readings and writes the three numbers. Only for final
 * readings does it also show the note, the done label and the lights graded by EcgChartHelper.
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
import androidx.lifecycle.Observer
import com.ralvovo.dragon.health.comgo.common.model.ComgoHrsInfo
import com.ralvovo.dragon.health.comgo.common.model.ComgoMetricType
import com.ralvovo.dragon.health.comgo.measure.model.ComgoMeasureCallbacks.UiCommandId
import com.ralvovo.dragon.ecg.chart.EcgChartHelper
import com.ralvovo.utils.DateUtils
import com.ralvovo.wwalarmdragon.R
import util.log.Logger
import java.util.Date

class HrsFragment : BaseMeasureFragment() {

    /**
     * Assigned in onViewCreated before the argument is rendered and before observeMeasureData
     * runs, since showHrsInfo and the observer write to these views.
     */
    private lateinit var lightHrImageView: ImageView
    private lateinit var lightBpImageView: ImageView
    private lateinit var lightSpo2ImageView: ImageView
    private lateinit var scoreHrTextView: TextView
    private lateinit var scoreBpTextView: TextView
    private lateinit var scoreSpo2TextView: TextView
    private lateinit var buttonDone: Button
    private lateinit var noteView: ViewGroup
    private lateinit var counterTextView: TextView

    /**
     * Uses viewLifecycleOwner, which throws IllegalStateException when no view exists, so this may
     * only run from onViewCreated or later.
     */
    private fun observeMeasureData() {
        viewModel.getEvents().observe(viewLifecycleOwner, Observer { command ->
            command?.run {
                when (id) {
                    UiCommandId.REFRESH_HRS -> {
                        // A live reading's isFinal flag decides whether showHrsInfo only updates
                        // the numbers or also draws the result state.
                        if (data is ComgoHrsInfo) {
                            showHrsInfo(data)
                        } else {
                            Logger.log("$this is not HRS data")
                        }
                    }

                    UiCommandId.MEASURE_COUNTER_DOWN -> {
                        // Expects an Int payload: as Int throws ClassCastException for any other
                        // type, including null. For example, data 5 shows "5".
                        counterTextView.setText((command.data as Int).toString())
                    }

                    else -> {}
                }
            }
        })
    }

    companion object {

        /**
         * @param info measurement result to display
         * @return A new instance of fragment HrsFragment.
         */
        fun newInstance(info: ComgoHrsInfo? = null): Fragment {
            val fragment = HrsFragment()
            val args = Bundle().apply {
                // With no info the bundle stays empty, so onViewCreated finds nothing under the
                // key and the screen waits for events.
                info?.run {
                    // This sets the flag on the caller's own object before storing it, so
                    // showHrsInfo renders it as a final result with lights.
                    this.isFinal = true
                    putParcelable("ARGUMENT_1", info)
                }
            }
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_comgo_measure_hrs, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        counterTextView = view.findViewById(R.id.comgo_measure_hrs_counter_text_view)
        lightHrImageView = view.findViewById(R.id.comgo_measure_hr_light_image_view)
        lightBpImageView = view.findViewById(R.id.comgo_measure_bp_light_image_view)
        lightSpo2ImageView = view.findViewById(R.id.comgo_measure_spo2_light_image_view)
        scoreHrTextView = view.findViewById(R.id.comgo_measure_hr_score_text_view)
        scoreBpTextView = view.findViewById(R.id.comgo_measure_bp_score_text_view)
        scoreSpo2TextView = view.findViewById(R.id.comgo_measure_spo2_score_text_view)
        noteView = view.findViewById(R.id.comgo_measure_hrs_note_to_next_layout)
        buttonDone = view.findViewById(R.id.button_done)

        // The listener is set for both live and final states, so the button responds before any
        // reading arrives.
        buttonDone.setOnClickListener {
            viewModel.doNext(true)
        }

        val timeTextView = view.findViewById<TextView>(R.id.comgo_measure_current_time_text_view)
        // The shown time is when the view was created, not when the reading was taken, and it is
        // not refreshed later.
        timeTextView.setText(DateUtils.formatDateTime(Date()))

        // getParcelable returns null when newInstance got no info, and the also block is then
        // skipped.
        arguments?.getParcelable<ComgoHrsInfo>("ARGUMENT_1")?.also {
            showHrsInfo(it)
        }

        // Registered after the argument is rendered, so any later REFRESH_HRS event overwrites
        // those numbers.
        observeMeasureData()
    }

    private fun showHrsInfo(info: ComgoHrsInfo) {
        // Incomplete readings are dropped entirely, leaving the previous values on screen.
        if (info.isIncomplete()) {
            return
        }
        Logger.log("refreshInfo: $info")
        scoreHrTextView.setText(info.hrBpm.toString())
        scoreBpTextView.setText(info.getBloodPressure())
        scoreSpo2TextView.setText(info.spo2Percent.toString())

        // Nothing in this method hides the note or the lights again, so after a final reading they
        // stay shown for later live updates.
        if (info.isFinal) {
            noteView.visibility = View.VISIBLE
            buttonDone.setText(getString(R.string.done))
            // Live readings keep the layout's text color; only the final state switches to
            // app_text.
            val textColor = ContextCompat.getColor(context!!, R.color.app_text)
            scoreHrTextView.setTextColor(textColor)
            scoreBpTextView.setTextColor(textColor)
            scoreSpo2TextView.setTextColor(textColor)
            lightHrImageView.visibility = View.VISIBLE
            lightBpImageView.visibility = View.VISIBLE
            lightSpo2ImageView.visibility = View.VISIBLE
            lightHrImageView.setImageResource(
                EcgChartHelper.getLevelDrawableRes(
                    EcgChartHelper.classifyLevel(
                        ComgoMetricType.HEART_RATE,
                        info.hrBpm
                    )
                )
            )
            // Systolic and diastolic are graded separately, then merged by
            // combineBloodPressureLevel, so the single BP light reflects both values.
            val sysLevel =
                EcgChartHelper.classifyLevel(ComgoMetricType.BLOOD_PRESSURE_SYS, info.sysMmHg)
            val diaLevel =
                EcgChartHelper.classifyLevel(ComgoMetricType.BLOOD_PRESSURE_DIA, info.diaMmHg)
            val bpGroupLevel = EcgChartHelper.combineBloodPressureLevel(sysLevel, diaLevel)
            lightBpImageView.setImageResource(
                EcgChartHelper.getLevelDrawableRes(
                    bpGroupLevel
                )
            )

            lightSpo2ImageView.setImageResource(
                EcgChartHelper.getLevelDrawableRes(
                    EcgChartHelper.classifyLevel(ComgoMetricType.SPO2, info.spo2Percent)
                )
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
