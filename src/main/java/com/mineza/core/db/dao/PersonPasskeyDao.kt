package com.mineza.core.db.dao

import com.mineza.lib.db.entities.PersonPasskey
import kotlinx.coroutines.flow.Flow

/**
 * Data access for persons' passkeys (PersonPasskey).
 */
abstract class PersonPasskeyDao {

    /**
     * Returns a Flow; the HTTP handler takes only its first list.
     */
    abstract fun getAllActivePasskeys(uid: Long): Flow<List<PersonPasskey>>
}
