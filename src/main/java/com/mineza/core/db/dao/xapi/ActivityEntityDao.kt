/*
 * Declares the ActivityEntity operations: insert-or-ignore, an update only when more-info changed,
 * a definition only while none exists, and a lookup by uid. The JDBC versions write only
 * conditionally.
 */
package com.mineza.core.db.dao.xapi

import com.mineza.lib.db.entities.xapi.ActivityEntity

/**
 * Data access for xAPI activities (ActivityEntity).
 */
abstract class ActivityEntityDao {

    abstract suspend fun insertOrIgnoreAsync(entities: List<ActivityEntity>)

    abstract suspend fun updateIfMoreInfoChanged(activityUid: Long, actMoreInfo: String, actLct: Long)

    abstract suspend fun updateIfNotYetDefined(
        actUid: Long,
        actType: String,
        actMoreInfo: String,
        actInteractionType: Int,
        actCorrectResponsePatterns: String,
        actLct: Long,
    )

    abstract suspend fun findByUidAsync(activityUid: Long): ActivityEntity?
}
