/*
 * Forwards ActivityExtensionDao calls to the local _dao. The list upsert runs inside
 * _repo.withRepoChangeMonitorAsync under the name "ActivityExtensionEntity", while the
 * per-activity lookup goes straight to _dao.
 */
package com.mineza.core.db.dao.xapi

import androidx.room.RoomDatabase
import com.mineza.door.DoorDatabaseRepository
import com.mineza.door.replication.withRepoChangeMonitorAsync
import com.mineza.lib.db.entities.xapi.ActivityExtensionEntity
import io.ktor.client.HttpClient

class ActivityExtensionDao_Repo(
    val _db: RoomDatabase,
    val _repo: DoorDatabaseRepository,
    val _dao: ActivityExtensionDao,
    val _httpClient: HttpClient,
    val _clientId: Long,
    val _endpoint: String
) : ActivityExtensionDao() {

    override suspend fun upsertListAsync(list: List<ActivityExtensionEntity>) {
        return _repo.withRepoChangeMonitorAsync("ActivityExtensionEntity") {
            _dao.upsertListAsync(list)
        }
    }

    /**
     * The read path bypasses the change monitor, and the list comes back from _dao unchanged.
     */
    override suspend fun findAllByActivityUid(activityUid: Long): List<ActivityExtensionEntity> {
        return _dao.findAllByActivityUid(activityUid)
    }
}
