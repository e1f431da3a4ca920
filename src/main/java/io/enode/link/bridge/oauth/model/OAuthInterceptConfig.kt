/*
 * Selects custom request headers for a URL from an ordered list of regex rules. The first rule
 * whose regex matches the entire URL wins; its user-agent entry is split out and the rest returned
 * as headers.
 */
package io.enode.link.bridge.oauth.model

import androidx.annotation.Keep
import java.util.Locale
import java.util.regex.Pattern
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class OAuthInterceptConfig(
  val headers: List<Header>? = null,
) {
  @Keep
  data class CustomHeaders(
    val userAgent: String?,
    val headers: Map<String, String>?,
  )

  @Serializable
  @Keep
  data class Header(
    val regex: String? = null,
    val set: Map<String, String>? = null,
  )

  fun getCustomHeaders(
    url: String,
  ): CustomHeaders {
    for (header in headers ?: emptyList()) {
      val headerRegex = header.regex ?: continue
      val regex = Pattern.compile(headerRegex)
      // Header names are matched case-insensitively
      val set = header.set?.mapKeys { it.key.lowercase(Locale.ROOT) }
      if (regex.matcher(url).matches()) {
        // Keys were lowercased above, so User-Agent in any letter case is found here.
        val userAgent = set?.get("user-agent")
        val headers =
          set
            ?.filterKeys { it != "user-agent" }
        return CustomHeaders(
          userAgent = userAgent,
          headers = headers,
        )
      }
    }
    /**
     * Reached when no rule matches, or when headers is null or empty.
     */
    return CustomHeaders(
      userAgent = null,
      headers = null,
    )
  }

}
