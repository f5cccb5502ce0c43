package com.mineza.lib.db.entities

import com.mineza.lib.db.entities.xapi.StatementEntity
import com.mineza.lib.db.entities.xapi.VerbEntity
import com.mineza.lib.db.entities.xapi.VerbLangMapEntry
import kotlinx.serialization.Serializable

/**
 * An xAPI statement with the person, verb and verb name shown for it.
 */
@Serializable
data class StatementEntityAndDisplayDetails(
    var statement: StatementEntity? = null,
    var person: Person? = null,
    var verb: VerbEntity? = null,
    var verbDisplay: VerbLangMapEntry? = null,
)
