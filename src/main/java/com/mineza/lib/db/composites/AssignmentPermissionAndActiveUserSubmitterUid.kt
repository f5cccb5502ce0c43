package com.mineza.lib.db.composites

import kotlinx.serialization.Serializable

/**
 * What the active user may do with an assignment submitter's work, and the active user's own submitter uid.
 */
@Serializable
data class AssignmentPermissionAndActiveUserSubmitterUid(
    var canMark: Boolean = false,
    var canView: Boolean = false,
    var activeUserSubmitterUid: Long = 0L,
)
