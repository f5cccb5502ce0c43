/*
 * Wraps a ScheduleDao so that every insert, upsert and update assigns keys and change times to
 * Schedule entities before handing them to the wrapped DAO. Entities whose scheduleUid is 0 get a
 * new key from the root database's primary key manager. Each written entity gets its
 * scheduleLastChangedTime stamped with the current system time. Reads and updateScheduleActivated
 * pass straight through.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import androidx.room.RoomDatabase

import com.mineza.door.ext.doorPrimaryKeyManager
import com.mineza.door.ext.rootDatabase
import com.mineza.door.util.systemTimeInMillis
import com.mineza.lib.db.entities.Schedule

import kotlinx.coroutines.flow.Flow

/**
 * The wrapper and the wrapped DAO share the same entity objects, so the key and time changes made
 * here stay visible to the caller.
 */
class ScheduleDao_DoorWrapper(
	private val _db: RoomDatabase,
	private val _dao: ScheduleDao
) : ScheduleDao() {

	override fun insert(entity: Schedule): Long {
		val _doorPrimaryKeyManager = _db.rootDatabase.doorPrimaryKeyManager
		// A scheduleUid of 0 means no key yet; for example, an entity with uid 42 keeps 42 and
		// only the change time is set.
		if (entity.scheduleUid == 0L) {
			val _entityId = _doorPrimaryKeyManager.nextId(21)
			entity.scheduleUid = _entityId
		}
		// This overwrites any change time the caller set, and the method returns the entity's key
		// rather than the result of _dao.insert.
		entity.scheduleLastChangedTime = systemTimeInMillis()
		_dao.insert(entity)
		return entity.scheduleUid
	}

	override suspend fun updateAsync(entity: Schedule): Int {
		entity.scheduleLastChangedTime = systemTimeInMillis()
		// Returns whatever count the wrapped DAO reports.
		return _dao.updateAsync(entity)
	}

	override suspend fun upsertListAsync(entities: List<Schedule>) {
		val _doorPrimaryKeyManager = _db.rootDatabase.doorPrimaryKeyManager
		val _entitiesWithNewPks = mutableListOf<Long>()
		entities.forEach {
			if(it.scheduleUid == 0L) {
				val _entityId = _doorPrimaryKeyManager.nextIdAsync(21)
				it.scheduleUid = _entityId
				_entitiesWithNewPks.add(_entityId)
			}
			// The time is read again for each entity, so entities in one list can carry different
			// times.
			it.scheduleLastChangedTime = systemTimeInMillis()
		}
		_dao.upsertListAsync(entities)
	}

	override suspend fun updateScheduleActivated(scheduleUid: Long, active: Boolean, changeTime: Long) {
		// The caller's changeTime is passed as given, with no stamping here.
		_dao.updateScheduleActivated(scheduleUid, active, changeTime)
	}

	override fun findByUid(uid: Long): Schedule? {
		return _dao.findByUid(uid)
	}

	override suspend fun findByUidAsync(uid: Long): Schedule? {
		return _dao.findByUidAsync(uid)
	}

	override fun findAllSchedulesByClazzUid(clazzUid: Long): PagingSource<Int, Schedule> {
		return _dao.findAllSchedulesByClazzUid(clazzUid)
	}

	override fun findAllSchedulesByClazzUidAsList(clazzUid: Long): List<Schedule> {
		return _dao.findAllSchedulesByClazzUidAsList(clazzUid)
	}

	override fun findAllSchedulesByClazzUidAsLiveList(clazzUid: Long): Flow<List<Schedule>> {
		return _dao.findAllSchedulesByClazzUidAsLiveList(clazzUid)
	}

	override suspend fun findAllSchedulesByClazzUidAsync(clazzUid: Long): List<Schedule> {
		return _dao.findAllSchedulesByClazzUidAsync(clazzUid)
	}

	override suspend fun insertAsync(entity: Schedule): Long {
		val _doorPrimaryKeyManager = _db.rootDatabase.doorPrimaryKeyManager
		if (entity.scheduleUid == 0L) {
			val _entityId = _doorPrimaryKeyManager.nextIdAsync(21)
			entity.scheduleUid = _entityId
		}
		entity.scheduleLastChangedTime = systemTimeInMillis()
		// The key is read back from the entity after the insert.
		_dao.insertAsync(entity)
		return entity.scheduleUid
	}

	/**
	 * The blocking counterpart of upsertListAsync; it changes the caller's entities in place.
	 */
	override fun insertList(entityList: List<Schedule>) {
		val _doorPrimaryKeyManager = _db.rootDatabase.doorPrimaryKeyManager
		val _entitiesWithNewPks = mutableListOf<Long>()
		entityList.forEach {
			if(it.scheduleUid == 0L) {
				val _entityId = _doorPrimaryKeyManager.nextId(21)
				it.scheduleUid = _entityId
				_entitiesWithNewPks.add(_entityId)
			}
			it.scheduleLastChangedTime = systemTimeInMillis()
		}
		_dao.insertList(entityList)
	}

	override fun update(entity: Schedule) {
		entity.scheduleLastChangedTime = systemTimeInMillis()
		_dao.update(entity)
	}
}
