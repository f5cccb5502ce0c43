package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * A parent-minor link with the minor's Person.
 */
@Serializable
data class PersonParentJoinAndMinorPerson(
    var personParentJoin: PersonParentJoin? = null,
    var minorPerson: Person? = null,
)
