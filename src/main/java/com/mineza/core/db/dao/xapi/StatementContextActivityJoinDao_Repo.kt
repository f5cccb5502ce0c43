/*
 * Forwards StatementContextActivityJoin inserts to the wrapped DAO inside the repository's
 * change-monitor block, and passes the statement lookup straight to the same DAO.
 */
package com.mineza.core.db.dao.xapi

import androidx.room.RoomDatabase

import com.mineza.door.DoorDatabaseRepository
import com.mineza.door.replication.withRepoChangeMonitorAsync
import com.mineza.lib.db.entities.xapi.StatementContextActivityJoin

import io.ktor.client.HttpClient

class StatementContextActivityJoinDao_Repo(
    val _db: RoomDatabase,
    val _repo: DoorDatabaseRepository,
    val _dao: StatementContextActivityJoinDao,
    val _httpClient: HttpClient,
    val _clientId: Long,
    val _endpoint: String
): StatementContextActivityJoinDao()  {

    override suspend fun insertOrIgnoreListAsync(entities: List<StatementContextActivityJoin>) {
        // The entity name string given here is the key the repository's change-monitor block is
        // opened with.
        _repo.withRepoChangeMonitorAsync("StatementContextActivityJoin") {
            _dao.insertOrIgnoreListAsync(entities)
        }
    }

    override suspend fun findAllByStatementId(
        statementIdHi: Long,
        statementIdLo: Long,
        scajContextType: Int
    ): List<StatementContextActivityJoin> {
        // Only the write goes through the monitor; this read is forwarded with no monitor block.
        return _dao.findAllByStatementId(statementIdHi, statementIdLo, scajContextType)
    }
}
