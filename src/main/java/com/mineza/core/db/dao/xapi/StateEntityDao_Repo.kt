/*
 * Serves xAPI state records by wrapping a local StateEntityDao, the Room database, a Door
 * repository and a Ktor HttpClient. The three query methods other than getH5PPreload first send a
 * GET request to the repository endpoint at the path "StateEntityDao/<method name>". They pass the
 * reply to the database's onClientRepoDoorMessageHttpResponse and then always answer from the
 * local DAO. A failed request is only logged, so callers still get local data. Writes and the H5P
 * preload query stay local, with writes wrapped in a change monitor keyed by the "StateEntity"
 * table name.
 */
package com.mineza.core.db.dao.xapi

import androidx.room.RoomDatabase
import com.mineza.door.DoorDatabaseRepository
import com.mineza.door.ext.doorNodeIdHeader
import com.mineza.door.ext.setRepoUrl
import com.mineza.door.replication.onClientRepoDoorMessageHttpResponse
import com.mineza.door.replication.withRepoChangeMonitorAsync
import com.mineza.lib.db.composites.xapi.StateIdAndLastModified
import com.mineza.lib.db.entities.xapi.StateEntity
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

/**
 * Every result comes from _dao, and _db only receives server replies. _repo supplies the config
 * (base URL and Json instance) and the node id header for each request.
 */
