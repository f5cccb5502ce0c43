package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * An assignment with its course block and the active user's submitter uid for it.
 */
@Serializable
data class ClazzAssignmentCourseBlockAndSubmitterUid(
    var assignment: ClazzAssignment? = null,
    var cbUid: Long = 0L,
    var cbTitle: String? = null,
    var submitterUid: Long = 0L,
)
