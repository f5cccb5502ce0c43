/*
 * Implements group-membership access with SQL on MinezaDatabase. Plain reads and writes of
 * CourseGroupMember sit beside two permission-filtered reads, which splice in hasPermissionSql and
 * the role and permission constants from CoursePermissionDao_JdbcImpl. That fragment refers to
 * :accountPersonUid, so each of those reads must bind it along with :clazzUid. In the peer-review
 * branch of findByCourseGroupSetAndGroupNumAsync, a group number is compared with
 * praMarkerSubmitterUid and praToMarkerSubmitterUid. This matches
 * userPermissionsForAssignmentSubmitterUid, where a group assignment's submitter uid is the group
 * number.
 */
package com.mineza.core.db.dao

import com.mineza.core.db.MinezaDatabase
import com.mineza.core.db.dao.CoursePermissionDao_JdbcImpl.Companion.PERMISSION_COURSE_VIEW
import com.mineza.core.db.dao.CoursePermissionDao_JdbcImpl.Companion.PERMISSION_LEARNINGRECORD_VIEW
import com.mineza.core.db.dao.CoursePermissionDao_JdbcImpl.Companion.ROLE_STUDENT
import com.mineza.core.db.dao.CoursePermissionDao_JdbcImpl.Companion.hasPermissionSql
import com.mineza.lib.db.composites.CourseGroupMemberAndPerson
import com.mineza.lib.db.composites.PersonAndPicture
import com.mineza.lib.db.entities.ClazzEnrolment
import com.mineza.lib.db.entities.CourseGroupMember
import com.mineza.lib.db.entities.CourseGroupMemberAndName
import kotlinx.coroutines.flow.Flow

/**
 * Every method goes straight to _db; nothing is kept between calls.
 */
class CourseGroupMemberDao_JdbcImpl(private val _db: MinezaDatabase) : CourseGroupMemberDao() {

    /**
     * Sorted by group number and then cgmUid, so members of one group sit next to each other; a
     * set with no members gives an empty list.
     */
    override suspend fun findByGroupSetUidAsync(groupSetUid: Long): List<CourseGroupMember> = _db.query(
        "SELECT * FROM CourseGroupMember WHERE cgmSetUid = :groupSetUid ORDER BY cgmGroupNumber, cgmUid",
        CourseGroupMember.serializer(), "groupSetUid" to groupSetUid)

    /** The student's row in the set or, when there is none, a new unsaved one (uid 0) in no group (number 0). */
    override suspend fun findByPersonUid(groupSetUid: Long, studentUid: Long): CourseGroupMember = _db.queryOne(
        "SELECT * FROM CourseGroupMember WHERE cgmSetUid = :groupSetUid AND cgmPersonUid = :studentUid",
        CourseGroupMember.serializer(), "groupSetUid" to groupSetUid, "studentUid" to studentUid)
        ?: CourseGroupMember(cgmSetUid = groupSetUid, cgmPersonUid = studentUid)

    /**
     * A plain insert with no conflict mode, unlike upsertListAsync, which passes "REPLACE".
     */
    override suspend fun insertListAsync(entityList: List<CourseGroupMember>) {
        _db.insertList(entityList, CourseGroupMember.serializer())
    }

    override suspend fun updateListAsync(entityList: List<CourseGroupMember>) {
        _db.updateList(entityList, CourseGroupMember.serializer())
    }

    /**
     * Binds all five names that BY_SET_SQL reads. accountPersonUid feeds the :accountPersonUid
     * inside hasPermissionSql, so an account without course view permission gets an empty list.
     */
    override suspend fun findByCourseGroupSetAndClazz(
        cgsUid: Long,
        clazzUid: Long,
        time: Long,
        activeFilter: Int,
        accountPersonUid: Long,
    ): List<CourseGroupMemberAndName> = _db.query(BY_SET_SQL, CourseGroupMemberAndName.serializer(),
        "cgsUid" to cgsUid, "clazzUid" to clazzUid, "time" to time, "activeFilter" to activeFilter,
        "accountPersonUid" to accountPersonUid)

    /**
     * Same SQL and bindings as findByCourseGroupSetAndClazz, returned as a Flow.
     */
    override fun findByCourseGroupSetAndClazzAsFlow(
        cgsUid: Long,
        clazzUid: Long,
        time: Long,
        activeFilter: Int,
        accountPersonUid: Long,
    ): Flow<List<CourseGroupMemberAndName>> = _db.queryFlow(BY_SET_SQL, CourseGroupMemberAndName.serializer(),
        "cgsUid" to cgsUid, "clazzUid" to clazzUid, "time" to time, "activeFilter" to activeFilter,
        "accountPersonUid" to accountPersonUid)

    /** The course's students (any time) with their pictures; the group set does not narrow them. */
    override suspend fun findByCourseGroupSetAndClazzAsFlowPersons(clazzUid: Long, cgsUid: Long): List<PersonAndPicture> =
        _db.query("""
            SELECT Person.*, PersonPicture.*
              FROM Person
              LEFT JOIN PersonPicture ON PersonPicture.personPictureUid = Person.personUid
             WHERE Person.personUid IN (SELECT clazzEnrolmentPersonUid FROM ClazzEnrolment
                                         WHERE clazzEnrolmentClazzUid = :clazzUid AND clazzEnrolmentRole = $ROLE_STUDENT)""",
            PersonAndPicture.serializer(), "clazzUid" to clazzUid)

