package com.mineza.lib.db.entities.xapi

import kotlinx.serialization.Serializable

/**
 * Membership of one xAPI actor in an xAPI group actor.
 */
@Serializable
data class GroupMemberActorJoin(
    var gmajGroupActorUid: Long = 0L,
    var gmajMemberActorUid: Long = 0L,
    var gmajLastMod: Long = 0L,
)
