/*
 * Implements course permission storage and checks as SQL on MinezaDatabase. Nearly every check is
 * assembled from hasPermissionSql, a text fragment that takes the course and permission as SQL
 * expressions and reads a bound :accountPersonUid. Each caller therefore binds accountPersonUid
 * plus whatever names it passes in, such as :clazzUid and :permission. A single check selects one
 * boolean with no FROM clause, pairs and triples select one aliased boolean per permission, and a
 * null single-check result becomes false. entitiesSql instead lists the CoursePermission rows and
 * enrolments behind a decision.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import com.mineza.core.db.MinezaDatabase
import com.mineza.lib.db.composites.AssignmentPermissionAndActiveUserSubmitterUid
import com.mineza.lib.db.composites.CoursePermissionAndEnrolment
import com.mineza.lib.db.composites.CoursePermissionAndListDetail
import com.mineza.lib.db.composites.PermissionPair
import com.mineza.lib.db.composites.PermissionTriple
import com.mineza.lib.db.entities.CoursePermission
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.serializer

/**
 * Holds no state besides _db; each call runs its SQL anew.
 */
class CoursePermissionDao_JdbcImpl(private val _db: MinezaDatabase) : CoursePermissionDao() {

    /**
     * The LEFT JOINs keep rows aimed at a role rather than a person, with null person and picture
     * columns; PersonPicture is matched on cpToPersonUid. With :includeDeleted true the OR passes
     * every row. Rows are sorted by target role, then cpUid.
     */
    override fun findByClazzUidAsPagingSource(
        clazzUid: Long,
        includeDeleted: Boolean,
    ): PagingSource<Int, CoursePermissionAndListDetail> = _db.queryPagingSource("""
        SELECT CoursePermission.*, Person.*, PersonPicture.*
          FROM CoursePermission
          LEFT JOIN Person ON Person.personUid = CoursePermission.cpToPersonUid
          LEFT JOIN PersonPicture ON PersonPicture.personPictureUid = CoursePermission.cpToPersonUid
         WHERE CoursePermission.cpClazzUid = :clazzUid
           AND (:includeDeleted OR CoursePermission.cpIsDeleted = 0)
         ORDER BY CoursePermission.cpToEnrolmentRole, CoursePermission.cpUid""",
        CoursePermissionAndListDetail.serializer(), "clazzUid" to clazzUid, "includeDeleted" to includeDeleted)

    /**
     * Null when the cpUid exists only under another course.
     */
    override suspend fun findByUidAndClazzUid(uid: Long, clazzUid: Long): CoursePermission? =
        _db.queryOne("SELECT * FROM CoursePermission WHERE cpUid = :uid AND cpClazzUid = :clazzUid",
            CoursePermission.serializer(), "uid" to uid, "clazzUid" to clazzUid)

    /**
     * Flow form of findByUidAndClazzUid; emits null while no row matches both values.
     */
    override fun findByUidAndClazzUidAsFlow(uid: Long, clazzUid: Long): Flow<CoursePermission?> =
        _db.queryOneFlow("SELECT * FROM CoursePermission WHERE cpUid = :uid AND cpClazzUid = :clazzUid",
            CoursePermission.serializer(), "uid" to uid, "clazzUid" to clazzUid)

    /**
     * Goes through _db.upsert, so one call serves both creating and editing a permission.
     */
    override suspend fun upsertAsync(coursePermission: CoursePermission) {
        _db.upsert(coursePermission, CoursePermission.serializer())
    }

    /**
     * A soft delete that stamps cpLct with updateTime. hasPermissionSql skips rows with
     * cpIsDeleted set, so the grant stops counting on the next check, while the paged list can
     * still show it with includeDeleted.
     */
    override suspend fun setDeleted(cpUid: Long, isDeleted: Boolean, updateTime: Long) {
        _db.execute("UPDATE CoursePermission SET cpIsDeleted = :isDeleted, cpLct = :updateTime WHERE cpUid = :cpUid",
            "isDeleted" to isDeleted, "updateTime" to updateTime, "cpUid" to cpUid)
    }

    /**
     * The course comes from the enrolment. When no enrolment has that uid, the subquery is NULL,
     * cpClazzUid = NULL is never true, and the list is empty.
     */
    override suspend fun personHasPermissionWithClazzByEnrolmentUidEntities2(
        accountPersonUid: Long,
        clazzEnrolmentUid: Long,
    ): List<CoursePermissionAndEnrolment> = _db.query(entitiesSql("""
        CoursePermission.cpClazzUid = (SELECT _e.clazzEnrolmentClazzUid FROM ClazzEnrolment _e
                                        WHERE _e.clazzEnrolmentUid = :clazzEnrolmentUid)"""),
        CoursePermissionAndEnrolment.serializer(),
        "accountPersonUid" to accountPersonUid, "clazzEnrolmentUid" to clazzEnrolmentUid)

