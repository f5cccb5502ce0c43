package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * Allocation of one submitter to peer-review another submitter's assignment work.
 */
@Serializable
data class PeerReviewerAllocation(
    var praUid: Long = 0L,
    var praAssignmentUid: Long = 0L,
    var praMarkerSubmitterUid: Long = 0L,
    var praToMarkerSubmitterUid: Long = 0L,
    var praActive: Boolean = false,
    var praLct: Long = 0L,
)
