package com.mineza.lib.db.composites

import com.mineza.lib.db.entities.Person
import com.mineza.lib.db.entities.PersonPicture
import kotlinx.serialization.Serializable

/**
 * A person with what a person list row shows (the picture).
 */
@Serializable
data class PersonAndListDisplayDetails(
    var person: Person? = null,
    var picture: PersonPicture? = null,
)
