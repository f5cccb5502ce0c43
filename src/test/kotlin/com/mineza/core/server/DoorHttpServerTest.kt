/*
 * Tests the routes that doorHttpServer installs by running it in an embedded CIO server on a free
 * loopback port over a temp-directory database. Calls are GET requests to "/<Dao>/<method>"
 * carrying a door-node-id header and query parameters; replies are DoorMessage JSON whose entities
 * carry a table id and entity JSON, and paged replies report their state in a
 * door-paging-end-reached header. Server and database start lazily on first use, and stop() closes
 * client, server, then database.
 */
package com.mineza.core.server

import androidx.paging.PagingSource
import com.mineza.core.db.MinezaDatabase
import com.mineza.core.db.dao.ClazzInviteDao
import com.mineza.door.ext.pagingSourceLoadParameters
import com.mineza.door.message.DoorMessage
import com.mineza.lib.db.entities.ClazzInvite
import com.mineza.lib.db.entities.EnrolmentRequest
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class DoorHttpServerTest {

    @TempDir
    lateinit var dir: Path

    private val db by lazy { MinezaDatabase(dir.resolve("server.db").toString()) }

    private val server by lazy {
        // Port 0 lets the system choose a free port, which the tests read back from
        // resolvedConnectors; start(wait = false) returns so the test can go on.
        embeddedServer(CIO, host = "127.0.0.1", port = 0) { doorHttpServer(db) }.start(wait = false)
    }

    private val client = HttpClient(io.ktor.client.engine.cio.CIO)

    @AfterEach
    fun stop() {
        client.close()
        server.stop(0, 0)
        db.close()
    }

    @Test
    fun givenInvites_whenHandlersCalledOverHttp_thenRepliesCarryRowsPagesAndWrites() = runBlocking {
        val dao = db.getDaoByClass(ClazzInviteDao::class)
        val uids = listOf("a@example.org", "b@example.org").map {
            dao.insertAsync(ClazzInvite(ciPersonUid = 5, inviteContact = it))
        }
        val base = "http://127.0.0.1:${server.engine.resolvedConnectors().first().port}"

        val response = client.get("$base/ClazzInviteDao/findInviteAsync") { header("door-node-id", "77") }
        // The reply names the server's own nodeId in its header, and the message is addressed from
        // the server to the caller's 77.
        assertEquals(db.nodeId.toString(), response.headers["door-node-id"])
        val message = MinezaDatabase.JSON.decodeFromString(DoorMessage.serializer(), response.bodyAsText())
        assertEquals(listOf(2, db.nodeId.toInt(), 77), listOf(message.what, message.fromNodeId.toInt(), message.toNodeId.toInt()))
        // Both invites come back as entities with table id 521 and their own ciUid, compared as
        // sets so order does not matter.
        assertEquals(uids.map { 521 to it }.toSet(),
            message.entities.map { it.tableId to it.entityJson["ciUid"]!!.jsonPrimitive.long }.toSet())

        val page = client.get("$base/ClazzInviteDao/findPendingInviteByPersonUid") {
            header("door-node-id", "77")
            parameter("ciPersonUid", "5")
            // Encodes a refresh load of size 1 with an Int? key; two matching invites leave more
            // to load, so the end-reached header is "false" and one entity arrives.
            pagingSourceLoadParameters(MinezaDatabase.JSON, Int.serializer().nullable,
                PagingSource.LoadParams.Refresh(null, 1, false))
        }
        assertEquals("false", page.headers["door-paging-end-reached"])
        assertEquals(1, MinezaDatabase.JSON.decodeFromString(DoorMessage.serializer(), page.bodyAsText()).entities.size)

        // The write goes through GET query parameters; its effect is checked by reading the row
        // from the database directly.
        client.get("$base/ClazzInviteDao/updateInviteStatus") {
            header("door-node-id", "77")
            parameter("status", "2")
            parameter("ciUid", uids[0].toString())
            parameter("updateTime", "1000")
        }
        assertEquals(2, dao.findInviteAsync().single { it.ciUid == uids[0] }.inviteStatus)

        // Without the node header the reply is 400; without the required ciPersonUid it is also
        // 400; an unknown method name gives 404.
        assertEquals(400, client.get("$base/ClazzInviteDao/findInviteAsync").status.value)
        assertEquals(400, client.get("$base/ClazzInviteDao/findPendingInviteByPersonUid") {
            header("door-node-id", "77")
        }.status.value)
        assertEquals(404, client.get("$base/ClazzInviteDao/noSuchMethod") { header("door-node-id", "77") }.status.value)
    }

    @Test
    fun givenEnrolmentRequests_whenFilteredOverHttp_thenStatusAndDeletedFiltersApply() = runBlocking {
        // Request 1 has status 1, request 2 status 3, and request 3 status 1 but deleted.
        listOf(EnrolmentRequest(erUid = 1L, erClazzUid = 10L, erPersonUid = 4L, erStatus = 1),
            EnrolmentRequest(erUid = 2L, erClazzUid = 10L, erPersonUid = 4L, erStatus = 3),
            EnrolmentRequest(erUid = 3L, erClazzUid = 10L, erPersonUid = 4L, erStatus = 1, erDeleted = true))
            .forEach { db.insert(it, EnrolmentRequest.serializer()) }
        val base = "http://127.0.0.1:${server.engine.resolvedConnectors().first().port}/EnrolmentRequestDao"
        // Sends one paged request and returns the erUid of each entity with table id 10070 in the
        // reply.
        suspend fun uids(path: String, vararg params: Pair<String, String>) = MinezaDatabase.JSON.decodeFromString(
            DoorMessage.serializer(), client.get("$base/$path") {
                header("door-node-id", "77")
                params.forEach { parameter(it.first, it.second) }
                pagingSourceLoadParameters(MinezaDatabase.JSON, Int.serializer().nullable,
                    PagingSource.LoadParams.Refresh(null, 20, false))
            }.bodyAsText()).entities.filter { it.tableId == 10070 }.map { it.entityJson["erUid"]!!.jsonPrimitive.long }

        assertEquals(listOf(2L), uids("findRequestsForUserAsFlow", "accountPersonUid" to "4", "statusFilter" to "3"))
        // With includeDeleted false, deleted request 3 is left out, even though its status
        // matches.
        assertEquals(listOf(1L), uids("findPendingEnrolmentsForCourse", "clazzUid" to "10",
            "includeDeleted" to "false", "statusFilter" to "1"))
    }
}
