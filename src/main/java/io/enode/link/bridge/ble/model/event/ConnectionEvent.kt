/*
 * Identifies the device a connection event concerns by address alone, and encodes it as a
 * one-field JSON object.
 */
package io.enode.link.bridge.ble.model.event

import androidx.annotation.Keep
import io.enode.link.bridge.ble.model.HasAddress
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Keep
@Serializable
data class ConnectionEvent(
    override val address: String
) : HasAddress {

    fun serialize(): String {
        return Json.encodeToString(ConnectionEvent.serializer(), this)
    }
}
