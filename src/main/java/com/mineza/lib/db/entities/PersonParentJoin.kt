package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * Link between a parent (or guardian) and a minor, with the parent's consent status.
 */
@Serializable
data class PersonParentJoin(
    var ppjUid: Long = 0L,
    var ppjParentPersonUid: Long = 0L,
    var ppjMinorPersonUid: Long = 0L,
    var ppjRelationship: Int = 0,
    var ppjEmail: String? = null,
    var ppjPhone: String? = null,
    var ppjStatus: Int = 0,
    var ppjApprovalTimestamp: Long = 0L,
    var ppjInactive: Boolean = false,
    var ppjLct: Long = 0L,
)
