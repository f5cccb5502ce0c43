/*
 * Reads and writes xAPI statement rows through _db by running SQL text, and returns plain lists,
 * single rows, Flows or PagingSources for paged lists. The companion's SQL fragments are spliced
 * into the queries with string templates. This way the visibility check, the status-statement test
 * and the group-member expansion are each written once and shared. Each fragment refers to named
 * parameters such as :accountPersonUid, :searchText or :sortOrder, so a query that includes one
 * must bind that name. Ordering by sortOrder uses a CASE term that is null on every row unless
 * sortOrder is 1; for any other value the next, default term decides the order.
 */
package com.mineza.core.db.dao.xapi

import androidx.paging.PagingSource
import androidx.sqlite.db.SupportSQLiteQuery
import com.mineza.core.db.MinezaDatabase
import com.mineza.core.db.dao.CoursePermissionDao_JdbcImpl.Companion.ROLE_STUDENT
import com.mineza.lib.db.composites.BlockStatus
import com.mineza.lib.db.composites.PersonAndPictureAndNumAttempts
import com.mineza.lib.db.composites.xapi.SessionTimeAndProgressInfo
import com.mineza.lib.db.composites.xapi.StatementAndActivity
import com.mineza.lib.db.composites.xapi.StatementEntityAndRelated
import com.mineza.lib.db.composites.xapi.StatementEntityAndVerb
import com.mineza.lib.db.composites.xapi.VerbEntityAndName
import com.mineza.lib.db.entities.Person
import com.mineza.lib.db.entities.StatementEntityAndDisplayDetails
import com.mineza.lib.db.entities.StatementReportData
import com.mineza.lib.db.entities.xapi.ActivityLangMapEntry
import com.mineza.lib.db.entities.xapi.ActorEntity
import com.mineza.lib.db.entities.xapi.StatementEntity
import kotlinx.coroutines.flow.Flow

/**
 * Readings used throughout:
 * - the account person sees a person's statements when they are that person, or hold an active
 *   enrolment with a role other than student (1000) in the statement's course;
 * - a status statement is one with completionOrProgress about the content's root activity
 *   (contentEntryRoot); a group's statements count for each member (GroupMemberActorJoin);
 * - an attempt (session) is one registration (contextRegistrationHi/Lo);
 * - sortOrder 1 reverses the default order (newest first; names A-Z); other values give the default.
 */
class StatementDao_JdbcImpl(private val _db: MinezaDatabase) : StatementDao() {

    /**
     * Stores the whole list in one call. It passes the IGNORE conflict mode to _db.insertList
     * rather than replacing rows whose key already exists.
     */
    override suspend fun insertOrIgnoreListAsync(entityList: List<StatementEntity>) {
        _db.insertList(entityList, StatementEntity.serializer(), "IGNORE")
    }

    /** Any one statement (the first stored), observed. */
    override fun getOneStatement(): Flow<StatementEntity?> =
        _db.queryOneFlow("SELECT * FROM StatementEntity LIMIT 1", StatementEntity.serializer())

    /**
     * Runs a query the caller has already built. Its SQL and bind arguments pass straight through,
     * so the columns it selects must fit StatementReportData.
     */
    override suspend fun getResults(query: SupportSQLiteQuery): List<StatementReportData> =
        _db.rawQuery(query.sql, StatementReportData.serializer(), query.bindArgs)

    /**
     * Works like getResults but returns a PagingSource, which runs the caller's SQL page by page
     * and maps each row to StatementEntityAndDisplayDetails.
     */
    override fun getListResults(query: SupportSQLiteQuery): PagingSource<Int, StatementEntityAndDisplayDetails> =
        _db.rawQueryPagingSource(query.sql, StatementEntityAndDisplayDetails.serializer(), query.bindArgs)

    /** Any one person (the first stored). */
    override fun getPerson(): Person? = _db.queryOne("SELECT * FROM Person LIMIT 1", Person.serializer())

    /**
     * A statement id is the pair statementIdHi/statementIdLo, and both halves must match. A single
     * id can therefore return several rows only if duplicates were stored.
     */
    override suspend fun getStatements(statementIdHi: Long, statementIdLo: Long): List<StatementEntity> =
        _db.query("SELECT * FROM StatementEntity WHERE statementIdHi = :statementIdHi AND statementIdLo = :statementIdLo",
            StatementEntity.serializer(), "statementIdHi" to statementIdHi, "statementIdLo" to statementIdLo)

