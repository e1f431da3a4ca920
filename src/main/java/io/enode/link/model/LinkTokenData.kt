/*
 * Turns a base64 link token into a LinkTokenData holding the URL data, the decoded state data, the
 * raw state and the API base URL. The token decodes to JSON for LinkTokenUrlData. The path of its
 * linkUrl is itself base64 JSON for LinkTokenSessionData, whose linkState in turn goes to
 * LinkTokenStateData.parse. parse throws on an unreadable token, while fromBase64 logs and returns
 * null.
 */
package io.enode.link.model

import android.net.Uri
import android.util.Base64
import androidx.annotation.Keep
import io.enode.link.util.LinkLogger
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class LinkTokenData(
    val urlData: LinkTokenUrlData,
    val stateData: LinkTokenStateData,
    val state: String,
    val baseUrl: String,
) {
    companion object {
        /** Reads a link token; throws when it can't be read. */
        fun parse(token: String): LinkTokenData =
            fromBase64(token) ?: throw IllegalArgumentException("Unreadable link token")

        /**
         * Any exception while decoding the URL data or the session path is caught and logged,
         * giving null. An unreadable link state is not a failure and yields empty state data.
         */
        fun fromBase64(base64Data: String): LinkTokenData? {
            try {
                // Decode the base64 string
                val decodedBytes = Base64.decode(base64Data, Base64.DEFAULT)
                val decodedString = String(decodedBytes, Charsets.UTF_8)

                // Decode the resulting JSON
                val urlData = appJson.decodeFromString<LinkTokenUrlData>(decodedString)

                // An empty or missing path gives default session data, so state and baseUrl become
                // empty strings.
                val sessionData =
                    Uri.parse(urlData.linkUrl)?.path?.takeIf { it.isNotEmpty() }?.let { path ->
                        // Check if the path starts with "/" and remove it
                        val adjustedPath =
                            if (path.startsWith("/")) {
                                path.substring(1)
                            } else {
                                path
                            }

                        // Decode the resulting JSON
                        val sessionDecodedBytes = Base64.decode(adjustedPath, Base64.DEFAULT)
                        val sessionDecodedString = String(sessionDecodedBytes, Charsets.UTF_8)
                        appJson.decodeFromString<LinkTokenSessionData>(sessionDecodedString)
                    } ?: LinkTokenSessionData()

                val stateData = LinkTokenStateData.parse(sessionData.linkState) ?: LinkTokenStateData()

                return LinkTokenData(
                    state = sessionData.linkState,
                    baseUrl = sessionData.apiBaseUrl,
                    urlData = urlData,
                    stateData = stateData,
                )
            } catch (e: Exception) {
                LinkLogger.error("Failed to convert Base64 into LinkTokenData", e)
                return null
            }
        }
    }
}
