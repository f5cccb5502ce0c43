/*
 * Stores interaction components with the "IGNORE" option. It answers two reads, both skipping rows
 * flagged aieIsDeleted: which of a set of activities have any component, and all components of one
 * activity.
 */
package com.mineza.core.db.dao.xapi

import com.mineza.core.db.MinezaDatabase
import com.mineza.lib.db.entities.xapi.ActivityInteractionEntity
import kotlinx.serialization.builtins.serializer

class ActivityInteractionDao_JdbcImpl(private val _db: MinezaDatabase) : ActivityInteractionDao() {

    override suspend fun insertOrIgnoreAsync(entities: List<ActivityInteractionEntity>) {
        _db.insertList(entities, ActivityInteractionEntity.serializer(), "IGNORE")
    }

    /**
     * DISTINCT yields each activity uid once, however many components it has. For example, input
     * [1, 2, 3] where only activity 2 has live rows gives [2].
     */
    override suspend fun findActivityUidsWithInteractionEntitiesAsync(activityUids: List<Long>): List<Long> =
        _db.query("""
            SELECT DISTINCT aieActivityUid FROM ActivityInteractionEntity
             WHERE aieActivityUid IN (:activityUids) AND NOT aieIsDeleted""",
            Long.serializer(), "activityUids" to activityUids)

    /** The activity's interaction components that are not marked deleted. */
    override suspend fun findAllByActivityUidAsync(activityUid: Long): List<ActivityInteractionEntity> =
        _db.query("""
            SELECT * FROM ActivityInteractionEntity
             WHERE aieActivityUid = :activityUid AND NOT aieIsDeleted""",
            ActivityInteractionEntity.serializer(), "activityUid" to activityUid)
}
