package app.device

import n9.o0_2

private data class BluetoothScanParseResult(
    val id: String,
    val serial: String,
    private val rssi: Int,
    val man: String,
    private val device: o0_2
) {

    fun toDeviceInfo(): BluetoothCharger = BluetoothCharger(
        serialNumber = serial,
        device = device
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
