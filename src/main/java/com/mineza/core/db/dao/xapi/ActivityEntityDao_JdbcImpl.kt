/*
 * Keeps ActivityEntity rows from being rewritten without need. New activities go in with the
 * "IGNORE" option, more-info is updated only when it differs, and a full definition is written
 * only onto a row that has none. Because unchanged rows are not updated, actLct moves only with a
 * real change. findByUidAsync reads one row back.
 */
package com.mineza.core.db.dao.xapi

import com.mineza.core.db.MinezaDatabase
import com.mineza.lib.db.entities.xapi.ActivityEntity

class ActivityEntityDao_JdbcImpl(private val _db: MinezaDatabase) : ActivityEntityDao() {

    override suspend fun insertOrIgnoreAsync(entities: List<ActivityEntity>) {
        _db.insertList(entities, ActivityEntity.serializer(), "IGNORE")
    }

    override suspend fun updateIfMoreInfoChanged(activityUid: Long, actMoreInfo: String, actLct: Long) {
        // IS NOT is SQLite's null-safe inequality, so a stored NULL counts as different. For
        // example, stored 'a' with new 'a' changes nothing and keeps actLct, while new 'b' writes
        // both columns.
        _db.execute("""
            UPDATE ActivityEntity SET actMoreInfo = :actMoreInfo, actLct = :actLct
             WHERE actUid = :activityUid AND actMoreInfo IS NOT :actMoreInfo""",
            "activityUid" to activityUid, "actMoreInfo" to actMoreInfo, "actLct" to actLct)
    }

    /** Sets the definition only while the activity has none yet (type, more-info, interaction type and patterns all unset). */
    override suspend fun updateIfNotYetDefined(
        actUid: Long,
        actType: String,
        actMoreInfo: String,
        actInteractionType: Int,
        actCorrectResponsePatterns: String,
        actLct: Long,
    ) {
        // A field counts as unset when it is NULL or empty, or NULL or 0 for actInteractionType. A
        // row with actType '' and the rest NULL gets defined. A row with any set field is left as
        // it is, even when the new values differ.
        _db.execute("""
            UPDATE ActivityEntity
               SET actType = :actType, actMoreInfo = :actMoreInfo, actInteractionType = :actInteractionType,
                   actCorrectResponsePatterns = :actCorrectResponsePatterns, actLct = :actLct
             WHERE actUid = :actUid
               AND COALESCE(actType, '') = '' AND COALESCE(actMoreInfo, '') = ''
               AND COALESCE(actInteractionType, 0) = 0 AND COALESCE(actCorrectResponsePatterns, '') = ''""",
            "actUid" to actUid, "actType" to actType, "actMoreInfo" to actMoreInfo,
            "actInteractionType" to actInteractionType, "actCorrectResponsePatterns" to actCorrectResponsePatterns,
            "actLct" to actLct)
    }

    override suspend fun findByUidAsync(activityUid: Long): ActivityEntity? =
        _db.queryOne("SELECT * FROM ActivityEntity WHERE actUid = :activityUid", ActivityEntity.serializer(),
            "activityUid" to activityUid)
}
