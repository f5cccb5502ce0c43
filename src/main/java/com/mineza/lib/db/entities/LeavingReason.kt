package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * A reason a person can give for leaving a course.
 */
@Serializable
data class LeavingReason(
    var leavingReasonUid: Long = 0L,
    var leavingReasonTitle: String? = null,
    var leavingReasonLct: Long = 0L,
)
