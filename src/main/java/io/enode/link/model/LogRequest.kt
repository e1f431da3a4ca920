/*
 * Describes a batch of log messages with a version and platform, encoded through
 * kotlinx.serialization; platform is always written out.
 */
package io.enode.link.model

import androidx.annotation.Keep
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
@Keep
data class LogRequest(
    val version: String,
    val messages: List<LogMessage>,
    // Always written, even when it still holds the default value
    @EncodeDefault
    val platform: String = "android"
) {
    /**
     * One log entry: text, level, a millisecond timestamp, and an optional stack trace and device
     * info, which default to null.
     */
    @Serializable
    @Keep
    data class LogMessage(
        val msg: String,
        val level: Level,
        val timestampMs: Long,
        val stackTrace: String? = null,
        val deviceInfo: DeviceInfo? = null
    )
}