    /** Editing a student's enrolment needs [PERMISSION_MANAGE_STUDENT_ENROLMENT]; any other role's needs [PERMISSION_MANAGE_TEACHER_ENROLMENT]. */
    override suspend fun userHasEnrolmentEditPermission(accountPersonUid: Long, clazzEnrolmentUid: Long): Boolean =
        _db.queryOne("""
            SELECT ${hasPermissionSql("ClazzEnrolment.clazzEnrolmentClazzUid", """
                   (CASE WHEN ClazzEnrolment.clazzEnrolmentRole = $ROLE_STUDENT
                         THEN $PERMISSION_MANAGE_STUDENT_ENROLMENT ELSE $PERMISSION_MANAGE_TEACHER_ENROLMENT END)""")}
              FROM ClazzEnrolment
             WHERE ClazzEnrolment.clazzEnrolmentUid = :clazzEnrolmentUid""",
            Boolean.serializer(), "accountPersonUid" to accountPersonUid, "clazzEnrolmentUid" to clazzEnrolmentUid) ?: false

    /** clazzUid 0 = the rows of every course. */
    override suspend fun personHasPermissionWithClazzEntities2(
        accountPersonUid: Long,
        clazzUid: Long,
    ): List<CoursePermissionAndEnrolment> = _db.query(
        entitiesSql("(:clazzUid = 0 OR CoursePermission.cpClazzUid = :clazzUid)"),
        CoursePermissionAndEnrolment.serializer(), "accountPersonUid" to accountPersonUid, "clazzUid" to clazzUid)

    /**
     * A SELECT with no FROM yields one row; a null value is mapped to false.
     */
    override fun personHasPermissionWithClazzAsFlow2(
        accountPersonUid: Long,
        clazzUid: Long,
        permission: Long,
    ): Flow<Boolean> = _db.queryOneFlow("SELECT ${hasPermissionSql(":clazzUid", ":permission")}",
        Boolean.serializer(), "accountPersonUid" to accountPersonUid, "clazzUid" to clazzUid,
        "permission" to permission).map { it ?: false }

    /**
     * Both checks in PAIR_SQL run against the same course and account person, and each permission
     * needs all of its bits. The nullable pair is returned as is, with no false default.
     */
    override fun personHasPermissionWithClazzPairAsFlow(
        accountPersonUid: Long,
        clazzUid: Long,
        firstPermission: Long,
        secondPermission: Long,
    ): Flow<PermissionPair?> = _db.queryOneFlow(PAIR_SQL, PermissionPair.serializer(),
        "accountPersonUid" to accountPersonUid, "clazzUid" to clazzUid,
        "firstPermission" to firstPermission, "secondPermission" to secondPermission)

    /**
     * Suspend twin of personHasPermissionWithClazzPairAsFlow; it likewise returns the nullable
     * pair unchanged.
     */
    override suspend fun personHasPermissionWithClazzPairAsync(
        accountPersonUid: Long,
        clazzUid: Long,
        firstPermission: Long,
        secondPermission: Long,
    ): PermissionPair? = _db.queryOne(PAIR_SQL, PermissionPair.serializer(),
        "accountPersonUid" to accountPersonUid, "clazzUid" to clazzUid,
        "firstPermission" to firstPermission, "secondPermission" to secondPermission)

    /**
     * Three independent checks of the same person and course, one column each.
     */
    override fun personHasPermissionWithClazzTripleAsFlow(
        accountPersonUid: Long,
        clazzUid: Long,
        firstPermission: Long,
        secondPermission: Long,
        thirdPermission: Long,
    ): Flow<PermissionTriple?> = _db.queryOneFlow("""
        SELECT ${hasPermissionSql(":clazzUid", ":firstPermission")} AS firstPermission,
               ${hasPermissionSql(":clazzUid", ":secondPermission")} AS secondPermission,
               ${hasPermissionSql(":clazzUid", ":thirdPermission")} AS thirdPermission""",
        PermissionTriple.serializer(), "accountPersonUid" to accountPersonUid, "clazzUid" to clazzUid,
        "firstPermission" to firstPermission, "secondPermission" to secondPermission,
        "thirdPermission" to thirdPermission)

