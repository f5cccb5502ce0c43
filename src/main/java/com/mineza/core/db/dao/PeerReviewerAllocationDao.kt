package com.mineza.core.db.dao

import com.mineza.lib.db.entities.PeerReviewerAllocation

/**
 * Data access for peer-reviewer allocations of assignments (PeerReviewerAllocation).
 */
abstract class PeerReviewerAllocationDao {

    /**
     * With includeInactive true, rows whose praActive isn't 1 are returned too.
     */
    abstract suspend fun getAllPeerReviewerAllocationsByClazzUid(
        clazzUid: Long,
        includeInactive: Boolean,
    ): List<PeerReviewerAllocation>
}
