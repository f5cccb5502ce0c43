package com.mineza.lib.db.composites

import com.mineza.lib.db.entities.Person
import com.mineza.lib.db.entities.PersonPicture
import kotlinx.serialization.Serializable

/**
 * A person with their profile picture.
 */
@Serializable
data class PersonAndPicture(
    var person: Person? = null,
    var picture: PersonPicture? = null,
)
