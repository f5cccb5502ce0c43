/*
 * Runs parent/minor link SQL on MinezaDatabase. Lookups by join uid attach the minor's Person row;
 * the yes/no checks wrap EXISTS in a single-row SELECT decoded as Boolean, with false as the
 * fallback. Reads differ on ppjInactive: findByMinorPersonUid returns every link, while
 * isParentOf, isMinorApproved and the parent-enrolment query keep only active ones.
 */
package com.mineza.core.db.dao

import com.mineza.core.db.MinezaDatabase
import com.mineza.lib.db.entities.ParentEnrolmentRequired
import com.mineza.lib.db.entities.PersonParentJoin
import com.mineza.lib.db.entities.PersonParentJoinAndMinorPerson
import kotlinx.serialization.builtins.serializer

/**
 * Parent-enrolment example: a minor actively enrolled in courses 10 and 11, with an active parent
 * actively enrolled in 10, gives one row (parent, 11); with clazzUidFilter 10 it gives none.
 * DISTINCT removes repeats that several minor enrolment rows in one course would cause, and links
 * with parent uid 0 are skipped.
 */
class PersonParentJoinDao_JdbcImpl(private val _db: MinezaDatabase) : PersonParentJoinDao() {

    override suspend fun insertListAsync(entityList: List<PersonParentJoin>) {
        _db.insertList(entityList, PersonParentJoin.serializer())
    }

    /**
     * Returns the Long from _db.upsert, where insertListAsync only inserts.
     */
    override suspend fun upsertAsync(entity: PersonParentJoin): Long = _db.upsert(entity, PersonParentJoin.serializer())

    /**
     * WITH_MINOR_SQL left-joins Person, so a join whose minor has no Person row still comes back,
     * with NULL person columns.
     */
    override suspend fun findByUidWithMinorAsync(uid: Long): PersonParentJoinAndMinorPerson? =
        _db.queryOne(WITH_MINOR_SQL, PersonParentJoinAndMinorPerson.serializer(), "uid" to uid)

    /** The same query as findByUidWithMinorAsync (the web client's name for it). */
    override suspend fun findByUidWithMinorAsyncFromWeb(uid: Long): PersonParentJoinAndMinorPerson? =
        findByUidWithMinorAsync(uid)

    /**
     * No filter on ppjInactive or ppjStatus, so inactive and rejected links are included.
     */
    override suspend fun findByMinorPersonUid(minorPersonUid: Long): List<PersonParentJoin> =
        _db.query("SELECT * FROM PersonParentJoin WHERE ppjMinorPersonUid = :minorPersonUid", PersonParentJoin.serializer(),
            "minorPersonUid" to minorPersonUid)

    /**
     * For each active course enrolment of the minor (in clazzUidFilter, or any course when it is 0), each
     * active parent of the minor who has no active enrolment in that course.
     */
    override suspend fun findByMinorPersonUidWhereParentNotEnrolledInClazz(
        minorPersonUid: Long,
        clazzUidFilter: Long,
    ): List<ParentEnrolmentRequired> = _db.query("""
        SELECT DISTINCT PersonParentJoin.ppjParentPersonUid AS parentPersonUid,
               MinorEnrolment.clazzEnrolmentClazzUid AS clazzUid
          FROM PersonParentJoin
               JOIN ClazzEnrolment MinorEnrolment
                    ON MinorEnrolment.clazzEnrolmentPersonUid = PersonParentJoin.ppjMinorPersonUid
                   AND MinorEnrolment.clazzEnrolmentActive
                   AND (:clazzUidFilter = 0 OR MinorEnrolment.clazzEnrolmentClazzUid = :clazzUidFilter)
         WHERE PersonParentJoin.ppjMinorPersonUid = :minorPersonUid
           AND PersonParentJoin.ppjParentPersonUid != 0
           AND NOT PersonParentJoin.ppjInactive
           AND NOT EXISTS(SELECT 1 FROM ClazzEnrolment ParentEnrolment
                           WHERE ParentEnrolment.clazzEnrolmentPersonUid = PersonParentJoin.ppjParentPersonUid
                             AND ParentEnrolment.clazzEnrolmentClazzUid = MinorEnrolment.clazzEnrolmentClazzUid
                             AND ParentEnrolment.clazzEnrolmentActive)""",
        ParentEnrolmentRequired.serializer(), "minorPersonUid" to minorPersonUid, "clazzUidFilter" to clazzUidFilter)

    /**
     * Any ppjStatus counts, STATUS_REJECTED included; only an inactive link fails. EXISTS yields 1
     * or 0 in one row, and ?: false covers queryOne giving null.
     */
    override suspend fun isParentOf(userPersonUid: Long, minorPersonUid: Long): Boolean =
        _db.queryOne("""
            SELECT EXISTS(SELECT 1 FROM PersonParentJoin
                           WHERE ppjParentPersonUid = :userPersonUid AND ppjMinorPersonUid = :minorPersonUid
                             AND NOT ppjInactive)""",
            Boolean.serializer(), "userPersonUid" to userPersonUid, "minorPersonUid" to minorPersonUid) ?: false

    /**
     * Drops the result of _db.update.
     */
    override suspend fun updateAsync(personParentJoin: PersonParentJoin) {
        _db.update(personParentJoin, PersonParentJoin.serializer())
    }

    /** Whether an active parent join of the minor has ppjStatus STATUS_APPROVED. */
    override suspend fun isMinorApproved(minorPersonUid: Long): Boolean =
        _db.queryOne("""
            SELECT EXISTS(SELECT 1 FROM PersonParentJoin
                           WHERE ppjMinorPersonUid = :minorPersonUid AND ppjStatus = $STATUS_APPROVED
                             AND NOT ppjInactive)""",
            Boolean.serializer(), "minorPersonUid" to minorPersonUid) ?: false

    /**
     * STATUS_APPROVED is spliced into isMinorApproved's SQL as a literal, so its value must match
     * what is stored in ppjStatus.
     */
    companion object {

        /** ppjStatus values: not yet decided, approved, rejected by the parent. */
        const val STATUS_UNSET = 0
        const val STATUS_APPROVED = 1
        const val STATUS_REJECTED = 2

        /**
         * Joined on ppjMinorPersonUid, so the Person columns describe the minor, not the parent.
         */
        private const val WITH_MINOR_SQL = """
            SELECT PersonParentJoin.*, Person.*
              FROM PersonParentJoin LEFT JOIN Person ON Person.personUid = PersonParentJoin.ppjMinorPersonUid
             WHERE PersonParentJoin.ppjUid = :uid"""
    }
}
