/*
 * Implements the assignment DAO by building SQL text and handing it, with named parameters, to
 * MinezaDatabase's query, flow, paging, insert and update helpers. Those helpers bind the :name
 * values, map result columns to entity properties by name, and mark the tables a write names as
 * changed. AssignmentSql supplies the shared pieces: submittersCte turns a one-row Params query
 * into a Submitters list, and the visibility, submitter and status fragments are spliced in after
 * it. Those fragments depend on the Params and Submitters names and on bound :assignmentUid and
 * :accountPersonUid values. Because prepare throws when a :name in the text has no value, every
 * caller must bind each parameter its fragments mention, including :clazzUid wherever
 * OF_ASSIGNMENT_IN_CLAZZ is used. Flows and the paging source re-run, or are invalidated, when any
 * table named anywhere in the assembled SQL is written.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import com.mineza.core.db.MinezaDatabase
import com.mineza.core.db.dao.AssignmentSql.IS_TEACHER
import com.mineza.core.db.dao.AssignmentSql.MY_SUBMITTER
import com.mineza.core.db.dao.AssignmentSql.OF_ASSIGNMENT
import com.mineza.core.db.dao.AssignmentSql.OF_ASSIGNMENT_IN_CLAZZ
import com.mineza.core.db.dao.AssignmentSql.SQL_NOW
import com.mineza.core.db.dao.AssignmentSql.submissionStatus
import com.mineza.core.db.dao.AssignmentSql.submittersCte
import com.mineza.core.db.dao.AssignmentSql.visibleSubmitter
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
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

/**
 * SQL shared by the assignment DAOs. Readings: enrolment role 1000 = student, 1001 = teacher; an
 * enrolment counts when active and joined by the time and not left (dateLeft 0 = not left). An
 * assignment's submitters are its course's students (submitterUid = personUid) or, when it has a
 * group set (caGroupUid), the numbered groups of that set (submitterUid = cgmGroupNumber). An
 * assignment is its own course block (cbUid = caUid, cbTitle = caTitle).
 */
internal object AssignmentSql {

    /** The current time in milliseconds, as SQL. */
    const val SQL_NOW = "(CAST(strftime('%s', 'now') AS INTEGER) * 1000)"

    /** Params row of the assignment :assignmentUid, now, for [submittersCte]. */
    const val OF_ASSIGNMENT =
        "SELECT caClazzUid, caGroupUid, $SQL_NOW, '' FROM ClazzAssignment WHERE caUid = :assignmentUid"

    /** As [OF_ASSIGNMENT], only when the assignment is in course :clazzUid. */
    const val OF_ASSIGNMENT_IN_CLAZZ = "$OF_ASSIGNMENT AND caClazzUid = :clazzUid"

    /**
     * CTEs Params(clazzUid, groupSetUid, time, groupStr) from [params] and Submitters(submitterUid, name,
     * pictureUri): the students of the course at that time, or the groups of the group set (named
     * groupStr + number) when groupSetUid is not 0.
     */
    fun submittersCte(params: String) = """
        WITH Params(clazzUid, groupSetUid, time, groupStr) AS ($params),
        Submitters(submitterUid, name, pictureUri) AS (
            SELECT ClazzEnrolment.clazzEnrolmentPersonUid,
                   TRIM(COALESCE(Person.firstNames, '') || ' ' || COALESCE(Person.lastName, '')),
                   PersonPicture.personPictureUri
              FROM Params
                   JOIN ClazzEnrolment ON ClazzEnrolment.clazzEnrolmentClazzUid = Params.clazzUid
                   LEFT JOIN Person ON Person.personUid = ClazzEnrolment.clazzEnrolmentPersonUid
                   LEFT JOIN PersonPicture ON PersonPicture.personPictureUid = ClazzEnrolment.clazzEnrolmentPersonUid
             WHERE Params.groupSetUid = 0
               AND ClazzEnrolment.clazzEnrolmentRole = 1000
               AND ClazzEnrolment.clazzEnrolmentActive = 1
               AND ClazzEnrolment.clazzEnrolmentDateJoined <= Params.time
               AND (ClazzEnrolment.clazzEnrolmentDateLeft = 0 OR ClazzEnrolment.clazzEnrolmentDateLeft > Params.time)
            UNION
            SELECT CourseGroupMember.cgmGroupNumber,
                   TRIM(Params.groupStr || ' ' || CourseGroupMember.cgmGroupNumber), NULL
              FROM Params JOIN CourseGroupMember ON CourseGroupMember.cgmSetUid = Params.groupSetUid
             WHERE Params.groupSetUid != 0 AND CourseGroupMember.cgmGroupNumber != 0)
    """

