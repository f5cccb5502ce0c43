/*
 * Declares the enrolment queries: one enrolment with its leaving reason, a person's enrolments in
 * a course at a given time, member lists by role (paged, and a gradebook variant), the enrolments
 * or actors behind one page of such a list, and plain lookups by course and role or by person. The
 * _limit/_offset methods take the same role, sort, search, filter and time arguments as the paging
 * lists, so a caller can fetch data for the members on a chosen page.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import com.mineza.lib.db.composites.ClazzEnrolmentWithLeavingReason
import com.mineza.lib.db.composites.PersonAndClazzMemberListDetails
import com.mineza.lib.db.entities.ClazzEnrolment
import com.mineza.lib.db.entities.xapi.ActorEntity

/**
 * Data access for course enrolments (ClazzEnrolment), member lists and gradebook rows.
 */
abstract class ClazzEnrolmentDao {

    abstract suspend fun findEnrolmentWithLeavingReason(enrolmentUid: Long): ClazzEnrolmentWithLeavingReason?

    abstract suspend fun getAllEnrolmentsAtTimeByClazzAndPerson(
        clazzUid: Long,
        accountPersonUid: Long,
        time: Long,
    ): List<ClazzEnrolment>

    /**
     * roleId, sortOrder and filter are integer codes interpreted by the implementation's SQL. A
     * null searchText matches every member.
     */
    abstract fun findByClazzUidAndRole(
        clazzUid: Long,
        roleId: Int,
        sortOrder: Int,
        searchText: String?,
        filter: Int,
        accountPersonUid: Long,
        currentTime: Long,
        permission: Long,
    ): PagingSource<Int, PersonAndClazzMemberListDetails>

    /**
     * Returns the course's enrolments with roleId, gated by the caller-supplied permission rather
     * than a fixed one.
     */
    abstract suspend fun findEnrolmentsByClazzUidAndRole(
        clazzUid: Long,
        accountPersonUid: Long,
        roleId: Int,
        permission: Long,
    ): List<ClazzEnrolment>

    /**
     * Takes no permission argument; the implementation supplies the learning-record view
     * permission itself.
     */
    abstract fun findByClazzUidAndRoleForGradebook(
        clazzUid: Long,
        roleId: Int,
        sortOrder: Int,
        searchText: String?,
        filter: Int,
        accountPersonUid: Long,
        currentTime: Long,
    ): PagingSource<Int, PersonAndClazzMemberListDetails>

    abstract suspend fun findEnrolmentsByClazzUidAndRolePaged(
        clazzUid: Long,
        roleId: Int,
        sortOrder: Int,
        searchText: String?,
        filter: Int,
        accountPersonUid: Long,
        currentTime: Long,
        permission: Long,
        _limit: Int,
        _offset: Int,
    ): List<ClazzEnrolment>

    /**
     * Returns actor entities rather than enrolments, for the same member page shape as
     * findByClazzUidAndRoleForGradebook.
     */
    abstract suspend fun findActorEntitiesForGradebook(
        clazzUid: Long,
        roleId: Int,
        sortOrder: Int,
        searchText: String?,
        filter: Int,
        accountPersonUid: Long,
        currentTime: Long,
        _limit: Int,
        _offset: Int,
    ): List<ActorEntity>

    /**
     * Applies no permission argument, so callers must gate access themselves.
     */
    abstract suspend fun findAllEnrolmentsByClazzUidAndRole(clazzUid: Long, roleId: Int): List<ClazzEnrolment>

    abstract suspend fun findByAccountPersonUidAndClazzUid(accountPersonUid: Long, clazzUid: Long): List<ClazzEnrolment>

    /**
     * Used to gather the enrolments needed to decide whether the account person may view
     * personUid.
     */
    abstract suspend fun findClazzEnrolmentEntitiesForPersonViewPermissionCheck(
        accountPersonUid: Long,
        personUid: Long,
    ): List<ClazzEnrolment>
}
