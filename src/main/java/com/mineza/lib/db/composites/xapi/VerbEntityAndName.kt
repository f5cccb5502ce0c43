package com.mineza.lib.db.composites.xapi

import com.mineza.lib.db.entities.xapi.VerbEntity
import com.mineza.lib.db.entities.xapi.VerbLangMapEntry
import kotlinx.serialization.Serializable

/**
 * An xAPI verb with its display name.
 */
@Serializable
data class VerbEntityAndName(
    var verbEntity: VerbEntity = VerbEntity(),
    var verbName: VerbLangMapEntry? = null,
)
