/*
 * Shows the finger-detection step of the measurement flow in one of two states chosen by a boolean
 * argument. One is a measuring label in the theme color, the other an instruction to clip the
 * device onto the right index finger. After the views are found, the battery icon is first drawn
 * from the view model's stored battery info. It is then kept current from REFRESH_BATTERY events
 * observed while the view lives. Instances should come from newInstance so the flag is in the
 * arguments bundle.
 */
package com.ralvovo.dragon.health.comgo.measure.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.ralvovo.dragon.health.comgo.common.model.ComgoBatteryInfo
import com.ralvovo.dragon.health.comgo.measure.model.ComgoMeasureCallbacks.UiCommandId
import com.ralvovo.wwalarmdragon.R
import util.log.Logger

class DetectFragment : BaseMeasureFragment() {

    /**
     * Assigned in onViewCreated; showBatteryLevel and the observer rely on these being set first.
     */
    private lateinit var centerImageView: ImageView
    private lateinit var batteryImageView: ImageView
    private lateinit var detectingTextView: TextView

    companion object {

        /**
         * @param isConnected true to show the measuring state
         * @return A new instance of fragment
         * DetectFragment.
         */
        fun newInstance(isConnected: Boolean): Fragment {
            val fragment = DetectFragment()
            val args = Bundle().apply {
                // Read back in onViewCreated, where true selects the measuring label and false the
                // clip-on instruction.
                putBoolean("ARGUMENT_1", isConnected)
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
        return inflater.inflate(R.layout.fragment_comgo_measure_detect_1, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        centerImageView = view.findViewById(R.id.comgo_detect_finger_image_view)
        batteryImageView = view.findViewById(R.id.comgo_battery_level_image_view)
        detectingTextView = view.findViewById(R.id.comgo_detect_finger_text_view)

        // Drawing the stored battery info at once gives a correct icon before the first refresh
        // event; a null value is shown as level 0.
        showBatteryLevel(viewModel.getBatteryInfo())

        // Without arguments the flag is false, so the clip-on instruction is shown.
        val isConnected = arguments?.getBoolean("ARGUMENT_1", false) ?: false
        if (isConnected) {
            centerImageView.setImageResource(R.drawable.comgo_intro_2_img)
            detectingTextView.setText(getString(R.string.measuring_))
            detectingTextView.setTextColor(ContextCompat.getColor(context!!, R.color.theme_color))
        } else {
            centerImageView.setImageResource(R.drawable.comgo_link_device_connect)
            detectingTextView.setText(getString(R.string.clip_the_device_onto_your_right_index_finger_))
            detectingTextView.setTextColor(ContextCompat.getColor(context!!, R.color.app_text))
        }

        // Tied to viewLifecycleOwner, so the subscription stops at onDestroyView and a new view
        // gets a fresh one.
        viewModel.getEvents().observe(viewLifecycleOwner, Observer { command ->
            command?.run {
                Logger.log("Observed ${this.id}")
                when (id) {
                    UiCommandId.REFRESH_BATTERY -> {
                        if (data is ComgoBatteryInfo) {
                            showBatteryLevel(data)
                        } else {
                            // A REFRESH_BATTERY command whose payload is not battery data is
                            // logged and leaves the icon unchanged.
                            Logger.log("$this is not battery data")
                        }
                    }
                    else -> {}
                }
            }
        })
    }

    private fun showBatteryLevel(batteryInfo: ComgoBatteryInfo?) {
        // Null info maps to level 0; for example, before any reading exists this calls
        // getBatteryIcon(0).
        batteryImageView.setImageResource(viewModel.getBatteryIcon(batteryInfo?.batteryLevel ?: 0))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
