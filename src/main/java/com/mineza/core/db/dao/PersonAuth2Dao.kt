/*
 * Declares reads and replacing writes of PersonAuth2 credential rows, one-shot or as flows, looked
 * up by person uid or by username.
 */
package com.mineza.core.db.dao

import com.mineza.lib.db.entities.PersonAuth2
import kotlinx.coroutines.flow.Flow

/**
 * Data access for persons' authentication rows (PersonAuth2).
 */
abstract class PersonAuth2Dao {

    abstract suspend fun insertListAsync(auths: List<PersonAuth2>)

    abstract suspend fun insertAsync(auth: PersonAuth2): Long

    /**
     * Looks up by the person's own uid, which PersonAuth2Dao_JdbcImpl matches against the row key
     * pauthUid.
     */
    abstract suspend fun findByPersonUid(personUid: Long): PersonAuth2?

    abstract fun findByPersonUidFlow(personUid: Long): Flow<PersonAuth2?>

    abstract suspend fun findByUsername(username: String?): PersonAuth2?

    abstract fun findByUsernames(username: String): Flow<PersonAuth2?>
}
