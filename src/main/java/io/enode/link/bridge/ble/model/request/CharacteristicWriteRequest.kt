/*
 * Adds a hex payload to the address and the service and characteristic UUIDs, and encodes all four
 * fields to JSON.
 */
package io.enode.link.bridge.ble.model.request

import androidx.annotation.Keep
import io.enode.link.bridge.ble.model.HasCharacteristic
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Keep
@Serializable
data class CharacteristicWriteRequest(
    override val address: String,
    override val serviceUUID: String,
    override val characteristicUUID: String,
    val hex: String
) : HasCharacteristic {

    fun serialize(): String {
        return Json.encodeToString(CharacteristicWriteRequest.serializer(), this)
    }
}
