/*
 * Implements holiday storage on MinezaDatabase. Most suspend methods just call their blocking
 * version. updateListAsync instead goes straight to _db.updateList. The calendar listing keeps
 * only rows with holActive = 1.
 */
package com.mineza.core.db.dao

import com.mineza.core.db.MinezaDatabase
import com.mineza.lib.db.entities.Holiday

class HolidayDao_JdbcImpl(private val _db: MinezaDatabase) : HolidayDao() {

    /** The calendar's active holidays (updateActiveByUid(false) is how a holiday is deleted), by start time. */
    override fun findByHolidayCalendaUid(holidayCalendarUid: Long): List<Holiday> =
        _db.query("""
            SELECT * FROM Holiday
             WHERE holHolidayCalendarUid = :holidayCalendarUid AND holActive = 1
             ORDER BY holStartTime""",
            Holiday.serializer(), "holidayCalendarUid" to holidayCalendarUid)

    override suspend fun findByHolidayCalendaUidAsync(holidayCalendarUid: Long): List<Holiday> =
        findByHolidayCalendaUid(holidayCalendarUid)

    /**
     * Touches only holActive and holLct on the row with that uid, and a uid that matches no row
     * changes nothing. Passing true brings a holiday back into findByHolidayCalendaUid.
     */
    override fun updateActiveByUid(holidayUid: Long, active: Boolean, changeTime: Long) {
        _db.execute("UPDATE Holiday SET holActive = :active, holLct = :changeTime WHERE holUid = :holidayUid",
            "active" to active, "changeTime" to changeTime, "holidayUid" to holidayUid)
    }

    override suspend fun updateAsync(entity: Holiday) = update(entity)

    override fun insert(entity: Holiday): Long = _db.insert(entity, Holiday.serializer())

    override suspend fun insertAsync(entity: Holiday): Long = insert(entity)

    override fun insertList(entityList: List<Holiday>) {
        _db.insertList(entityList, Holiday.serializer())
    }

    override fun update(entity: Holiday) {
        _db.update(entity, Holiday.serializer())
    }

    override suspend fun insertListAsync(entityList: List<Holiday>) = insertList(entityList)

    /**
     * Hands the whole list to _db.updateList in one call, while insertListAsync reaches _db
     * through insertList.
     */
    override suspend fun updateListAsync(entityList: List<Holiday>) {
        _db.updateList(entityList, Holiday.serializer())
    }
}
