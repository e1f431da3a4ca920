/*
 * Wi-Fi helpers that get the WifiManager, unquote a connection's SSID, and collect scan results
 * into an SSID-to-level map.
 */
package app.device

import android.content.Context
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager

fun Context.wifiManagerOf(): WifiManager =
    applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

/**
 * Removes one enclosing pair of matching quotes, double or single: 'home' becomes home, but "home'
 * stays unchanged.
 */
private fun stripQuotes(value: String): String {
    if (value.isEmpty()) return value
    val first = value[0]
    val last  = value.substring(value.length - 1)
    return if ((first == '"'  && last == "\"") ||
               (first == '\'' && last == "'"))
        value.substring(1, value.length - 1)
    else value
}

fun WifiInfo.unquotedSsid(): String? =
    when (val raw = ssid) {
        // The unknown-SSID placeholder becomes null; only double quotes are stripped here.
        WifiManager.UNKNOWN_SSID -> null
        else -> if (raw.startsWith("\"") && raw.endsWith("\""))
                    raw.substring(1, raw.length - 1)
                else raw
    }

// Maps each visible network's SSID to its signal level, skipping empty SSIDs.
internal fun buildScanLevels(manager: WifiManager): HashMap<String, Int> {
    val map = HashMap<String, Int>()
    for (result in manager.scanResults) {
        if (result.SSID.isEmpty()) continue
        // When several results share an SSID, the last one in scanResults wins.
        map[stripQuotes(result.SSID)] = result.level
    }
    return map
}
