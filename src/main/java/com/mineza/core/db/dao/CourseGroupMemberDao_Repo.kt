/*
 * Wraps a local CourseGroupMemberDao so its calls go through a replication-aware repository. Plain
 * lookups are passed straight to the local DAO. Every write runs inside a repository change
 * monitor for the "CourseGroupMember" table. Three query methods first send an HTTP GET to the
 * server with their arguments JSON-encoded, and hand the response to the database to apply. They
 * then read from the local DAO. A failed request is only logged, so the caller still gets the
 * local result.
 */
package com.mineza.core.db.dao

import androidx.room.RoomDatabase
import com.mineza.door.DoorDatabaseRepository
import com.mineza.door.ext.doorNodeIdHeader
import com.mineza.door.ext.setRepoUrl
import com.mineza.door.http.RepoDaoFlowHelper
import com.mineza.door.http.RepositoryDaoWithFlowHelper
import com.mineza.door.replication.onClientRepoDoorMessageHttpResponse
import com.mineza.door.replication.withRepoChangeMonitor
import com.mineza.door.replication.withRepoChangeMonitorAsync
import com.mineza.lib.db.composites.CourseGroupMemberAndPerson
import com.mineza.lib.db.composites.PersonAndPicture
import com.mineza.lib.db.entities.ClazzEnrolment
import com.mineza.lib.db.entities.CourseGroupMember
import com.mineza.lib.db.entities.CourseGroupMemberAndName
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.builtins.serializer

/**
 * _db applies server responses, _dao serves every local read and write, and _repo supplies the
 * config (JSON codec, base URL) and the change monitor.
 */
