/*
 * Holds the shared JSON settings and the log level that LinkLogger records; the lowercase
 * constants are serialized by name.
 */
package io.enode.link.model

import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The Json that reads the link token's layers; keys it does not know are skipped. */
val appJson = Json { ignoreUnknownKeys = true }

/** The level of a log message, as LogRequest sends it. */
@Keep
@Serializable
enum class Level {
    info,
    error,
}
