package com.mineza.lib.db.entities.xapi

import kotlinx.serialization.Serializable

/**
 * An xAPI actor (agent or group), linked to a Person where it is one.
 */
@Serializable
data class ActorEntity(
    var actorUid: Long = 0L,
    var actorPersonUid: Long = 0L,
    var actorName: String? = null,
    var actorMbox: String? = null,
    var actorAccountName: String? = null,
    var actorAccountHomePage: String? = null,
    var actorObjectType: Int = 0,
    var actorLct: Long = 0L,
)
