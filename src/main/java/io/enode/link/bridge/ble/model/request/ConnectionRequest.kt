/*
 * Asks for a connection to the device at the given address, and encodes that request as a
 * one-field JSON object.
 */
package io.enode.link.bridge.ble.model.request

import androidx.annotation.Keep
import io.enode.link.bridge.ble.model.HasAddress
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Keep
@Serializable
data class ConnectionRequest(override val address: String) : HasAddress {
    fun serialize(): String {
        return Json.encodeToString(ConnectionRequest.serializer(), this)
    }
}
