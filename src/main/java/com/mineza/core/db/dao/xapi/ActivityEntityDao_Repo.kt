/*
 * Implements ActivityEntityDao by handing every call to the local _dao. The three write methods
 * run inside _repo.withRepoChangeMonitorAsync, keyed by the table name "ActivityEntity".
 * findByUidAsync reads _dao directly with no monitor around it.
 */
package com.mineza.core.db.dao.xapi

import androidx.room.RoomDatabase
import com.mineza.door.DoorDatabaseRepository
import com.mineza.door.replication.withRepoChangeMonitorAsync
import com.mineza.lib.db.entities.xapi.ActivityEntity
import io.ktor.client.HttpClient

class ActivityEntityDao_Repo(
    val _db: RoomDatabase,
    val _repo: DoorDatabaseRepository,
    val _dao: ActivityEntityDao,
    val _httpClient: HttpClient,
    val _clientId: Long,
    val _endpoint: String
) : ActivityEntityDao() {

    /**
     * The same literal name "ActivityEntity" appears in all three writes, so renaming the table
     * means changing each string together.
     */
    override suspend fun insertOrIgnoreAsync(entities: List<ActivityEntity>) {
        return _repo.withRepoChangeMonitorAsync("ActivityEntity") {
            _dao.insertOrIgnoreAsync(entities)
        }
    }

    override suspend fun updateIfMoreInfoChanged(activityUid: Long, actMoreInfo: String, actLct: Long) {
        // The block's result and any exception from _dao reach the caller through
        // withRepoChangeMonitorAsync's return.
        return _repo.withRepoChangeMonitorAsync("ActivityEntity") {
            _dao.updateIfMoreInfoChanged(activityUid, actMoreInfo, actLct)
        }
    }

    override suspend fun updateIfNotYetDefined(actUid: Long, actType: String, actMoreInfo: String, actInteractionType: Int, actCorrectResponsePatterns: String, actLct: Long) {
        return _repo.withRepoChangeMonitorAsync("ActivityEntity") {
            _dao.updateIfNotYetDefined(actUid, actType, actMoreInfo, actInteractionType, actCorrectResponsePatterns, actLct)
        }
    }

    /**
     * The read is not wrapped, so it never goes through the change monitor and returns null
     * whenever _dao finds no row.
     */
    override suspend fun findByUidAsync(activityUid: Long): ActivityEntity? {
        return _dao.findByUidAsync(activityUid)
    }
}
