/*
 * Wraps a ClazzInviteDao so that writes get a primary key and a fresh last-changed time before
 * they reach the wrapped DAO, while reads pass straight through. Insert and replace paths set
 * ciUid from the root database's doorPrimaryKeyManager only when it is 0, then stamp inviteLct
 * with the current system time. Update paths only stamp inviteLct. Entities are changed in place,
 * so callers see the assigned ciUid and inviteLct on their own objects after the call.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import androidx.room.RoomDatabase

import com.mineza.door.ext.doorPrimaryKeyManager
import com.mineza.door.ext.rootDatabase
import com.mineza.door.util.systemTimeInMillis
import com.mineza.lib.db.composites.ClazzInviteAndClazz
import com.mineza.lib.db.composites.ClazzInviteWithTimeZone
import com.mineza.lib.db.entities.ClazzInvite

import kotlinx.coroutines.flow.Flow

@Suppress("REDUNDANT_PROJECTION_CAST", "USELESS_CAST", "UNCHECKED_CAST")
class ClazzInviteDao_DoorWrapper(
    private val _db: RoomDatabase,
    private val _dao: ClazzInviteDao,
) : com.mineza.core.db.dao.ClazzInviteDao() {
    
    /**
     * Returns the entity's ciUid, not the wrapped DAO's result: an invite with ciUid 5 keeps and
     * returns 5, while one with 0 gets the next id from the manager, and that id is returned.
     */
    override suspend fun replace(entity: com.mineza.lib.db.entities.ClazzInvite): Long {
        val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
        if(entity.ciUid == 0L)  {
            entity.ciUid = _pkManager.nextIdAsync(521)
        }
        // inviteLct is overwritten on every call, even when ciUid was already set, so a
        // caller-supplied value never survives.
        entity.inviteLct = systemTimeInMillis()
    _dao.replace(entity)
        return entity.ciUid
    }
    
    /**
     * Ids are taken one element at a time in list order, each from its own nextIdAsync call,
     * before the whole list goes to the wrapped DAO in one call.
     */
    override suspend fun insertAll(entity: List<com.mineza.lib.db.entities.ClazzInvite>) {
        val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
        entity.forEach {
            if(it.ciUid == 0L)  {
                it.ciUid = _pkManager.nextIdAsync(521)
            }
            it.inviteLct = systemTimeInMillis()
        }
    _dao.insertAll(entity)
        
    }
    
    /**
     * No key is assigned here, so an invite with ciUid 0 is passed on unchanged apart from its
     * timestamp.
     */
    override suspend fun updateAll(entity: List<com.mineza.lib.db.entities.ClazzInvite>) {
        entity.forEach {
            it.inviteLct = systemTimeInMillis()
        }
    _dao.updateAll(entity)
        
    }
    
    /**
     * Read and status queries delegate without touching ciUid or inviteLct.
     */
    override suspend fun findInviteAsync(): List<ClazzInvite>  {
        return _dao.findInviteAsync()
    }
    
    override suspend fun findClazzInviteEntityForInviteToken(inviteTokenUid: String): com.mineza.lib.db.composites.ClazzInviteWithTimeZone?  {
        return _dao.findClazzInviteEntityForInviteToken(inviteTokenUid)
    }
    
    override fun findClazzInviteEntityForInviteTokenAsFlow(inviteTokenUid: String): Flow<com.mineza.lib.db.composites.ClazzInviteAndClazz?>  {
        return _dao.findClazzInviteEntityForInviteTokenAsFlow(inviteTokenUid)
    }
    
    override suspend fun updateInviteStatus(status: Int, ciUid: Long, updateTime: Long) {
        _dao.updateInviteStatus(status,ciUid,updateTime)
    }
    
    override fun findPendingInviteByPersonUid(
        ciPersonUid: Long,
        clazzUid: Long,
        currentTime: Long
    ): PagingSource<Int, ClazzInvite>  {
        return _dao.findPendingInviteByPersonUid(ciPersonUid, clazzUid, currentTime)
    }
    
    override suspend fun updateClazzInviteToRevokeInvite(inviteContact: String): Int  {
        return _dao.updateClazzInviteToRevokeInvite(inviteContact)
    }
    
    override suspend fun findClazzInviteFromContact(inviteContact: String): ClazzInvite?  {
        return _dao.findClazzInviteFromContact(inviteContact)
    }
    
    /**
     * Blocking counterpart of insertAsync: it calls nextId instead of nextIdAsync.
     */
    override fun insert(entity: com.mineza.lib.db.entities.ClazzInvite): Long {
        val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
        if(entity.ciUid == 0L)  {
            entity.ciUid = _pkManager.nextId(521)
        }
        entity.inviteLct = systemTimeInMillis()
    _dao.insert(entity)
        return entity.ciUid
    }
    
    override suspend fun insertAsync(entity: com.mineza.lib.db.entities.ClazzInvite): Long {
        val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
        if(entity.ciUid == 0L)  {
            entity.ciUid = _pkManager.nextIdAsync(521)
        }
        entity.inviteLct = systemTimeInMillis()
    _dao.insertAsync(entity)
        return entity.ciUid
    }
    
    /**
     * Same per-element steps as insertAll, but with the blocking nextId.
     */
    override fun insertList(entityList: List<com.mineza.lib.db.entities.ClazzInvite>) {
        val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
        entityList.forEach {
            if(it.ciUid == 0L)  {
                it.ciUid = _pkManager.nextId(521)
            }
            it.inviteLct = systemTimeInMillis()
        }
    _dao.insertList(entityList)
        
    }
    
    override fun update(entity: com.mineza.lib.db.entities.ClazzInvite) {
        entity.inviteLct = systemTimeInMillis()
    _dao.update(entity)
        
    }
    
}