    /**
     * Reuses getStatements and keeps only the first row. An id with no stored statement gives
     * null.
     */
    override suspend fun findById(statementIdHi: Long, statementIdLo: Long): StatementEntity? =
        getStatements(statementIdHi, statementIdLo).firstOrNull()

    /**
     * Returns the account person's own status statements for one content entry within one course
     * block. Because only rows whose actor person is the account person are read, no visibleTo
     * check is applied here.
     */
    override suspend fun findStatusStatementsByContentEntryUid(
        contentEntryUid: Long,
        courseBlockUid: Long,
        accountPersonUid: Long,
    ): List<StatementEntity> =
        _db.query("""
            SELECT StatementEntity.* FROM StatementEntity
             WHERE StatementEntity.statementActorPersonUid = :accountPersonUid
               AND StatementEntity.statementContentEntryUid = :contentEntryUid
               AND StatementEntity.statementCbUid = :courseBlockUid
               AND $IS_STATUS""",
            StatementEntity.serializer(), "contentEntryUid" to contentEntryUid, "courseBlockUid" to courseBlockUid,
            "accountPersonUid" to accountPersonUid)

    /**
     * Returns the account person's status statements for each content entry that is a non-deleted
     * child of parentUid. IN acts as a set test, so a child listed under the parent twice does not
     * duplicate statements.
     */
    override suspend fun findStatusStatementByParentContentEntryUid(
        parentUid: Long,
        accountPersonUid: Long,
    ): List<StatementEntity> =
        _db.query("""
            SELECT StatementEntity.* FROM StatementEntity
             WHERE StatementEntity.statementActorPersonUid = :accountPersonUid
               AND StatementEntity.statementContentEntryUid IN
                   (SELECT cepcjChildContentEntryUid FROM ContentEntryParentChildJoin
                     WHERE cepcjParentContentEntryUid = :parentUid AND NOT cepcjDeleted)
               AND $IS_STATUS""",
            StatementEntity.serializer(), "parentUid" to parentUid, "accountPersonUid" to accountPersonUid)

    /**
     * Returns the account person's status statements for every content entry and course block of
     * course clazzUid, with no filter on content entry.
     */
    override suspend fun findStatusStatementsForStudentByClazzUid(
        clazzUid: Long,
        accountPersonUid: Long,
    ): List<StatementEntity> =
        _db.query("""
            SELECT StatementEntity.* FROM StatementEntity
             WHERE StatementEntity.statementActorPersonUid = :accountPersonUid
               AND StatementEntity.statementClazzUid = :clazzUid
               AND $IS_STATUS""",
            StatementEntity.serializer(), "clazzUid" to clazzUid, "accountPersonUid" to accountPersonUid)

    /**
     * Status statements of one gradebook page of students: persons enrolled (active) with roleId,
     * named like searchText, visible to the account person, in name order, studentsLimit from
     * studentsOffset. filter 1 keeps only enrolments current at currentTime.
     * completionOrProgressTrueVal is the value that completionOrProgress must hold.
     */
    override suspend fun findStatusForStudentsInClazzStatements(
        clazzUid: Long,
        roleId: Int,
        sortOrder: Int,
        searchText: String?,
        filter: Int,
        accountPersonUid: Long,
        currentTime: Long,
        studentsLimit: Int,
        studentsOffset: Int,
        completionOrProgressTrueVal: Boolean,
    ): List<StatementEntityAndRelated> =
        _db.query("""
            WITH Students(studentUid) AS (
                SELECT Person.personUid FROM Person
                  JOIN ClazzEnrolment ON ClazzEnrolment.clazzEnrolmentPersonUid = Person.personUid
                 WHERE ClazzEnrolment.clazzEnrolmentClazzUid = :clazzUid
                   AND ClazzEnrolment.clazzEnrolmentRole = :roleId
                   AND ClazzEnrolment.clazzEnrolmentActive
                   AND (:filter != 1 OR (ClazzEnrolment.clazzEnrolmentDateJoined <= :currentTime
                        AND (ClazzEnrolment.clazzEnrolmentDateLeft = 0 OR ClazzEnrolment.clazzEnrolmentDateLeft > :currentTime)))
                   AND $NAME_MATCHES
                   AND ${visibleTo("Person.personUid", ":clazzUid")}
                 GROUP BY Person.personUid
                 ORDER BY $NAME_ORDER
                 LIMIT :studentsLimit OFFSET :studentsOffset)
            SELECT StatementEntity.*, GroupMemberActorJoin.*, ActorEntity.*
              FROM $STATUS_FROM
             WHERE StatementEntity.statementClazzUid = :clazzUid
               AND $IS_STATUS_VAL
               AND $STATUS_PERSON IN (SELECT studentUid FROM Students)""",
            StatementEntityAndRelated.serializer(), "clazzUid" to clazzUid, "roleId" to roleId,
            "sortOrder" to sortOrder, "searchText" to searchText, "filter" to filter,
            "accountPersonUid" to accountPersonUid, "currentTime" to currentTime, "studentsLimit" to studentsLimit,
            "studentsOffset" to studentsOffset, "completionOrProgressTrueVal" to completionOrProgressTrueVal)

