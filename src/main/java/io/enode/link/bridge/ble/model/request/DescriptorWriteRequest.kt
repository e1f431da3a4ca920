/*
 * Describes one descriptor write: the device address, the three UUIDs that locate the descriptor,
 * and the value as hex, encoded to JSON.
 */
package io.enode.link.bridge.ble.model.request

import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import io.enode.link.bridge.ble.model.HasDescriptor

@Serializable
@Keep
data class DescriptorWriteRequest(
    override val address: String,
    override val serviceUUID: String,
    override val characteristicUUID: String,
    override val descriptorUUID: String,
    val hex: String
) : HasDescriptor {
    /**
     * None of the five properties has a default, so every one is always written.
     */
    fun serialize(): String = Json.encodeToString(this)
}
