/*
 * Serves a fixed set of DAO query handlers over HTTP GET and starts an embedded CIO server for
 * them. daoHandlers turns each DAO class and its `_DoorHttp` suspend functions into path and
 * handler pairs, and these are flattened into DOOR_HTTP_HANDLERS. The map is keyed by the class's
 * simple name and the method name without that suffix; if two pairs share a key, toMap keeps the
 * last one. For each request, doorHttpServer looks up the two path segments in that map and builds
 * a DoorJsonRequest. It then runs the handler, which fetches its DAO from the database at call
 * time, and writes the response headers and then the JSON body. main opens the database from
 * system properties and installs this routing on a server that blocks the calling thread.
 */
package com.mineza.core.server

import com.mineza.core.db.MinezaDatabase
import com.mineza.core.db.dao.*
import com.mineza.core.db.dao.xapi.*
import com.mineza.door.http.DoorHttpServerConfig
import com.mineza.door.http.DoorJsonRequest
import com.mineza.door.http.DoorJsonResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import kotlin.reflect.KClass
import kotlin.reflect.KSuspendFunction3

/**
 * Every route is stored in this one shape: each DAO-specific handler is wrapped to take the
 * database instead of the DAO, so a single map can hold handlers of all DAO types. For example,
 * ClazzDao::findByClazzCode_DoorHttp is stored under "ClazzDao/findByClazzCode".
 */
private typealias DoorHttpHandler = suspend (MinezaDatabase, DoorHttpServerConfig, DoorJsonRequest) -> DoorJsonResponse

/**
 * The handlers of one DAO, each served at `<Dao>/<method>`; the DAO is the one the database hands
 * out (its wrapper where one exists).
 */
private fun <T : Any> daoHandlers(
    daoClass: KClass<T>,
    vararg handlers: KSuspendFunction3<T, DoorHttpServerConfig, DoorJsonRequest, DoorJsonResponse>,
): List<Pair<String, DoorHttpHandler>> = handlers.map { handler ->
    "${daoClass.simpleName}/${handler.name.removeSuffix("_DoorHttp")}" to
        { db, config, request -> handler(db.getDaoByClass(daoClass), config, request) }
}

/**
 * Every `_DoorHttp` handler, by path.
 */
