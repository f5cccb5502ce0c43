/*
 * Wraps a local PersonAuth2Dao so that callers go through the repository layer. The two insert
 * methods run the local insert inside the repository's change monitor for the PersonAuth2 table.
 * findByPersonUidFlow hands its local flow to the flow helper together with a server fetch. The
 * other lookups read only the local DAO.
 */
package com.mineza.core.db.dao

import androidx.room.RoomDatabase

import com.mineza.door.DoorDatabaseRepository
import com.mineza.door.ext.doorNodeIdHeader
import com.mineza.door.ext.setRepoUrl
import com.mineza.door.http.RepoDaoFlowHelper
import com.mineza.door.http.RepositoryDaoWithFlowHelper
import com.mineza.door.replication.onClientRepoDoorMessageHttpResponse
import com.mineza.door.replication.withRepoChangeMonitorAsync
import com.mineza.lib.db.entities.PersonAuth2

import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.builtins.serializer

class PersonAuth2Dao_Repo(
    val _db: RoomDatabase,
    val _repo: DoorDatabaseRepository,
    val _dao: PersonAuth2Dao,
    val _httpClient: HttpClient,
    val _clientId: Long,
    val _endpoint: String
) : PersonAuth2Dao() , RepositoryDaoWithFlowHelper{

    /**
     * Built over the same repository; findByPersonUidFlow passes both its local flow and its fetch
     * lambda to this helper.
     */
    override val repoDaoFlowHelper: RepoDaoFlowHelper = RepoDaoFlowHelper(_repo)

    override suspend fun insertListAsync(auths: List<com.mineza.lib.db.entities.PersonAuth2>) {
        // The local insert runs inside the change monitor labelled with the table name
        // PersonAuth2.
        return _repo.withRepoChangeMonitorAsync("PersonAuth2",
        {
            _dao.insertListAsync(auths)
        })
    }

    override suspend fun insertAsync(auth: com.mineza.lib.db.entities.PersonAuth2): Long {
        // Returns whatever Long the local insertAsync produces, passed back through the change
        // monitor.
        return _repo.withRepoChangeMonitorAsync("PersonAuth2",
        {
            _dao.insertAsync(auth)
        })
    }

    override suspend fun findByPersonUid(personUid: Long): com.mineza.lib.db.entities.PersonAuth2? {
        // Reads the local database only, with no server request.
        return _dao.findByPersonUid(personUid)
    }

    override fun findByPersonUidFlow(personUid: Long): Flow<com.mineza.lib.db.entities.PersonAuth2?> {
        val _result = _dao.findByPersonUidFlow(personUid)
        // Requests the server copy and applies the response to the local database; failures are only logged
        return repoDaoFlowHelper.asRepoFlow(_result, {
            val _repo = _repo
            val _httpClient = _httpClient
            val _db = _db
            val _repoPath = "PersonAuth2Dao/findByPersonUidFlow"
            try {
                val _requestBuilder = HttpRequestBuilder()
                _requestBuilder.setRepoUrl(_repo.config, _repoPath)
                _requestBuilder.doorNodeIdHeader(_repo)
                // The no-store header tells HTTP caches not to keep the response, so repeated
                // fetches do not get a stored copy.
                _requestBuilder.header("cache-control", "no-store")
                // The uid is JSON-encoded with the repository's serializer, so 42 is sent as
                // personUid=42.
                _requestBuilder.parameter("personUid", _repo.config.json.encodeToString(Long.serializer(), personUid))
                _requestBuilder.method = HttpMethod.Get
                val _httpStmt = HttpStatement(_requestBuilder, _httpClient)
                val _response = _httpStmt.execute()
                // The database receives the response along with the repository's JSON
                // configuration to process.
                _db.onClientRepoDoorMessageHttpResponse(_response, _repo.config.json)
            } catch(e: Exception) {
                // This is verbose-level logging, so the exception does not reach the flow's
                // collector.
                Napier.v(throwable = e, tag = "DoorLog") {
                    "${_repo}: repoHttpRequestWithFallback: exception for $_repoPath"
                }
            }
        })
    }

    override suspend fun findByUsername(username: String?): com.mineza.lib.db.entities.PersonAuth2? {
        return _dao.findByUsername(username)
    }

    override fun findByUsernames(username: String): Flow<com.mineza.lib.db.entities.PersonAuth2?> {
        val _result = _dao.findByUsernames(username)
        // Unlike findByPersonUidFlow, the local flow is returned unwrapped, so no server request
        // is made.
        return _result
    }

}
