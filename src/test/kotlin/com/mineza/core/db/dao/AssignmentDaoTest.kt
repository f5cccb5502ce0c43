/*
 * Tests the assignment, submission, file, mark, peer review and student result DAOs against a real
 * database file. The course() helper seeds one class with five people, four enrolments, group set
 * 500 and two assignments, one for individuals and one using that group set. The other helpers add
 * submissions and marks and read the first page of the submitter summary. Many checks are about
 * visibility: the person uid passed to a query changes its result. For group assignments the group
 * number stands as the submitter uid.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import com.mineza.core.db.MinezaDatabase
import com.mineza.lib.db.entities.ClazzAssignment
import com.mineza.lib.db.entities.ClazzEnrolment
import com.mineza.lib.db.entities.CourseAssignmentMark
import com.mineza.lib.db.entities.CourseAssignmentSubmission
import com.mineza.lib.db.entities.CourseAssignmentSubmissionFile
import com.mineza.lib.db.entities.CourseGroupMember
import com.mineza.lib.db.entities.PeerReviewerAllocation
import com.mineza.lib.db.entities.Person
import com.mineza.lib.db.entities.StudentResult
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class AssignmentDaoTest {

    @TempDir
    lateinit var dir: Path

    private val db by lazy { MinezaDatabase(dir.resolve("test.db").toString()) }
    /**
     * The DAOs come from the lazy db, so none of them is created before dir is injected.
     */
    private val assignmentDao by lazy { db.getDaoByClass(ClazzAssignmentDao::class) }
    private val submissionDao by lazy { db.getDaoByClass(CourseAssignmentSubmissionDao::class) }
    private val fileDao by lazy { db.getDaoByClass(CourseAssignmentSubmissionFileDao::class) }
    private val markDao by lazy { db.getDaoByClass(CourseAssignmentMarkDao::class) }

    /**
     * Fixed person uids. Cat is 12 and appears only inline in course(); clazz is the one class
     * every row belongs to.
     */
    private val clazz = 1L; private val ann = 10L; private val bob = 11L
    private val teacher = 20L; private val outsider = 30L

    @AfterEach
    fun close() = db.close()

    /** Students Ann, Bob (Cat has left), teacher Tess; group set 500: Ann in group 1, Bob in 2. */
    private fun course(): Pair<Long, Long> = runBlocking {
        // Each name is split at its first space into first and last names, so Ann Lee gives Ann
        // and Lee.
        listOf(ann to "Ann Lee", bob to "Bob Ray", 12L to "Cat Fox", teacher to "Tess Hill", outsider to "Oz Out").forEach {
            db.insert(Person(it.first, firstNames = it.second.substringBefore(' '), lastName = it.second.substringAfter(' ')),
                Person.serializer())
        }
        // Each triple is person, role and date left, and each enrolment uid is its index plus 1.
        // Cat's non-zero date left and Tess's different role keep both of them out of the
        // submitter lists checked later.
        listOf(Triple(ann, 1000, 0L), Triple(bob, 1000, 0L), Triple(12L, 1000, 1L), Triple(teacher, 1001, 0L))
            .forEachIndexed { i, (person, role, left) ->
                db.insert(ClazzEnrolment(clazzEnrolmentUid = i + 1L, clazzEnrolmentPersonUid = person,
                    clazzEnrolmentClazzUid = clazz, clazzEnrolmentRole = role, clazzEnrolmentDateLeft = left,
                    clazzEnrolmentActive = true), ClazzEnrolment.serializer())
            }
        // The outsider is put in group 0 of set 500 without any enrolment, which the visibility
        // tests rely on.
        listOf(ann to 1, bob to 2, outsider to 0).forEachIndexed { i, (person, number) ->
            db.insert(CourseGroupMember(cgmUid = i + 1L, cgmSetUid = 500, cgmGroupNumber = number, cgmPersonUid = person),
                CourseGroupMember.serializer())
        }
        // insertAsync returns each assignment's generated uid; the grouped one sets no caActive,
        // and the last test sets it explicitly.
        val single = assignmentDao.insertAsync(ClazzAssignment(caClazzUid = clazz, caTitle = "Essay", caActive = true))
        val grouped = assignmentDao.insertAsync(ClazzAssignment(caClazzUid = clazz, caTitle = "Project", caGroupUid = 500))
        single to grouped
    }

    /**
     * Returns the new submission uid. The 3 ms sleep after each insert spaces submissions in time,
     * which the latest-submission checks rely on.
     */
    private fun submit(assignment: Long, submitter: Long, person: Long, text: String) = runBlocking {
        submissionDao.insertAsync(CourseAssignmentSubmission(casAssignmentUid = assignment, casClazzUid = clazz,
            casSubmitterUid = submitter, casSubmitterPersonUid = person, casText = text)).also { Thread.sleep(3) }
    }

    /**
     * Marks are inserted straight into the table, always by the teacher, with the current time as
     * camLct.
     */
    private fun mark(assignment: Long, submitter: Long, mark: Float) = db.insert(CourseAssignmentMark(
        camAssignmentUid = assignment, camClazzUid = clazz, camSubmitterUid = submitter, camMarkerPersonUid = teacher,
        camMark = mark, camLct = System.currentTimeMillis()), CourseAssignmentMark.serializer())

    /**
     * Reads only the first page of up to 50 summaries, and the cast throws if the load gives
     * anything but a Page. "Group" is the prefix for group names, as the expected "Group 1" and
     * "Group 2" show.
     */
    private suspend fun summaries(assignment: Long, person: Long, search: String = "", sort: Int = 0) =
        (assignmentDao.getAssignmentSubmitterSummaryListForAssignment(assignment, clazz, person, "Group", search, sort)
            .load(PagingSource.LoadParams.Refresh(null, 50, false)) as PagingSource.LoadResult.Page).data

    @Test
    fun assignmentFindsItsStudentsOrGroupsWithNames() = runBlocking {
        val (single, grouped) = course()
        val now = System.currentTimeMillis()
        // With group set 0 the submitters are the enrolled students, by person uid and full name;
        // Cat, who has left, and the teacher are not listed.
        assertEquals(listOf(ann to "Ann Lee", bob to "Bob Ray"), assignmentDao
            .getSubmitterUidsAndNameByClazzOrGroupSetUid(clazz, 0, now, "Group").map { it.submitterUid to it.name })
        // With group set 500 the submitter uids are group numbers, named with the "Group" prefix;
        // the outsider's group 0 is not listed.
        assertEquals(listOf(1L to "Group 1", 2L to "Group 2"), assignmentDao
            .getSubmitterUidsAndNameByClazzOrGroupSetUid(clazz, 500, now, "Group").map { it.submitterUid to it.name })
        assertEquals(listOf("Ann Lee", "Bob Ray"), summaries(single, teacher).map { it.name })
        // Here sort = 2 lists the groups in descending name order.
        assertEquals(listOf("Group 2", "Group 1"), summaries(grouped, teacher, sort = 2).map { it.name })
        // The search matches part of a name: "ob" finds only Bob Ray.
        assertEquals(listOf(bob), summaries(single, teacher, search = "ob").map { it.submitterUid })
        assertEquals(2, assignmentDao.getSubmitterCountFromAssignment(500, clazz, "Group"))
    }

    @Test
    fun submissionAndFilesStoredAndFoundBySubmitter() = runBlocking {
        val (single, _) = course()
        // Ann submits for herself, so the submitter and person uids are the same.
        val casUid = submit(single, ann, ann, "my essay")
        fileDao.insertListAsync(listOf("a.pdf", "b.pdf").map {
            CourseAssignmentSubmissionFile(casaSubmissionUid = casUid, casaSubmitterUid = ann, casaCaUid = single,
                casaClazzUid = clazz, casaFileName = it)
        })
        assertEquals(listOf("my essay"), submissionDao.getAllSubmissionsFromSubmitterAsFlow(ann, single).first().map { it.casText })
        assertEquals(listOf(casUid), submissionDao.getAllSubmissionsForUser(ann, single).first().map { it.casUid })
        assertEquals(listOf("a.pdf", "b.pdf"), fileDao.getAllSubmissionFilesFromSubmitterAsFlow(ann, single).first()
            .map { it.submissionFile?.casaFileName })
        assertEquals(2, fileDao.getBySubmissionUid(casUid).first().size)
        assertTrue(submissionDao.getAllSubmissionsFromSubmitterAsFlow(bob, single).first().isEmpty())
        // checkNoSubmissionsMadeAsync turns false once one submission exists.
        assertTrue(!submissionDao.checkNoSubmissionsMadeAsync(single))
    }

    @Test
    fun latestSubmissionCounts() = runBlocking {
        val (single, _) = course()
        submit(single, ann, ann, "draft")
        submit(single, ann, ann, "final")
        // Both lookups return the later of the two submissions, relying on the sleep in submit to
        // keep their timestamps apart.
        assertEquals("final", submissionDao.findLastSubmissionFromStudent(ann, single)?.casText)
        assertEquals("final", submissionDao.getLatestSubmissionForUserAsync(ann, single)?.casText)
        assertEquals(2, submissionDao.countSubmissionsFromSubmitter(single, ann))
        // The teacher's summary reports the last submission's casTimestamp as its latest time.
        assertEquals(submissionDao.findLastSubmissionFromStudent(ann, single)!!.casTimestamp,
            summaries(single, teacher).first().latestSubmissionTime)
    }

    @Test
    fun markStoredAndReadWithMarkerName() = runBlocking {
        val (single, _) = course()
        submit(single, ann, ann, "essay")
        mark(single, ann, 8f)
        val marks = markDao.getAllMarksForSubmitterAsFlow(ann, single).first()
        // The marker's names come from the teacher's Person row, split as in course().
        assertEquals(listOf(Triple(8f, "Tess", "Hill")),
            marks.map { Triple(it.courseAssignmentMark?.camMark, it.markerFirstNames, it.markerLastName) })
        // On an individual assignment the user-based and submitter-based mark lists are equal.
        assertEquals(marks, markDao.getAllMarksForUserAsFlow(ann, single).first())
        assertEquals(teacher, markDao.getAllMarksForSubmitterAsFlowMarkerPersons(ann, single).single().person?.personUid)
        // With one submission and one mark, the status query reports 2.
        assertEquals(2, submissionDao.getStatusOfAssignmentForSubmitter(single, ann).first())
    }

    @Test
    fun progressSummaryCountsSubmittedAndMarkedForTeacherOnly() = runBlocking {
        val (single, grouped) = course()
        submit(single, ann, ann, "a")
        submit(single, bob, bob, "b")
        mark(single, ann, 5f)
        val summary = assignmentDao.getProgressSummaryForAssignment(single, clazz, teacher, "Group").first()!!
        // The total is 2 because Cat has left and the teacher is not a student. Both students
        // submitted, and only Ann was marked.
        assertEquals(listOf(2, 2, 1), listOf(summary.totalStudents, summary.submittedStudents, summary.markedStudents))
        // The same query run for Ann, a student, gives a total of 0, so the summary depends on who
        // asks.
        assertEquals(0, assignmentDao.getProgressSummaryForAssignment(single, clazz, ann, "Group").first()!!.totalStudents)
        assertTrue(!summary.isGroupAssignment &&
            assignmentDao.getProgressSummaryForAssignment(grouped, clazz, teacher, "Group").first()!!.isGroupAssignment)
        // An unknown class uid gives no summary at all rather than zeros.
        assertNull(assignmentDao.getProgressSummaryForAssignment(single, 999L, teacher, "Group").first())
    }

    @Test
    fun peerReviewerAllocationFoundByAssignment() = runBlocking {
        val (single, _) = course()
        db.insertList(listOf(PeerReviewerAllocation(1, single, bob, ann, praActive = true),
            PeerReviewerAllocation(2, single, ann, bob, praActive = false)), PeerReviewerAllocation.serializer())
        // The teacher sees only the active allocation, praUid 1.
        assertEquals(listOf(1L), assignmentDao.getPeerReviewerAllocationsByAssignmentUid(single, clazz, teacher).map { it.praUid })
        // The per-person query matches the person in the third position of an active allocation,
        // which is Bob in allocation 1; Ann is in that position only in the inactive allocation 2,
        // so she gets nothing.
        assertEquals(listOf(1L), assignmentDao.getPeerReviewAllocationsForPerson(single, bob).map { it.praUid })
        assertTrue(assignmentDao.getPeerReviewAllocationsForPerson(single, ann).isEmpty())
        val byClazz = db.getDaoByClass(PeerReviewerAllocationDao::class)
        // false returns only the class's active allocation; true returns both, the inactive one
        // included.
        assertEquals(1, byClazz.getAllPeerReviewerAllocationsByClazzUid(clazz, false).size)
        assertEquals(2, byClazz.getAllPeerReviewerAllocationsByClazzUid(clazz, true).size)
    }

    @Test
    fun studentResultsFoundByCourseAndStudent() = runBlocking {
        course()
        val dao = db.getDaoByClass(StudentResultDao::class)
        dao.insertListAsync(listOf(StudentResult(1, "r-1", 77, clazz, ann, srScore = 0.5f),
            StudentResult(2, "r-2", 77, clazz, bob, srScore = 0.9f)))
        // Upserting uid 1 replaces Ann's score of 0.5 with 0.75 instead of adding a row.
        dao.upsertAsync(StudentResult(1, "r-1", 77, clazz, ann, srScore = 0.75f))
        assertEquals(listOf(0.75f to "77"), dao.findByClazzAndStudent(clazz, ann, ann).map { it.studentResult?.srScore to it.cbSourcedId })
        // The teacher sees Ann's result and Ann sees her own, but Bob gets nothing when he asks
        // for Ann's.
        assertEquals(1, dao.findByClazzAndStudent(clazz, ann, teacher).size)
        assertTrue(dao.findByClazzAndStudent(clazz, ann, bob).isEmpty())
        assertEquals(2L, dao.findUidBySourcedId("r-2"))
        // An unknown sourced id gives 0 rather than null.
        assertEquals(0L, dao.findUidBySourcedId("nope"))
        assertTrue(dao.existsByUid(1) && !dao.existsByUid(3))
    }

    @Test
    fun groupSubmitterAndVisibilityRules() = runBlocking {
        val (single, grouped) = course()
        // For a group assignment the submitter uid is the person's group number, and Bob is in
        // group 2.
        assertEquals(2L, assignmentDao.getSubmitterUid(grouped, clazz, bob))
        // The outsider has a group row but no enrolment, so gets no submitter uid; the teacher
        // gets none on the individual assignment either.
        assertNull(assignmentDao.getSubmitterUid(grouped, clazz, outsider))
        assertNull(assignmentDao.getSubmitterUid(single, clazz, teacher))
        assertEquals(1L, assignmentDao.findAssignmentCourseBlockAndSubmitterUidAsFlow(grouped, clazz, ann).first()?.submitterUid)
        // Group 2's work is seen by Bob (group 2) and the teacher, not by Ann (group 1)...
        submit(grouped, 2, bob, "group two")
        // The submission is made under submitter uid 2, the group number, with Bob as the person,
        // and Bob sees it as his own.
        assertEquals(listOf("group two"), submissionDao.getAllSubmissionsForUser(bob, grouped).first().map { it.casText })
        assertTrue(assignmentDao.getAssignmentSubmissionsByAssignmentUid(grouped, clazz, ann, "Group").isEmpty())
        // On the individual assignment a student's summary lists only that student.
        assertEquals(listOf(ann), summaries(single, ann).map { it.submitterUid })
        // ...until group 1 is allocated to review group 2
        db.insert(PeerReviewerAllocation(1, grouped, 1, 2, praActive = true), PeerReviewerAllocation.serializer())
        // Allocating group 1 to review group 2 lets Ann, who is in group 1, see group 2's
        // submission; the teacher sees it either way.
        assertEquals(1, assignmentDao.getAssignmentSubmissionsByAssignmentUid(grouped, clazz, ann, "Group").size)
        assertEquals(1, assignmentDao.getAssignmentSubmissionsByAssignmentUid(grouped, clazz, teacher, "Group").size)
    }

    @Test
    fun deletedFilesAndDeadlinesAndActiveFlags() = runBlocking {
        val (single, grouped) = course()
        // Two files for Ann with no submission uid; the first one is then marked deleted.
        val files = (1..2).map { fileDao.insertAsync(CourseAssignmentSubmissionFile(casaSubmitterUid = ann, casaCaUid = single)) }
        fileDao.setDeleted(files[0], true, 5L)
        // The deleted file drops out of both the file list and the file count.
        assertEquals(files.drop(1), fileDao.getByAssignmentUidAndPersonUid(ann, single).first().map { it.submissionFile?.casaUid })
        assertEquals(1, submissionDao.countFileSubmissionFromStudent(single, ann))
        // With no deadline set, there is no latest allowed time.
        assertNull(assignmentDao.getLatestSubmissionTimeAllowed(single))
        assignmentDao.updateAsync(assignmentDao.findByUidAsync(single)!!.apply { caDeadlineDate = 100; caGracePeriodDate = 200 })
        // With deadline 100 and grace period 200, the latest allowed time is the grace period
        // date.
        assertEquals(200L, assignmentDao.getLatestSubmissionTimeAllowed(single))
        assignmentDao.updateActiveByList(listOf(single, grouped), true, 9L)
        // The per-uid update runs after the list update, so the individual assignment ends
        // inactive and the grouped one stays active; the expected list has the individual
        // assignment first.
        assignmentDao.updateActiveByUid(single, false, 9L)
        assertEquals(listOf(false, true), assignmentDao.getAllAssignmentsByClazzUidAsync(clazz).map { it.caActive })
    }
}
