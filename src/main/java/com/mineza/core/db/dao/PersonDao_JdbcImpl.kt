/*
 * Maps each PersonDao member onto SQL run through the shared MinezaDatabase, decoding rows with
 * kotlinx.serialization serializers. Several members are aliases that delegate to another (Async,
 * Live, AsFlow forms), so changing one query changes its aliases too. The largest piece is the
 * persons-with-permission query, shared by the list and paging members, whose parameters come from
 * personsWithPermissionParams and whose SQL fragments and constants are spliced in from the
 * companion. Credentials sit in two tables: PersonAuth, written by insertPersonAuth and read by
 * findUidAndPasswordHashAsync, and PersonAuth2, matched by findByUsernameAndPasswordHash2.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import com.mineza.core.db.MinezaDatabase
import com.mineza.lib.db.composites.PersonAndListDisplayDetails
import com.mineza.lib.db.composites.PersonAndPicture
import com.mineza.lib.db.composites.PersonNames
import com.mineza.lib.db.entities.Person
import com.mineza.lib.db.entities.PersonAndDisplayDetail
import com.mineza.lib.db.entities.PersonAuth
import com.mineza.lib.db.entities.PersonGroup
import com.mineza.lib.db.entities.PersonGroupMember
import com.mineza.lib.db.entities.PersonUidAndPasswordHash
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.builtins.serializer

/**
 * Every member hands SQL text and a serializer to _db, giving each :name in the SQL as a
 * name-to-value pair in the same call.
 */
class PersonDao_JdbcImpl(private val _db: MinezaDatabase) : PersonDao() {

    override suspend fun insertListAsync(entityList: List<Person>) {
        _db.insertList(entityList, Person.serializer())
    }

    /**
     * Goes through _db.upsert, where insertListAsync, insert and insertList use plain inserts.
     */
    override suspend fun insertOrReplace(person: Person) {
        _db.upsert(person, Person.serializer())
    }

    /**
     * COUNT(*) yields exactly one row even with no match; the ?: 0 fallback only covers queryOne
     * giving null. Example: two Person rows with username ann give 2.
     */
    override suspend fun countUsername(username: String): Int =
        _db.queryOne("SELECT COUNT(*) FROM Person WHERE username = :username", Int.serializer(), "username" to username) ?: 0

    /**
     * LEFT JOIN keeps a person who has no PersonAuth row, whose passwordHash column then comes
     * back NULL; an unknown username gives no row at all.
     */
    override suspend fun findUidAndPasswordHashAsync(username: String): PersonUidAndPasswordHash? =
        _db.queryOne("""
            SELECT Person.personUid, PersonAuth.passwordHash
              FROM Person LEFT JOIN PersonAuth ON PersonAuth.personAuthUid = Person.personUid
             WHERE Person.username = :username""", PersonUidAndPasswordHash.serializer(), "username" to username)

    /** Matches the password hash against the person's PersonAuth2 credential (pauthAuth). */
    override suspend fun findByUsernameAndPasswordHash2(username: String, passwordHash: String): Person? =
        _db.queryOne("""
            SELECT Person.*
              FROM Person JOIN PersonAuth2 ON PersonAuth2.pauthUid = Person.personUid
             WHERE Person.username = :username AND PersonAuth2.pauthAuth = :passwordHash""",
            Person.serializer(), "username" to username, "passwordHash" to passwordHash)

    /**
     * Writes to PersonAuth, the table findUidAndPasswordHashAsync reads; PersonAuth2 rows are
     * written through PersonAuth2Dao instead.
     */
    override fun insertPersonAuth(personAuth: PersonAuth) {
        _db.insert(personAuth, PersonAuth.serializer())
    }

    override fun findByUsername(username: String?): Person? =
        _db.queryOne("SELECT * FROM Person WHERE username = :username", Person.serializer(), "username" to username)

    /**
     * Delegates to the non-suspending findByUsername, so both run the same query.
     */
    override suspend fun findByUsernameAsync(username: String): Person? = findByUsername(username)

    /** The system-type person (personType 1) whose uid was made on that node (node id in the uid's high 32 bits). */
    override suspend fun findSystemAccount(nodeId: Long): Person? =
        _db.queryOne("SELECT * FROM Person WHERE personType = $PERSON_TYPE_SYSTEM AND (personUid >> 32) = :nodeId",
            Person.serializer(), "nodeId" to nodeId)

