/*
 * Sends a brightness command to a Hue light when the user lets go of the seek bar. The command is
 * built from a copy of the cached state for this bridge and index.
 */
package com.ralvovo.dragon.automation

import android.widget.SeekBar

import com.ralvovo.dragon.DragonUiHelper

import com.google.gson.Gson
import app.control.DeviceCommandSender
import app.control.SensorDataManager

class HueBrightnessSeekListener(
    private val opuId: String,
    private val bridgeMac: String,
    private val sensorId: String,
    private val index: String
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        (SensorDataManager.getInstance().getHueStatus(bridgeMac, index)?.message?.state)?.let { cached ->
            val state = Gson().fromJson(Gson().toJson(cached), cached.javaClass)
            // Progress below 10 is sent as brightness 0. For example, 7 becomes 0 while 10 stays
            // 10.
            state.bri = if (seekBar.progress < 10) 0 else seekBar.progress
            // Power is set only when the new brightness flips it. Otherwise isOn is null, which
            // Gson omits by default, so power is left as it is.
            state.isOn = if (state.isOn == false && state.bri!! > 0) true else if (state.isOn == true && state.bri == 0) false else null

            DragonUiHelper.showLockDialog(4000)
            DeviceCommandSender.getInstance().controlHue(opuId, bridgeMac, sensorId, index, Gson().toJson(state))
        }

    }
}
