/*
 * Turns a click on one of three door buttons into an OPEN_DOOR control value and sends it through
 * SensorDataManager. The button is found by its view tag, and shouldSend remembers the last sent
 * value and time so that the same command is not sent again within two seconds.
 */
package com.ralvovo.dragon.adapter.arm

import android.view.View

import com.ralvovo.wwalarmdragon.R
import app.control.SensorDataManager

import util.log.Logger

import java.util.Date

class OpenDoorClickListener(
        private val opuId: String,
        private val sensorId: String
) : View.OnClickListener {

    private var lastClickTime = 0L
    /**
     * Starts empty, and every control value is non-empty, so the first click always differs and is
     * sent.
     */
    private var lastValue = ""

    /**
     * Check if command should be re-sent
     */
    private fun shouldSend(newTime: Long, newValue: String) : Boolean {
        // Time and value change only when a command is sent, so the window counts from the last
        // send. For example, "1" at 1000 ms is sent, "1" at 2500 ms is dropped and "1" at 3100 ms
        // is sent.
        val diff = newValue != lastValue
        val overTwoSec = (newTime - lastClickTime) > 2000
        if(diff || overTwoSec) {
            lastClickTime = newTime
            lastValue = newValue
            return true
        }
        return false
    }

    override fun onClick(view: View) {
        val now = Date().time
        // Tags are compared with resource ids; an unknown tag maps to "0", the same value as stop.
        val controlValue = when (view.tag) {
            R.id.family_asyst_opener_close_btn -> "-1"
            R.id.family_asyst_opener_open_btn -> "1"
            R.id.family_asyst_opener_stop_btn -> "0"
            else -> "0"
        }

        if(shouldSend(now, controlValue)) {
            Logger.log("opuID = $opuId, sensorID = $sensorId, " +
                    "Send command controlValue = $controlValue")
            SensorDataManager.getInstance()
                    .sendControl(opuId, sensorId, "OPEN_DOOR", controlValue)
        }
    }
}
