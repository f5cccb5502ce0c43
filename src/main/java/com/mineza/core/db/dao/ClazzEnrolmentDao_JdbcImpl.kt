/*
 * Implements ClazzEnrolmentDao as SQL passed to MinezaDatabase with kotlinx serializers. The
 * member list is one shared query, MEMBERS_SQL. It is used directly as a paging source and nested
 * as a subquery in the per-page enrolment and actor lookups, and memberParams builds its eight
 * named bindings so every caller supplies the same set. The gradebook variants fix the permission
 * to PERMISSION_LEARNINGRECORD_VIEW, while the others take it from the caller. Every time test
 * uses the same rule: joined at or before the time, and either never left (date left 0) or left
 * after it.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import com.mineza.core.db.MinezaDatabase
import com.mineza.core.db.dao.CoursePermissionDao_JdbcImpl.Companion.PERMISSION_LEARNINGRECORD_VIEW
import com.mineza.core.db.dao.CoursePermissionDao_JdbcImpl.Companion.hasPermissionSql
import com.mineza.lib.db.composites.ClazzEnrolmentWithLeavingReason
import com.mineza.lib.db.composites.PersonAndClazzMemberListDetails
import com.mineza.lib.db.entities.ClazzEnrolment
import com.mineza.lib.db.entities.xapi.ActorEntity

/**
 * Holds only _db. MEMBERS_SQL lives in the companion, so its hasPermissionSql fragment is built
 * once, when the companion is initialised, not on each call.
 */
class ClazzEnrolmentDao_JdbcImpl(private val _db: MinezaDatabase) : ClazzEnrolmentDao() {

    /**
     * The LEFT JOIN keeps an enrolment that has no leaving reason. The result is null only when no
     * enrolment has enrolmentUid.
     */
    override suspend fun findEnrolmentWithLeavingReason(enrolmentUid: Long): ClazzEnrolmentWithLeavingReason? =
        _db.queryOne("""
            SELECT ClazzEnrolment.*, LeavingReason.*
              FROM ClazzEnrolment
              LEFT JOIN LeavingReason ON LeavingReason.leavingReasonUid = ClazzEnrolment.clazzEnrolmentLeavingReasonUid
             WHERE ClazzEnrolment.clazzEnrolmentUid = :enrolmentUid""",
            ClazzEnrolmentWithLeavingReason.serializer(), "enrolmentUid" to enrolmentUid)

    /**
     * Example with time 1000: an enrolment joined at 900 with date left 0 is included, and one
     * that left at 1000 is excluded because the leave date must be strictly after time. One joined
     * at 1100 is also excluded. Several overlapping active enrolments are all returned.
     */
    override suspend fun getAllEnrolmentsAtTimeByClazzAndPerson(
        clazzUid: Long,
        accountPersonUid: Long,
        time: Long,
    ): List<ClazzEnrolment> = _db.query("""
        SELECT * FROM ClazzEnrolment
         WHERE clazzEnrolmentClazzUid = :clazzUid AND clazzEnrolmentPersonUid = :accountPersonUid
           AND clazzEnrolmentActive = 1 AND clazzEnrolmentDateJoined <= :time
           AND (clazzEnrolmentDateLeft = 0 OR clazzEnrolmentDateLeft > :time)""",
        ClazzEnrolment.serializer(), "clazzUid" to clazzUid, "accountPersonUid" to accountPersonUid, "time" to time)

    /**
     * Spreads memberParams into the vararg bindings. The permission condition is ANDed into WHERE,
     * so when it fails every row is excluded and the list is empty.
     */
    override fun findByClazzUidAndRole(
        clazzUid: Long,
        roleId: Int,
        sortOrder: Int,
        searchText: String?,
        filter: Int,
        accountPersonUid: Long,
        currentTime: Long,
        permission: Long,
    ): PagingSource<Int, PersonAndClazzMemberListDetails> = _db.queryPagingSource(MEMBERS_SQL,
        PersonAndClazzMemberListDetails.serializer(),
        *memberParams(clazzUid, roleId, sortOrder, searchText, filter, accountPersonUid, currentTime, permission))

