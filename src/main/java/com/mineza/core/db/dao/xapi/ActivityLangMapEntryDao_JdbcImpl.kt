/*
 * Writes ActivityLangMapEntry rows in three ways: a plain list with the "REPLACE" option, a single
 * row written only when its interaction component exists, and an update that touches a row only
 * when its value changed. findAllByActivityUid returns every entry of an activity with no deleted
 * filter.
 */
package com.mineza.core.db.dao.xapi

import com.mineza.core.db.MinezaDatabase
import com.mineza.lib.db.entities.xapi.ActivityLangMapEntry

class ActivityLangMapEntryDao_JdbcImpl(private val _db: MinezaDatabase) : ActivityLangMapEntryDao() {

    override suspend fun upsertList(entities: List<ActivityLangMapEntry>) {
        _db.insertList(entities, ActivityLangMapEntry.serializer(), "REPLACE")
    }

    /** Upserts the entry only when the activity has a (not deleted) interaction component with hash almeAieHash. */
    override suspend fun upsertIfInteractionEntityExists(
        almeActivityUid: Long,
        almeHash: Long,
        almePropName: String,
        almeLangCode: String,
        almeValue: String,
        almeAieHash: Long,
        almeLastMod: Long,
    ) {
        // INSERT ... SELECT ... WHERE EXISTS selects zero rows when the check fails, so nothing is
        // written and no error is raised. For example, almeAieHash 7 with no live component of
        // hash 7 for that activity leaves the table unchanged.
        _db.execute("""
            INSERT OR REPLACE INTO ActivityLangMapEntry
                   (almeActivityUid, almeHash, almePropName, almeLangCode, almeValue, almeAieHash, almeLastMod)
            SELECT :almeActivityUid, :almeHash, :almePropName, :almeLangCode, :almeValue, :almeAieHash, :almeLastMod
             WHERE EXISTS(SELECT 1 FROM ActivityInteractionEntity
                           WHERE aieActivityUid = :almeActivityUid AND aieHash = :almeAieHash AND NOT aieIsDeleted)""",
            "almeActivityUid" to almeActivityUid, "almeHash" to almeHash, "almePropName" to almePropName,
            "almeLangCode" to almeLangCode, "almeValue" to almeValue, "almeAieHash" to almeAieHash,
            "almeLastMod" to almeLastMod)
    }

    override suspend fun updateIfChanged(almeActivityUid: Long, almeHash: Long, almeValue: String, almeLastMod: Long) {
        // IS NOT makes the comparison null-safe; identical text leaves almeLastMod untouched.
        _db.execute("""
            UPDATE ActivityLangMapEntry SET almeValue = :almeValue, almeLastMod = :almeLastMod
             WHERE almeActivityUid = :almeActivityUid AND almeHash = :almeHash AND almeValue IS NOT :almeValue""",
            "almeActivityUid" to almeActivityUid, "almeHash" to almeHash, "almeValue" to almeValue,
            "almeLastMod" to almeLastMod)
    }

    override suspend fun findAllByActivityUid(activityUid: Long): List<ActivityLangMapEntry> =
        _db.query("SELECT * FROM ActivityLangMapEntry WHERE almeActivityUid = :activityUid",
            ActivityLangMapEntry.serializer(), "activityUid" to activityUid)
}