    /** The submitter uid of :accountPersonUid among Submitters; null when not a submitter. */
    const val MY_SUBMITTER = """(SELECT Mine.submitterUid FROM Submitters Mine, Params
         WHERE Mine.submitterUid = CASE WHEN Params.groupSetUid = 0 THEN :accountPersonUid
               ELSE (SELECT CourseGroupMember.cgmGroupNumber FROM CourseGroupMember
                      WHERE CourseGroupMember.cgmSetUid = Params.groupSetUid
                        AND CourseGroupMember.cgmPersonUid = :accountPersonUid) END)"""

    /** Whether :accountPersonUid has an active teacher enrolment in the Params course. */
    const val IS_TEACHER = """EXISTS (SELECT 1 FROM ClazzEnrolment TeacherEnrolment, Params
         WHERE TeacherEnrolment.clazzEnrolmentClazzUid = Params.clazzUid
           AND TeacherEnrolment.clazzEnrolmentPersonUid = :accountPersonUid
           AND TeacherEnrolment.clazzEnrolmentRole = 1001 AND TeacherEnrolment.clazzEnrolmentActive = 1)"""

    /**
     * Whether :accountPersonUid may see the work of the submitter in [column] for :assignmentUid: a
     * teacher sees all, others their own submitter and those allocated to them for peer review.
     */
    fun visibleSubmitter(column: String) = """($IS_TEACHER OR $column = $MY_SUBMITTER
         OR $column IN (SELECT PeerReviewerAllocation.praToMarkerSubmitterUid FROM PeerReviewerAllocation
                         WHERE PeerReviewerAllocation.praAssignmentUid = :assignmentUid
                           AND PeerReviewerAllocation.praActive = 1
                           AND PeerReviewerAllocation.praMarkerSubmitterUid = $MY_SUBMITTER))"""

    /** Status of the submitter in [submitter] for :assignmentUid: 2 marked, 1 submitted, 0 not submitted. */
    fun submissionStatus(submitter: String) = """CASE
        WHEN EXISTS (SELECT 1 FROM CourseAssignmentMark
                      WHERE CourseAssignmentMark.camAssignmentUid = :assignmentUid
                        AND CourseAssignmentMark.camSubmitterUid = $submitter) THEN 2
        WHEN EXISTS (SELECT 1 FROM CourseAssignmentSubmission
                      WHERE CourseAssignmentSubmission.casAssignmentUid = :assignmentUid
                        AND CourseAssignmentSubmission.casSubmitterUid = $submitter) THEN 1
        ELSE 0 END"""
}

/**
 * getDaoByClass creates this class by reflection through a constructor whose only parameter is
 * MinezaDatabase, so that signature must not change; _db owns the one connection and the change
 * notifications that every method here relies on.
 */
class ClazzAssignmentDao_JdbcImpl(private val _db: MinezaDatabase) : ClazzAssignmentDao() {

    /** The first assignment by uid; throws NoSuchElementException when there is none. */
    override fun findClazzAssignment(): ClazzAssignment =
        _db.queryOne("SELECT * FROM ClazzAssignment ORDER BY caUid LIMIT 1", ClazzAssignment.serializer())
            ?: throw NoSuchElementException("No ClazzAssignment")

    /**
     * Emits the row right away and again after every write whose SQL names ClazzAssignment, even
     * if this row did not change, so the same value can repeat; emits null while no row has this
     * uid. The query runs on Dispatchers.IO.
     */
    override fun findByUidLive(uid: Long): Flow<ClazzAssignment?> =
        _db.queryOneFlow("SELECT * FROM ClazzAssignment WHERE caUid = :uid", ClazzAssignment.serializer(), "uid" to uid)

