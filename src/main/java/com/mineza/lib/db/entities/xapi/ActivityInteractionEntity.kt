package com.mineza.lib.db.entities.xapi

import kotlinx.serialization.Serializable

/**
 * One interaction component (choice, source, target, step, ...) of an xAPI activity.
 */
@Serializable
data class ActivityInteractionEntity(
    var aieActivityUid: Long = 0L,
    var aieHash: Long = 0L,
    var aieProp: Int = 0,
    var aieId: String? = null,
    var aieIsDeleted: Boolean = false,
    var aieLastMod: Long = 0L,
)
