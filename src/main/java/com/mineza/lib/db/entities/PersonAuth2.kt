package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * A person's credential for one sign-in mechanism; its uid is the person's uid.
 */
@Serializable
data class PersonAuth2(
    var pauthUid: Long = 0L,
    var pauthMechanism: String? = null,
    var pauthAuth: String? = null,
    var pauthLct: Long = 0L,
)
