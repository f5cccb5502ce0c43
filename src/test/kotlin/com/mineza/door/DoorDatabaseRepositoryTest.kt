/*
 * Tests DoorDatabaseRepository against a live doorHttpServer: the server database is seeded, the
 * client database starts empty, and the repository points at the server's loopback endpoint with
 * the client's nodeId. Reads through the repository's DAOs return server rows and store them in
 * the client database. After the server stops, some of these reads are still served from the
 * client copy, while the course-permission paging source returns an Error. The steps run in a
 * fixed order: seed, build the repository, read online, stop the server, read again.
 */
package com.mineza.door

import androidx.paging.PagingSource
import com.mineza.core.db.MinezaDatabase
import com.mineza.core.db.dao.ClazzInviteDao
import com.mineza.core.db.dao.ClazzInviteDao_Repo
import com.mineza.core.db.dao.CoursePermissionDao
import com.mineza.core.db.dao.xapi.StateEntityDao
import com.mineza.core.db.dao.xapi.StatementDao
import com.mineza.core.db.dao.xapi.VerbDao
import com.mineza.core.server.doorHttpServer
import com.mineza.lib.db.entities.ClazzInvite
import com.mineza.lib.db.entities.CoursePermission
import com.mineza.lib.db.entities.xapi.ActorEntity
import com.mineza.lib.db.entities.xapi.StateEntity
import com.mineza.lib.db.entities.xapi.StatementEntity
import com.mineza.lib.db.entities.xapi.VerbEntity
import com.mineza.lib.db.entities.xapi.VerbLangMapEntry
import io.ktor.client.HttpClient
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class DoorDatabaseRepositoryTest {

    @TempDir
    lateinit var dir: Path

    private val serverDb by lazy { MinezaDatabase(dir.resolve("server.db").toString()) }

    private val clientDb by lazy { MinezaDatabase(dir.resolve("client.db").toString()) }

    /**
     * Lazy, so the server first starts when the repository's endpoint reads its port.
     */
    private val server by lazy {
        embeddedServer(CIO, host = "127.0.0.1", port = 0) { doorHttpServer(serverDb) }.start(wait = false)
    }

    @AfterEach
    fun close() {
        server.stop(0, 0)
        serverDb.close()
        clientDb.close()
    }

    /**
     * Returns the LoadResult uncast so callers can tell a Page from an Error.
     */
    private fun <T : Any> firstPage(source: PagingSource<Int, T>) = runBlocking {
        source.load(PagingSource.LoadParams.Refresh(null, 10, false))
    }

    @Test
    fun givenServerRows_whenRepoDaosRead_thenRowsStayLocalAndServeOffline() = runBlocking {
        serverDb.getDaoByClass(ClazzInviteDao::class).insertList(listOf(
            ClazzInvite(inviteContact = "a@example.org"), ClazzInvite(inviteContact = "b@example.org")))
        serverDb.insertList(listOf(CoursePermission(1, cpClazzUid = 7, cpToEnrolmentRole = 1001, cpPermissionsFlag = 3),
            CoursePermission(2, cpClazzUid = 7, cpToEnrolmentRole = 1000, cpPermissionsFlag = 1)), CoursePermission.serializer())
        // Three statements in registration (1, 2) at timestamps 1000, 2000 and 3000, all with verb
        // 1.
        serverDb.getDaoByClass(StatementDao::class).insertOrIgnoreListAsync((1L..3L).map {
            StatementEntity(statementIdHi = 1, statementIdLo = it, statementActorPersonUid = 1, statementVerbUid = 1,
                statementContentEntryUid = 50, contextRegistrationHi = 1, contextRegistrationLo = 2, timestamp = it * 1000)
        })
        serverDb.getDaoByClass(VerbDao::class).insertOrIgnoreAsync(listOf(VerbEntity(1, "answered")))
        serverDb.insert(VerbLangMapEntry(1, 1, "en", "answered"), VerbLangMapEntry.serializer())
        serverDb.insert(ActorEntity(31, actorPersonUid = 1), ActorEntity.serializer())
        serverDb.getDaoByClass(StateEntityDao::class).upsertAsync(listOf(StateEntity(31, 1, 5, "bookmark", seLastMod = 100)))

        val repo = DoorDatabaseRepository(clientDb, RepositoryConfig(
            endpoint = "http://127.0.0.1:${server.engine.resolvedConnectors().first().port}/",
            httpClient = HttpClient(io.ktor.client.engine.cio.CIO), nodeId = clientDb.nodeId))
        val inviteDao = repo.getDaoByClass(ClazzInviteDao::class)
        val permissionDao = repo.getDaoByClass(CoursePermissionDao::class)
        val stateDao = repo.getDaoByClass(StateEntityDao::class)
        assertTrue(inviteDao is ClazzInviteDao_Repo)

        assertEquals(2, inviteDao.findInviteAsync().size)
        // After the repository read, the client's own DAO finds both invites, so the fetched rows
        // were stored locally.
        assertEquals(2, clientDb.getDaoByClass(ClazzInviteDao::class).findInviteAsync().size)
        val permissions = firstPage(permissionDao.findByClazzUidAsPagingSource(7, false)) as PagingSource.LoadResult.Page
        assertEquals(listOf(1L, 2L), permissions.data.mapNotNull { it.coursePermission?.cpUid }.sorted())
        val statements = firstPage(repo.getDaoByClass(StatementDao::class)
            .findStatementsBySession(1, 2, 1, 1, 50, "", 0, emptyList())) as PagingSource.LoadResult.Page
        // Newest first: statement 3 at 3000 down to statement 1 at 1000.
        assertEquals(listOf(3L, 2L, 1L), statements.data.map { it.statementEntity.statementIdLo })
        assertEquals("answered", statements.data.first().verbDisplay?.vlmeEntryString)
        assertEquals(listOf("bookmark"), stateDao.findByAgentAndActivity(1, 31, 5, null, null, 0).map { it.seStateId })

        // From here on the server cannot answer.
        server.stop(0, 0)
        // Invites and states still come from the client copy, but the course-permission paging
        // source returns Error instead of a page.
        assertEquals(2, inviteDao.findInviteAsync().size)
        assertTrue(firstPage(permissionDao.findByClazzUidAsPagingSource(7, false)) is PagingSource.LoadResult.Error)
        assertEquals(listOf("bookmark"), stateDao.findByAgentAndActivity(1, 31, 5, null, null, 0).map { it.seStateId })
    }
}
