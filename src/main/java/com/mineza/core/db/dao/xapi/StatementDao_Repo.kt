/*
 * Wraps the local StatementDao so that some queries also pull data from a remote server before the
 * results are read locally. Most methods simply pass their arguments to the local _dao and return
 * its result without any network traffic. The two Flow methods hand the local flow to
 * repoDaoFlowHelper together with a block that issues an HTTP GET and stores the response in _db.
 * The three PagingSource methods wrap the local paging source in
 * DoorRepositoryReplicatePullPagingSource, whose block fetches each page.
 * scoreOrProgressDataExistsForContent fetches first and then queries locally, while
 * insertOrIgnoreListAsync writes locally under a change monitor.
 */
package com.mineza.core.db.dao.xapi

import androidx.paging.PagingSource
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteQuery
import com.mineza.door.DoorDatabaseRepository
import com.mineza.door.ext.doorNodeIdHeader
import com.mineza.door.ext.pagingSourceLoadParameters
import com.mineza.door.ext.setRepoUrl
import com.mineza.door.http.RepoDaoFlowHelper
import com.mineza.door.http.RepositoryDaoWithFlowHelper
import com.mineza.door.paging.DoorRepositoryReplicatePullPagingSource
import com.mineza.door.paging.endOfPaginationReached
import com.mineza.door.replication.onClientRepoDoorMessageHttpResponse
import com.mineza.door.replication.withRepoChangeMonitorAsync
import com.mineza.lib.db.composites.BlockStatus
import com.mineza.lib.db.composites.PersonAndPictureAndNumAttempts
import com.mineza.lib.db.composites.xapi.SessionTimeAndProgressInfo
import com.mineza.lib.db.composites.xapi.StatementAndActivity
import com.mineza.lib.db.composites.xapi.StatementEntityAndRelated
import com.mineza.lib.db.composites.xapi.StatementEntityAndVerb
import com.mineza.lib.db.composites.xapi.VerbEntityAndName
import com.mineza.lib.db.entities.Person
import com.mineza.lib.db.entities.StatementEntityAndDisplayDetails
import com.mineza.lib.db.entities.StatementReportData
import com.mineza.lib.db.entities.xapi.ActivityLangMapEntry
import com.mineza.lib.db.entities.xapi.ActorEntity
import com.mineza.lib.db.entities.xapi.StatementEntity
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

/**
 * _db is the local database that stores every server response, and _repo supplies the config (the
 * Json instance and the base URL) and the node id header. _dao runs all local queries, and
 * _httpClient executes every remote request.
 */