    /**
     * Gives the same kind of rows as findStatusForStudentsInClazzStatements, but for persons the
     * caller lists instead of a searched, paged student set. A group statement yields one row per
     * member; a row is kept when the member's person, or else the statement's actor person, is in
     * studentPersonUids.
     */
    override suspend fun findStatusForStudentsInClazzByUidList(
        clazzUid: Long,
        studentPersonUids: List<Long>,
        completionOrProgressTrueVal: Boolean,
    ): List<StatementEntityAndRelated> =
        _db.query("""
            SELECT StatementEntity.*, GroupMemberActorJoin.*, ActorEntity.*
              FROM $STATUS_FROM
             WHERE StatementEntity.statementClazzUid = :clazzUid
               AND $IS_STATUS_VAL
               AND $STATUS_PERSON IN (:studentPersonUids)""",
            StatementEntityAndRelated.serializer(), "clazzUid" to clazzUid, "studentPersonUids" to studentPersonUids,
            "completionOrProgressTrueVal" to completionOrProgressTrueVal)

    /**
     * Returns the actor rows of the listed persons, filtered per row by visibleTo for course
     * clazzUid. Without an active non-student enrolment there, the account person gets back only
     * their own actors.
     */
    override suspend fun findActorEntitiesForStudentInClazzByUidList(
        clazzUid: Long,
        studentPersonUids: List<Long>,
        accountPersonUid: Long,
    ): List<ActorEntity> =
        _db.query("""
            SELECT ActorEntity.* FROM ActorEntity
             WHERE ActorEntity.actorPersonUid IN (:studentPersonUids)
               AND ${visibleTo("ActorEntity.actorPersonUid", ":clazzUid")}""",
            ActorEntity.serializer(), "clazzUid" to clazzUid, "studentPersonUids" to studentPersonUids,
            "accountPersonUid" to accountPersonUid)

    /** Per student and course block: highest progress, completed if any, success if any, best score. */
    override suspend fun findStatusForStudentsInClazz(
        clazzUid: Long,
        studentPersonUids: List<Long>,
        accountPersonUid: Long,
    ): List<BlockStatus> =
        _db.query(BLOCK_STATUS_SQL, BlockStatus.serializer(), "clazzUid" to clazzUid,
            "studentPersonUids" to studentPersonUids, "accountPersonUid" to accountPersonUid)

    /**
     * Runs the same BLOCK_STATUS_SQL with the same bindings as findStatusForStudentsInClazz, but
     * returns the result as a Flow instead of a single list.
     */
    override fun findStatusForStudentsInClazzAsFlow(
        clazzUid: Long,
        studentPersonUids: List<Long>,
        accountPersonUid: Long,
    ): Flow<List<BlockStatus>> =
        _db.queryFlow(BLOCK_STATUS_SQL, BlockStatus.serializer(), "clazzUid" to clazzUid,
            "studentPersonUids" to studentPersonUids, "accountPersonUid" to accountPersonUid)

    /** The latest statement of the person's actor on the activity whose registration has no completed statement. */
    override suspend fun findResumableRegistration(
        activityUid: Long,
        accountPersonUid: Long,
        actorUid: Long,
    ): StatementEntity? =
        _db.queryOne("""
            SELECT StatementEntity.* FROM StatementEntity
             WHERE StatementEntity.statementActorUid = :actorUid
               AND StatementEntity.statementActorPersonUid = :accountPersonUid
               AND StatementEntity.statementObjectUid = :activityUid
               AND (StatementEntity.contextRegistrationHi != 0 OR StatementEntity.contextRegistrationLo != 0)
               AND NOT EXISTS(SELECT 1 FROM StatementEntity Done
                               WHERE Done.contextRegistrationHi = StatementEntity.contextRegistrationHi
                                 AND Done.contextRegistrationLo = StatementEntity.contextRegistrationLo
                                 AND Done.resultCompletion)
             ORDER BY StatementEntity.timestamp DESC
             LIMIT 1""",
            StatementEntity.serializer(), "activityUid" to activityUid, "accountPersonUid" to accountPersonUid,
            "actorUid" to actorUid)

