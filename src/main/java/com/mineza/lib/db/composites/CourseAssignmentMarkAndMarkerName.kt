package com.mineza.lib.db.composites

import com.mineza.lib.db.entities.CourseAssignmentMark
import kotlinx.serialization.Serializable

/**
 * An assignment mark with the marker's names.
 */
@Serializable
data class CourseAssignmentMarkAndMarkerName(
    var courseAssignmentMark: CourseAssignmentMark? = null,
    var markerFirstNames: String? = null,
    var markerLastName: String? = null,
)
