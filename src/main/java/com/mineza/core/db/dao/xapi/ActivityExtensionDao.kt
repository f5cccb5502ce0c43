package com.mineza.core.db.dao.xapi

import com.mineza.lib.db.entities.xapi.ActivityExtensionEntity

/**
 * Data access for the extensions of xAPI activities (ActivityExtensionEntity).
 */
abstract class ActivityExtensionDao {

    /**
     * Rows with an existing key replace the stored ones.
     */
    abstract suspend fun upsertListAsync(list: List<ActivityExtensionEntity>)

    abstract suspend fun findAllByActivityUid(activityUid: Long): List<ActivityExtensionEntity>
}
