/*
 * Wraps an ActivityLangMapEntryDao and forwards each call to _dao. Only upsertList changes data
 * first: it stamps almeLastMod on every entity with the current system time, then delegates. The
 * other writes pass their arguments through unchanged. Callers of upsertIfInteractionEntityExists
 * and updateIfChanged must therefore supply almeLastMod themselves.
 */
package com.mineza.core.db.dao.xapi

import androidx.room.RoomDatabase

import com.mineza.door.util.systemTimeInMillis
import com.mineza.lib.db.entities.xapi.ActivityLangMapEntry

import java.util.ArrayList

class ActivityLangMapEntryDao_DoorWrapper(
    private val _db: RoomDatabase,
    private val _dao: ActivityLangMapEntryDao,
) : ActivityLangMapEntryDao() {
    override suspend fun upsertList(entities: List<ActivityLangMapEntry>) {
        // This mutates the caller's entity objects in place. systemTimeInMillis is called once per
        // entity, so stamps in a long list may differ slightly. An empty list skips this loop but
        // is still delegated.
        entities.forEach {
            it.almeLastMod = systemTimeInMillis()
        }
 
        _dao.upsertList(entities)
    }

    override suspend fun upsertIfInteractionEntityExists(
        almeActivityUid: Long,
        almeHash: Long,
        almePropName: String,
        almeLangCode: String,
        almeValue: String,
        almeAieHash: Long,
        almeLastMod: Long,
    ) {
        // almeLastMod is forwarded as given and is not restamped here, unlike in upsertList.
        _dao.upsertIfInteractionEntityExists(almeActivityUid, almeHash, almePropName, almeLangCode, almeValue, almeAieHash, almeLastMod)
    }

    override suspend fun updateIfChanged(
        almeActivityUid: Long,
        almeHash: Long,
        almeValue: String,
        almeLastMod: Long,
    ) {
        _dao.updateIfChanged(almeActivityUid, almeHash, almeValue, almeLastMod)
    }

    override suspend fun findAllByActivityUid(activityUid: Long): List<ActivityLangMapEntry> {
        return _dao.findAllByActivityUid(activityUid)
    }
}
