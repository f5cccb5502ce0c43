/*
 * Looks up an actor by uid only when it belongs to the given account person. An actor of another
 * person comes back null, the same as a missing one.
 */
package com.mineza.core.db.dao.xapi

import com.mineza.core.db.MinezaDatabase
import com.mineza.lib.db.entities.xapi.ActorEntity

class ActorDao_JdbcImpl(private val _db: MinezaDatabase) : ActorDao() {

    override suspend fun findByUidAndPersonUidAsync(actorUid: Long, accountPersonUid: Long): ActorEntity? =
        _db.queryOne("SELECT * FROM ActorEntity WHERE actorUid = :actorUid AND actorPersonUid = :accountPersonUid",
            ActorEntity.serializer(), "actorUid" to actorUid, "accountPersonUid" to accountPersonUid)
}
