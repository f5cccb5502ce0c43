/*
 * Declares access to leaving reasons: a paged list, full lists, single lookups by uid (one-shot or
 * as a Flow), a check of which uids exist, uid-and-label pairs for display, and inserts, replaces
 * and updates.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import com.mineza.lib.db.entities.LeavingReason
import com.mineza.lib.db.entities.UidAndLabel
import kotlinx.coroutines.flow.Flow

/**
 * Data access for the reasons a person can leave a course (LeavingReason).
 */
abstract class LeavingReasonDao {

    abstract fun findAllReasons(): PagingSource<Int, LeavingReason>

    /**
     * Returns a plain List computed once, not a Flow.
     */
    abstract fun findAllReasonsLive(): List<LeavingReason>

    abstract suspend fun findAllReasonsAsync(): List<LeavingReason>

    abstract suspend fun findByUidAsync(uid: Long): LeavingReason?

    abstract suspend fun findByUidList(uidList: List<Long>): List<Long>

    abstract fun findByUidLive(uid: Long): Flow<LeavingReason?>

    abstract suspend fun getReasonsFromUids(uidList: List<Long>): List<UidAndLabel>

    /**
     * replaceList is suspending, while insertList is blocking.
     */
    abstract suspend fun replaceList(entityList: List<LeavingReason>)

    abstract suspend fun updateAsync(entity: LeavingReason): Int

    abstract fun insert(entity: LeavingReason): Long

    abstract suspend fun insertAsync(entity: LeavingReason): Long

    abstract fun insertList(entityList: List<LeavingReason>)

    abstract fun update(entity: LeavingReason)
}
