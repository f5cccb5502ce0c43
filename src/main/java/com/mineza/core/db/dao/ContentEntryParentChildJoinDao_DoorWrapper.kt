/*
 * Wraps a ContentEntryParentChildJoinDao so that writes get keys and change times filled in before
 * they reach the wrapped DAO. Insert and replace methods give each join a primary key from the
 * root database's primary key manager when its uid is 0. They also stamp cepcjLct with the current
 * time, then delegate to _dao. Updates only get the time stamp. Queries and the bulk move and
 * delete calls pass straight through unchanged.
 */
package com.mineza.core.db.dao

import androidx.room.RoomDatabase

import com.mineza.door.ext.doorPrimaryKeyManager
import com.mineza.door.ext.rootDatabase
import com.mineza.door.util.systemTimeInMillis

/**
 * Extends the same DAO type it wraps, so it can be used anywhere that DAO is expected.
 */
class ContentEntryParentChildJoinDao_DoorWrapper(
	private val _db: RoomDatabase,
	private val _dao: ContentEntryParentChildJoinDao
) : ContentEntryParentChildJoinDao() {
	override suspend fun insertListAsync(entityList: List<com.mineza.lib.db.entities.ContentEntryParentChildJoin>):
			Unit {
		// The key manager is looked up from the root database on every call rather than kept in a
		// field.
		val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
		entityList.forEach {
			// Only a zero uid counts as unset: a join with uid 42 keeps 42, while one with 0 gets
			// the next id for TABLE_ID.
			if(it.cepcjUid == 0L) {
				it.cepcjUid = _pkManager.nextIdAsync(com.mineza.lib.db.entities.ContentEntryParentChildJoin.TABLE_ID)
			}
			// The time is stamped on every entity, including those that already had a uid, and
			// each element reads the clock separately.
			it.cepcjLct = systemTimeInMillis()
		}
		return _dao.insertListAsync(entityList)
	}

	override fun publicContentEntryParentChildJoins():
			List<com.mineza.lib.db.entities.ContentEntryParentChildJoin> = _dao.publicContentEntryParentChildJoins()

	override fun all(): List<com.mineza.lib.db.entities.ContentEntryParentChildJoin> = _dao.all()

	override fun findParentByChildUuids(childEntryContentUid: Long):
			com.mineza.lib.db.entities.ContentEntryParentChildJoin? =
			_dao.findParentByChildUuids(childEntryContentUid)

	override fun findListOfParentsByChildUuid(childEntryContentUid: Long):
			List<com.mineza.lib.db.entities.ContentEntryParentChildJoin> =
			_dao.findListOfParentsByChildUuid(childEntryContentUid)

	override suspend fun findListOfChildsByParentUuid(parentUid: Long):
			List<com.mineza.lib.db.entities.ContentEntryParentChildJoin> =
			_dao.findListOfChildsByParentUuid(parentUid)

	override fun findJoinByParentChildUuids(parentUid: Long, childUid: Long):
			com.mineza.lib.db.entities.ContentEntryParentChildJoin? =
			_dao.findJoinByParentChildUuids(parentUid,childUid)

	override suspend fun selectTopEntries(): List<com.mineza.lib.db.entities.ContentEntry> =
			_dao.selectTopEntries()

	override fun replaceList(entries: List<com.mineza.lib.db.entities.ContentEntryParentChildJoin>):
			Unit {
		val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
		entries.forEach {
			if(it.cepcjUid == 0L) {
				// The blocking nextId is used here because this method is not a suspend function;
				// the suspend variants call nextIdAsync.
				it.cepcjUid = _pkManager.nextId(com.mineza.lib.db.entities.ContentEntryParentChildJoin.TABLE_ID)
			}
			it.cepcjLct = systemTimeInMillis()
		}
		return _dao.replaceList(entries)
	}

	override fun insertWithReplace(parentChildJoin:
			com.mineza.lib.db.entities.ContentEntryParentChildJoin): Unit {
		val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
		if(parentChildJoin.cepcjUid == 0L) {
			parentChildJoin.cepcjUid = _pkManager.nextId(com.mineza.lib.db.entities.ContentEntryParentChildJoin.TABLE_ID)
		}
		parentChildJoin.cepcjLct = systemTimeInMillis()
		return _dao.insertWithReplace(parentChildJoin)
	}

	/**
	 * The caller supplies updateTime here; unlike the insert methods, the wrapper adds no time
	 * stamp or key.
	 */
	override suspend fun moveListOfEntriesToNewParent(contentEntryUid: Long, selectedItems: List<Long>,
			updateTime: Long): Unit = _dao.moveListOfEntriesToNewParent(contentEntryUid,selectedItems,updateTime)

	override suspend fun setEntriesDeleted(selectedUids: List<Long>, isDeleted: Boolean, updateTime: Long):
			Unit = _dao.setEntriesDeleted(selectedUids,isDeleted,updateTime)

	override suspend fun findByUid(uid: Long): com.mineza.lib.db.entities.ContentEntryParentChildJoin? =
			_dao.findByUid(uid)

	override fun insert(entity: com.mineza.lib.db.entities.ContentEntryParentChildJoin): Long {
		val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
		if(entity.cepcjUid == 0L) {
			entity.cepcjUid = _pkManager.nextId(com.mineza.lib.db.entities.ContentEntryParentChildJoin.TABLE_ID)
		}
		entity.cepcjLct = systemTimeInMillis()
		_dao.insert(entity)
		// Returns the entity's uid after delegation, which is the newly assigned id when it was 0,
		// and ignores _dao.insert's result.
		return entity.cepcjUid
	}

	override suspend fun insertAsync(entity: com.mineza.lib.db.entities.ContentEntryParentChildJoin):
			Long {
		val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
		if(entity.cepcjUid == 0L) {
			entity.cepcjUid = _pkManager.nextIdAsync(com.mineza.lib.db.entities.ContentEntryParentChildJoin.TABLE_ID)
		}
		entity.cepcjLct = systemTimeInMillis()
		_dao.insertAsync(entity)
		return entity.cepcjUid
	}

	override fun insertList(entityList: List<com.mineza.lib.db.entities.ContentEntryParentChildJoin>):
			Unit {
		val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
		entityList.forEach {
			if(it.cepcjUid == 0L) {
				it.cepcjUid = _pkManager.nextId(com.mineza.lib.db.entities.ContentEntryParentChildJoin.TABLE_ID)
			}
			it.cepcjLct = systemTimeInMillis()
		}
		return _dao.insertList(entityList)
	}

	override fun update(entity: com.mineza.lib.db.entities.ContentEntryParentChildJoin): Unit {
		// Update sets only the change time and never assigns a key, even when cepcjUid is 0.
		entity.cepcjLct = systemTimeInMillis()
		_dao.update(entity)
	}
}
