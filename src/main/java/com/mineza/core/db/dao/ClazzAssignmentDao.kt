/*
 * Declares the course assignment operations that callers use, with no bodies of its own.
 * MinezaDatabase.getDaoByClass loads the implementation by adding _JdbcImpl to this class's full
 * name and constructing it with the database, then wraps it in the class named with _DoorWrapper
 * when such a class exists, so the class names must stay in step. Reads come in three shapes:
 * suspend one-shot lookups, Flows that emit again after writes to the tables their SQL names, and
 * one PagingSource for the submitter list. Most methods that take accountPersonUid return only
 * what that person may see.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import com.mineza.lib.db.composites.AssignmentSubmitterUidAndName
import com.mineza.lib.db.composites.ClazzAssignmentAndBlock
import com.mineza.lib.db.entities.AssignmentProgressSummary
import com.mineza.lib.db.entities.AssignmentSubmitterSummary
import com.mineza.lib.db.entities.ClazzAssignment
import com.mineza.lib.db.entities.ClazzAssignmentCourseBlockAndSubmitterUid
import com.mineza.lib.db.entities.ClazzEnrolment
import com.mineza.lib.db.entities.CourseAssignmentMark
import com.mineza.lib.db.entities.CourseAssignmentSubmission
import com.mineza.lib.db.entities.CourseGroupMember
import com.mineza.lib.db.entities.PeerReviewerAllocation
import kotlinx.coroutines.flow.Flow

/**
 * Data access for course assignments (ClazzAssignment), their submitters, group members, marks and peer-review allocations.
 */
abstract class ClazzAssignmentDao {

    abstract fun findClazzAssignment(): ClazzAssignment

    abstract fun findByUidLive(uid: Long): Flow<ClazzAssignment?>

    abstract suspend fun insertListAsync(entityList: List<ClazzAssignment>)

    abstract fun insertList(entityList: List<ClazzAssignment>)

    abstract suspend fun findByUidAsync(uid: Long): ClazzAssignment?

    abstract suspend fun findByUidWithBlockAsync(uid: Long): ClazzAssignmentAndBlock?

    abstract suspend fun getLatestSubmissionTimeAllowed(assignmentUid: Long): Long?

    abstract suspend fun upsertListAsync(entities: List<ClazzAssignment>)

    abstract fun findByUidAndClazzUidAsFlow(uid: Long, clazzUid: Long): Flow<ClazzAssignment?>

    abstract suspend fun findByUidAndClazzUidAsync(assignmentUid: Long, clazzUid: Long): ClazzAssignment?

    abstract suspend fun findEnrolmentsByPersonUidAndAssignmentUid(
        assignmentUid: Long,
        accountPersonUid: Long,
    ): List<ClazzEnrolment>

    abstract suspend fun findCourseGroupMembersByPersonUidAndAssignmentUid(
        assignmentUid: Long,
        accountPersonUid: Long,
    ): List<CourseGroupMember>

    /**
     * Emits null when the assignment is not in course clazzUid, because the summary row is built
     * from the assignment's own row. It emits again after writes to any table that its SQL reads.
     */
    abstract fun getProgressSummaryForAssignment(
        assignmentUid: Long,
        clazzUid: Long,
        accountPersonUid: Long,
        group: String,
    ): Flow<AssignmentProgressSummary?>

    /**
     * cbUid is the assignment's own uid, since an assignment is its own course block; changeTime
     * is stored in caLct.
     */
    abstract suspend fun updateActiveByUid(cbUid: Long, active: Boolean, changeTime: Long)

    abstract suspend fun getMarkingTypeFromAssignment(uid: Long): Int?

    abstract suspend fun getSubmitterUid(assignmentUid: Long, clazzUid: Long, accountPersonUid: Long): Long?

    abstract fun getAssignmentSubmitterSummaryListForAssignment(
        assignmentUid: Long,
        clazzUid: Long,
        accountPersonUid: Long,
        group: String,
        searchText: String,
        sortOption: Int,
    ): PagingSource<Int, AssignmentSubmitterSummary>

    abstract suspend fun findPeerReviewerAllocationsByPersonUidAndAssignmentUid(
        assignmentUid: Long,
        accountPersonUid: Long,
    ): List<PeerReviewerAllocation>

    abstract suspend fun getAllAssignmentsByClazzUidAsync(clazzUid: Long): List<ClazzAssignment>

    abstract suspend fun updateActiveByList(uidList: List<Long>, active: Boolean, changeTime: Long)

    abstract suspend fun getPeerReviewerAllocationsByAssignmentUid(
        assignmentUid: Long,
        clazzUid: Long,
        accountPersonUid: Long,
    ): List<PeerReviewerAllocation>

    abstract suspend fun getPeerReviewAllocationsForPerson(
        assignmentUid: Long,
        accountPersonUid: Long,
    ): List<PeerReviewerAllocation>

    /**
     * A groupSetUid of 0 asks for the students enrolled at time; any other value asks for the
     * group numbers of that set, each listed once.
     */
    abstract suspend fun getSubmitterUidsByClazzOrGroupSetUid(clazzUid: Long, groupSetUid: Long, time: Long): List<Long>

    /**
     * Each name is groupStr followed by the group number, such as "Group 2", or a student's first
     * and last names.
     */
    abstract suspend fun getSubmitterUidsAndNameByClazzOrGroupSetUid(
        clazzUid: Long,
        groupSetUid: Long,
        date: Long,
        groupStr: String,
    ): List<AssignmentSubmitterUidAndName>

    abstract suspend fun getCourseGroupMembersByAssignmentUid(assignmentUid: Long): List<CourseGroupMember>

    abstract suspend fun getAssignmentSubmissionsByAssignmentUid(
        assignmentUid: Long,
        clazzUid: Long,
        accountPersonUid: Long,
        group: String,
    ): List<CourseAssignmentSubmission>

    /**
     * 0 means the assignment has no group set; null means no assignment has this uid.
     */
    abstract suspend fun getGroupUidFromAssignment(uid: Long): Long?

    abstract fun findAssignmentCourseBlockAndSubmitterUidAsFlow(
        assignmentUid: Long,
        clazzUid: Long,
        accountPersonUid: Long,
    ): Flow<ClazzAssignmentCourseBlockAndSubmitterUid?>

    abstract suspend fun getSubmitterCountFromAssignment(groupUid: Long, clazzUid: Long, group: String): Int

    abstract suspend fun getAssignmentMarksByAssignmentUid(
        assignmentUid: Long,
        clazzUid: Long,
        accountPersonUid: Long,
        group: String,
    ): List<CourseAssignmentMark>

    /**
     * An entity whose caUid is 0 gets a new key, built from this node's id and table 520's
     * counter, before it is written.
     */
    abstract suspend fun insertAsync(entity: ClazzAssignment): Long

    abstract fun insert(entity: ClazzAssignment): Long

    abstract suspend fun updateAsync(clazzAssignment: ClazzAssignment)

    /**
     * Matches on the primary key only; when no row has that key, nothing changes and no error is
     * raised.
     */
    abstract fun update(entity: ClazzAssignment)

    abstract suspend fun updateListAsync(entityList: List<ClazzAssignment>)
}
