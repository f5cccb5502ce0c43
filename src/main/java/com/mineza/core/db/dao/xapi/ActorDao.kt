package com.mineza.core.db.dao.xapi

import com.mineza.lib.db.entities.xapi.ActorEntity

/**
 * Data access for xAPI actors (ActorEntity).
 */
abstract class ActorDao {

    /**
     * Null unless the actor with that uid belongs to accountPersonUid.
     */
    abstract suspend fun findByUidAndPersonUidAsync(actorUid: Long, accountPersonUid: Long): ActorEntity?
}
