package com.mineza.lib.db.composites

import com.mineza.lib.db.entities.ClazzAssignment
import kotlinx.serialization.Serializable

/**
 * An assignment with the uid and title of its course block.
 */
@Serializable
data class ClazzAssignmentAndBlock(
    var assignment: ClazzAssignment? = null,
    var cbUid: Long = 0L,
    var cbTitle: String? = null,
)
