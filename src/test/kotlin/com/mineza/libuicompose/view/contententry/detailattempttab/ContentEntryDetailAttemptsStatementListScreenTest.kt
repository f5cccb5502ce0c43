/*
 * Tests the attempt statement list screen against a client repository that fetches its data over
 * HTTP from a server database behind a local Ktor server. Each test seeds the server database with
 * three statements under two verbs, then builds a repository DAO that points at that server and
 * composes the screen with it. The tests then wait for rendered text. The lazy fields create the
 * databases and start the server on first use, in repoStatementDao, and close shuts them down
 * after every test.
 */
package com.mineza.libuicompose.view.contententry.detailattempttab

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.mineza.core.db.MinezaDatabase
import com.mineza.core.db.dao.xapi.StatementDao
import com.mineza.core.db.dao.xapi.VerbDao
import com.mineza.core.server.doorHttpServer
import com.mineza.door.DoorDatabaseRepository
import com.mineza.door.RepositoryConfig
import com.mineza.libuicompose.theme.AppTheme
import com.mineza.lib.db.entities.xapi.StatementEntity
import com.mineza.lib.db.entities.xapi.VerbEntity
import com.mineza.lib.db.entities.xapi.VerbLangMapEntry
import io.ktor.client.HttpClient
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

@OptIn(ExperimentalTestApi::class)
class ContentEntryDetailAttemptsStatementListScreenTest {

    @TempDir
    lateinit var dir: Path

    private val serverDb by lazy { MinezaDatabase(dir.resolve("server.db").toString()) }

    private val clientDb by lazy { MinezaDatabase(dir.resolve("client.db").toString()) }

    private val server by lazy {
        // Port 0 lets the system choose a free port, so repoStatementDao reads the bound port back
        // from the resolved connectors.
        embeddedServer(CIO, host = "127.0.0.1", port = 0) { doorHttpServer(serverDb) }.start(wait = false)
    }

    @AfterEach
    fun close() {
        server.stop(0, 0)
        serverDb.close()
        clientDb.close()
    }

    /**
     * Every statement shares actor 1, content entry 50 and registration (1, 2), and only id, verb
     * and result differ. The timestamp is id minutes in milliseconds, so id 3 gives 180000.
     */
    private fun statement(id: Long, verbUid: Long, progress: Int? = null, completion: Boolean? = null) = StatementEntity(
        statementIdHi = 1, statementIdLo = id, statementActorPersonUid = 1, statementVerbUid = verbUid,
        statementContentEntryUid = 50, contextRegistrationHi = 1, contextRegistrationLo = 2,
        resultProgress = progress, resultCompletion = completion, timestamp = id * 60_000)

    /**
     * Rows go into serverDb, but the returned DAO is built on clientDb through the repository, so
     * the screen only sees them by way of the HTTP server.
     */
    private fun repoStatementDao(): StatementDao = runBlocking {
        serverDb.getDaoByClass(StatementDao::class).insertOrIgnoreListAsync(listOf(statement(1, 1, progress = 40),
            statement(2, 1, progress = 80), statement(3, 2, completion = true)))
        serverDb.getDaoByClass(VerbDao::class).insertOrIgnoreAsync(listOf(VerbEntity(1, "answered"), VerbEntity(2, "experienced")))
        // Verb 1 gets the English display name "answered" and verb 2 gets "experienced", which is
        // the label the first test clicks.
        serverDb.insertList(listOf(VerbLangMapEntry(1, 1, "en", "answered"), VerbLangMapEntry(2, 1, "en", "experienced")),
            VerbLangMapEntry.serializer())
        DoorDatabaseRepository(clientDb, RepositoryConfig(
            endpoint = "http://127.0.0.1:${server.engine.resolvedConnectors().first().port}/",
            httpClient = HttpClient(io.ktor.client.engine.cio.CIO), nodeId = clientDb.nodeId))
            .getDaoByClass(StatementDao::class)
    }

    @Test
    fun givenAttemptWithTwoVerbs_whenShown_thenStatementsListedAndVerbFilterNarrowsThem() = runComposeUiTest {
        val statementDao = repoStatementDao()
        setContent {
            AppTheme(darkTheme = false) {
                ContentEntryDetailAttemptsStatementListScreen(statementDao, 1, 2, 1, 50)
            }
        }
        // "Completed" is awaited as the row of statement 3, the only statement with
        // resultCompletion set. Its appearance means the remote load has finished.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Completed").fetchSemanticsNodes().isNotEmpty() }
        listOf("Statements", "Progress 40%", "Progress 80%").forEach { onAllNodesWithText(it).onFirst().assertExists() }

        // After the filter is clicked, the Completed row disappears while the 40% row stays.
        onAllNodesWithText("experienced").onFirst().performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Completed").fetchSemanticsNodes().isEmpty() }
        onAllNodesWithText("Progress 40%").onFirst().assertExists()
    }

    @Test
    fun givenAttemptWithoutStatements_whenShown_thenEmptyItemShown() = runComposeUiTest {
        val statementDao = repoStatementDao()
        setContent {
            AppTheme(darkTheme = false) {
                // This differs from the first test only in the third argument, 3 instead of 2.
                ContentEntryDetailAttemptsStatementListScreen(statementDao, 1, 3, 1, 50)
            }
        }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("No statements in this attempt").fetchSemanticsNodes().isNotEmpty() }
    }
}
