/*
 * Gives date formatting a helper that changes a format's time zone in place and hands back that
 * same instance.
 */
package org.veltevio.android.utils

import java.text.SimpleDateFormat
import java.util.TimeZone

object EpgFunctions {
    /** Sets the format's time zone to zoneId and returns the format. */
    fun applyTimeZone(format: SimpleDateFormat, zoneId: String): SimpleDateFormat {
        format.timeZone = TimeZone.getTimeZone(zoneId)
        return format
    }
}
