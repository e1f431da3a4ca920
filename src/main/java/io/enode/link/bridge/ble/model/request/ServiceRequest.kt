/*
 * Names one service on a device by its address and service UUID, encoded as JSON.
 */
package io.enode.link.bridge.ble.model.request

import androidx.annotation.Keep
import io.enode.link.bridge.ble.model.ServiceAddress
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
@Keep
data class ServiceRequest(
    override val address: String,
    override val serviceUUID: String
) : ServiceAddress {
    /**
     * Produces an object with two string keys, address and serviceUUID.
     */
    fun serialize(): String = Json.encodeToString(this)
}
