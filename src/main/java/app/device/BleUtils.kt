/*
 * Turns RxAndroidBle scan results into BluetoothScanResult values for devices whose name has a
 * listed prefix, renders manufacturer data and UUIDs as hex, and logs only when a flag is set.
 */
package app.device

import android.util.Log
import android.util.SparseArray
import com.polidea.rxandroidble2.scan.ScanRecord
import com.polidea.rxandroidble2.scan.ScanResult

private val SUPPORTED_PREFIXES = arrayOf("EC", "EH", "UK", "ED")

fun logDebug(enableDebugLog: Boolean, message: String) {
    logIfEnabled(enableDebugLog, message)
}

fun ScanResult.toScanResult(): BluetoothScanResult? {
    return parseScanResult()
}

fun ScanRecord.getManufacturerDataHex(): String {
    return manufacturerDataToHex(this.manufacturerSpecificData)
}

fun uuidToString(characteristic: UuidUtils): String {
    return characteristic.uuid.toString().replace("-", "")
}

private fun logIfEnabled(enableDebugLog: Boolean, message: String) {
    if (enableDebugLog) {
        Log.d("native: [Bluetooth]", message)
    }
}

private fun ScanResult.parseScanResult(): BluetoothScanResult? {
    // A missing scan record or name gives null; the name must be longer than two characters, so
    // "EC12" passes while "EC" alone does not.
    return scanRecord?.let { scanRecord ->
        scanRecord.deviceName
            ?.takeIf { deviceName -> deviceName.length > 2 && deviceName.substring(0, 2) in SUPPORTED_PREFIXES }
            ?.let { deviceName ->
                val device = bleDevice
                BluetoothScanResult(device.macAddress, deviceName, rssi, scanRecord.getManufacturerDataHex(), device)
            }
    }
}

fun manufacturerDataToHex(man: SparseArray<ByteArray>): String {
    if (man.size() > 0) {
        // Only the first manufacturer entry is used, after a fixed prefix; with no entries the
        // result is empty.
        return "2e0c" + bytesToHexDirect(man.valueAt(0))
    }
    return ""
}
