/*
 * Names one characteristic on a device by address, service UUID and characteristic UUID, with no
 * payload, and encodes that request as JSON text.
 */
package io.enode.link.bridge.ble.model.request

import androidx.annotation.Keep
import io.enode.link.bridge.ble.model.HasCharacteristic
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Keep
@Serializable
data class CharacteristicRequest(
    override val address: String,
    override val serviceUUID: String,
    override val characteristicUUID: String
) : HasCharacteristic {

    fun serialize(): String {
        return Json.encodeToString(CharacteristicRequest.serializer(), this)
    }
}