class StateEntityDao_Repo(
    val _db: RoomDatabase,
    val _repo: DoorDatabaseRepository,
    val _dao: StateEntityDao,
    val _httpClient: HttpClient,
    val _clientId: Long,
    val _endpoint: String,
) : StateEntityDao() {

    override suspend fun upsertAsync(stateEntities: List<StateEntity>) {
        // No HTTP request is made here. The local upsert runs inside the repository's change
        // monitor, and the table name "StateEntity" is passed so the monitor knows which table was
        // written.
        return _repo.withRepoChangeMonitorAsync("StateEntity") {
            _dao.upsertAsync(stateEntities)
        }
    }

    override suspend fun findByActorAndHash(
        accountPersonUid: Long,
        actorUid: Long,
        seHash: Long,
        includeDeleted: Boolean,
    ): StateEntity? {
        // setRepoUrl joins this relative path onto the repository URL from _repo.config, so it has
        // to match the route name the server exposes for this query.
        val _repPath = "StateEntityDao/findByActorAndHash"
        // Pull matching entities from the server first; on failure fall back to the local database
        try {
            val _response = _httpClient.get {
                setRepoUrl(_repo.config, _repPath)
                doorNodeIdHeader(_repo)
                // "no-store" is the standard HTTP directive telling caches not to keep the reply,
                // so each call reaches the server rather than a cached copy.
                header("cache-control", "no-store")
                // Each argument is sent as its JSON text from the repository's Json instance. For
                // example, a Long of 42 becomes the query value "42" and a Boolean true becomes
                // "true".
                parameter(
                    "accountPersonUid",
                    _repo.config.json.encodeToString(
                        Long.serializer(),
                        accountPersonUid
                    )
                )
                parameter(
                    "actorUid",
                    _repo.config.json.encodeToString(Long.serializer(), actorUid)
                )
                parameter(
                    "seHash",
                    _repo.config.json.encodeToString(Long.serializer(), seHash)
                )
                parameter(
                    "includeDeleted",
                    _repo.config.json.encodeToString(Boolean.serializer(), includeDeleted)
                )
            }
            // This handler finishes before the local query below runs, so any rows it writes are
            // visible to that query.
            _db.onClientRepoDoorMessageHttpResponse(_response, _repo.config.json)
        } catch (e: Exception) {
            // The exception is logged at verbose level and not rethrown. A network or parsing
            // failure therefore drops through to the local lookup with whatever data is already
            // stored.
            Napier.v(throwable = e, tag = "DoorLog") { "$_repPath: exception replicating from $_repo" }
        }
        // The local result is returned whether or not the request succeeded. Offline, this may be
        // older than the server copy, and it is null when no local row matches.
        return _dao.findByActorAndHash(
            accountPersonUid = accountPersonUid,
            actorUid = actorUid,
            seHash = seHash,
            includeDeleted = includeDeleted
        )
    }

    override suspend fun findByAgentAndActivity(
        accountPersonUid: Long,
        actorUid: Long,
        seActivityUid: Long,
        registrationUuidHi: Long?,
        registrationUuidLo: Long?,
        modifiedSince: Long,
    ): List<StateEntity> {
        // The request flow is the same as in findByActorAndHash, with six arguments instead of
        // four.
        val _repPath = "StateEntityDao/findByAgentAndActivity"
        try {
            val _response = _httpClient.get {
                setRepoUrl(_repo.config, _repPath)
                doorNodeIdHeader(_repo)
                header("cache-control", "no-store")
                parameter(
                    "accountPersonUid",
                    _repo.config.json.encodeToString(
                        Long.serializer(),
                        accountPersonUid
                    )
                )
                parameter(
                    "actorUid",
                    _repo.config.json.encodeToString(Long.serializer(), actorUid)
                )
                parameter(
                    "seActivityUid",
                    _repo.config.json.encodeToString(Long.serializer(), seActivityUid)
                )
                // The nullable serializer lets a missing registration go out as the JSON literal
                // "null" rather than failing. A value of 7 is sent as "7". The two halves are sent
                // separately, one per parameter.
                parameter(
                    "registrationUuidHi",
                    _repo.config.json.encodeToString(
                        Long.serializer().nullable,
                        registrationUuidHi
                    )
                )
                parameter(
                    "registrationUuidLo",
                    _repo.config.json.encodeToString(
                        Long.serializer().nullable,
                        registrationUuidLo
                    )
                )
                // modifiedSince is forwarded unchanged both to the server request and to the local
                // query below, so both sides filter on the same value.
                parameter(
                    "modifiedSince",
                    _repo.config.json.encodeToString(Long.serializer(), modifiedSince)
                )
            }
            _db.onClientRepoDoorMessageHttpResponse(_response, _repo.config.json)
        } catch (e: Exception) {
            Napier.v(throwable = e, tag = "DoorLog") { "$_repPath: exception replicating from $_repo" }
        }
        // An empty list, not null, comes back when nothing matches locally, including after a
        // failed request with no stored rows.
        return _dao.findByAgentAndActivity(
            accountPersonUid = accountPersonUid,
            actorUid = actorUid,
            seActivityUid = seActivityUid,
            registrationUuidHi = registrationUuidHi,
            registrationUuidLo = registrationUuidLo,
            modifiedSince = modifiedSince
        )
    }

    override suspend fun getStateIds(
        accountPersonUid: Long,
        actorUid: Long,
        seActivityUid: Long,
        registrationUuidHi: Long?,
        registrationUuidLo: Long?,
        modifiedSince: Long,
    ): List<StateIdAndLastModified> {
        // This method sends the same parameters as findByAgentAndActivity but asks for ids with
        // last-modified values instead of whole entities.
        val _repPath = "StateEntityDao/getStateIds"
        try {
            val _response = _httpClient.get {
                setRepoUrl(_repo.config, _repPath)
                doorNodeIdHeader(_repo)
                header("cache-control", "no-store")
                parameter(
                    "accountPersonUid",
                    _repo.config.json.encodeToString(
                        Long.serializer(),
                        accountPersonUid
                    )
                )
                parameter(
                    "actorUid",
                    _repo.config.json.encodeToString(Long.serializer(), actorUid)
                )
                parameter(
                    "seActivityUid",
                    _repo.config.json.encodeToString(Long.serializer(), seActivityUid)
                )
                parameter(
                    "registrationUuidHi",
                    _repo.config.json.encodeToString(
                        Long.serializer().nullable,
                        registrationUuidHi
                    )
                )
                parameter(
                    "registrationUuidLo",
                    _repo.config.json.encodeToString(
                        Long.serializer().nullable,
                        registrationUuidLo
                    )
                )
                parameter(
                    "modifiedSince",
                    _repo.config.json.encodeToString(Long.serializer(), modifiedSince)
                )
            }
            // This reply is stored before the local id query below, just as in the other remote
            // reads.
            _db.onClientRepoDoorMessageHttpResponse(_response, _repo.config.json)
        } catch (e: Exception) {
            Napier.v(throwable = e, tag = "DoorLog") { "$_repPath: exception replicating from $_repo" }
        }
        // Only the local id list is returned. The server reply is never returned directly.
        return _dao.getStateIds(
            accountPersonUid = accountPersonUid,
            actorUid = actorUid,
            seActivityUid = seActivityUid,
            registrationUuidHi = registrationUuidHi,
            registrationUuidLo = registrationUuidLo,
            modifiedSince = modifiedSince
        )
    }

    override suspend fun getH5PPreload(
        accountPersonUid: Long,
        actorUid: Long,
        seActivityUid: Long,
        registrationUuidHi: Long?,
        registrationUuidLo: Long?,
    ): List<StateEntity> {
        // No server request is made for this query. It answers only from the local database, so
        // its rows depend on what earlier calls have already stored.
        return _dao.getH5PPreload(
            accountPersonUid = accountPersonUid,
            actorUid = actorUid,
            seActivityUid = seActivityUid,
            registrationUuidHi = registrationUuidHi,
            registrationUuidLo = registrationUuidLo
        )
    }
}
