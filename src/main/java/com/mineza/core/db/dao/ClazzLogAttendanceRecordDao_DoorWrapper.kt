/*
 * Wraps a ClazzLogAttendanceRecordDao and sits in front of its write methods, while reads pass
 * straight to the wrapped DAO. Before any insert or upsert, each record whose
 * clazzLogAttendanceRecordUid is 0 gets a key from the root database's primary key manager. Every
 * insert, upsert and update then stamps clazzLogAttendanceRecordLastChangedTime with the current
 * time. Only after that is the record handed to the delegate.
 */
package com.mineza.core.db.dao

import androidx.room.RoomDatabase

import com.mineza.door.ext.doorPrimaryKeyManager
import com.mineza.door.ext.rootDatabase
import com.mineza.door.util.systemTimeInMillis
import com.mineza.lib.db.composites.PersonAndClazzLogAttendanceRecord
import com.mineza.lib.db.entities.ClazzLogAttendanceRecord
import com.mineza.lib.db.entities.ClazzLogAttendanceRecordWithPerson

class ClazzLogAttendanceRecordDao_DoorWrapper(private val _db: RoomDatabase, private val _dao: ClazzLogAttendanceRecordDao): ClazzLogAttendanceRecordDao() {
  override suspend fun insertListAsync(entities: List<ClazzLogAttendanceRecord>) {
    val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
    entities.forEach {
      // A uid of 0 means no key yet, so only then is one drawn; for example, a record with uid 0
      // gets a fresh id, while one with uid 42 keeps 42.
      if(it.clazzLogAttendanceRecordUid == 0L) {
        it.clazzLogAttendanceRecordUid = _pkManager.nextIdAsync(15)
      }
      // Runs for every record, whether or not it needed a key, so the delegate always writes a
      // current change time.
      it.clazzLogAttendanceRecordLastChangedTime = systemTimeInMillis() 
    }

    _dao.insertListAsync(entities)
  }

  override fun findByUid(uid: Long): ClazzLogAttendanceRecord? = _dao.findByUid(uid)

  override suspend fun updateListAsync(entities: List<ClazzLogAttendanceRecord>) {
    // Updates only refresh the timestamp and draw no key, since they act on rows that already have
    // one.
    entities.map {
      it.clazzLogAttendanceRecordLastChangedTime = systemTimeInMillis() 
    }
    _dao.updateListAsync(entities)
  }

  override suspend fun findByClazzLogUid(clazzLogUid: Long): List<ClazzLogAttendanceRecordWithPerson>  = _dao.findByClazzLogUid(clazzLogUid)

  /**
   * Passes straight through, so no timestamp is stamped here; the caller's changedTime is what
   * gets written.
   */
  override fun updateRescheduledClazzLogUids(oldClazzLogUid: Long, newClazzLogUid: Long, changedTime: Long) = _dao.updateRescheduledClazzLogUids(oldClazzLogUid, newClazzLogUid, changedTime)

  override suspend fun findByClazzAndTime(clazzUid: Long, clazzLogUid: Long, time: Long): List<PersonAndClazzLogAttendanceRecord> =
      _dao.findByClazzAndTime(clazzUid, clazzLogUid, time)

  /**
   * Follows the same steps as the inserts so that new rows in an upsert also get keys and
   * timestamps.
   */
  override suspend fun upsertListAsync(entityList: List<ClazzLogAttendanceRecord>) {
    val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
    entityList.forEach {
      if(it.clazzLogAttendanceRecordUid == 0L) {
        it.clazzLogAttendanceRecordUid = _pkManager.nextIdAsync(15)
      }
      it.clazzLogAttendanceRecordLastChangedTime = systemTimeInMillis() 
    }

    _dao.upsertListAsync(entityList)
  }

  override fun insert(entity: ClazzLogAttendanceRecord): Long {
    val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
    if(entity.clazzLogAttendanceRecordUid == 0L) {
      // The blocking nextId is used here because this method does not suspend.
      entity.clazzLogAttendanceRecordUid = _pkManager.nextId(15)
    }
    entity.clazzLogAttendanceRecordLastChangedTime = systemTimeInMillis()
    
    _dao.insert(entity)
    // Returns the uid from the entity, which is the drawn or caller-set key, and ignores the
    // delegate's result.
    return entity.clazzLogAttendanceRecordUid 
  }

  override suspend fun insertAsync(entity: ClazzLogAttendanceRecord): Long {
    val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
    if(entity.clazzLogAttendanceRecordUid == 0L) {
      entity.clazzLogAttendanceRecordUid = _pkManager.nextIdAsync(15)
    }
    entity.clazzLogAttendanceRecordLastChangedTime = systemTimeInMillis()
    
    _dao.insertAsync(entity)
    return entity.clazzLogAttendanceRecordUid 
  }

  override fun insertList(entityList: List<ClazzLogAttendanceRecord>) {
    val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
    entityList.forEach {
      if(it.clazzLogAttendanceRecordUid == 0L) {
        it.clazzLogAttendanceRecordUid = _pkManager.nextId(15)
      }
      it.clazzLogAttendanceRecordLastChangedTime = systemTimeInMillis() 
    }

    _dao.insertList(entityList)
  }

  override fun update(entity: ClazzLogAttendanceRecord) {
    entity.clazzLogAttendanceRecordLastChangedTime = systemTimeInMillis()
    
    _dao.update(entity)
  }

}
