package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * Permissions within one course granted to an enrolment role, a person or a group.
 */
@Serializable
data class CoursePermission(
    var cpUid: Long = 0L,
    var cpClazzUid: Long = 0L,
    var cpToEnrolmentRole: Int = 0,
    var cpToPersonUid: Long = 0L,
    var cpToGroupUid: Long = 0L,
    var cpPermissionsFlag: Long = 0L,
    var cpIsDeleted: Boolean = false,
    var cpLct: Long = 0L,
)
