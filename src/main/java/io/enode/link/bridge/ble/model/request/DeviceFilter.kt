package io.enode.link.bridge.ble.model.request

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/** One filter of a device request: the devices it accepts by name, name prefix or services. */
@Keep
@Serializable
data class DeviceFilter(
    val name: String? = null,
    val namePrefix: String? = null,
    val services: List<String>? = null,
)
