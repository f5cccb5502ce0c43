/*
 * Checks the course DAOs for enrolment lists, invites, enrolment requests, leaving reasons, course
 * permissions and group members against a temporary file database. course() builds a shared
 * fixture: course 10 with teacher Tina and students Ann and Bob, role-wide grants giving teachers
 * extra flags and students only VIEW, and Xena with no enrolment. Many queries take an account
 * person uid and a permission flag, and return rows only when that person holds the flag in the
 * course. now is fixed when the test instance is created and serves as the reference time for
 * expiry and enrolment checks.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import com.mineza.core.db.MinezaDatabase
import com.mineza.core.db.dao.CoursePermissionDao_JdbcImpl.Companion.PERMISSION_COURSE_VIEW as VIEW
import com.mineza.core.db.dao.CoursePermissionDao_JdbcImpl.Companion.PERMISSION_LEARNINGRECORD_VIEW as LR_VIEW
import com.mineza.core.db.dao.CoursePermissionDao_JdbcImpl.Companion.ROLE_STUDENT as STUDENT
import com.mineza.core.db.dao.CoursePermissionDao_JdbcImpl.Companion.ROLE_TEACHER as TEACHER
import com.mineza.lib.db.composites.PermissionPair
import com.mineza.lib.db.entities.*
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class CourseDaoTest {

    @TempDir
    lateinit var dir: Path

    private val db by lazy { MinezaDatabase(dir.resolve("test.db").toString()) }

    /**
     * Every enrolment joins at 1000, long before now, so with left 0 it counts as current at now.
     */
    private val now = System.currentTimeMillis()

    @AfterEach
    fun close() = db.close()

    /**
     * It wraps the load in runBlocking so plain local helpers such as names() and list() can page.
     * Only the first 50 rows are returned.
     */
    private fun <T : Any> PagingSource<Int, T>.rows() =
        runBlocking { (load(PagingSource.LoadParams.Refresh(null, 50, false)) as PagingSource.LoadResult.Page).data }

    /**
     * The join date is fixed at 1000. Left 0 is treated below as still enrolled, while 2000 means
     * the person left before now.
     */
    private fun enrol(uid: Long, person: Long, role: Int, clazz: Long = 10L, left: Long = 0L) = db.insert(
        ClazzEnrolment(clazzEnrolmentUid = uid, clazzEnrolmentPersonUid = person, clazzEnrolmentClazzUid = clazz,
            clazzEnrolmentRole = role, clazzEnrolmentDateJoined = 1000L, clazzEnrolmentDateLeft = left,
            clazzEnrolmentActive = true), ClazzEnrolment.serializer())

    /** Course 10 with teacher 1 (Tina), students 2 (Ann) and 3 (Bob); person 4 (Xena) is not enrolled. */
    private suspend fun course() {
        // Each name splits at its first space into first and last name.
        listOf(1L to "Tina Teach", 2L to "Ann Apple", 3L to "Bob Banana", 4L to "Xena Stranger").forEach { (uid, name) ->
            db.insert(Person(personUid = uid, firstNames = name.substringBefore(' '), lastName = name.substringAfter(' ')),
                Person.serializer())
        }
        // The time zone is read back through the invite lookup later.
        db.insert(Clazz(clazzUid = 10L, clazzName = "Maths", clazzTimeZone = "Africa/Kigali"), Clazz.serializer())
        enrol(101L, 1L, TEACHER)
        enrol(102L, 2L, STUDENT)
        enrol(103L, 3L, STUDENT)
        val permissions = db.getDaoByClass(CoursePermissionDao::class)
        // Teachers get VIEW, learning-record view and enrolment management. Students get VIEW
        // only.
        permissions.upsertAsync(CoursePermission(cpUid = 1L, cpClazzUid = 10L, cpToEnrolmentRole = TEACHER,
            cpPermissionsFlag = VIEW or LR_VIEW or CoursePermissionDao_JdbcImpl.PERMISSION_MANAGE_STUDENT_ENROLMENT))
        permissions.upsertAsync(CoursePermission(cpUid = 2L, cpClazzUid = 10L, cpToEnrolmentRole = STUDENT,
            cpPermissionsFlag = VIEW))
    }

    @Test
    fun givenCourse_whenMembersListedByRole_thenSearchNarrowsAndStrangerSeesNone() = runBlocking {
        course()
        val dao = db.getDaoByClass(ClazzEnrolmentDao::class)
        // Only the role, search and account vary. The remaining arguments stay fixed for every
        // call.
        fun names(role: Int, search: String?, account: Long = 1L) =
            dao.findByClazzUidAndRole(10L, role, 0, search, 0, account, now, VIEW).rows().map { it.person?.firstNames }
        assertEquals(listOf("Ann", "Bob"), names(STUDENT, null))
        // An empty search filters nothing, the same as null.
        assertEquals(listOf("Tina"), names(TEACHER, ""))
        // The lowercase "banana" matches Bob's last name.
        assertEquals(listOf("Bob"), names(STUDENT, "banana"))
        // Xena holds no grant in course 10, so she gets an empty list rather than a failure.
        assertEquals(emptyList<String>(), names(STUDENT, null, account = 4L))
        // Tina's VIEW grant lets her list both student enrolments.
        assertEquals(setOf(102L, 103L), dao.findEnrolmentsByClazzUidAndRole(10L, 1L, STUDENT, VIEW)
            .map { it.clazzEnrolmentUid }.toSet())
    }

    @Test
    fun givenInvite_whenFoundByToken_thenStatusUpdatesAndContactRevokesOnlyPending() = runBlocking {
        course()
        val dao = db.getDaoByClass(ClazzInviteDao::class)
        assertTrue(dao is ClazzInviteDao_DoorWrapper)
        val uid = dao.insertAsync(ClazzInvite(ciClazzUid = 10L, inviteContact = "a@b.c", inviteToken = "tok"))
        val found = dao.findClazzInviteEntityForInviteToken("tok")!!
        assertEquals(uid, found.clazzInvite?.ciUid)
        // The lookup joins the course row, which supplies its time zone and name.
        assertEquals("Africa/Kigali", found.clazzTimeZone)
        assertEquals("Maths", dao.findClazzInviteEntityForInviteTokenAsFlow("tok").first()?.clazz?.clazzName)

        // One invite is revoked. A second call finds no invite left to revoke and reports 0.
        assertEquals(1, dao.updateClazzInviteToRevokeInvite("a@b.c"))
        assertEquals(ClazzInviteDao_JdbcImpl.STATUS_REVOKED, dao.findClazzInviteFromContact("a@b.c")?.inviteStatus)
        assertEquals(0, dao.updateClazzInviteToRevokeInvite("a@b.c"))
        // The status set by uid applies even to the revoked invite, together with lct 5.
        dao.updateInviteStatus(ClazzInviteDao_JdbcImpl.STATUS_ACCEPTED, uid, 5L)
        val accepted = dao.findClazzInviteFromContact("a@b.c")!!
        assertEquals(ClazzInviteDao_JdbcImpl.STATUS_ACCEPTED to 5L, accepted.inviteStatus to accepted.inviteLct)
    }

    /**
     * No course() here: the invite queries need no course or person rows.
     */
    @Test
    fun givenInvitesOfPerson_whenPaged_thenOnlyPendingUnexpiredOfThatCourse() = runBlocking {
        val dao = db.getDaoByClass(ClazzInviteDao::class)
        dao.insertList(listOf(
            ClazzInvite(ciUid = 1L, ciPersonUid = 2L, ciClazzUid = 10L),
            ClazzInvite(ciUid = 2L, ciPersonUid = 2L, ciClazzUid = 10L, inviteExpire = now - 1),
            ClazzInvite(ciUid = 3L, ciPersonUid = 2L, ciClazzUid = 10L, inviteStatus = ClazzInviteDao_JdbcImpl.STATUS_ACCEPTED),
            ClazzInvite(ciUid = 4L, ciPersonUid = 2L, ciClazzUid = 11L, inviteExpire = now + 1000),
            ClazzInvite(ciUid = 5L, ciPersonUid = 3L, ciClazzUid = 10L)))
        // Invite 2 has expired, 3 is accepted, 4 is in course 11 and 5 belongs to person 3, which
        // leaves 1.
        assertEquals(listOf(1L), dao.findPendingInviteByPersonUid(2L, 10L, now).rows().map { it.ciUid })
        // With course 0, pending invites from every course count: 1 and 4.
        assertEquals(setOf(1L, 4L), dao.findPendingInviteByPersonUid(2L, 0L, now).rows().map { it.ciUid }.toSet())
    }

    @Test
    fun givenEnrolmentRequests_whenListed_thenStatusFilterAndDeletedFlagApply() = runBlocking {
        course()
        listOf(EnrolmentRequest(erUid = 1L, erClazzUid = 10L, erPersonUid = 4L, erPersonFullname = "Xena Stranger", erStatus = 1),
            EnrolmentRequest(erUid = 2L, erClazzUid = 10L, erPersonUid = 4L, erStatus = 3),
            EnrolmentRequest(erUid = 3L, erClazzUid = 10L, erPersonUid = 4L, erStatus = 1, erDeleted = true))
            .forEach { db.insert(it, EnrolmentRequest.serializer()) }
        val dao = db.getDaoByClass(EnrolmentRequestDao::class)
        // Here the person uid comes first and the course second. Deleted request 3 is skipped.
        assertEquals(listOf(1L), dao.findByClazzAndPerson(4L, 10L, 1).map { it.erUid })
        // Passing 0 returns both undeleted requests, whatever their status (1 and 3).
        assertEquals(setOf(1L, 2L), dao.findRequestsForUserAsFlow(4L, 0).first().map { it.enrolmentRequest?.erUid }.toSet())
        val rows = dao.findPendingEnrolmentsForCourse(10L, false, 1, "xena", 0).rows()
        assertEquals(listOf(1L to "Xena"), rows.map { it.enrolmentRequest?.erUid to it.person?.firstNames })
        // Turning on deleted rows adds request 3 to request 1. Request 2 has status 3 and stays
        // out.
        assertEquals(2, dao.findPendingEnrolmentsForCourse(10L, true, 1, "", 0).rows().size)
    }

    @Test
    fun givenLeavingReasons_whenInsertedAndUpdated_thenListedWithNewTitle() = runBlocking {
        val dao = db.getDaoByClass(LeavingReasonDao::class)
        val moved = LeavingReason(leavingReasonTitle = "Moved")
        dao.insertList(listOf(moved, LeavingReason(leavingReasonTitle = "Graduated")))
        // insertList writes the generated uid back into moved.
        assertTrue(moved.leavingReasonUid != 0L)
        assertEquals(listOf("Graduated", "Moved"), dao.findAllReasonsAsync().map { it.leavingReasonTitle })
        // copy keeps the uid, so this updates that one row and reports 1.
        assertEquals(1, dao.updateAsync(moved.copy(leavingReasonTitle = "Relocated")))
        assertEquals("Relocated", dao.findByUidAsync(moved.leavingReasonUid)?.leavingReasonTitle)
        // The unknown uid 999 is skipped rather than causing an error.
        assertEquals(listOf("Relocated"), dao.getReasonsFromUids(listOf(moved.leavingReasonUid, 999L)).map { it.labelText })
        assertEquals(listOf(moved.leavingReasonUid), dao.findByUidList(listOf(moved.leavingReasonUid, 999L)))
        assertEquals(2, dao.findAllReasons().rows().size)
    }

    @Test
    fun givenRolePermissions_whenChecked_thenTeacherAllowedStudentNotStrangerRefused() = runBlocking {
        course()
        val dao = db.getDaoByClass(CoursePermissionDao::class)
        assertTrue(dao.personHasPermissionWithClazzAsync2(1L, 10L, LR_VIEW))
        assertFalse(dao.personHasPermissionWithClazzAsync2(2L, 10L, LR_VIEW))
        assertTrue(dao.personHasPermissionWithClazzAsFlow2(2L, 10L, VIEW).first())
        assertFalse(dao.personHasPermissionWithClazzAsync2(4L, 10L, VIEW))
        // The pair reports both flags in one call: Ann holds VIEW but not learning-record view.
        assertEquals(PermissionPair(true, false), dao.personHasPermissionWithClazzPairAsync(2L, 10L, VIEW, LR_VIEW))
        assertTrue(dao.userHasEnrolmentEditPermission(1L, 102L))
        // Tina may edit Ann's student enrolment 102 but not her own teacher enrolment 101.
        assertFalse(dao.userHasEnrolmentEditPermission(1L, 101L))
        assertFalse(dao.userHasEnrolmentEditPermission(2L, 103L))
        // Ann's only grant is the student rule 2, matched through her enrolment 102.
        assertEquals(listOf(2L to 102L), dao.personHasPermissionWithClazzEntities2(2L, 10L)
            .map { it.coursePermission?.cpUid to it.clazzEnrolment?.clazzEnrolmentUid })
    }

    @Test
    fun givenGrants_whenDeletedLeftOtherCourseOrPersonal_thenOnlyLiveMatchingOnesGrant() = runBlocking {
        course()
        val dao = db.getDaoByClass(CoursePermissionDao::class)
        db.insert(Clazz(clazzUid = 11L, clazzName = "Art"), Clazz.serializer())
        // Xena's enrolment in course 11 ended at 2000, before now, so the student rule for course
        // 11 does not reach her.
        enrol(104L, 4L, STUDENT, clazz = 11L, left = 2000L)
        dao.upsertAsync(CoursePermission(cpUid = 3L, cpClazzUid = 11L, cpToEnrolmentRole = STUDENT, cpPermissionsFlag = VIEW))
        assertFalse(dao.personHasPermissionWithClazzAsync2(4L, 11L, VIEW))
        assertFalse(dao.personHasPermissionWithClazzAsync2(1L, 11L, VIEW))
        // This grant names Xena directly, so it applies without a current enrolment.
        dao.upsertAsync(CoursePermission(cpUid = 4L, cpClazzUid = 11L, cpToPersonUid = 4L, cpPermissionsFlag = VIEW))
        assertTrue(dao.personHasPermissionWithClazzAsync2(4L, 11L, VIEW))
        // Soft-deleting the student rule removes Ann's VIEW in course 10.
        dao.setDeleted(2L, true, 5L)
        assertFalse(dao.personHasPermissionWithClazzAsync2(2L, 10L, VIEW))
        // A system-wide grant for Ann gives VIEW even in course 11, where she is not enrolled.
        db.insert(SystemPermission(spUid = 1L, spToPersonUid = 2L, spPermissionsFlag = VIEW), SystemPermission.serializer())
        assertTrue(dao.personHasPermissionWithClazzAsync2(2L, 11L, VIEW))

        val courses = db.getDaoByClass(ClazzDao::class)
        // Each course is paired with the account's active enrolment uid, or null when the account
        // has none.
        fun list(account: Long, search: String, exclude: List<Long>) = courses.findClazzesWithPermission(search,
            account, exclude, 0, 0, now, VIEW).rows().map { it.clazzUid to it.clazzActiveEnrolment?.clazzEnrolmentUid }
        // Tina is not enrolled in Art and has no grant there, so she sees only Maths.
        assertEquals(listOf(10L to 101L), list(1L, "", emptyList()))
        // Ann reaches Art through the system grant, with no enrolment, and Maths through enrolment
        // 102. Art is listed first.
        assertEquals(listOf(11L to null, 10L to 102L), list(2L, "", emptyList()))
        // The uppercase "MAT" still matches Maths.
        assertEquals(listOf(10L to 102L), list(2L, "MAT", emptyList()))
        // Excluding course 10 leaves only Art.
        assertEquals(listOf(11L to null), list(2L, "", listOf(10L)))
    }

    @Test
    fun givenGroupSet_whenMembersMoved_thenFoundInNewGroup() = runBlocking {
        course()
        val dao = db.getDaoByClass(CourseGroupMemberDao::class)
        // Members 1 and 2 put Ann and Bob in groups 1 and 2 of set 50. Member 3 puts Ann in group
        // 1 of set 51.
        dao.insertListAsync(listOf(CourseGroupMember(1L, 50L, 1, 2L), CourseGroupMember(2L, 50L, 2, 3L),
            CourseGroupMember(3L, 51L, 1, 2L)))
        assertEquals(listOf(1L, 2L), dao.findByGroupSetUidAsync(50L).map { it.cgmUid })
        val bob = dao.findByPersonUid(50L, 3L)
        // copy keeps Bob's uid, so this update moves him into group 1.
        dao.updateListAsync(listOf(bob.copy(cgmGroupNumber = 1)))
        assertEquals(listOf(1, 1), dao.findByGroupSetUidAsync(50L).map { it.cgmGroupNumber })
        // A person not in the set yields a member with uid 0 rather than null.
        assertEquals(0L, dao.findByPersonUid(50L, 4L).cgmUid)
        assertEquals(listOf("Ann", "Bob"), dao.findByCourseGroupSetAndGroupNumAsync(50L, 1, 10L, 0L, 2L)
            .map { it.person?.firstNames })
        // Xena has no view in course 10, so she sees nobody in the group.
        assertEquals(emptyList<Any>(), dao.findByCourseGroupSetAndGroupNumAsync(50L, 1, 10L, 0L, 4L))
        val named = dao.findByCourseGroupSetAndClazz(51L, 10L, now, 1, 1L)
        // Bob has no group in set 51, so his row pairs his uid with null. Ann shows group 1.
        assertEquals(listOf(3L to null, 2L to 1), named.map { it.personUid to it.cgm?.cgmGroupNumber })
    }

    @Test
    fun givenNewMembers_whenUpsertedOrInserted_thenEachStoredUnderOwnKey() = runBlocking {
        val dao = db.getDaoByClass(CourseGroupMemberDao::class)
        dao.upsertListAsync(listOf(CourseGroupMember(cgmSetUid = 1L, cgmGroupNumber = 1, cgmPersonUid = 7L),
            CourseGroupMember(cgmSetUid = 1L, cgmGroupNumber = 2, cgmPersonUid = 8L)))
        val keys = dao.findByGroupSetUidAsync(1L).map { it.cgmUid }
        val key = dao.insertAsync(CourseGroupMember(cgmSetUid = 2L, cgmGroupNumber = 1, cgmPersonUid = 9L))
        assertEquals(listOf(key), dao.findByGroupSetUidAsync(2L).map { it.cgmUid })
        assertEquals(3, (keys + key).toSet().size)
        // Both upsert and insert assign three distinct keys, none of them 0.
        assertFalse(0L in keys + key)
    }
}
