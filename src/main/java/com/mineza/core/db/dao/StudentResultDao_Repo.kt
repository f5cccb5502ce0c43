/*
 * Serves student results by placing a replicating repository in front of a local DAO of the same
 * type. Inserts and upserts run on the local DAO inside a change monitor for the StudentResult
 * table. The class-and-student lookup fetches from the server and stores the reply locally, then
 * always answers from the local query. The sourcedId and uid lookups run only locally.
 */
package com.mineza.core.db.dao

import androidx.room.RoomDatabase

import com.mineza.door.DoorDatabaseRepository
import com.mineza.door.ext.doorNodeIdHeader
import com.mineza.door.ext.replicateHttpRequestCatchAndLog
import com.mineza.door.ext.setRepoUrl
import com.mineza.door.replication.onClientRepoDoorMessageHttpResponse
import com.mineza.door.replication.withRepoChangeMonitorAsync
import com.mineza.lib.db.composites.StudentResultAndCourseBlockSourcedId
import com.mineza.lib.db.entities.StudentResult

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter

import kotlinx.serialization.builtins.serializer

class StudentResultDao_Repo(
    val _db: RoomDatabase,
    val _repo: DoorDatabaseRepository,
    val _dao: StudentResultDao,
    val _httpClient: HttpClient,
    val _clientId: Long,
    val _endpoint: String,
): StudentResultDao() {
    override suspend fun insertListAsync(list: List<StudentResult>) {
        // Running the write inside this monitor lets the repository register changes to the
        // StudentResult table; the upsert below does the same.
        _repo.withRepoChangeMonitorAsync("StudentResult") {
            _dao.insertListAsync(list)
        }
    }

    override suspend fun upsertAsync(studentResult: StudentResult) {
        _repo.withRepoChangeMonitorAsync("StudentResult") {
            _dao.upsertAsync(studentResult)
        }
    }

    override suspend fun findByClazzAndStudent(
        clazzUid: Long,
        studentPersonUid: Long,
        accountPersonUid: Long
    ): List<StudentResultAndCourseBlockSourcedId> {
        // Pull fresh data from the server (failures are logged), then answer from the local database
        _repo.replicateHttpRequestCatchAndLog("StudentResultDao/findByClazzAndStudent") {
            val _response = _httpClient.get {
                setRepoUrl(_repo.config, "StudentResultDao/findByClazzAndStudent")
                doorNodeIdHeader(_repo)
                // no-store stops any HTTP cache from answering, so each call reaches the server.
                header("cache-control", "no-store")
                // Each id is sent in its JSON form, so a clazzUid of 42 becomes the query value
                // 42.
                parameter("clazzUid", _repo.config.json.encodeToString(Long.serializer(), clazzUid))
                parameter("studentPersonUid", _repo.config.json.encodeToString(Long.serializer(), studentPersonUid))
                parameter("accountPersonUid", _repo.config.json.encodeToString(Long.serializer(), accountPersonUid))
            }
            // The reply is applied before the local query below runs, so the returned list
            // includes rows just received.
            _db.onClientRepoDoorMessageHttpResponse(_response, _repo.config.json)
        }
        return _dao.findByClazzAndStudent(clazzUid, studentPersonUid, accountPersonUid)


    }


    /**
     * No server request is made here, so the answer reflects only rows already stored locally.
     */
    override suspend fun findUidBySourcedId(sourcedId: String): Long {
        return _dao.findUidBySourcedId(sourcedId)
    }


    override suspend fun existsByUid(srUid: Long): Boolean {
        return _dao.existsByUid(srUid)
    }
}
