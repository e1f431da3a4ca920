/*
 * Holds a characteristic's value as a hex string with the device address and service and
 * characteristic UUIDs, and encodes itself to JSON.
 */
package io.enode.link.bridge.ble.model.event

import androidx.annotation.Keep
import io.enode.link.bridge.ble.model.HasCharacteristic
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Keep
@Serializable
data class CharacteristicDataEvent(
    override val address: String,
    override val serviceUUID: String,
    override val characteristicUUID: String,
    val hex: String
) : HasCharacteristic {

    /**
     * No property has a default value, so the default Json instance writes all four fields.
     */
    fun serialize(): String {
        return Json.encodeToString(CharacteristicDataEvent.serializer(), this)
    }
}