    /** All statements on the content entry by the persons that findPersonsWithAttempts lists. */
    override suspend fun findPersonsWithAttemptsStatements(
        contentEntryUid: Long,
        accountPersonUid: Long,
        searchText: String?,
    ): List<StatementEntity> =
        _db.query("""
            SELECT StatementEntity.*
              FROM StatementEntity
                   JOIN Person ON Person.personUid = StatementEntity.statementActorPersonUid
             WHERE StatementEntity.statementContentEntryUid = :contentEntryUid
               AND $NAME_MATCHES
               AND $VISIBLE_STATEMENT""",
            StatementEntity.serializer(), "contentEntryUid" to contentEntryUid,
            "accountPersonUid" to accountPersonUid, "searchText" to searchText)

    /**
     * Returns one row per person who has statements on the content entry that the account person
     * may see, filtered by NAME_MATCHES and sorted by NAME_ORDER. numAttempts counts distinct
     * registrations by joining hi and lo as text. For example, statements with registrations 5:1,
     * 5:1 and 5:2 give numAttempts 2.
     */
    override fun findPersonsWithAttempts(
        contentEntryUid: Long,
        accountPersonUid: Long,
        searchText: String?,
        sortOrder: Int,
    ): PagingSource<Int, PersonAndPictureAndNumAttempts> =
        _db.queryPagingSource("""
            SELECT Person.*, PersonPicture.*,
                   COUNT(DISTINCT StatementEntity.contextRegistrationHi || ':' || StatementEntity.contextRegistrationLo)
                       AS numAttempts
              FROM StatementEntity
                   JOIN Person ON Person.personUid = StatementEntity.statementActorPersonUid
                   LEFT JOIN PersonPicture ON PersonPicture.personPictureUid = Person.personUid
             WHERE StatementEntity.statementContentEntryUid = :contentEntryUid
               AND $NAME_MATCHES
               AND $VISIBLE_STATEMENT
             GROUP BY Person.personUid
             ORDER BY $NAME_ORDER""",
            PersonAndPictureAndNumAttempts.serializer(), "contentEntryUid" to contentEntryUid,
            "accountPersonUid" to accountPersonUid, "searchText" to searchText, "sortOrder" to sortOrder)

    /**
     * Applies the same filter as findSessionsByPersonAndContent (content entry, selected person,
     * VISIBLE_STATEMENT) but returns the statements ungrouped, one row each.
     */
    override suspend fun findSessionsByPersonAndContentStatements(
        contentEntryUid: Long,
        personUid: Long,
        accountPersonUid: Long,
    ): List<StatementEntity> =
        _db.query("""
            SELECT StatementEntity.* FROM StatementEntity
             WHERE StatementEntity.statementContentEntryUid = :contentEntryUid
               AND StatementEntity.statementActorPersonUid = :personUid
               AND $VISIBLE_STATEMENT""",
            StatementEntity.serializer(), "contentEntryUid" to contentEntryUid, "personUid" to personUid,
            "accountPersonUid" to accountPersonUid)