    /**
     * Runs the blocking JDBC insert directly in the caller's coroutine context, because nothing
     * here switches dispatcher.
     */
    override suspend fun insertListAsync(entityList: List<ClazzAssignment>) = insertList(entityList)

    /**
     * The whole list goes in as one transaction. A duplicate key under the default ABORT conflict
     * throws and rolls back every row of the call. If an outer withTransaction is already open,
     * the exception passes to it and that transaction decides whether to roll back.
     */
    override fun insertList(entityList: List<ClazzAssignment>) {
        // Each entity whose caUid is 0 first gets a key from nextId(520); for example, node id 5
        // and counter 1 give (5 shl 32) or 1 = 21474836481. The returned ids are discarded.
        _db.insertList(entityList, ClazzAssignment.serializer())
    }

    /**
     * A one-shot read that returns null when no row has this uid.
     */
    override suspend fun findByUidAsync(uid: Long): ClazzAssignment? =
        _db.queryOne("SELECT * FROM ClazzAssignment WHERE caUid = :uid", ClazzAssignment.serializer(), "uid" to uid)

    /**
     * The aliases add cbUid and cbTitle columns to the row. mapRows fills every property,
     * including those of an embedded entity, from the column with the same name, so the block side
     * reads the assignment's own uid and title. A property with no matching column is left out of
     * the JSON that gets decoded.
     */
    override suspend fun findByUidWithBlockAsync(uid: Long): ClazzAssignmentAndBlock? =
        _db.queryOne("SELECT ClazzAssignment.*, caUid AS cbUid, caTitle AS cbTitle FROM ClazzAssignment WHERE caUid = :uid",
            ClazzAssignmentAndBlock.serializer(), "uid" to uid)

    /** The later of deadline and grace-period end; null when neither is set or no such assignment. */
    override suspend fun getLatestSubmissionTimeAllowed(assignmentUid: Long): Long? =
        _db.queryOne("""
            SELECT NULLIF(MAX(caDeadlineDate, caGracePeriodDate), 0) FROM ClazzAssignment WHERE caUid = :assignmentUid""",
            Long.serializer().nullable, "assignmentUid" to assignmentUid)

    /**
     * Rows whose key already exists are replaced under SQLite's REPLACE rule, all in one
     * transaction. A caUid of 0 still gets a fresh key first, so that row is written under a new
     * key.
     */
    override suspend fun upsertListAsync(entities: List<ClazzAssignment>) {
        // ClazzAssignment appears in TABLE_IDS as 520, which is what lets insert assign keys for
        // this table.
        _db.insertList(entities, ClazzAssignment.serializer(), "REPLACE")
    }

    /**
     * Emits null, not an error, when the assignment exists but belongs to another course; like
     * findByUidLive, it emits again after writes to ClazzAssignment.
     */
    override fun findByUidAndClazzUidAsFlow(uid: Long, clazzUid: Long): Flow<ClazzAssignment?> =
        _db.queryOneFlow("SELECT * FROM ClazzAssignment WHERE caUid = :uid AND caClazzUid = :clazzUid",
            ClazzAssignment.serializer(), "uid" to uid, "clazzUid" to clazzUid)

    /**
     * One-shot form of findByUidAndClazzUidAsFlow; the assignmentUid argument is bound to :uid.
     */
    override suspend fun findByUidAndClazzUidAsync(assignmentUid: Long, clazzUid: Long): ClazzAssignment? =
        _db.queryOne("SELECT * FROM ClazzAssignment WHERE caUid = :uid AND caClazzUid = :clazzUid",
            ClazzAssignment.serializer(), "uid" to assignmentUid, "clazzUid" to clazzUid)

    /** All the person's enrolments (any role or time) in the assignment's course. */
    override suspend fun findEnrolmentsByPersonUidAndAssignmentUid(
        assignmentUid: Long,
        accountPersonUid: Long,
    ): List<ClazzEnrolment> = _db.query("""
        SELECT ClazzEnrolment.* FROM ClazzEnrolment
          JOIN ClazzAssignment ON ClazzAssignment.caClazzUid = ClazzEnrolment.clazzEnrolmentClazzUid
         WHERE ClazzAssignment.caUid = :assignmentUid AND ClazzEnrolment.clazzEnrolmentPersonUid = :accountPersonUid""",
        ClazzEnrolment.serializer(), "assignmentUid" to assignmentUid, "accountPersonUid" to accountPersonUid)

