/*
 * Declares reads and writes for holiday calendars: a paged list with each calendar's holiday
 * count, live streams of all calendars or of one, one-shot lookups by uid, and blocking and
 * suspending inserts and updates, one row at a time or as lists.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import com.mineza.lib.db.entities.HolidayCalendar
import com.mineza.lib.db.entities.HolidayCalendarWithNumEntries
import kotlinx.coroutines.flow.Flow

/**
 * Data access for holiday calendars (HolidayCalendar).
 */
abstract class HolidayCalendarDao {

    abstract fun findAllHolidaysWithEntriesCount(): PagingSource<Int, HolidayCalendarWithNumEntries>

    abstract fun replaceList(list: List<HolidayCalendar>)

    abstract fun findAllHolidaysLiveData(): Flow<List<HolidayCalendar>>

    abstract fun findByUidLive(uid: Long): Flow<HolidayCalendar?>

    abstract suspend fun updateAsync(entity: HolidayCalendar): Int

    /**
     * findByUid and findByUidAsync are both suspending and have the same signature.
     */
    abstract suspend fun findByUid(uid: Long): HolidayCalendar?

    abstract suspend fun findByUidAsync(uid: Long): HolidayCalendar?

    abstract fun insert(entity: HolidayCalendar): Long

    abstract suspend fun insertAsync(entity: HolidayCalendar): Long

    abstract fun insertList(entityList: List<HolidayCalendar>)

    abstract fun update(entity: HolidayCalendar)
}
