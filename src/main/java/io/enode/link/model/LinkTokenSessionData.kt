/*
 * Session fields decoded from a link URL path; missing fields default to empty.
 */
package io.enode.link.model

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class LinkTokenSessionData(
    val linkState: String = "",
    val apiBaseUrl: String = "",
)