class CourseGroupMemberDao_Repo(
    val _db: RoomDatabase,
    val _repo: DoorDatabaseRepository,
    val _dao: CourseGroupMemberDao,
    val _httpClient: HttpClient,
    val _clientId: Long,
    val _endpoint: String
) : CourseGroupMemberDao(), RepositoryDaoWithFlowHelper{
    /**
     * Used only by the Flow query below, to pair the local Flow with a server fetch.
     */
    override val repoDaoFlowHelper = RepoDaoFlowHelper(_repo)
    /**
     * Local lookup only; no request is sent to the server.
     */
    override suspend fun findByGroupSetUidAsync(groupSetUid: Long): List<CourseGroupMember> {
        return _dao.findByGroupSetUidAsync(groupSetUid)
    }
    override suspend fun findByPersonUid(groupSetUid: Long, studentUid: Long): CourseGroupMember {
        return _dao.findByPersonUid(groupSetUid, studentUid)
    }

    /**
     * The change monitor receives the table name, so the repository is told that
     * "CourseGroupMember" changed; each write method below is wrapped the same way.
     */
    override suspend fun insertListAsync(entityList: List<CourseGroupMember>) {
        _repo.withRepoChangeMonitorAsync( "CourseGroupMember")  {
            _dao.insertListAsync(entityList)
        }

    }

    override suspend fun updateListAsync(entityList: List<CourseGroupMember>) {
        _repo.withRepoChangeMonitorAsync( "CourseGroupMember")  {
            _dao.updateListAsync(entityList)
        }
    }

    override suspend fun findByCourseGroupSetAndClazz(
        cgsUid: Long,
        clazzUid: Long,
        time: Long,
        activeFilter: Int,
        accountPersonUid: Long
    ): List<CourseGroupMemberAndName> {
        // repoPath only labels log messages; the request URL repeats the same path as a literal.
        val repoPath = "CourseGroupMemberDao/findByCourseGroupSetAndClazz"
            // Pull the latest data from the server into the local database; failures are only logged
            try {
                // Each argument is encoded with the repository's JSON codec before being sent as a
                // query parameter, e.g. clazzUid 42 becomes "42". "no-store" keeps a cached
                // response from standing in for fresh server data.
                _httpClient.get {
                    setRepoUrl(_repo.config, "CourseGroupMemberDao/findByCourseGroupSetAndClazz")
                    doorNodeIdHeader(_repo)
                    header("cache-control", "no-store")
                    parameter("cgsUid", _repo.config.json.encodeToString(Long.serializer(), cgsUid))
                    parameter(
                        "clazzUid",
                        _repo.config.json.encodeToString(Long.serializer(), clazzUid)
                    )
                    parameter("time", _repo.config.json.encodeToString(Long.serializer(), time))
                    parameter(
                        "activeFilter",
                        _repo.config.json.encodeToString(Int.serializer(), activeFilter)
                    )
                    parameter(
                        "accountPersonUid",
                        _repo.config.json.encodeToString(Long.serializer(), accountPersonUid)
                    )
                }.also {
                    try {
                        // Applies the server response to the local database before the local query
                        // runs, so the returned rows can include what the server just sent.
                        _db.onClientRepoDoorMessageHttpResponse(it, _repo.config.json)
                    } catch (e: Exception) {
                        // A failure while applying the response is logged here with the same
                        // message as a request failure.
                        Napier.v(e, "DoorLog") { "$_repo: request failed: $repoPath" }
                    }
                }
            } catch (_sqrhie: Exception) {
                // Any Exception from the request is logged at verbose level and swallowed, so the
                // method still falls through to the local query.
                Napier.v(_sqrhie, "DoorLog") { "$_repo: request failed: $repoPath" }
            }

        // The result always comes from the local DAO, whether or not the fetch above succeeded.
        return _dao.findByCourseGroupSetAndClazz(cgsUid,clazzUid,time,activeFilter,accountPersonUid)
    }

    override fun findByCourseGroupSetAndClazzAsFlow(
        cgsUid: Long,
        clazzUid: Long,
        time: Long,
        activeFilter: Int,
        accountPersonUid: Long
    ): Flow<List<CourseGroupMemberAndName>> {
        // The local DAO Flow is the data source; the lambda repeats the server fetch of the
        // suspend version, and RepoDaoFlowHelper decides when that lambda runs.
        return repoDaoFlowHelper.asRepoFlow(_dao.findByCourseGroupSetAndClazzAsFlow(cgsUid,clazzUid,time,activeFilter,accountPersonUid)) {
            val repoPath = "CourseGroupMemberDao/findByCourseGroupSetAndClazzAsFlow"
                // The fetch errors are logged and swallowed here as well, so a failed request does
                // not fail the Flow from this block.
                try {
                    _httpClient.get {
                        setRepoUrl(_repo.config, "CourseGroupMemberDao/findByCourseGroupSetAndClazzAsFlow")
                        doorNodeIdHeader(_repo)
                        header("cache-control", "no-store")
                        parameter(
                            "cgsUid",
                            _repo.config.json.encodeToString(Long.serializer(), cgsUid)
                        )
                        parameter(
                            "clazzUid",
                            _repo.config.json.encodeToString(Long.serializer(), clazzUid)
                        )
                        parameter("time", _repo.config.json.encodeToString(Long.serializer(), time))
                        parameter(
                            "activeFilter",
                            _repo.config.json.encodeToString(Int.serializer(), activeFilter)
                        )
                        parameter(
                            "accountPersonUid",
                            _repo.config.json.encodeToString(Long.serializer(), accountPersonUid)
                        )
                    }.also {
                        try {
                            _db.onClientRepoDoorMessageHttpResponse(it, _repo.config.json)
                        } catch (e: Exception) {
                            Napier.v(e, "DoorLog") { "$_repo: request failed: $repoPath" }
                        }
                    }
                } catch (_sqrhie: Exception) {
                    Napier.v(_sqrhie, "DoorLog") { "$_repo: request failed: $repoPath" }
                }

        }
    }

    /**
     * Local only, despite the AsFlow in the name; it returns a plain list and makes no server
     * request.
     */
    override suspend fun findByCourseGroupSetAndClazzAsFlowPersons(
        clazzUid: Long,
        cgsUid: Long
    ): List<PersonAndPicture> {
        return _dao.findByCourseGroupSetAndClazzAsFlowPersons(clazzUid,cgsUid)
    }

    /**
     * Same as the persons lookup above: a local query with clazzUid first, then cgsUid.
     */
    override suspend fun findByCourseGroupSetAndClazzAsFlowEnrolments(
        clazzUid: Long,
        cgsUid: Long
    ): List<ClazzEnrolment> {
        return _dao.findByCourseGroupSetAndClazzAsFlowEnrolments(clazzUid,cgsUid)
    }

    /**
     * Upsert runs inside the same table change monitor as the inserts and updates.
     */
    override suspend fun upsertListAsync(list: List<CourseGroupMember>) {
        _repo.withRepoChangeMonitorAsync( "CourseGroupMember")  {
            _dao.upsertListAsync(list)
        }
    }

    /**
     * Follows the same fetch-then-read-local pattern as findByCourseGroupSetAndClazz. groupNum is
     * an Int, so it is encoded with Int.serializer; the other four arguments use Long.serializer.
     */
    override suspend fun findByCourseGroupSetAndGroupNumAsync(
        courseGroupSetUid: Long,
        groupNum: Int,
        clazzUid: Long,
        assignmentUid: Long,
        accountPersonUid: Long
    ): List<CourseGroupMemberAndPerson> {
        val repoPath = "CourseGroupMemberDao/findByCourseGroupSetAndGroupNumAsync"
            try {
                _httpClient.get {
                    setRepoUrl(_repo.config, "CourseGroupMemberDao/findByCourseGroupSetAndGroupNumAsync")
                    doorNodeIdHeader(_repo)
                    header("cache-control", "no-store")
                    parameter(
                        "courseGroupSetUid",
                        _repo.config.json.encodeToString(Long.serializer(), courseGroupSetUid)
                    )
                    parameter(
                        "groupNum",
                        _repo.config.json.encodeToString(Int.serializer(), groupNum)
                    )
                    parameter(
                        "clazzUid",
                        _repo.config.json.encodeToString(Long.serializer(), clazzUid)
                    )
                    parameter(
                        "assignmentUid",
                        _repo.config.json.encodeToString(Long.serializer(), assignmentUid)
                    )
                    parameter(
                        "accountPersonUid",
                        _repo.config.json.encodeToString(Long.serializer(), accountPersonUid)
                    )
                }.also {
                    try {
                        _db.onClientRepoDoorMessageHttpResponse(it, _repo.config.json)
                    } catch (e: Exception) {
                        Napier.v(e, "DoorLog") { "$_repo: request failed: $repoPath" }
                    }
                }
            } catch (_sqrhie: Exception) {
                // As above, a failed request is only logged; the local query below still runs.
                Napier.v(_sqrhie, "DoorLog") { "$_repo: request failed: $repoPath" }
            }

        // The arguments are passed to the local DAO in the same order as they were sent to the
        // server.
        return _dao.findByCourseGroupSetAndGroupNumAsync(
            courseGroupSetUid, groupNum, clazzUid, assignmentUid, accountPersonUid)
    }

    /**
     * The monitor block returns the value of the local insert, so the caller receives the Long
     * from _dao.insert.
     */
    override fun insert(entity: CourseGroupMember): Long {
        return _repo.withRepoChangeMonitor( "CourseGroupMember")  {
            _dao.insert(entity)
        }

    }

    /**
     * Suspending form of insert; it returns the Long from _dao.insertAsync through the async
     * monitor.
     */
    override suspend fun insertAsync(entity: CourseGroupMember): Long {
        return _repo.withRepoChangeMonitorAsync( "CourseGroupMember")  {
            _dao.insertAsync(entity)
        }
    }

    /**
     * Synchronous list insert, using the blocking form of the change monitor rather than the
     * suspending one.
     */
    override fun insertList(entityList: List<CourseGroupMember>) {
        _repo.withRepoChangeMonitor( "CourseGroupMember")  {
            _dao.insertList(entityList)
        }
    }

    /**
     * Synchronous update, wrapped in the same table change monitor as every other write.
     */
    override fun update(entity: CourseGroupMember) {
        _repo.withRepoChangeMonitor( "CourseGroupMember")  {
            _dao.update(entity)
        }
    }
}
