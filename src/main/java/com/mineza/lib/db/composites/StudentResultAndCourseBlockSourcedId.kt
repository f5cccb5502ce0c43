package com.mineza.lib.db.composites

import com.mineza.lib.db.entities.StudentResult
import kotlinx.serialization.Serializable

/**
 * A student result with the sourcedId of its course block.
 */
@Serializable
data class StudentResultAndCourseBlockSourcedId(
    var studentResult: StudentResult? = null,
    var cbSourcedId: String? = null,
)
