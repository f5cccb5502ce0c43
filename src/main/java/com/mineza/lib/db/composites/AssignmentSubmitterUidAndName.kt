package com.mineza.lib.db.composites

import kotlinx.serialization.Serializable

/**
 * An assignment submitter (person or group) uid with its display name.
 */
@Serializable
data class AssignmentSubmitterUidAndName(
    var submitterUid: Long = 0L,
    var name: String? = null,
)
