/*
 * Wraps a LeavingReasonDao, passing each read query straight through to the wrapped DAO and adding
 * bookkeeping to writes. Insert and replace paths give any entity whose leavingReasonUid is 0 a
 * key from the root database's primary key manager, then stamp leavingReasonLct with the current
 * time before delegating. Update paths only stamp the time. Entities are changed in place, so
 * callers see the assigned uid and timestamp after the call returns.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import androidx.room.RoomDatabase
import com.mineza.door.ext.doorPrimaryKeyManager
import com.mineza.door.ext.rootDatabase
import com.mineza.door.util.systemTimeInMillis
import com.mineza.lib.db.entities.LeavingReason
import com.mineza.lib.db.entities.UidAndLabel
import kotlinx.coroutines.flow.Flow

class LeavingReasonDao_DoorWrapper(
    private val _db: RoomDatabase,
    private val _dao: LeavingReasonDao
) : LeavingReasonDao() {
  override fun findAllReasons(): PagingSource<Int, LeavingReason> = _dao.findAllReasons()

  override fun findAllReasonsLive(): List<LeavingReason> = _dao.findAllReasonsLive()

  override suspend fun findAllReasonsAsync(): List<LeavingReason> = _dao.findAllReasonsAsync()

  override suspend fun findByUidAsync(uid: Long): LeavingReason? = _dao.findByUidAsync(uid)

  override suspend fun findByUidList(uidList: List<Long>): List<Long> =
      _dao.findByUidList(uidList)

  override fun findByUidLive(uid: Long): Flow<LeavingReason?> = _dao.findByUidLive(uid)

  override suspend fun getReasonsFromUids(uidList: List<Long>): List<UidAndLabel> =
      _dao.getReasonsFromUids(uidList)

  override suspend fun replaceList(entityList: List<LeavingReason>) {
    // A uid of 0 means "not yet assigned"; entities with a nonzero uid keep it, so the replace
    // hits their existing rows.
    val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
    entityList.forEach { _entity ->
      if(_entity.leavingReasonUid == 0L) {
        _entity.leavingReasonUid = _pkManager.nextIdAsync(410)
      }
      _entity.leavingReasonLct = systemTimeInMillis()
    }
    _dao.replaceList(entityList)
  }

  /**
   * Updates never assign a key, so the entity's uid must already identify the row.
   */
  override suspend fun updateAsync(entity: LeavingReason): Int {
    entity.leavingReasonLct = systemTimeInMillis()
    return _dao.updateAsync(entity)
  }

  override fun insert(entity: LeavingReason): Long {
    val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
    if(entity.leavingReasonUid == 0L) {
      // The blocking nextId is used here because insert is not a suspend function; the suspend
      // variants call nextIdAsync.
      entity.leavingReasonUid = _pkManager.nextId(410)
    }
    entity.leavingReasonLct = systemTimeInMillis()
    _dao.insert(entity)
    // Returns the uid held on the entity, not the result of _dao.insert, so the caller gets the
    // generated key or the one already set.
    return entity.leavingReasonUid
  }

  override suspend fun insertAsync(entity: LeavingReason): Long {
    val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
    if(entity.leavingReasonUid == 0L) {
      entity.leavingReasonUid = _pkManager.nextIdAsync(410)
    }
    entity.leavingReasonLct = systemTimeInMillis()
    _dao.insertAsync(entity)
    return entity.leavingReasonUid
  }

  override fun insertList(entityList: List<LeavingReason>) {
    val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
    entityList.forEach { _entity ->
      if(_entity.leavingReasonUid == 0L) {
        _entity.leavingReasonUid = _pkManager.nextId(410)
      }
      _entity.leavingReasonLct = systemTimeInMillis()
    }
    _dao.insertList(entityList)
  }

  override fun update(entity: LeavingReason) {
    entity.leavingReasonLct = systemTimeInMillis()
    _dao.update(entity)
  }
}