val DOOR_HTTP_HANDLERS: Map<String, DoorHttpHandler> = listOf(
    daoHandlers(ActivityLangMapEntryDao::class,
        ActivityLangMapEntryDao::findAllByActivityUid_DoorHttp,
    ),
    daoHandlers(ClazzDao::class,
        ClazzDao::findByClazzCode_DoorHttp,
        ClazzDao::clazzUidExistsAsync_DoorHttp,
        ClazzDao::findByUidAsFlow_DoorHttp,
        ClazzDao::findByUidWithHolidayCalendarAsync_DoorHttp,
        ClazzDao::findClazzesWithPermission_DoorHttp,
        ClazzDao::clazzAndDetailPermissionsAsFlow_DoorHttp,
        ClazzDao::getClazzWithDisplayDetails_DoorHttp,
        ClazzDao::getTitleByUidAsFlow_DoorHttp,
        ClazzDao::getClazzNameAndTerminologyAsFlow_DoorHttp,
        ClazzDao::getClazzNameAsFlow_DoorHttp,
        ClazzDao::getClazzTimeZoneByClazzUidAsync_DoorHttp,
        ClazzDao::getCoursesByName_DoorHttp,
        ClazzDao::findOneRosterUserClazzes_DoorHttp,
    ),
    daoHandlers(ClazzEnrolmentDao::class,
        ClazzEnrolmentDao::findEnrolmentWithLeavingReason_DoorHttp,
        ClazzEnrolmentDao::getAllEnrolmentsAtTimeByClazzAndPerson_DoorHttp,
        ClazzEnrolmentDao::findByClazzUidAndRole_DoorHttp,
        ClazzEnrolmentDao::findByClazzUidAndRoleForGradebook_DoorHttp,
    ),
    daoHandlers(ClazzInviteDao::class,
        ClazzInviteDao::findInviteAsync_DoorHttp,
        ClazzInviteDao::findClazzInviteEntityForInviteToken_DoorHttp,
        ClazzInviteDao::findClazzInviteEntityForInviteTokenAsFlow_DoorHttp,
        ClazzInviteDao::updateInviteStatus_DoorHttp,
        ClazzInviteDao::findPendingInviteByPersonUid_DoorHttp,
        ClazzInviteDao::updateClazzInviteToRevokeInvite_DoorHttp,
    ),
    daoHandlers(ClazzLogAttendanceRecordDao::class,
        ClazzLogAttendanceRecordDao::findByClazzAndTime_DoorHttp,
    ),
    daoHandlers(CourseAssignmentMarkDao::class,
        CourseAssignmentMarkDao::getAllMarksForUserAsFlow_DoorHttp,
        CourseAssignmentMarkDao::getAllMarksForSubmitterAsFlow_DoorHttp,
    ),
    daoHandlers(CourseGroupMemberDao::class,
        CourseGroupMemberDao::findByCourseGroupSetAndClazz_DoorHttp,
        CourseGroupMemberDao::findByCourseGroupSetAndClazzAsFlow_DoorHttp,
        CourseGroupMemberDao::findByCourseGroupSetAndGroupNumAsync_DoorHttp,
    ),
    daoHandlers(CoursePermissionDao::class,
        CoursePermissionDao::findByClazzUidAsPagingSource_DoorHttp,
        CoursePermissionDao::findByUidAndClazzUid_DoorHttp,
        CoursePermissionDao::findByUidAndClazzUidAsFlow_DoorHttp,
        CoursePermissionDao::userHasEnrolmentEditPermission_DoorHttp,
        CoursePermissionDao::personHasPermissionWithClazzAsFlow2_DoorHttp,
        CoursePermissionDao::personHasPermissionWithClazzPairAsFlow_DoorHttp,
        CoursePermissionDao::personHasPermissionWithClazzPairAsync_DoorHttp,
        CoursePermissionDao::personHasPermissionWithClazzTripleAsFlow_DoorHttp,
        CoursePermissionDao::personHasPermissionWithClazzAsync2_DoorHttp,
        CoursePermissionDao::userPermissionsForAssignmentSubmitterUid_DoorHttp,
    ),
    daoHandlers(DiscussionPostDao::class,
        DiscussionPostDao::getTopLevelPostsByCourseBlockUid_DoorHttp,
        DiscussionPostDao::findByPostIdWithAllReplies_DoorHttp,
    ),
    daoHandlers(EnrolmentRequestDao::class,
        EnrolmentRequestDao::hasPendingRequests_DoorHttp,
        EnrolmentRequestDao::findRequestsForUserAsFlow_DoorHttp,
        EnrolmentRequestDao::findPendingEnrolmentsForCourse_DoorHttp,
    ),
    daoHandlers(MessageDao::class,
        MessageDao::messagesFromOtherUserAsPagingSource_DoorHttp,
        MessageDao::conversationsForUserAsPagingSource_DoorHttp,
    ),
    daoHandlers(PeerReviewerAllocationDao::class,
        PeerReviewerAllocationDao::getAllPeerReviewerAllocationsByClazzUid_DoorHttp,
    ),
    daoHandlers(PersonAuth2Dao::class,
        PersonAuth2Dao::findByPersonUidFlow_DoorHttp,
    ),
    daoHandlers(PersonDao::class,
        PersonDao::countUsername_DoorHttp,
        PersonDao::findByUidWithPicture_DoorHttp,
        PersonDao::findByUidAsync_DoorHttp,
        PersonDao::findPersonsWithPermissionAsPagingSource_DoorHttp,
        PersonDao::findByUidWithDisplayDetailsFlow_DoorHttp,
        PersonDao::getNamesByUid_DoorHttp,
        PersonDao::getNamesByUidAsync_DoorHttp,
    ),
    daoHandlers(PersonParentJoinDao::class,
        PersonParentJoinDao::findByUidWithMinorAsync_DoorHttp,
        PersonParentJoinDao::isMinorApproved_DoorHttp,
    ),
    daoHandlers(PersonPasskeyDao::class,
        PersonPasskeyDao::getAllActivePasskeys_DoorHttp,
    ),
    daoHandlers(StudentResultDao::class,
        StudentResultDao::findByClazzAndStudent_DoorHttp,
    ),
    daoHandlers(SiteDao::class,
        SiteDao::getSiteAsync_DoorHttp,
        SiteDao::getSiteAsFlow_DoorHttp,
    ),
    daoHandlers(StateEntityDao::class,
        StateEntityDao::findByActorAndHash_DoorHttp,
        StateEntityDao::findByAgentAndActivity_DoorHttp,
        StateEntityDao::getStateIds_DoorHttp,
    ),
    daoHandlers(XapiSessionEntityDao::class,
        XapiSessionEntityDao::findMostRecentSessionByActorAndActivity_DoorHttp,
    ),
    daoHandlers(StatementDao::class,
        StatementDao::findStatusForStudentsInClazzAsFlow_DoorHttp,
        StatementDao::findPersonsWithAttempts_DoorHttp,
        StatementDao::findSessionsByPersonAndContent_DoorHttp,
        StatementDao::findStatementsBySession_DoorHttp,
        StatementDao::getUniqueVerbsForSession_DoorHttp,
        StatementDao::scoreOrProgressDataExistsForContent_DoorHttp,
    ),
).flatten().toMap()

