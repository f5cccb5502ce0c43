/*
 * Declares storage and lookups of xAPI state documents for an account person and actor. Lookups go
 * by hash, or by agent and activity with an optional registration split into hi and lo halves,
 * returning whole states, ids only, or the H5P preload set.
 */
package com.mineza.core.db.dao.xapi

import com.mineza.lib.db.composites.xapi.StateIdAndLastModified
import com.mineza.lib.db.entities.xapi.StateEntity

/**
 * Data access for xAPI state documents (StateEntity).
 */
abstract class StateEntityDao {

    abstract suspend fun upsertAsync(stateEntities: List<StateEntity>)

    abstract suspend fun findByActorAndHash(
        accountPersonUid: Long,
        actorUid: Long,
        seHash: Long,
        includeDeleted: Boolean,
    ): StateEntity?

    abstract suspend fun findByAgentAndActivity(
        accountPersonUid: Long,
        actorUid: Long,
        seActivityUid: Long,
        registrationUuidHi: Long?,
        registrationUuidLo: Long?,
        modifiedSince: Long,
    ): List<StateEntity>

    /**
     * Same filters as findByAgentAndActivity but returns only ids and last-modified times; the
     * JDBC version also leaves out deleted states.
     */
    abstract suspend fun getStateIds(
        accountPersonUid: Long,
        actorUid: Long,
        seActivityUid: Long,
        registrationUuidHi: Long?,
        registrationUuidLo: Long?,
        modifiedSince: Long,
    ): List<StateIdAndLastModified>

    abstract suspend fun getH5PPreload(
        accountPersonUid: Long,
        actorUid: Long,
        seActivityUid: Long,
        registrationUuidHi: Long?,
        registrationUuidLo: Long?,
    ): List<StateEntity>
}
