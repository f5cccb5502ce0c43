/*
 * Declares reads of submission files, each returned with transfer-job fields, and writes that
 * replace a file's uri or flip its deleted flag while stamping a new update time;
 * CourseAssignmentSubmissionFileDao_JdbcImpl implements them.
 */
package com.mineza.core.db.dao

import com.mineza.lib.db.composites.CourseAssignmentSubmissionFileAndTransferJob
import com.mineza.lib.db.entities.CourseAssignmentSubmissionFile
import kotlinx.coroutines.flow.Flow

/**
 * Data access for files attached to assignment submissions (CourseAssignmentSubmissionFile).
 */
abstract class CourseAssignmentSubmissionFileDao {

    abstract suspend fun insertListAsync(entityList: List<CourseAssignmentSubmissionFile>)

    abstract fun getBySubmissionUid(submissionUid: Long): Flow<List<CourseAssignmentSubmissionFileAndTransferJob>>

    abstract fun getByAssignmentUidAndPersonUid(
        accountPersonUid: Long,
        assignmentUid: Long,
    ): Flow<List<CourseAssignmentSubmissionFileAndTransferJob>>

    /**
     * submitterUid precedes assignmentUid; both are Long, so swapped arguments still compile.
     */
    abstract fun getAllSubmissionFilesFromSubmitterAsFlow(
        submitterUid: Long,
        assignmentUid: Long,
    ): Flow<List<CourseAssignmentSubmissionFileAndTransferJob>>

    abstract suspend fun updateUri(casaUid: Long, uri: String, updateTime: Long)

    /**
     * In the JDBC class this is a soft delete: the row stays, and only casaDeleted and
     * casaTimestamp change.
     */
    abstract suspend fun setDeleted(casaUid: Long, deleted: Boolean, updateTime: Long)

    abstract fun insert(entity: CourseAssignmentSubmissionFile): Long

    abstract suspend fun insertAsync(entity: CourseAssignmentSubmissionFile): Long

    abstract fun insertList(entityList: List<CourseAssignmentSubmissionFile>)

    abstract fun update(entity: CourseAssignmentSubmissionFile)
}
