/*
 * Declares StatementEntity inserts, caller-built report queries, and reads of status, attempts,
 * sessions and verbs for a course, a content entry or a registration. Several reads come in pairs:
 * a suspend method returning raw statements or related rows, next to a method on the same subject
 * returning a paging source, flow or display composite. An example is
 * findPersonsWithAttemptsStatements beside findPersonsWithAttempts. Statement and registration ids
 * are passed as hi and lo Long halves.
 */
package com.mineza.core.db.dao.xapi

import androidx.paging.PagingSource
import androidx.sqlite.db.SupportSQLiteQuery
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
 * Data access for xAPI statements (StatementEntity) and the progress, attempts and sessions derived from them.
 */
abstract class StatementDao {

    abstract suspend fun insertOrIgnoreListAsync(entityList: List<StatementEntity>)

    /**
     * Emits a nullable statement as a Flow instead of returning once.
     */
    abstract fun getOneStatement(): Flow<StatementEntity?>

    /**
     * Runs a caller-built SupportSQLiteQuery, so the SQL and its arguments come from the caller;
     * rows map to StatementReportData.
     */
    abstract suspend fun getResults(query: SupportSQLiteQuery): List<StatementReportData>

    /**
     * Same caller-built query form as getResults, but paged and mapped to
     * StatementEntityAndDisplayDetails.
     */
    abstract fun getListResults(query: SupportSQLiteQuery): PagingSource<Int, StatementEntityAndDisplayDetails>

    /**
     * Blocking and parameterless; returns at most one Person, or null.
     */
    abstract fun getPerson(): Person?

    abstract suspend fun getStatements(statementIdHi: Long, statementIdLo: Long): List<StatementEntity>

    /**
     * The id comes as hi and lo Longs, as in getStatements and findByUidWithActivityAsync; null
     * when nothing matches.
     */
    abstract suspend fun findById(statementIdHi: Long, statementIdLo: Long): StatementEntity?

    abstract suspend fun findStatusStatementsByContentEntryUid(
        contentEntryUid: Long,
        courseBlockUid: Long,
        accountPersonUid: Long,
    ): List<StatementEntity>

    abstract suspend fun findStatusStatementByParentContentEntryUid(
        parentUid: Long,
        accountPersonUid: Long,
    ): List<StatementEntity>

    abstract suspend fun findStatusStatementsForStudentByClazzUid(
        clazzUid: Long,
        accountPersonUid: Long,
    ): List<StatementEntity>

    /**
     * Takes the clock as currentTime instead of reading it, and pages students by studentsLimit
     * and studentsOffset along with search, sort, filter and role.
     */
    abstract suspend fun findStatusForStudentsInClazzStatements(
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
    ): List<StatementEntityAndRelated>

    /**
     * Same result type as findStatusForStudentsInClazzStatements, but for an explicit list of
     * student uids instead of search, sort and paging.
     */
    abstract suspend fun findStatusForStudentsInClazzByUidList(
        clazzUid: Long,
        studentPersonUids: List<Long>,
        completionOrProgressTrueVal: Boolean,
    ): List<StatementEntityAndRelated>

    abstract suspend fun findActorEntitiesForStudentInClazzByUidList(
        clazzUid: Long,
        studentPersonUids: List<Long>,
        accountPersonUid: Long,
    ): List<ActorEntity>

    /**
     * Returns BlockStatus per student for the listed uids once; findStatusForStudentsInClazzAsFlow
     * takes the same arguments as a Flow.
     */
    abstract suspend fun findStatusForStudentsInClazz(
        clazzUid: Long,
        studentPersonUids: List<Long>,
        accountPersonUid: Long,
    ): List<BlockStatus>

    abstract fun findStatusForStudentsInClazzAsFlow(
        clazzUid: Long,
        studentPersonUids: List<Long>,
        accountPersonUid: Long,
    ): Flow<List<BlockStatus>>

    /**
     * Nullable: the activity, account person and actor may have nothing to resume.
     */
    abstract suspend fun findResumableRegistration(
        activityUid: Long,
        accountPersonUid: Long,
        actorUid: Long,
    ): StatementEntity?

    abstract suspend fun findPersonsWithAttemptsStatements(
        contentEntryUid: Long,
        accountPersonUid: Long,
        searchText: String?,
    ): List<StatementEntity>

    /**
     * Paged display form of findPersonsWithAttemptsStatements, adding sortOrder; searchText may be
     * null.
     */
    abstract fun findPersonsWithAttempts(
        contentEntryUid: Long,
        accountPersonUid: Long,
        searchText: String?,
        sortOrder: Int,
    ): PagingSource<Int, PersonAndPictureAndNumAttempts>

    abstract suspend fun findSessionsByPersonAndContentStatements(
        contentEntryUid: Long,
        personUid: Long,
        accountPersonUid: Long,
    ): List<StatementEntity>

    /**
     * Paged display form of findSessionsByPersonAndContentStatements, adding sortOrder.
     */
    abstract fun findSessionsByPersonAndContent(
        contentEntryUid: Long,
        personUid: Long,
        accountPersonUid: Long,
        sortOrder: Int,
    ): PagingSource<Int, SessionTimeAndProgressInfo>

    abstract suspend fun findActivityEntryLangMapsForStatementsBySession(
        registrationHi: Long,
        registrationLo: Long,
    ): List<ActivityLangMapEntry>

    /**
     * Here searchText is non-null, unlike in findPersonsWithAttempts, and the verb uids to leave
     * aside come as a list.
     */
    abstract fun findStatementsBySession(
        registrationHi: Long,
        registrationLo: Long,
        accountPersonUid: Long,
        selectedPersonUid: Long,
        contentEntryUid: Long,
        searchText: String,
        sortOrder: Int,
        deSelectedVerbUids: List<Long>,
    ): PagingSource<Int, StatementEntityAndVerb>

    /**
     * Takes the same registration, person and content as findStatementsBySession, but no
     * accountPersonUid, search or sort, and emits as a Flow.
     */
    abstract fun getUniqueVerbsForSession(
        registrationHi: Long,
        registrationLo: Long,
        selectedPersonUid: Long,
        contentEntryUid: Long,
    ): Flow<List<VerbEntityAndName>>

    /**
     * Returns statements rather than a Boolean, so the caller decides from the list.
     */
    abstract suspend fun scoreOrProgressDataExistsForContent(
        contentEntryUid: Long,
        accountPersonUid: Long,
    ): List<StatementEntity>

    /**
     * Nullable pairing of one statement, by hi and lo id, with its activity.
     */
    abstract suspend fun findByUidWithActivityAsync(statementIdHi: Long, statementIdLo: Long): StatementAndActivity?
}
