package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * Membership of one person in one PersonGroup.
 */
@Serializable
data class PersonGroupMember(
    var groupMemberUid: Long = 0L,
    var groupMemberPersonUid: Long = 0L,
    var groupMemberGroupUid: Long = 0L,
    var groupMemberActive: Boolean = false,
    var groupMemberLct: Long = 0L,
)
