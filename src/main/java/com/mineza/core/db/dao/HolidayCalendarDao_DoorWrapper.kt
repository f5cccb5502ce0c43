/*
 * Wraps a HolidayCalendarDao so that every write stamps umCalendarLct with the current time. Every
 * insert or replace also fills a zero umCalendarUid from the root database's primary key manager
 * first. Queries, paging sources and flows go to the wrapped DAO unchanged. Synchronous methods
 * take ids from nextId and insertAsync uses nextIdAsync, both on the same manager.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import androidx.room.RoomDatabase

import com.mineza.door.ext.doorPrimaryKeyManager
import com.mineza.door.ext.rootDatabase
import com.mineza.door.util.systemTimeInMillis
import com.mineza.lib.db.entities.HolidayCalendar
import com.mineza.lib.db.entities.HolidayCalendarWithNumEntries

import kotlinx.coroutines.flow.Flow

class HolidayCalendarDao_DoorWrapper(
        private val _db: RoomDatabase,
        private val _dao: HolidayCalendarDao
        ) : HolidayCalendarDao() {

    override fun findAllHolidaysWithEntriesCount(): PagingSource<Int, HolidayCalendarWithNumEntries> {
        return _dao.findAllHolidaysWithEntriesCount()
    }


    /**
     * Uses the same id assignment as insertList, so new rows get uids before the wrapped DAO
     * writes them. An empty list still reaches the DAO.
     */
    override fun replaceList(list: List<HolidayCalendar>) {
        val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
        list.forEach {
            if(it.umCalendarUid == 0L) {
                it.umCalendarUid = _pkManager.nextId(28)
            }
            // The clock is read once per entity, so timestamps within one list can differ
            // slightly.
            it.umCalendarLct = systemTimeInMillis()
        }
        _dao.replaceList(list)
    }


    override fun findAllHolidaysLiveData(): Flow<List<HolidayCalendar>> {
        return _dao.findAllHolidaysLiveData()
    }

    override fun findByUidLive(uid: Long): Flow<HolidayCalendar?> {
        return _dao.findByUidLive(uid)
    }

    /**
     * Updates never change the uid; only umCalendarLct is refreshed. The wrapped DAO's Int result
     * is returned unchanged.
     */
    override suspend fun updateAsync(entity: HolidayCalendar): Int {
        entity.umCalendarLct = systemTimeInMillis()
        return _dao.updateAsync(entity)
    }

    override suspend fun findByUid(uid: Long): HolidayCalendar? {
        return _dao.findByUid(uid)
    }

    override suspend fun findByUidAsync(uid: Long): HolidayCalendar? {
        return _dao.findByUidAsync(uid)
    }

    override fun insert(entity: HolidayCalendar):Long  {
        val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
        if(entity.umCalendarUid == 0L) {
            entity.umCalendarUid = _pkManager.nextId(28)
        }
        entity.umCalendarLct = systemTimeInMillis()
        _dao.insert(entity)
        // Returns the entity's uid. A uid of 0 comes back as the manager's next id, and a
        // caller-set uid such as 7 comes back as 7.
        return entity.umCalendarUid
    }

    override suspend fun insertAsync(entity: HolidayCalendar): Long {
        val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
        if(entity.umCalendarUid == 0L) {
            entity.umCalendarUid = _pkManager.nextIdAsync(28)
        }
        entity.umCalendarLct = systemTimeInMillis()
        _dao.insertAsync(entity)
        return entity.umCalendarUid
    }

    override fun insertList(entityList: List<HolidayCalendar>) {
        val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
        entityList.forEach {
            if(it.umCalendarUid == 0L) {
                it.umCalendarUid = _pkManager.nextId(28)
            }
            it.umCalendarLct = systemTimeInMillis()
        }
        _dao.insertList(entityList)
    }

    override fun update(entity: HolidayCalendar)  {
        entity.umCalendarLct = systemTimeInMillis()
        _dao.update(entity)
    }


}
