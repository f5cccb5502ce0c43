/*
 * Implements the submission-file DAO as SQL on MinezaDatabase. Each read selects only
 * CourseAssignmentSubmissionFile columns, decodes them as
 * CourseAssignmentSubmissionFileAndTransferJob, keeps rows with casaDeleted = 0 and sorts by
 * ascending casaUid. As a result, a file hidden with setDeleted(true) drops out of every read here
 * and comes back after setDeleted(false). Both updates pick their row by casaUid and always
 * overwrite casaTimestamp with the given time.
 */
package com.mineza.core.db.dao

import com.mineza.core.db.MinezaDatabase
import com.mineza.core.db.dao.AssignmentSql.MY_SUBMITTER
import com.mineza.core.db.dao.AssignmentSql.OF_ASSIGNMENT
import com.mineza.core.db.dao.AssignmentSql.submittersCte
import com.mineza.lib.db.composites.CourseAssignmentSubmissionFileAndTransferJob
import com.mineza.lib.db.entities.CourseAssignmentSubmissionFile
import kotlinx.coroutines.flow.Flow

/**
 * Reads return files not marked deleted. There is no transfer-job table, so transferJobUid and
 * transferJobStatus stay 0.
 */
class CourseAssignmentSubmissionFileDao_JdbcImpl(private val _db: MinezaDatabase) : CourseAssignmentSubmissionFileDao() {

    /**
     * Forwards to the blocking insertList without switching coroutine context.
     */
    override suspend fun insertListAsync(entityList: List<CourseAssignmentSubmissionFile>) = insertList(entityList)

    /**
     * Returns the files of one submission only, whichever submitter made it.
     */
    override fun getBySubmissionUid(submissionUid: Long): Flow<List<CourseAssignmentSubmissionFileAndTransferJob>> =
        _db.queryFlow("""
            SELECT * FROM CourseAssignmentSubmissionFile
             WHERE casaSubmissionUid = :submissionUid AND casaDeleted = 0 ORDER BY casaUid""",
            CourseAssignmentSubmissionFileAndTransferJob.serializer(), "submissionUid" to submissionUid)

    /** Files of the person's submitter (the person, or their group). */
    override fun getByAssignmentUidAndPersonUid(
        accountPersonUid: Long,
        assignmentUid: Long,
    ): Flow<List<CourseAssignmentSubmissionFileAndTransferJob>> = _db.queryFlow("""${submittersCte(OF_ASSIGNMENT)}
        SELECT CourseAssignmentSubmissionFile.* FROM CourseAssignmentSubmissionFile
         WHERE casaCaUid = :assignmentUid AND casaSubmitterUid = $MY_SUBMITTER AND casaDeleted = 0
         ORDER BY casaUid""", CourseAssignmentSubmissionFileAndTransferJob.serializer(),
        "accountPersonUid" to accountPersonUid, "assignmentUid" to assignmentUid)

    /**
     * Filters on the assignment (casaCaUid) and the submitter, not on a submission, so files from
     * all of the submitter's submissions appear together.
     */
    override fun getAllSubmissionFilesFromSubmitterAsFlow(
        submitterUid: Long,
        assignmentUid: Long,
    ): Flow<List<CourseAssignmentSubmissionFileAndTransferJob>> = _db.queryFlow("""
        SELECT * FROM CourseAssignmentSubmissionFile
         WHERE casaCaUid = :assignmentUid AND casaSubmitterUid = :submitterUid AND casaDeleted = 0
         ORDER BY casaUid""", CourseAssignmentSubmissionFileAndTransferJob.serializer(),
        "submitterUid" to submitterUid, "assignmentUid" to assignmentUid)

    /**
     * When casaUid matches no row, the UPDATE changes nothing.
     */
    override suspend fun updateUri(casaUid: Long, uri: String, updateTime: Long) {
        _db.execute("UPDATE CourseAssignmentSubmissionFile SET casaUri = :uri, casaTimestamp = :updateTime WHERE casaUid = :uid",
            "uri" to uri, "updateTime" to updateTime, "uid" to casaUid)
    }

    /**
     * Passing deleted = false undoes an earlier delete; the file keeps its uri either way.
     */
    override suspend fun setDeleted(casaUid: Long, deleted: Boolean, updateTime: Long) {
        _db.execute("UPDATE CourseAssignmentSubmissionFile SET casaDeleted = :deleted, casaTimestamp = :updateTime WHERE casaUid = :uid",
            "deleted" to deleted, "updateTime" to updateTime, "uid" to casaUid)
    }

    /**
     * Returns the Long that _db.insert yields for the new row.
     */
    override fun insert(entity: CourseAssignmentSubmissionFile): Long =
        _db.insert(entity, CourseAssignmentSubmissionFile.serializer())

    /**
     * Forwards to the blocking insert and returns its Long.
     */
    override suspend fun insertAsync(entity: CourseAssignmentSubmissionFile): Long = insert(entity)

    override fun insertList(entityList: List<CourseAssignmentSubmissionFile>) {
        _db.insertList(entityList, CourseAssignmentSubmissionFile.serializer())
    }

    override fun update(entity: CourseAssignmentSubmissionFile) {
        _db.update(entity, CourseAssignmentSubmissionFile.serializer())
    }
}
