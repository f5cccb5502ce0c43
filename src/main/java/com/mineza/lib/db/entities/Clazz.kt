package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * A course (class) that people enrol in.
 */
@Serializable
open class Clazz(
    var clazzUid: Long = 0L,
    var clazzName: String? = null,
    var clazzDesc: String? = null,
    var clazzCode: String? = null,
    var clazzStartTime: Long = 0L,
    var clazzEndTime: Long = 0L,
    var clazzTimeZone: String? = null,
    var clazzHolidayUMCalendarUid: Long = 0L,
    var clazzTerminologyUid: Long = 0L,
    var clazzOwnerPersonUid: Long = 0L,
    var isClazzActive: Boolean = false,
    var clazzLct: Long = 0L,
)
