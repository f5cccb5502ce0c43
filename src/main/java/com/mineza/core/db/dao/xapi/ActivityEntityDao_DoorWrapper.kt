/*
 * Wraps an ActivityEntityDao and delegates every call to the inner _dao. Only insertOrIgnoreAsync
 * changes its input first: it overwrites actLct on each entity. The two update methods pass the
 * caller's actLct through as given, and the lookup is a plain pass-through.
 */
package com.mineza.core.db.dao.xapi

import androidx.room.RoomDatabase
import com.mineza.door.util.systemTimeInMillis
import com.mineza.lib.db.entities.xapi.ActivityEntity

class ActivityEntityDao_DoorWrapper(
    private val _db: RoomDatabase,
    private val _dao: ActivityEntityDao
) : ActivityEntityDao() {

    /**
     * Mutates the caller's entity objects in place before delegating, so the caller sees the new
     * actLct values afterwards; an empty list still reaches _dao.
     */
    override suspend fun insertOrIgnoreAsync(entities: List<ActivityEntity>) {
        val _updateList = mutableListOf<ActivityEntity>()
        // Stamp each entity with the current time as its last-changed time
        entities.forEach {
            // systemTimeInMillis is called once per entity, so entities in one batch may get
            // different values.
            it.actLct = systemTimeInMillis()
            
        }

        return _dao.insertOrIgnoreAsync(entities)
    }
    override suspend fun updateIfMoreInfoChanged(activityUid: Long, actMoreInfo: String, actLct: Long) {
        
        
        return _dao.updateIfMoreInfoChanged(activityUid, actMoreInfo, actLct)
    }
    override suspend fun updateIfNotYetDefined(actUid: Long, actType: String, actMoreInfo: String, actInteractionType: Int, actCorrectResponsePatterns: String, actLct: Long) {
        
        
        return _dao.updateIfNotYetDefined(actUid, actType, actMoreInfo, actInteractionType, actCorrectResponsePatterns, actLct)
    }
    override suspend fun findByUidAsync(activityUid: Long): ActivityEntity? {
        return _dao.findByUidAsync(activityUid)
    }
}
