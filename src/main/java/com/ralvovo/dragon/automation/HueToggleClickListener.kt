/*
 * Switches a Hue light on or off from a toggle button's checked state. It builds a fresh state
 * instead of copying the cache, so the command carries only power and, when switching on,
 * brightness.
 */
package com.ralvovo.dragon.automation

import android.view.View
import android.widget.ToggleButton

import com.ralvovo.dragon.DragonUiHelper
import com.ralvovo.model.hue.HueMessage

import com.google.gson.Gson
import app.control.DeviceCommandSender
import app.control.SensorDataManager

import util.log.Logger

class HueToggleClickListener(
    private val opuId: String,
    private val bridgeMac: String,
    private val sensorId: String,
    private val index: String,
    private val needsDelay: Boolean
) : View.OnClickListener {
    override fun onClick(v: View) {
        if (v is ToggleButton) {
            v.isChecked.let { checked ->

                val state = HueMessage.State()
                state.isOn = checked

                if (checked) { // if it's on, restore last bri
                    // A cached brightness below 10 is replaced by 45, so cached 3 sends 45 and
                    // cached 120 sends 120. With no cached state, bri stays unset.
                    SensorDataManager.getInstance().getHueStatus(bridgeMac, index)?.message?.state?.let { lastHueState ->
                        state.bri = if (lastHueState.bri!!.compareTo(10) < 0) 45 else lastHueState.bri
                    }
                }

                // The command is sent either way; only the lock dialog depends on needsDelay.
                if (needsDelay) {
                    DragonUiHelper.showLockDialog(4000)
                }
                DeviceCommandSender.getInstance().controlHue(opuId, bridgeMac, sensorId, index, Gson().toJson(state))
            }
        } else {
            // Clicks from any other view send nothing.
            Logger.log("It's not ToggleButton")
        }
    }
}
