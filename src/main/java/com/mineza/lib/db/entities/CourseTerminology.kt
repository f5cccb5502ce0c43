package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * A set of words (as JSON) a course uses for its roles and items.
 */
@Serializable
data class CourseTerminology(
    var ctUid: Long = 0L,
    var ctTitle: String? = null,
    var ctTerminology: String? = null,
    var ctLct: Long = 0L,
)
