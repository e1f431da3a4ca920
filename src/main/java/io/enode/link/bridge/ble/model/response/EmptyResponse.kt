/*
 * Holds a JSON response with one flag; default Json skips default values, so EmptyResponse()
 * serializes to {}.
 */
package io.enode.link.bridge.ble.model.response

import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
@Keep
data class EmptyResponse (
  val empty: Boolean = true
) {
  fun serialize(): String {
    return Json.encodeToString(EmptyResponse.serializer(), this)
  }

}
