/*
 * Handles clicks on the switch and opener toggle buttons for one sensor on one OPU. onClick drops
 * the click if either id is null and passes the display name of a known-type sensor to
 * PushNoticeHandler. It then either sends an indexed SWITCH command or sends a GPIO value of 255.
 * In switch mode a command goes out only when SensorControlExpiryChecker reports expiry, and each
 * send stores its control time.
 */
package com.ralvovo.dragon.adapter.arm

import android.content.Context
import android.os.Handler
import android.view.View
import android.widget.ToggleButton

import com.ralvovo.dragon.PushNoticeHandler
import com.ralvovo.dragon.device.sensorcontrol.SensorControlExpiryChecker
import com.ralvovo.dragon.device.sensorcontrol.SensorControlRecordStore
import com.ralvovo.wwalarmdragon.R
import app.control.DeviceManager
import app.control.SensorDataManager

class ToggleClickListener(
        private val context: Context,
        private val opuId: String?,
        private val sensorId: String?,
        private val isSwitchMode: Boolean
) : View.OnClickListener {

    private fun setGpio(v: View) {
        val openerBtn = v.findViewById<ToggleButton>(R.id.openerBtn)
        SensorDataManager.getInstance()
                .sendControl(opuId, sensorId, "GPIO", "255")
        // After 5000 ms the opener button is unchecked again, on the looper of the thread that
        // created this Handler.
        Handler().postDelayed(ToggleResetRunnable(openerBtn), 5000)
    }

    private fun toggleSwitch(v: View) {
        var index = "1"
        // switchBtn2 sends index "2"; switchBtn1, hueBtn and any other tag keep index "1".
        val switchBtn = when(v.tag) {
            R.id.switchBtn2 -> {
                index = "2"
                v.findViewById<ToggleButton>(R.id.switchBtn2)
            }
            R.id.hueBtn -> {
                v.findViewById<ToggleButton>(R.id.hueBtn)
            }
            else -> {
                v.findViewById<ToggleButton>(R.id.switchBtn1)
            }
        }

        // The !! holds because onClick returns earlier when sensorId is null. When the check
        // fails, no command is sent and the button's own state change is undone.
        if (SensorControlExpiryChecker.isExpired(context, sensorId!!)) {
            // A checked button sends "255" and an unchecked one sends "0".
            val status = if (switchBtn.isChecked) "255" else "0"
            SensorDataManager.getInstance()
                    .sendIndexedControl(opuId, sensorId, "SWITCH", status, index)

            SensorControlRecordStore.updateControlTime(context, sensorId)
        } else {
            switchBtn.isChecked = !switchBtn.isChecked
        }
    }

    override fun onClick(view: View) {
        if (sensorId == null || opuId == null) {
            return
        }

        val sensorInfo = DeviceManager.getInstance().findSensor(sensorId)
        if(sensorInfo?.isKnownTypeId == true){
            PushNoticeHandler.getInstance().setSensorUid(sensorInfo.displayName)
        }

        if(isSwitchMode) {
            toggleSwitch(view)
        } else {
            setGpio(view)
        }
    }

}
