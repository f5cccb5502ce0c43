package com.mineza.lib.db.entities.xapi

import kotlinx.serialization.Serializable

/**
 * Link from an xAPI statement to an activity in its context (parent, grouping, category or other).
 */
@Serializable
data class StatementContextActivityJoin(
    var scajFromStatementIdHi: Long = 0L,
    var scajFromStatementIdLo: Long = 0L,
    var scajToHash: Long = 0L,
    var scajContextType: Int = 0,
    var scajToActivityUid: Long = 0L,
    var scajToActivityId: String? = null,
    var scajEtag: Long = 0L,
)
