package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * One holiday (a time span) in a HolidayCalendar.
 */
@Serializable
data class Holiday(
    var holUid: Long = 0L,
    var holHolidayCalendarUid: Long = 0L,
    var holName: String? = null,
    var holStartTime: Long = 0L,
    var holEndTime: Long = 0L,
    var holActive: Boolean = false,
    var holLct: Long = 0L,
)
