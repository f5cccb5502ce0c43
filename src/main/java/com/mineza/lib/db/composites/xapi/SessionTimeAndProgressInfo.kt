package com.mineza.lib.db.composites.xapi

import kotlinx.serialization.Serializable

/**
 * One xAPI session (registration) of a person: start, duration and outcome.
 */
@Serializable
data class SessionTimeAndProgressInfo(
    var registrationHi: Long = 0L,
    var registrationLo: Long = 0L,
    var timeStarted: Long = 0L,
    var duration: Long = 0L,
    var maxProgress: Int? = null,
    var isCompleted: Boolean? = null,
    var isSuccess: Boolean? = null,
    var scoreScaled: Float? = null,
)
