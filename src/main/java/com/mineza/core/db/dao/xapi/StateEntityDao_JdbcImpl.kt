/*
 * Builds every state read from two shared SQL fragments. ACTOR_OF_ACCOUNT rejects states whose
 * actor row names another person, and AGENT_ACTIVITY adds the actor, activity and registration
 * match on top of it. findByActorAndHash uses only the first fragment. The other three reads use
 * the second and differ in the modifiedSince bound, the deleted filter and the columns returned.
 * Writes are a single list insert with the "REPLACE" option.
 */
package com.mineza.core.db.dao.xapi

import com.mineza.core.db.MinezaDatabase
import com.mineza.lib.db.composites.xapi.StateIdAndLastModified
import com.mineza.lib.db.entities.xapi.StateEntity

/**
 * A state is found only through an actor that belongs to the account person. A missing registration
 * (null) matches only states stored without one; modifiedSince is exclusive.
 */
class StateEntityDao_JdbcImpl(private val _db: MinezaDatabase) : StateEntityDao() {

    override suspend fun upsertAsync(stateEntities: List<StateEntity>) {
        _db.insertList(stateEntities, StateEntity.serializer(), "REPLACE")
    }

    /**
     * With includeDeleted true a soft-deleted state is returned too; with false, a row whose
     * seDeleted is set gives null.
     */
    override suspend fun findByActorAndHash(
        accountPersonUid: Long,
        actorUid: Long,
        seHash: Long,
        includeDeleted: Boolean,
    ): StateEntity? =
        _db.queryOne("""
            SELECT StateEntity.* FROM StateEntity
             WHERE StateEntity.seActorUid = :actorUid AND StateEntity.seHash = :seHash
               AND (:includeDeleted OR NOT StateEntity.seDeleted)
               AND $ACTOR_OF_ACCOUNT""",
            StateEntity.serializer(), "accountPersonUid" to accountPersonUid, "actorUid" to actorUid,
            "seHash" to seHash, "includeDeleted" to includeDeleted)

    /** Includes deleted states, so that their deletion replicates; getStateIds leaves them out. */
    override suspend fun findByAgentAndActivity(
        accountPersonUid: Long,
        actorUid: Long,
        seActivityUid: Long,
        registrationUuidHi: Long?,
        registrationUuidLo: Long?,
        modifiedSince: Long,
    ): List<StateEntity> =
        _db.query("SELECT StateEntity.* FROM StateEntity WHERE $AGENT_ACTIVITY AND StateEntity.seLastMod > :modifiedSince",
            StateEntity.serializer(), "accountPersonUid" to accountPersonUid, "actorUid" to actorUid,
            "seActivityUid" to seActivityUid, "registrationUuidHi" to registrationUuidHi,
            "registrationUuidLo" to registrationUuidLo, "modifiedSince" to modifiedSince)

    /**
     * Sorted by seStateId. For example, modifiedSince 1000 skips a state whose seLastMod is
     * exactly 1000 and keeps one at 1001.
     */
    override suspend fun getStateIds(
        accountPersonUid: Long,
        actorUid: Long,
        seActivityUid: Long,
        registrationUuidHi: Long?,
        registrationUuidLo: Long?,
        modifiedSince: Long,
    ): List<StateIdAndLastModified> =
        _db.query("""
            SELECT StateEntity.seStateId, StateEntity.seLastMod FROM StateEntity
             WHERE $AGENT_ACTIVITY AND StateEntity.seLastMod > :modifiedSince AND NOT StateEntity.seDeleted
             ORDER BY StateEntity.seStateId""",
            StateIdAndLastModified.serializer(), "accountPersonUid" to accountPersonUid, "actorUid" to actorUid,
            "seActivityUid" to seActivityUid, "registrationUuidHi" to registrationUuidHi,
            "registrationUuidLo" to registrationUuidLo, "modifiedSince" to modifiedSince)

    /** The not-deleted states of the agent, activity and registration that are flagged for H5P preload. */
    override suspend fun getH5PPreload(
        accountPersonUid: Long,
        actorUid: Long,
        seActivityUid: Long,
        registrationUuidHi: Long?,
        registrationUuidLo: Long?,
    ): List<StateEntity> =
        _db.query("""
            SELECT StateEntity.* FROM StateEntity
             WHERE $AGENT_ACTIVITY AND StateEntity.seH5PPreloaded AND NOT StateEntity.seDeleted""",
            StateEntity.serializer(), "accountPersonUid" to accountPersonUid, "actorUid" to actorUid,
            "seActivityUid" to seActivityUid, "registrationUuidHi" to registrationUuidHi,
            "registrationUuidLo" to registrationUuidLo)

    /**
     * The fragments are spliced in as string templates, so every query that embeds them must bind
     * :accountPersonUid, and for AGENT_ACTIVITY also :actorUid, :seActivityUid and both
     * registration halves.
     */
    companion object {

        /** The state's actor is not known to belong to another person (a client may not hold the actor row). */
        private const val ACTOR_OF_ACCOUNT = """NOT EXISTS(SELECT 1 FROM ActorEntity
                            WHERE ActorEntity.actorUid = StateEntity.seActorUid
                              AND ActorEntity.actorPersonUid != :accountPersonUid)"""

        // IS rather than = makes registration matching null-safe. Null binds for both halves match
        // rows stored with NULL registration, while values match only equal ones; with =, a null
        // bind would match nothing. Hi and lo are compared separately, so both must agree.
        private const val AGENT_ACTIVITY = """StateEntity.seActorUid = :actorUid
               AND StateEntity.seActivityUid = :seActivityUid
               AND StateEntity.seRegistrationHi IS :registrationUuidHi
               AND StateEntity.seRegistrationLo IS :registrationUuidLo
               AND $ACTOR_OF_ACCOUNT"""
    }
}
