package io.enode.link.bridge.ble.model.response

import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import ui.b_2
import xe.c_2

/**
 * Both fields lack defaults, so decoding fails if either key is absent.
 */
@Serializable
@Keep
data class RequestDeviceResponse (
  val address: String,
  val name: String
) {
  fun serialize(): String {
    return b_2.d.b(
      c_2.a,
      this
    )
  }

}
