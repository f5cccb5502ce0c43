/*
 * Wraps a local ClazzInvite DAO so that reads first try to pull fresh rows from a remote endpoint
 * and then answer from the local database, while writes run inside a change monitor for the
 * "ClazzInvite" table. Each remote pull is a GET built from the repository config, with the
 * node-id header and no-store cache control, and each argument JSON-encoded as a query parameter.
 * The response is handed to the database to apply. Network failures are logged at verbose level
 * and swallowed, so the local result still comes back offline, except in the paging source, which
 * rethrows. The Flow and paging methods hand their HTTP pull to helper classes that decide when to
 * run it.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import androidx.room.RoomDatabase

import com.mineza.door.DoorDatabaseRepository
import com.mineza.door.ext.doorNodeIdHeader
import com.mineza.door.ext.pagingSourceLoadParameters
import com.mineza.door.ext.setRepoUrl
import com.mineza.door.http.RepoDaoFlowHelper
import com.mineza.door.http.RepositoryDaoWithFlowHelper
import com.mineza.door.paging.DoorRepositoryReplicatePullPagingSource
import com.mineza.door.paging.endOfPaginationReached
import com.mineza.door.replication.onClientRepoDoorMessageHttpResponse
import com.mineza.door.replication.withRepoChangeMonitor
import com.mineza.door.replication.withRepoChangeMonitorAsync
import com.mineza.lib.db.composites.ClazzInviteAndClazz
import com.mineza.lib.db.composites.ClazzInviteWithTimeZone
import com.mineza.lib.db.entities.ClazzInvite

import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter

import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

/**
 * Overrides every shown DAO method by calling the same method on _dao; _db receives the server's
 * replies, and _httpClient with _repo.config shapes each request.
 */
