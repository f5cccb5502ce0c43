/*
 * Wraps a PersonGroupMemberDao, passing queries, group moves and active-status changes straight to
 * the wrapped DAO unchanged. The insert and update paths stamp each entity before delegating.
 * Inserts take a primary key from the root database's primary key manager when the uid is zero,
 * and inserts and updates alike set the last-change time to the current system time. The insert
 * methods return the uid the entity ended up with.
 */
package com.mineza.core.db.dao

import com.mineza.door.ext.doorPrimaryKeyManager
import com.mineza.door.ext.rootDatabase
import com.mineza.door.util.systemTimeInMillis

    class PersonGroupMemberDao_DoorWrapper(private val _db: androidx.room.RoomDatabase, private val _dao: com.mineza.core.db.dao.PersonGroupMemberDao): com.mineza.core.db.dao.PersonGroupMemberDao() {

    override suspend fun findAllGroupWherePersonIsIn(personUid: Long): List<com.mineza.lib.db.entities.PersonGroupMember> {
        return _dao.findAllGroupWherePersonIsIn(personUid)
    }



    override suspend fun checkPersonBelongsToGroup(groupUid: Long, personUid: Long): List<com.mineza.lib.db.entities.PersonGroupMember> {
        return _dao.checkPersonBelongsToGroup(groupUid, personUid)
    }



    override suspend fun moveGroupAsync(personUid: Long, newGroup: Long, oldGroup: Long,
            changeTime: Long): Int {
        return _dao.moveGroupAsync(personUid, newGroup, oldGroup,
             changeTime)
    }



    override suspend fun updateGroupMemberActive(activeStatus: Boolean, personUid: Long,
            groupUid: Long, updateTime: Long) {
        _dao.updateGroupMemberActive(activeStatus, personUid, groupUid,
             updateTime)
    }



    override suspend fun findByPersonUidAndGroupUid(personUid: Long, groupUid: Long): com.mineza.lib.db.entities.PersonGroupMember? {
        return _dao.findByPersonUidAndGroupUid(personUid, groupUid)
    }


        override fun insert(entity: com.mineza.lib.db.entities.PersonGroupMember): Long {
            val _pkManager = _db.rootDatabase.doorPrimaryKeyManager

            // A uid of zero counts as unassigned, while a non-zero uid supplied by the caller is
            // kept as is.
            if(entity.groupMemberUid == 0L) {
                entity.groupMemberUid = _pkManager.nextId(44)
            }
            // Set after the key is settled, overwriting any last-change time the caller had put on
            // the entity.
            entity.groupMemberLct = systemTimeInMillis()
            _dao.insert(entity)
            // Returns the uid held on the entity, which is the caller's own or the newly allocated
            // one, not any value from the wrapped insert.
            return entity.groupMemberUid
        }

        override suspend fun insertAsync(entity: com.mineza.lib.db.entities.PersonGroupMember): Long {
            val _pkManager = _db.rootDatabase.doorPrimaryKeyManager

            if(entity.groupMemberUid == 0L) {
                // Mirrors insert but uses the suspending key allocator.
                entity.groupMemberUid = _pkManager.nextIdAsync(44)
            }
            entity.groupMemberLct = systemTimeInMillis()
            _dao.insertAsync(entity)
            return entity.groupMemberUid
        }

        override fun insertList(entityList: List<com.mineza.lib.db.entities.PersonGroupMember>) {
            val _pkManager = _db.rootDatabase.doorPrimaryKeyManager

            // Entities are changed in place before the single bulk insert, and each gets its own
            // clock read, so times can differ across the list.
            entityList.forEach {
            if(it.groupMemberUid == 0L) {
                it.groupMemberUid = _pkManager.nextId(44)
            }
            it.groupMemberLct = systemTimeInMillis()
            }
            _dao.insertList(entityList)
        }

        override fun update(entity: com.mineza.lib.db.entities.PersonGroupMember) {
            // Only the last-change time is refreshed, and the uid is left untouched.
            entity.groupMemberLct = systemTimeInMillis()
            _dao.update(entity)
        }
    }
