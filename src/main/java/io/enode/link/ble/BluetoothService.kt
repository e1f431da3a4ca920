/*
 * A bound service that keeps at most one GATT connection per Bluetooth device address. onCreate
 * gets the system adapter; if there is none, it sends a local BLUETOOTH_UNAVAILABLE broadcast and
 * stops itself. Bound clients receive a LocalBinder and call connect and disconnect with device
 * addresses. Every access to the connections map is synchronized on the map. When all clients have
 * unbound, every connection is disconnected and the map is cleared.
 */
package io.enode.link.ble

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.enode.link.util.LinkLogger

class BluetoothService : Service() {

    // Device Connections
    val connections = hashMapOf<String, DeviceConnection>()

    // Binder
    val binder = LocalBinder(this)

    // Bluetooth Adapter
    var bluetoothAdapter: BluetoothAdapter? = null

    override fun onCreate() {
        super.onCreate()

        // A missing BluetoothManager or adapter leaves bluetoothAdapter null, so a later connect
        // throws.
        bluetoothAdapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter ?: kotlin.run {
            LinkLogger.error("[BluetoothService] Bluetooth adapter unavailable, shutting down BluetoothService", null)
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("io.enode.linkkit.intent.BLUETOOTH_UNAVAILABLE"))
            stopSelf()
            null
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return binder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        synchronized(connections) {
            connections.forEach { it.value.disconnect() }
            connections.clear()
        }

        return super.onUnbind(intent)
    }

    fun connect(deviceAddress: String) {
        bluetoothAdapter?.also { adapter ->
            if (!BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
                Exception("Provided device address is invalid").also {
                    LinkLogger.error("[BluetoothService] Attempted to connect to a device using an invalid address", null)
                    throw it
                }
            }

            synchronized(connections) {
                // A second connect for an address already in the map keeps the existing connection
                // and does not call connect() again.
                if (connections[deviceAddress] == null) {
                    connections[deviceAddress] =
                        GattConnection(
                            context = this,
                            device = adapter.getRemoteDevice(deviceAddress)
                        ).also { it.connect() }
                }
            }

        } ?: kotlin.run {
            // Thrown to the caller after logging; nothing is added to connections.
            Exception("Attempted to connect without Bluetooth Adapter").also {
                LinkLogger.error("[BluetoothService] Bluetooth adapter was null", it)
                throw it
            }
        }
    }

    fun disconnect(deviceAddress: String) {
        synchronized(connections) {
            // An unknown address does nothing.
            connections[deviceAddress]?.disconnect()
            connections.remove(deviceAddress)
        }
    }
}
