/*
 * Reaches one level below a characteristic request by adding a descriptor UUID to the address,
 * service UUID and characteristic UUID.
 */
package io.enode.link.bridge.ble.model.request

import androidx.annotation.Keep
import io.enode.link.bridge.ble.model.HasDescriptor
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Keep
@Serializable
data class DescriptorRequest(
    override val address: String,
    override val serviceUUID: String,
    override val characteristicUUID: String,
    override val descriptorUUID: String
) : HasDescriptor {

    /**
     * Builds the JSON text from this class's generated serializer with default Json settings.
     */
    fun serialize(): String {
        return Json.encodeToString(DescriptorRequest.serializer(), this)
    }
}
