/*
 * Declares person data access for accounts and credentials, group setup, parent/minor lookups,
 * picture and display-detail queries, and a permission-filtered person list offered both as a list
 * and as a paging source.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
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

/**
 * Data access for persons (Person), their accounts, groups, pictures and display details.
 */
abstract class PersonDao {

    abstract suspend fun insertListAsync(entityList: List<Person>)

    abstract suspend fun insertOrReplace(person: Person)

    /**
     * In PersonDao_JdbcImpl this counts exact username matches and gives 0 when nothing comes
     * back, so a result above 0 means the name is in use.
     */
    abstract suspend fun countUsername(username: String): Int

    /**
     * Reads the hash from PersonAuth, while findByUsernameAndPasswordHash2 matches against
     * PersonAuth2, so the two check different credential tables.
     */
    abstract suspend fun findUidAndPasswordHashAsync(username: String): PersonUidAndPasswordHash?

    abstract suspend fun findByUsernameAndPasswordHash2(username: String, passwordHash: String): Person?

    abstract fun insertPersonAuth(personAuth: PersonAuth)

    abstract fun findByUsername(username: String?): Person?

    abstract suspend fun findByUsernameAsync(username: String): Person?

    abstract suspend fun findSystemAccount(nodeId: Long): Person?

    abstract fun findByUid(uid: Long): Person?

    abstract suspend fun findByUidWithPicture(accountPersonUid: Long): PersonAndPicture?

    abstract fun findByUidWithPictureAsFlow(uid: Long): Flow<PersonAndPicture?>

    abstract fun findByUidLive(uid: Long): Flow<Person?>

    abstract suspend fun findByUidAsync(uid: Long): Person?

    abstract fun findByUidAsFlow(uid: Long): Flow<Person?>

    abstract suspend fun updateAsync(entity: Person): Int

    abstract suspend fun insertPersonGroup(personGroup: PersonGroup): Long

    abstract suspend fun insertPersonGroupMember(personGroupMember: PersonGroupMember): Long

    /**
     * Both forms run one query: persons the account person may see, minus excludeSelected, system
     * accounts and those enrolled in excludeClazz at timestamp, filtered by searchText and ordered
     * by sortOrder.
     */
    abstract fun findPersonsWithPermissionAsList(
        timestamp: Long,
        excludeClazz: Long,
        excludeSelected: List<Long>,
        accountPersonUid: Long,
        sortOrder: Int,
        searchText: String?,
    ): List<PersonAndListDisplayDetails>

    /**
     * Same filter, parameters and order as the list form, served page by page.
     */
    abstract fun findPersonsWithPermissionAsPagingSource(
        timestamp: Long,
        excludeClazz: Long,
        excludeSelected: List<Long>,
        accountPersonUid: Long,
        sortOrder: Int,
        searchText: String?,
    ): PagingSource<Int, PersonAndListDisplayDetails>

    /**
     * In PersonDao_JdbcImpl this delegates to findByUidWithDisplayDetailsFlow, with
     * activeUserPersonUid passed as accountPersonUid.
     */
    abstract fun findByUidWithDisplayDetailsLive(
        personUid: Long,
        activeUserPersonUid: Long,
    ): Flow<PersonAndDisplayDetail?>

    abstract fun findByUidWithDisplayDetailsFlow(personUid: Long, accountPersonUid: Long): Flow<PersonAndDisplayDetail?>

    abstract fun getAllPerson(): List<Person>

    abstract fun getNamesByUid(uid: Long): Flow<PersonNames?>

    abstract suspend fun getNamesByUidAsync(uid: Long): PersonNames?

    abstract suspend fun getMinorByParentPersonUidAsync(uid: Long): List<Person>

    abstract suspend fun updateUsername(personUid: Long, username: String, currentTime: Long): Int

    /**
     * Returns which of the given names already exist on some Person, each at most once.
     */
    abstract suspend fun selectExistingUsernames(usernames: List<String>): List<String>

    abstract fun insert(entity: Person): Long

    abstract suspend fun insertAsync(entity: Person): Long

    abstract fun insertList(entityList: List<Person>)

    abstract fun update(entity: Person)
}
