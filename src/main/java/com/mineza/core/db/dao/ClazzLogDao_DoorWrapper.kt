/*
 * Sits in front of a ClazzLogDao and forwards every call to it, so callers use this class in its
 * place. All query methods pass their arguments straight through and return the delegate's result
 * unchanged. Every insert, replace and upsert first gives each ClazzLog whose clazzLogUid is 0 a
 * new id from the root database's doorPrimaryKeyManager, passing 14. All writes, updates included,
 * then set clazzLogLastChangedTime to the current time. Only after these fields are set does the
 * delegate store the entity.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import androidx.room.RoomDatabase

import com.mineza.door.ext.doorPrimaryKeyManager
import com.mineza.door.ext.rootDatabase
import com.mineza.door.util.systemTimeInMillis
import com.mineza.lib.db.entities.ClazzLog

import kotlinx.coroutines.flow.Flow

/**
 * _db is used only to reach the root database's primary key manager, while _dao does all the
 * storing and querying.
 */
class ClazzLogDao_DoorWrapper(private val _db: RoomDatabase, private val _dao: ClazzLogDao): ClazzLogDao() {
  /**
   * An entity with clazzLogUid 0 gets the result of nextId(14), while one with uid 42 keeps 42;
   * either way the uid now on the entity is returned.
   */
  public override fun replace(entity: ClazzLog): Long {
    val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
    if(entity.clazzLogUid == 0L) {
      entity.clazzLogUid = _pkManager.nextId(14)
    }
    // Overwrites any change time the caller set, so the stored row always carries the moment of
    // this write.
    entity.clazzLogLastChangedTime = systemTimeInMillis()
    _dao.replace(entity)
    return entity.clazzLogUid
  }

  public override fun findByUid(uid: Long): ClazzLog? = _dao.findByUid(uid)

  public override suspend fun findByUidAsync(uid: Long): ClazzLog? = _dao.findByUidAsync(uid)

  public override fun findByUidLive(uid: Long): Flow<ClazzLog> = _dao.findByUidLive(uid)

  public override fun findByClazzUidAsFactory(clazzUid: Long, excludeStatus: Int):
      PagingSource<Int, ClazzLog> = _dao.findByClazzUidAsFactory(clazzUid, excludeStatus)

  public override suspend fun findByClazzUidAsync(clazzUid: Long, excludeStatus: Int):
      List<ClazzLog> = _dao.findByClazzUidAsync(clazzUid, excludeStatus)

  public override suspend fun findAllForClazzByClazzLogUid(clazzLogUid: Long, excludeStatus: Int):
      List<ClazzLog> = _dao.findAllForClazzByClazzLogUid(clazzLogUid, excludeStatus)

  public override suspend
      fun findByClazzUidWithinTimeRangeAsync(clazzUid: Long, fromTime: Long, toTime: Long,
      excludeStatusFilter: Int, limit: Int): List<ClazzLog> =
      _dao.findByClazzUidWithinTimeRangeAsync(clazzUid, fromTime, toTime, excludeStatusFilter, limit)

  public override fun findByClazzUidWithinTimeRange(
    clazzUid: Long,
    fromTime: Long,
    toTime: Long,
    excludeStatusFilter: Int,
    limit: Int
  ): List<ClazzLog> =
      _dao.findByClazzUidWithinTimeRange(clazzUid, fromTime, toTime, excludeStatusFilter,
      limit)

  public override fun findByClazzUidWithinTimeRangeLive(
    clazzUid: Long,
    fromTime: Long,
    toTime: Long,
    statusFilter: Int
  ): Flow<List<ClazzLog>> =
      _dao.findByClazzUidWithinTimeRangeLive(clazzUid, fromTime, toTime, statusFilter)

  public override fun clazzHasScheduleLive(clazzUid: Long, excludeStatusFilter: Int): Flow<Boolean>
      = _dao.clazzHasScheduleLive(clazzUid, excludeStatusFilter)

  /**
   * Forwarded as is: this method does not touch clazzLogLastChangedTime, so the caller supplies
   * the change time through timeChanged.
   */
  public override
      fun updateStatusByClazzLogUid(clazzLogUid: Long, newStatus: Int, timeChanged: Long): Unit =
      _dao.updateStatusByClazzLogUid(clazzLogUid, newStatus, timeChanged)

  /**
   * Stamps the change time but never assigns a uid, so an entity with uid 0 is passed to the
   * delegate unchanged.
   */
  public override suspend fun updateAsync(clazzLog: ClazzLog): Unit {
    clazzLog.clazzLogLastChangedTime = systemTimeInMillis()
    _dao.updateAsync(clazzLog)
  }

  public override suspend fun findMostRecentClazzLogToEditUid(clazzUid: Long): Long =
      _dao.findMostRecentClazzLogToEditUid(clazzUid)

  /**
   * Ids are fetched one at a time with the suspending nextIdAsync, and the clock is read per
   * entity, so items in one list can get different change times. An empty list skips the loop and
   * is still handed to the delegate.
   */
  public override suspend fun upsertListAsync(entityList: List<ClazzLog>): Unit {
    val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
    entityList.forEach {
      if(it.clazzLogUid == 0L) {
        it.clazzLogUid = _pkManager.nextIdAsync(14)
      }
      it.clazzLogLastChangedTime = systemTimeInMillis()
    }
    _dao.upsertListAsync(entityList)
  }

  public override fun insert(entity: ClazzLog): Long {
    val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
    if(entity.clazzLogUid == 0L) {
      entity.clazzLogUid = _pkManager.nextId(14)
    }
    entity.clazzLogLastChangedTime = systemTimeInMillis()
    _dao.insert(entity)
    return entity.clazzLogUid
  }

  /**
   * Same steps as insert, but uses nextIdAsync so the id lookup can suspend instead of blocking.
   */
  public override suspend fun insertAsync(entity: ClazzLog): Long {
    val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
    if(entity.clazzLogUid == 0L) {
      entity.clazzLogUid = _pkManager.nextIdAsync(14)
    }
    entity.clazzLogLastChangedTime = systemTimeInMillis()
    _dao.insertAsync(entity)
    return entity.clazzLogUid
  }

  /**
   * Blocking form of the list path, using nextId for each entity whose uid is 0.
   */
  public override fun insertList(entityList: List<ClazzLog>): Unit {
    val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
    entityList.forEach {
      if(it.clazzLogUid == 0L) {
        it.clazzLogUid = _pkManager.nextId(14)
      }
      it.clazzLogLastChangedTime = systemTimeInMillis()
    }
    _dao.insertList(entityList)
  }

  public override fun update(entity: ClazzLog): Unit {
    entity.clazzLogLastChangedTime = systemTimeInMillis()
    _dao.update(entity)
  }
}
