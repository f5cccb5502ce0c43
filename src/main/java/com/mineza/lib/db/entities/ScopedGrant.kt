package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * A grant of permissions to a group, scoped to one entity of one table.
 */
@Serializable
data class ScopedGrant(
    var sgUid: Long = 0L,
    var sgPermissions: Long = 0L,
    var sgGroupUid: Long = 0L,
    var sgTableId: Int = 0,
    var sgEntityUid: Long = 0L,
    var sgFlags: Int = 0,
    var sgLct: Long = 0L,
)
