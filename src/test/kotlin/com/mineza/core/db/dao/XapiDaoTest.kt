/*
 * Tests the xAPI statement, verb, activity, state and session DAOs on a per-test database file
 * under a JUnit temp directory. The st helper derives each statement's ids, actor, object and
 * registration from a few arguments, and seedAttempts stores a fixed data set: two attempts by
 * person 1 and one by person 2, with verb names and activity names. Paged queries are read through
 * all(), which loads one refresh page. Each test seeds rows, then compares query results to values
 * traced from the seed.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import com.mineza.core.db.MinezaDatabase
import com.mineza.core.db.dao.xapi.*
import com.mineza.lib.db.composites.BlockStatus
import com.mineza.lib.db.entities.ClazzEnrolment
import com.mineza.lib.db.entities.Person
import com.mineza.lib.db.entities.xapi.*
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class XapiDaoTest {

    @TempDir
    lateinit var dir: Path

    private val db by lazy { MinezaDatabase(dir.resolve("test.db").toString()) }
    private val statementDao by lazy { db.getDaoByClass(StatementDao::class) }

    @AfterEach
    fun close() = db.close()

    /** Statement of [person] (actor 30 + person) on content 50, about activity 5 (root) or 6. */
    private fun st(id: Long, person: Long, reg: Long, t: Long, verb: Long = 1, root: Boolean = true,
                   progress: Int? = null, done: Boolean? = null, score: Float? = null, duration: Long? = null,
                   clazz: Long = 0, cb: Long = 0, actor: Long = 30 + person) = StatementEntity(
        statementIdHi = person, statementIdLo = id, statementActorUid = actor, statementActorPersonUid = person,
        statementVerbUid = verb, statementObjectUid = if(root) 5 else 6, statementContentEntryUid = 50,
        statementCbUid = cb, statementClazzUid = clazz, contextRegistrationHi = person, contextRegistrationLo = reg,
        resultCompletion = done, resultSuccess = if(done == true) 1 else null, resultScoreScaled = score,
        resultProgress = progress, resultDuration = duration, timestamp = t,
        completionOrProgress = progress != null || done != null, contentEntryRoot = root)

    /**
     * Loads one Refresh page of up to 50 rows with no key. The cast to Page throws if the source
     * returns an Error result.
     */
    private suspend fun <T : Any> PagingSource<Int, T>.all() =
        (load(PagingSource.LoadParams.Refresh(null, 50, false)) as PagingSource.LoadResult.Page).data

    /** Person 1: attempt 1 (t 1000-1600, progress 60), attempt 2 (t 5000-5900, completed); person 2: one attempt. */
    private suspend fun seedAttempts() {
        // Only person 1 gets a Person row; person 2 exists only as statements.
        db.insert(Person(1, firstNames = "Ann"), Person.serializer())
        // Person 1's registration 1 has progress 20 at 1000 and 60 at 1600. Registration 2 has
        // verb 1 at 5000, verb 2 on the non-root activity 6 at 5500, and verb 3 at 5900, completed
        // with score 0.8 and duration 900. Person 2's registration 1 is a separate registration,
        // because the registration hi part is the person uid.
        statementDao.insertOrIgnoreListAsync(listOf(
            st(1, 1, 1, 1000, progress = 20), st(2, 1, 1, 1600, progress = 60),
            st(3, 1, 2, 5000, verb = 1), st(4, 1, 2, 5500, verb = 2, root = false),
            st(5, 1, 2, 5900, verb = 3, progress = 100, done = true, score = 0.8f, duration = 900),
            st(6, 2, 1, 7000, progress = 10)))
        db.getDaoByClass(VerbDao::class).insertOrIgnoreAsync(listOf(VerbEntity(1, "initialized"),
            VerbEntity(2, "answered"), VerbEntity(3, "completed")))
        // Verb 1 has both a "de" and an "en-US" entry; later assertions expect "initialized", so
        // the display picks the en-US entry for verb 1.
        listOf(VerbLangMapEntry(1, 1, "de", "initialisiert"), VerbLangMapEntry(1, 2, "en-US", "initialized"),
            VerbLangMapEntry(2, 2, "en-US", "answered"), VerbLangMapEntry(3, 2, "en-US", "completed"))
            .forEach { db.insert(it, VerbLangMapEntry.serializer()) }
        db.getDaoByClass(ActivityLangMapEntryDao::class).upsertList(listOf(
            ActivityLangMapEntry(5, 1, "name", "en", "Quiz"), ActivityLangMapEntry(6, 1, "name", "en", "Question 1")))
    }

    @Test
    fun givenTwoAttempts_whenSessionsListed_thenTwoSessionsWithTimeAndProgress() = runBlocking {
        seedAttempts()
        val sessions = statementDao.findSessionsByPersonAndContent(50, 1, 1, 0).all()
        // With sort 0 the newest attempt comes first: registration 2 starts at 5000, registration
        // 1 at 1000.
        assertEquals(listOf(2L, 1L), sessions.map { it.registrationLo })
        with(sessions[0]) {
            // Attempt 2 reports duration 900, equal both to its resultDuration and to the 5000 to
            // 5900 span, and max progress 100 with the completed statement's success and score.
            assertEquals(5000L, timeStarted); assertEquals(900L, duration); assertEquals(100, maxProgress)
            assertEquals(true, isCompleted); assertEquals(true, isSuccess); assertEquals(0.8f, scoreScaled)
        }
        with(sessions[1]) {
            // Attempt 1 has no resultDuration, and its 600 equals the span from 1000 to 1600; its
            // max progress is 60, and with no completion result, isCompleted is null.
            assertEquals(1000L, timeStarted); assertEquals(600L, duration); assertEquals(60, maxProgress)
            assertNull(isCompleted)
        }
        // Sort 1 reverses the order to oldest first.
        assertEquals(listOf(1L, 2L), statementDao.findSessionsByPersonAndContent(50, 1, 1, 1).all().map { it.registrationLo })
        assertTrue(statementDao.findSessionsByPersonAndContent(50, 1, 2, 0).all().isEmpty())
        // Person 1 is listed once, with both registrations counted as attempts.
        assertEquals(2, statementDao.findPersonsWithAttempts(50, 1, null, 0).all().single().numAttempts)
    }

    @Test
    fun givenSessionStatements_whenPaged_thenVerbNamesShownAndDeselectedVerbsLeftOut() = runBlocking {
        seedAttempts()
        val rows = statementDao.findStatementsBySession(1, 2, 1, 1, 50, "", 0, emptyList()).all()
        // Newest first in registration 2: completed at 5900, answered at 5500, initialized at
        // 5000, each with its en-US verb name.
        assertEquals(listOf("completed", "answered", "initialized"), rows.map { it.verbDisplay?.vlmeEntryString })
        assertEquals(listOf(3L, 2L, 1L), rows.map { it.verb?.verbUid })
        // The answered statement targets the non-root activity 6, so its name is "Question 1"; the
        // others show the root's "Quiz".
        assertEquals(listOf("Quiz", "Question 1", "Quiz"), rows.map { it.activityLangMapEntry?.almeValue })
        with(rows[0].statementEntity) { assertEquals(true, resultCompletion); assertEquals(100, resultProgress); assertEquals(5900L, timestamp) }

        val verbs = statementDao.getUniqueVerbsForSession(1, 2, 1, 50).first()
        // Unique verbs for the session come back ordered by display name.
        assertEquals(listOf("answered", "completed", "initialized"), verbs.map { it.verbName?.vlmeEntryString })
        // Sort 1 gives oldest first, and verb 2 is in the deselected list, which leaves verbs 1
        // then 3.
        assertEquals(listOf(1L, 3L),
            statementDao.findStatementsBySession(1, 2, 1, 1, 50, "", 1, listOf(2L)).all().map { it.verb?.verbUid })
        // The search text "complet" keeps only the statement whose verb name contains it.
        assertEquals(listOf(3L), statementDao.findStatementsBySession(1, 2, 1, 1, 50, "complet", 0, emptyList()).all()
            .map { it.verb?.verbUid })
        assertTrue(statementDao.findStatementsBySession(1, 2, 2, 1, 50, "", 0, emptyList()).all().isEmpty())
    }

    @Test
    fun givenCourseStatements_whenStatusRead_thenEachStudentsStatusVisibleToTeacher() = runBlocking {
        listOf(Person(1, firstNames = "Ann"), Person(2, firstNames = "Bob"), Person(9, firstNames = "Tess"))
            .forEach { db.insert(it, Person.serializer()) }
        // Persons 1 and 2 enrol in class 7 with role 1000, and person 9 with role 1001.
        listOf(1L to 1000, 2L to 1000, 9L to 1001).forEachIndexed { i, (person, role) ->
            db.insert(ClazzEnrolment(i + 1L, person, 7, role, clazzEnrolmentActive = true), ClazzEnrolment.serializer())
        }
        // Actors 31 and 32 stand for persons 1 and 2; actor 99 has actorObjectType 1 and is joined
        // to both of them as members.
        listOf(ActorEntity(31, 1), ActorEntity(32, 2), ActorEntity(99, 0, actorObjectType = 1))
            .forEach { db.insert(it, ActorEntity.serializer()) }
        listOf(GroupMemberActorJoin(99, 31), GroupMemberActorJoin(99, 32))
            .forEach { db.insert(it, GroupMemberActorJoin.serializer()) }
        // Block 70: person 1 reaches progress 100 with completion and score 0.9, person 2 reaches
        // 30 on the root plus 99 on a non-root activity. Block 71: one completed statement by
        // group actor 99.
        statementDao.insertOrIgnoreListAsync(listOf(
            st(1, 1, 1, 100, progress = 50, clazz = 7, cb = 70),
            st(2, 1, 1, 200, progress = 100, done = true, score = 0.9f, clazz = 7, cb = 70),
            st(3, 2, 1, 100, progress = 30, clazz = 7, cb = 70),
            st(4, 2, 1, 150, progress = 99, root = false, clazz = 7, cb = 70),
            st(5, 0, 9, 300, done = true, clazz = 7, cb = 71, actor = 99)))

        val status = statementDao.findStatusForStudentsInClazz(7, listOf(1, 2), 9)
        // Person 2's block 70 shows 30, not 99, so only root-activity statements count. The
        // group's statement on block 71 is credited to each member, with completion and success
        // but no progress or score.
        assertEquals(listOf(
            BlockStatus(1, 70, 100, true, true, 0.9f), BlockStatus(1, 71, null, true, true, null),
            BlockStatus(2, 70, 30, null, null, null), BlockStatus(2, 71, null, true, true, null)), status)
        assertEquals(status, statementDao.findStatusForStudentsInClazzAsFlow(7, listOf(1, 2), 9).first())
        // With 2 as the last argument, only person 2's rows are returned.
        assertEquals(listOf(2L), statementDao.findStatusForStudentsInClazz(7, listOf(1, 2), 2).map { it.sPersonUid }.distinct())

        val page = statementDao.findStatusForStudentsInClazzStatements(7, 1000, 0, null, 0, 9, 1000, 1, 0, true)
        // Person 1's page holds their own statements 1 and 2 plus the group statement 5, each with
        // person 1's actor entity.
        assertEquals(listOf(1L, 2L, 5L), page.map { it.statementEntity!!.statementIdLo }.sorted())
        assertTrue(page.all { it.actorEntity?.actorPersonUid == 1L })
        // Only the group statement carries a member join, which links to group actor 99.
        assertEquals(99L, page.single { it.groupMemberActorJoin != null }.groupMemberActorJoin?.gmajGroupActorUid)
    }

    @Test
    fun givenActivity_whenInsertedAgain_thenIgnoredAndLangMapUpdatesOnlyWhenChanged() = runBlocking {
        val activityDao = db.getDaoByClass(ActivityEntityDao::class)
        activityDao.insertOrIgnoreAsync(listOf(ActivityEntity(5, "http://x/quiz")))
        // Insert-or-ignore keeps the first IRI for uid 5 and still adds uid 6.
        activityDao.insertOrIgnoreAsync(listOf(ActivityEntity(5, "http://x/other"), ActivityEntity(6, "http://x/q1")))
        assertEquals("http://x/quiz", activityDao.findByUidAsync(5)?.actIdIri)
        assertNotNull(activityDao.findByUidAsync(6))
        activityDao.updateIfNotYetDefined(5, "cmi.interaction", "", 1, "[]", 10)
        // The second call leaves the type set by the first call, so a defined type is not
        // overwritten.
        activityDao.updateIfNotYetDefined(5, "course", "", 0, "", 20)
        assertEquals("cmi.interaction", activityDao.findByUidAsync(5)?.actType)

        val langDao = db.getDaoByClass(ActivityLangMapEntryDao::class)
        langDao.upsertList(listOf(ActivityLangMapEntry(5, 1, "name", "en", "Quiz")))
        // An unchanged value leaves almeLastMod alone; only the changed value on the next call
        // stores both the value and 999.
        langDao.updateIfChanged(5, 1, "Quiz", 999)
        assertNotEquals(999L, langDao.findAllByActivityUid(5).single().almeLastMod)
        langDao.updateIfChanged(5, 1, "Final quiz", 999)
        with(langDao.findAllByActivityUid(5).single()) { assertEquals("Final quiz", almeValue); assertEquals(999L, almeLastMod) }

        // With no interaction entity (5, 77, 1) yet, nothing is inserted; after one is stored, the
        // same call adds the "Yes" entry.
        langDao.upsertIfInteractionEntityExists(5, 2, "choices", "en", "Yes", 77, 1)
        assertEquals(1, langDao.findAllByActivityUid(5).size)
        db.getDaoByClass(ActivityInteractionDao::class).insertOrIgnoreAsync(listOf(ActivityInteractionEntity(5, 77, 1, "yes")))
        langDao.upsertIfInteractionEntityExists(5, 2, "choices", "en", "Yes", 77, 1)
        assertEquals(setOf("Final quiz", "Yes"), langDao.findAllByActivityUid(5).map { it.almeValue }.toSet())
    }

    @Test
    fun givenStates_whenFoundByAgentAndActivity_thenOwnFoundAndDeletedNotInIds() = runBlocking {
        db.insert(ActorEntity(31, 1), ActorEntity.serializer())
        val dao = db.getDaoByClass(StateEntityDao::class)
        // Actor 31 on activity 5: hashes 1 and 2 are live with last-mod 100 and 200, hash 3 is
        // deleted, and hash 4 belongs to registration (1, 2) and is H5P-preloaded.
        dao.upsertAsync(listOf(
            StateEntity(31, 1, 5, "bookmark", seLastMod = 100), StateEntity(31, 2, 5, "progress", seLastMod = 200),
            StateEntity(31, 3, 5, "old", seDeleted = true, seLastMod = 300),
            StateEntity(31, 4, 5, "attempt", 1, 2, seH5PPreloaded = true, seLastMod = 100)))

        // With no registration, lookup returns hashes 1 to 3, deleted included, but not hash 4
        // from the other registration.
        assertEquals(listOf(1L, 2L, 3L), dao.findByAgentAndActivity(1, 31, 5, null, null, 0).map { it.seHash }.sorted())
        assertEquals(listOf("bookmark", "progress"), dao.getStateIds(1, 31, 5, null, null, 0).map { it.seStateId })
        // getStateIds drops deleted states, and a since value of 150 keeps only the state modified
        // at 200.
        assertEquals(listOf("progress"), dao.getStateIds(1, 31, 5, null, null, 150).map { it.seStateId })
        assertEquals(listOf("attempt"), dao.getStateIds(1, 31, 5, 1, 2, 0).map { it.seStateId })
        assertEquals(listOf(4L), dao.getH5PPreload(1, 31, 5, 1, 2).map { it.seHash })
        assertTrue(dao.findByAgentAndActivity(2, 31, 5, null, null, 0).isEmpty())
        // The last flag decides whether a deleted state is returned.
        assertNull(dao.findByActorAndHash(1, 31, 3, false))
        assertEquals("old", dao.findByActorAndHash(1, 31, 3, true)?.seStateId)
    }

    @Test
    fun givenSessions_whenMostRecentSought_thenLatestInSameCourseFound() = runBlocking {
        val dao = db.getDaoByClass(XapiSessionEntityDao::class)
        listOf(XapiSessionEntity(1, 1, 31, xseClazzUid = 7, xseContentEntryVersionUid = 8, xseRootActivityUid = 5, xseStartTime = 100),
            XapiSessionEntity(2, 1, 31, xseClazzUid = 7, xseContentEntryVersionUid = 8, xseRootActivityUid = 5, xseStartTime = 200),
            XapiSessionEntity(3, 1, 31, xseClazzUid = 0, xseContentEntryVersionUid = 8, xseRootActivityUid = 5, xseStartTime = 300))
            .forEach { dao.insertAsync(it) }
        // Session 3 is newer but has class 0, so the newest match in class 7 is session 2 at 200.
        assertEquals(2L, dao.findMostRecentSessionByActorAndActivity(1, 31, 5, 8, 7)?.xseUid)
        assertNull(dao.findMostRecentSessionByActorAndActivity(2, 31, 5, 8, 7))
        dao.updateLatestAsComplete(true, 999, 2)
        // Marks session 2 complete and stores 999 as its last-mod.
        with(dao.findByUidAsync(2)!!) { assertTrue(xseCompleted); assertEquals(999L, xseLastMod) }
    }

    @Test
    fun givenCompletedAndOpenAttempts_whenResumableSought_thenOpenAttemptFound() = runBlocking {
        seedAttempts()
        // Attempt 2 is completed, so the resumable registration is attempt 1, whose latest
        // statement is id 2.
        assertEquals(2L, statementDao.findResumableRegistration(5, 1, 31)?.statementIdLo)
        assertNull(statementDao.findResumableRegistration(5, 2, 31))
    }
}
