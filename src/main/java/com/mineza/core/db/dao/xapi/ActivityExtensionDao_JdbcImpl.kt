/*
 * Stores activity extensions as a list with the "REPLACE" option. Reads of an activity's
 * extensions skip rows flagged aeeIsDeleted, so a soft-deleted extension stays stored but is not
 * returned.
 */
package com.mineza.core.db.dao.xapi

import com.mineza.core.db.MinezaDatabase
import com.mineza.lib.db.entities.xapi.ActivityExtensionEntity

class ActivityExtensionDao_JdbcImpl(private val _db: MinezaDatabase) : ActivityExtensionDao() {

    override suspend fun upsertListAsync(list: List<ActivityExtensionEntity>) {
        _db.insertList(list, ActivityExtensionEntity.serializer(), "REPLACE")
    }

    /** The activity's extensions that are not marked deleted. */
    override suspend fun findAllByActivityUid(activityUid: Long): List<ActivityExtensionEntity> =
        _db.query("""
            SELECT * FROM ActivityExtensionEntity
             WHERE aeeActivityUid = :activityUid AND NOT aeeIsDeleted""",
            ActivityExtensionEntity.serializer(), "activityUid" to activityUid)
}
