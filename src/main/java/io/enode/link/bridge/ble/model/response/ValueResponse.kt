package io.enode.link.bridge.ble.model.response

import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import ui.b_2
import xe.e_2

/**
 * hex has no default, so decoding fails when the key is absent.
 */
@Serializable
@Keep
data class ValueResponse (
  val hex: String
) {
  fun serialize(): String {
    return b_2.d.b(
      e_2.a,
      this
    )
  }

}
