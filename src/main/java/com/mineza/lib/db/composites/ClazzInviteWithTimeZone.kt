package com.mineza.lib.db.composites

import com.mineza.lib.db.entities.ClazzInvite
import kotlinx.serialization.Serializable

/**
 * A course invite with the time zone of its course.
 */
@Serializable
data class ClazzInviteWithTimeZone(
    var clazzInvite: ClazzInvite? = null,
    var clazzTimeZone: String? = null,
)
