package com.mineza.lib.db.composites

import com.mineza.lib.db.entities.Person
import com.mineza.lib.db.entities.PersonPicture
import kotlinx.serialization.Serializable

/**
 * A course member list row: the person and their picture.
 */
@Serializable
data class PersonAndClazzMemberListDetails(
    var person: Person? = null,
    var personPicture: PersonPicture? = null,
)
