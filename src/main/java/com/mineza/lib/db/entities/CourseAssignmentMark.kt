package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * A mark given to a submitter's assignment work by a marker.
 */
@Serializable
data class CourseAssignmentMark(
    var camUid: Long = 0L,
    var camAssignmentUid: Long = 0L,
    var camClazzUid: Long = 0L,
    var camSubmitterUid: Long = 0L,
    var camMarkerSubmitterUid: Long = 0L,
    var camMarkerPersonUid: Long = 0L,
    var camMarkerComment: String? = null,
    var camMark: Float = 0f,
    var camMaxMark: Float = 0f,
    var camPenalty: Float = 0f,
    var camLct: Long = 0L,
)
