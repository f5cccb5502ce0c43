/*
 * Wraps a PersonParentJoinDao so that writes get a primary key and a fresh ppjLct time before
 * reaching _dao, while every read is passed straight through unchanged. Inserts and upserts fill
 * ppjUid from the root database's primary key manager only when it is 0; updates only refresh
 * ppjLct.
 */
package com.mineza.core.db.dao

import androidx.room.RoomDatabase
import com.mineza.door.ext.doorPrimaryKeyManager
import com.mineza.door.ext.rootDatabase
import com.mineza.door.util.systemTimeInMillis
import com.mineza.lib.db.entities.ParentEnrolmentRequired
import com.mineza.lib.db.entities.PersonParentJoin
import com.mineza.lib.db.entities.PersonParentJoinAndMinorPerson

public class PersonParentJoinDao_DoorWrapper(
    private val _db: RoomDatabase,
    private val _dao: PersonParentJoinDao
) : PersonParentJoinDao() {
  public override suspend fun insertListAsync(entityList: List<PersonParentJoin>) {
    val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
    // Each entity gets one key request if its ppjUid is 0 and keeps a non-zero uid otherwise.
    // Every ppjLct is overwritten with the current time. An empty list skips the loop and is still
    // handed to _dao.
    entityList.forEach {
      entity ->
      if(entity.ppjUid == 0L) {
        entity.ppjUid = _pkManager.nextIdAsync(512)
      }
      entity.ppjLct = systemTimeInMillis()
    }

    return _dao.insertListAsync(entityList, )
  }

  public override suspend fun upsertAsync(entity: PersonParentJoin): Long {
    if(entity.ppjUid == 0L) {
      entity.ppjUid = _db.rootDatabase.doorPrimaryKeyManager.nextIdAsync(512)
    }
    entity.ppjLct = systemTimeInMillis()
    _dao.upsertAsync(entity, )
    // Returns the entity's uid rather than anything from _dao, so a caller passing ppjUid 0 gets
    // the newly assigned key back, and one passing 7 gets 7.
    return entity.ppjUid
  }

  public override suspend fun findByUidWithMinorAsync(uid: Long): PersonParentJoinAndMinorPerson? = _dao.findByUidWithMinorAsync(uid, )

  public override suspend fun findByUidWithMinorAsyncFromWeb(uid: Long): PersonParentJoinAndMinorPerson? = _dao.findByUidWithMinorAsyncFromWeb(uid, )

  public override suspend fun findByMinorPersonUid(minorPersonUid: Long): List<PersonParentJoin> = _dao.findByMinorPersonUid(minorPersonUid, )

  public override suspend fun findByMinorPersonUidWhereParentNotEnrolledInClazz(minorPersonUid: Long,
      clazzUidFilter: Long): List<ParentEnrolmentRequired> = _dao.findByMinorPersonUidWhereParentNotEnrolledInClazz(minorPersonUid,
      clazzUidFilter, )

  public override suspend fun isParentOf(userPersonUid: Long, minorPersonUid: Long): Boolean = _dao.isParentOf(userPersonUid, minorPersonUid, )

  public override suspend fun updateAsync(personParentJoin: PersonParentJoin) {
    // Unlike insert and upsert, no key is assigned here; only the timestamp is refreshed before
    // delegating.
    personParentJoin.ppjLct = systemTimeInMillis()
    return _dao.updateAsync(personParentJoin, )
  }

  public override suspend fun isMinorApproved(minorPersonUid: Long): Boolean = _dao.isMinorApproved(minorPersonUid, )
}
