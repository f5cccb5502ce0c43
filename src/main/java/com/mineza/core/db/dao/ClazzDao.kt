/*
 * Declares the course queries: one course by code or uid (as a one-off read, as a Flow, or with
 * holiday calendar and terminology), a paged course list filtered by permission, permission-gated
 * detail views, name and terminology, time zone, courses by name, and roster courses.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import com.mineza.lib.db.composites.ClazzAndDetailPermissions
import com.mineza.lib.db.composites.ClazzAndDisplayDetails
import com.mineza.lib.db.composites.ClazzNameAndTerminology
import com.mineza.lib.db.composites.ClazzWithHolidayCalendarAndAndTerminology
import com.mineza.lib.db.composites.ClazzWithListDisplayDetails
import com.mineza.lib.db.entities.Clazz
import kotlinx.coroutines.flow.Flow

/**
 * Data access for courses (Clazz) and the course details, permissions and terminology shown with them.
 */
abstract class ClazzDao {

    abstract suspend fun findByClazzCode(code: String): Clazz?

    abstract suspend fun findByUidAsync(uid: Long): Clazz?

    abstract fun findByUidAsFlow(uid: Long): Flow<Clazz?>

    abstract suspend fun findByUidWithHolidayCalendarAsync(uid: Long): ClazzWithHolidayCalendarAndAndTerminology?

    abstract fun findClazzesWithPermission(
        searchQuery: String,
        accountPersonUid: Long,
        excludeSelectedClazzList: List<Long>,
        sortOrder: Int,
        filter: Int,
        currentTime: Long,
        permission: Long,
    ): PagingSource<Int, ClazzWithListDisplayDetails>

    /**
     * The value is null both when the course is missing and when the account person may not view
     * it.
     */
    abstract fun clazzAndDetailPermissionsAsFlow(
        accountPersonUid: Long,
        clazzUid: Long,
    ): Flow<ClazzAndDetailPermissions?>

    /**
     * currentTime is accepted alongside the course and person uids. The result is null when the
     * course is missing or the person may not view it.
     */
    abstract fun getClazzWithDisplayDetails(
        clazzUid: Long,
        currentTime: Long,
        accountPersonUid: Long,
    ): Flow<ClazzAndDisplayDetails?>

    abstract fun getClazzNameAndTerminologyAsFlow(clazzUid: Long): Flow<ClazzNameAndTerminology?>

    /**
     * A null result does not show whether the course is missing or only has no time zone set.
     */
    abstract suspend fun getClazzTimeZoneByClazzUidAsync(clazzUid: Long): String?

    abstract suspend fun getCoursesByName(names: List<String>): List<Clazz>

    /**
     * Pass 0 for filterByEnrolledMemberPersonUid to skip the enrolment filter.
     */
    abstract suspend fun findOneRosterUserClazzes(
        accountPersonUid: Long,
        filterByEnrolledMemberPersonUid: Long,
    ): List<Clazz>
}
