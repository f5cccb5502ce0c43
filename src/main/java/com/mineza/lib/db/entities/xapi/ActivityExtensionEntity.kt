package com.mineza.lib.db.entities.xapi

import kotlinx.serialization.Serializable

/**
 * One extension (key and JSON value) of an xAPI activity's definition.
 */
@Serializable
data class ActivityExtensionEntity(
    var aeeActivityUid: Long = 0L,
    var aeeKeyHash: Long = 0L,
    var aeeKey: String? = null,
    var aeeJson: String? = null,
    var aeeIsDeleted: Boolean = false,
    var aeeLastMod: Long = 0L,
)