    /**
     * The permission condition is tested against the bound :clazzUid rather than a column, so it
     * is the same for every row: either all enrolments with roleId in the course come back or none
     * do. Inactive and ended enrolments are included.
     */
    override suspend fun findEnrolmentsByClazzUidAndRole(
        clazzUid: Long,
        accountPersonUid: Long,
        roleId: Int,
        permission: Long,
    ): List<ClazzEnrolment> = _db.query("""
        SELECT * FROM ClazzEnrolment
         WHERE clazzEnrolmentClazzUid = :clazzUid AND clazzEnrolmentRole = :roleId
           AND ${hasPermissionSql(":clazzUid", ":permission")}""",
        ClazzEnrolment.serializer(), "clazzUid" to clazzUid, "accountPersonUid" to accountPersonUid,
        "roleId" to roleId, "permission" to permission)

    /** As findByClazzUidAndRole, with the learning-record view permission. */
    override fun findByClazzUidAndRoleForGradebook(
        clazzUid: Long,
        roleId: Int,
        sortOrder: Int,
        searchText: String?,
        filter: Int,
        accountPersonUid: Long,
        currentTime: Long,
    ): PagingSource<Int, PersonAndClazzMemberListDetails> = _db.queryPagingSource(MEMBERS_SQL,
        PersonAndClazzMemberListDetails.serializer(), *memberParams(clazzUid, roleId, sortOrder, searchText,
            filter, accountPersonUid, currentTime, PERMISSION_LEARNINGRECORD_VIEW))

    /** The enrolments (with that role, in that course) of the members on the page [_limit]/[_offset] of findByClazzUidAndRole. */
    override suspend fun findEnrolmentsByClazzUidAndRolePaged(
        clazzUid: Long,
        roleId: Int,
        sortOrder: Int,
        searchText: String?,
        filter: Int,
        accountPersonUid: Long,
        currentTime: Long,
        permission: Long,
        _limit: Int,
        _offset: Int,
    ): List<ClazzEnrolment> = _db.query("""
        SELECT * FROM ClazzEnrolment
         WHERE clazzEnrolmentClazzUid = :clazzUid AND clazzEnrolmentRole = :roleId
           AND clazzEnrolmentPersonUid IN (SELECT personUid FROM ($MEMBERS_SQL) LIMIT :_limit OFFSET :_offset)""",
        ClazzEnrolment.serializer(), *memberParams(clazzUid, roleId, sortOrder, searchText, filter,
            accountPersonUid, currentTime, permission), "_limit" to _limit, "_offset" to _offset)

    /** The actors of the members on that page of findByClazzUidAndRoleForGradebook. */
    override suspend fun findActorEntitiesForGradebook(
        clazzUid: Long,
        roleId: Int,
        sortOrder: Int,
        searchText: String?,
        filter: Int,
        accountPersonUid: Long,
        currentTime: Long,
        _limit: Int,
        _offset: Int,
    ): List<ActorEntity> = _db.query("""
        SELECT * FROM ActorEntity
         WHERE actorPersonUid IN (SELECT personUid FROM ($MEMBERS_SQL) LIMIT :_limit OFFSET :_offset)""",
        ActorEntity.serializer(), *memberParams(clazzUid, roleId, sortOrder, searchText, filter,
            accountPersonUid, currentTime, PERMISSION_LEARNINGRECORD_VIEW), "_limit" to _limit, "_offset" to _offset)

    /**
     * Filters by neither the active flag nor dates, so inactive and ended enrolments with that
     * role are returned too.
     */
    override suspend fun findAllEnrolmentsByClazzUidAndRole(clazzUid: Long, roleId: Int): List<ClazzEnrolment> =
        _db.query("SELECT * FROM ClazzEnrolment WHERE clazzEnrolmentClazzUid = :clazzUid AND clazzEnrolmentRole = :roleId",
            ClazzEnrolment.serializer(), "clazzUid" to clazzUid, "roleId" to roleId)

    /**
     * Returns every enrolment the person has had in the course, active or not, in any role. The
     * list is empty when there are none.
     */
    override suspend fun findByAccountPersonUidAndClazzUid(accountPersonUid: Long, clazzUid: Long): List<ClazzEnrolment> =
        _db.query("""
            SELECT * FROM ClazzEnrolment
             WHERE clazzEnrolmentPersonUid = :accountPersonUid AND clazzEnrolmentClazzUid = :clazzUid""",
            ClazzEnrolment.serializer(), "accountPersonUid" to accountPersonUid, "clazzUid" to clazzUid)

