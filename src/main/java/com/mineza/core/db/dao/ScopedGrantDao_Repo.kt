/*
 * Forwards ScopedGrant inserts to the wrapped DAO, each run inside the repository's change monitor
 * under the table name ScopedGrant.
 */
package com.mineza.core.db.dao

import androidx.room.RoomDatabase

import com.mineza.door.DoorDatabaseRepository
import com.mineza.door.replication.withRepoChangeMonitorAsync
import com.mineza.lib.db.entities.ScopedGrant

import io.ktor.client.HttpClient

class ScopedGrantDao_Repo(
  val _db: RoomDatabase, 
  val _repo: DoorDatabaseRepository, 
  val _dao: ScopedGrantDao, 
  val _httpClient: HttpClient, 
  val _clientId: Long, 
  val _endpoint: String
) : ScopedGrantDao() {
  
  override suspend fun insertAsync(scopedGrant: ScopedGrant): Long {
    // The wrapped DAO's insert result is returned from the block and passed back through the
    // monitor as this method's result.
    val _result = _repo.withRepoChangeMonitorAsync("ScopedGrant") {
      _dao.insertAsync(scopedGrant)
    }
    return _result
  }
  
  override suspend fun insertListAsync(scopedGrantList: List<ScopedGrant>): Unit {
    _repo.withRepoChangeMonitorAsync("ScopedGrant") {
      _dao.insertListAsync(scopedGrantList)
    }
  }
  
}
