package com.ralvovo.dragon.automation

import com.ralvovo.dragon.DragonUiHelper

import d.c.c.f_2
import app.control.DeviceCommandSender
import app.control.SensorDataManager

import d.h.a.b.a_2

class HueColorPickListener(
    private val opuId: String,
    private val bridgeMac: String,
    private val sensorId: String,
    private val index: String
) : ColorPickerView.OnColorChangedListener {
    /**
     * Nothing is sent unless a cached status with a state exists.
     */
    override fun onColorChanged(view: ColorPickerView, color: Int, hue: Int, sat: Int) {
        SensorDataManager.getInstance().getHueStatus(bridgeMac, index)?.let { status ->
            status.message?.state?.let { state ->

                val modelId = status.message.modelid

                DragonUiHelper.showLockDialog(4000)
                // isOn is nulled while the picker's hue and sat are set and colormode is forced to
                // XY.
                state.isOn = null
                state.hue = hue
                state.sat = sat
                if (state.colormode != a_2.COLORMODE_XY.value) {
                    state.colormode = a_2.COLORMODE_XY.value
                }
                // xy takes the first two values converted from the color for this model id.
                d.h.a.a.a.a.a_2.a(color, modelId).let {
                    state.xy = arrayOf(it[0], it[1])
                }
                DeviceCommandSender.getInstance().controlHue(opuId, bridgeMac, sensorId, index, f_2().a(state))
            }
        }
    }
}
