package app.device

import android.util.Log
import android.util.SparseArray
import x9.e_2
import x9.f_2

private val SUPPORTED_PREFIXES = arrayOf("EC", "EH", "UK", "ED")

fun logDebug(enableDebugLog: Boolean, message: String) {
    logIfEnabled(enableDebugLog, message)
}

fun f_2.toScanResult(): BluetoothScanResult? {
    return parseScanResult()
}

fun e_2.getManufacturerDataHex(): String {
    return manufacturerDataToHex(this.e())
}

fun UuidUtils.uuidToString(): String {
    return this.uuid.toString().replace("-", "")
}

private fun logIfEnabled(enableDebugLog: Boolean, message: String) {
    if (enableDebugLog) {
        Log.d("native: [Bluetooth]", message)
    }
}

private fun f_2.parseScanResult(): BluetoothScanResult? {
    // Null when there is no scan record or name, or the name is 2 characters or fewer, or its
    // first two letters are not in SUPPORTED_PREFIXES.
    return c()?.let { scanRecord ->
        scanRecord.a()
            ?.takeIf { deviceName -> deviceName.length > 2 && deviceName.substring(0, 2) in SUPPORTED_PREFIXES }
            ?.let { deviceName ->
                val device = a()
                BluetoothScanResult(device.c(), deviceName, b(), scanRecord.getManufacturerDataHex(), device)
            }
    }
}

fun manufacturerDataToHex(man: SparseArray<ByteArray>): String {
    if (man.size() > 0) {
        // Only the first manufacturer entry is used, behind the fixed "2e0c" prefix. An empty
        // array gives "".
        return "2e0c" + bytesToHexDirect(man.valueAt(0))
    }
    return ""
}
