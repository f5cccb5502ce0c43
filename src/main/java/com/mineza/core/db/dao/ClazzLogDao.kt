/*
 * Declares the queries and writes for class logs: lookup by uid, lists and paging for a course,
 * time-range queries with status filters, and status updates. ClazzLogDao_JdbcImpl implements them
 * with SQL. Its status filters come in two forms: exact values named excludeStatus and bit masks
 * named excludeStatusFilter.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import com.mineza.lib.db.entities.ClazzLog
import kotlinx.coroutines.flow.Flow

/**
 * Data access for class logs (ClazzLog), the scheduled occurrences of a course.
 */
abstract class ClazzLogDao {

    abstract fun replace(entity: ClazzLog): Long

    abstract fun findByUid(uid: Long): ClazzLog?

    abstract suspend fun findByUidAsync(uid: Long): ClazzLog?

    abstract fun findByUidLive(uid: Long): Flow<ClazzLog>

    /**
     * In the JDBC implementation, excludeStatus removes only logs whose status equals it exactly,
     * unlike the bit-mask excludeStatusFilter parameters.
     */
    abstract fun findByClazzUidAsFactory(clazzUid: Long, excludeStatus: Int): PagingSource<Int, ClazzLog>

    abstract suspend fun findByClazzUidAsync(clazzUid: Long, excludeStatus: Int): List<ClazzLog>

    abstract suspend fun findAllForClazzByClazzLogUid(clazzLogUid: Long, excludeStatus: Int): List<ClazzLog>

    abstract suspend fun findByClazzUidWithinTimeRangeAsync(
        clazzUid: Long,
        fromTime: Long,
        toTime: Long,
        excludeStatusFilter: Int,
        limit: Int,
    ): List<ClazzLog>

    abstract fun findByClazzUidWithinTimeRange(
        clazzUid: Long,
        fromTime: Long,
        toTime: Long,
        excludeStatusFilter: Int,
        limit: Int,
    ): List<ClazzLog>

    /**
     * Here statusFilter selects one status rather than excluding one.
     */
    abstract fun findByClazzUidWithinTimeRangeLive(
        clazzUid: Long,
        fromTime: Long,
        toTime: Long,
        statusFilter: Int,
    ): Flow<List<ClazzLog>>

    abstract fun clazzHasScheduleLive(clazzUid: Long, excludeStatusFilter: Int): Flow<Boolean>

    abstract fun updateStatusByClazzLogUid(clazzLogUid: Long, newStatus: Int, timeChanged: Long)

    abstract suspend fun updateAsync(clazzLog: ClazzLog)

    /**
     * The JDBC implementation returns 0 when the course has no log dated up to the current time.
     */
    abstract suspend fun findMostRecentClazzLogToEditUid(clazzUid: Long): Long

    abstract suspend fun upsertListAsync(entityList: List<ClazzLog>)

    abstract fun insert(entity: ClazzLog): Long

    abstract suspend fun insertAsync(entity: ClazzLog): Long

    abstract fun insertList(entityList: List<ClazzLog>)

    abstract fun update(entity: ClazzLog)
}