    /**
     * Non-suspending; findByUidAsync delegates here, and findByUidAsFlow, reached also through
     * findByUidLive, runs the same SELECT as a flow.
     */
    override fun findByUid(uid: Long): Person? =
        _db.queryOne("SELECT * FROM Person WHERE personUid = :uid", Person.serializer(), "uid" to uid)

    /**
     * Shares PERSON_WITH_PICTURE_SQL with findByUidWithPictureAsFlow; accountPersonUid is bound
     * under the SQL name uid.
     */
    override suspend fun findByUidWithPicture(accountPersonUid: Long): PersonAndPicture? =
        _db.queryOne(PERSON_WITH_PICTURE_SQL, PersonAndPicture.serializer(), "uid" to accountPersonUid)

    override fun findByUidWithPictureAsFlow(uid: Long): Flow<PersonAndPicture?> =
        _db.queryOneFlow(PERSON_WITH_PICTURE_SQL, PersonAndPicture.serializer(), "uid" to uid)

    override fun findByUidLive(uid: Long): Flow<Person?> = findByUidAsFlow(uid)

    override suspend fun findByUidAsync(uid: Long): Person? = findByUid(uid)

    override fun findByUidAsFlow(uid: Long): Flow<Person?> =
        _db.queryOneFlow("SELECT * FROM Person WHERE personUid = :uid", Person.serializer(), "uid" to uid)

    /**
     * Returns the Int that _db.update reports, which update() below drops.
     */
    override suspend fun updateAsync(entity: Person): Int = _db.update(entity, Person.serializer())

    override suspend fun insertPersonGroup(personGroup: PersonGroup): Long =
        _db.insert(personGroup, PersonGroup.serializer())

    override suspend fun insertPersonGroupMember(personGroupMember: PersonGroupMember): Long =
        _db.insert(personGroupMember, PersonGroupMember.serializer())

    /**
     * Sort example: sortOrder 3 puts Person.lastName in the first, ascending CASE, while the
     * descending CASE is NULL for every row and so orders nothing; ties then fall to firstNames,
     * lastName and personUid. Any value outside 1 to 4 leaves both CASEs NULL, giving first-name
     * then last-name order.
     */
    override fun findPersonsWithPermissionAsList(
        timestamp: Long,
        excludeClazz: Long,
        excludeSelected: List<Long>,
        accountPersonUid: Long,
        sortOrder: Int,
        searchText: String?,
    ): List<PersonAndListDisplayDetails> = _db.query(PERSONS_WITH_PERMISSION_SQL, PersonAndListDisplayDetails.serializer(),
        *personsWithPermissionParams(timestamp, excludeClazz, excludeSelected, accountPersonUid, sortOrder, searchText))

    /**
     * Paged form of the same SQL and parameters. excludeClazz example: an active enrolment joined
     * at 100 and left at 200 excludes the person for timestamp 150 but not for 200, since
     * clazzEnrolmentDateLeft > 200 fails; excludeClazz 0 skips the enrolment check.
     */
    override fun findPersonsWithPermissionAsPagingSource(
        timestamp: Long,
        excludeClazz: Long,
        excludeSelected: List<Long>,
        accountPersonUid: Long,
        sortOrder: Int,
        searchText: String?,
    ): PagingSource<Int, PersonAndListDisplayDetails> = _db.queryPagingSource(PERSONS_WITH_PERMISSION_SQL,
        PersonAndListDisplayDetails.serializer(),
        *personsWithPermissionParams(timestamp, excludeClazz, excludeSelected, accountPersonUid, sortOrder, searchText))

    /**
     * Alias of findByUidWithDisplayDetailsFlow, whose LIMIT 1 subquery picks at most one
     * PersonParentJoin, so several links between the same parent and minor still give a single
     * row; when the account person is not a parent the join columns come back NULL.
     */
    override fun findByUidWithDisplayDetailsLive(personUid: Long, activeUserPersonUid: Long): Flow<PersonAndDisplayDetail?> =
        findByUidWithDisplayDetailsFlow(personUid, activeUserPersonUid)

