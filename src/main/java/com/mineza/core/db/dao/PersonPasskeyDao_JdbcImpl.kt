/*
 * Streams a person's unrevoked passkeys from MinezaDatabase as a flow of lists.
 */
package com.mineza.core.db.dao

import com.mineza.core.db.MinezaDatabase
import com.mineza.lib.db.entities.PersonPasskey
import kotlinx.coroutines.flow.Flow

/**
 * Rows with personPasskeyRevoked set are never returned by this class.
 */
class PersonPasskeyDao_JdbcImpl(private val _db: MinezaDatabase) : PersonPasskeyDao() {

    /** The person's passkeys that are not revoked. */
    override fun getAllActivePasskeys(uid: Long): Flow<List<PersonPasskey>> =
        _db.queryFlow("SELECT * FROM PersonPasskey WHERE personPasskeyPersonUid = :uid AND NOT personPasskeyRevoked",
            PersonPasskey.serializer(), "uid" to uid)
}
