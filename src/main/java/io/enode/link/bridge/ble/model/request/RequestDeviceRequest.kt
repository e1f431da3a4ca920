/*
 * Encodes the options of a device request as JSON.
 */
package io.enode.link.bridge.ble.model.request

import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
@Keep
data class RequestDeviceRequest(
    val acceptAllDevices: Boolean = false,
    val filters: List<DeviceFilter>?,
    val optionalServices: List<String>?,
    val magicSelect: List<String>? = null
) {
    /**
     * Default Json skips values that equal their defaults, so a false acceptAllDevices and a null
     * magicSelect are left out, but null filters stay as null.
     */
    fun serialize(): String = Json.encodeToString(this)
}
