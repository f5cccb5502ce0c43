package com.mineza.lib.db.composites

import com.mineza.lib.db.entities.Clazz
import com.mineza.lib.db.entities.CoursePicture
import com.mineza.lib.db.entities.CourseTerminology
import com.mineza.lib.db.entities.HolidayCalendar
import kotlinx.serialization.Serializable

/**
 * Course with its holiday calendar, terminology and picture.
 */
@Serializable
class ClazzWithHolidayCalendarAndAndTerminology(
    var holidayCalendar: HolidayCalendar? = null,
    var terminology: CourseTerminology? = null,
    var coursePicture: CoursePicture? = null,
) : Clazz()
