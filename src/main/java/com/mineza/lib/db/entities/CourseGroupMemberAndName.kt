package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * A course member's group membership (null while in no group), their display name and person uid.
 */
@Serializable
data class CourseGroupMemberAndName(
    var cgm: CourseGroupMember? = null,
    var name: String? = null,
    var personUid: Long = 0L,
)
