package com.mineza.lib.db.composites

import com.mineza.lib.db.entities.EnrolmentRequest
import com.mineza.lib.db.entities.Person
import com.mineza.lib.db.entities.PersonPicture
import kotlinx.serialization.Serializable

/**
 * Request to join a course with the requesting person and their picture.
 */
@Serializable
data class EnrolmentRequestAndPersonDetails(
    var enrolmentRequest: EnrolmentRequest? = null,
    var person: Person? = null,
    var personPicture: PersonPicture? = null,
)
