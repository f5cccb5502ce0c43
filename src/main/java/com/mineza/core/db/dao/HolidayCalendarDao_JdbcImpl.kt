/*
 * Implements holiday calendar storage on MinezaDatabase. The list queries show only calendars with
 * umCalendarActive = 1, sorted by umCalendarName. The uid lookups match a calendar whatever its
 * active flag. Several suspend methods simply call their blocking twins, with no dispatcher
 * switch.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import com.mineza.core.db.MinezaDatabase
import com.mineza.lib.db.entities.HolidayCalendar
import com.mineza.lib.db.entities.HolidayCalendarWithNumEntries
import kotlinx.coroutines.flow.Flow

/**
 * Example: a calendar holding three holidays, one of them inactive, shows numEntries 2. A calendar
 * with no holidays still appears, with 0, because the count comes from a subquery rather than a
 * join.
 */
class HolidayCalendarDao_JdbcImpl(private val _db: MinezaDatabase) : HolidayCalendarDao() {

    /** Active calendars, each with the number of its active holidays. */
    override fun findAllHolidaysWithEntriesCount(): PagingSource<Int, HolidayCalendarWithNumEntries> =
        _db.queryPagingSource("""
            SELECT HolidayCalendar.*,
                   (SELECT COUNT(*) FROM Holiday
                     WHERE Holiday.holHolidayCalendarUid = HolidayCalendar.umCalendarUid AND Holiday.holActive = 1) AS numEntries
              FROM HolidayCalendar
             WHERE HolidayCalendar.umCalendarActive = 1
             ORDER BY HolidayCalendar.umCalendarName""",
            HolidayCalendarWithNumEntries.serializer())

    /**
     * Differs from insertList only in the extra "REPLACE" argument handed to _db.
     */
    override fun replaceList(list: List<HolidayCalendar>) {
        _db.insertList(list, HolidayCalendar.serializer(), "REPLACE")
    }

    /**
     * Uses the same filter and order as the paged list, without the counts.
     */
    override fun findAllHolidaysLiveData(): Flow<List<HolidayCalendar>> =
        _db.queryFlow("SELECT * FROM HolidayCalendar WHERE umCalendarActive = 1 ORDER BY umCalendarName",
            HolidayCalendar.serializer())

    override fun findByUidLive(uid: Long): Flow<HolidayCalendar?> =
        _db.queryOneFlow("SELECT * FROM HolidayCalendar WHERE umCalendarUid = :uid", HolidayCalendar.serializer(), "uid" to uid)

    /**
     * Returns the Int from _db.update, while update below discards it.
     */
    override suspend fun updateAsync(entity: HolidayCalendar): Int = _db.update(entity, HolidayCalendar.serializer())

    override suspend fun findByUid(uid: Long): HolidayCalendar? =
        _db.queryOne("SELECT * FROM HolidayCalendar WHERE umCalendarUid = :uid", HolidayCalendar.serializer(), "uid" to uid)

    /**
     * Delegates to findByUid, so the two always give the same result.
     */
    override suspend fun findByUidAsync(uid: Long): HolidayCalendar? = findByUid(uid)

    override fun insert(entity: HolidayCalendar): Long = _db.insert(entity, HolidayCalendar.serializer())

    /**
     * Calls the blocking insert directly, with no dispatcher switch.
     */
    override suspend fun insertAsync(entity: HolidayCalendar): Long = insert(entity)

    override fun insertList(entityList: List<HolidayCalendar>) {
        _db.insertList(entityList, HolidayCalendar.serializer())
    }

    override fun update(entity: HolidayCalendar) {
        _db.update(entity, HolidayCalendar.serializer())
    }
}
