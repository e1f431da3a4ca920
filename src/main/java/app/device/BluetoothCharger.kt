/*
 * Pairs a charger's serial with its RxAndroidBle device and holds mutable per-session state: the
 * open connection, negotiated MTU, discovered services and pairing state. Equality and hashing use
 * only serial and peripheral, so changing the mutable fields never changes how an instance matches
 * in sets or maps. getBondState turns the platform bond constant into BondState.
 */
package app.device

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.RxBleDeviceServices

data class BluetoothCharger(
    val serial: String,
    val peripheral: RxBleDevice,
) {
    var connection: RxBleConnection? = null
    var mtu: Int? = null
    var services: RxBleDeviceServices? = null
    var state: PairingState = PairingState.Normal

    override fun hashCode(): Int {
        var result = serial.hashCode()
        result = 31 * result + peripheral.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BluetoothCharger) return false
        if (serial != other.serial) return false
        if (peripheral != other.peripheral) return false

        return true
    }

    @SuppressLint("MissingPermission")
    fun getBondState(): BondState {
        return when (peripheral.bluetoothDevice.bondState) {
            BluetoothDevice.BOND_NONE -> BondState.None
            BluetoothDevice.BOND_BONDING -> BondState.Bonding
            BluetoothDevice.BOND_BONDED -> BondState.Bonded
            else -> BondState.Unknown
        }
    }
}
