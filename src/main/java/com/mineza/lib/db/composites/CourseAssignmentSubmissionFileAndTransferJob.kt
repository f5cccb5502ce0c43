package com.mineza.lib.db.composites

import com.mineza.lib.db.entities.CourseAssignmentSubmissionFile
import kotlinx.serialization.Serializable

/**
 * A submission file with the uid and status of the transfer job that uploads it.
 */
@Serializable
data class CourseAssignmentSubmissionFileAndTransferJob(
    var submissionFile: CourseAssignmentSubmissionFile? = null,
    var transferJobUid: Long = 0L,
    var transferJobStatus: Int = 0,
)
