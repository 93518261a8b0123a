/*
 * Sends a colour command to a Hue light each time the colour picker reports a change. It uses a
 * copy of the cached state plus the light's model id, and sends nothing if no status or state is
 * cached for this bridge and index.
 */
package com.ralvovo.dragon.automation

import com.ralvovo.dragon.DragonUiHelper

import com.google.gson.Gson
import app.control.DeviceCommandSender
import app.control.SensorDataManager

import com.philips.lighting.hue.sdk.utilities.PHUtilities
import com.philips.lighting.model.PHLight.PHLightColorMode

class HueColorPickListener(
    private val opuId: String,
    private val bridgeMac: String,
    private val sensorId: String,
    private val index: String
) : ColorPickerView.OnColorChangedListener {
    override fun onColorChanged(view: ColorPickerView, color: Int, hue: Int, sat: Int) {
        SensorDataManager.getInstance().getHueStatus(bridgeMac, index)?.let { status ->
            status.message?.state?.let { cached ->
                val state = Gson().fromJson(Gson().toJson(cached), cached.javaClass)

                val modelId = status.message.modelid

                DragonUiHelper.showLockDialog(4000)
                // A null isOn keeps power out of the serialized command, so picking a colour never
                // toggles the light.
                state.isOn = null
                state.hue = hue
                state.sat = sat
                // The colour mode is forced to xy to match the xy coordinates computed below from
                // the picked colour and model id.
                if (state.colormode != PHLightColorMode.COLORMODE_XY.value) {
                    state.colormode = PHLightColorMode.COLORMODE_XY.value
                }
                // Only the first two values returned, x and y, are copied into the state.
                PHUtilities.calculateXY(color, modelId).let {
                    state.xy = arrayOf(it[0], it[1])
                }
                DeviceCommandSender.getInstance().controlHue(opuId, bridgeMac, sensorId, index, Gson().toJson(state))
            }
        }
    }
}
