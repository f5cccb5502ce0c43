package com.mineza.lib.db.entities.xapi

import kotlinx.serialization.Serializable

/**
 * An xAPI state document stored for an actor and activity (and optionally a registration).
 */
@Serializable
data class StateEntity(
    var seActorUid: Long = 0L,
    var seHash: Long = 0L,
    var seActivityUid: Long = 0L,
    var seStateId: String? = null,
    var seRegistrationHi: Long? = null,
    var seRegistrationLo: Long? = null,
    var seContentType: String? = null,
    var seContent: String? = null,
    var seH5PPreloaded: Boolean = false,
    var seDeleted: Boolean = false,
    var seTimeStored: Long = 0L,
    var seLastMod: Long = 0L,
)
