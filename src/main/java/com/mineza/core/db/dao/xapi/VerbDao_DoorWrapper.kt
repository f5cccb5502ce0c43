/*
 * Forwards VerbDao calls to an inner DAO. Before the list insert, it sets each verb's verbLct to
 * the current time.
 */
package com.mineza.core.db.dao.xapi

import androidx.room.RoomDatabase

import com.mineza.door.util.systemTimeInMillis
import com.mineza.lib.db.entities.xapi.VerbEntity

class VerbDao_DoorWrapper(
    private val _db: RoomDatabase,
    private val _dao: VerbDao
): VerbDao()  {

    /**
     * Each entity gets its own clock reading, and the caller's objects are changed in place before
     * the delegate inserts or ignores them.
     */
    override suspend fun insertOrIgnoreAsync(entities: List<VerbEntity>) {
        entities.forEach {
            it.verbLct = systemTimeInMillis()
        }
        _dao.insertOrIgnoreAsync(entities)
    }

    override suspend fun findByUid(uid: Long): VerbEntity? {
        return _dao.findByUid(uid)
    }

    override suspend fun findByVerbUrl(verbUrl: String): VerbEntity? {
        return _dao.findByVerbUrl(verbUrl)
    }
}
