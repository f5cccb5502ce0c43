package com.mineza.lib.db.composites

import com.mineza.lib.db.entities.Clazz
import com.mineza.lib.db.entities.CoursePicture
import com.mineza.lib.db.entities.CourseTerminology
import kotlinx.serialization.Serializable

/**
 * Course with the terminology and picture used to display it.
 */
@Serializable
data class ClazzAndDisplayDetails(
    var clazz: Clazz? = null,
    var terminology: CourseTerminology? = null,
    var coursePicture: CoursePicture? = null,
)
