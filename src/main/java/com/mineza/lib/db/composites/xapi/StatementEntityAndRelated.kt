package com.mineza.lib.db.composites.xapi

import com.mineza.lib.db.entities.xapi.ActorEntity
import com.mineza.lib.db.entities.xapi.GroupMemberActorJoin
import com.mineza.lib.db.entities.xapi.StatementEntity
import kotlinx.serialization.Serializable

/**
 * An xAPI statement with its actor and the actor's group membership.
 */
@Serializable
data class StatementEntityAndRelated(
    var statementEntity: StatementEntity? = null,
    var groupMemberActorJoin: GroupMemberActorJoin? = null,
    var actorEntity: ActorEntity? = null,
)
