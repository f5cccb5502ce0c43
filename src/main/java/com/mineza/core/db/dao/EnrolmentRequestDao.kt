/*
 * Declares the lookups for requests to join a course: one person's requests for one course, a live
 * stream of a person's own requests with course pictures, and a paged, searchable and sortable
 * list of a course's requests.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import com.mineza.lib.db.composites.EnrolmentRequestAndCoursePic
import com.mineza.lib.db.composites.EnrolmentRequestAndPersonDetails
import com.mineza.lib.db.entities.EnrolmentRequest
import kotlinx.coroutines.flow.Flow

/**
 * Data access for requests to join a course (EnrolmentRequest).
 */
abstract class EnrolmentRequestDao {

    /**
     * Takes personUid before clazzUid, the reverse of the order in the name.
     */
    abstract suspend fun findByClazzAndPerson(
        personUid: Long,
        clazzUid: Long,
        statusFilter: Int,
    ): List<EnrolmentRequest>

    abstract fun findRequestsForUserAsFlow(
        accountPersonUid: Long,
        statusFilter: Int,
    ): Flow<List<EnrolmentRequestAndCoursePic>>

    abstract fun findPendingEnrolmentsForCourse(
        clazzUid: Long,
        includeDeleted: Boolean,
        statusFilter: Int,
        searchText: String,
        sortOrder: Int,
    ): PagingSource<Int, EnrolmentRequestAndPersonDetails>
}
