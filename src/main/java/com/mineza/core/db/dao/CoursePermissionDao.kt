/*
 * Declares course permission storage and the checks of what an account person may do in a course,
 * returned as booleans, pairs, triples or the underlying rows; CoursePermissionDao_JdbcImpl
 * implements them with a shared SQL fragment.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import com.mineza.lib.db.composites.AssignmentPermissionAndActiveUserSubmitterUid
import com.mineza.lib.db.composites.CoursePermissionAndEnrolment
import com.mineza.lib.db.composites.CoursePermissionAndListDetail
import com.mineza.lib.db.composites.PermissionPair
import com.mineza.lib.db.composites.PermissionTriple
import com.mineza.lib.db.entities.CoursePermission
import kotlinx.coroutines.flow.Flow

/**
 * Data access for course permissions (CoursePermission) and the checks of what a person may do in a course.
 */
abstract class CoursePermissionDao {

    /**
     * includeDeleted = true also lists rows soft-deleted through setDeleted.
     */
    abstract fun findByClazzUidAsPagingSource(
        clazzUid: Long,
        includeDeleted: Boolean,
    ): PagingSource<Int, CoursePermissionAndListDetail>

    /**
     * Both the uid and the course must match, so a uid from another course gives null.
     */
    abstract suspend fun findByUidAndClazzUid(uid: Long, clazzUid: Long): CoursePermission?

    abstract fun findByUidAndClazzUidAsFlow(uid: Long, clazzUid: Long): Flow<CoursePermission?>

    abstract suspend fun upsertAsync(coursePermission: CoursePermission)

    abstract suspend fun setDeleted(cpUid: Long, isDeleted: Boolean, updateTime: Long)

    abstract suspend fun personHasPermissionWithClazzByEnrolmentUidEntities2(
        accountPersonUid: Long,
        clazzEnrolmentUid: Long,
    ): List<CoursePermissionAndEnrolment>

    abstract suspend fun userHasEnrolmentEditPermission(accountPersonUid: Long, clazzEnrolmentUid: Long): Boolean

    abstract suspend fun personHasPermissionWithClazzEntities2(
        accountPersonUid: Long,
        clazzUid: Long,
    ): List<CoursePermissionAndEnrolment>

    /**
     * permission is a bit mask; in the JDBC class the check passes only when every set bit is
     * granted.
     */
    abstract fun personHasPermissionWithClazzAsFlow2(
        accountPersonUid: Long,
        clazzUid: Long,
        permission: Long,
    ): Flow<Boolean>

    abstract fun personHasPermissionWithClazzPairAsFlow(
        accountPersonUid: Long,
        clazzUid: Long,
        firstPermission: Long,
        secondPermission: Long,
    ): Flow<PermissionPair?>

    abstract suspend fun personHasPermissionWithClazzPairAsync(
        accountPersonUid: Long,
        clazzUid: Long,
        firstPermission: Long,
        secondPermission: Long,
    ): PermissionPair?

    abstract fun personHasPermissionWithClazzTripleAsFlow(
        accountPersonUid: Long,
        clazzUid: Long,
        firstPermission: Long,
        secondPermission: Long,
        thirdPermission: Long,
    ): Flow<PermissionTriple?>

    abstract suspend fun personHasPermissionWithClazzAsync2(
        accountPersonUid: Long,
        clazzUid: Long,
        permission: Long,
    ): Boolean

    abstract suspend fun findApplicableCoursePermissionEntitiesForAccountPerson(
        accountPersonUid: Long,
    ): List<CoursePermission>

    /**
     * In the JDBC class, for an individual assignment an active student with person uid 42 gets
     * activeUserSubmitterUid 42 and may view submitter 42's work with no other grant. For a group
     * assignment, a member of group 3 gets 3. A person in no group gets 0, which never counts as
     * owning or peer-reviewing a submission.
     */
    abstract fun userPermissionsForAssignmentSubmitterUid(
        accountPersonUid: Long,
        assignmentUid: Long,
        clazzUid: Long,
        submitterUid: Long,
    ): Flow<AssignmentPermissionAndActiveUserSubmitterUid?>
}