    /** The person's member rows in the assignment's group set (none for an individual assignment). */
    override suspend fun findCourseGroupMembersByPersonUidAndAssignmentUid(
        assignmentUid: Long,
        accountPersonUid: Long,
    ): List<CourseGroupMember> = _db.query("""
        SELECT CourseGroupMember.* FROM CourseGroupMember
          JOIN ClazzAssignment ON ClazzAssignment.caGroupUid = CourseGroupMember.cgmSetUid
         WHERE ClazzAssignment.caUid = :assignmentUid AND ClazzAssignment.caGroupUid != 0
           AND CourseGroupMember.cgmPersonUid = :accountPersonUid""",
        CourseGroupMember.serializer(), "assignmentUid" to assignmentUid, "accountPersonUid" to accountPersonUid)

    /** Submitters now, and how many have submitted / been marked; the counts are 0 unless the person is a teacher. */
    override fun getProgressSummaryForAssignment(
        assignmentUid: Long,
        clazzUid: Long,
        accountPersonUid: Long,
        group: String,
    ): Flow<AssignmentProgressSummary?> = _db.queryOneFlow("""${submittersCte(OF_ASSIGNMENT_IN_CLAZZ)}
        SELECT CASE WHEN $IS_TEACHER THEN (SELECT COUNT(*) FROM Submitters) ELSE 0 END AS totalStudents,
               CASE WHEN $IS_TEACHER THEN (SELECT COUNT(DISTINCT casSubmitterUid) FROM CourseAssignmentSubmission
                     WHERE casAssignmentUid = :assignmentUid
                       AND casSubmitterUid IN (SELECT submitterUid FROM Submitters)) ELSE 0 END AS submittedStudents,
               CASE WHEN $IS_TEACHER THEN (SELECT COUNT(DISTINCT camSubmitterUid) FROM CourseAssignmentMark
                     WHERE camAssignmentUid = :assignmentUid
                       AND camSubmitterUid IN (SELECT submitterUid FROM Submitters)) ELSE 0 END AS markedStudents,
               Params.groupSetUid != 0 AS isGroupAssignment
          FROM Params""", AssignmentProgressSummary.serializer(),
        "assignmentUid" to assignmentUid, "clazzUid" to clazzUid, "accountPersonUid" to accountPersonUid)

    /** Sets caActive of the assignment [cbUid] (its own course block). */
    override suspend fun updateActiveByUid(cbUid: Long, active: Boolean, changeTime: Long) {
        // active is bound as 1 or 0, because prepare turns Booleans into integers. execute then
        // marks ClazzAssignment as changed, so open flows on it re-run even when no row had this
        // uid.
        _db.execute("UPDATE ClazzAssignment SET caActive = :active, caLct = :changeTime WHERE caUid = :uid",
            "active" to active, "changeTime" to changeTime, "uid" to cbUid)
    }

    /**
     * Returns null when no assignment has this uid.
     */
    override suspend fun getMarkingTypeFromAssignment(uid: Long): Int? =
        _db.queryOne("SELECT caMarkingType FROM ClazzAssignment WHERE caUid = :uid", Int.serializer(), "uid" to uid)

    /**
     * With no FROM clause, this SELECT always yields exactly one row, whose value is NULL when the
     * person is not a submitter, hence the nullable serializer. For an individual assignment the
     * result is the person's own uid, if they are an active student now. For a group assignment it
     * is their group number in the set, so person 42 in group 3 gives 3. An assignment outside
     * clazzUid leaves Params empty, which gives null.
     */
    override suspend fun getSubmitterUid(assignmentUid: Long, clazzUid: Long, accountPersonUid: Long): Long? =
        _db.queryOne("${submittersCte(OF_ASSIGNMENT_IN_CLAZZ)} SELECT $MY_SUBMITTER", Long.serializer().nullable,
            "assignmentUid" to assignmentUid, "clazzUid" to clazzUid, "accountPersonUid" to accountPersonUid)

