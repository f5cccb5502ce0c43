package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * A person's password hash; its uid is the person's uid.
 */
@Serializable
data class PersonAuth(
    var personAuthUid: Long = 0L,
    var passwordHash: String? = null,
    var personAuthStatus: Int = 0,
)