    /**
     * One row per registration: first timestamp; duration = longest resultDuration of a root
     * statement, else the span of its timestamps; progress/completion/success/score from its root
     * statements (max / any / any / best).
     */
    override fun findSessionsByPersonAndContent(
        contentEntryUid: Long,
        personUid: Long,
        accountPersonUid: Long,
        sortOrder: Int,
    ): PagingSource<Int, SessionTimeAndProgressInfo> =
        _db.queryPagingSource("""
            SELECT StatementEntity.contextRegistrationHi AS registrationHi,
                   StatementEntity.contextRegistrationLo AS registrationLo,
                   MIN(StatementEntity.timestamp) AS timeStarted,
                   COALESCE(MAX(CASE WHEN StatementEntity.contentEntryRoot THEN StatementEntity.resultDuration END),
                            MAX(StatementEntity.timestamp) - MIN(StatementEntity.timestamp)) AS duration,
                   MAX(CASE WHEN StatementEntity.contentEntryRoot THEN StatementEntity.resultProgress END) AS maxProgress,
                   MAX(CASE WHEN StatementEntity.contentEntryRoot THEN StatementEntity.resultCompletion END) AS isCompleted,
                   MAX(CASE WHEN StatementEntity.contentEntryRoot THEN StatementEntity.resultSuccess END) > 0 AS isSuccess,
                   MAX(CASE WHEN StatementEntity.contentEntryRoot THEN StatementEntity.resultScoreScaled END) AS scoreScaled
              FROM StatementEntity
             WHERE StatementEntity.statementContentEntryUid = :contentEntryUid
               AND StatementEntity.statementActorPersonUid = :personUid
               AND $VISIBLE_STATEMENT
             GROUP BY StatementEntity.contextRegistrationHi, StatementEntity.contextRegistrationLo
             ORDER BY CASE WHEN :sortOrder = 1 THEN timeStarted END, timeStarted DESC, registrationHi, registrationLo""",
            SessionTimeAndProgressInfo.serializer(), "contentEntryUid" to contentEntryUid, "personUid" to personUid,
            "accountPersonUid" to accountPersonUid, "sortOrder" to sortOrder)

    /**
     * Returns every language-map entry, of any property and any language, for each activity that a
     * statement of the registration has as its object, whichever actor made that statement.
     */
    override suspend fun findActivityEntryLangMapsForStatementsBySession(
        registrationHi: Long,
        registrationLo: Long,
    ): List<ActivityLangMapEntry> =
        _db.query("""
            SELECT ActivityLangMapEntry.* FROM ActivityLangMapEntry
             WHERE ActivityLangMapEntry.almeActivityUid IN
                   (SELECT StatementEntity.statementObjectUid FROM StatementEntity
                     WHERE StatementEntity.contextRegistrationHi = :registrationHi
                       AND StatementEntity.contextRegistrationLo = :registrationLo)""",
            ActivityLangMapEntry.serializer(), "registrationHi" to registrationHi, "registrationLo" to registrationLo)

    /**
     * The selected person's statements of the registration on the content entry, with verb, verb
     * name, activity and activity name (English where present); verbs in deSelectedVerbUids are left
     * out; searchText matches the verb or activity name.
     */
    override fun findStatementsBySession(
        registrationHi: Long,
        registrationLo: Long,
        accountPersonUid: Long,
        selectedPersonUid: Long,
        contentEntryUid: Long,
        searchText: String,
        sortOrder: Int,
        deSelectedVerbUids: List<Long>,
    ): PagingSource<Int, StatementEntityAndVerb> =
        _db.queryPagingSource("""
            SELECT StatementEntity.*, VerbEntity.*, VerbLangMapEntry.*, ActivityEntity.*, ActivityLangMapEntry.*
              FROM StatementEntity
                   LEFT JOIN VerbEntity ON VerbEntity.verbUid = StatementEntity.statementVerbUid
                   $VERB_NAME_JOIN
                   LEFT JOIN ActivityEntity ON ActivityEntity.actUid = StatementEntity.statementObjectUid
                   LEFT JOIN ActivityLangMapEntry
                        ON ActivityLangMapEntry.almeActivityUid = StatementEntity.statementObjectUid
                       AND ActivityLangMapEntry.almeHash =
                           (SELECT ActName.almeHash FROM ActivityLangMapEntry ActName
                             WHERE ActName.almeActivityUid = StatementEntity.statementObjectUid
                               AND ActName.almePropName = 'name'
                             ORDER BY ActName.almeLangCode NOT LIKE 'en%', ActName.almeLangCode
                             LIMIT 1)
             WHERE $SESSION_OF_PERSON
               AND $VISIBLE_STATEMENT
               AND StatementEntity.statementVerbUid NOT IN (:deSelectedVerbUids)
               AND (:searchText = ''
                    OR VerbLangMapEntry.vlmeEntryString LIKE '%' || :searchText || '%'
                    OR ActivityLangMapEntry.almeValue LIKE '%' || :searchText || '%')
             ORDER BY CASE WHEN :sortOrder = 1 THEN StatementEntity.timestamp END, StatementEntity.timestamp DESC,
                      StatementEntity.statementIdHi, StatementEntity.statementIdLo""",
            StatementEntityAndVerb.serializer(), "registrationHi" to registrationHi, "registrationLo" to registrationLo,
            "accountPersonUid" to accountPersonUid, "selectedPersonUid" to selectedPersonUid,
            "contentEntryUid" to contentEntryUid, "searchText" to searchText, "sortOrder" to sortOrder,
            "deSelectedVerbUids" to deSelectedVerbUids)

