package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * A person with what the person detail screen shows: parent link and picture.
 */
@Serializable
data class PersonAndDisplayDetail(
    var person: Person? = null,
    var parentJoin: PersonParentJoin? = null,
    var personPicture: PersonPicture? = null,
)
