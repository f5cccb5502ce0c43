/*
 * Declares course schedule access: inserts and updates, an active-flag change with its time,
 * lookup by uid, and a course's schedules as a paging source, list, flow or suspend list.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import com.mineza.lib.db.entities.Schedule
import kotlinx.coroutines.flow.Flow

/**
 * Data access for course schedules (Schedule).
 */
abstract class ScheduleDao {

    /**
     * Non-suspending; insertAsync is the suspend form, and insertList writes several rows without
     * returning ids.
     */
    abstract fun insert(entity: Schedule): Long

    abstract suspend fun updateAsync(entity: Schedule): Int

    abstract suspend fun upsertListAsync(entities: List<Schedule>)

    abstract suspend fun updateScheduleActivated(scheduleUid: Long, active: Boolean, changeTime: Long)

    abstract fun findByUid(uid: Long): Schedule?

    abstract suspend fun findByUidAsync(uid: Long): Schedule?

    abstract fun findAllSchedulesByClazzUid(clazzUid: Long): PagingSource<Int, Schedule>

    abstract fun findAllSchedulesByClazzUidAsList(clazzUid: Long): List<Schedule>

    /**
     * Flow form for observing a course's schedules, where the AsList and Async forms return once.
     */
    abstract fun findAllSchedulesByClazzUidAsLiveList(clazzUid: Long): Flow<List<Schedule>>

    abstract suspend fun findAllSchedulesByClazzUidAsync(clazzUid: Long): List<Schedule>

    abstract suspend fun insertAsync(entity: Schedule): Long

    abstract fun insertList(entityList: List<Schedule>)

    abstract fun update(entity: Schedule)
}