class ClazzInviteDao_Repo(
    val _db: RoomDatabase,
    val _repo: DoorDatabaseRepository,
    val _dao: ClazzInviteDao,
    val _httpClient: HttpClient,
    val _clientId: Long,
    val _endpoint: String
) : ClazzInviteDao(), RepositoryDaoWithFlowHelper {
    
    /**
     * Built from _repo and used only by findClazzInviteEntityForInviteTokenAsFlow to pair the
     * local flow with a remote pull.
     */
    override val repoDaoFlowHelper: RepoDaoFlowHelper = RepoDaoFlowHelper(_repo)

    /**
     * The write touches only the local DAO; the change monitor wraps it and passes back whatever
     * the DAO call returns, here the row id.
     */
    override suspend fun replace(entity: ClazzInvite): Long {
        return _repo.withRepoChangeMonitorAsync("ClazzInvite") { 
            _dao.replace(entity)
        }
    }
    
    override suspend fun insertAll(entity: List<ClazzInvite>) {
        _repo.withRepoChangeMonitorAsync("ClazzInvite") { 
            _dao.insertAll(entity)
        }
    }
    
    override suspend fun updateAll(entity: List<ClazzInvite>) {
        _repo.withRepoChangeMonitorAsync("ClazzInvite") { 
            _dao.updateAll(entity)
        }
    }
    
    /**
     * The pull runs before the local read, so rows stored by onClientRepoDoorMessageHttpResponse
     * are visible to _dao.findInviteAsync in the same call; if the request throws, the caller
     * still gets whatever is already stored locally.
     */
    override suspend fun findInviteAsync(): List<ClazzInvite> {
        val _resultUri = "ClazzInviteDao/findInviteAsync"
        try {
            val _httpResponse = _httpClient.get {
                setRepoUrl(_repo.config, "ClazzInviteDao/findInviteAsync")
                doorNodeIdHeader(_repo)
                // Asks HTTP caches not to keep the response, so each call is answered by the
                // server rather than an earlier copy.
                header("cache-control", "no-store")
            }
            _db.onClientRepoDoorMessageHttpResponse(_httpResponse, _repo.config.json)
        }catch(e: Exception) {
            Napier.v(e, "DoorLog") { """${_repo}: repoHttpRequestWithFallback: exception for ${_resultUri}""" }
        }
        return _dao.findInviteAsync()
    }
    
    override suspend fun findClazzInviteEntityForInviteToken(inviteTokenUid: String): ClazzInviteWithTimeZone? {
        val _resultUri = "ClazzInviteDao/findClazzInviteEntityForInviteToken"
        try {
            val _httpResponse = _httpClient.get {
                setRepoUrl(_repo.config, "ClazzInviteDao/findClazzInviteEntityForInviteToken")
                doorNodeIdHeader(_repo)
                header("cache-control", "no-store")
                // The token is JSON-encoded before sending, so a token abc travels as "abc" with
                // the quotes included.
                parameter("inviteTokenUid", _repo.config.json.encodeToString(String.serializer(), inviteTokenUid))
            }
            _db.onClientRepoDoorMessageHttpResponse(_httpResponse, _repo.config.json)
        }catch(e: Exception) {
            Napier.v(e, "DoorLog") { """${_repo}: repoHttpRequestWithFallback: exception for ${_resultUri}""" }
        }
        return _dao.findClazzInviteEntityForInviteToken(inviteTokenUid)
    }
    
    /**
     * The returned flow's values come from the local DAO flow; the lambda given to asRepoFlow only
     * performs the remote pull and stores its result in _db.
     */
    override fun findClazzInviteEntityForInviteTokenAsFlow(inviteTokenUid: String): Flow<ClazzInviteAndClazz?>{
        return repoDaoFlowHelper.asRepoFlow(_dao.findClazzInviteEntityForInviteTokenAsFlow(inviteTokenUid)) {
            
            val _resultUri = "ClazzInviteDao/findClazzInviteEntityForInviteTokenAsFlow"
            try {
                val _httpResponse = _httpClient.get {
                    setRepoUrl(_repo.config, "ClazzInviteDao/findClazzInviteEntityForInviteTokenAsFlow")
                    doorNodeIdHeader(_repo)
                    header("cache-control", "no-store")
                    parameter("inviteTokenUid", _repo.config.json.encodeToString(String.serializer(), inviteTokenUid))
                }
                _db.onClientRepoDoorMessageHttpResponse(_httpResponse, _repo.config.json)
            }catch(e: Exception) {
                Napier.v(e, "DoorLog") { """${_repo}: repoHttpRequestWithFallback: exception for ${_resultUri}""" }
            }
        }
    }
    
    /**
     * The server is called first with the same three arguments, then the local row is updated
     * whether or not that request succeeded.
     */
    override suspend fun updateInviteStatus(
        status: Int,
        ciUid: Long,
        updateTime: Long,
    ) {
        val _resultUri = "ClazzInviteDao/updateInviteStatus"
        try {
            val _httpResponse = _httpClient.get {
                setRepoUrl(_repo.config, "ClazzInviteDao/updateInviteStatus")
                doorNodeIdHeader(_repo)
                header("cache-control", "no-store")
                // Numbers are also JSON-encoded, so status 2 is sent as 2 and a Long uid as its
                // plain digits.
                parameter("status", _repo.config.json.encodeToString(Int.serializer(), status))
                parameter("ciUid", _repo.config.json.encodeToString(Long.serializer(), ciUid))
                parameter("updateTime", _repo.config.json.encodeToString(Long.serializer(), updateTime))
            }
            _db.onClientRepoDoorMessageHttpResponse(_httpResponse, _repo.config.json)
        }catch(e: Exception) {
            Napier.v(e, "DoorLog") { """${_repo}: repoHttpRequestWithFallback: exception for ${_resultUri}""" }
        }
        // The local update runs inside the change monitor after the remote call.
        _repo.withRepoChangeMonitorAsync("ClazzInvite") { 
            _dao.updateInviteStatus(status, ciUid, updateTime)
        }
    }
    
    /**
     * Combines the local DAO PagingSource with a remote pull that runs for each load, using the
     * endpoint name passed below.
     */
    override fun findPendingInviteByPersonUid(
        ciPersonUid: Long,
        clazzUid: Long,
        currentTime: Long,
    ): PagingSource<Int, ClazzInvite> {
        return DoorRepositoryReplicatePullPagingSource<ClazzInvite>(_repo,
            "ClazzInviteDao/findPendingInviteByPersonUid",
            _dao.findPendingInviteByPersonUid(ciPersonUid ,clazzUid ,currentTime )) { loadParams ->
            
            val _resultUri = "ClazzInviteDao/findPendingInviteByPersonUid"
            try {
                val _httpResponse = _httpClient.get {
                    setRepoUrl(_repo.config, "ClazzInviteDao/findPendingInviteByPersonUid")
                    doorNodeIdHeader(_repo)
                    header("cache-control", "no-store")
                    parameter("ciPersonUid", _repo.config.json.encodeToString(Long.serializer(), ciPersonUid))
                    parameter("clazzUid", _repo.config.json.encodeToString(Long.serializer(), clazzUid))
                    parameter("currentTime", _repo.config.json.encodeToString(Long.serializer(), currentTime))
                    // Forwards the pager's load parameters, with the key serialized as a nullable
                    // Int, so the server can return the matching page.
                    pagingSourceLoadParameters(_repo.config.json, Int.serializer().nullable, loadParams)
                }
                _db.onClientRepoDoorMessageHttpResponse(_httpResponse, _repo.config.json)
                // This value is the block's result and tells the paging source whether the server
                // signalled the last page.
                _httpResponse.endOfPaginationReached()
            }catch(e: Exception) {
                Napier.v(e, "DoorLog") { """${_repo}: repoHttpRequestWithFallback: exception for ${_resultUri}""" }
                // Unlike the other methods, the failure is rethrown, so a failed page load is
                // reported to the paging source instead of being hidden.
                throw e
            }
        }
    }
    
    /**
     * The returned count comes from the local DAO update, not from the server's response.
     */
    override suspend fun updateClazzInviteToRevokeInvite(inviteContact: String): Int {
        val _resultUri = "ClazzInviteDao/updateClazzInviteToRevokeInvite"
        try {
            val _httpResponse = _httpClient.get {
                setRepoUrl(_repo.config, "ClazzInviteDao/updateClazzInviteToRevokeInvite")
                doorNodeIdHeader(_repo)
                header("cache-control", "no-store")
                parameter("inviteContact", _repo.config.json.encodeToString(String.serializer(), inviteContact))
            }
            _db.onClientRepoDoorMessageHttpResponse(_httpResponse, _repo.config.json)
        }catch(e: Exception) {
            Napier.v(e, "DoorLog") { """${_repo}: repoHttpRequestWithFallback: exception for ${_resultUri}""" }
        }
        // The local revoke runs whether or not the remote call succeeded, because the failure was
        // caught above.
        return _repo.withRepoChangeMonitorAsync("ClazzInvite") { 
            _dao.updateClazzInviteToRevokeInvite(inviteContact)
        }
    }
    
    /**
     * Reads only the local database with no remote pull, so a contact that has not been stored
     * locally yet gives null.
     */
    override suspend fun findClazzInviteFromContact(inviteContact: String): ClazzInvite? {
        return _dao.findClazzInviteFromContact(inviteContact)
    }
    
    /**
     * The non-suspending insert uses withRepoChangeMonitor rather than the async variant, matching
     * the blocking DAO call.
     */
    override fun insert(entity: ClazzInvite): Long {
        return _repo.withRepoChangeMonitor("ClazzInvite") { 
            _dao.insert(entity)
        }
    }
    
    override suspend fun insertAsync(entity: ClazzInvite): Long {
        return _repo.withRepoChangeMonitorAsync("ClazzInvite") { 
            _dao.insertAsync(entity)
        }
    }
    
    override fun insertList(entityList: List<ClazzInvite>) {
        _repo.withRepoChangeMonitor("ClazzInvite") { 
            _dao.insertList(entityList)
        }
    }
    
    override fun update(entity: ClazzInvite) {
        _repo.withRepoChangeMonitor("ClazzInvite") { 
            _dao.update(entity)
        }
    }
}
