package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * A named calendar of holidays that courses can follow.
 */
@Serializable
data class HolidayCalendar(
    var umCalendarUid: Long = 0L,
    var umCalendarName: String? = null,
    var umCalendarCategory: Int = 0,
    var umCalendarActive: Boolean = false,
    var umCalendarLct: Long = 0L,
)