    /**
     * Returns the distinct verbs used by the selected person's statements in the registration on
     * the content entry. Each verb carries one name row picked by VERB_NAME_JOIN. Rows are sorted
     * by that name and then by verbUid, so equal names keep a fixed order. Because the join is
     * LEFT, a verb with no name row still appears, with a null name.
     */
    override fun getUniqueVerbsForSession(
        registrationHi: Long,
        registrationLo: Long,
        selectedPersonUid: Long,
        contentEntryUid: Long,
    ): Flow<List<VerbEntityAndName>> =
        _db.queryFlow("""
            SELECT VerbEntity.*, VerbLangMapEntry.*
              FROM VerbEntity
                   $VERB_NAME_JOIN
             WHERE VerbEntity.verbUid IN
                   (SELECT StatementEntity.statementVerbUid FROM StatementEntity WHERE $SESSION_OF_PERSON)
             ORDER BY VerbLangMapEntry.vlmeEntryString, VerbEntity.verbUid""",
            VerbEntityAndName.serializer(), "registrationHi" to registrationHi, "registrationLo" to registrationLo,
            "selectedPersonUid" to selectedPersonUid, "contentEntryUid" to contentEntryUid)

    /** The statements on the content entry visible to the account person that carry a score or progress. */
    override suspend fun scoreOrProgressDataExistsForContent(
        contentEntryUid: Long,
        accountPersonUid: Long,
    ): List<StatementEntity> =
        _db.query("""
            SELECT StatementEntity.* FROM StatementEntity
             WHERE StatementEntity.statementContentEntryUid = :contentEntryUid
               AND (StatementEntity.resultScoreScaled IS NOT NULL OR StatementEntity.resultProgress IS NOT NULL)
               AND $VISIBLE_STATEMENT""",
            StatementEntity.serializer(), "contentEntryUid" to contentEntryUid, "accountPersonUid" to accountPersonUid)

    /**
     * Looks up one statement by its hi/lo id together with the activity it is about. The LEFT JOIN
     * keeps the statement when no ActivityEntity matches statementObjectUid, leaving the activity
     * columns null.
     */
    override suspend fun findByUidWithActivityAsync(statementIdHi: Long, statementIdLo: Long): StatementAndActivity? =
        _db.queryOne("""
            SELECT StatementEntity.*, ActivityEntity.*
              FROM StatementEntity
                   LEFT JOIN ActivityEntity ON ActivityEntity.actUid = StatementEntity.statementObjectUid
             WHERE StatementEntity.statementIdHi = :statementIdHi AND StatementEntity.statementIdLo = :statementIdLo""",
            StatementAndActivity.serializer(), "statementIdHi" to statementIdHi, "statementIdLo" to statementIdLo)

