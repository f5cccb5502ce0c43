package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * Site-wide permissions granted to a person or group.
 */
@Serializable
data class SystemPermission(
    var spUid: Long = 0L,
    var spToPersonUid: Long = 0L,
    var spToGroupUid: Long = 0L,
    var spPermissionsFlag: Long = 0L,
    var spIsDeleted: Boolean = false,
    var spLct: Long = 0L,
)
