/*
 * Tests the database class against a real file in a temporary folder. It covers inserts through a
 * generated DAO wrapper, a query Flow that emits again after a write, raw SQL with named
 * parameters, and the key generator across two databases and a reopen. Each test gets a fresh
 * folder; the database opens lazily and is closed after each test.
 */
package com.mineza.core.db

import com.mineza.core.db.dao.ErrorReportDao
import com.mineza.core.db.dao.ErrorReportDao_DoorWrapper
import com.mineza.core.db.dao.SiteTermsDao
import com.mineza.core.db.dao.deactivateByUids
import com.mineza.lib.db.entities.ErrorReport
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.serializer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class MinezaDatabaseTest {

    @TempDir
    lateinit var dir: Path

    /**
     * Lazy so the file is opened only after JUnit has injected dir, which a plain initialiser
     * would read too early.
     */
    private val db by lazy { MinezaDatabase(dir.resolve("test.db").toString()) }

    @AfterEach
    fun close() = db.close()

    @Test
    fun givenErrorReports_whenInsertedThroughWrapper_thenKeysAndTimesAreSetAndFlowSeesNewRow() = runBlocking {
        val dao = db.getDaoByClass(ErrorReportDao::class)
        assertTrue(dao is ErrorReportDao_DoorWrapper)
        val before = System.currentTimeMillis()
        // A zero errUid gets a generated key, while the explicit 1234 on the next insert is kept;
        // the assertions below check both cases and that the generated key differs from 1234.
        val newUid = dao.insertAsync(ErrorReport(errCode = 42, errMessage = "first"))
        dao.insertAsync(ErrorReport(errUid = 1234L, errCode = 42, errMessage = "second"))

        assertTrue(newUid > 0)
        assertNotEquals(1234L, newUid)
        assertEquals("first", dao.findByUidAsync(newUid)?.errMessage)
        val byCode = dao.findByErrorCode(42)
        assertEquals(setOf(newUid, 1234L), byCode.map { it.errUid }.toSet())
        // The test never sets errLct, so this checks that inserting fills it with a time no
        // earlier than the start of the test.
        assertTrue(byCode.all { it.errLct >= before })

        val counts = db.queryFlow("SELECT * FROM ErrorReport", ErrorReport.serializer()).map { it.size }
        // The filter lets only a count of 3 through, so this works whether the collector starts
        // before or after the third insert, while counts.first() still sees just the two earlier
        // rows.
        val third = async { counts.filter { it == 3 }.first() }
        assertEquals(2, counts.first())
        dao.insertAsync(ErrorReport(errCode = 7))
        assertEquals(3, third.await())
    }

    @Test
    fun givenThreeSiteTerms_whenTwoDeactivated_thenThirdStaysActive() = runBlocking {
        (1L..3L).forEach { db.execute("INSERT INTO SiteTerms (sTermsUid, sTermsActive) VALUES (:uid, 1)", "uid" to it) }
        // Deactivates uids 1 and 2; only uid 3, inserted active like the others, should still have
        // sTermsActive = 1.
        db.getDaoByClass(SiteTermsDao::class).deactivateByUids(listOf(1L, 2L), 100L)
        assertEquals(listOf(3L), db.query("SELECT sTermsUid FROM SiteTerms WHERE sTermsActive = 1", Long.serializer()))
    }

    @Test
    fun givenTwoDatabases_whenKeysHandedOut_thenNoneRepeatsAndNodeIdIsKept() {
        val other = MinezaDatabase(dir.resolve("other.db").toString())
        // Interleaves three keys from each database, giving six keys that must all be distinct and
        // positive.
        val keys = (1..3).flatMap { listOf(db.nextId(419), other.nextId(419)) }
        assertEquals(keys.size, keys.toSet().size)
        assertTrue(keys.all { it > 0 })
        val nodeId = other.nodeId
        other.close()
        // Reopening the same file must give back the same nodeId, and the next key from it must
        // not repeat any of the six handed out before.
        val reopened = MinezaDatabase(dir.resolve("other.db").toString())
        assertEquals(nodeId, reopened.nodeId)
        assertTrue(reopened.nextId(419) !in keys)
        reopened.close()
    }
}
