package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * A recurring time slot at which a course meets.
 */
@Serializable
data class Schedule(
    var scheduleUid: Long = 0L,
    var scheduleClazzUid: Long = 0L,
    var scheduleStartTime: Long = 0L,
    var scheduleEndTime: Long = 0L,
    var scheduleDay: Int = 0,
    var scheduleFrequency: Int = 0,
    var scheduleActive: Boolean = false,
    var scheduleLastChangedTime: Long = 0L,
)
