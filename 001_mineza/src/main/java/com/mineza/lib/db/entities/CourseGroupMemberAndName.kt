package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * A course group membership with the member's display name.
 */
@Serializable
data class CourseGroupMemberAndName(
    var cgm: CourseGroupMember? = null,
    var name: String? = null,
)
