/*
 * Wraps a local XapiSessionEntityDao and adds repository behaviour around some of its calls.
 * Writes go through withRepoChangeMonitorAsync, tagged with the XapiSessionEntity table name.
 * Lookup by uid goes straight to the local DAO. findMostRecentSessionByActorAndActivity first
 * sends an HTTP GET carrying its five arguments and passes the response to the database, and only
 * then runs the local query.
 */
package com.mineza.core.db.dao.xapi

import androidx.room.RoomDatabase

import com.mineza.door.DoorDatabaseRepository
import com.mineza.door.ext.doorNodeIdHeader
import com.mineza.door.ext.replicateHttpRequestCatchAndLog
import com.mineza.door.ext.setRepoUrl
import com.mineza.door.replication.onClientRepoDoorMessageHttpResponse
import com.mineza.door.replication.withRepoChangeMonitorAsync
import com.mineza.lib.db.entities.xapi.XapiSessionEntity

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter

import kotlinx.serialization.builtins.serializer

class XapiSessionEntityDao_Repo(
    val _db: RoomDatabase,
    val _repo: DoorDatabaseRepository,
    val _dao: XapiSessionEntityDao,
    val _httpClient: HttpClient,
    val _clientId: Long,
    val _endpoint: String,
): XapiSessionEntityDao() {

    override suspend fun insertAsync(xapiSessionEntity: XapiSessionEntity) {
        _repo.withRepoChangeMonitorAsync("XapiSessionEntity") {
            _dao.insertAsync(xapiSessionEntity)
        }
    }

    override suspend fun findByUidAsync(uid: Long): XapiSessionEntity? {
        // No server request is made here, so the result comes from local data alone.
        return _dao.findByUidAsync(uid)
    }

    @Suppress("REDUNDANT_LABEL_WARNING", "CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
    override suspend fun updateLatestAsComplete(completed: Boolean, time: Long, xseUid: Long) {
        _repo.withRepoChangeMonitorAsync("XapiSessionEntity") {
            // Arguments pass to the local DAO unchanged, inside the same change monitor that
            // insertAsync uses.
            _dao.updateLatestAsComplete(completed, time, xseUid)
        }
    }

    @Suppress("REDUNDANT_LABEL_WARNING", "CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
    override suspend fun findMostRecentSessionByActorAndActivity(
        accountPersonUid: Long,
        actorUid: Long,
        xseRootActivityUid: Long,
        contentEntryVersionUid: Long,
        clazzUid: Long,
    ): XapiSessionEntity? {
        // Pull the latest data from the server first; on failure it is logged and the local data is used
        _repo.replicateHttpRequestCatchAndLog(repoPath = "XapiSessionEntityDao/findMostRecentSessionByActorAndActivity") {
            val _response = _httpClient.get {
                setRepoUrl(_repo.config, "XapiSessionEntityDao/findMostRecentSessionByActorAndActivity")
                doorNodeIdHeader(_repo)
                // no-store tells HTTP caches not to keep the response, so each call has to reach
                // the server.
                header("cache-control", "no-store")
                // Each Long is JSON-encoded with the repository's own Json config before it
                // becomes a query parameter; for example, 42 is sent as the text 42.
                parameter("accountPersonUid", _repo.config.json.encodeToString(Long.serializer(), accountPersonUid))
                parameter("actorUid", _repo.config.json.encodeToString(Long.serializer(), actorUid))
                parameter("xseRootActivityUid", _repo.config.json.encodeToString(Long.serializer(), xseRootActivityUid))
                parameter("contentEntryVersionUid", _repo.config.json.encodeToString(Long.serializer(), contentEntryVersionUid))
                parameter("clazzUid", _repo.config.json.encodeToString(Long.serializer(), clazzUid))
            }
            // The response is handled with the same Json config used to encode the parameters.
            _db.onClientRepoDoorMessageHttpResponse(_response, _repo.config.json)
        }

        // This query runs after the request block has finished, so anything the response handling
        // stored is already in the local database when it is read.
        return _dao.findMostRecentSessionByActorAndActivity(
            accountPersonUid,
            actorUid,
            xseRootActivityUid,
            contentEntryVersionUid,
            clazzUid
        )
    }
}
