/*
 * Wraps a StatementDao so that every call is forwarded to the inner DAO. The one exception is the
 * bulk insert, which first sets each entity's statementLct to the current clock time. Queries
 * returning lists or single rows are awaited from the delegate. Flow and PagingSource results are
 * returned as the same objects the delegate built, with no added work. Nothing is cached or shared
 * between calls apart from the two constructor references.
 */
package com.mineza.core.db.dao.xapi

import androidx.paging.PagingSource
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteQuery

import com.mineza.door.util.systemTimeInMillis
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
 * _dao receives every call made on this wrapper, and this class does nothing else with _db.
 */
class StatementDao_DoorWrapper(
    private val _db: RoomDatabase,
    private val _dao: StatementDao
): StatementDao()  {
    /**
     * Changes the caller's StatementEntity objects in place. After the call, each of them holds
     * the new statementLct even though the insert may ignore a row.
     */
    override suspend fun insertOrIgnoreListAsync(entityList: List<StatementEntity>) {
        // systemTimeInMillis is called once per entity, not once per batch. Two entities in the
        // same list can therefore get stamps a millisecond or more apart. An empty list stamps
        // nothing but is still forwarded.
        entityList.forEach {
            it.statementLct = systemTimeInMillis()
        }
        // The stamp must be written before this call so that the delegate receives the updated
        // values.
        return _dao.insertOrIgnoreListAsync(entityList)
    }

    /**
     * Returns the delegate's Flow as is, so no stamping happens on the read path.
     */
    override fun getOneStatement(): Flow<StatementEntity?> {
        return _dao.getOneStatement()
    }

    /**
     * The query is built by the caller and passed through untouched. Its result columns have to
     * fit StatementReportData.
     */
    override suspend fun getResults(query: SupportSQLiteQuery): List<StatementReportData> {
        return _dao.getResults(query)
    }

    override fun getListResults(query: SupportSQLiteQuery): PagingSource<Int, StatementEntityAndDisplayDetails> {
        return _dao.getListResults(query)
    }

    /**
     * Not a suspend function, so it runs on the calling thread just as the delegate does.
     */
    override fun getPerson(): Person? {
        return _dao.getPerson()
    }

    /**
     * Statement ids are carried as two Long halves. The hi value always comes first and the lo
     * value second, in this method and in findById and findByUidWithActivityAsync.
     */
    override suspend fun getStatements(statementIdHi: Long, statementIdLo: Long): List<StatementEntity> {
        return _dao.getStatements(statementIdHi, statementIdLo)
    }

    override suspend fun findById(statementIdHi: Long, statementIdLo: Long): StatementEntity? {
        return _dao.findById(statementIdHi, statementIdLo)
    }

    override suspend fun findStatusStatementsByContentEntryUid(
        contentEntryUid: Long,
        courseBlockUid: Long,
        accountPersonUid: Long
    ): List<StatementEntity> {
        return _dao.findStatusStatementsByContentEntryUid(contentEntryUid, courseBlockUid, accountPersonUid)
    }

    override suspend fun findStatusStatementByParentContentEntryUid(
        parentUid: Long,
        accountPersonUid: Long
    ): List<StatementEntity> {
        return _dao.findStatusStatementByParentContentEntryUid(parentUid, accountPersonUid)
    }

    override suspend fun findStatusStatementsForStudentByClazzUid(
        clazzUid: Long,
        accountPersonUid: Long
    ): List<StatementEntity> {
        return _dao.findStatusStatementsForStudentByClazzUid(clazzUid, accountPersonUid)
    }

    /**
     * All ten arguments are passed by position. Several of them share a type (Long or Int), so
     * reordering them here would still compile but would send wrong values to the query.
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
        completionOrProgressTrueVal: Boolean
    ): List<StatementEntityAndRelated> {
        // Same order as the parameter list: limit before offset, with completionOrProgressTrueVal
        // last.
        return _dao.findStatusForStudentsInClazzStatements(
            clazzUid, roleId, sortOrder, searchText, filter, accountPersonUid, currentTime,
            studentsLimit, studentsOffset, completionOrProgressTrueVal)
    }

    /**
     * The uid list is handed over unchanged, so an empty list reaches the delegate as an empty
     * list.
     */
    override suspend fun findStatusForStudentsInClazzByUidList(
        clazzUid: Long,
        studentPersonUids: List<Long>,
        completionOrProgressTrueVal: Boolean
    ): List<StatementEntityAndRelated> {
        return _dao.findStatusForStudentsInClazzByUidList(clazzUid, studentPersonUids, completionOrProgressTrueVal)
    }

    override suspend fun findActorEntitiesForStudentInClazzByUidList(
        clazzUid: Long,
        studentPersonUids: List<Long>,
        accountPersonUid: Long
    ): List<ActorEntity> {
        return _dao.findActorEntitiesForStudentInClazzByUidList(clazzUid, studentPersonUids, accountPersonUid)
    }

    override suspend fun findStatusForStudentsInClazz(
        clazzUid: Long,
        studentPersonUids: List<Long>,
        accountPersonUid: Long
    ): List<BlockStatus> {
        return _dao.findStatusForStudentsInClazz(clazzUid, studentPersonUids, accountPersonUid)
    }

    /**
     * This is the Flow form of findStatusForStudentsInClazz above, and it takes the same three
     * arguments in the same order.
     */
    override fun findStatusForStudentsInClazzAsFlow(
        clazzUid: Long,
        studentPersonUids: List<Long>,
        accountPersonUid: Long
    ): Flow<List<BlockStatus>> {
        return _dao.findStatusForStudentsInClazzAsFlow(clazzUid, studentPersonUids, accountPersonUid)
    }

    override suspend fun findResumableRegistration(
        activityUid: Long,
        accountPersonUid: Long,
        actorUid: Long
    ): StatementEntity? {
        return _dao.findResumableRegistration(activityUid, accountPersonUid, actorUid)
    }

    override suspend fun findPersonsWithAttemptsStatements(
        contentEntryUid: Long,
        accountPersonUid: Long,
        searchText: String?
    ): List<StatementEntity> {
        return _dao.findPersonsWithAttemptsStatements(contentEntryUid, accountPersonUid, searchText)
    }

    /**
     * The PagingSource is created by the delegate, and page loading is driven by whoever consumes
     * it, not by this wrapper.
     */
    override fun findPersonsWithAttempts(
        contentEntryUid: Long,
        accountPersonUid: Long,
        searchText: String?,
        sortOrder: Int
    ): PagingSource<Int, PersonAndPictureAndNumAttempts> {
        return _dao.findPersonsWithAttempts(contentEntryUid, accountPersonUid, searchText, sortOrder)
    }

    override suspend fun findSessionsByPersonAndContentStatements(
        contentEntryUid: Long,
        personUid: Long,
        accountPersonUid: Long
    ): List<StatementEntity> {
        return _dao.findSessionsByPersonAndContentStatements(contentEntryUid, personUid, accountPersonUid)
    }

    override fun findSessionsByPersonAndContent(
        contentEntryUid: Long,
        personUid: Long,
        accountPersonUid: Long,
        sortOrder: Int
    ): PagingSource<Int, SessionTimeAndProgressInfo> {
        return _dao.findSessionsByPersonAndContent(contentEntryUid, personUid, accountPersonUid, sortOrder)
    }

    /**
     * The registration is split into hi and lo halves in the same way as the statement ids.
     */
    override suspend fun findActivityEntryLangMapsForStatementsBySession(
        registrationHi: Long,
        registrationLo: Long
    ): List<ActivityLangMapEntry> {
        return _dao.findActivityEntryLangMapsForStatementsBySession(registrationHi, registrationLo)
    }

    /**
     * Unlike most search methods in this wrapper, searchText is non-null here.
     */
    override fun findStatementsBySession(
        registrationHi: Long,
        registrationLo: Long,
        accountPersonUid: Long,
        selectedPersonUid: Long,
        contentEntryUid: Long,
        searchText: String,
        sortOrder: Int,
        deSelectedVerbUids: List<Long>
    ): PagingSource<Int, StatementEntityAndVerb> {
        // deSelectedVerbUids is forwarded unchanged after sortOrder, which keeps the delegate's
        // parameter order.
        return _dao.findStatementsBySession(
            registrationHi, registrationLo, accountPersonUid, selectedPersonUid, contentEntryUid, searchText,
            sortOrder, deSelectedVerbUids)
    }

    override fun getUniqueVerbsForSession(
        registrationHi: Long,
        registrationLo: Long,
        selectedPersonUid: Long,
        contentEntryUid: Long
    ): Flow<List<VerbEntityAndName>> {
        return _dao.getUniqueVerbsForSession(registrationHi, registrationLo, selectedPersonUid, contentEntryUid)
    }

    /**
     * Returns the matching statements themselves, not a Boolean, so the caller decides what counts
     * as existing.
     */
    override suspend fun scoreOrProgressDataExistsForContent(
        contentEntryUid: Long,
        accountPersonUid: Long
    ): List<StatementEntity> {
        return _dao.scoreOrProgressDataExistsForContent(contentEntryUid, accountPersonUid)
    }

    override suspend fun findByUidWithActivityAsync(
        statementIdHi: Long,
        statementIdLo: Long
    ): StatementAndActivity? {
        return _dao.findByUidWithActivityAsync(statementIdHi, statementIdLo)
    }
}
