/*
 * Wraps the local ActivityLangMapEntry DAO for a repository that can also reach a remote endpoint.
 * Every write runs the matching local DAO call inside the repository's change monitor, tagged with
 * the table name. The one read first sends an HTTP GET to the endpoint and hands the response to
 * the database's message handling. It then returns the local query result, so a failed request
 * still yields local data.
 */
package com.mineza.core.db.dao.xapi

import androidx.room.RoomDatabase

import com.mineza.door.DoorDatabaseRepository
import com.mineza.door.ext.doorNodeIdHeader
import com.mineza.door.ext.setRepoUrl
import com.mineza.door.replication.onClientRepoDoorMessageHttpResponse
import com.mineza.door.replication.withRepoChangeMonitorAsync
import com.mineza.lib.db.entities.xapi.ActivityLangMapEntry

import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

import kotlinx.serialization.builtins.serializer

class ActivityLangMapEntryDao_Repo(
    val _db: RoomDatabase,
    val _repo: DoorDatabaseRepository,
    val _dao: ActivityLangMapEntryDao,
    val _httpClient: HttpClient,
    val _clientId: Long,
    val _endpoint: String
) : ActivityLangMapEntryDao() {

    override suspend fun upsertList(entities: List<ActivityLangMapEntry>) {
        // All three write methods pass the same table-name literal to the change monitor. Only the
        // local DAO call happens inside it.
        _repo.withRepoChangeMonitorAsync("ActivityLangMapEntry") {
            _dao.upsertList(entities)
    }
    }

    override suspend fun upsertIfInteractionEntityExists(almeActivityUid: Long, almeHash: Long,
        almePropName: String, almeLangCode: String, almeValue: String, almeAieHash: Long,
        almeLastMod: Long) {
        _repo.withRepoChangeMonitorAsync("ActivityLangMapEntry") {
            _dao.upsertIfInteractionEntityExists(almeActivityUid, almeHash, almePropName,
                almeLangCode, almeValue, almeAieHash, almeLastMod)
    }
    }

    override suspend fun updateIfChanged(almeActivityUid: Long, almeHash: Long,
        almeValue: String, almeLastMod: Long) {
        _repo.withRepoChangeMonitorAsync("ActivityLangMapEntry") {
            _dao.updateIfChanged(almeActivityUid, almeHash, almeValue, almeLastMod)
    }
    }

    override suspend fun findAllByActivityUid(activityUid: Long): List<ActivityLangMapEntry> {
        val _repoPath = "ActivityLangMapEntryDao/findAllByActivityUid"
        try {
            val _response = HttpStatement(HttpRequestBuilder().apply {
                setRepoUrl(_repo.config, _repoPath)
                doorNodeIdHeader(_repo)
                // no-store tells caches not to keep the response, so each lookup asks the endpoint
                // again.
                header("cache-control", "no-store")
                // The uid is JSON-encoded with the repository's own configuration, so 42 is sent
                // as the text 42.
                parameter("activityUid", _repo.config.json.encodeToString(Long.serializer(), activityUid))
                method = HttpMethod.Get
            }, _httpClient).execute()
            // The response is handled before the local query below runs.
            _db.onClientRepoDoorMessageHttpResponse(_response, _repo.config.json)

        }catch (_e: Exception){
            // Any Exception from building, sending or handling the request is logged at verbose
            // level and not rethrown.
            Napier.v(_e, "DoorLog") { "$_repo: $_repoPath: request failed" }
        }
        // Always answer from the local database, whether or not the remote request worked
        return _dao.findAllByActivityUid(activityUid)
    }
}