    /**
     * Suspend form of personHasPermissionWithClazzAsFlow2; null becomes false.
     */
    override suspend fun personHasPermissionWithClazzAsync2(
        accountPersonUid: Long,
        clazzUid: Long,
        permission: Long,
    ): Boolean = _db.queryOne("SELECT ${hasPermissionSql(":clazzUid", ":permission")}", Boolean.serializer(),
        "accountPersonUid" to accountPersonUid, "clazzUid" to clazzUid, "permission" to permission) ?: false

    /**
     * Returns rows naming the person directly, or naming the role of any enrolment they hold in
     * that row's course. Unlike hasPermissionSql, this ignores cpIsDeleted, the enrolment's active
     * flag and its date left, so it can return rows that grant nothing now. With accountPersonUid
     * 0, only the enrolment branch can match.
     */
    override suspend fun findApplicableCoursePermissionEntitiesForAccountPerson(
        accountPersonUid: Long,
    ): List<CoursePermission> = _db.query("""
        SELECT CoursePermission.* FROM CoursePermission
         WHERE (:accountPersonUid != 0 AND CoursePermission.cpToPersonUid = :accountPersonUid)
            OR EXISTS (SELECT 1 FROM ClazzEnrolment _e
                        WHERE _e.clazzEnrolmentClazzUid = CoursePermission.cpClazzUid
                          AND _e.clazzEnrolmentPersonUid = :accountPersonUid
                          AND _e.clazzEnrolmentRole = CoursePermission.cpToEnrolmentRole)""",
        CoursePermission.serializer(), "accountPersonUid" to accountPersonUid)

    /**
     * The active user's submitter uid is their person uid when the assignment is individual and they are an
     * active student, or their group number in the assignment's group set; 0 when they submit nothing.
     * canMark: learning-record edit permission or a peer-review allocation to [submitterUid];
     * canView: canMark, learning-record view permission, or being that submitter.
     */
    override fun userPermissionsForAssignmentSubmitterUid(
        accountPersonUid: Long,
        assignmentUid: Long,
        clazzUid: Long,
        submitterUid: Long,
    ): Flow<AssignmentPermissionAndActiveUserSubmitterUid?> = _db.queryOneFlow("""
        SELECT _p.canMark AS canMark,
               (_p.canMark OR _p.canViewAll OR (_p.submitter != 0 AND _p.submitter = :submitterUid)) AS canView,
               _p.submitter AS activeUserSubmitterUid
          FROM (SELECT _s.submitter AS submitter,
                       (${hasPermissionSql(":clazzUid", "$PERMISSION_LEARNINGRECORD_EDIT")}
                        OR EXISTS (SELECT 1 FROM PeerReviewerAllocation
                                    WHERE praAssignmentUid = :assignmentUid AND praActive = 1 AND _s.submitter != 0
                                      AND praMarkerSubmitterUid = _s.submitter
                                      AND praToMarkerSubmitterUid = :submitterUid)) AS canMark,
                       ${hasPermissionSql(":clazzUid", "$PERMISSION_LEARNINGRECORD_VIEW")} AS canViewAll
                  FROM (SELECT CASE WHEN COALESCE((SELECT caGroupUid FROM ClazzAssignment WHERE caUid = :assignmentUid), 0) = 0
                               THEN (CASE WHEN EXISTS (SELECT 1 FROM ClazzEnrolment
                                                        WHERE clazzEnrolmentClazzUid = :clazzUid
                                                          AND clazzEnrolmentPersonUid = :accountPersonUid
                                                          AND clazzEnrolmentRole = $ROLE_STUDENT
                                                          AND clazzEnrolmentActive = 1)
                                          THEN :accountPersonUid ELSE 0 END)
                               ELSE COALESCE((SELECT cgmGroupNumber FROM CourseGroupMember
                                               WHERE cgmSetUid = (SELECT caGroupUid FROM ClazzAssignment WHERE caUid = :assignmentUid)
                                                 AND cgmPersonUid = :accountPersonUid), 0)
                               END AS submitter) _s) _p""",
        AssignmentPermissionAndActiveUserSubmitterUid.serializer(), "accountPersonUid" to accountPersonUid,
        "assignmentUid" to assignmentUid, "clazzUid" to clazzUid, "submitterUid" to submitterUid)

    /**
     * The CoursePermission rows (deleted or not) of the courses matching [clazzCondition] that name the person
     * bound to :accountPersonUid or the role of one of their enrolments, each with that enrolment.
     */
    private fun entitiesSql(clazzCondition: String) = """
        SELECT CoursePermission.*, ClazzEnrolment.*
          FROM CoursePermission
          LEFT JOIN ClazzEnrolment
                 ON ClazzEnrolment.clazzEnrolmentClazzUid = CoursePermission.cpClazzUid
                AND ClazzEnrolment.clazzEnrolmentPersonUid = :accountPersonUid
                AND ClazzEnrolment.clazzEnrolmentRole = CoursePermission.cpToEnrolmentRole
         WHERE $clazzCondition
           AND (ClazzEnrolment.clazzEnrolmentUid IS NOT NULL
                OR (:accountPersonUid != 0 AND CoursePermission.cpToPersonUid = :accountPersonUid))"""

