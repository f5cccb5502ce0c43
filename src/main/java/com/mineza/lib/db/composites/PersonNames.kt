package com.mineza.lib.db.composites

import kotlinx.serialization.Serializable

/**
 * A person's first and last names.
 */
@Serializable
data class PersonNames(
    var firstNames: String? = null,
    var lastName: String? = null,
)
