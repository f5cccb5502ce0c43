/*
 * Maps Schedule reads and writes onto the MinezaDatabase it is given. Each call ends in one _db
 * operation with Schedule.serializer(), and named parameters are passed as name-to-value pairs.
 * The three course-list reads (paging source, list and flow) share BY_CLAZZ_SQL, so they agree on
 * both rows and order. Several suspend methods only call their non-suspending twins.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import com.mineza.core.db.MinezaDatabase
import com.mineza.lib.db.entities.Schedule
import kotlinx.coroutines.flow.Flow

/** The course lists hold only active schedules (deactivating is how a schedule is removed). */
class ScheduleDao_JdbcImpl(private val _db: MinezaDatabase) : ScheduleDao() {

    override fun insert(entity: Schedule): Long = _db.insert(entity, Schedule.serializer())

    /**
     * Returns the Int from _db.update, which update below discards.
     */
    override suspend fun updateAsync(entity: Schedule): Int = _db.update(entity, Schedule.serializer())

    override suspend fun upsertListAsync(entities: List<Schedule>) {
        // The "REPLACE" option is what separates this from insertList below, which passes none.
        _db.insertList(entities, Schedule.serializer(), "REPLACE")
    }

    override suspend fun updateScheduleActivated(scheduleUid: Long, active: Boolean, changeTime: Long) {
        // active = false hides the row from all three course-list reads, because BY_CLAZZ_SQL
        // keeps only scheduleActive = 1. An unknown uid updates nothing.
        _db.execute("UPDATE Schedule SET scheduleActive = :active, scheduleLastChangedTime = :changeTime WHERE scheduleUid = :scheduleUid",
            "active" to active, "changeTime" to changeTime, "scheduleUid" to scheduleUid)
    }

    override fun findByUid(uid: Long): Schedule? =
        _db.queryOne("SELECT * FROM Schedule WHERE scheduleUid = :uid", Schedule.serializer(), "uid" to uid)

    override suspend fun findByUidAsync(uid: Long): Schedule? = findByUid(uid)

    override fun findAllSchedulesByClazzUid(clazzUid: Long): PagingSource<Int, Schedule> =
        _db.queryPagingSource(BY_CLAZZ_SQL, Schedule.serializer(), "clazzUid" to clazzUid)

    override fun findAllSchedulesByClazzUidAsList(clazzUid: Long): List<Schedule> =
        _db.query(BY_CLAZZ_SQL, Schedule.serializer(), "clazzUid" to clazzUid)

    override fun findAllSchedulesByClazzUidAsLiveList(clazzUid: Long): Flow<List<Schedule>> =
        _db.queryFlow(BY_CLAZZ_SQL, Schedule.serializer(), "clazzUid" to clazzUid)

    override suspend fun findAllSchedulesByClazzUidAsync(clazzUid: Long): List<Schedule> =
        findAllSchedulesByClazzUidAsList(clazzUid)

    override suspend fun insertAsync(entity: Schedule): Long = insert(entity)

    override fun insertList(entityList: List<Schedule>) {
        _db.insertList(entityList, Schedule.serializer())
    }

    override fun update(entity: Schedule) {
        _db.update(entity, Schedule.serializer())
    }

    companion object {
        /**
         * Rows sort by scheduleDay, then scheduleStartTime. For example, (day 1, start 500) comes
         * before (day 2, start 100), and within one day a smaller start comes first.
         */
        private const val BY_CLAZZ_SQL = """
            SELECT * FROM Schedule
             WHERE scheduleClazzUid = :clazzUid AND scheduleActive = 1
             ORDER BY scheduleDay, scheduleStartTime"""
    }
}
