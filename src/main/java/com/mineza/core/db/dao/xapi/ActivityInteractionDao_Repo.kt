/*
 * Repository-side ActivityInteractionDao that hands each call to the wrapped _dao. Only the insert
 * is run inside withRepoChangeMonitorAsync, tagged with the entity name
 * "ActivityInteractionEntity". The two lookups pass straight through to the local DAO, and neither
 * builds any HTTP request in this code.
 */
package com.mineza.core.db.dao.xapi

import androidx.room.RoomDatabase

import com.mineza.door.DoorDatabaseRepository
import com.mineza.door.replication.withRepoChangeMonitorAsync
import com.mineza.lib.db.entities.xapi.ActivityInteractionEntity

import io.ktor.client.HttpClient

class ActivityInteractionDao_Repo(
    val _db: RoomDatabase,
    val _repo: DoorDatabaseRepository,
    val _dao: ActivityInteractionDao,
    val _httpClient: HttpClient,
    val _clientId: Long,
    val _endpoint: String,
) : ActivityInteractionDao() {
    /**
     * The insert runs as the block of withRepoChangeMonitorAsync, so the repository's change
     * monitor gets the entity name for this write, and the block returns what the local insert
     * returns.
     */
    override suspend fun insertOrIgnoreAsync(entities: List<ActivityInteractionEntity>) = _repo.withRepoChangeMonitorAsync("ActivityInteractionEntity") {
        _dao.insertOrIgnoreAsync(entities)
    }

    override suspend fun findActivityUidsWithInteractionEntitiesAsync(activityUids: List<Long>): List<Long> {
        return _dao.findActivityUidsWithInteractionEntitiesAsync(activityUids)
    }

    override suspend fun findAllByActivityUidAsync(activityUid: Long): List<ActivityInteractionEntity> {
        return _dao.findAllByActivityUidAsync(activityUid)
    }
}
