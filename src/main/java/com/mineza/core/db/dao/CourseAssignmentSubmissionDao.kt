/*
 * Declares the reads and writes on assignment submissions that the rest of the program calls, and
 * CourseAssignmentSubmissionDao_JdbcImpl supplies each one in SQL. Reads come in paged, Flow and
 * suspend forms. Each is keyed by an assignment plus either an explicit submitter uid or the
 * account person, whose submitter the query works out.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import com.mineza.lib.db.entities.CourseAssignmentSubmission
import kotlinx.coroutines.flow.Flow

/**
 * Data access for assignment submissions (CourseAssignmentSubmission).
 */
abstract class CourseAssignmentSubmissionDao {

    abstract suspend fun insertListAsync(entityList: List<CourseAssignmentSubmission>)

    /**
     * Takes assignmentUid before submitterUid, the reverse of
     * getAllSubmissionsFromSubmitterAsFlow; both are Long, so a call with the arguments swapped
     * still compiles.
     */
    abstract fun getAllSubmissionsFromSubmitter(
        assignmentUid: Long,
        submitterUid: Long,
    ): PagingSource<Int, CourseAssignmentSubmission>

    abstract fun getAllSubmissionsForUser(
        accountPersonUid: Long,
        assignmentUid: Long,
    ): Flow<List<CourseAssignmentSubmission>>

    /**
     * submitterUid comes first here; getAllSubmissionsFromSubmitter uses the other order.
     */
    abstract fun getAllSubmissionsFromSubmitterAsFlow(
        submitterUid: Long,
        assignmentUid: Long,
    ): Flow<List<CourseAssignmentSubmission>>

    /**
     * Null when the person's submitter has no submission for the assignment.
     */
    abstract suspend fun getLatestSubmissionForUserAsync(
        accountPersonUid: Long,
        assignmentUid: Long,
    ): CourseAssignmentSubmission?

    abstract suspend fun doesUserHaveSubmissions(accountPersonUid: Long, assignmentUid: Long): Boolean

    abstract suspend fun countFileSubmissionFromStudent(assignmentUid: Long, submitterUid: Long): Int

    abstract suspend fun countSubmissionsFromSubmitter(assignmentUid: Long, submitterUid: Long): Int

    abstract fun getStatusOfAssignmentForSubmitter(assignmentUid: Long, submitterUid: Long): Flow<Int>

    abstract suspend fun findLastSubmissionFromStudent(
        submitterUid: Long,
        assignmentUid: Long,
    ): CourseAssignmentSubmission?

    abstract fun checkNoSubmissionsMade(assignmentUid: Long): Flow<Boolean>

    abstract suspend fun checkNoSubmissionsMadeAsync(assignmentUid: Long): Boolean

    /**
     * Gives the same result as checkNoSubmissionsMade; the JDBC class simply forwards to it.
     */
    abstract fun checkNoSubmissionsMadeFlow(assignmentUid: Long): Flow<Boolean>

    abstract fun findByUidAsFlow(submissionUid: Long): Flow<CourseAssignmentSubmission?>

    abstract fun findByAssignmentUidAndAccountPersonUid(
        accountPersonUid: Long,
        assignmentUid: Long,
    ): Flow<List<CourseAssignmentSubmission>>

    abstract fun insert(entity: CourseAssignmentSubmission): Long

    abstract suspend fun insertAsync(entity: CourseAssignmentSubmission): Long

    abstract fun insertList(entityList: List<CourseAssignmentSubmission>)

    abstract fun update(entity: CourseAssignmentSubmission)
}
