package com.mineza.lib.db.composites

import com.mineza.lib.db.entities.Message
import com.mineza.lib.db.entities.Person
import com.mineza.lib.db.entities.PersonPicture
import kotlinx.serialization.Serializable

/**
 * A message with the other person in the conversation and their picture.
 */
@Serializable
data class MessageAndOtherPerson(
    var message: Message? = null,
    var otherPerson: Person? = null,
    var personPicture: PersonPicture? = null,
)
