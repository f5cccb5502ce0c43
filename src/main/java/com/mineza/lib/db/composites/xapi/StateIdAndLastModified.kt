package com.mineza.lib.db.composites.xapi

import kotlinx.serialization.Serializable

/**
 * The id and last-modified time of an xAPI state document.
 */
@Serializable
data class StateIdAndLastModified(
    var seStateId: String? = null,
    var seLastMod: Long = 0L,
)
