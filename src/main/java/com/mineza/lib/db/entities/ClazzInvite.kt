package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * An invitation, sent to a contact, to join a course in a given role.
 */
@Serializable
data class ClazzInvite(
    var ciUid: Long = 0L,
    var ciPersonUid: Long = 0L,
    var ciClazzUid: Long = 0L,
    var ciRoleId: Int = 0,
    var inviteType: Int = 0,
    var inviteContact: String? = null,
    var inviteToken: String? = null,
    var inviteStatus: Int = 0,
    var inviteExpire: Long = 0L,
    var inviteLct: Long = 0L,
)
