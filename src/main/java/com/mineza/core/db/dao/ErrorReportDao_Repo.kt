/*
 * Repository-side ErrorReportDao. Inserts run inside withRepoChangeMonitorAsync under the name
 * ErrorReport, while both lookups read straight from the local DAO.
 */
package com.mineza.core.db.dao

import androidx.room.RoomDatabase

import com.mineza.door.DoorDatabaseRepository
import com.mineza.door.replication.withRepoChangeMonitorAsync
import com.mineza.lib.db.entities.ErrorReport

import io.ktor.client.HttpClient

class ErrorReportDao_Repo(
        val _db: RoomDatabase,
        val _repo: DoorDatabaseRepository,
        val _dao: ErrorReportDao,
        val _httpClient: HttpClient,
        val _clientId: Long,
        val _endpoint: String
        ) : ErrorReportDao() {

    /**
     * No uid or timestamp is set here; that is left to the wrapped DAO. The value returned is
     * whatever withRepoChangeMonitorAsync yields for the block.
     */
    override suspend fun insertAsync(errorReport: ErrorReport): Long {
        return _repo.withRepoChangeMonitorAsync("ErrorReport") {
            _dao.insertAsync(errorReport)
        }
    }

    override suspend fun findByUidAsync(errUid: Long): ErrorReport? {
        return _dao.findByUidAsync(errUid)
    }


    override suspend fun findByErrorCode(errCode: Int): List<ErrorReport>  {
        return _dao.findByErrorCode(errCode)
    }


}
