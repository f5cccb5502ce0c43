package com.mineza.lib.db.entities.xapi

import kotlinx.serialization.Serializable

/**
 * An xAPI verb, identified by its IRI.
 */
@Serializable
data class VerbEntity(
    var verbUid: Long = 0L,
    var verbUrlId: String? = null,
    var verbDeleted: Boolean = false,
    var verbLct: Long = 0L,
)