    /** The person, their picture, and the parent join between them and the account person (if any). */
    override fun findByUidWithDisplayDetailsFlow(personUid: Long, accountPersonUid: Long): Flow<PersonAndDisplayDetail?> =
        _db.queryOneFlow("""
            SELECT Person.*, PersonParentJoin.*, PersonPicture.*
              FROM Person
                   LEFT JOIN PersonParentJoin ON PersonParentJoin.ppjUid = (
                        SELECT ppjUid FROM PersonParentJoin
                         WHERE ppjMinorPersonUid = Person.personUid AND ppjParentPersonUid = :accountPersonUid
                         LIMIT 1)
                   LEFT JOIN PersonPicture ON PersonPicture.personPictureUid = Person.personUid
             WHERE Person.personUid = :personUid""",
            PersonAndDisplayDetail.serializer(), "personUid" to personUid, "accountPersonUid" to accountPersonUid)

    /**
     * Returns every Person row, system accounts included, with no paging or filter.
     */
    override fun getAllPerson(): List<Person> = _db.query("SELECT * FROM Person", Person.serializer())

    /**
     * Selects only the two name columns; getNamesByUidAsync runs the same SELECT once instead of
     * as a flow.
     */
    override fun getNamesByUid(uid: Long): Flow<PersonNames?> =
        _db.queryOneFlow("SELECT firstNames, lastName FROM Person WHERE personUid = :uid", PersonNames.serializer(), "uid" to uid)

    override suspend fun getNamesByUidAsync(uid: Long): PersonNames? =
        _db.queryOne("SELECT firstNames, lastName FROM Person WHERE personUid = :uid", PersonNames.serializer(), "uid" to uid)

    /** Minors linked to the parent [uid] by an active (not inactive) PersonParentJoin. */
    override suspend fun getMinorByParentPersonUidAsync(uid: Long): List<Person> =
        _db.query("""
            SELECT Person.*
              FROM Person JOIN PersonParentJoin ON PersonParentJoin.ppjMinorPersonUid = Person.personUid
             WHERE PersonParentJoin.ppjParentPersonUid = :uid AND NOT PersonParentJoin.ppjInactive""",
            Person.serializer(), "uid" to uid)

    /**
     * Sets username and stamps personLct in one UPDATE and returns execute's Int; it does not
     * check whether another person already holds the name.
     */
    override suspend fun updateUsername(personUid: Long, username: String, currentTime: Long): Int =
        _db.execute("UPDATE Person SET username = :username, personLct = :currentTime WHERE personUid = :personUid",
            "username" to username, "currentTime" to currentTime, "personUid" to personUid)

    /**
     * DISTINCT collapses duplicates: asking for ["ann", "bo", "cy"] when two persons are named ann
     * and none bo or cy returns ["ann"]. Names absent from Person are simply missing from the
     * result.
     */
    override suspend fun selectExistingUsernames(usernames: List<String>): List<String> =
        _db.query("SELECT DISTINCT username FROM Person WHERE username IN (:usernames)", String.serializer(),
            "usernames" to usernames)

    /**
     * Plain insert returning _db.insert's Long; insertAsync delegates here.
     */
    override fun insert(entity: Person): Long = _db.insert(entity, Person.serializer())

    override suspend fun insertAsync(entity: Person): Long = insert(entity)

    override fun insertList(entityList: List<Person>) {
        _db.insertList(entityList, Person.serializer())
    }

    /**
     * Drops the result that updateAsync returns.
     */
    override fun update(entity: Person) {
        _db.update(entity, Person.serializer())
    }

    /**
     * Builds the parameter pairs shared by both permission queries. searchText is trimmed, so "  "
     * becomes empty and matches everyone, and "Mary Jo" matches firstNames Mary with lastName
     * Jones because the SQL joins the names with one space; a NULL lastName joins as "Mary ".
     * permission is always the fixed person-view bit.
     */
    private fun personsWithPermissionParams(
        timestamp: Long, excludeClazz: Long, excludeSelected: List<Long>, accountPersonUid: Long, sortOrder: Int,
        searchText: String?,
    ) = arrayOf("timestamp" to timestamp, "excludeClazz" to excludeClazz, "excludeSelected" to excludeSelected,
        "accountPersonUid" to accountPersonUid, "sortOrder" to sortOrder, "searchText" to searchText?.trim(),
        "permission" to PERMISSION_PERSON_VIEW)

