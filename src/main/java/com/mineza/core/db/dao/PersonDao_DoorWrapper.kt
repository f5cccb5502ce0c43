/*
 * Wraps a PersonDao so that writes get primary keys and change times before being passed on, while
 * reads go straight to the wrapped dao. Each insert path asks the root database's primary key
 * manager for a new uid only when the entity's uid is 0, so a uid the caller set is kept. It then
 * stamps the entity's Lct field with the current system time and delegates. Update paths only
 * restamp the time.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import androidx.room.RoomDatabase

import com.mineza.door.ext.doorPrimaryKeyManager
import com.mineza.door.ext.rootDatabase
import com.mineza.door.util.systemTimeInMillis
import com.mineza.lib.db.composites.PersonAndListDisplayDetails
import com.mineza.lib.db.composites.PersonAndPicture
import com.mineza.lib.db.composites.PersonNames
import com.mineza.lib.db.entities.Person
import com.mineza.lib.db.entities.PersonAndDisplayDetail
import com.mineza.lib.db.entities.PersonAuth
import com.mineza.lib.db.entities.PersonGroup
import com.mineza.lib.db.entities.PersonGroupMember
import com.mineza.lib.db.entities.PersonUidAndPasswordHash

import kotlinx.coroutines.flow.Flow

/**
 * _db is used only to reach the root database's primary key manager; all query work is done by
 * _dao.
 */
class PersonDao_DoorWrapper(private val _db: RoomDatabase, private val _dao: PersonDao): PersonDao() {
  override suspend fun insertListAsync(entityList: List<Person>) {
    val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
    // Callers read the new uids back from the entities, which are changed in place.
    entityList.forEach {
      // A uid of 0 means none has been set. For example, a Person with personUid 0 gets the next
      // id from the manager, while one with 42 keeps 42.
      if(it.personUid == 0L){
        // Every Person insert path passes 9 here. Keep the argument the same in the sync and async
        // variants.
        it.personUid = _pkManager.nextIdAsync(9)
      }
      // Each entity in the list reads the clock on its own, so times within one list can differ.
      it.personLct = systemTimeInMillis()
    }
    _dao.insertListAsync(entityList)
  }

  override suspend fun insertOrReplace(person: Person) {
    val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
    // Same uid and time rules as insertListAsync, applied to a single Person.
    if(person.personUid == 0L){
      person.personUid = _pkManager.nextIdAsync(9)
    }
    person.personLct = systemTimeInMillis()
    _dao.insertOrReplace(person)
  }

  /**
   * Reads and lookups like this one go to _dao with their arguments unchanged and return its
   * result as is.
   */
  override suspend fun countUsername(username: String) = _dao.countUsername(username)

  override suspend fun findUidAndPasswordHashAsync(username: String) =
      _dao.findUidAndPasswordHashAsync(username)

  override suspend fun findByUsernameAndPasswordHash2(username: String, passwordHash: String) =
      _dao.findByUsernameAndPasswordHash2(username, passwordHash)

  /**
   * Passed through without assigning a uid or setting any time.
   */
  override fun insertPersonAuth(personAuth: PersonAuth) {
    _dao.insertPersonAuth(personAuth)
  }

  override fun findByUsername(username: String?) = _dao.findByUsername(username)

  override suspend fun findByUsernameAsync(username: String) = _dao.findByUsernameAsync(username)

  override suspend fun findSystemAccount(nodeId: Long) = _dao.findSystemAccount(nodeId)

  override fun findByUid(uid: Long) = _dao.findByUid(uid)

  override suspend fun findByUidWithPicture(accountPersonUid: Long) =
    _dao.findByUidWithPicture(accountPersonUid)

  override fun findByUidWithPictureAsFlow(uid: Long) =
      _dao.findByUidWithPictureAsFlow(uid)

  override fun findByUidLive(uid: Long) = _dao.findByUidLive(uid)

  override suspend fun findByUidAsync(uid: Long) = _dao.findByUidAsync(uid)

  override fun findByUidAsFlow(uid: Long) = _dao.findByUidAsFlow(uid)

  /**
   * Only the change time is refreshed. personUid is not checked, so an entity with uid 0 reaches
   * _dao as it is.
   */
  override suspend fun updateAsync(entity: Person): Int {
    entity.personLct = systemTimeInMillis()
    return _dao.updateAsync(entity)
  }

