package io.enode.link.bridge.ble.model.response

import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import ui.b_2
import xe.a_2

/**
 * The default lets callers build this with no arguments.
 */
@Serializable
@Keep
data class EmptyResponse (
  val empty: Boolean = true
) {
  fun serialize(): String {
    return b_2.d.b(
      a_2.a,
      this
    )
  }

}
