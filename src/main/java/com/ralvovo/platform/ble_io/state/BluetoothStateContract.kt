/*
 * Turns adapter state broadcasts into callbacks. STATE_ON calls onBluetoothEnabled, STATE_OFF
 * calls onBluetoothDisabled, and the turning-on and turning-off states in between are ignored.
 * intentFilter builds a new filter on each access, for registering the receiver.
 */
package com.ralvovo.platform.ble_io.state

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log

interface BluetoothStateContract {
    class BluetoothStateReceiver(private val listener: BluetoothStateCallback) : BroadcastReceiver() {

        interface BluetoothStateCallback {
            fun onBluetoothEnabled()

            fun onBluetoothDisabled()
        }

        val intentFilter: IntentFilter
            get() = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)

        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d(BluetoothStateReceiver::class.java.simpleName, "onReceive")
            if (intent == null || BluetoothAdapter.ACTION_STATE_CHANGED != intent.action) {
                return
            }

            // getInt without a default returns 0 when the extra is missing, which matches neither
            // STATE_ON nor STATE_OFF, so nothing is called.
            val state: Int? = intent.extras?.getInt(BluetoothAdapter.EXTRA_STATE)

            if (state != null && state == BluetoothAdapter.STATE_ON) {
                Log.d(BluetoothStateReceiver::class.java.simpleName, "Bluetooth is enabled.")
                listener.onBluetoothEnabled()
            } else if (state != null && state == BluetoothAdapter.STATE_OFF) {
                Log.d(BluetoothStateReceiver::class.java.simpleName, "Bluetooth is disabled.")
                listener.onBluetoothDisabled()
            }
        }
    }
}