class StatementDao_Repo(
    val _db: RoomDatabase,
    val _repo: DoorDatabaseRepository,
    val _dao: StatementDao,
    val _httpClient: HttpClient,
    val _clientId: Long,
    val _endpoint: String,
): StatementDao(), RepositoryDaoWithFlowHelper {

    /**
     * Shared by findStatusForStudentsInClazzAsFlow and getUniqueVerbsForSession, which pass it a
     * local flow and a remote-fetch block.
     */
    override val repoDaoFlowHelper = RepoDaoFlowHelper(_repo)

    /**
     * The insert goes only to the local dao, and no HTTP request is made here. The call is wrapped
     * in withRepoChangeMonitorAsync with the table name "StatementEntity", so the repository is
     * told which table the write touched.
     */
    override suspend fun insertOrIgnoreListAsync(entityList: List<StatementEntity>) {
        return _repo.withRepoChangeMonitorAsync("StatementEntity") {
             _dao.insertOrIgnoreListAsync(entityList)
        }
    }

    /**
     * Like most methods below, this returns whatever the local database already holds and triggers
     * no server fetch.
     */
    public override fun getOneStatement(): Flow<StatementEntity?> {
        return _dao.getOneStatement()
    }

    /**
     * The raw query is passed through unchanged, so the caller owns its SQL and bindings.
     */
    public override suspend fun getResults(query: SupportSQLiteQuery): List<StatementReportData> {
        return _dao.getResults(query)
    }

    /**
     * The paging source comes straight from the local dao, with no server pull, unlike
     * findPersonsWithAttempts.
     */
    public override fun getListResults(query: SupportSQLiteQuery):
            PagingSource<Int, StatementEntityAndDisplayDetails> {
        return _dao.getListResults(query)
    }

    public override fun getPerson(): Person? {
        return _dao.getPerson()
    }

    public override suspend fun getStatements(statementIdHi: Long, statementIdLo: Long):
            List<StatementEntity> {
        return _dao.getStatements(statementIdHi, statementIdLo)
    }

    public override suspend fun findById(statementIdHi: Long, statementIdLo: Long):
            StatementEntity? {
        return _dao.findById(statementIdHi, statementIdLo)
    }

    /**
     * Local only: statements that are not yet replicated to this device are not included in the
     * result.
     */
    public override suspend fun findStatusStatementsByContentEntryUid(
        contentEntryUid: Long,
        courseBlockUid: Long,
        accountPersonUid: Long,
    ): List<StatementEntity> {
        return _dao.findStatusStatementsByContentEntryUid(contentEntryUid,courseBlockUid,accountPersonUid)
    }

    public override suspend fun findStatusStatementByParentContentEntryUid(
        parentUid: Long,
        accountPersonUid: Long,
    ): List<StatementEntity> {
        return _dao.findStatusStatementByParentContentEntryUid(parentUid,accountPersonUid)
    }

    public override suspend fun findStatusStatementsForStudentByClazzUid(
        clazzUid: Long,
        accountPersonUid: Long,
    ): List<StatementEntity> {
        return _dao.findStatusStatementsForStudentByClazzUid(clazzUid,accountPersonUid)
    }

    /**
     * All ten arguments are forwarded in the same order. studentsLimit and studentsOffset page the
     * students inside the local query.
     */
    public override suspend fun findStatusForStudentsInClazzStatements(
        clazzUid: Long,
        roleId: Int,
        sortOrder: Int,
        searchText: String?,
        filter: Int,
        accountPersonUid: Long,
        currentTime: Long,
        studentsLimit: Int,
        studentsOffset: Int,
        completionOrProgressTrueVal: Boolean,
    ): List<StatementEntityAndRelated> {
        return _dao.findStatusForStudentsInClazzStatements(clazzUid,roleId,sortOrder,searchText,
            filter,accountPersonUid,currentTime,studentsLimit,studentsOffset,completionOrProgressTrueVal)
    }

    /**
     * Local only, and unlike findActorEntitiesForStudentInClazzByUidList it takes no
     * accountPersonUid.
     */
    public override suspend fun findStatusForStudentsInClazzByUidList(
        clazzUid: Long,
        studentPersonUids: List<Long>,
        completionOrProgressTrueVal: Boolean,
    ): List<StatementEntityAndRelated> {
        return _dao.findStatusForStudentsInClazzByUidList(clazzUid,studentPersonUids,
            completionOrProgressTrueVal)
    }

    public override suspend fun findActorEntitiesForStudentInClazzByUidList(
        clazzUid: Long,
        studentPersonUids: List<Long>,
        accountPersonUid: Long,
    ): List<ActorEntity> {
        return _dao.findActorEntitiesForStudentInClazzByUidList(clazzUid,studentPersonUids,
            accountPersonUid)
    }

    public override suspend fun findStatusForStudentsInClazz(
        clazzUid: Long,
        studentPersonUids: List<Long>,
        accountPersonUid: Long,
    ): List<BlockStatus> {
        return _dao.findStatusForStudentsInClazz(clazzUid,studentPersonUids,accountPersonUid)
    }

    /**
     * The data that callers receive comes from the local flow. The block below only refreshes the
     * local database from the server under the path
     * "StatementDao/findStatusForStudentsInClazzAsFlow".
     */
    public override fun findStatusForStudentsInClazzAsFlow(
        clazzUid: Long,
        studentPersonUids: List<Long>,
        accountPersonUid: Long,
    ): Flow<List<BlockStatus>> {
        return repoDaoFlowHelper.asRepoFlow(_dao.findStatusForStudentsInClazzAsFlow(clazzUid,
            studentPersonUids,accountPersonUid)) {
            val _path = "StatementDao/findStatusForStudentsInClazzAsFlow"
            // Any exception from building, sending or storing the request is logged at verbose
            // level and not rethrown, so a failed fetch does not reach the collector from this
            // block.
            try {
                val _urlBuilder = HttpRequestBuilder().apply {
                    setRepoUrl(_repo.config, "StatementDao/findStatusForStudentsInClazzAsFlow")
                    doorNodeIdHeader(_repo)
                    // no-store tells any HTTP cache not to keep the response, so each fetch asks
                    // the server afresh.
                    header("cache-control", "no-store")
                    // Each argument is JSON-encoded with the repository's Json before being set as
                    // a query parameter. For example, clazzUid 42 becomes the text 42.
                    parameter("clazzUid", _repo.config.json.encodeToString(Long.serializer(), clazzUid))
                    // The whole list is sent as one JSON array parameter. For example, listOf(3L,
                    // 7L) is sent as [3,7] rather than as repeated parameters.
                    parameter("studentPersonUids", _repo.config.json.encodeToString(ListSerializer(Long.serializer()),
                         studentPersonUids))
                    parameter("accountPersonUid", _repo.config.json.encodeToString(Long.serializer(), accountPersonUid))
                    method = HttpMethod.Get
                }
                // The response is not parsed here. It is handed to the local database handler, and
                // the local flow then reflects whatever that handler stores.
                val call = HttpStatement(_urlBuilder, _httpClient).execute()
                _db.onClientRepoDoorMessageHttpResponse(call, _repo.config.json)
            }catch(e: Exception) {
                Napier.v(tag = "DoorLog", throwable = e) {
                    _repo.replicateHttpRequestCatchAndLogMessage(_path)
                }
            }
        }
    }

    public override suspend fun findResumableRegistration(
        activityUid: Long,
        accountPersonUid: Long,
        actorUid: Long,
    ): StatementEntity? {
        return _dao.findResumableRegistration(activityUid,accountPersonUid,actorUid)
    }

    public override suspend fun findPersonsWithAttemptsStatements(
        contentEntryUid: Long,
        accountPersonUid: Long,
        searchText: String?,
    ): List<StatementEntity> {
        return _dao.findPersonsWithAttemptsStatements(contentEntryUid,accountPersonUid,searchText)
    }

    /**
     * The local dao's paging source supplies the rows, and the block runs for each load with
     * params describing the requested page.
     */
    public override fun findPersonsWithAttempts(
        contentEntryUid: Long,
        accountPersonUid: Long,
        searchText: String?,
        sortOrder: Int,
    ): PagingSource<Int, PersonAndPictureAndNumAttempts> {
        // Pulls the page from the server into the local db; returns true when the last page was reached
        return DoorRepositoryReplicatePullPagingSource(_repo, "StatementDao/findPersonsWithAttempts",
            _dao.findPersonsWithAttempts(contentEntryUid,accountPersonUid,searchText,sortOrder)) { params ->
            val _path = "StatementDao/findPersonsWithAttempts"
            try {
                val _urlBuilder = HttpRequestBuilder().apply {
                    setRepoUrl(_repo.config, "StatementDao/findPersonsWithAttempts")
                    doorNodeIdHeader(_repo)
                    header("cache-control", "no-store")
                    parameter("contentEntryUid", _repo.config.json.encodeToString(Long.serializer(), contentEntryUid))
                    parameter("accountPersonUid", _repo.config.json.encodeToString(Long.serializer(), accountPersonUid))
                    // The nullable serializer lets a null searchText be sent as the JSON literal
                    // null instead of failing to encode.
                    parameter("searchText", _repo.config.json.encodeToString(String.serializer().nullable, searchText))
                    parameter("sortOrder", _repo.config.json.encodeToString(Int.serializer(), sortOrder))
                    // Adds the paging load details from params. The key uses a nullable Int
                    // serializer because the key is null on the first load.
                    pagingSourceLoadParameters(_repo.config.json, Int.serializer().nullable, params)
                    method = HttpMethod.Get
                }
                // The response is stored locally first and only then checked for end of
                // pagination. endOfPaginationReached is the block's last expression, so it is the
                // block's result.
                val _response = HttpStatement(_urlBuilder, _httpClient).execute()
                _db.onClientRepoDoorMessageHttpResponse(_response, _repo.config.json)
                _response.endOfPaginationReached()
            }catch(e: Exception) {
                Napier.v(tag = "DoorLog", throwable = e) {
                    _repo.replicateHttpRequestOrThrowMessage(_path)
                }
                throw e
            }
        }
    }

    public override suspend fun findSessionsByPersonAndContentStatements(
        contentEntryUid: Long,
        personUid: Long,
        accountPersonUid: Long,
    ): List<StatementEntity> {
        return _dao.findSessionsByPersonAndContentStatements(contentEntryUid,personUid,
            accountPersonUid)
    }

    /**
     * Same pull pattern as findPersonsWithAttempts. It sends personUid instead of searchText.
     */
    public override fun findSessionsByPersonAndContent(
        contentEntryUid: Long,
        personUid: Long,
        accountPersonUid: Long,
        sortOrder: Int,
    ): PagingSource<Int, SessionTimeAndProgressInfo> {
        // Pulls the page from the server into the local db; returns true when the last page was reached
        return DoorRepositoryReplicatePullPagingSource(_repo, "StatementDao/findSessionsByPersonAndContent",
            _dao.findSessionsByPersonAndContent(contentEntryUid,personUid,accountPersonUid,sortOrder)) { params ->
            val _path = "StatementDao/findSessionsByPersonAndContent"
            try {
                val _urlBuilder = HttpRequestBuilder().apply {
                    setRepoUrl(_repo.config, "StatementDao/findSessionsByPersonAndContent")
                    doorNodeIdHeader(_repo)
                    header("cache-control", "no-store")
                    parameter("contentEntryUid", _repo.config.json.encodeToString(Long.serializer(), contentEntryUid))
                    parameter("personUid", _repo.config.json.encodeToString(Long.serializer(), personUid))
                    parameter("accountPersonUid", _repo.config.json.encodeToString(Long.serializer(), accountPersonUid))
                    parameter("sortOrder", _repo.config.json.encodeToString(Int.serializer(), sortOrder))
                    // Must stay in the builder so that each page request carries its own key and
                    // load size. Without it, every load would ask for the same data.
                    pagingSourceLoadParameters(_repo.config.json, Int.serializer().nullable, params)
                    method = HttpMethod.Get
                }
                val _response = HttpStatement(_urlBuilder, _httpClient).execute()
                _db.onClientRepoDoorMessageHttpResponse(_response, _repo.config.json)
                _response.endOfPaginationReached()
            }catch(e: Exception) {
                Napier.v(tag = "DoorLog", throwable = e) {
                    _repo.replicateHttpRequestOrThrowMessage(_path)
                }
                throw e
            }
        }
    }

    /**
     * Local only, keyed by the two halves of the registration id, with no account filter.
     */
    public override suspend fun findActivityEntryLangMapsForStatementsBySession(
        registrationHi: Long,
        registrationLo: Long,
    ): List<ActivityLangMapEntry> {
        return _dao.findActivityEntryLangMapsForStatementsBySession(registrationHi,registrationLo)
    }

    /**
     * Same pull pattern, with eight query arguments plus the paging parameters, all mirrored into
     * the request.
     */
    public override fun findStatementsBySession(
        registrationHi: Long,
        registrationLo: Long,
        accountPersonUid: Long,
        selectedPersonUid: Long,
        contentEntryUid: Long,
        searchText: String,
        sortOrder: Int,
        deSelectedVerbUids: List<Long>,
    ): PagingSource<Int, StatementEntityAndVerb> {
        // Pulls the page from the server into the local db; returns true when the last page was reached
        return DoorRepositoryReplicatePullPagingSource(_repo, "StatementDao/findStatementsBySession",
            _dao.findStatementsBySession(registrationHi,registrationLo,accountPersonUid,
                selectedPersonUid,contentEntryUid,searchText,sortOrder,deSelectedVerbUids)) { params ->
            val _path = "StatementDao/findStatementsBySession"
            try {
                val _urlBuilder = HttpRequestBuilder().apply {
                    setRepoUrl(_repo.config, "StatementDao/findStatementsBySession")
                    doorNodeIdHeader(_repo)
                    header("cache-control", "no-store")
                    parameter("registrationHi", _repo.config.json.encodeToString(Long.serializer(), registrationHi))
                    parameter("registrationLo", _repo.config.json.encodeToString(Long.serializer(), registrationLo))
                    parameter("accountPersonUid", _repo.config.json.encodeToString(Long.serializer(), accountPersonUid))
                    parameter("selectedPersonUid", _repo.config.json.encodeToString(Long.serializer(), selectedPersonUid))
                    parameter("contentEntryUid", _repo.config.json.encodeToString(Long.serializer(), contentEntryUid))
                    // searchText is non-null here, so it uses the plain String serializer, unlike
                    // the nullable one in findPersonsWithAttempts.
                    parameter("searchText", _repo.config.json.encodeToString(String.serializer(), searchText))
                    parameter("sortOrder", _repo.config.json.encodeToString(Int.serializer(), sortOrder))
                    // The deselected verb uids travel as a single JSON array parameter, for
                    // example [5,9]. An empty list is still sent as an empty array.
                    parameter("deSelectedVerbUids", _repo.config.json.encodeToString(ListSerializer(Long.serializer()), deSelectedVerbUids))
                    pagingSourceLoadParameters(_repo.config.json, Int.serializer().nullable, params)
                    method = HttpMethod.Get
                }
                val _response = HttpStatement(_urlBuilder, _httpClient).execute()
                _db.onClientRepoDoorMessageHttpResponse(_response, _repo.config.json)
                _response.endOfPaginationReached()
            }catch(e: Exception) {
                Napier.v(tag = "DoorLog", throwable = e) {
                    _repo.replicateHttpRequestOrThrowMessage(_path)
                }
                throw e
            }
        }
    }

    /**
     * The flow emits the local verbs for the session. The block refreshes them from the server
     * using the same four arguments, and no accountPersonUid is sent.
     */
    public override fun getUniqueVerbsForSession(
        registrationHi: Long,
        registrationLo: Long,
        selectedPersonUid: Long,
        contentEntryUid: Long,
    ): Flow<List<VerbEntityAndName>> {
        return repoDaoFlowHelper.asRepoFlow(
            _dao.getUniqueVerbsForSession(registrationHi,registrationLo,selectedPersonUid,
                contentEntryUid)) {
            val _path = "StatementDao/getUniqueVerbsForSession"
            try {
                val _urlBuilder = HttpRequestBuilder().apply {
                    setRepoUrl(_repo.config, "StatementDao/getUniqueVerbsForSession")
                    doorNodeIdHeader(_repo)
                    header("cache-control", "no-store")
                    parameter("registrationHi", _repo.config.json.encodeToString(Long.serializer(), registrationHi))
                    parameter("registrationLo", _repo.config.json.encodeToString(Long.serializer(), registrationLo))
                    parameter("selectedPersonUid", _repo.config.json.encodeToString(Long.serializer(), selectedPersonUid))
                    parameter("contentEntryUid", _repo.config.json.encodeToString(Long.serializer(), contentEntryUid))
                    method = HttpMethod.Get
                }
                // As in the other flow method, only the local handler consumes this response.
                val call = HttpStatement(_urlBuilder, _httpClient).execute()
                _db.onClientRepoDoorMessageHttpResponse(call, _repo.config.json)
            }catch(e: Exception) {
                Napier.v(tag = "DoorLog", throwable = e) {
                    _repo.replicateHttpRequestCatchAndLogMessage(_path)
                }
            }
        }
    }

    /**
     * The order matters: the server fetch runs and is stored before the local query, so the local
     * result can include data that just arrived.
     */
    public override suspend fun scoreOrProgressDataExistsForContent(
        contentEntryUid: Long,
        accountPersonUid: Long,
    ): List<StatementEntity> {
        // The path string is used only for the log message if the request fails.
        val _path = "StatementDao/scoreOrProgressDataExistsForContent"
        try {
            val _urlBuilder = HttpRequestBuilder().apply {
                setRepoUrl(_repo.config, "StatementDao/scoreOrProgressDataExistsForContent")
                doorNodeIdHeader(_repo)
                header("cache-control", "no-store")
                parameter("contentEntryUid", _repo.config.json.encodeToString(Long.serializer(), contentEntryUid))
                parameter("accountPersonUid", _repo.config.json.encodeToString(Long.serializer(), accountPersonUid))
                method = HttpMethod.Get
            }
            val call = HttpStatement(_urlBuilder, _httpClient).execute()
            _db.onClientRepoDoorMessageHttpResponse(call, _repo.config.json)
        }catch(e: Exception) {
            Napier.v(tag = "DoorLog", throwable = e) {
                _repo.replicateHttpRequestCatchAndLogMessage(_path)
            }
        }
        // Always reached, whether or not the fetch above succeeded, and this local result is what
        // the method returns.
        return _dao.scoreOrProgressDataExistsForContent(contentEntryUid,accountPersonUid)
    }

    /**
     * Local only: a statement not yet stored on this device returns null rather than being
     * fetched.
     */
    public override suspend fun findByUidWithActivityAsync(statementIdHi: Long, statementIdLo: Long):
            StatementAndActivity? {
        return _dao.findByUidWithActivityAsync(statementIdHi, statementIdLo)
    }
}
