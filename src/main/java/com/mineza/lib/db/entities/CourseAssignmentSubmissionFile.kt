package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * A file attached to an assignment submission.
 */
@Serializable
data class CourseAssignmentSubmissionFile(
    var casaUid: Long = 0L,
    var casaSubmissionUid: Long = 0L,
    var casaSubmitterUid: Long = 0L,
    var casaCaUid: Long = 0L,
    var casaClazzUid: Long = 0L,
    var casaMimeType: String? = null,
    var casaFileName: String? = null,
    var casaUri: String? = null,
    var casaSize: Int = 0,
    var casaDeleted: Boolean = false,
    var casaTimestamp: Long = 0L,
)
