/*
 * Declares access to the holidays inside a holiday calendar: listing a calendar's holidays,
 * setting one holiday's active flag with a change time, and inserting or updating single holidays
 * or lists, each in blocking and suspending forms.
 */
package com.mineza.core.db.dao

import com.mineza.lib.db.entities.Holiday

/**
 * Data access for the holidays of a holiday calendar (Holiday).
 */
abstract class HolidayDao {

    abstract fun findByHolidayCalendaUid(holidayCalendarUid: Long): List<Holiday>

    abstract suspend fun findByHolidayCalendaUidAsync(holidayCalendarUid: Long): List<Holiday>

    abstract fun updateActiveByUid(holidayUid: Long, active: Boolean, changeTime: Long)

    abstract suspend fun updateAsync(entity: Holiday)

    abstract fun insert(entity: Holiday): Long

    abstract suspend fun insertAsync(entity: Holiday): Long

    abstract fun insertList(entityList: List<Holiday>)

    abstract fun update(entity: Holiday)

    abstract suspend fun insertListAsync(entityList: List<Holiday>)

    abstract suspend fun updateListAsync(entityList: List<Holiday>)
}
