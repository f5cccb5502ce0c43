package com.mineza.lib.db.entities.xapi

import kotlinx.serialization.Serializable

/**
 * An xAPI activity (the object of a statement) and its definition.
 */
@Serializable
data class ActivityEntity(
    var actUid: Long = 0L,
    var actIdIri: String? = null,
    var actType: String? = null,
    var actMoreInfo: String? = null,
    var actInteractionType: Int = 0,
    var actCorrectResponsePatterns: String? = null,
    var actLct: Long = 0L,
)
