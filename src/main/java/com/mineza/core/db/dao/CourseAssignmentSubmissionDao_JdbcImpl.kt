/*
 * Implements the submission DAO as SQL run through MinezaDatabase, passing named parameters as
 * name-to-value pairs and decoding rows with the entity's serializer. The companion object holds
 * two query strings: one is keyed by an explicit submitter uid, and one resolves the account
 * person's submitter with the AssignmentSql fragments. Each string serves both a list read and a
 * single-row read, and the single read appends LIMIT 1 after the newest-first ORDER BY so it
 * yields the latest submission. Counts, the status read and the no-submission checks default a
 * null result to 0 or true, and the async writes forward to the blocking ones.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import com.mineza.core.db.MinezaDatabase
import com.mineza.core.db.dao.AssignmentSql.MY_SUBMITTER
import com.mineza.core.db.dao.AssignmentSql.OF_ASSIGNMENT
import com.mineza.core.db.dao.AssignmentSql.submissionStatus
import com.mineza.core.db.dao.AssignmentSql.submittersCte
import com.mineza.lib.db.entities.CourseAssignmentSubmission
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.serializer

class CourseAssignmentSubmissionDao_JdbcImpl(private val _db: MinezaDatabase) : CourseAssignmentSubmissionDao() {

    /**
     * Forwards to the blocking insertList; no coroutine context switch happens here.
     */
    override suspend fun insertListAsync(entityList: List<CourseAssignmentSubmission>) = insertList(entityList)

    /**
     * Ties on casTimestamp fall back to casUid DESC, so two submissions stamped at the same moment
     * still come out in a fixed order.
     */
    override fun getAllSubmissionsFromSubmitter(
        assignmentUid: Long,
        submitterUid: Long,
    ): PagingSource<Int, CourseAssignmentSubmission> = _db.queryPagingSource("""
        SELECT * FROM CourseAssignmentSubmission
         WHERE casAssignmentUid = :assignmentUid AND casSubmitterUid = :submitterUid
         ORDER BY casTimestamp DESC, casUid DESC""", CourseAssignmentSubmission.serializer(),
        "assignmentUid" to assignmentUid, "submitterUid" to submitterUid)

    /** Submissions of the person's submitter (the person, or their group), newest first. */
    override fun getAllSubmissionsForUser(
        accountPersonUid: Long,
        assignmentUid: Long,
    ): Flow<List<CourseAssignmentSubmission>> = _db.queryFlow(MY_SUBMISSIONS_SQL, CourseAssignmentSubmission.serializer(),
        "accountPersonUid" to accountPersonUid, "assignmentUid" to assignmentUid)

    override fun getAllSubmissionsFromSubmitterAsFlow(
        submitterUid: Long,
        assignmentUid: Long,
    ): Flow<List<CourseAssignmentSubmission>> = _db.queryFlow(SUBMITTER_SUBMISSIONS_SQL,
        CourseAssignmentSubmission.serializer(), "submitterUid" to submitterUid, "assignmentUid" to assignmentUid)

    /**
     * MY_SUBMISSIONS_SQL sorts newest first, so LIMIT 1 keeps the latest row; null when the
     * submitter has none.
     */
    override suspend fun getLatestSubmissionForUserAsync(
        accountPersonUid: Long,
        assignmentUid: Long,
    ): CourseAssignmentSubmission? = _db.queryOne("$MY_SUBMISSIONS_SQL LIMIT 1", CourseAssignmentSubmission.serializer(),
        "accountPersonUid" to accountPersonUid, "assignmentUid" to assignmentUid)

    /**
     * Reuses the latest-submission read, so it costs one row fetch and is false exactly when that
     * read is null.
     */
    override suspend fun doesUserHaveSubmissions(accountPersonUid: Long, assignmentUid: Long): Boolean =
        getLatestSubmissionForUserAsync(accountPersonUid, assignmentUid) != null

    /** The submitter's files (not deleted) for the assignment. */
    override suspend fun countFileSubmissionFromStudent(assignmentUid: Long, submitterUid: Long): Int =
        _db.queryOne("""
            SELECT COUNT(*) FROM CourseAssignmentSubmissionFile
             WHERE casaCaUid = :assignmentUid AND casaSubmitterUid = :submitterUid AND casaDeleted = 0""",
            Int.serializer(), "assignmentUid" to assignmentUid, "submitterUid" to submitterUid) ?: 0

    /**
     * COUNT(*) without GROUP BY yields one row even when nothing matches, so the result is 0 then;
     * the elvis only covers a null decode.
     */
    override suspend fun countSubmissionsFromSubmitter(assignmentUid: Long, submitterUid: Long): Int =
        _db.queryOne("""
            SELECT COUNT(*) FROM CourseAssignmentSubmission
             WHERE casAssignmentUid = :assignmentUid AND casSubmitterUid = :submitterUid""",
            Int.serializer(), "assignmentUid" to assignmentUid, "submitterUid" to submitterUid) ?: 0

    /** 2 = marked, 1 = submitted, 0 = not submitted. */
    override fun getStatusOfAssignmentForSubmitter(assignmentUid: Long, submitterUid: Long): Flow<Int> =
        _db.queryOneFlow("SELECT ${submissionStatus(":submitterUid")}", Int.serializer(),
            "assignmentUid" to assignmentUid, "submitterUid" to submitterUid).map { it ?: 0 }

    /**
     * Uses the same newest-first order as the list form, cut to one row; null when the submitter
     * has nothing for the assignment.
     */
    override suspend fun findLastSubmissionFromStudent(
        submitterUid: Long,
        assignmentUid: Long,
    ): CourseAssignmentSubmission? = _db.queryOne("$SUBMITTER_SUBMISSIONS_SQL LIMIT 1",
        CourseAssignmentSubmission.serializer(), "submitterUid" to submitterUid, "assignmentUid" to assignmentUid)

    /**
     * NOT EXISTS gives true when nobody has submitted anything for the assignment; a null result
     * is also read as true.
     */
    override fun checkNoSubmissionsMade(assignmentUid: Long): Flow<Boolean> =
        _db.queryOneFlow(NO_SUBMISSIONS_SQL, Boolean.serializer(), "assignmentUid" to assignmentUid).map { it ?: true }

    override suspend fun checkNoSubmissionsMadeAsync(assignmentUid: Long): Boolean =
        _db.queryOne(NO_SUBMISSIONS_SQL, Boolean.serializer(), "assignmentUid" to assignmentUid) ?: true

    override fun checkNoSubmissionsMadeFlow(assignmentUid: Long): Flow<Boolean> = checkNoSubmissionsMade(assignmentUid)

    /**
     * Emits null while no row has that casUid.
     */
    override fun findByUidAsFlow(submissionUid: Long): Flow<CourseAssignmentSubmission?> =
        _db.queryOneFlow("SELECT * FROM CourseAssignmentSubmission WHERE casUid = :uid",
            CourseAssignmentSubmission.serializer(), "uid" to submissionUid)

    /** Submissions the person made themselves (casSubmitterPersonUid), newest first. */
    override fun findByAssignmentUidAndAccountPersonUid(
        accountPersonUid: Long,
        assignmentUid: Long,
    ): Flow<List<CourseAssignmentSubmission>> = _db.queryFlow("""
        SELECT * FROM CourseAssignmentSubmission
         WHERE casAssignmentUid = :assignmentUid AND casSubmitterPersonUid = :accountPersonUid
         ORDER BY casTimestamp DESC, casUid DESC""", CourseAssignmentSubmission.serializer(),
        "assignmentUid" to assignmentUid, "accountPersonUid" to accountPersonUid)

    override fun insert(entity: CourseAssignmentSubmission): Long =
        _db.insert(entity, CourseAssignmentSubmission.serializer())

    override suspend fun insertAsync(entity: CourseAssignmentSubmission): Long = insert(entity)

    override fun insertList(entityList: List<CourseAssignmentSubmission>) {
        _db.insertList(entityList, CourseAssignmentSubmission.serializer())
    }

    override fun update(entity: CourseAssignmentSubmission) {
        _db.update(entity, CourseAssignmentSubmission.serializer())
    }

    /**
     * Query text shared by several methods, so one edit changes a list read and its LIMIT 1
     * single-row twin together.
     */
    companion object {

        private const val SUBMITTER_SUBMISSIONS_SQL = """
            SELECT * FROM CourseAssignmentSubmission
             WHERE casAssignmentUid = :assignmentUid AND casSubmitterUid = :submitterUid
             ORDER BY casTimestamp DESC, casUid DESC"""

        /**
         * A val, not const, because it is assembled from submittersCte(OF_ASSIGNMENT) and
         * MY_SUBMITTER when the companion object is initialised. Its parameters are bound as
         * :accountPersonUid and :assignmentUid, which both methods using this string pass.
         */
        private val MY_SUBMISSIONS_SQL = """${submittersCte(OF_ASSIGNMENT)}
            SELECT CourseAssignmentSubmission.* FROM CourseAssignmentSubmission
             WHERE casAssignmentUid = :assignmentUid AND casSubmitterUid = $MY_SUBMITTER
             ORDER BY casTimestamp DESC, casUid DESC"""

        /**
         * Yields one boolean row for any assignment uid, including one that has no row anywhere.
         */
        private const val NO_SUBMISSIONS_SQL =
            "SELECT NOT EXISTS (SELECT 1 FROM CourseAssignmentSubmission WHERE casAssignmentUid = :assignmentUid)"
    }
}
