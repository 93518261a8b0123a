/*
 * Names the imported scanner contract, BleAdapter, for comgo device management and adds no
 * members.
 */
package com.ralvovo.dragon.comgo.devices

import com.ralvovo.platform.ble_io.scan.DeviceScanner as BleAdapter

interface ComgoDeviceApi : BleAdapter
