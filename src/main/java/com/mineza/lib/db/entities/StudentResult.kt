package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * A student's result for a course block, as exchanged with an external gradebook (sourcedId).
 */
@Serializable
data class StudentResult(
    var srUid: Long = 0L,
    var srSourcedId: String? = null,
    var srCourseBlockUid: Long = 0L,
    var srClazzUid: Long = 0L,
    var srStudentPersonUid: Long = 0L,
    var srStatus: Int = 0,
    var srScore: Float = 0f,
    var srComment: String? = null,
    var srIsDeleted: Boolean = false,
    var srLct: Long = 0L,
)
