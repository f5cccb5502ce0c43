package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * A row of an assignment's submitter list: who, and the state of their submission.
 */
@Serializable
data class AssignmentSubmitterSummary(
    var submitterUid: Long = 0L,
    var name: String? = null,
    var pictureUri: String? = null,
    var latestSubmissionTime: Long = 0L,
    var fileSubmissionStatus: Int = 0,
)
