/*
 * Starts a desktop Compose window that shows one attempt's statement list, with its data read
 * through a repository wrapped around a local database. Every input comes from a JVM system
 * property. The database path, endpoint and registration are read once at startup; person and
 * content entry are parsed during composition.
 */
package com.qualetec.mineza

import androidx.compose.material3.Surface
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.mineza.core.db.MinezaDatabase
import com.mineza.core.db.dao.xapi.StatementDao
import com.mineza.door.DoorDatabaseRepository
import com.mineza.door.RepositoryConfig
import com.mineza.libuicompose.theme.AppTheme
import com.mineza.libuicompose.view.contententry.detailattempttab.ContentEntryDetailAttemptsStatementListScreen
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.util.UUID

/**
 * Opens the attempt's statement list, fed through the client repository. Settings: mineza.endpoint
 * (the server, default http://127.0.0.1:8087/), mineza.localdb (the local database file),
 * mineza.person, mineza.contentEntry and mineza.registration (the attempt's registration UUID).
 */
fun main() {
    // Defaults to mineza-client.db, a path relative to the working directory.
    val db = MinezaDatabase(System.getProperty("mineza.localdb", "mineza-client.db"))
    // The repository is given the local database's nodeId and a CIO-based Ktor client; the DAO is
    // later taken from the repository rather than from db, so the screen's queries go through it.
    val repo = DoorDatabaseRepository(db, RepositoryConfig(
        endpoint = System.getProperty("mineza.endpoint", "http://127.0.0.1:8087/"),
        httpClient = HttpClient(CIO),
        nodeId = db.nodeId))
    // The registration property has no default: if it is missing or is not a valid UUID,
    // UUID.fromString throws here, before any window opens.
    val registration = UUID.fromString(System.getProperty("mineza.registration"))
    // application blocks until exitApplication is called from the window's close request.
    application {
        Window(onCloseRequest = ::exitApplication, title = "Mineza ${BuildConfig.VERSION_NAME}") {
            AppTheme {
                Surface {
                    // The UUID is split into its most and least significant 64 bits to match the
                    // screen's two parameters. person and contentEntry are parsed with toLong
                    // inside the composition, so a missing or non-numeric value throws when the
                    // window's content is first composed.
                    ContentEntryDetailAttemptsStatementListScreen(
                        statementDao = repo.getDaoByClass(StatementDao::class),
                        registrationHi = registration.mostSignificantBits,
                        registrationLo = registration.leastSignificantBits,
                        personUid = System.getProperty("mineza.person").toLong(),
                        contentEntryUid = System.getProperty("mineza.contentEntry").toLong(),
                    )
                }
            }
        }
    }
}