    /** The course's student enrolments; the group set does not narrow them. */
    override suspend fun findByCourseGroupSetAndClazzAsFlowEnrolments(clazzUid: Long, cgsUid: Long): List<ClazzEnrolment> =
        _db.query("""
            SELECT * FROM ClazzEnrolment
             WHERE clazzEnrolmentClazzUid = :clazzUid AND clazzEnrolmentRole = $ROLE_STUDENT""",
            ClazzEnrolment.serializer(), "clazzUid" to clazzUid)

    /**
     * The only write here that passes the "REPLACE" mode to _db.insertList; insertListAsync and
     * insertList pass none.
     */
    override suspend fun upsertListAsync(list: List<CourseGroupMember>) {
        _db.insertList(list, CourseGroupMember.serializer(), "REPLACE")
    }

    /**
     * Members of group [groupNum] in the set, with their person; seen by the account person when they hold the
     * learning-record view permission in the course, belong to that group, or are in a group allocated to
     * peer-review it for [assignmentUid].
     */
    override suspend fun findByCourseGroupSetAndGroupNumAsync(
        courseGroupSetUid: Long,
        groupNum: Int,
        clazzUid: Long,
        assignmentUid: Long,
        accountPersonUid: Long,
    ): List<CourseGroupMemberAndPerson> = _db.query("""
        SELECT CourseGroupMember.*, Person.*
          FROM CourseGroupMember
          JOIN Person ON Person.personUid = CourseGroupMember.cgmPersonUid
         WHERE CourseGroupMember.cgmSetUid = :courseGroupSetUid AND CourseGroupMember.cgmGroupNumber = :groupNum
           AND (${hasPermissionSql(":clazzUid", "$PERMISSION_LEARNINGRECORD_VIEW")}
                OR EXISTS (SELECT 1 FROM CourseGroupMember _own
                            WHERE _own.cgmSetUid = :courseGroupSetUid AND _own.cgmPersonUid = :accountPersonUid
                              AND _own.cgmGroupNumber = :groupNum)
                OR EXISTS (SELECT 1 FROM PeerReviewerAllocation
                             JOIN CourseGroupMember _rev ON _rev.cgmGroupNumber = praMarkerSubmitterUid
                            WHERE praAssignmentUid = :assignmentUid AND praActive = 1
                              AND praToMarkerSubmitterUid = :groupNum
                              AND _rev.cgmSetUid = :courseGroupSetUid AND _rev.cgmPersonUid = :accountPersonUid))
         ORDER BY Person.firstNames, Person.lastName, Person.personUid""",
        CourseGroupMemberAndPerson.serializer(), "courseGroupSetUid" to courseGroupSetUid, "groupNum" to groupNum,
        "clazzUid" to clazzUid, "assignmentUid" to assignmentUid, "accountPersonUid" to accountPersonUid)

    /**
     * Returns the Long from _db.insert for the new row.
     */
    override fun insert(entity: CourseGroupMember): Long = _db.insert(entity, CourseGroupMember.serializer())

    /**
     * Calls _db.insert directly rather than going through insert; both give the same Long.
     */
    override suspend fun insertAsync(entity: CourseGroupMember): Long = _db.insert(entity, CourseGroupMember.serializer())

    override fun insertList(entityList: List<CourseGroupMember>) {
        _db.insertList(entityList, CourseGroupMember.serializer())
    }

    override fun update(entity: CourseGroupMember) {
        _db.update(entity, CourseGroupMember.serializer())
    }

    /**
     * BY_SET_SQL is a val built from ROLE_STUDENT and hasPermissionSql when the companion
     * initialises. With :activeFilter = 1 and :time = 1000, an enrolment joined at 900 with
     * clazzEnrolmentDateLeft 0 or 1500 counts, but one that left at 1000 does not, since the left
     * date must be later than :time. Any other :activeFilter skips the date test. Students with no
     * row in the set come back with null member columns and sort first, together with group 0.
     * COALESCE turns a null name part into an empty string, and TRIM then drops the leftover
     * space.
     */
    companion object {

        /**
         * Each student of :clazzUid (active flag set; with :activeFilter = 1 only those enrolled at :time) with
         * their membership in set :cgsUid (null while in no group), name and uid, in group then name order;
         * empty unless the account person may view the course.
         */
        private val BY_SET_SQL = """
            SELECT CourseGroupMember.*,
                   TRIM(COALESCE(Person.firstNames, '') || ' ' || COALESCE(Person.lastName, '')) AS name,
                   Person.personUid AS personUid
              FROM Person
              LEFT JOIN CourseGroupMember ON CourseGroupMember.cgmPersonUid = Person.personUid
                                         AND CourseGroupMember.cgmSetUid = :cgsUid
             WHERE Person.personUid IN
                   (SELECT clazzEnrolmentPersonUid FROM ClazzEnrolment
                     WHERE clazzEnrolmentClazzUid = :clazzUid AND clazzEnrolmentRole = $ROLE_STUDENT
                       AND clazzEnrolmentActive = 1
                       AND (:activeFilter != 1 OR (clazzEnrolmentDateJoined <= :time
                            AND (clazzEnrolmentDateLeft = 0 OR clazzEnrolmentDateLeft > :time))))
               AND ${hasPermissionSql(":clazzUid", "$PERMISSION_COURSE_VIEW")}
             ORDER BY COALESCE(CourseGroupMember.cgmGroupNumber, 0), name, Person.personUid"""
    }
}