    /**
     * The account person's active enrolments, and the active enrolments of [personUid] (0 = of anyone) in the
     * courses where the account person is actively enrolled.
     */
    override suspend fun findClazzEnrolmentEntitiesForPersonViewPermissionCheck(
        accountPersonUid: Long,
        personUid: Long,
    ): List<ClazzEnrolment> = _db.query("""
        SELECT * FROM ClazzEnrolment
         WHERE clazzEnrolmentActive = 1
           AND (clazzEnrolmentPersonUid = :accountPersonUid
                OR ((:personUid = 0 OR clazzEnrolmentPersonUid = :personUid)
                    AND clazzEnrolmentClazzUid IN (SELECT _e.clazzEnrolmentClazzUid FROM ClazzEnrolment _e
                                                    WHERE _e.clazzEnrolmentPersonUid = :accountPersonUid
                                                      AND _e.clazzEnrolmentActive = 1)))""",
        ClazzEnrolment.serializer(), "accountPersonUid" to accountPersonUid, "personUid" to personUid)

    /**
     * Pairs each argument with its parameter name for MEMBERS_SQL. Callers spread the array and
     * may append _limit and _offset for the paged subqueries. Because the findByClazzUidAndRole
     * family and the per-page lookups share this one builder, their member selection agrees for
     * the same arguments.
     */
    private fun memberParams(
        clazzUid: Long, roleId: Int, sortOrder: Int, searchText: String?, filter: Int,
        accountPersonUid: Long, currentTime: Long, permission: Long,
    ) = arrayOf("clazzUid" to clazzUid, "roleId" to roleId, "sortOrder" to sortOrder, "searchText" to searchText,
        "filter" to filter, "accountPersonUid" to accountPersonUid, "currentTime" to currentTime,
        "permission" to permission)

    /**
     * Example for MEMBERS_SQL: searchText "ann" matches first name "Joanne" with any last name,
     * because the search runs on first and last name joined by a space, with a null name taken as
     * empty. With filter 1 and currentTime 200, a member who joined at 100 and left at 150 drops
     * out, but with filter 0 that member stays listed while the enrolment is flagged active. A
     * person with two matching enrolments appears once, since enrolments are only checked through
     * IN.
     */
    companion object {

        /**
         * Persons (with picture) that have an enrolment (active flag set) with role :roleId in course :clazzUid —
         * with :filter = 1 only those enrolled at :currentTime — whose name contains :searchText (null = any),
         * listed only when the account person holds :permission in the course. :sortOrder: 2 first name
         * descending, 3 last name ascending, 4 last name descending, else first name ascending.
         */
        private val MEMBERS_SQL = """
            SELECT Person.*, PersonPicture.*
              FROM Person
              LEFT JOIN PersonPicture ON PersonPicture.personPictureUid = Person.personUid
             WHERE Person.personUid IN
                   (SELECT _m.clazzEnrolmentPersonUid FROM ClazzEnrolment _m
                     WHERE _m.clazzEnrolmentClazzUid = :clazzUid AND _m.clazzEnrolmentRole = :roleId
                       AND _m.clazzEnrolmentActive = 1
                       AND (:filter != 1 OR (_m.clazzEnrolmentDateJoined <= :currentTime
                            AND (_m.clazzEnrolmentDateLeft = 0 OR _m.clazzEnrolmentDateLeft > :currentTime))))
               AND (:searchText IS NULL
                    OR (COALESCE(Person.firstNames, '') || ' ' || COALESCE(Person.lastName, '')) LIKE '%' || :searchText || '%')
               AND ${hasPermissionSql(":clazzUid", ":permission")}
             ORDER BY CASE WHEN :sortOrder = 2 THEN Person.firstNames END DESC,
                      CASE WHEN :sortOrder = 3 THEN Person.lastName END ASC,
                      CASE WHEN :sortOrder = 4 THEN Person.lastName END DESC,
                      Person.firstNames, Person.lastName, Person.personUid"""
    }
}