    /**
     * The submitters the person may see whose name contains [searchText]; [sortOption] 2 = name
     * descending, 3 = latest submission first, otherwise name ascending.
     */
    override fun getAssignmentSubmitterSummaryListForAssignment(
        assignmentUid: Long,
        clazzUid: Long,
        accountPersonUid: Long,
        group: String,
        searchText: String,
        sortOption: Int,
    ): PagingSource<Int, AssignmentSubmitterSummary> = _db.queryPagingSource("""${submittersCte("""
        SELECT caClazzUid, caGroupUid, $SQL_NOW, :group FROM ClazzAssignment
         WHERE caUid = :assignmentUid AND caClazzUid = :clazzUid""")}
        SELECT Submitters.submitterUid AS submitterUid, Submitters.name AS name, Submitters.pictureUri AS pictureUri,
               COALESCE((SELECT MAX(casTimestamp) FROM CourseAssignmentSubmission
                          WHERE casAssignmentUid = :assignmentUid
                            AND casSubmitterUid = Submitters.submitterUid), 0) AS latestSubmissionTime,
               ${submissionStatus("Submitters.submitterUid")} AS fileSubmissionStatus
          FROM Submitters
         WHERE ${visibleSubmitter("Submitters.submitterUid")}
           AND Submitters.name LIKE '%' || :searchText || '%'
         ORDER BY CASE WHEN :sortOption = 2 THEN Submitters.name END DESC,
                  CASE WHEN :sortOption = 3 THEN latestSubmissionTime END DESC,
                  Submitters.name, Submitters.submitterUid""", AssignmentSubmitterSummary.serializer(),
        "assignmentUid" to assignmentUid, "clazzUid" to clazzUid, "accountPersonUid" to accountPersonUid,
        "group" to group, "searchText" to searchText, "sortOption" to sortOption)

    /** Active allocations of the assignment in which the person's submitter reviews or is reviewed. */
    override suspend fun findPeerReviewerAllocationsByPersonUidAndAssignmentUid(
        assignmentUid: Long,
        accountPersonUid: Long,
    ): List<PeerReviewerAllocation> = _db.query("""${submittersCte(OF_ASSIGNMENT)}
        SELECT PeerReviewerAllocation.* FROM PeerReviewerAllocation
         WHERE praAssignmentUid = :assignmentUid AND praActive = 1
           AND $MY_SUBMITTER IN (praMarkerSubmitterUid, praToMarkerSubmitterUid)""",
        PeerReviewerAllocation.serializer(), "assignmentUid" to assignmentUid, "accountPersonUid" to accountPersonUid)

    /**
     * Returns inactive assignments too, in no set order.
     */
    override suspend fun getAllAssignmentsByClazzUidAsync(clazzUid: Long): List<ClazzAssignment> =
        _db.query("SELECT * FROM ClazzAssignment WHERE caClazzUid = :clazzUid", ClazzAssignment.serializer(),
            "clazzUid" to clazzUid)

    override suspend fun updateActiveByList(uidList: List<Long>, active: Boolean, changeTime: Long) {
        // An empty list returns before any SQL runs, so no change is signalled.
        if(uidList.isEmpty()) return
        // uidList is bound as a collection, which prepare expands to one placeholder per element;
        // for example, [3, 7] becomes caUid IN (?,?).
        _db.execute("UPDATE ClazzAssignment SET caActive = :active, caLct = :changeTime WHERE caUid IN (:uids)",
            "active" to active, "changeTime" to changeTime, "uids" to uidList)
    }

    /** Active allocations of the assignment: all for a teacher, else those of the person's submitter. */
    override suspend fun getPeerReviewerAllocationsByAssignmentUid(
        assignmentUid: Long,
        clazzUid: Long,
        accountPersonUid: Long,
    ): List<PeerReviewerAllocation> = _db.query("""${submittersCte(OF_ASSIGNMENT_IN_CLAZZ)}
        SELECT PeerReviewerAllocation.* FROM PeerReviewerAllocation
         WHERE praAssignmentUid = :assignmentUid AND praActive = 1
           AND ($IS_TEACHER OR $MY_SUBMITTER IN (praMarkerSubmitterUid, praToMarkerSubmitterUid))""",
        PeerReviewerAllocation.serializer(), "assignmentUid" to assignmentUid, "clazzUid" to clazzUid,
        "accountPersonUid" to accountPersonUid)