    /**
     * Holds role codes, permission bits and SQL fragments, which CourseGroupMemberDao_JdbcImpl
     * also imports. hasPermissionSql compares clazzEnrolmentDateLeft with strftime('%s', 'now') *
     * 1000, the current time in epoch milliseconds, so left dates are in milliseconds and 0 means
     * not left. Its :accountPersonUid != 0 guards mean person 0 can match only role rows through
     * enrolments, never person rows or SystemPermission.
     */
    companion object {

        /**
         * Compared with clazzEnrolmentRole and cpToEnrolmentRole; userHasEnrolmentEditPermission
         * uses it to choose between the student and teacher enrolment permissions.
         */
        const val ROLE_STUDENT = 1000

        /**
         * Role code for clazzEnrolmentRole values; any non-student role, this one included, is
         * edited under PERMISSION_MANAGE_TEACHER_ENROLMENT.
         */
        const val ROLE_TEACHER = 1001

        /**
         * Permission flags are distinct powers of two, so they combine with or. Because (flag & p)
         * must equal p, a cpPermissionsFlag of 129 (1 or 128) passes checks for 1, 128 and 129 but
         * fails 256.
         */
        const val PERMISSION_COURSE_VIEW = 1L

        const val PERMISSION_COURSE_EDIT = 2L

        /**
         * Needed to edit an enrolment whose role is ROLE_STUDENT.
         */
        const val PERMISSION_MANAGE_STUDENT_ENROLMENT = 8L

        /**
         * Needed to edit an enrolment of any other role.
         */
        const val PERMISSION_MANAGE_TEACHER_ENROLMENT = 16L

        /**
         * Lets a person view every submitter's work in userPermissionsForAssignmentSubmitterUid
         * and see any group in findByCourseGroupSetAndGroupNumAsync.
         */
        const val PERMISSION_LEARNINGRECORD_VIEW = 128L

        /**
         * Grants canMark for any submitter in userPermissionsForAssignmentSubmitterUid, and
         * canMark in turn implies canView.
         */
        const val PERMISSION_LEARNINGRECORD_EDIT = 256L

        /**
         * SQL, true when the person bound to :accountPersonUid holds every bit of [permission] (an SQL
         * expression) in the course [clazzUid] (an SQL expression): a live CoursePermission row of that course
         * names the person or the role of one of their active enrolments (active flag set, not left yet) and
         * has the bits, or a live SystemPermission row of the person has them (grants them in every course).
         */
        fun hasPermissionSql(clazzUid: String, permission: String) = """
            (EXISTS (SELECT 1 FROM CoursePermission _cp
                      WHERE _cp.cpClazzUid = $clazzUid AND _cp.cpIsDeleted = 0
                        AND (_cp.cpPermissionsFlag & $permission) = $permission
                        AND ((:accountPersonUid != 0 AND _cp.cpToPersonUid = :accountPersonUid)
                             OR EXISTS (SELECT 1 FROM ClazzEnrolment _ce
                                         WHERE _ce.clazzEnrolmentClazzUid = _cp.cpClazzUid
                                           AND _ce.clazzEnrolmentPersonUid = :accountPersonUid
                                           AND _ce.clazzEnrolmentRole = _cp.cpToEnrolmentRole
                                           AND _ce.clazzEnrolmentActive = 1
                                           AND (_ce.clazzEnrolmentDateLeft = 0
                                                OR _ce.clazzEnrolmentDateLeft > strftime('%s', 'now') * 1000))))
             OR EXISTS (SELECT 1 FROM SystemPermission _sp
                         WHERE :accountPersonUid != 0 AND _sp.spToPersonUid = :accountPersonUid
                           AND _sp.spIsDeleted = 0 AND (_sp.spPermissionsFlag & $permission) = $permission))"""

        /**
         * Calls hasPermissionSql twice with different bound names, so callers bind firstPermission
         * and secondPermission besides accountPersonUid and clazzUid. It is a val because it is
         * interpolated.
         */
        private val PAIR_SQL = """
            SELECT ${hasPermissionSql(":clazzUid", ":firstPermission")} AS firstPermission,
                   ${hasPermissionSql(":clazzUid", ":secondPermission")} AS secondPermission"""
    }
}
