package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * A group of people that permissions can be granted to.
 */
@Serializable
data class PersonGroup(
    var groupUid: Long = 0L,
    var groupName: String? = null,
    var groupFlag: Int = 0,
    var groupActive: Boolean = false,
    var groupLct: Long = 0L,
)
