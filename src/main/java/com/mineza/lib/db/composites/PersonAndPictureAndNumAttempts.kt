package com.mineza.lib.db.composites

import com.mineza.lib.db.entities.Person
import com.mineza.lib.db.entities.PersonPicture
import kotlinx.serialization.Serializable

/**
 * A person with their picture and their number of attempts at a content entry.
 */
@Serializable
data class PersonAndPictureAndNumAttempts(
    var person: Person = Person(),
    var picture: PersonPicture? = null,
    var numAttempts: Int = 0,
)
