package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * Counts of an assignment's submitters that have submitted and been marked.
 */
@Serializable
data class AssignmentProgressSummary(
    var totalStudents: Int = 0,
    var submittedStudents: Int = 0,
    var markedStudents: Int = 0,
    var isGroupAssignment: Boolean = false,
)