    /**
     * SQL fragments spliced into the queries above. The const vals are plain text.
     * VISIBLE_STATEMENT and BLOCK_STATUS_SQL are ordinary vals because they are built by calling
     * visibleTo.
     */
    companion object {

        /** Whether the account person may see the statements of [person] in course [clazz] (SQL expressions). */
        private fun visibleTo(person: String, clazz: String) = """($person = :accountPersonUid
                   OR EXISTS(SELECT 1 FROM ClazzEnrolment StaffEnrolment
                              WHERE StaffEnrolment.clazzEnrolmentPersonUid = :accountPersonUid
                                AND StaffEnrolment.clazzEnrolmentClazzUid = $clazz
                                AND StaffEnrolment.clazzEnrolmentRole != $ROLE_STUDENT
                                AND StaffEnrolment.clazzEnrolmentActive))"""

        // Applies the visibility rule to each statement's own actor person and course. For
        // example, a statement in a course where the account person has only a student enrolment,
        // or an inactive one, is visible to them only if they are its actor person.
        private val VISIBLE_STATEMENT =
            visibleTo("StatementEntity.statementActorPersonUid", "StatementEntity.statementClazzUid")

        // Compares two stored flags. A statement with completionOrProgress true but
        // contentEntryRoot false, meaning it is about a sub-activity, is not a status statement.
        private const val IS_STATUS = "StatementEntity.completionOrProgress AND StatementEntity.contentEntryRoot"

        // Works like IS_STATUS, but completionOrProgress is compared with the bound
        // :completionOrProgressTrueVal, so the caller supplies the value taken as true.
        private const val IS_STATUS_VAL =
            "StatementEntity.completionOrProgress = :completionOrProgressTrueVal AND StatementEntity.contentEntryRoot"

        /** Statements with, for a group actor, one row per member (GroupMemberActorJoin) and the member's or own actor. */
        private const val STATUS_FROM = """StatementEntity
                   LEFT JOIN GroupMemberActorJoin
                        ON GroupMemberActorJoin.gmajGroupActorUid = StatementEntity.statementActorUid
                   LEFT JOIN ActorEntity
                        ON ActorEntity.actorUid = COALESCE(GroupMemberActorJoin.gmajMemberActorUid, StatementEntity.statementActorUid)"""

        /** The person a status row counts for. */
        private const val STATUS_PERSON = "COALESCE(ActorEntity.actorPersonUid, StatementEntity.statementActorPersonUid)"

        // Groups rows per counted person and course block, so a group statement adds to each
        // member's totals. MAX picks the highest progress (40 and 80 give 80) and gives completed
        // when any statement is. sIsSuccess is MAX(resultSuccess) > 0, which stays null when no
        // statement has a success value. Visibility is checked on the counted person, not on the
        // group actor.
        private val BLOCK_STATUS_SQL = """
            SELECT $STATUS_PERSON AS sPersonUid,
                   StatementEntity.statementCbUid AS sCbUid,
                   MAX(StatementEntity.resultProgress) AS sProgress,
                   MAX(StatementEntity.resultCompletion) AS sIsCompleted,
                   MAX(StatementEntity.resultSuccess) > 0 AS sIsSuccess,
                   MAX(StatementEntity.resultScoreScaled) AS sScoreScaled
              FROM $STATUS_FROM
             WHERE StatementEntity.statementClazzUid = :clazzUid
               AND $IS_STATUS
               AND $STATUS_PERSON IN (:studentPersonUids)
               AND ${visibleTo(STATUS_PERSON, "StatementEntity.statementClazzUid")}
             GROUP BY sPersonUid, sCbUid
             ORDER BY sPersonUid, sCbUid"""

        // A null or empty searchText matches every person. Otherwise the text is matched anywhere
        // in "firstNames lastName", with a missing part treated as empty. For example, for Ann Lee
        // the search "n L" matches across the space.
        private const val NAME_MATCHES = """(COALESCE(:searchText, '') = ''
                    OR (COALESCE(Person.firstNames, '') || ' ' || COALESCE(Person.lastName, '')) LIKE '%' || :searchText || '%')"""

        // When sortOrder is 1, the two CASE terms sort by first name and then last name
        // descending. For other values they are null on every row and change nothing. personUid
        // comes last so equal names keep a fixed order, and LIMIT/OFFSET pages then neither repeat
        // nor skip persons.
        private const val NAME_ORDER = """CASE WHEN :sortOrder = 1 THEN Person.firstNames END DESC,
                   CASE WHEN :sortOrder = 1 THEN Person.lastName END DESC,
                   Person.firstNames, Person.lastName, Person.personUid"""

        // Keeps the statements of one registration, with hi and lo both equal, made by the
        // selected person on the content entry. The including query must bind :registrationHi,
        // :registrationLo, :selectedPersonUid and :contentEntryUid.
        private const val SESSION_OF_PERSON = """StatementEntity.contextRegistrationHi = :registrationHi
               AND StatementEntity.contextRegistrationLo = :registrationLo
               AND StatementEntity.statementActorPersonUid = :selectedPersonUid
               AND StatementEntity.statementContentEntryUid = :contentEntryUid"""

        /** The verb's name in one language: English where present, else the first language code. */
        private const val VERB_NAME_JOIN = """LEFT JOIN VerbLangMapEntry
                        ON VerbLangMapEntry.vlmeVerbUid = VerbEntity.verbUid
                       AND VerbLangMapEntry.vlmeLangHash =
                           (SELECT VerbName.vlmeLangHash FROM VerbLangMapEntry VerbName
                             WHERE VerbName.vlmeVerbUid = VerbEntity.verbUid
                             ORDER BY VerbName.vlmeLangCode NOT LIKE 'en%', VerbName.vlmeLangCode
                             LIMIT 1)"""
    }
}
