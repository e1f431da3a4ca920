/*
 * Holds BluetoothService's per-device GATT link and the binder that hands the service to local
 * clients. GattConnection opens the link in connect, turns platform callbacks into local
 * broadcasts named by its constants, and releases the link in disconnect. ReceiverKey reads the
 * same action and extra names. LocalBinder wraps the service object itself, so binding works
 * within one process.
 */
package io.enode.link.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.os.Binder
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/** A connection that BluetoothService keeps per device address. */
interface DeviceConnection {
    fun disconnect()
}

/**
 * A GATT connection to one device. A disconnect and each characteristic change are broadcast
 * locally, for LinkKit to hand to the Link UI.
 */
@SuppressLint("MissingPermission")
class GattConnection(private val context: Context, private val device: BluetoothDevice) : DeviceConnection {
    /**
     * Null before connect and after disconnect.
     */
    private var gatt: BluetoothGatt? = null

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Only disconnection is broadcast; a connection being established sends nothing.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast(Intent(DEVICE_DISCONNECTED).putExtra(EXTRA_ADDRESS, device.address))
            }
        }

        @Deprecated("Still called from API 33 on, after the form that carries the value.")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // The value is lowercase hex, two digits a byte, so 0x01 0x02 gives 0102, and a null
            // value gives an empty string. A characteristic without a service sends a null service
            // UUID, which ReceiverKey turns into an empty string.
            broadcast(
                Intent(CHARACTERISTIC_CHANGED)
                    .putExtra(EXTRA_ADDRESS, device.address)
                    .putExtra(EXTRA_SERVICE_UUID, characteristic.service?.uuid?.toString())
                    .putExtra(EXTRA_CHARACTERISTIC_UUID, characteristic.uuid.toString())
                    .putExtra(EXTRA_HEX, (characteristic.value ?: ByteArray(0)).joinToString("") { "%02x".format(it) })
            )
        }
    }

    /**
     * LocalBroadcastManager delivers only within this process, to receivers registered with the
     * same manager.
     */
    private fun broadcast(intent: Intent) = LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

    fun connect() {
        // autoConnect false asks for a direct connection attempt instead of waiting for the device
        // to show up.
        gatt = device.connectGatt(context, false, callback)
    }

    /**
     * disconnect drops the link and close releases the client; both calls do nothing before
     * connect.
     */
    override fun disconnect() {
        gatt?.disconnect()
        gatt?.close()
        // Clearing the field makes a repeated disconnect a no-op.
        gatt = null
    }

    companion object {
        const val DEVICE_DISCONNECTED = "io.enode.linkkit.intent.gatt-device-disconnected"
        const val CHARACTERISTIC_CHANGED = "io.enode.linkkit.intent.gatt-characteristic-changed"
        const val EXTRA_ADDRESS = "address"
        const val EXTRA_SERVICE_UUID = "serviceUUID"
        const val EXTRA_CHARACTERISTIC_UUID = "characteristicUUID"
        const val EXTRA_HEX = "hex"
    }
}

/** What BluetoothService hands to the clients that bind it. */
class LocalBinder(val service: BluetoothService) : Binder()
