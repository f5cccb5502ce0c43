package com.mineza.core.db.dao.xapi

import com.mineza.lib.db.entities.xapi.ActivityInteractionEntity

/**
 * Data access for the interaction components of xAPI activities (ActivityInteractionEntity).
 */
abstract class ActivityInteractionDao {

    abstract suspend fun insertOrIgnoreAsync(entities: List<ActivityInteractionEntity>)

    /**
     * Returns those of activityUids that have at least one interaction component not marked
     * deleted.
     */
    abstract suspend fun findActivityUidsWithInteractionEntitiesAsync(activityUids: List<Long>): List<Long>

    abstract suspend fun findAllByActivityUidAsync(activityUid: Long): List<ActivityInteractionEntity>
}
