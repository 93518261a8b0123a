/*
 * Shows the device connection screen of the measurement flow, in a connected or a connecting look
 * chosen by one boolean kept in the fragment's arguments bundle. Instances should come from
 * newInstance so that onViewCreated can read that flag after looking up the views. The flag sets
 * the text color and images, and picks which of the measure button or the connecting text is
 * visible. The fragment then observes the view model's event stream while its view lives, and
 * redraws the battery icon whenever a battery refresh command carries battery data.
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
import com.ralvovo.dragon.health.comgo.common.model.ComgoBatteryInfo
import com.ralvovo.dragon.health.comgo.measure.model.ComgoMeasureCallbacks.UiCommandId
import com.ralvovo.wwalarmdragon.R
import util.log.Logger

class ConnectFragment : BaseMeasureFragment() {

    /**
     * These views are assigned in onViewCreated, and reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var centerImageView: ImageView
    private lateinit var bluetoothImageView: ImageView
    private lateinit var batteryImageView: ImageView
    private lateinit var deviceNameTextView: TextView
    private lateinit var connectingTextView: TextView
    private lateinit var measureButton: Button

    companion object {

        /**
         * @param isConnected true if the device is connected
         * @return A new instance of fragment ConnectFragment.
         */
        fun newInstance(isConnected: Boolean): Fragment {
            val fragment = ConnectFragment()
            val args = Bundle().apply {
                // The key must match the one read in onViewCreated, or the read falls back to
                // false and the screen always shows the connecting state.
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
        return inflater.inflate(R.layout.fragment_comgo_measure_connect, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        centerImageView = view.findViewById(R.id.comgo_device_connect_image_view)
        bluetoothImageView = view.findViewById(R.id.comgo_bluetooth_image_view)
        batteryImageView = view.findViewById(R.id.comgo_battery_level_image_view)
        measureButton = view.findViewById(R.id.comgo_start_measure_button)
        connectingTextView = view.findViewById(R.id.connecting_text_view)
        deviceNameTextView = view.findViewById(R.id.comgo_device_name_text_view)

        // Missing arguments and a missing key both give false, so an instance built without
        // newInstance takes the connecting branch.
        val isConnected = arguments?.getBoolean("ARGUMENT_1", false) ?: false
        if (isConnected) {
            // context!! throws NullPointerException if the fragment has no context at this point.
            deviceNameTextView.setTextColor(ContextCompat.getColor(context!!, R.color.theme_color))
            centerImageView.setImageResource(R.drawable.comgo_connect_device_connected)
            bluetoothImageView.setImageResource(R.drawable.comgo_bluetooth_linked)
            connectingTextView.visibility = View.GONE
            measureButton.visibility = View.VISIBLE
            // The listener is only set in the connected branch; in the connecting state the button
            // is hidden and has no listener.
            measureButton.setOnClickListener {
                viewModel.doNext()
            }
        } else {
            deviceNameTextView.setTextColor(ContextCompat.getColor(context!!, R.color.gray_text))
            centerImageView.setImageResource(R.drawable.comgo_connect_device_connecting)
            bluetoothImageView.setImageResource(R.drawable.comgo_bluetooth_grey)
            measureButton.visibility = View.GONE
            connectingTextView.visibility = View.VISIBLE
            // Only the connecting branch resets the battery icon to empty; the connected branch
            // keeps the layout's icon until a REFRESH_BATTERY event arrives.
            batteryImageView.setImageResource(R.drawable.comgo_battery_0)
        }

        // Binding to viewLifecycleOwner ends the subscription when the view is destroyed, so a
        // recreated view does not also receive events through an observer of the old views.
        viewModel.getEvents().observe(viewLifecycleOwner, Observer { command ->

            command?.run {
                Logger.log("Observed ${this.id}")
                when (id) {
                    UiCommandId.REFRESH_BATTERY -> {
                        // The type check smart-casts data for showBatteryLevel; any other payload
                        // under this id is dropped without a log line.
                        if (data is ComgoBatteryInfo) {
                            showBatteryLevel(data)
                        }
                    }
                    else -> {}
                }
            }
        })
    }

    private fun showBatteryLevel(batteryInfo: ComgoBatteryInfo) {
        // The level-to-drawable mapping lives in the view model's getBatteryIcon, and this method
        // only applies the resource it returns.
        batteryImageView.setImageResource(viewModel.getBatteryIcon(batteryInfo.batteryLevel))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
