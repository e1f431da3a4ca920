package io.enode.link.bridge.ble.model.request

import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import ue.ServiceAddress

@Serializable
@Keep
data class ServiceRequest(
    override val address: String,
    override val serviceUUID: String
) : ServiceAddress {
    /**
     * Both fields are always encoded, since neither has a default value.
     */
    fun serialize(): String = Json.encodeToString(this)
}
