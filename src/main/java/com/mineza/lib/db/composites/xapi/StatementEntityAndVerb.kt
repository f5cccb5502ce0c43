package com.mineza.lib.db.composites.xapi

import com.mineza.lib.db.entities.xapi.ActivityEntity
import com.mineza.lib.db.entities.xapi.ActivityLangMapEntry
import com.mineza.lib.db.entities.xapi.StatementEntity
import com.mineza.lib.db.entities.xapi.VerbEntity
import com.mineza.lib.db.entities.xapi.VerbLangMapEntry
import kotlinx.serialization.Serializable

/**
 * An xAPI statement with its verb, activity and their display names.
 */
@Serializable
data class StatementEntityAndVerb(
    var statementEntity: StatementEntity = StatementEntity(),
    var verb: VerbEntity? = null,
    var verbDisplay: VerbLangMapEntry? = null,
    var activity: ActivityEntity? = null,
    var activityLangMapEntry: ActivityLangMapEntry? = null,
)