  override suspend fun insertPersonGroup(personGroup: PersonGroup): Long {
    val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
    if(personGroup.groupUid == 0L){
      // Groups use 43 here instead of the 9 used for Person.
      personGroup.groupUid = _pkManager.nextIdAsync(43)
    }
    personGroup.groupLct = systemTimeInMillis()
    _dao.insertPersonGroup(personGroup)

    // Returns the uid held by the entity, not a value from _dao, so it is either the newly
    // assigned uid or the one the caller set.
    return personGroup.groupUid
  }

  override suspend fun insertPersonGroupMember(personGroupMember: PersonGroupMember): Long {
    val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
    if(personGroupMember.groupMemberUid == 0L){
      // Members use 44, and like groups they return their uid after the insert.
      personGroupMember.groupMemberUid = _pkManager.nextIdAsync(44)
    }
    personGroupMember.groupMemberLct = systemTimeInMillis()
    _dao.insertPersonGroupMember(personGroupMember)

    return personGroupMember.groupMemberUid
  }

  override fun findPersonsWithPermissionAsList(
    timestamp: Long,
    excludeClazz: Long,
    excludeSelected: List<Long>,
    accountPersonUid: Long,
    sortOrder: Int,
    searchText: String?,
  ) = _dao.findPersonsWithPermissionAsList(timestamp, excludeClazz, excludeSelected,
    accountPersonUid, sortOrder, searchText)

  override fun findPersonsWithPermissionAsPagingSource(
    timestamp: Long,
    excludeClazz: Long,
    excludeSelected: List<Long>,
    accountPersonUid: Long,
    sortOrder: Int,
    searchText: String?,
  ) = _dao.findPersonsWithPermissionAsPagingSource(timestamp, excludeClazz, excludeSelected,
    accountPersonUid, sortOrder, searchText)

  override fun findByUidWithDisplayDetailsLive(
    personUid: Long,
    activeUserPersonUid: Long
  ) = _dao.findByUidWithDisplayDetailsLive(personUid, activeUserPersonUid)

  override fun findByUidWithDisplayDetailsFlow(
    personUid: Long,
    accountPersonUid: Long
  ) = _dao.findByUidWithDisplayDetailsFlow(personUid, accountPersonUid)

  override fun getAllPerson() = _dao.getAllPerson()

  override fun getNamesByUid(uid: Long) = _dao.getNamesByUid(uid)

  override suspend fun getNamesByUidAsync(uid: Long) = _dao.getNamesByUidAsync(uid)

  override suspend fun getMinorByParentPersonUidAsync(uid: Long) =
      _dao.getMinorByParentPersonUidAsync(uid)

  /**
   * The caller supplies currentTime here; this wrapper adds no timestamp of its own.
   */
  override suspend fun updateUsername(
    personUid: Long,
    username: String,
    currentTime: Long
  ) = _dao.updateUsername(personUid, username, currentTime)

  override suspend fun selectExistingUsernames(usernames: List<String>) =
      _dao.selectExistingUsernames(usernames)

  override fun insert(entity: Person): Long {
    val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
    if(entity.personUid == 0L){
      // Non-suspend paths call nextId, while suspend paths call nextIdAsync. Keep this pairing
      // when adding methods.
      entity.personUid = _pkManager.nextId(9)
    }
    entity.personLct = systemTimeInMillis()
    _dao.insert(entity)

    return entity.personUid
  }

  override suspend fun insertAsync(entity: Person): Long {
    val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
    if(entity.personUid == 0L){
      entity.personUid = _pkManager.nextIdAsync(9)
    }
    entity.personLct = systemTimeInMillis()
    _dao.insertAsync(entity)

    return entity.personUid
  }

  /**
   * Blocking counterpart of insertListAsync, with the same per-entity uid and time rules.
   */
  override fun insertList(entityList: List<Person>) {
    val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
    entityList.forEach {
      if(it.personUid == 0L){
        it.personUid = _pkManager.nextId(9)
      }
      it.personLct = systemTimeInMillis()
    }
    _dao.insertList(entityList)
  }

  /**
   * Like updateAsync, but it returns nothing, so the row count from _dao is not available.
   */
  override fun update(entity: Person) {
    entity.personLct = systemTimeInMillis()
    _dao.update(entity)
  }

}
