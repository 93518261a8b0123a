/*
 * Sends a seek bar's position as a control command only when the user releases it, so a drag sends
 * one command, not one per progress step.
 */
package com.ralvovo.dragon.adapter.arm

import android.widget.SeekBar

import com.ralvovo.model.SensorInfo
import com.ralvovo.wwalarmdragon.R
import app.control.SensorDataManager

import util.log.Logger

class RollerSeekBarListener(
        private val opuId: String,
        private val adInfo: SensorInfo
): SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        // The tag picks the control type: the roller bar sends ROLL and any other bar sends
        // SWITCH, both with the progress as a string.
        val sensoryType =
                if (seekBar.tag == R.id.rollerSeekBar) {
                    Logger.log("rollerSeekBar to + %s", seekBar.progress.toString())
                    "ROLL"
                } else {
                    "SWITCH"
                }

        SensorDataManager.getInstance()
                .sendControl(opuId, adInfo.sensorId,
                        sensoryType, seekBar.progress.toString())
    }
}
