/*
 * Loads a course's peer-reviewer allocations through a join to each allocation's assignment, whose
 * caClazzUid must match the given course.
 */
package com.mineza.core.db.dao

import com.mineza.core.db.MinezaDatabase
import com.mineza.lib.db.entities.PeerReviewerAllocation

class PeerReviewerAllocationDao_JdbcImpl(private val _db: MinezaDatabase) : PeerReviewerAllocationDao() {

    /**
     * With includeInactive false only rows with praActive = 1 come back; true makes the OR hold
     * for every row, so praActive 0 rows come too.
     */
    override suspend fun getAllPeerReviewerAllocationsByClazzUid(
        clazzUid: Long,
        includeInactive: Boolean,
    ): List<PeerReviewerAllocation> = _db.query("""
        SELECT PeerReviewerAllocation.* FROM PeerReviewerAllocation
          JOIN ClazzAssignment ON ClazzAssignment.caUid = PeerReviewerAllocation.praAssignmentUid
         WHERE ClazzAssignment.caClazzUid = :clazzUid AND (PeerReviewerAllocation.praActive = 1 OR :includeInactive = 1)""",
        PeerReviewerAllocation.serializer(), "clazzUid" to clazzUid, "includeInactive" to includeInactive)
}
