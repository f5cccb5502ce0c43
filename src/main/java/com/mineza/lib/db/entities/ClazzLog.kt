package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * One scheduled occurrence of a course, for which attendance is taken.
 */
@Serializable
data class ClazzLog(
    var clazzLogUid: Long = 0L,
    var clazzLogClazzUid: Long = 0L,
    var clazzLogScheduleUid: Long = 0L,
    var clazzLogDate: Long = 0L,
    var clazzLogStatus: Int = 0,
    var clazzLogNumPresent: Int = 0,
    var clazzLogNumAbsent: Int = 0,
    var clazzLogNumPartial: Int = 0,
    var clazzLogLastChangedTime: Long = 0L,
)
