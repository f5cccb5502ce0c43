package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * A holiday calendar with the number of holidays in it.
 */
@Serializable
data class HolidayCalendarWithNumEntries(
    var holidayCalendar: HolidayCalendar? = null,
    var numEntries: Int = 0,
)
