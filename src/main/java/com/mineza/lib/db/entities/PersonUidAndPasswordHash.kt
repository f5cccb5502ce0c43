package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * A person's uid with their password hash, for checking a sign-in.
 */
@Serializable
data class PersonUidAndPasswordHash(
    var personUid: Long = 0L,
    var passwordHash: String? = null,
)
