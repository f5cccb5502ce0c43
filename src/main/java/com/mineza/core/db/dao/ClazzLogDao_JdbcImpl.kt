/*
 * Implements ClazzLogDao over MinezaDatabase, and each method passes SQL, the result serializer
 * and named parameters. Most async methods call their blocking counterparts, so both run the same
 * statement. Live queries return Flows from queryFlow or queryOneFlow, adapted with filterNotNull
 * or map. Status filtering differs by method: excludeStatus is compared with !=,
 * excludeStatusFilter is tested with a bitwise AND, and statusFilter in the live range query
 * selects one status, with 0 meaning all. findMostRecentClazzLogToEditUid reads
 * System.currentTimeMillis() on each call, so its cut-off is the call time.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import com.mineza.core.db.MinezaDatabase
import com.mineza.lib.db.entities.ClazzLog
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.serializer

class ClazzLogDao_JdbcImpl(private val _db: MinezaDatabase) : ClazzLogDao() {

    /**
     * Passes "REPLACE" to _db.insert, which is the only difference from insert below.
     * ClazzInviteDao_JdbcImpl's replace instead calls _db.upsert.
     */
    override fun replace(entity: ClazzLog): Long =
        _db.insert(entity, ClazzLog.serializer(), "REPLACE")

    override fun findByUid(uid: Long): ClazzLog? =
        _db.queryOne("SELECT * FROM ClazzLog WHERE clazzLogUid = :uid", ClazzLog.serializer(), "uid" to uid)

    override suspend fun findByUidAsync(uid: Long): ClazzLog? = findByUid(uid)

    /** Emits only while the log exists (the declared element type is non-null). */
    override fun findByUidLive(uid: Long): Flow<ClazzLog> =
        _db.queryOneFlow("SELECT * FROM ClazzLog WHERE clazzLogUid = :uid", ClazzLog.serializer(), "uid" to uid)
            .filterNotNull()

    /**
     * Returns the newest log first. A log is dropped only when its status equals excludeStatus
     * exactly. For example, with excludeStatus 4 a log of status 4 is dropped but one of status 5
     * is kept, whereas the bit-mask filter with 4 would drop both.
     */
    override fun findByClazzUidAsFactory(clazzUid: Long, excludeStatus: Int): PagingSource<Int, ClazzLog> =
        _db.queryPagingSource("""
            SELECT * FROM ClazzLog
             WHERE clazzLogClazzUid = :clazzUid AND clazzLogStatus != :excludeStatus
             ORDER BY clazzLogDate DESC""",
            ClazzLog.serializer(), "clazzUid" to clazzUid, "excludeStatus" to excludeStatus)

    /**
     * Runs the same statement as findByClazzUidAsFactory but returns one list. Keep the two SQL
     * strings in step when changing either.
     */
    override suspend fun findByClazzUidAsync(clazzUid: Long, excludeStatus: Int): List<ClazzLog> =
        _db.query("""
            SELECT * FROM ClazzLog
             WHERE clazzLogClazzUid = :clazzUid AND clazzLogStatus != :excludeStatus
             ORDER BY clazzLogDate DESC""",
            ClazzLog.serializer(), "clazzUid" to clazzUid, "excludeStatus" to excludeStatus)

    /**
     * Finds the course through the subquery on clazzLogUid, then returns all of that course's
     * logs, the given one included, oldest first. An unknown clazzLogUid makes the subquery NULL,
     * and comparing with NULL matches nothing, so the list is empty.
     */
    override suspend fun findAllForClazzByClazzLogUid(clazzLogUid: Long, excludeStatus: Int): List<ClazzLog> =
        _db.query("""
            SELECT * FROM ClazzLog
             WHERE clazzLogClazzUid = (SELECT Src.clazzLogClazzUid FROM ClazzLog Src WHERE Src.clazzLogUid = :clazzLogUid)
               AND clazzLogStatus != :excludeStatus
             ORDER BY clazzLogDate""",
            ClazzLog.serializer(), "clazzLogUid" to clazzLogUid, "excludeStatus" to excludeStatus)

    /**
     * Delegates to findByClazzUidWithinTimeRange. BETWEEN includes both ends, and the mask test
     * keeps a log only when status & mask is 0. For example, with mask 6, statuses 1 and 8 stay
     * while 2, 4 and 6 are dropped.
     */
    override suspend fun findByClazzUidWithinTimeRangeAsync(
        clazzUid: Long,
        fromTime: Long,
        toTime: Long,
        excludeStatusFilter: Int,
        limit: Int,
    ): List<ClazzLog> = findByClazzUidWithinTimeRange(clazzUid, fromTime, toTime, excludeStatusFilter, limit)

    /** Logs dated in [fromTime, toTime], earliest first; excludeStatusFilter is a bit mask (0 excludes nothing). */
    override fun findByClazzUidWithinTimeRange(
        clazzUid: Long,
        fromTime: Long,
        toTime: Long,
        excludeStatusFilter: Int,
        limit: Int,
    ): List<ClazzLog> = _db.query("""
            SELECT * FROM ClazzLog
             WHERE clazzLogClazzUid = :clazzUid
               AND clazzLogDate BETWEEN :fromTime AND :toTime
               AND (clazzLogStatus & :excludeStatusFilter) = 0
             ORDER BY clazzLogDate
             LIMIT :limit""",
        ClazzLog.serializer(), "clazzUid" to clazzUid, "fromTime" to fromTime, "toTime" to toTime,
        "excludeStatusFilter" to excludeStatusFilter, "limit" to limit)

    /** statusFilter includes only logs with that status; 0 includes all. */
    override fun findByClazzUidWithinTimeRangeLive(
        clazzUid: Long,
        fromTime: Long,
        toTime: Long,
        statusFilter: Int,
    ): Flow<List<ClazzLog>> = _db.queryFlow("""
            SELECT * FROM ClazzLog
             WHERE clazzLogClazzUid = :clazzUid
               AND clazzLogDate BETWEEN :fromTime AND :toTime
               AND (:statusFilter = 0 OR clazzLogStatus = :statusFilter)
             ORDER BY clazzLogDate""",
        ClazzLog.serializer(), "clazzUid" to clazzUid, "fromTime" to fromTime, "toTime" to toTime,
        "statusFilter" to statusFilter)

    /** Whether the course has any log whose status has none of the bits of excludeStatusFilter. */
    override fun clazzHasScheduleLive(clazzUid: Long, excludeStatusFilter: Int): Flow<Boolean> =
        _db.queryFlow("""
            SELECT EXISTS(SELECT clazzLogUid FROM ClazzLog
                           WHERE clazzLogClazzUid = :clazzUid AND (clazzLogStatus & :excludeStatusFilter) = 0)""",
            Boolean.serializer(), "clazzUid" to clazzUid, "excludeStatusFilter" to excludeStatusFilter)
            .map { it.firstOrNull() == true }

    /**
     * Updates only the status and last-changed time of the one log. timeChanged comes from the
     * caller, not from the database clock.
     */
    override fun updateStatusByClazzLogUid(clazzLogUid: Long, newStatus: Int, timeChanged: Long) {
        _db.execute("UPDATE ClazzLog SET clazzLogStatus = :newStatus, clazzLogLastChangedTime = :timeChanged WHERE clazzLogUid = :clazzLogUid",
            "newStatus" to newStatus, "timeChanged" to timeChanged, "clazzLogUid" to clazzLogUid)
    }

    /**
     * Delegates to the blocking update.
     */
    override suspend fun updateAsync(clazzLog: ClazzLog) = update(clazzLog)

    /** The uid of the course's latest log dated no later than now, or 0 when there is none. */
    override suspend fun findMostRecentClazzLogToEditUid(clazzUid: Long): Long =
        _db.queryOne("""
            SELECT clazzLogUid FROM ClazzLog
             WHERE clazzLogClazzUid = :clazzUid AND clazzLogDate <= :now
             ORDER BY clazzLogDate DESC
             LIMIT 1""",
            Long.serializer(), "clazzUid" to clazzUid, "now" to System.currentTimeMillis()) ?: 0L

    override suspend fun upsertListAsync(entityList: List<ClazzLog>) {
        _db.insertList(entityList, ClazzLog.serializer(), "REPLACE")
    }

    override fun insert(entity: ClazzLog): Long = _db.insert(entity, ClazzLog.serializer())

    override suspend fun insertAsync(entity: ClazzLog): Long = insert(entity)

    override fun insertList(entityList: List<ClazzLog>) {
        _db.insertList(entityList, ClazzLog.serializer())
    }

    override fun update(entity: ClazzLog) {
        _db.update(entity, ClazzLog.serializer())
    }
}
