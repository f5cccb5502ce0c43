/*
 * Runs PersonAuth2 reads and writes against MinezaDatabase: both inserts pass REPLACE, and lookups
 * go either straight on pauthUid or through Person to match a username, each in a one-shot and a
 * flow form.
 */
package com.mineza.core.db.dao

import com.mineza.core.db.MinezaDatabase
import com.mineza.lib.db.entities.PersonAuth2
import kotlinx.coroutines.flow.Flow

/**
 * A PersonAuth2 row's key is its person's uid, so inserting for a person who has one replaces it
 * (that is how a credential is changed: there is no update member).
 */
class PersonAuth2Dao_JdbcImpl(private val _db: MinezaDatabase) : PersonAuth2Dao() {

    override suspend fun insertListAsync(auths: List<PersonAuth2>) {
        _db.insertList(auths, PersonAuth2.serializer(), "REPLACE")
    }

    override suspend fun insertAsync(auth: PersonAuth2): Long = _db.insert(auth, PersonAuth2.serializer(), "REPLACE")

    /**
     * pauthUid holds the person uid, so the given uid is matched against it directly with no join
     * to Person.
     */
    override suspend fun findByPersonUid(personUid: Long): PersonAuth2? =
        _db.queryOne("SELECT * FROM PersonAuth2 WHERE pauthUid = :personUid", PersonAuth2.serializer(), "personUid" to personUid)

    override fun findByPersonUidFlow(personUid: Long): Flow<PersonAuth2?> =
        _db.queryOneFlow("SELECT * FROM PersonAuth2 WHERE pauthUid = :personUid", PersonAuth2.serializer(), "personUid" to personUid)

    /**
     * The username is a Person column, not a PersonAuth2 one, so this lookup goes through
     * BY_USERNAME_SQL's join; findByUsernames runs the same SQL as a flow.
     */
    override suspend fun findByUsername(username: String?): PersonAuth2? =
        _db.queryOne(BY_USERNAME_SQL, PersonAuth2.serializer(), "username" to username)

    override fun findByUsernames(username: String): Flow<PersonAuth2?> =
        _db.queryOneFlow(BY_USERNAME_SQL, PersonAuth2.serializer(), "username" to username)

    companion object {
        // Inner join: a PersonAuth2 row with no Person of the same uid is never found by username.
        private const val BY_USERNAME_SQL = """
            SELECT PersonAuth2.*
              FROM PersonAuth2 JOIN Person ON Person.personUid = PersonAuth2.pauthUid
             WHERE Person.username = :username"""
    }
}
