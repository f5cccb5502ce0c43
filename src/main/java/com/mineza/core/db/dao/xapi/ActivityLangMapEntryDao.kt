/*
 * Declares writes and reads of activity language-map entries addressed by activity uid and
 * almeHash. These include an upsert conditioned on an interaction component and an update made
 * only on change.
 */
package com.mineza.core.db.dao.xapi

import com.mineza.lib.db.entities.xapi.ActivityLangMapEntry

/**
 * Data access for the language-map entries of xAPI activities (ActivityLangMapEntry).
 */
abstract class ActivityLangMapEntryDao {

    abstract suspend fun upsertList(entities: List<ActivityLangMapEntry>)

    abstract suspend fun upsertIfInteractionEntityExists(
        almeActivityUid: Long,
        almeHash: Long,
        almePropName: String,
        almeLangCode: String,
        almeValue: String,
        almeAieHash: Long,
        almeLastMod: Long,
    )

    abstract suspend fun updateIfChanged(almeActivityUid: Long, almeHash: Long, almeValue: String, almeLastMod: Long)

    abstract suspend fun findAllByActivityUid(activityUid: Long): List<ActivityLangMapEntry>
}
