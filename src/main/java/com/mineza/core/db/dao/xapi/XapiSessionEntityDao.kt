/*
 * Declares the session operations: insert a session, find one by uid, set a session's completed
 * flag with a time, and find the latest session for a given combination of person, actor, root
 * activity, content version and course.
 */
package com.mineza.core.db.dao.xapi

import com.mineza.lib.db.entities.xapi.XapiSessionEntity

/**
 * Data access for xAPI sessions (XapiSessionEntity).
 */
abstract class XapiSessionEntityDao {

    /**
     * Adds a new session row.
     */
    abstract suspend fun insertAsync(xapiSessionEntity: XapiSessionEntity)

    /**
     * Returns null when no session has that uid.
     */
    abstract suspend fun findByUidAsync(uid: Long): XapiSessionEntity?

    abstract suspend fun updateLatestAsComplete(completed: Boolean, time: Long, xseUid: Long)

    /**
     * All five values must match for a session to be considered; the implementation returns only
     * the newest match.
     */
    abstract suspend fun findMostRecentSessionByActorAndActivity(
        accountPersonUid: Long,
        actorUid: Long,
        xseRootActivityUid: Long,
        contentEntryVersionUid: Long,
        clazzUid: Long,
    ): XapiSessionEntity?
}
