/*
 * Inserts ScopedGrant rows through a wrapped DAO, first giving each entity with sgUid 0 a key from
 * the root database's primary key manager and stamping sgLct with the current time.
 */
package com.mineza.core.db.dao

import androidx.room.RoomDatabase

import com.mineza.door.ext.doorPrimaryKeyManager
import com.mineza.door.ext.rootDatabase
import com.mineza.door.util.systemTimeInMillis
import com.mineza.lib.db.entities.ScopedGrant

class ScopedGrantDao_DoorWrapper(
  private val _db: RoomDatabase, 
  private val _dao: ScopedGrantDao
) : ScopedGrantDao() {
  
  override suspend fun insertAsync(scopedGrant: ScopedGrant): Long {
    val _doorPkManager = _db.rootDatabase.doorPrimaryKeyManager
    // assign a primary key only when none has been set yet
    if(scopedGrant.sgUid == 0L) {
          scopedGrant.sgUid = _doorPkManager.nextIdAsync(48)
        }
    scopedGrant.sgLct = systemTimeInMillis()
    _dao.insertAsync(scopedGrant)
    // Returns the entity's own sgUid rather than the wrapped DAO's result, so a preset nonzero key
    // comes back unchanged.
    return scopedGrant.sgUid
  }
  
  override suspend fun insertListAsync(scopedGrantList: List<ScopedGrant>) {
    val _doorPkManager = _db.rootDatabase.doorPrimaryKeyManager
    scopedGrantList.forEach {
          if(it.sgUid == 0L) {
            it.sgUid = _doorPkManager.nextIdAsync(48)
          }
          it.sgLct = systemTimeInMillis()
        
        }
    _dao.insertListAsync(scopedGrantList)
  }
  
}
