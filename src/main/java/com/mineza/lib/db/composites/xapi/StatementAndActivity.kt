package com.mineza.lib.db.composites.xapi

import com.mineza.lib.db.entities.xapi.ActivityEntity
import com.mineza.lib.db.entities.xapi.StatementEntity
import kotlinx.serialization.Serializable

/**
 * An xAPI statement with the activity that is its object.
 */
@Serializable
data class StatementAndActivity(
    var statement: StatementEntity? = null,
    var activity: ActivityEntity? = null,
)
