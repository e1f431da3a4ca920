package io.enode.link.model

import android.util.Base64
import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * The defaults make each field optional in the decoded JSON.
 */
@Keep
@Serializable
data class LinkTokenStateData(
    val userId: String = "",
    val clientId: String = "",
    val token: String = "",
) {
    companion object {
        // Reads the state data out of a link state; null when it cannot be read
        fun parse(linkState: String): LinkTokenStateData? =
            try {
                // Any Base64 or JSON error gives null, so callers choose their own fallback.
                val decodedBytes = Base64.decode(linkState, Base64.DEFAULT)
                appJson.decodeFromString<LinkTokenStateData>(String(decodedBytes, Charsets.UTF_8))
            } catch (e: Exception) {
                null
            }
    }
}
