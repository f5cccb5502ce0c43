/*
 * Declares the verb operations: insert a list, ignoring conflicts, and find a verb by uid or by
 * verb URL.
 */
package com.mineza.core.db.dao.xapi

import com.mineza.lib.db.entities.xapi.VerbEntity

/**
 * Data access for xAPI verbs (VerbEntity).
 */
abstract class VerbDao {

    /**
     * Stores each verb in the list.
     */
    abstract suspend fun insertOrIgnoreAsync(entities: List<VerbEntity>)

    /**
     * Returns null when no verb has that uid.
     */
    abstract suspend fun findByUid(uid: Long): VerbEntity?

    abstract suspend fun findByVerbUrl(verbUrl: String): VerbEntity?
}
