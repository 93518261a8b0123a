package com.ralvovo.dragon.device.sensorcontrol

import android.content.Context
import java.util.Date

object SensorControlExpiryChecker : SensorControlChecker {
    /**
     * Milliseconds, so 10 seconds.
     */
    private const val TIMEOUT_INTERVAL = 10000

    // Expired when no valid timestamp is stored or the last control is older than the timeout.
    fun isExpired(context: Context, deviceUid: String): Boolean {
        val time = SensorControlRecordStore.getControlTime(context, deviceUid)
        // Stored 1000, now 11001 gives 10001, so expired; exactly 10000 is not. toLong runs only
        // after parsing succeeds.
        return time.toLongOrNull() == null || Date().time - time.toLong() > TIMEOUT_INTERVAL
    }
}
