/*
 * Carries a device address and name, serialized by the default Json instance into an object with
 * those two keys.
 */
package io.enode.link.bridge.ble.model.response

import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
@Keep
data class RequestDeviceResponse (
  val address: String,
  val name: String
) {
  fun serialize(): String {
    return Json.encodeToString(RequestDeviceResponse.serializer(), this)
  }

}