/**
 * Serves every handler at `GET /<Dao>/<method>`: the query parameters and headers of the call become
 * the DoorJsonRequest, and the DoorJsonResponse its JSON body and headers. A request that a handler
 * refuses (such as one without a door-node-id header) answers 400.
 */
fun Application.doorHttpServer(db: MinezaDatabase, config: DoorHttpServerConfig = DoorHttpServerConfig()) {
    // A single GET route with exactly two path segments covers every handler; the segments are
    // joined into a lookup key rather than given a route each.
    routing {
        get("/{dao}/{method}") {
            // The key is built exactly as daoHandlers builds it, so "/ClazzDao/findByClazzCode"
            // finds that handler. A DAO or method name that is not in the map answers 404 before
            // any database work.
            val handler = DOOR_HTTP_HANDLERS["${call.parameters["dao"]}/${call.parameters["method"]}"]
                ?: return@get call.respondText("No such handler", status = HttpStatusCode.NotFound)
            // For a repeated query parameter or header, only the first value is kept. Header names
            // are lowercased so that requireNodeId finds "door-node-id" whatever case the client
            // sent it in.
            val request = DoorJsonRequest(db,
                call.request.queryParameters.entries().associate { it.key to it.value.first() },
                call.request.headers.entries().associate { it.key.lowercase() to it.value.first() })
            // Only IllegalArgumentException becomes a 400, and its message is the reply text.
            // requireNodeId and requirePagingSourceLoadParams throw this type for a missing node
            // id or missing paging parameters. Any other exception is not caught here and goes on
            // to Ktor.
            val response = try {
                handler(db, config, request)
            }catch(e: IllegalArgumentException) {
                // If the exception has no message, the fixed text "Bad request" is sent instead.
                return@get call.respondText(e.message ?: "Bad request", status = HttpStatusCode.BadRequest)
            }
            // The handler's headers, such as door-paging-end-reached, are copied before
            // respondText, because that call sends the response and headers cannot be added after
            // it.
            response.headers.forEach { (name, value) -> call.response.headers.append(name, value) }
            // The body is sent as application/json with the default success status.
            call.respondText(response.responseBody, ContentType.Application.Json)
        }
    }
}

/**
 * Starts the server on the database file of the setting mineza.db, at mineza.host (default
 * 127.0.0.1) and mineza.port (default 8087).
 */
fun main() {
    // The database file comes from the mineza.db system property, falling back to
    // mineza-server.db; this one instance is shared by every request.
    val db = MinezaDatabase(System.getProperty("mineza.db", "mineza-server.db"))
    embeddedServer(CIO, host = System.getProperty("mineza.host", "127.0.0.1"),
        port = System.getProperty("mineza.port", "8087").toInt()) {
        // Installs the routing with a default DoorHttpServerConfig.
        doorHttpServer(db)
    }.start(wait = true)
}