    /** Active allocations in which the person's submitter is the reviewer. */
    override suspend fun getPeerReviewAllocationsForPerson(
        assignmentUid: Long,
        accountPersonUid: Long,
    ): List<PeerReviewerAllocation> = _db.query("""${submittersCte(OF_ASSIGNMENT)}
        SELECT PeerReviewerAllocation.* FROM PeerReviewerAllocation
         WHERE praAssignmentUid = :assignmentUid AND praActive = 1 AND praMarkerSubmitterUid = $MY_SUBMITTER""",
        PeerReviewerAllocation.serializer(), "assignmentUid" to assignmentUid, "accountPersonUid" to accountPersonUid)

    /**
     * Params comes straight from the arguments, not from an assignment row. A groupSetUid of 0
     * gives the uids of students who are active and enrolled at time. Otherwise it gives the
     * nonzero group numbers of the set, each once because UNION drops duplicates, so members in
     * groups 1, 1 and 2 give [1, 2]; time has no effect in the group case.
     */
    override suspend fun getSubmitterUidsByClazzOrGroupSetUid(clazzUid: Long, groupSetUid: Long, time: Long): List<Long> =
        _db.query("${submittersCte("SELECT :clazzUid, :groupSetUid, :time, ''")} SELECT submitterUid FROM Submitters ORDER BY submitterUid",
            Long.serializer(), "clazzUid" to clazzUid, "groupSetUid" to groupSetUid, "time" to time)

    /**
     * date is bound as :time. Each name is groupStr, a space and the group number, trimmed, or a
     * student's first and last names. ORDER BY name compares text, so "Group 10" sorts before
     * "Group 2".
     */
    override suspend fun getSubmitterUidsAndNameByClazzOrGroupSetUid(
        clazzUid: Long,
        groupSetUid: Long,
        date: Long,
        groupStr: String,
    ): List<AssignmentSubmitterUidAndName> = _db.query(
        "${submittersCte("SELECT :clazzUid, :groupSetUid, :time, :groupStr")} SELECT submitterUid, name FROM Submitters ORDER BY name",
        AssignmentSubmitterUidAndName.serializer(), "clazzUid" to clazzUid, "groupSetUid" to groupSetUid,
        "time" to date, "groupStr" to groupStr)

    /**
     * Returns every member row of the assignment's set, including group number 0, which Submitters
     * leaves out. The list is empty when caGroupUid is 0 or no assignment has this uid.
     */
    override suspend fun getCourseGroupMembersByAssignmentUid(assignmentUid: Long): List<CourseGroupMember> =
        _db.query("""
            SELECT CourseGroupMember.* FROM CourseGroupMember
              JOIN ClazzAssignment ON ClazzAssignment.caGroupUid = CourseGroupMember.cgmSetUid
             WHERE ClazzAssignment.caUid = :assignmentUid AND ClazzAssignment.caGroupUid != 0""",
            CourseGroupMember.serializer(), "assignmentUid" to assignmentUid)

    /**
     * Returns only the submissions the person may see: all of them for an active teacher of
     * clazzUid, otherwise their own submitter's and those of submitters allocated to them for
     * review. Newest casTimestamp comes first, with ties broken by the higher casUid. If the
     * assignment is not in clazzUid, Params is empty, so neither IS_TEACHER nor MY_SUBMITTER can
     * match and the list is empty.
     */
    override suspend fun getAssignmentSubmissionsByAssignmentUid(
        assignmentUid: Long,
        clazzUid: Long,
        accountPersonUid: Long,
        group: String,
    ): List<CourseAssignmentSubmission> = _db.query("""${submittersCte(OF_ASSIGNMENT_IN_CLAZZ)}
        SELECT CourseAssignmentSubmission.* FROM CourseAssignmentSubmission
         WHERE casAssignmentUid = :assignmentUid AND ${visibleSubmitter("CourseAssignmentSubmission.casSubmitterUid")}
         ORDER BY casTimestamp DESC, casUid DESC""", CourseAssignmentSubmission.serializer(),
        "assignmentUid" to assignmentUid, "clazzUid" to clazzUid, "accountPersonUid" to accountPersonUid)

