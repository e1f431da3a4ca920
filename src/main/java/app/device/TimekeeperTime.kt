/*
 * Carries a zoned wall-clock time across the method channel. toMap builds the map that the Flutter
 * side reads, and fromMap rebuilds the value, rejecting incomplete input.
 */
package app.device

/**
 * A wall-clock time in a named zone, as the Flutter side sends and reads it; map keys are the
 * property names.
 */
data class TimekeeperTime(
    val timezone: String,
    val year: Int,
    val month: Int,
    val day: Int,
    val hour: Int,
    val minute: Int,
    val second: Int,
) {
    fun toMap(): Map<String, Any> = mapOf(
        "timezone" to timezone,
        "year" to year,
        "month" to month,
        "day" to day,
        "hour" to hour,
        "minute" to minute,
        "second" to second,
    )

    companion object {
        /** Null when the map is null or any field is missing or of the wrong type. */
        fun fromMap(map: Map<String, Any?>?): TimekeeperTime? {
            if (map == null) return null
            // Any Number is accepted and truncated by toInt, so both 7.9 and the Long 7 give 7.
            fun number(key: String): Int? = (map[key] as? Number)?.toInt()
            // Each return null inside the argument list leaves fromMap at the first missing or
            // mistyped key, before the constructor runs.
            return TimekeeperTime(
                map["timezone"] as? String ?: return null,
                number("year") ?: return null,
                number("month") ?: return null,
                number("day") ?: return null,
                number("hour") ?: return null,
                number("minute") ?: return null,
                number("second") ?: return null,
            )
        }
    }
}
