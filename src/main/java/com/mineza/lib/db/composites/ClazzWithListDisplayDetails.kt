package com.mineza.lib.db.composites

import com.mineza.lib.db.entities.Clazz
import com.mineza.lib.db.entities.ClazzEnrolment
import com.mineza.lib.db.entities.CoursePicture
import com.mineza.lib.db.entities.CourseTerminology
import kotlinx.serialization.Serializable

/**
 * A course list row: the course with the viewer's active enrolment in it, its terminology and picture.
 */
@Serializable
class ClazzWithListDisplayDetails(
    var clazzActiveEnrolment: ClazzEnrolment? = null,
    var terminology: CourseTerminology? = null,
    var coursePicture: CoursePicture? = null,
) : Clazz()