    /**
     * PERMISSION_PERSON_VIEW is 1L shl 13 = 8192, so the SQL test (flags & 8192) = 8192 passes
     * flags 8193 but not 4096. The constants here are spliced into the SQL strings as literals, so
     * changing one changes the queries.
     */
    companion object {

        /** The system permission bit that lets a person see (list) other persons. */
        const val PERMISSION_PERSON_VIEW = 1L shl 13

        /** personType of a node's system account. */
        const val PERSON_TYPE_SYSTEM = 1

        /** Sort orders of findPersonsWithPermission*; anything else sorts by first then last name. */
        const val SORT_FIRST_NAME_ASC = 1
        const val SORT_FIRST_NAME_DESC = 2
        const val SORT_LAST_NAME_ASC = 3
        const val SORT_LAST_NAME_DESC = 4

        // LEFT JOIN keeps a person with no PersonPicture row, whose picture columns then come back
        // NULL; the picture is matched on personPictureUid equal to the person uid.
        private const val PERSON_WITH_PICTURE_SQL = """
            SELECT Person.*, PersonPicture.*
              FROM Person LEFT JOIN PersonPicture ON PersonPicture.personPictureUid = Person.personUid
             WHERE Person.personUid = :uid"""

        /**
         * The groups the account person is an active member of; SystemPermission and ScopedGrant rows
         * given to these groups apply to the person.
         */
        private const val ACCOUNT_GROUPS_SQL = """
            SELECT groupMemberGroupUid FROM PersonGroupMember
             WHERE groupMemberPersonUid = :accountPersonUid AND groupMemberActive"""

        /**
         * Persons the account person may see: always themself; everyone when a non-deleted SystemPermission
         * row for them (or one of their groups), or a ScopedGrant to one of their groups, has the
         * person-view bit set. System accounts, persons actively enrolled in excludeClazz at timestamp and
         * excludeSelected are left out; searchText matches part of the full name.
         */
        private const val PERSONS_WITH_PERMISSION_SQL = """
            SELECT Person.*, PersonPicture.*
              FROM Person LEFT JOIN PersonPicture ON PersonPicture.personPictureUid = Person.personUid
             WHERE (Person.personUid = :accountPersonUid
                    OR EXISTS(SELECT 1 FROM SystemPermission
                               WHERE (spToPersonUid = :accountPersonUid OR spToGroupUid IN ($ACCOUNT_GROUPS_SQL))
                                 AND (spPermissionsFlag & :permission) = :permission
                                 AND NOT spIsDeleted)
                    OR EXISTS(SELECT 1 FROM ScopedGrant
                               WHERE sgGroupUid IN ($ACCOUNT_GROUPS_SQL)
                                 AND (sgPermissions & :permission) = :permission))
               AND Person.personType != $PERSON_TYPE_SYSTEM
               AND Person.personUid NOT IN (:excludeSelected)
               AND (:excludeClazz = 0 OR Person.personUid NOT IN (
                    SELECT clazzEnrolmentPersonUid FROM ClazzEnrolment
                     WHERE clazzEnrolmentClazzUid = :excludeClazz AND clazzEnrolmentActive
                       AND clazzEnrolmentDateJoined <= :timestamp
                       AND (clazzEnrolmentDateLeft = 0 OR clazzEnrolmentDateLeft > :timestamp)))
               AND (:searchText IS NULL OR :searchText = ''
                    OR (IFNULL(Person.firstNames, '') || ' ' || IFNULL(Person.lastName, '')) LIKE '%' || :searchText || '%')
             ORDER BY CASE :sortOrder WHEN $SORT_FIRST_NAME_ASC THEN Person.firstNames WHEN $SORT_LAST_NAME_ASC THEN Person.lastName END ASC,
                      CASE :sortOrder WHEN $SORT_FIRST_NAME_DESC THEN Person.firstNames WHEN $SORT_LAST_NAME_DESC THEN Person.lastName END DESC,
                      Person.firstNames, Person.lastName, Person.personUid"""
    }
}
