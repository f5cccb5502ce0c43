package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * Membership of one person in a numbered group of a course group set.
 */
@Serializable
data class CourseGroupMember(
    var cgmUid: Long = 0L,
    var cgmSetUid: Long = 0L,
    var cgmGroupNumber: Int = 0,
    var cgmPersonUid: Long = 0L,
    var cgmLct: Long = 0L,
)
