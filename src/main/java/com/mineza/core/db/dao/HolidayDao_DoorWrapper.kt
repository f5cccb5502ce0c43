/*
 * Wraps a HolidayDao so that entity writes pass through key and timestamp handling before being
 * delegated, while reads are forwarded unchanged. Before each insert, and in updateAsync, an
 * entity whose holUid is 0 gets a key from the root database's doorPrimaryKeyManager, using 99.
 * Entity-based writes set holLct to the current system time. Entities are changed in place, so
 * callers see the assigned keys and times on their own objects.
 */
package com.mineza.core.db.dao

import androidx.room.RoomDatabase
import com.mineza.door.ext.doorPrimaryKeyManager
import com.mineza.door.ext.rootDatabase
import com.mineza.door.util.systemTimeInMillis
import com.mineza.lib.db.entities.Holiday

public class HolidayDao_DoorWrapper(
    private val _db: RoomDatabase,
    private val _dao: HolidayDao,
) : HolidayDao() {
    public override fun findByHolidayCalendaUid(holidayCalendarUid: Long): List<Holiday> {
        return _dao.findByHolidayCalendaUid(holidayCalendarUid)
    }

    public suspend override fun findByHolidayCalendaUidAsync(holidayCalendarUid: Long): List<Holiday> {
        return _dao.findByHolidayCalendaUidAsync(holidayCalendarUid)
    }

    public override fun updateActiveByUid(
        holidayUid: Long,
        active: Boolean,
        changeTime: Long,
    ): Unit {
        // holLct is not touched here; the change time comes from the caller's changeTime argument
        // rather than the system clock.
        return _dao.updateActiveByUid(holidayUid, active, changeTime)
    }

    public suspend override fun updateAsync(entity: Holiday): Unit {
        val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
        // Unlike update, this async path also assigns a key when holUid is 0, so an unsaved entity
        // reaches the underlying update with a generated uid.
        if(entity.holUid == 0L) {
        	entity.holUid = _pkManager.nextIdAsync(99)
        }
        entity.holLct = systemTimeInMillis()
        return _dao.updateAsync(entity)
    }

    public override fun insert(entity: Holiday): Long {
        val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
        if(entity.holUid == 0L) {
        	entity.holUid = _pkManager.nextId(99)
        }
        entity.holLct = systemTimeInMillis()
        _dao.insert(entity)
        // The result is the entity's holUid, not the delegate's return value: holUid 0 yields the
        // newly generated key, while holUid 5 yields 5.
        return entity.holUid
    }

    public suspend override fun insertAsync(entity: Holiday): Long {
        val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
        if(entity.holUid == 0L) {
        	entity.holUid = _pkManager.nextIdAsync(99)
        }
        entity.holLct = systemTimeInMillis()
        _dao.insertAsync(entity)
        return entity.holUid
    }

    public override fun insertList(entityList: List<Holiday>): Unit {
        val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
        // Callers read the generated keys from the entities, which are changed in place.
        entityList.forEach {
           if(it.holUid == 0L) {
              it.holUid = _pkManager.nextId(99)
           }
           // systemTimeInMillis is read once per entity, so entities in one list may get different
           // holLct values.
           it.holLct = systemTimeInMillis()
        }
        return _dao.insertList(entityList)
    }

    public override fun update(entity: Holiday): Unit {
        entity.holLct = systemTimeInMillis()
        return _dao.update(entity)
    }

    public suspend override fun insertListAsync(entityList: List<Holiday>): Unit {
        val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
        entityList.forEach {
           if(it.holUid == 0L) {
              it.holUid = _pkManager.nextIdAsync(99)
           }
           it.holLct = systemTimeInMillis()
        }
        return _dao.insertListAsync(entityList)
    }

    public suspend override fun updateListAsync(entityList: List<Holiday>): Unit {
        entityList.forEach {
           // No key assignment happens here; only holLct is refreshed before delegating.
           it.holLct = systemTimeInMillis()
        }
        return _dao.updateListAsync(entityList)
    }
}