    /**
     * Returns 0 for an individual assignment and null when no assignment has this uid.
     */
    override suspend fun getGroupUidFromAssignment(uid: Long): Long? =
        _db.queryOne("SELECT caGroupUid FROM ClazzAssignment WHERE caUid = :uid", Long.serializer(), "uid" to uid)

    /** The assignment as its own block, with the person's submitter uid (0 when not a submitter). */
    override fun findAssignmentCourseBlockAndSubmitterUidAsFlow(
        assignmentUid: Long,
        clazzUid: Long,
        accountPersonUid: Long,
    ): Flow<ClazzAssignmentCourseBlockAndSubmitterUid?> = _db.queryOneFlow("""${submittersCte(OF_ASSIGNMENT_IN_CLAZZ)}
        SELECT ClazzAssignment.*, caUid AS cbUid, caTitle AS cbTitle, COALESCE($MY_SUBMITTER, 0) AS submitterUid
          FROM ClazzAssignment WHERE caUid = :assignmentUid AND caClazzUid = :clazzUid""",
        ClazzAssignmentCourseBlockAndSubmitterUid.serializer(),
        "assignmentUid" to assignmentUid, "clazzUid" to clazzUid, "accountPersonUid" to accountPersonUid)

    /** Students of the course now, or groups of group set [groupUid] when it is not 0. */
    override suspend fun getSubmitterCountFromAssignment(groupUid: Long, clazzUid: Long, group: String): Int =
        _db.queryOne("${submittersCte("SELECT :clazzUid, :groupUid, $SQL_NOW, ''")} SELECT COUNT(*) FROM Submitters",
            Int.serializer(), "clazzUid" to clazzUid, "groupUid" to groupUid) ?: 0

    /**
     * Uses the same visibility rule as getAssignmentSubmissionsByAssignmentUid, with the newest
     * camLct first; a submitter with several marks appears once for each mark.
     */
    override suspend fun getAssignmentMarksByAssignmentUid(
        assignmentUid: Long,
        clazzUid: Long,
        accountPersonUid: Long,
        group: String,
    ): List<CourseAssignmentMark> = _db.query("""${submittersCte(OF_ASSIGNMENT_IN_CLAZZ)}
        SELECT CourseAssignmentMark.* FROM CourseAssignmentMark
         WHERE camAssignmentUid = :assignmentUid AND ${visibleSubmitter("CourseAssignmentMark.camSubmitterUid")}
         ORDER BY camLct DESC""", CourseAssignmentMark.serializer(),
        "assignmentUid" to assignmentUid, "clazzUid" to clazzUid, "accountPersonUid" to accountPersonUid)

    /**
     * Returns last_insert_rowid() from insertJson; under the default ABORT conflict, an existing
     * key makes SQLite throw instead.
     */
    override suspend fun insertAsync(entity: ClazzAssignment): Long = insert(entity)

    /**
     * A caUid of 0 is replaced by a key from nextId(520) before the row is written, so callers get
     * the new key back.
     */
    override fun insert(entity: ClazzAssignment): Long = _db.insert(entity, ClazzAssignment.serializer())

    override suspend fun updateAsync(clazzAssignment: ClazzAssignment) = update(clazzAssignment)

    /**
     * Sets every non-key column present in the encoded entity and matches on the key columns. The
     * count of changed rows is dropped, so an update of a uid with no row passes silently, though
     * ClazzAssignment is still marked as changed.
     */
    override fun update(entity: ClazzAssignment) {
        _db.update(entity, ClazzAssignment.serializer())
    }

    override suspend fun updateListAsync(entityList: List<ClazzAssignment>) {
        // Runs the whole list in one transaction: if any update throws, all are rolled back, while
        // updates that match no row are not errors.
        _db.updateList(entityList, ClazzAssignment.serializer())
    }
}
