package com.mineza.lib.db.composites

import com.mineza.lib.db.entities.CourseGroupMember
import com.mineza.lib.db.entities.Person
import kotlinx.serialization.Serializable

/**
 * A course group membership with the member's Person.
 */
@Serializable
data class CourseGroupMemberAndPerson(
    var courseGroupMember: CourseGroupMember? = null,
    var person: Person? = null,
)
