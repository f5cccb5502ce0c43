package com.mineza.lib.db.composites

import com.mineza.lib.db.entities.CoursePermission
import com.mineza.lib.db.entities.Person
import com.mineza.lib.db.entities.PersonPicture
import kotlinx.serialization.Serializable

/**
 * A course permission with the person it is granted to, for a list row.
 */
@Serializable
data class CoursePermissionAndListDetail(
    var coursePermission: CoursePermission? = null,
    var person: Person? = null,
    var personPicture: PersonPicture? = null,
)
