package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * A parent who must still be enrolled in a course because their minor is.
 */
@Serializable
data class ParentEnrolmentRequired(
    var parentPersonUid: Long = 0L,
    var clazzUid: Long = 0L,
)
