/*
 * Holds one charger found by a BLE scan and converts it for the rest of the plug-in: a
 * BluetoothCharger for connecting, or a plain map for the Flutter side.
 */
package app.device

import com.polidea.rxandroidble2.RxBleDevice

data class BluetoothScanResult(
    val id: String,
    val serial: String,
    private val rssi: Int,
    val man: String,
    private val device: RxBleDevice
) {

    fun toDeviceInfo(): BluetoothCharger = BluetoothCharger(
        serial = serial,
        peripheral = device
    )

    /**
     * The only place rssi is exposed; toDeviceInfo carries only serial and device.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "serial" to serial,
        "id" to id,
        "rssi" to rssi,
        "man" to man
    )

}
