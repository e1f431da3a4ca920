/*
 * Describes a device snapshot as one serializable tree, with build maps, radio version, RAM,
 * locale and time zone at the top and nested app, display and device-type sections.
 */
package io.enode.link.model

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class DeviceInfo(
    val buildProperties: Map<String, String>,
    val buildVersionProperties: Map<String, String>,
    val radioVersion: String,
    val appInfo: AppInfo,
    val displayInfo: DisplayInfo,
    val totalRamMb: Long,
    val locale: String,
    val timeZone: String,
    val deviceType: DeviceType
) {
    /**
     * collectionError defaults to null, so decoded input may omit it.
     */
    @Serializable
    @Keep
    data class AppInfo(
        val packageName: String,
        val versionName: String,
        val versionCode: Long,
        val targetSdk: Int,
        val minSdk: Int,
        val collectionError: String? = null
    )

    @Serializable
    @Keep
    data class DisplayInfo(
        val densityDpi: Int,
        val widthPixels: Int,
        val heightPixels: Int,
        val xdpi: Float,
        val ydpi: Float,
        val densityScale: Float,
        val collectionError: String? = null
    )

    /**
     * The four flags are separate Booleans, so any combination can be stored, including several
     * true at once.
     */
    @Serializable
    @Keep
    data class DeviceType(
        val isEmulator: Boolean,
        val isTv: Boolean,
        val isWatch: Boolean,
        val isAutomotive: Boolean,
        val collectionError: String? = null
    )
}
