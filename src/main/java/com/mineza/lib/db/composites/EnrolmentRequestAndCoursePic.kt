package com.mineza.lib.db.composites

import com.mineza.lib.db.entities.CoursePicture
import com.mineza.lib.db.entities.EnrolmentRequest
import kotlinx.serialization.Serializable

/**
 * Request to join a course with the course's picture.
 */
@Serializable
data class EnrolmentRequestAndCoursePic(
    var enrolmentRequest: EnrolmentRequest? = null,
    var coursePicture: CoursePicture? = null,
)
