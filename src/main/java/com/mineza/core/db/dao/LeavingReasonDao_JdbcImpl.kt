/*
 * Implements leaving reason storage on MinezaDatabase with no filter on any flag, so every stored
 * reason is listed. The lists sort by leavingReasonTitle, with leavingReasonUid breaking ties,
 * which gives a fixed order when titles repeat. The two uid-list queries pass the whole List<Long>
 * as the value of one IN (:uidList) placeholder. Long.serializer(), from the kotlinx.serialization
 * builtins, reads the bare uid column.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import com.mineza.core.db.MinezaDatabase
import com.mineza.lib.db.entities.LeavingReason
import com.mineza.lib.db.entities.UidAndLabel
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.builtins.serializer

/**
 * Example: findByUidList(listOf(4, 9, 4)) with only reason 4 stored returns [4] once, since IN
 * tests each stored row for membership. Uids that do not exist are simply absent from the result,
 * which has no set order.
 */
class LeavingReasonDao_JdbcImpl(private val _db: MinezaDatabase) : LeavingReasonDao() {

    /**
     * Uses the same order as findAllReasonsLive, so the paged and unpaged lists agree.
     */
    override fun findAllReasons(): PagingSource<Int, LeavingReason> = _db.queryPagingSource(
        "SELECT * FROM LeavingReason ORDER BY leavingReasonTitle, leavingReasonUid", LeavingReason.serializer())

    override fun findAllReasonsLive(): List<LeavingReason> =
        _db.query("SELECT * FROM LeavingReason ORDER BY leavingReasonTitle, leavingReasonUid", LeavingReason.serializer())

    /**
     * Calls the blocking findAllReasonsLive, with no dispatcher switch.
     */
    override suspend fun findAllReasonsAsync(): List<LeavingReason> = findAllReasonsLive()

    override suspend fun findByUidAsync(uid: Long): LeavingReason? = _db.queryOne(
        "SELECT * FROM LeavingReason WHERE leavingReasonUid = :uid", LeavingReason.serializer(), "uid" to uid)

    /** Which of the given uids exist. */
    override suspend fun findByUidList(uidList: List<Long>): List<Long> = _db.query(
        "SELECT leavingReasonUid FROM LeavingReason WHERE leavingReasonUid IN (:uidList)", Long.serializer(),
        "uidList" to uidList)

    override fun findByUidLive(uid: Long): Flow<LeavingReason?> = _db.queryOneFlow(
        "SELECT * FROM LeavingReason WHERE leavingReasonUid = :uid", LeavingReason.serializer(), "uid" to uid)

    /** Each reason's uid with its title as labelText (labelTextId stays 0: titles are stored as text). */
    override suspend fun getReasonsFromUids(uidList: List<Long>): List<UidAndLabel> = _db.query("""
        SELECT leavingReasonUid AS uid, leavingReasonTitle AS labelText
          FROM LeavingReason WHERE leavingReasonUid IN (:uidList)""",
        UidAndLabel.serializer(), "uidList" to uidList)

    /**
     * Same as insertList except that it is suspending and passes the "REPLACE" argument.
     */
    override suspend fun replaceList(entityList: List<LeavingReason>) {
        _db.insertList(entityList, LeavingReason.serializer(), "REPLACE")
    }

    override suspend fun updateAsync(entity: LeavingReason): Int = _db.update(entity, LeavingReason.serializer())

    override fun insert(entity: LeavingReason): Long = _db.insert(entity, LeavingReason.serializer())

    /**
     * Calls _db.insert itself rather than insert above, with the same arguments.
     */
    override suspend fun insertAsync(entity: LeavingReason): Long = _db.insert(entity, LeavingReason.serializer())

    override fun insertList(entityList: List<LeavingReason>) {
        _db.insertList(entityList, LeavingReason.serializer())
    }

    override fun update(entity: LeavingReason) {
        _db.update(entity, LeavingReason.serializer())
    }
}
