package com.mineza.lib.db.composites

import kotlinx.serialization.Serializable

/**
 * A person's completion, success, progress and score for a course block.
 */
@Serializable
data class BlockStatus(
    var sPersonUid: Long = 0L,
    var sCbUid: Long = 0L,
    var sProgress: Int? = null,
    var sIsCompleted: Boolean? = null,
    var sIsSuccess: Boolean? = null,
    var sScoreScaled: Float? = null,
)
