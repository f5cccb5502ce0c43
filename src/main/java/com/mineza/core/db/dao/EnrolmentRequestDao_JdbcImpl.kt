/*
 * Implements the enrolment request lookups as SQL on MinezaDatabase. Every query treats
 * statusFilter 0 as no filter, through (:statusFilter = 0 OR erStatus = :statusFilter); any other
 * value must equal erStatus exactly. The one-shot list comes from query, the person's own requests
 * from queryFlow, and the course's request list from queryPagingSource. Deleted requests are
 * always dropped except when findPendingEnrolmentsForCourse gets includeDeleted true.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import com.mineza.core.db.MinezaDatabase
import com.mineza.lib.db.composites.EnrolmentRequestAndCoursePic
import com.mineza.lib.db.composites.EnrolmentRequestAndPersonDetails
import com.mineza.lib.db.entities.EnrolmentRequest
import kotlinx.coroutines.flow.Flow

/**
 * The search matches erPersonFullname when it is set. Otherwise it matches the Person row's first
 * names and last name joined by a space, so searchText "ann" finds "Joanne Smith", and an empty
 * searchText matches every row. Each ORDER BY CASE is null unless its sortOrder is chosen, so only
 * one of the first three keys varies. Example: sortOrder 3 sorts by erRequestTime ascending, then
 * by erPersonFullname, then by erUid. Pictures are joined on the course or person uid itself, and
 * the LEFT JOINs keep requests that lack those rows.
 */
class EnrolmentRequestDao_JdbcImpl(private val _db: MinezaDatabase) : EnrolmentRequestDao() {

    /** The person's undeleted requests to join that course with that status (0 = any status). */
    override suspend fun findByClazzAndPerson(
        personUid: Long,
        clazzUid: Long,
        statusFilter: Int,
    ): List<EnrolmentRequest> = _db.query("""
        SELECT * FROM EnrolmentRequest
         WHERE erPersonUid = :personUid AND erClazzUid = :clazzUid AND erDeleted = 0
           AND (:statusFilter = 0 OR erStatus = :statusFilter)""",
        EnrolmentRequest.serializer(), "personUid" to personUid, "clazzUid" to clazzUid, "statusFilter" to statusFilter)

    /** The person's own undeleted requests (statusFilter 0 = any status), newest first, with the course picture. */
    override fun findRequestsForUserAsFlow(
        accountPersonUid: Long,
        statusFilter: Int,
    ): Flow<List<EnrolmentRequestAndCoursePic>> = _db.queryFlow("""
        SELECT EnrolmentRequest.*, CoursePicture.*
          FROM EnrolmentRequest
          LEFT JOIN CoursePicture ON CoursePicture.coursePictureUid = EnrolmentRequest.erClazzUid
         WHERE EnrolmentRequest.erPersonUid = :accountPersonUid AND EnrolmentRequest.erDeleted = 0
           AND (:statusFilter = 0 OR EnrolmentRequest.erStatus = :statusFilter)
         ORDER BY EnrolmentRequest.erRequestTime DESC""",
        EnrolmentRequestAndCoursePic.serializer(), "accountPersonUid" to accountPersonUid, "statusFilter" to statusFilter)

    /**
     * Requests to join the course (statusFilter 0 = any status), whose requester's name contains [searchText];
     * [sortOrder]: 2 name descending, 3 oldest first, 4 newest first, else name ascending.
     */
    override fun findPendingEnrolmentsForCourse(
        clazzUid: Long,
        includeDeleted: Boolean,
        statusFilter: Int,
        searchText: String,
        sortOrder: Int,
    ): PagingSource<Int, EnrolmentRequestAndPersonDetails> = _db.queryPagingSource("""
        SELECT EnrolmentRequest.*, Person.*, PersonPicture.*
          FROM EnrolmentRequest
          LEFT JOIN Person ON Person.personUid = EnrolmentRequest.erPersonUid
          LEFT JOIN PersonPicture ON PersonPicture.personPictureUid = EnrolmentRequest.erPersonUid
         WHERE EnrolmentRequest.erClazzUid = :clazzUid
           AND (:includeDeleted OR EnrolmentRequest.erDeleted = 0)
           AND (:statusFilter = 0 OR EnrolmentRequest.erStatus = :statusFilter)
           AND COALESCE(EnrolmentRequest.erPersonFullname,
                        COALESCE(Person.firstNames, '') || ' ' || COALESCE(Person.lastName, '')) LIKE '%' || :searchText || '%'
         ORDER BY CASE WHEN :sortOrder = 2 THEN EnrolmentRequest.erPersonFullname END DESC,
                  CASE WHEN :sortOrder = 3 THEN EnrolmentRequest.erRequestTime END ASC,
                  CASE WHEN :sortOrder = 4 THEN EnrolmentRequest.erRequestTime END DESC,
                  EnrolmentRequest.erPersonFullname, EnrolmentRequest.erUid""",
        EnrolmentRequestAndPersonDetails.serializer(), "clazzUid" to clazzUid, "includeDeleted" to includeDeleted,
        "statusFilter" to statusFilter, "searchText" to searchText, "sortOrder" to sortOrder)
}
