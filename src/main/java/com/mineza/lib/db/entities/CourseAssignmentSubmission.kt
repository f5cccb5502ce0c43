package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * One submission of work for an assignment by a submitter (person or group).
 */
@Serializable
data class CourseAssignmentSubmission(
    var casUid: Long = 0L,
    var casAssignmentUid: Long = 0L,
    var casClazzUid: Long = 0L,
    var casSubmitterUid: Long = 0L,
    var casSubmitterPersonUid: Long = 0L,
    var casText: String? = null,
    var casTimestamp: Long = 0L,
)
