/*
 * Wraps one hex string and serializes it to a JSON object with a single hex key.
 */
package io.enode.link.bridge.ble.model.response

import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
@Keep
data class ValueResponse (
  val hex: String
) {
  fun serialize(): String {
    return Json.encodeToString(ValueResponse.serializer(), this)
  }

}
