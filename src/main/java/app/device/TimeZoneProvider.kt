/*
 * Supplies time zone IDs and converts map-encoded TimekeeperTime values into the device's default
 * zone. It uses java.time from API 26 and java.util.TimeZone on older versions.
 */
package app.device

import android.os.Build
import java.time.ZoneId
import java.util.TimeZone

/**
 * Provides time zone names and converts TimekeeperTime values to the device's default time zone.
 */
class TimeZoneProvider : MessageFactory {

    override fun getTimezones(): List<String> {
            return if (Build.VERSION.SDK_INT >= 26) {
                ZoneId.getAvailableZoneIds().toCollection(ArrayList())
            } else {
                TimeZone.getAvailableIDs().toCollection(ArrayList())
            }
        }

    override fun getLocalTimezone(): String {
            return if (Build.VERSION.SDK_INT >= 26) {
                ZoneId.systemDefault().id
            } else {
                TimeZone.getDefault().id
            }
        }

    /**
     * Gives null when the map is null or fromMap rejects it.
     */
    override fun convertToLocalTime(map: Map<String, Any>?): TimekeeperTime? {
        return TimekeeperTime.fromMap(map)?.let {
            convertTime(it)
        }
    }

    fun convertTime(time: TimekeeperTime): TimekeeperTime {
        // TimeZone.getTimeZone falls back to GMT for an unknown ID, so a bad zone string is read
        // as UTC without any error.
        val fromTimeZone = TimeZone.getTimeZone(time.timezone)
        val from = java.util.Calendar.getInstance(fromTimeZone)
        // Calendar months start at 0, so the month is shifted down here and back up on output. set
        // leaves milliseconds at the current instant's value.
        from.set(time.year, time.month - 1, time.day, time.hour, time.minute, time.second)
        val local = java.util.Calendar.getInstance(TimeZone.getDefault())
        // Copying the instant, rather than the fields, applies both zones' offsets and DST rules.
        // For example, 12:00 Europe/Berlin in winter (UTC+1) becomes 11:00 on a device set to UTC.
        local.timeInMillis = from.timeInMillis
        return TimekeeperTime(
            getLocalTimezone(),
            local.get(java.util.Calendar.YEAR),
            local.get(java.util.Calendar.MONTH) + 1,
            local.get(java.util.Calendar.DAY_OF_MONTH),
            local.get(java.util.Calendar.HOUR_OF_DAY),
            local.get(java.util.Calendar.MINUTE),
            local.get(java.util.Calendar.SECOND)
        )
    }
}
