package io.enode.link.ble.queue

import android.bluetooth.BluetoothGattService

/** Told the discovered service, or null when it was not found. */
typealias ServiceDiscoveryCallback = (BluetoothGattService?) -> Unit

/** Told whether the write went through. */
typealias WriteCallback = (Boolean) -> Unit
