package com.mineza.lib.db.composites

import com.mineza.lib.db.entities.CourseTerminology
import kotlinx.serialization.Serializable

/**
 * Course name with the course's terminology.
 */
@Serializable
data class ClazzNameAndTerminology(
    var clazzName: String? = null,
    var terminology: CourseTerminology? = null,
)
