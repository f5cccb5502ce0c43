package com.mineza.lib.db.composites

import com.mineza.lib.db.entities.ClazzEnrolment
import com.mineza.lib.db.entities.CoursePermission
import kotlinx.serialization.Serializable

/**
 * A course permission with the enrolment through which it applies.
 */
@Serializable
data class CoursePermissionAndEnrolment(
    var coursePermission: CoursePermission? = null,
    var clazzEnrolment: ClazzEnrolment? = null,
)
