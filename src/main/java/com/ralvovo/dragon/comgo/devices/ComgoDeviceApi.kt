package com.ralvovo.dragon.comgo.devices

import com.ralvovo.platform.ble_io.core.base.BleAdapter

/**
 * Adds no members of its own to BleAdapter.
 */
interface ComgoDeviceApi : BleAdapter
